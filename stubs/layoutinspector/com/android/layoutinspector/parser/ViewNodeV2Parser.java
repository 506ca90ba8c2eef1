/*
 * Stand-in for the layout inspector's ViewNodeV2Parser, which no registry serves: it decodes the
 * V2 view-hierarchy encoding for ConvertToXML and ConvertToXML2.
 */
package com.android.layoutinspector.parser;

import com.android.layoutinspector.model.ViewNode;
import com.android.layoutinspector.model.ViewProperty;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream holds the root view's map, then the property index that names the numeric keys.
 * Each value starts with a type byte; a map holds short keys and values and ends with key 0.
 */
public class ViewNodeV2Parser {

    public ViewNode parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Object root = readValue(buffer);
        Map<Short, String> names = new HashMap<>();
        for (Map.Entry<Short, Object> e : asMap(readValue(buffer)).entrySet()) {
            names.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return toNode(asMap(root), names);
    }

    /** Children are the "meta:__child__i" maps; every other entry is a property. */
    private static ViewNode toNode(Map<Short, Object> map, Map<Short, String> names) {
        String className = null;
        List<ViewProperty> properties = new ArrayList<>();
        List<ViewNode> children = new ArrayList<>();
        for (Map.Entry<Short, Object> e : map.entrySet()) {
            String key = names.getOrDefault(e.getKey(), String.valueOf(e.getKey()));
            if (key.startsWith("meta:__child__") && e.getValue() instanceof Map) {
                children.add(toNode(asMap(e.getValue()), names));
                continue;
            }
            if (key.equals("meta:__name__")) {
                className = String.valueOf(e.getValue());
            }
            // A nested map such as layoutParams reads "{id=value, id=value}" with its raw ids.
            properties.add(new ViewProperty(key, String.valueOf(e.getValue())));
        }
        return new ViewNode(className, properties, children);
    }

    @SuppressWarnings("unchecked")
    private static Map<Short, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Expected a map in the view hierarchy, got " + value);
        }
        return (Map<Short, Object>) value;
    }

    private static Object readValue(ByteBuffer buffer) {
        char type = (char) buffer.get();
        switch (type) {
            case 'Z':
                return buffer.get() != 0;
            case 'B':
                return buffer.get();
            case 'S':
                return buffer.getShort();
            case 'I':
                return buffer.getInt();
            case 'J':
                return buffer.getLong();
            case 'F':
                return buffer.getFloat();
            case 'D':
                return buffer.getDouble();
            case 'R':
                byte[] text = new byte[buffer.getShort() & 0xffff];
                buffer.get(text);
                return new String(text, StandardCharsets.UTF_8);
            case 'M':
                Map<Short, Object> map = new LinkedHashMap<>();
                while (true) {
                    Object key = readValue(buffer);
                    if (!(key instanceof Short)) {
                        throw new IllegalArgumentException("Map key is not a short: " + key);
                    }
                    if ((Short) key == 0) {
                        return map;
                    }
                    map.put((Short) key, readValue(buffer));
                }
            default:
                throw new IllegalArgumentException("Unknown value type '" + type + "' at " + (buffer.position() - 1));
        }
    }
}
