/*
 * Backs one ad's settings with concurrent collections. Listeners are called synchronously, on the
 * thread that calls setValue, after each write. A listener that throws is logged and does not stop
 * the others. The typed getters fall back to a default when a key is missing or holds another
 * type.
 */
package com.renlarix.sdk.config;

import com.renlarix.sdk.StabilityHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ad's settings by key. Listeners are told of every value set.
 */
public class ObservableConfig {

    public interface Listener {
        void onValueChanged(ObservableConfigKey key, Object value) throws Throwable;
    }

    private final Map<ObservableConfigKey, Object> values = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void setValue(ObservableConfigKey key, Object value) {
        // Setting null removes the key, and listeners are still called with the null.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // Listeners run on every set, even when the value has not changed, in the order they were
        // added. The copy-on-write list lets a listener add or remove listeners without disturbing
        // this pass.
        for (Listener listener : listeners) {
            try {
                listener.onValueChanged(key, value);
            } catch (Throwable e) {
                StabilityHelper.logException(this, e);
            }
        }
    }

    public boolean hasValue(ObservableConfigKey key) {
        return values.containsKey(key);
    }

    public Object getValue(ObservableConfigKey key) {
        return values.get(key);
    }

    public boolean getBooleanValue(ObservableConfigKey key) {
        return getBooleanValue(key, false);
    }

    public Boolean getBooleanValue(ObservableConfigKey key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public long getLongValue(ObservableConfigKey key, long defaultValue) {
        Object value = values.get(key);
        // Any Number is accepted: an Integer 3 gives 3L, and a Double 2.9 is truncated to 2L.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public Float getFloatValue(ObservableConfigKey key, float defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
