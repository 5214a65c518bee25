/*
 * Plays one recorder script: start copies the scraper context into a Groovy binding, adds the
 * driver and the field accessor, and then evaluates the script text.
 */
package com.zallero.crowdcontrol.webharvest.plugin.recorder;

import com.workfusion.rpa.helpers.utils.ApiUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashMap;

import org.webharvest.runtime.ScraperContext;

/** Runs a recorder script as Groovy with the context's variables, the driver and the fields. */
public class RecorderPlaybackProcess {
    private final String scriptUuid;
    private final String scriptContent;
    private final ScraperFieldAccess fields;
    private final ScraperContext context;

    public RecorderPlaybackProcess(String scriptUuid, String scriptContent, ScraperFieldAccess fields, ScraperContext context) {
        this.scriptUuid = scriptUuid;
        this.scriptContent = scriptContent;
        this.fields = fields;
        this.context = context;
    }

    public void start() {
        // The binding gets a copy, so variables the script assigns stay in the binding; a script
        // has to go through fields to change the scraper's context.
        Binding binding = new Binding(new HashMap<>(context));
        binding.setVariable("driver", ApiUtils.getDriver());
        binding.setVariable("fields", fields);
        // Hyphens in the uuid become underscores in the script name, so a-b gives
        // recorder_a_b.groovy and the name stays a legal class name.
        new GroovyShell(binding).evaluate(scriptContent, "recorder_" + scriptUuid.replace('-', '_') + ".groovy");
    }
}
