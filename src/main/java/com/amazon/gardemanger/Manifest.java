/*
 * Names the custom permission strings as constants, nested under permission so they read like the
 * platform's Manifest.permission fields.
 */
package com.amazon.gardemanger;

public final class Manifest {
	public static final class permission {
		public static final String SYNC_RECEIVER_ACCESS = "com.amazon.SYNC_RECEIVER_ACCESS";
		public static final String CONTENT_NOTIFICATION_ACCESS = "com.amazon.CONTENT_NOTIFICATION_ACCESS";
		public static final String CONTENT_PROVIDER_ACCESS = "com.amazon.CONTENT_PROVIDER_ACCESS";
		public static final String OFFICEDOC_RECEIVER_ACCESS = "com.amazon.gardemanger.OFFICEDOC_RECEIVER_ACCESS";
	}
}
