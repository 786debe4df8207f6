/*
 * Queries the PackageManager for launcher activities in three ways: it lists packages that have
 * one, checks whether a given package has one, and builds a launch intent URI for a package. Built
 * URIs go into a static map shared by all instances, and a cached URI is returned without querying
 * again. onPackageAdded must therefore be called when a package is installed to drop a stale
 * entry. getApplicationHelper wraps the package's ApplicationInfo for name and system-flag
 * lookups.
 */
package com.amazon.gardemanger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.gardemanger.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageHelper {

	private static final String TAG = Utils.getTag(PackageHelper.class);

	/**
	 * A stored null still counts as a miss in buildIntentUri because get returns null either way,
	 * so packages without a launcher activity are queried again on each call.
	 */
	private static Map<String, String> packageIntentMap = new HashMap<String, String>();

	private final PackageManager pm;
	private final Context context;

	public PackageHelper(final Context context) {
		super();
		this.context = context;
		this.pm = context.getPackageManager();
	}

	public List<String> getInstalledPackages() {
		final List<String> results = new ArrayList<String>();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		final List<ResolveInfo> appList = this.pm.queryIntentActivities(intent,
				0);
		if (appList != null && !appList.isEmpty()) {
			for (final ResolveInfo r : appList) {
				// One entry is added per launcher activity, so a package with several activities
				// appears more than once.
				results.add(r.activityInfo.applicationInfo.packageName);
			}
		}
		return results;
	}

	public boolean isInstalled(final String packageName) {
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Restricting the query to this package means any match shows it has a launcher activity.
		intent.setPackage(packageName);
		final List<ResolveInfo> appList = this.pm.queryIntentActivities(intent,
				0);
		if (appList != null && !appList.isEmpty()) {
			return true;
		}
		return false;
	}

	/*
	 * Builds a complete Intent that can be used to launch the application.
	 */
	public String buildIntentUri(String appPackage) {
		Intent intent = null;
		String intentUri = null;

		// Null or empty names skip both the cache and the query and return null.
		if (!TextUtils.isEmpty(appPackage)) {
			intentUri = packageIntentMap.get(appPackage);

			if (intentUri != null) {
				Log.d(TAG, "Found cached intent for " + appPackage);
			} else {
				intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setPackage(appPackage);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				final List<ResolveInfo> appList = this.pm
						.queryIntentActivities(intent, 0);
				if (appList != null && !appList.isEmpty()) {
					// Only the first matching activity is used; setting the component makes the
					// URI launch that exact activity.
					intent.setComponent(new ComponentName(
							appList.get(0).activityInfo.applicationInfo.packageName,
							appList.get(0).activityInfo.name));
					// Serialises the intent to an intent: scheme string that Intent.parseUri can
					// rebuild.
					intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
				}
				packageIntentMap.put(appPackage, intentUri);
			}
		}

		return intentUri;
	}

	public static void onPackageAdded(String packageName) {
		// Removing the entry forces the next buildIntentUri for this package to query the
		// PackageManager again.
		packageIntentMap.remove(packageName);
		Log.i(TAG, "Package added. Clearing intent cache for: " + packageName);
	}

	public ApplicationHelper getApplicationHelper(String packageName)
			throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException when the package is not installed; AppScanner catches it
		// and logs.
		final ApplicationInfo applicationInfo = this.pm.getApplicationInfo(
				packageName, 0);
		return new ApplicationHelper(this.context, this.pm, packageName,
				applicationInfo);
	}
}
