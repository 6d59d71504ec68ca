package com.zalnolin.mobl;

import android.net.Uri;

import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.PListObjectType;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.InputStream;

/**
 * This class represents the M.OBL. configuration.  It should not need to be directly invoked.
 */
public class MOBLConfig {
    /**
     * null when the configuration could not be read; every getter then returns its default.
     */
    private Dict dict;
    private MOBLCustomizations customizations;

    public MOBLConfig(Uri url) {
        try {
            // try-with-resources closes the stream even when parsing fails. Any exception,
            // including a root that is not a Dict, leaves dict null.
            try (InputStream inputStream = MOBL.inputStreamForURL(url)) {
                dict = (Dict) PListFile.PList(inputStream).getRootElement();
            }
        } catch (Exception e) {
            // Leave the configuration empty if it cannot be read
        }
    }

    /**
     * Get the boolean value of the specified configuration setting.
     *
     * @param key A key representing the configuration setting to retrieve
     * @return A boolean configuration value
     */
    public boolean booleanForKey(String key, boolean defaultValue) {
        boolean value = defaultValue;

        if (dict != null) {
            PListObject o = dict.getConfigurationObject(key);

            if (o != null) {
                // Any value other than a plist true, including false or the string "true", yields
                // false.
                value = o instanceof True;
            }
        }

        return value;
    }

    public boolean booleanForKey(String key) {
        return booleanForKey(key, false);
    }

    /**
     * Get the string value of the specified configuration setting.
     *
     * @param key A key representing the configuration setting to retrieve
     * @return A string configuration value
     */
    public String stringForKey(String key, String defaultValue) {
        String value = defaultValue;

        if (dict != null) {
            PListObject o = dict.getConfigurationObject(key);

            if (o != null) {
                // A value of any other type falls back to the default.
                if (o.getType() == PListObjectType.STRING) {
                    value = dict.getConfiguration(key).getValue();
                }
            }
        }

        return value;
    }

    public String stringForKey(String key) {
        return stringForKey(key, null);
    }

    /**
     * Returns the cached instance of {@link MOBLCustomizations}. If the "global/CustomizationClass"
     * value is not specified in the configuration, or the class cannot be instantiated, this may be
     * {@code null}.
     *
     * @return customizations object
     */
    public MOBLCustomizations customizations() {
        if (customizations == null) {
            // The empty default makes a missing key and a blank value both skip instantiation.
            String customizationClassName = stringForKey("global/CustomizationClass", "");

            if (customizationClassName.length() > 0) {
                try {
                    // Get a reference to the class and instantiate an instance of it
                    @SuppressWarnings("unchecked")
                    Class<MOBLCustomizations> customizationClass = (Class<MOBLCustomizations>) Class.forName("com.zalnolin.mobl.customizations." + customizationClassName);

                    this.customizations = customizationClass.newInstance();

                } catch (Throwable t) {
                    // Catching Throwable also covers linkage errors. On failure the field stays
                    // null, so the lookup runs again on the next call.
                    t.printStackTrace();
                }
            }
        }

        return this.customizations;
    }

}
