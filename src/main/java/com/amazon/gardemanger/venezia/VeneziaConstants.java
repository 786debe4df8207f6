package com.amazon.gardemanger.venezia;

import android.net.Uri;

/**
 * Shared names and values for reading the app store content provider.
 */
public interface VeneziaConstants {

    String COL_KEY = "key";
    String COL_VIEW_INTENT_URI = "viewIntentUri";
    String COL_THUMBNAIL_URI = "thumbnailUri";
    String COL_PREVIEW_URI = "previewUri";
    String COL_TYPE = "type";
    String APP_TYPE_PERIODICAL = "Periodical";
    String COL_NAME = "appName";
    String COL_PUBLISHER = "appPublisher";
    String COL_LAST_ACCESSED = "lastAccessed";
    String COL_DOWNLOAD_STATE = "downloadState";
    /**
     * device has a remote (undownloaded) version of the app
     */
    String DOWNLOAD_STATE_REMOTE = "REMOTE";
    /**
     * device has a local (downloaded) version of the app
     */
    String DOWNLOAD_STATE_LOCAL = "LOCAL";
    /**
     * Per-package lookups append the package name to this URI as one extra path segment.
     */
    Uri APPSTORE_CONTENT_URI = Uri.parse("content://com.amazon.appstore/content");
    // Constants for query parameters
    String QUERY_PARAM_LIMIT = "limit";
    String QUERY_PARAM_SEARCH = "search_query";

    /**
     * Rows are read by column name, so order here does not matter; a column the provider lacks is
     * simply left unset.
     */
    String[] ALL_PROVIDER_COLS = new String[]{COL_KEY, COL_VIEW_INTENT_URI, COL_THUMBNAIL_URI, COL_PREVIEW_URI,
            COL_TYPE, COL_NAME, COL_PUBLISHER, COL_LAST_ACCESSED, COL_DOWNLOAD_STATE};
}
