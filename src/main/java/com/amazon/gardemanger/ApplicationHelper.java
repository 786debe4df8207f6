/*
 * Pairs one package's ApplicationInfo with the PackageManager to give a display name, falling back
 * to the package name when the label is empty, and a system-app check.
 */
package com.amazon.gardemanger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ApplicationHelper {
	private final PackageManager pm;
	private final String packageName;
	private final ApplicationInfo applicationInfo;

	public ApplicationHelper(final Context context, final PackageManager pm,
			final String packageName, final ApplicationInfo applicationInfo)
			throws PackageManager.NameNotFoundException {
		super();
		this.pm = pm;
		this.packageName = packageName;
		this.applicationInfo = applicationInfo;
	}

	public String getApplicationName() {
		String appName = this.applicationInfo.loadLabel(this.pm).toString();
		/* In case we can't get the appName, use the packageName */
		if (TextUtils.isEmpty(appName)) {
			appName = this.packageName;
		}

		return appName;
	}

	public boolean isSystemApp() {
		// The masked value equals 1 only when FLAG_SYSTEM, the lowest flag bit, is set.
		return (this.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
	}
}
