package com.zallero.crowdcontrol.webharvest.plugin.recorder;

import org.webharvest.runtime.Scraper;

/** The scraper's context variables, as a recorder script reads and writes them. */
public class ScraperFieldAccess {
    private final Scraper scraper;

    public ScraperFieldAccess(Scraper scraper) {
        this.scraper = scraper;
    }

    public Object get(String name) {
        return scraper.getContext().get(name);
    }

    public void set(String name, Object value) {
        scraper.addVariableToContext(name, value);
    }
}
