package com.amazon.gardemanger;

/*
 * Holder for global app wide constant values.
 */
public final class AppConstants {
	public static final String MYPREFS = "QuickOfficeSupressSharedPreferences";
	public static final String LAST_ACCESED_TIME = "lastAccessedTime";
	public static final String QUICK_OFFICE_PKG = "com.qo.android.oemvc";
	/**
	 * Measured in milliseconds, so 5000 is five seconds.
	 */
	public static final long TIME_LIMIT = 5000; // 5 sec

	private AppConstants() {
		// Prevent instantiating this class.
	}
}
