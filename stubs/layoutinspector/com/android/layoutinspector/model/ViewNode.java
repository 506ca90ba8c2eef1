/*
 * Stand-in for the layout inspector's ViewNode, which no registry serves: only the members that
 * ConvertToXML and ConvertToXML2 call.
 */
package com.android.layoutinspector.model;

import java.util.List;

/** One view of a decoded hierarchy: its class name, its properties and its child views. */
public class ViewNode {
    private final String name;
    private final List<ViewProperty> properties;
    private final List<ViewNode> children;

    public ViewNode(String name, List<ViewProperty> properties, List<ViewNode> children) {
        this.name = name;
        this.properties = properties;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public List<ViewProperty> getProperties() {
        return properties;
    }

    public List<ViewNode> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }
}
