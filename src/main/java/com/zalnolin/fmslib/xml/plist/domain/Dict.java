package com.zalnolin.fmslib.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dict, in document order. Lookups take a key path whose parts are separated by "/",
 * e.g. "grid/rectangle" reads key "rectangle" of the dict under key "grid". A key that is present
 * as it stands wins, because keys may themselves contain "/".
 */
public class Dict implements PListObject {

    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

    @Override
    public PListObjectType getType() {
        return PListObjectType.DICT;
    }

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }

    public void putConfig(java.lang.String key, PListObject value) {
        configMap.put(key, value);
    }

    /** Null when no value is found under the key path. */
    public PListObject getConfigurationObject(java.lang.String key) {
        PListObject value = configMap.get(key);
        if (value != null) {
            return value;
        }
        // Try every "/" as the split between a key of this dict and a path inside its value.
        for (int i = key.indexOf('/'); i >= 0; i = key.indexOf('/', i + 1)) {
            PListObject child = configMap.get(key.substring(0, i));
            if (child instanceof Dict) {
                value = ((Dict) child).getConfigurationObject(key.substring(i + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /** Throws ClassCastException if the value is not a plist string. */
    public String getConfiguration(java.lang.String key) {
        return (String) getConfigurationObject(key);
    }

    public String getConfigurationWithDefault(java.lang.String key, String defaultValue) {
        String value = getConfiguration(key);
        return (value != null) ? value : defaultValue;
    }

    /** Throws ClassCastException if the value is not a plist integer. */
    public Integer getConfigurationInteger(java.lang.String key) {
        return (Integer) getConfigurationObject(key);
    }
}
