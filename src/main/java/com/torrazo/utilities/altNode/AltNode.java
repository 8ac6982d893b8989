package com.torrazo.utilities.altNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an XML document.
 */
public class AltNode
{
    private final Element element;

    AltNode(Element element)
    {
        this.element = element;
    }

    /**
     * @return The child elements of that name, empty when none
     */
    public List<AltNode> getChildren(String name)
    {
        List<AltNode> children = new ArrayList<AltNode>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                children.add(new AltNode((Element) n));
            }
        }
        return children;
    }

    /**
     * @return The first child element of that name, or null
     */
    public AltNode getChild(String name)
    {
        List<AltNode> children = getChildren(name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return The attribute's value, or null when it is absent
     */
    public String getValue(String key)
    {
        return element.hasAttribute(key) ? element.getAttribute(key) : null;
    }

    public String getValue(String key, String defaultValue)
    {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }
}
