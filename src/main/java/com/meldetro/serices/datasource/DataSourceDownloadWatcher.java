/*
 * Tracks, per data source id, the set of resource URLs to process once that data source's folder
 * is ready, then hands each URL to LottieAssetManager. Every method that touches the shared map
 * holds the class lock, and an id whose set becomes empty is removed rather than kept with an
 * empty set.
 */
package com.meldetro.serices.datasource;

import com.meldetro.react.service.LottieAssetManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DataSourceDownloadWatcher {
    private static final String TAG = "DSDownloadWatcher";
    private static final Map<String,Set<String>> monitorMap = new HashMap<>();

    /**
     * Returns a copy so callers can iterate without holding the lock; an unknown or empty id
     * yields the immutable empty set.
     */
    public static synchronized Set<String> getDataSourceDownloadWatcher(String dataSourceId){
        Set<String> resourceSet = monitorMap.get(dataSourceId);
        if(resourceSet!=null && !resourceSet.isEmpty()){
            return new HashSet<>(resourceSet);
        }
        return Collections.emptySet();
    }

    /**
     * Null ids or URLs are ignored; a URL already in the set is not added twice.
     */
    public static synchronized void addDataSourceDownloadWatcher(String dataSourceId, String resourceUrl){
        if(dataSourceId==null || resourceUrl==null)return;
        Set<String> resourceSet = monitorMap.get(dataSourceId);
        if(resourceSet==null){
            resourceSet = new HashSet<>();
            monitorMap.put(dataSourceId,resourceSet);
        }
        resourceSet.add(resourceUrl);
    }

    public static synchronized void removeDataSourceDownloadWatcher(String dataSourceId, String resourceUrl){
        if(dataSourceId==null || resourceUrl==null)return;
        Set<String> resourceSet = monitorMap.get(dataSourceId);
        if(resourceSet==null){
            return;
        }
        resourceSet.remove(resourceUrl);
        if(resourceSet.isEmpty()){
            monitorMap.remove(dataSourceId);
        }
    }

    /**
     * A null or empty set removes the id. A HashSet passed in is stored as the same object, so
     * later changes by the caller show in the map.
     */
    public static synchronized void updateDataSourceDownloadWatcher(String dataResouce, Set<String> newSet){
        if(dataResouce==null) return;
        if(newSet==null || newSet.isEmpty()) {
            monitorMap.remove(dataResouce);
            return;
        }
        if(!(newSet instanceof HashSet)){
            newSet=new HashSet<>(newSet);
        }
        monitorMap.put(dataResouce, newSet);
    }

    public static synchronized void printAllDataSourceDownloadWatcher(){
        if(monitorMap.isEmpty())return;

        for (Map.Entry<String, Set<String>> entry : monitorMap.entrySet()) {
            String key = entry.getKey();
            String value = Objects.toString(entry.getValue());
        }
    }

    /**
     * The set is taken out of the map under the lock, and the LottieAssetManager calls run after
     * the lock is released. URLs added for the same id after that point start a new set and are
     * not handled by this call.
     */
    public static void invokeDependenciesResources(String dataResouce, String dataSourceFolder) {
        if(dataResouce==null ||dataSourceFolder==null )return;

        Set<String> resourceSet;
        synchronized (DataSourceDownloadWatcher.class) {
            resourceSet = monitorMap.remove(dataResouce);
            if(resourceSet==null || resourceSet.isEmpty()) {
                return;
            }
        }
        for(String resource:resourceSet){
            if(resource==null || resource.isEmpty())continue;
            LottieAssetManager.processMediaLibraryImage(resource,dataSourceFolder,null,null );
        }
        resourceSet.clear();
        return;
    }
}
