/*
 * Stand-in for the layout inspector's ViewProperty, which no registry serves: only the members
 * that ConvertToXML and ConvertToXML2 call.
 */
package com.android.layoutinspector.model;

/**
 * One property of a view. A full name "layout:left" gives category "layout" and name "left"; a
 * name without ':' has no category.
 */
public class ViewProperty {
    private final String category;
    private final String name;
    private final String value;

    public ViewProperty(String fullName, String value) {
        int colon = fullName.indexOf(':');
        this.category = colon < 0 ? null : fullName.substring(0, colon);
        this.name = fullName.substring(colon + 1);
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
