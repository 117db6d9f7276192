package com.meldetro.serices.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IMediaDataSourceMapper class is responsible for managing the mapping between data sources and loaders,
 * as well as meta attributes for iMedia data sources.
 */
public class IMediaDataSourceMapper {
    // Structure 1
    // <iMedia DataSource Prefix, resourceData> ( attributeA, attributeB, {X}, attributeC, attributeD)

    // Constants used for logging
    private static final String TAG = "IMediaDataSourceMapper";

    // Meta attributes per iMedia data source
    public static final Map<String, Set<String>> iMediaMetaAttributes = new HashMap<>();

    // Loader/Datasource key mapping
    private final Map<String, String> loaderMapping = new HashMap<>();
    /**
     * This is the inverse of loaderMapping: for each data source, the set of loaders mapped to it.
     * Only putLoaderMapping and removeLoaderMapping keep the two maps in step.
     */
    private final Map<String, Set<String>> loaderReverseIndex = new HashMap<>();

    /**
     * Adds meta attributes for iMedia data sources.
     *
     * @param primaryKey the primary key
     * @param identifier the identifier
     */
    public void addIMediaMetaAttribute(String primaryKey, String identifier) {
        // Null arguments are ignored. iMediaMetaAttributes is static, so every instance shares the
        // same attributes. A repeated identifier is stored once.
        if (primaryKey == null || identifier == null) return;
        iMediaMetaAttributes
                .computeIfAbsent(primaryKey, pk -> new HashSet<>())
                .add(identifier);
    }

    /**
     * Checks if the map contains a specific key.
     *
     * @param key the key to be checked
     * @return true if the key is present, false otherwise
     */
    public boolean containsKey(String key) {
        if (key == null) return false;
        return loaderMapping.containsKey(key);
    }

    /**
     * Returns a set of all keys in the map.
     *
     * @return a set of all keys
     */
    public Set<String> getAllKeys() {
        // Returns a copy, so changing the result does not change the mapping.
        return new HashSet<>(loaderMapping.keySet());
    }

    /**
     * Returns a set of all values in the map.
     *
     * @return a set of all values
     */
    public Set<String> getAllValues() {
        // Several loaders can map to one data source, so the copied values collapse duplicates.
        return new HashSet<>(loaderMapping.values());
    }

    /**
     * Returns the meta attributes of iMedia data sources for the specified primary key.
     *
     * @param primaryKey the primary key
     * @return the set of meta attributes
     */
    public Set<String> getIMediaMetaAttributes(String primaryKey) {
        // Returns null for an unknown key. Otherwise it returns the stored set itself, not a copy.
        return iMediaMetaAttributes.get(primaryKey);
    }

    /**
     * Returns a set of keys in the loader mapping that correspond to the given loader value.
     *
     * @param loader the loader value
     * @return a set of keys in the loader mapping that correspond to the given loader value
     */
    public Set<String> getLoaderKeysByValue(String loader) {
        if (loader == null) return Collections.emptySet();
        // The result is either the internal live set or the immutable empty set, so callers must
        // not change it.
        return loaderReverseIndex.getOrDefault(loader, Collections.emptySet());
    }

    /**
     * Returns the mapped value for the given key.
     *
     * @param key the key to be checked
     * @return the mapped value, or null if the key is not present
     */
    public String getLoaderValue(String key) {
        if (key == null) return null;
        return loaderMapping.get(key);
    }

    /**
     * Returns a set of all valid data sources.
     *
     * @return a set of all valid data sources
     */
    public Set<String> getValidDataSources() {
        return new HashSet<>(loaderMapping.values());
    }

    /**
     * Checks if the meta attribute for the specified primary key contains the identifier.
     *
     * @param primaryKey the primary key
     * @param identifier the identifier
     * @return true if the meta attribute contains the identifier, false otherwise
     */
    public boolean hasIMediaMetaAttribute(String primaryKey, String identifier) {
        if (primaryKey == null || identifier == null) return false;
        Set<String> metaSet = iMediaMetaAttributes.get(primaryKey);
        return metaSet != null && metaSet.contains(identifier);
    }

    /**
     * Prints all meta attributes of iMedia data sources.
     */
    public void printAllIMediaMetaAttributes() {
        if (iMediaMetaAttributes.isEmpty()) return;
        for (Map.Entry<String, Set<String>> entry : iMediaMetaAttributes.entrySet()) {
            String primaryKey = entry.getKey();
            Set<String> identifiers = entry.getValue();
            if (identifiers == null || identifiers.isEmpty()) continue;
            for (String identifier : identifiers) {
            }
        }
    }

    /**
     * Prints all mappings in the loader mapping.
     */
    public void printAllMappings() {
        if (loaderMapping.isEmpty()) return;
        for (Map.Entry<String, String> entry : loaderMapping.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

        }
    }

    /**
     * Prints the reverse index of the loader mapping.
     */
    public void printReverseIndex() {
        if (loaderReverseIndex.isEmpty()) return;
        for (Map.Entry<String, Set<String>> entry : loaderReverseIndex.entrySet()) {
            String value = entry.getKey();
            Set<String> keys = entry.getValue();
        }
    }

    /**
     * Adds a mapping between a loader and a data source.
     *
     * @param loader     the loader
     * @param dataSource the data source
     */
    public void putLoaderMapping(String loader, String dataSource) {
        if (loader == null || dataSource == null) return;
        // Removing the old entry first stops the reverse index from still listing this loader
        // under its previous data source.
        removeLoaderMapping(loader);
        loaderMapping.put(loader, dataSource);
        loaderReverseIndex
                .computeIfAbsent(dataSource, v -> new HashSet<>())
                .add(loader);
    }

    /**
     * Removes the meta attributes for the specified primary key.
     *
     * @param primaryKey the primary key
     */
    public void removeIMediaMetaAttributes(String primaryKey) {
        if (primaryKey == null) return;
        iMediaMetaAttributes.remove(primaryKey);
    }

    /**
     * Removes the mappings for keys with the given prefix.
     *
     * @param prefix the prefix
     */
    public void removeKeysByPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) return;
        List<String> keysToRemove = new ArrayList<>();
        // Keys are collected first because removeLoaderMapping changes loaderMapping, and changing
        // it while iterating would throw ConcurrentModificationException.
        for (String key : loaderMapping.keySet()) {
            // A plain startsWith with no "_" separator, unlike isKeyWithPrefix: prefix "ds" also
            // removes "ds2_x". An empty prefix is ignored rather than removing every key.
            if (key.startsWith(prefix)) {
                keysToRemove.add(key);
            }
        }
        for (String key : keysToRemove) {
            removeLoaderMapping(key);
        }
    }

    /**
     * Removes the mapping for the given loader.
     *
     * @param loader the loader
     */
    public void removeLoaderMapping(String loader) {
        if (loader == null) return;
        String oldDataSource = loaderMapping.remove(loader);
        if (oldDataSource != null) {
            Set<String> loaders = loaderReverseIndex.get(oldDataSource);
            if (loaders != null) {
                loaders.remove(loader);
                // Empty sets are dropped, so every key in the reverse index has at least one
                // loader.
                if (loaders.isEmpty()) {
                    loaderReverseIndex.remove(oldDataSource);
                }
            }
        }
    }

    /**
     * Updates the iMedia data source resource data for the specified primary key.
     *
     * @param primaryKey the primary key
     * @param resourceData the resource data
     */
    public void updateiMediaDSResourceData(String primaryKey, String resourceData) {
        // Null or blank resource data is ignored.
        if (resourceData == null || resourceData.trim().isEmpty()) return;
        try {
            // Require at least three '_'-separated fields
            String[] parts = resourceData.split("_");
            // split drops trailing empty fields, so "a_b_" has only two parts and is skipped.
            if (parts.length < 3) {
                return;
            }

            // Clear the field [2] and replace it with {X}.
            parts[2] = "{X}";

            // Splice the updated fields back together.
            StringBuilder modifiedData = new StringBuilder();
            if (parts.length > 0) {
                // Example: "a_b_c_d" becomes "a_b_{X}_d".
                modifiedData.append(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    modifiedData.append("_").append(parts[i]);
                }
            }

            // A null primaryKey is ignored by addIMediaMetaAttribute.
            addIMediaMetaAttribute(primaryKey, modifiedData.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a set for iMedia data source mapping.
     *
     * @param key the key
     * @return the set for iMedia data source mapping
     */
    public static Set createAttributeSet(String key) {
        // The key is ignored. Each call returns a new empty set, which fits its use as a
        // computeIfAbsent factory.
        return new HashSet<>();
    }

    /**
     * Creates a set of loaders for the specified key.
     *
     * @param key the key
     * @return the set of loaders
     */
    public static Set createLoaderSet(String key) {
        // The key is ignored; each call returns a new empty set.
        return new HashSet<>();
    }
}
