package com.amazon.gardemanger;

import java.util.HashMap;
import java.util.Map;

/*
 * Model value object holding column/value pairs also known as "key/value"
 * pairs.
 */
public class AppInfo {

    /**
     * Every field lives in this map under a fixed string key. getValue exposes those raw keys, so
     * renaming a key changes what readers by key see.
     */
    private final Map<String, Object> columnValueMap;

    public AppInfo(String packageName) {
        super();
        columnValueMap = new HashMap<String, Object>();
        setValue("key", packageName);
        // These defaults mean isExcluded never unboxes a missing value, even for an AppInfo built
        // from a package name alone.
        setLastAccessed(0L);
        setExcluded(false);
    }

    /*
     * Constructor which takes all of the values
     */
    public AppInfo(String packageName, String viewIntentUri, String thumbnailUri,
            String previewUri, String tallUri, Long lastAccessed, String type, String name,
            String publisher, boolean pinned, boolean excluded) {
        // The defaults are set first and the setters below overwrite them. downloadState is always
        // LOCAL for this constructor.
        this(packageName);

        setViewIntentUri(viewIntentUri);
        setThumbnailUri(thumbnailUri);
        setPreviewUri(previewUri);
        // A null lastAccessed here replaces the 0 default, so getLastAccessed can return null.
        setLastAccessed(lastAccessed);
        setType(type);
        setName(name);
        setPublisher(publisher);
        setExcluded(excluded);
        setDownloadState("LOCAL");

    }

    /**
     * Copies the map, so later setters on either object do not affect the other. The stored values
     * themselves are shared.
     */
    public AppInfo(AppInfo appInfo) {
        columnValueMap = new HashMap<String, Object>(appInfo.columnValueMap);
    }

    public void setViewIntentUri(String viewIntentUri) {
        columnValueMap.put("viewIntentUri", viewIntentUri);
    }

    public void setThumbnailUri(String thumbnailUri) {
        setValue("thumbnailUri", thumbnailUri);
        // tallUri always mirrors thumbnailUri; no other setter writes it.
        setValue("tallUri", thumbnailUri);
    }

    public void setPreviewUri(String previewUri) {
        setValue("previewUri", previewUri);
    }

    public void setLastAccessed(Long lastAccessed) {
        setValue("lastAccessed", lastAccessed);
    }

    public void setType(String type) {
        setValue("type", type);
    }

    public void setName(String name) {
        setValue("appName", name);
    }

    public void setPublisher(String pub) {
        setValue("appPublisher", pub);
    }

    public void setExcluded(boolean exclude) {
        setValue("excluded", exclude);
    }

    public void setDownloadState(String state) {
        setValue("downloadState", state);
    }

    public String getPackageName() {
        return (String) getValue("key");
    }

    public String getViewIntentUri() {
        return (String) getValue("viewIntentUri");
    }

    public String getThumbnailUri() {
        return (String) getValue("thumbnailUri");
    }

    public String getPreviewUri() {
        return (String) getValue("previewUri");
    }

    public Long getLastAccessed() {
        return (Long) getValue("lastAccessed");
    }

    public String getType() {
        return (String) getValue("type");
    }

    public String getName() {
        return (String) getValue("appName");
    }

    public String getPublisher() {
        return (String) getValue("appPublisher");
    }

    public String getDownloadState() {
        return (String) getValue("downloadState");
    }

    public boolean isExcluded() {
        // Unboxes the stored Boolean, which every constructor sets, either through the defaults or
        // through the copied map.
        return (Boolean) getValue("excluded");
    }

    public Object getValue(String key) {
        return this.columnValueMap.get(key);
    }

    private void setValue(String key, Object value) {
        columnValueMap.put(key, value);
    }

    /**
     * The comparison is case-sensitive and must match the type strings AppScanner writes.
     */
    public boolean isPreloadedApp() {
        return "Preloaded".equals(getType());
    }

    public boolean isSideloadedApp() {
        return "Sideloaded".equals(getType());
    }

}
