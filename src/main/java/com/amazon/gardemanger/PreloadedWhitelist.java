/*
 * Loads the raw app_content_specs JSON into a map from package name to its JSON entry, lazily on
 * the first lookup. Lookups answer whether a package is allowed on the current build type, whether
 * it is excluded, and what its thumbnail and preview strings are. Every lookup calls lazyLoad
 * first, so no separate setup call is needed. Malformed JSON and a revision that differs from the
 * domain_data_revision resource go through warnOrDie, which throws in debug builds and otherwise
 * only logs, leaving lookups to return false or null.
 */
package com.amazon.gardemanger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.gardemanger.util.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Handle loading of the preloaded whitelist from the json and verification of loaded data.
 */
public class PreloadedWhitelist {
	private static final String TAG = Utils.getTag(PreloadedWhitelist.class);
	private static final String JSON_REVISION_TAG = "revision";
	private static final String JSON_BUILD_TYPE_TAG = "build";
	private static final String JSON_PACKAGE_TAG = "package";
	private static final String JSON_SYSTEM_APP_WHITELIST_TAG = "system_apps";

	private static final String JSON_EXCLUDE_FROM_CAROUSEL_TAG = "excluded";
	private static final String JSON_PREVIEW_URI_TAG = "previewStr";
	private static final String JSON_THUMBNAIL_URI_TAG = "thumbnailStr";

	private final Context context;
	/**
	 * Keyed by the package field of each system_apps entry; a later entry with the same package
	 * replaces an earlier one.
	 */
	private Map<String, JSONObject> whitelist = null;
	private boolean isLoaded = false;

	public PreloadedWhitelist(final Context context) {
		super();
		this.context = context;
		this.whitelist = new HashMap<String, JSONObject>();
	}

	/* Loads the whitelist on first use */
	private synchronized void lazyLoad() {
		// Synchronized so concurrent first lookups load the resource only once.
		if (!isLoaded) {
			loadJSON(this.context, R.raw.app_content_specs, this.whitelist);
			// Reached only if loadJSON returns, so after a logged error the load is not retried
			// and the map keeps whatever entries were read before the failure; a debug-build throw
			// skips this line and the next lookup loads again.
			isLoaded = true;
		}
	}

	public boolean isWhitelisted(String packageName) {
		lazyLoad();
		boolean isWhitelisted = false;
		// Packages absent from the list are never whitelisted.
		if (this.whitelist.containsKey(packageName)) {
			final JSONObject item = this.whitelist.get(packageName);
			// Build.TYPE is a string such as user or eng, compared case-insensitively with each
			// build entry; e.g. build ["eng"] whitelists the package only on eng builds.
			final String buildType = Build.TYPE;

			try {
				// If no "build" type specified, then assume preloadable for all
				if (!item.has(JSON_BUILD_TYPE_TAG)) {
					isWhitelisted = true;
				} else {
					// A build value that is not an array raises JSONException, which leaves the
					// result false unless warnOrDie throws.
					final JSONArray buildTypes = item.getJSONArray(JSON_BUILD_TYPE_TAG);
					for (int i = 0; i < buildTypes.length(); i++) {
						if (buildType.equalsIgnoreCase(buildTypes.getString(i))) {
							isWhitelisted = true;
							break;
						}
					}
				}
			} catch (JSONException e) {
                AppManagerApplication.warnOrDie(TAG, "Invalid specifications in app_content_specs.json", e);
			}
		}
		return isWhitelisted;
	}

	/**
	 * Does not consult the build type, so a package marked excluded reports true even where
	 * isWhitelisted returns false.
	 */
	public boolean isExcluded(String packageName) {
		lazyLoad();
		boolean isExcluded = false;
		final JSONObject item = this.whitelist.get(packageName);
		if (item != null) {
			try {
				if (item.has(JSON_EXCLUDE_FROM_CAROUSEL_TAG)) {
					// Only an explicit excluded value changes the default of false.
					isExcluded = item.getBoolean(JSON_EXCLUDE_FROM_CAROUSEL_TAG);
					Log.d(TAG, "Found new excluded from carousel value: " + isExcluded);
				}
			} catch (final JSONException e) {
				AppManagerApplication.warnOrDie(TAG, "Invalid specifications in app_content_specs.json", e);
			}
		}
		return isExcluded;
	}

	/*
	 * Returns the thumbnailStr value corresponding to the given packageName.
	 */
	public String getThumbnailStr(final String packageName) {
		return getPackageStringValue(packageName, JSON_THUMBNAIL_URI_TAG);
	}

	/*
	 * Returns the previewStr value corresponding to the given packageName.
	 */
	public String getPreviewStr(final String packageName) {
		return getPackageStringValue(packageName, JSON_PREVIEW_URI_TAG);
	}

	/*
	 * Returns the string value corresponding to the given packageName and
	 * key. This could be from either the thumbnailStr or previewStr fields.
	 */
	private String getPackageStringValue(final String packageName,
			final String key) {
		lazyLoad();
		// Null is returned both for unknown packages and for entries lacking the key; AppScanner
		// treats null and empty alike and falls back to a generated image path.
		String stringValue = null;
		final JSONObject item = this.whitelist.get(packageName);
		if (item != null) {
			try {
				if (item.has(key)) {
					stringValue = item.getString(key);
				}
			} catch (final JSONException e) {
				AppManagerApplication.warnOrDie(TAG, "Invalid specifications in app_content_specs.json", e);
			}
		}
		return stringValue;
	}

	/*
     * Parses the whitelist resource into the given map, keyed by package name.
     */
    protected static void loadJSON(final Context context,
                                   final int resourceId,
                                   final Map<String, JSONObject> mapToLoad) {
        // The whole resource is read into one string before parsing.
        final String jsonSource = slurpResource(context, resourceId);
        try {
            final JSONObject appContent = new JSONObject(jsonSource);
            final int revision = appContent.getInt(JSON_REVISION_TAG);
            // Outside debug builds a mismatch is only logged and parsing continues.
            if (revision != context.getResources().
                    getInteger(R.integer.domain_data_revision)) {
                AppManagerApplication.warnOrDie(TAG, "Domain Revision does not match JSON revision!!!!");
            }

            final JSONArray whitelistItemArray = appContent
                    .getJSONArray(JSON_SYSTEM_APP_WHITELIST_TAG);
            for (int i = 0; i < whitelistItemArray.length(); i++) {
                final JSONObject item = whitelistItemArray.getJSONObject(i);
                // An item without a package field throws here and ends the loop, so later items
                // are skipped while earlier ones stay in the map.
                final String appPackage = item.getString(JSON_PACKAGE_TAG);
                mapToLoad.put(appPackage, item);
            }
        } catch (JSONException e) {
            AppManagerApplication.warnOrDie(TAG, "Invalid specifications in app_content_specs.json", e);
        }
    }

	/*
	 * Reads the given resource and returns its contents as a single string.
	 */
	private static String slurpResource(final Context context,
			final int resourceId) {
		final InputStream inputStream = context.getResources()
				.openRawResource(resourceId);
		// The \A delimiter matches only at the start of input, so next returns the entire stream
		// as one token; an empty resource has no token and next throws NoSuchElementException.
		final Scanner s = new Scanner(inputStream).useDelimiter("\\A");
		try {
			return s.next();
		} finally {
			// Closing the Scanner also closes the resource stream.
			s.close();
		}
	}
}
