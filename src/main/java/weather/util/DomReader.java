package weather.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads values out of the weather service's XML documents: the current_obs feed (one element per value)
 * and DWML, where a series is an element holding a &lt;name&gt; (or a time layout's &lt;layout-key&gt;)
 * followed by its entries, and a single reading is an element named, or typed, after what it holds.
 */
public class DomReader {
    private final Document document;

    public DomReader(Document document) {
        this.document = document;
    }

    /** The text of the first element with this tag, or null. */
    public String getText(String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * The first element named key, or else with a type attribute of key: the text of its &lt;value&gt; or
     * &lt;icon-link&gt; child where it has one, else its own text. Null when there is none.
     */
    public String getValue(String key) {
        Element element = find(key);
        if (element == null)
            return null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ("value".equals(child.getNodeName()) || "icon-link".equals(child.getNodeName())))
                return child.getTextContent().trim();
        }
        return element.getTextContent().trim();
    }

    /**
     * The entries of the series whose &lt;name&gt; or &lt;layout-key&gt; is name: each entry's period name where it
     * has one, else its text, or where that is empty its first attribute (a weather summary). Null when no series
     * has the name.
     */
    public String[] getValues(String name) {
        NodeList labels = document.getElementsByTagName("*");
        for (int i = 0; i < labels.getLength(); i++) {
            Node label = labels.item(i);
            String tag = label.getNodeName();
            if ((tag.equals("name") || tag.equals("layout-key")) && name.equals(label.getTextContent().trim())) {
                List<String> values = new ArrayList<>();
                for (Node entry = label.getNextSibling(); entry != null; entry = entry.getNextSibling()) {
                    if (entry instanceof Element && !entry.getNodeName().equals("name"))
                        values.add(entryText(entry));
                }
                return values.toArray(new String[0]);
            }
        }
        return null;
    }

    private static String entryText(Node entry) {
        if (((Element) entry).hasAttribute("period-name"))
            return ((Element) entry).getAttribute("period-name");
        String text = entry.getTextContent().trim();
        if (text.length() == 0) {
            NamedNodeMap attributes = entry.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                if (!attributes.item(i).getNodeName().startsWith("xsi:"))
                    return attributes.item(i).getNodeValue();
            }
        }
        return text;
    }

    private Element find(String key) {
        NodeList nodes = document.getElementsByTagName(key);
        if (nodes.getLength() > 0)
            return (Element) nodes.item(0);
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (key.equals(element.getAttribute("type")))
                return element;
        }
        return null;
    }
}
