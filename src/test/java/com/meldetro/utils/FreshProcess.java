package com.meldetro.utils;

/**
 * Robolectric keeps static state between starts in one JVM. This clears what a new app process
 * would not have: the settings loaded by AppProperties.init.
 */
public class FreshProcess {
    public static void reset() {
        AppProperties.isPropertiesLoaded = false;
        AppProperties.folderCreatedFlag = false;
        AppProperties.properties.clear();
        AppProperties.propertyMap.clear();
    }
}
