/*
 * Stores one app's fields in a map keyed by column-name constants, so each typed getter and setter
 * reads or writes one map entry. The package-name constructor seeds the key, last-accessed (0) and
 * excluded (false). The full constructor builds on it and also marks the download state as local.
 * getValue exposes raw entries by column key, and the two type checks compare the stored type
 * against the preloaded and sideloaded constants.
 */
package com.amazon.gardemanger;

import com.amazon.gardemanger.provider.GardeConstants;
import com.amazon.gardemanger.venezia.VeneziaConstants;

import java.util.HashMap;
import java.util.Map;

/*
 * Model value object holding column/value pairs also known as "key/value"
 * pairs.
 */
public class AppInfo {

    /**
     * Keyed by GardeConstants column names; values are String, Long or Boolean depending on the
     * column, and each getter casts to the matching type.
     */
    private final Map<String, Object> columnValueMap;

    public AppInfo(String packageName) {
        super();
        columnValueMap = new HashMap<String, Object>();
        setValue(GardeConstants.COL_KEY, packageName);
        // Seeding these means isExcluded always finds a value: it unboxes the stored Boolean, so
        // an absent entry would throw NullPointerException.
        setLastAccessed(0L);
        setExcluded(false);
    }

    /*
     * Constructor which takes all of the values
     */
    public AppInfo(String packageName, String viewIntentUri, String thumbnailUri,
            String previewUri, String tallUri, Long lastAccessed, String type, String name,
            String publisher, boolean pinned, boolean excluded) {
        this(packageName);

        setViewIntentUri(viewIntentUri);
        setThumbnailUri(thumbnailUri);
        setPreviewUri(previewUri);
        setLastAccessed(lastAccessed);
        setType(type);
        setName(name);
        setPublisher(publisher);
        setExcluded(excluded);
        // Objects from this constructor start in the local download state; the package-name
        // constructor leaves it unset, so getDownloadState returns null there.
        setDownloadState(VeneziaConstants.DOWNLOAD_STATE_LOCAL);

    }

    public AppInfo(AppInfo appInfo) {
        // Copies the map so later setter calls on either object do not affect the other; the
        // stored values themselves are shared.
        columnValueMap = new HashMap<String, Object>(appInfo.columnValueMap);
    }

    public void setViewIntentUri(String viewIntentUri) {
        columnValueMap.put(GardeConstants.COL_VIEW_INTENT_URI, viewIntentUri);
    }

    public void setThumbnailUri(String thumbnailUri) {
        setValue(GardeConstants.COL_THUMBNAIL_URI, thumbnailUri);
        // The tall URI column is written only here, so it always mirrors the thumbnail.
        setValue(GardeConstants.COL_TALL_URI, thumbnailUri);
    }

    public void setPreviewUri(String previewUri) {
        setValue(GardeConstants.COL_PREVIEW_URI, previewUri);
    }

    public void setLastAccessed(Long lastAccessed) {
        setValue(GardeConstants.COL_LAST_ACCESSED, lastAccessed);
    }

    public void setType(String type) {
        setValue(GardeConstants.COL_TYPE, type);
    }

    public void setName(String name) {
        setValue(GardeConstants.COL_NAME, name);
    }

    public void setPublisher(String pub) {
        setValue(GardeConstants.COL_PUBLISHER, pub);
    }

    public void setExcluded(boolean exclude) {
        setValue(GardeConstants.COL_EXCLUDED, exclude);
    }

    public void setDownloadState(String state) {
        setValue(GardeConstants.COL_DOWNLOAD_STATE, state);
    }

    public String getPackageName() {
        return (String) getValue(GardeConstants.COL_KEY);
    }

    public String getViewIntentUri() {
        return (String) getValue(GardeConstants.COL_VIEW_INTENT_URI);
    }

    public String getThumbnailUri() {
        return (String) getValue(GardeConstants.COL_THUMBNAIL_URI);
    }

    public String getPreviewUri() {
        return (String) getValue(GardeConstants.COL_PREVIEW_URI);
    }

    public Long getLastAccessed() {
        // Returns null if the full constructor was given a null lastAccessed.
        return (Long) getValue(GardeConstants.COL_LAST_ACCESSED);
    }

    public String getType() {
        return (String) getValue(GardeConstants.COL_TYPE);
    }

    public String getName() {
        return (String) getValue(GardeConstants.COL_NAME);
    }

    public String getPublisher() {
        return (String) getValue(GardeConstants.COL_PUBLISHER);
    }

    public String getDownloadState() {
        return (String) getValue(GardeConstants.COL_DOWNLOAD_STATE);
    }

    public boolean isExcluded() {
        return (Boolean) getValue(GardeConstants.COL_EXCLUDED);
    }

    /**
     * Returns null for any column never set, e.g. COL_DOWNLOAD_STATE on an object built from the
     * package name alone.
     */
    public Object getValue(String key) {
        return this.columnValueMap.get(key);
    }

    private void setValue(String key, Object value) {
        columnValueMap.put(key, value);
    }

    public boolean isPreloadedApp() {
        // The constant is the receiver, so a null type yields false instead of throwing.
        return GardeConstants.PRELOADED_APP_TYPE.equals(getType());
    }

    public boolean isSideloadedApp() {
        return GardeConstants.SIDELOADED_APP_TYPE.equals(getType());
    }

}
