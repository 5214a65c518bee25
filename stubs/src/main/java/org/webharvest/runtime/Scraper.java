package org.webharvest.runtime;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.webharvest.definition.IElementDef;
import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;

/** Stand-in for the Web-Harvest engine that loads the plugins: runs plugin defs in a context. */
public class Scraper {
    private final ScraperContext context;
    private final Deque<WebHarvestPlugin> running = new ArrayDeque<>();

    public Scraper(ScraperContext context) {
        this.context = context;
    }

    public ScraperContext getContext() {
        return context;
    }

    public void addVariableToContext(String name, Object value) {
        context.put(name, value);
    }

    public WebHarvestPlugin getRunningProcessorOfType(Class<?> type) {
        for (WebHarvestPlugin plugin : running) {
            if (type.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    public Variable execute(List<IElementDef> defs) {
        List<Variable> results = new ArrayList<>();
        for (IElementDef def : defs) {
            WebHarvestPluginDef pluginDef = (WebHarvestPluginDef) def;
            WebHarvestPlugin plugin;
            try {
                plugin = (WebHarvestPlugin) pluginDef.getPluginClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new PluginException(e);
            }
            plugin.setElementDef(pluginDef);
            running.push(plugin);
            try {
                results.add(plugin.executePlugin(this, context));
            } finally {
                running.pop();
            }
        }
        return new ListVariable(results);
    }

    /** args[0] is a config file, the rest name=value context variables. */
    public static void main(String[] args) throws Exception {
        ScraperContext context = new ScraperContext();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            context.put(pair[0], pair[1]);
        }
        try (InputStream in = new FileInputStream(args[0])) {
            new Scraper(context).execute(ScraperConfiguration.load(in));
        }
    }
}
