/*
 * Serves a read-only view of apps through a ContentProvider, merging three sources per query: the
 * installed-app scan from AppScanner, last-access times from the DAO, and records from
 * VeneziaUtil. A query is routed by Uri match to list, item or diagnostic handling, which submits
 * the three lookups to a ParallelTaskProcessor on a shared three-thread pool and then merges the
 * results, with the system record as the base. List results are filtered, sorted in memory using
 * the comparators in SORT_MAP, and copied into a MatrixCursor that is cut off at the limit
 * parameter. A failed or cancelled lookup aborts the query instead of returning a partial list.
 * openFile separately serves files from the app's private files directory, read-only.
 */
package com.amazon.gardemanger.provider;

import static com.amazon.gardemanger.provider.GardeConstants.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.gardemanger.AppInfo;
import com.amazon.gardemanger.AppManagerApplication;
import com.amazon.gardemanger.AppScanner;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;
import com.amazon.gardemanger.util.ParallelTaskProcessor;
import com.amazon.gardemanger.util.ParallelTaskProcessor.TaskStats;
import com.amazon.gardemanger.util.Utils;
import com.amazon.gardemanger.venezia.VeneziaConstants;
import com.amazon.gardemanger.venezia.VeneziaUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GardeProvider extends ContentProvider {
    private static final String TAG = Utils.getTag(GardeProvider.class);

    static final String AUTHORITY = "com.amazon.gardemanger";
    static final String CONTENT_PATH = "content";
    private static final String DIAG_DUMP_PATH = "diagDump";
    /**
     * Codes returned by URI_MATCHER; query and getType branch on them.
     */
    private static final int LIST_MATCH = 1;
    private static final int DIAG_DUMP_MATCH = 2;
    private static final int ITEM_MATCH = 3;

    /**
     * Keys under which tasks are submitted to, and later read back from, a ParallelTaskProcessor;
     * the submit and getResults names must match.
     */
    private static final String TASK_NAME_SYSTEM_LIST = "SystemList";
    private static final String TASK_NAME_RECENCY_LIST = "RecencyList";
    private static final String TASK_NAME_VENEZIA_LIST = "VeneziaList";
    private static final String TASK_NAME_SYSTEM_ITEM = "SystemItem";
    private static final String TASK_NAME_RECENCY_ITEM = "RecencyItem";
    private static final String TASK_NAME_VENEZIA_ITEM = "VeneziaItem";

    private static final UriMatcher URI_MATCHER;
    /**
     * Maps a sortOrder string to an in-memory comparator; keyed by COL_NAME, which equals
     * SORT_BY_APP_NAME, and by SORT_BY_RECENCY.
     */
    private static final Map<String, Comparator<AppInfo>> SORT_MAP;
    private static final int QUERY_POOL_SIZE = 3;
    private static final long MAX_WAIT_MILLIS = 2000; // Two seconds

    private GardeMangerDAO dao;
    /**
     * Created with the provider and shared by every query; its three threads match the three tasks
     * each query submits.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(QUERY_POOL_SIZE);
    private AppScanner appScanner;

    static {
        ///////////
        // Query uri matchers
        ///////////
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // content matches the list, and content/<package> matches an item; the wildcard covers a
        // single segment, so deeper paths match nothing.
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, LIST_MATCH);
        URI_MATCHER.addURI(AUTHORITY, DIAG_DUMP_PATH, DIAG_DUMP_MATCH);
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/*", ITEM_MATCH);

        ///////////
        // Results sorting comparator map
        ///////////
        SORT_MAP = new HashMap<String, Comparator<AppInfo>>();
        SORT_MAP.put(COL_NAME, new AppNameComparator());
        SORT_MAP.put(SORT_BY_RECENCY, new AppRecencyComparator());
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate()");
        // onCreate must run before any query, because dao and appScanner stay null until here and
        // every task dereferences one of them.
        this.dao = GardeMangerDAO.getInstance(getContext().getApplicationContext());
        this.appScanner = new AppScanner(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final String mimeType;
        // The diagnostic dump is typed as a directory because it returns a list cursor; an
        // unmatched Uri gives null.
        switch (URI_MATCHER.match(uri)) {
        case LIST_MATCH:
        case DIAG_DUMP_MATCH:
            mimeType = CONTENT_LIST_TYPE;
            break;
        case ITEM_MATCH:
            mimeType = CONTENT_ITEM_TYPE;
            break;
        default:
            mimeType = null;
            break;
        }
        return mimeType;
    }

    /**
     * Every write method throws, so the provider is query-only.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Checks substrings, so modes such as "rw", "wt" and "r+" are all refused.
        if (mode.contains("w") || mode.contains("+")) {
            // Stored files are only served read-only.
            throw new UnsupportedOperationException("GardeProvider does not support writing to stored files.");
        }

        // Any Uri is accepted here; only its last path segment is used, so .../content/icon.png
        // opens icon.png under the app's files directory.
        final File file = getContext().getFileStreamPath(uri.getLastPathSegment());
        // The canonical-path test resolves links and "..", so a segment of ".." that points at the
        // parent directory is refused.
        if (!isInsideFilesDir(file)) {
            throw new FileNotFoundException();
        }
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private boolean isInsideFilesDir(File file) throws FileNotFoundException {
        try {
            final String base = getContext().getFilesDir().getCanonicalPath();
            final String path = file.getCanonicalPath();
            // The appended separator keeps a sibling from passing: with base /data/x/files, the
            // path /data/x/files2/a starts with /data/x/files but not with /data/x/files/, so it
            // fails.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // Canonicalisation errors surface as FileNotFoundException, so openFile declares only
            // that checked exception.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final long startTime = SystemClock.uptimeMillis();
        if (projection == null) {
            // If the projection is null, then it will return all columns.
            projection = ALL_PROVIDER_COLS;
        }
        
        // The check ignores case, so a selection such as "DownloadState = 2" is reported too;
        // callers are pointed to the cloud query parameter instead.
        if(!TextUtils.isEmpty(selection) && selection.toUpperCase().contains(COL_DOWNLOAD_STATE.toUpperCase())) { 
            AppManagerApplication.warnOrDie(TAG, String.format("%s should not be specified in the selection clause. "
                + "Use the %s query-param. The provided selection clause: %s", COL_DOWNLOAD_STATE, QUERY_PARAM_CLOUD, selection));
        }
        // Declared outside the try so the catch can close it.
        Cursor queryResults = null;
        try {
            final int matchType = URI_MATCHER.match(uri);
            if (matchType == ITEM_MATCH) {
                Log.d(TAG, "Handling item query " + uri);
                queryResults = handleItemQuery(uri, projection, selection, selectionArgs, sortOrder);
                Log.i(TAG, String.format("Item query time: %dms", (SystemClock.uptimeMillis() - startTime)));
                return queryResults;
            } else if (matchType == LIST_MATCH) {
                Log.d(TAG, "Handling list query " + uri);
                queryResults = handleListQuery(uri, projection, selection, selectionArgs, sortOrder);
                Log.i(TAG, String.format("List query time: %dms", (SystemClock.uptimeMillis() - startTime)));
                return queryResults;
            } else if (matchType == DIAG_DUMP_MATCH) {
                // TODO - separate out a lot of common code between this block
                // and the above handleListQuery() code block
                Log.i(TAG, String.format("Log query time: %dms", (SystemClock.uptimeMillis() - startTime)));
                // The diagnostic dump reuses the list path with cloud on, a 1000-row limit and
                // recency order, and ignores the caller's projection, selection and sortOrder.
                final Uri listUri = ALL_CONTENT_URI.buildUpon().appendQueryParameter(QUERY_PARAM_CLOUD, "1")
                        .appendQueryParameter(QUERY_PARAM_LIMIT, "1000").build();
                return handleListQuery(listUri, ALL_PROVIDER_COLS, null, null, SORT_BY_RECENCY);
            }
        } catch (RuntimeException e) {
            // The caller closes a returned cursor; one built before a failure is closed here.
            if (queryResults != null && ! queryResults.isClosed()) {
                queryResults.close();
            }
            // Failures from the handleXxxQuery() methods are reported as a cancellation.
            Log.e(TAG, "GardeManger failed to produce a complete list of apps because of an exception: ", e);
            throw new CancellationException("GardeManger failed to produce a complete list of apps.");
        }
        // Reached only when no code matched; it is thrown outside the try, so it is not turned
        // into a CancellationException.
        throw new IllegalArgumentException("Uri provided is not supported: '" + uri + "'");
    }
    
    /**
     * Decides if we should merge the Venezia Info into the destinationAppInfo record.
     * @param destinationAppInfo - old app info record received from Dao and Scanner 
     * @return true if we should merge Venezia data into the provided record
     */
     private boolean shouldMergeVeneziaInfo(AppInfo destinationAppInfo) {
         // Check if this is a preloaded app.
         return destinationAppInfo != null && !destinationAppInfo.isPreloadedApp();
     }

    /**
     * Merges useful AppInfo data from vAppInfo to the appInfo data retrieved from the Dao & Scanner
     * @param vAppInfo - data retrieved from the Venezia interface
     * @param appInfo - data retrieved from AppScanner and Dao and possibly modified
     * @return combined app info which is picked from the given appInfo and some of the fields of vAppInfo
     */
    private AppInfo mergeVeneziaInfoIntoAppInfo(AppInfo vAppInfo, AppInfo appInfo) {
        AppInfo ret = null;
        // Returns null if either argument is null; both call sites pass non-null records.
        if (vAppInfo != null && appInfo != null) {
            // Builds a new record rather than changing appInfo in place; fields not set below,
            // such as the view intent, the tall Uri and the last access time, keep appInfo's
            // values.
            ret = new AppInfo(appInfo);
            ret.setName(vAppInfo.getName());
            ret.setPublisher(vAppInfo.getPublisher());
            ret.setThumbnailUri(vAppInfo.getThumbnailUri());
            ret.setPreviewUri(vAppInfo.getPreviewUri());
            ret.setType(vAppInfo.getType());
        }
        return ret;
    }

    private Cursor handleItemQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) throws RuntimeException {
        // Any non-empty value counts, so cloud=0 still enables the cloud fallback.
        final boolean useCloud = !TextUtils.isEmpty(uri.getQueryParameter(QUERY_PARAM_CLOUD));
        final String packageName = uri.getLastPathSegment();
        Log.d(TAG, "handleItemQuery for " + packageName);

        // Run the tasks
        final ParallelTaskProcessor<AppInfo> taskProcessor = 
            new ParallelTaskProcessor<AppInfo>(threadPool, MAX_WAIT_MILLIS);
        taskProcessor.submit(TASK_NAME_SYSTEM_ITEM, new SystemItemTask(packageName));
        taskProcessor.submit(TASK_NAME_RECENCY_ITEM, new RecencyItemTask(packageName));
        taskProcessor.submit(TASK_NAME_VENEZIA_ITEM, new VeneziaItemTask(packageName));
        taskProcessor.execute();

        // Compile the results
        AppInfo app = null; // Keep null if there is no result from the provider
        Log.d(TAG, "Start item task execution");
        // Each getResults call throws ProviderException if that task failed or was cancelled; a
        // null from a task that completed just means it found no record.
        final AppInfo pmAppInfo = getResults(taskProcessor, TASK_NAME_SYSTEM_ITEM);
        if (pmAppInfo != null) {
            app = pmAppInfo;
            // If there's a system record for the package name, attach its last access time if one was recorded
            final AppInfo rAppInfo = getResults(taskProcessor, TASK_NAME_RECENCY_ITEM);
            if (rAppInfo != null) {
                app.setLastAccessed(rAppInfo.getLastAccessed());
            }
            final AppInfo vAppInfo = getResults(taskProcessor, TASK_NAME_VENEZIA_ITEM);
            if (vAppInfo != null) {
                // Prefer the Venezia name and icons unless the app is preloaded.
                if(shouldMergeVeneziaInfo(app)) { 
                    // Replaces app with a merged copy, which carries over the lastAccessed value
                    // set above.
                    app = mergeVeneziaInfoIntoAppInfo(vAppInfo, app);
                } else {
                    Log.d(TAG, String.format("Skipping merge of Venezia info to %s", app.getPackageName()));
                }
            }
        } else if (useCloud) {
            // Not installed: fall back to the Venezia record and mark it as remote.
            app = getResults(taskProcessor, TASK_NAME_VENEZIA_ITEM);
            if (app != null) {
                app.setDownloadState(VeneziaConstants.DOWNLOAD_STATE_REMOTE);
            }
        }

        // With no record, the cursor has the projection's columns and zero rows instead of being
        // null.
        final MatrixCursor cursor = new MatrixCursor(projection);
        if (app != null) {
            final RowBuilder row = cursor.newRow();
            // Values come from AppInfo.getValue in projection order, so the row layout follows the
            // caller's projection.
            for (String column : projection) {
                row.add(app.getValue(column));
            }
        }

        return cursor;
    }

    private Cursor handleListQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) throws RuntimeException {
        // Params 
        final boolean useCloud = !TextUtils.isEmpty(uri.getQueryParameter(QUERY_PARAM_CLOUD));
        // Recency mode is turned on by the recency parameter, or by a selection containing the
        // exact text "lastAccessed > 0"; "lastAccessed>0" without spaces does not match.
        final boolean sortAppsByRecency = !TextUtils.isEmpty(uri.getQueryParameter(QUERY_PARAM_RECENCY))
                || (selection != null && selection.contains(COL_LAST_ACCESSED + " > 0"));
        final String searchFilter = uri.getQueryParameter(QUERY_PARAM_SEARCH);
        // A bad or non-positive limit throws IllegalArgumentException, which query converts into a
        // CancellationException like any other failure.
        final Integer limitVal = getLimitQueryParam(uri);

        final Map<String, AppInfo> baseApps = handleListQueryWithSelection(selection, useCloud);

        List<AppInfo> apps = applyFilters(baseApps.values(), searchFilter, sortAppsByRecency);

        // Without a sortOrder, rows come out in HashMap iteration order, which is unspecified.
        if (!TextUtils.isEmpty(sortOrder)) {
            apps = sortResults(apps, sortOrder);
        }

        // Construct the cursor from the final result list
        final MatrixCursor cursor = new MatrixCursor(projection);
        // Stops once the limit is reached: limit=5 over 20 apps writes the first five of the
        // already sorted list, so sorting happens before truncation.
        int rowCtr = 0;
        for (AppInfo app : apps) {
            final RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(app.getValue(column));
            }
            rowCtr++;
            if (limitVal != null && rowCtr == limitVal) {
                break;
            }
        }

        return cursor;
    }

    private Map<String, AppInfo> handleListQueryWithSelection(String selection, boolean useCloud) {
        final ParallelTaskProcessor<Map<String, AppInfo>> taskProcessor;
        // A selection is passed to the Venezia lookup only when it names the Venezia type column;
        // any other selection is dropped.
        if(isVeneziaSelection(selection)) {
            taskProcessor = executeListQueryTasks(selection);
        } else {
            taskProcessor = executeListQueryTasks(null);
        }

        // A completed system task that returned null is treated as no installed apps.
        Map<String, AppInfo> baseApps = getResults(taskProcessor, TASK_NAME_SYSTEM_LIST);
        if (baseApps == null) {
            baseApps = Collections.emptyMap();
        }

        // If we're only asking Venezia what are the apps then the base of our merged return value
        // are only the Venezia apps, otherwise we should go with all the system apps
        final Map<String, AppInfo> ret;
        // For a Venezia selection the result starts empty and holds only apps Venezia returned;
        // otherwise every installed app is included, whether or not Venezia knows it.
        if (isVeneziaSelection(selection)) {
            ret = new HashMap<String, AppInfo>();
        } else {
            ret = new HashMap<String, AppInfo>(baseApps);
        }

        final Map<String, AppInfo> vApps = getResults(taskProcessor, TASK_NAME_VENEZIA_LIST);
        if (vApps != null && vApps.size() > 0) {
            for (Map.Entry<String, AppInfo> entry : vApps.entrySet()) {
                final String packageName = entry.getKey();
                final AppInfo vAppInfo = entry.getValue();
                // Apps that Venezia lists but the scan lacks are added unchanged, and only when
                // cloud is set.
                if (baseApps.containsKey(packageName)) {
                    // Non-preloaded apps take their names and icon resource Uris from Venezia
                    AppInfo app = baseApps.get(packageName);
                    if (shouldMergeVeneziaInfo(app)) {
                        app = mergeVeneziaInfoIntoAppInfo(vAppInfo, app);
                    } else {
                        Log.d(TAG, String.format("Skipping merge of Venezia info to %s", app.getPackageName()));
                    }
                    // Replaces the entry copied from baseApps with the merged record; for a
                    // Venezia selection this is the step that adds installed apps to ret.
                    ret.put(packageName, app);
                } else if (useCloud) {
                    ret.put(packageName, vAppInfo);
                }
            }
        }

        // Last access times are written into the AppInfo objects held in ret; entries that were
        // not merged are the same objects the system task returned.
        Map<String, AppInfo> recencyApps = getResults(taskProcessor, TASK_NAME_RECENCY_LIST);
        if (recencyApps == null) {
            recencyApps = Collections.emptyMap();
        }

        // Packages with no recorded access keep their current lastAccessed, and applyFilters
        // treats a value of 0 as never used.
        if (!recencyApps.isEmpty()) {
            for (Map.Entry<String, AppInfo> entry : ret.entrySet()) {
                final String packageName = entry.getKey();
                final AppInfo app = entry.getValue();
                final AppInfo ai = recencyApps.get(packageName);
                if (ai != null) {
                    // TODO: pull more than the last access time from the database
                    app.setLastAccessed(ai.getLastAccessed());
                }
            }
        }

        return ret;
    }

    /**
     * Tells whether the selection refers to the Venezia content type column.
     * 
     * @param selection - SQL string like clause to filter rows based on column values
     * @return true if the string contains the name of the Venezia content type column
     */
    private static boolean isVeneziaSelection(String selection) {
      // A plain substring test, so any selection that mentions the column name counts.
      return !TextUtils.isEmpty(selection) && selection.contains(VeneziaConstants.COL_TYPE);
    }

    private ParallelTaskProcessor<Map<String, AppInfo>> executeListQueryTasks(String selection) {
        final ParallelTaskProcessor<Map<String, AppInfo>> taskProcessor;
        // Each call makes a new processor on the shared pool, and all three tasks are submitted
        // before execute().
        taskProcessor = new ParallelTaskProcessor<Map<String, AppInfo>>(threadPool, MAX_WAIT_MILLIS);
        taskProcessor.submit(TASK_NAME_SYSTEM_LIST, new SystemListTask());
        taskProcessor.submit(TASK_NAME_RECENCY_LIST, new RecencyListTask());
        taskProcessor.submit(TASK_NAME_VENEZIA_LIST, new VeneziaListTask(selection));
        taskProcessor.execute();
        return taskProcessor;
    }

    private Integer getLimitQueryParam(Uri uri) {
        final String limitVal = uri.getQueryParameter(QUERY_PARAM_LIMIT);
        final Integer ret;
        if (limitVal == null) {
            ret = null;
        } else {
            try {
                final int r = Integer.parseInt(limitVal);
                // Zero and negative values are refused, so limit=0 fails; a missing parameter
                // returns null, which means no cap.
                if (r <= 0) {
                    throw new IllegalArgumentException("Limit must be positive: " + r);
                }
                ret = r;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid limit specified: '" + limitVal + "'");
            }
        }
        return ret;
    }

    private Map<String, AppInfo> getRecencyResults() {
        // Keyed by package name; if the DAO lists a package twice the later entry wins, and a null
        // list gives an empty map.
        final Map<String, AppInfo> results = new HashMap<String, AppInfo>();
        final List<AppInfo> appList = dao.getRecencyList();
        if (appList != null) {
            for (AppInfo app : appList) {
                results.put(app.getPackageName(), app);
            }
        }

        return results;
    }

    private <T> T getResults(ParallelTaskProcessor<T> taskProcessor, String taskName) {
        final T results = taskProcessor.getResults(taskName);
        final TaskStats stats = taskProcessor.getTaskStats(taskName);

        boolean hasSucceed = true;

        // A null result is an error only when the task was cancelled or failed; otherwise it means
        // the task returned nothing.
        if (results == null) {
            if (stats.isCancelled()) {
                Log.w(TAG, "Task " + taskName + " cancelled.");
                hasSucceed = false;
            } else if (stats.isFailed()) {
                Log.w(TAG, "Task " + taskName + " failed.", stats.getException());
                hasSucceed = false;
            }
        }

        if (!hasSucceed) {
            // Failing to querying is dangerous because UI might assume there's nothing in the list
            // thus, throw an exception.
            throw new ProviderException("At least one query operation failed (" + taskName
                    + "). Querying did not succeed.");
        }

        Log.d(TAG, "Task " + taskName + " execution time: " + stats.getExecutionTime() + "ms");
        return results;
    }

    private List<AppInfo> applyFilters(final Collection<AppInfo> baseApps, final String searchFilter,
            final boolean sortByRecency) {
        final List<AppInfo> apps;
        // With neither a search term nor recency mode, the collection is copied as it is.
        if (!TextUtils.isEmpty(searchFilter) || sortByRecency) {
            apps = new ArrayList<AppInfo>();

            final String filterLowercase;
            if (searchFilter == null) {
                filterLowercase = null;
            } else {
                filterLowercase = searchFilter.toLowerCase();
            }

            for (AppInfo appInfo : baseApps) {
                if (sortByRecency) {
                    // Recency mode drops apps that were never accessed, meaning a lastAccessed of
                    // 0.
                    if (appInfo.getLastAccessed() == 0L) {
                        continue;
                    }
                }
                // Case-insensitive substring match on the display name, so the search "MAP" keeps
                // "Maps Pro"; getName() has to be non-null here.
                if (TextUtils.isEmpty(searchFilter) || appInfo.getName().toLowerCase().contains(filterLowercase)) {
                    apps.add(appInfo);
                }
            }
        } else {
            apps = new ArrayList<AppInfo>(baseApps);
        }

        return apps;
    }

    private List<AppInfo> sortResults(final List<AppInfo> apps, final String sortOrder) {
        Log.d(TAG, "Sorting requested: " + sortOrder);
        // Exact string lookup: "appName" and the recency string are accepted, while "appName desc"
        // is rejected with IllegalArgumentException.
        final Comparator<AppInfo> comparator = SORT_MAP.get(sortOrder);
        if (comparator == null) {
            throw new IllegalArgumentException("The only values supported for sortOrder are: "
                    + SUPPORTED_SORT_TYPES + ", sortOrder provided: '" + sortOrder + "'");
        }

        Log.d(TAG, "Got Comparator: " + comparator.getClass().getName());
        // Sorts the list in place and returns that same list.
        Collections.sort(apps, comparator);
        return apps;
    }

    /**
     * Larger lastAccessed sorts first, so times 500 and 900 put the 900 app ahead; equal times
     * fall back to name order.
     */
    private static class AppRecencyComparator implements Comparator<AppInfo> {
        private final AppNameComparator appNameComparator = new AppNameComparator();

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            final long lhsRecency = lhs.getLastAccessed();
            final long rhsRecency = rhs.getLastAccessed();

            final int recencyComparison;
            if (rhsRecency > lhsRecency) {
                recencyComparison = 1;
            } else if (rhsRecency < lhsRecency) {
                recencyComparison = -1;
            } else {
                recencyComparison = appNameComparator.compare(lhs, rhs);
            }

            return recencyComparison;
        }
    }

    private static class AppNameComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            final String lhsName = lhs.getName();
            final String rhsName = rhs.getName();

            // Ignores case, so "maps" and "Maps" tie and are ordered by the hash code comparison.
            int nameComparison = lhsName.compareToIgnoreCase(rhsName);

            // If the names are the same, differentiate by the object hashcode.
            if (nameComparison == 0) {
                nameComparison = lhs.hashCode() - rhs.hashCode();
            }

            return nameComparison;
        }
    }

    /**
     * Builds a partial AppInfo holding only the package name and last access time; a null return
     * means the DAO has no record.
     */
    private class RecencyItemTask implements Callable<AppInfo> {
        private final String packageName;

        public RecencyItemTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public AppInfo call() throws Exception {
            AppInfo result = null;
            final Long lastAccessed = dao.getLastAccessed(packageName);
            if (lastAccessed != null) {
                result = new AppInfo(packageName);
                result.setLastAccessed(lastAccessed);
            }
            return result;
        }
    }

    private class RecencyListTask implements Callable<Map<String, AppInfo>> {
        @Override
        public Map<String, AppInfo> call() throws Exception {
            return getRecencyResults();
        }
    }

    /**
     * Returns whatever AppScanner builds for the package; the item query reads a null as not
     * installed.
     */
    private class SystemItemTask implements Callable<AppInfo> {
        private final String packageName;

        public SystemItemTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public AppInfo call() throws Exception {
            return appScanner.buildAppInfo(packageName);
        }
    }

    private class SystemListTask implements Callable<Map<String, AppInfo>> {
        @Override
        public Map<String, AppInfo> call() throws Exception {
            return appScanner.getInstalledApps();
        }
    }

    private class VeneziaItemTask implements Callable<AppInfo> {
        private final String packageName;

        public VeneziaItemTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public AppInfo call() throws Exception {
            return VeneziaUtil.getVeneziaAppInfo(getContext(), packageName);
        }
    }

    /**
     * selection is null unless it names the Venezia type column, as decided in
     * handleListQueryWithSelection.
     */
    private class VeneziaListTask implements Callable<Map<String, AppInfo>> {
        private final String selection;

        public VeneziaListTask(String selection) {
            this.selection = selection;
        }

        @Override
        public Map<String, AppInfo> call() throws Exception {
            return VeneziaUtil.getVeneziaApps(getContext(), selection);
        }
    }
}
