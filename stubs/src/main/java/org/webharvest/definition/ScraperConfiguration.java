package org.webharvest.definition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.processors.WebHarvestPlugin;

/** Stand-in for the Web-Harvest engine that loads the plugins: reads a config XML into plugin defs. */
public class ScraperConfiguration {

    public static List<IElementDef> load(InputStream in) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            return children(root, new HashMap<>());
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    private static List<IElementDef> children(Element parent, Map<String, Class<?>> plugins) throws Exception {
        List<IElementDef> defs = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if ("register-plugin".equals(element.getTagName())) {
                register(Class.forName(element.getAttribute("class")), plugins);
                continue;
            }
            Class<?> pluginClass = plugins.get(element.getTagName());
            if (pluginClass == null) {
                throw new PluginException("Unknown element: " + element.getTagName());
            }
            Map<String, String> attributes = new HashMap<>();
            NamedNodeMap attributeNodes = element.getAttributes();
            for (int i = 0; i < attributeNodes.getLength(); i++) {
                attributes.put(attributeNodes.item(i).getNodeName(), attributeNodes.item(i).getNodeValue());
            }
            for (String required : newPlugin(pluginClass).getRequiredAttributes()) {
                if (!attributes.containsKey(required)) {
                    throw new PluginException("Missing attribute '" + required + "' of " + element.getTagName());
                }
            }
            defs.add(new WebHarvestPluginDef(element.getTagName(), pluginClass, attributes,
                    children(element, plugins).toArray(new IElementDef[0])));
        }
        return defs;
    }

    private static void register(Class<?> pluginClass, Map<String, Class<?>> plugins) throws Exception {
        WebHarvestPlugin plugin = newPlugin(pluginClass);
        plugins.put(plugin.getName(), pluginClass);
        for (Class<?> dependant : plugin.getDependantProcessors()) {
            register(dependant, plugins);
        }
    }

    private static WebHarvestPlugin newPlugin(Class<?> pluginClass) throws Exception {
        return (WebHarvestPlugin) pluginClass.getDeclaredConstructor().newInstance();
    }
}
