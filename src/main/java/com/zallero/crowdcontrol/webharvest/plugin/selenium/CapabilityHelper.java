/*
 * Reads session settings from the scraper's context variables: the executor id as text, and the
 * parent browser's capabilities decoded from JSON.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.google.gson.reflect.TypeToken;
import com.workfusion.utils.gson.GsonUtils;

import java.util.Map;

import org.webharvest.runtime.Scraper;

public class CapabilityHelper {
    private final Scraper scraper;

    public CapabilityHelper(Scraper scraper) {
        this.scraper = scraper;
    }

    public String buildIdentification() {
        return WebHarvestUtil.getPropertyValue(scraper.getContext(), "executorId");
    }

    /** The capabilities of an enclosing robot's driver, or null. */
    public Map<String, Object> buildParentCapabilities() {
        String json = WebHarvestUtil.getPropertyValue(scraper.getContext(), "selenium_parent_browser_capabilities");
        // Gson decodes into plain maps, lists, strings, booleans and doubles, so an integer 5
        // comes back as 5.0; malformed JSON throws JsonSyntaxException.
        return json == null ? null : GsonUtils.GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }
}
