package org.webharvest.definition;

import java.util.Map;

/** Stand-in for the Web-Harvest engine that loads the plugins: a plugin element of a config. */
public class WebHarvestPluginDef implements IElementDef {
    private final String name;
    private final Class<?> pluginClass;
    private final Map<String, String> attributes;
    private final IElementDef[] operationDefs;

    public WebHarvestPluginDef(String name, Class<?> pluginClass, Map<String, String> attributes, IElementDef[] operationDefs) {
        this.name = name;
        this.pluginClass = pluginClass;
        this.attributes = attributes;
        this.operationDefs = operationDefs;
    }

    public Class<?> getPluginClass() {
        return pluginClass;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public IElementDef[] getOperationDefs() {
        return operationDefs;
    }

    @Override
    public String getShortElementName() {
        return name;
    }
}
