package io.renvaza.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named values: the context of a flow, and the state that a snapshot stores.
 */
public class Bundle implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> mValues = new HashMap<>();

    public Object getObject(String key) {
        return mValues.get(key);
    }

    public void putObject(String key, Object value) {
        mValues.put(key, value);
    }

    public long getLong(String key) {
        Object value = mValues.get(key);
        return value == null ? 0 : ((Number)value).longValue();
    }

    public boolean isEmpty() {
        return mValues.isEmpty();
    }
}
