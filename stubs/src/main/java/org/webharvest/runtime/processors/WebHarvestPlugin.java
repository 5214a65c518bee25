package org.webharvest.runtime.processors;

import java.util.Arrays;

import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.Variable;

/** Stand-in for the Web-Harvest engine that loads the plugins: the base of every plugin. */
public abstract class WebHarvestPlugin {
    protected WebHarvestPluginDef elementDef;

    public WebHarvestPluginDef getElementDef() {
        return elementDef;
    }

    public void setElementDef(WebHarvestPluginDef elementDef) {
        this.elementDef = elementDef;
    }

    public abstract String getName();

    public abstract Variable executePlugin(Scraper scraper, ScraperContext context);

    public String[] getValidAttributes() {
        return new String[0];
    }

    public String[] getRequiredAttributes() {
        return new String[0];
    }

    public Class[] getDependantProcessors() {
        return new Class[0];
    }

    public String[] getAttributeValueSuggestions(String attr) {
        return null;
    }

    public void initPluginVariables(Scraper scraper) {
    }

    /**
     * In this stub the attribute's raw text is returned unchanged; Web-Harvest evaluates ${...}
     * template expressions in an attribute value against the run's context first.
     */
    protected String evaluateAttribute(String name, Scraper scraper) {
        return elementDef.getAttributes().get(name);
    }

    protected boolean evaluateAttributeAsBoolean(String name, boolean defaultValue, Scraper scraper) {
        String value = evaluateAttribute(name, scraper);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected Variable executeBody(Scraper scraper, ScraperContext context) {
        return scraper.execute(Arrays.asList(elementDef.getOperationDefs()));
    }
}
