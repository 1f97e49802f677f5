package com.renvato.tip.betting.utils;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A Serializable copy of a ParseObject's plain fields (text, numbers, dates, flags), so that a
 * match can travel as an Intent extra.
 */
public class ParseProxyObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> values = new HashMap<String, Object>();

    public ParseProxyObject(ParseObject object) {
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof String || value instanceof Number || value instanceof Date || value instanceof Boolean) {
                values.put(key, value);
            }
        }
        values.put("objectId", object.getObjectId());
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }
}
