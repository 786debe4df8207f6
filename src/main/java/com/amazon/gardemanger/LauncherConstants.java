/*
 * Holds the intent action strings for content add, delete, update and bulk update broadcasts, and
 * the content URI of this package's provider data.
 */
package com.amazon.gardemanger;

import android.net.Uri;

public interface LauncherConstants {
	static final String ACTION_CONTENT_ADD = "com.amazon.provider.CONTENT_ADD";
	static final String ACTION_CONTENT_DELETE = "com.amazon.provider.CONTENT_DELETE";
	static final String ACTION_CONTENT_UPDATE = "com.amazon.provider.CONTENT_UPDATE";
	static final String ACTION_CONTENT_BULK_UPDATE = "com.amazon.provider.CONTENT_BULK_UPDATE";

	static final Uri DATA_URI = Uri
			.parse("content://com.amazon.gardemanger/content");
}
