/*
 * Shared constants for the app content provider: the base content Uri, the column names that make
 * up each cursor row, the accepted sortOrder strings, the MIME types returned by getType, and the
 * query parameter keys read from request Uris. GardeProvider builds its sort map and URI handling
 * from these values, so a caller's sortOrder must equal one of the sort constants exactly.
 */
package com.amazon.gardemanger.provider;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface GardeConstants {
    public static final Uri ALL_CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(GardeProvider.AUTHORITY).appendPath(GardeProvider.CONTENT_PATH).build();

    /**
     * Most recently accessed first, ties broken by name; the provider looks this exact string up
     * in its comparator map instead of running it as SQL.
     */
    public static final String SORT_BY_RECENCY = GardeConstants.COL_LAST_ACCESSED + " desc, " + GardeConstants.COL_NAME;
    public static final String SORT_BY_APP_NAME = GardeConstants.COL_NAME;
    /**
     * Listed in the provider's error message when an unknown sortOrder is rejected.
     */
    public static final Set<String> SUPPORTED_SORT_TYPES = new HashSet<String>(Arrays.asList(SORT_BY_RECENCY,
            SORT_BY_APP_NAME));

    public static final String SIDELOADED_APP_TYPE = "Sideloaded";
    public static final String PERIODICAL_APP_TYPE = "Periodical";
    public static final String PRELOADED_APP_TYPE = "Preloaded";

    /**
     * Default projection when a query passes null; COL_PUBLISHER is not among these columns.
     */
    public static final String[] ALL_PROVIDER_COLS = { GardeConstants.COL_KEY, GardeConstants.COL_VIEW_INTENT_URI,
            GardeConstants.COL_THUMBNAIL_URI, GardeConstants.COL_PREVIEW_URI, GardeConstants.COL_TALL_URI,
            GardeConstants.COL_LAST_ACCESSED, GardeConstants.COL_TYPE, GardeConstants.COL_NAME,
            GardeConstants.COL_PINNED, GardeConstants.COL_EXCLUDED, GardeConstants.COL_DOWNLOAD_STATE };

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazon.gardeitemtype";
    public static final String CONTENT_LIST_TYPE = "vnd.android.cursor.dir/vnd.amazon.gardeitemtype";

    public static final String COL_KEY = "key";

    public static final String COL_VIEW_INTENT_URI = "viewIntentUri";
    public static final String COL_THUMBNAIL_URI = "thumbnailUri";
    public static final String COL_PREVIEW_URI = "previewUri";
    public static final String COL_TALL_URI = "tallUri";

    public static final String COL_LAST_ACCESSED = "lastAccessed";
    public static final String COL_TYPE = "type";
    public static final String COL_NAME = "appName";
    public static final String COL_PUBLISHER = "appPublisher";
    public static final String COL_PINNED = "pinned";
    public static final String COL_EXCLUDED = "excluded";
    public static final String COL_DOWNLOAD_STATE = "downloadState";

    /**
     * Query-string keys: search filters by a case-insensitive name substring, recency drops
     * never-accessed apps, limit caps the row count, and any non-empty cloud value adds Venezia
     * apps that are not installed.
     */
    public static final String QUERY_PARAM_SEARCH = "search_query";
    public static final String QUERY_PARAM_RECENCY = "recency";
    public static final String QUERY_PARAM_LIMIT = "limit";
    public static final String QUERY_PARAM_CLOUD = "cloud";
}
