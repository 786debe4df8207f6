package com.amazon.gardemanger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.gardemanger.provider.GardeConstants;
import com.amazon.gardemanger.util.Utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Scans the list of Installed and Preloaded applications.
 * The list is generated from the reported installed packages
 * rather than from the whitelist.
 */
public class AppScanner {

	private static final String TAG = Utils.getTag(AppScanner.class);

	private static final String IMAGE_PATH = "//system/vendor/data/Otter/images/";

	/* Url prefix used for default App icons */
	private static final String APPICON_ID_BASE = "APPICON / ";

	// full uri "file://[IMAGE_PATH]/ + [PREFIX] + <packageName> + .png"
	private static final String PREVIEW_IMAGE_PREFIX = "";

	private static final String THUMBNAIL_IMAGE_PREFIX = "tall_";

	/**
	 * Extensions are tried in order, and the first existing file wins.
	 */
	private static final List<String> PREVIEW_FILE_EXENSIONS = Collections
			.unmodifiableList(Collections.singletonList(".png"));

	private final PackageHelper pHelper;
	private final PreloadedWhitelist appWhitelist;

	public AppScanner(final Context context) {
		super();
		this.pHelper = new PackageHelper(context);
		this.appWhitelist = new PreloadedWhitelist(context);
	}

	/*
	 * Returns a preview Image Path given the appPackage name.
	 */
	private String createPreviewImageUriFromPackage(final String packageName) {
		return createImageUriFromPackage(packageName, PREVIEW_IMAGE_PREFIX);
	}

	/*
	 * Returns a thumbnail Image Path given the appPackage name.
	 */
	private String createThumbnailImageUriFromPackage(final String packageName) {
		return createImageUriFromPackage(packageName, THUMBNAIL_IMAGE_PREFIX);
	}

	/*
	 * Returns an Image Path given the appPackage name and a modifier, or the
	 * default AppIcon id when no image file exists.
	 */
	private String createImageUriFromPackage(final String packageName,
			final String modifier) {

		String resourceUriStr = null;
		for (final String extension : PREVIEW_FILE_EXENSIONS) {
			// For package a.b and modifier tall_, this checks
			// //system/vendor/data/Otter/images/tall_a.b.png.
			final String imageFile = IMAGE_PATH + modifier + packageName
					+ extension;

			if (new File(imageFile).exists()) {
				final Uri resourceUri = new Uri.Builder().scheme(
						"file").appendEncodedPath(
						imageFile).build();
				resourceUriStr = resourceUri.toString();
				break;
			} else {
				Log.d(TAG, "No image found at: " + imageFile);
			}
		}

		/* Set to the default AppIcon Resource */
		if (TextUtils.isEmpty(resourceUriStr)) {
			/* Since we don't start with a preview image, use a default icon */
			resourceUriStr = APPICON_ID_BASE + packageName;
			Log.d(TAG, "No image found for packageName: " + packageName);
		}

		// Never null or empty: either a file URI or APPICON_ID_BASE followed by the package name.
		return resourceUriStr;
	}

	/*
	 * Returns a map of all installed applications.
	 */
	public Map<String, AppInfo> getInstalledApps() {
		// Only packages with a launcher activity are listed. A package with several launcher
		// activities repeats, but the map keeps one entry per package.
		final List<String> preinstalledPackages = this.pHelper
				.getInstalledPackages();
		// Sized to the package count, but the result may hold fewer entries after filtering.
		final Map<String, AppInfo> preloadedApps = new HashMap<String, AppInfo>(
				preinstalledPackages.size());

		for (final String packageName : preinstalledPackages) {
			final AppInfo info = buildAppInfo(packageName);
			// Only packages with a launch intent that are either sideloaded or whitelisted system
			// apps reach the map.
			if (info != null && info.getThumbnailUri() != null) {
				preloadedApps.put(packageName, info);
			}
		}

		return preloadedApps;
	}

	/*
	 * Returns an AppInfo for the given packageName, or null if one cannot be
	 * constructed.
	 */
	public AppInfo buildAppInfo(final String packageName) {
		// Null when the package name is empty or the package has no launcher activity, and such
		// packages yield null.
		final String intentStr = this.pHelper.buildIntentUri(packageName);
		AppInfo info = null;

		if (intentStr != null) {
			try {
				final ApplicationHelper appHelper = this.pHelper
						.getApplicationHelper(packageName);

				// System apps go through the whitelist. Every other package is treated as
				// sideloaded and given the default icon id for all image fields.
				if (appHelper.isSystemApp()) {
					info = buildSystemAppInfo(packageName, appHelper,
							intentStr);
				} else {
					final String appName = appHelper.getApplicationName();
					final String iconResourceStr = new StringBuilder()
							.append(APPICON_ID_BASE).append(packageName)
							.toString();
					final Long lastAccessedDate = 0L;
					final String publisher = "";
					info = new AppInfo(packageName, intentStr, iconResourceStr,
							iconResourceStr, iconResourceStr, lastAccessedDate,
							GardeConstants.SIDELOADED_APP_TYPE, appName, publisher, false, false);
				}

				// Filter sideloaded/preloaded apps without resource
				// images
				if (info != null && info.getThumbnailUri() == null) {
					Log.d(TAG, new StringBuilder()
							.append("Package has no image: ").append(
									packageName).toString());
					info = null;
				}

			} catch (final PackageManager.NameNotFoundException e) {
				// A package removed between listing and lookup ends up here and yields null.
				Log.w(TAG,
						new StringBuilder().append("Could not find package: ")
								.append(packageName).toString());
			}
		}

		return info;
	}

    /**
     * True only for a system app with no whitelist entry for the current build type. An unknown
     * package returns false.
     */
    public boolean isUnWhitelistedSystemApp(String packageName) {
        ApplicationHelper applicationHelper;
        try {
            applicationHelper = pHelper.getApplicationHelper(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not find package: " + packageName);
            return false;
        }
        return applicationHelper.isSystemApp() && !appWhitelist.isWhitelisted(packageName);
    }

	/*
	 * Returns an AppInfo for the given appHelper
	 */
	private AppInfo buildSystemAppInfo(final String packageName,
			final ApplicationHelper appHelper, final String intentStr) {
		AppInfo info = null;

		// Non-whitelisted system apps return null, and buildAppInfo passes that null on.
		if (!appWhitelist.isWhitelisted(packageName)) {
			// reject the system app
		} else {
			final String appName = appHelper.getApplicationName();
			Log.v(TAG, new StringBuilder().append("appName: ").append(appName)
					.toString());
			final String thumbnailUri = getThumbnailUri(packageName, appHelper);
			Log.v(TAG,
					new StringBuilder().append("thumbnailUri: ")
							.append(thumbnailUri).toString());
			String previewUri = getPreviewUri(packageName);
			if (TextUtils.isEmpty(previewUri)) {
				previewUri = thumbnailUri;
			}
			Log.v(TAG,
					new StringBuilder().append("previewUri: ")
							.append(previewUri).toString());
			final String tallUri = thumbnailUri;

			final Long lastAccessedDate = 0L;
			final String publisher = "";
			// The excluded flag comes from the whitelist entry, and pinned is always false.
			info = new AppInfo(packageName, intentStr, thumbnailUri,
					previewUri, tallUri, lastAccessedDate, GardeConstants.PRELOADED_APP_TYPE,
					appName, publisher, false,
					appWhitelist.isExcluded(packageName));
		}

		return info;
	}

	/**
	 * A whitelist thumbnailStr wins. Otherwise the result is a tall_ image file or the default
	 * icon id, so it is never empty.
	 */
	private String getThumbnailUri(final String packageName,
			final ApplicationHelper appHelper) {
		String thumbnailUri = appWhitelist.getThumbnailStr(packageName);
		if (TextUtils.isEmpty(thumbnailUri)) {
			/* Create an image filename for legacy thumbnail */
			thumbnailUri = createThumbnailImageUriFromPackage(packageName);
		}

		return thumbnailUri;
	}

	/**
	 * Same lookup order as thumbnails, but the image file name has no prefix.
	 */
	private String getPreviewUri(final String packageName) {
		String previewUri = appWhitelist.getPreviewStr(packageName);
		if (TextUtils.isEmpty(previewUri)) {
			/* Create an image filename for legacy preview */
			previewUri = createPreviewImageUriFromPackage(packageName);
		}

		return previewUri;
	}

}
