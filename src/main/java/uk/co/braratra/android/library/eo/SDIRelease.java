/*
 * Stores music releases in the SQLite table sdirelease and maps one row to one SDIRelease object.
 * Static methods create and migrate the table, build SQL strings that join releases to artists
 * through sdireleaseartist for list, search and artist screens, and run direct lookups, deletes
 * and the proxy-release linking pass; callers bind the ? arguments and close the cursors they get
 * back. Instances are filled by readFromCursor from a full row and written back by insert or
 * update, and derive playability and downloadability from release type, release date and cache
 * state. The nested CacheState enum names the download state kept as text in
 * sdirelease_cachestate.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.ui.helper.SDISharableRelease;
import uk.co.braratra.android.library.util.SDICharacterUtil;

public class SDIRelease implements Serializable, SDISharableRelease, SDIReleaseBase {

    /**
     * Fixed so serialized instances stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = -5501305403554405703L;

    // columns
    private static final String sdireleaseTable = "sdirelease";
    private static final String sdireleaseId = "_id";
    private static final String sdireleaseTitle = "title";
    private static final String sdireleaseImage = "image";
    /**
     * Remote id of the release, held in the sdiId field; distinct from the local autoincrement
     * _id.
     */
    private static final String sdireleaseRemoteId = "sdiid";
    private static final String sdireleaseType = "type";
    private static final String sdireleaseUrl = "url";
    private static final String sdireleaseVersion = "version";
    private static final String sdireleaseIsDownloaded = "isdownloadedflag";
    private static final String sdireleasePurchaseDate = "purchasedate";
    private static final String sdireleaseDownloadDate = "downloaddate";
    private static final String sdireleaseMultipleArtistsFlag = "hasmultipleartistsflag";
    private static final String sdireleaseReleaseDate = "releaseddate";
    private static final String sdireleaseLabel = "label";
    /**
     * Availability flag column, added at schema 32 with default 1 so rows that predate it read as
     * available.
     */
    private static final String sdireleasePrsAvailable = "sdirelease_available";
    private static final String sdireleaseExplicit = "explicit";
    private static final String sdireleaseReleaseType = "releasetype";
    /**
     * Holds a CacheState name as text, or NULL when the release never had a state written.
     */
    private static final String sdireleaseCacheState = "sdirelease_cachestate";
    /**
     * Local _id of the release this row was matched to by linkProxyReleases; NULL until a match is
     * found.
     */
    private static final String sdireleaseProxyReleaseID = "proxy_release_id";
    /**
     * Title passed through SDICharacterUtil.stripTitle on every insert and update; the queries
     * sort and search on it when present.
     */
    private static final String sdireleaseStripTitle = "stripped_title";

    private static final String sdireleaseTableAlias = "sdirelease";
    /**
     * Alias that keeps the release _id apart from sdiartist._id, since both columns are selected
     * by buildSelectSql.
     */
    private static final String sdireleaseIdAlias = "sdirelease_id";
    /**
     * Derived 0/1 column computed in buildSelectSql from the download date, not a stored column.
     */
    private static final String sdireleaseDownloadedAlias = "downloaded";

    /**
     * Alias under which buildSelectSql returns the release's remote id; getDetailsFromCursor looks
     * for it first.
     */
    private static final String ID_COLUMN = "sdirelease_sdiid";

    /**
     * Local row id, set from the insert result or from a cursor; 0 for an object never stored or
     * read.
     */
    private long _id;
    private long sdiId;
    private String title = "";
    private String image = "";
    private String url = "";
    private String version = "";
    @Deprecated
    private String type = "";
    /**
     * Only the values 0 and 1 are tested in this class: type 1 rows are never playable or
     * downloadable and are the ones linkProxyReleases tries to match.
     */
    private int releaseType = 0;
    private long purchaseDate = 0;
    @Deprecated
    private long downloadDate = 0;
    private int hasMultipleArtistsFlag = 0;
    private String releaseDate = "";
    private String label = "";
    private int explicit = 0;
    /**
     * Null when the row has no stored state; cacheStateOrDefault supplies a fallback for that
     * case.
     */
    private CacheState mCacheState;
    /**
     * Starts true to match the column default of 1, and stays true when readFromCursor gets a
     * cursor without the column.
     */
    private boolean mAvailable = true;

    /**
     * Creates the table in its first-version shape, then replays every migration so a fresh
     * database ends up with the same columns as one upgraded step by step.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE ");
        sqlBuilder.append(sdireleaseTable);
        sqlBuilder.append(" (");
        sqlBuilder.append(sdireleaseId);
        sqlBuilder.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlBuilder.append(sdireleaseTitle);
        sqlBuilder.append(" TEXT, ");
        sqlBuilder.append(sdireleaseImage);
        sqlBuilder.append(" TEXT, ");
        sqlBuilder.append(sdireleaseRemoteId);
        sqlBuilder.append(" INTEGER, ");
        sqlBuilder.append(sdireleaseIsDownloaded);
        sqlBuilder.append(" INTEGER, ");
        sqlBuilder.append(sdireleaseType);
        sqlBuilder.append(" TEXT, ");
        sqlBuilder.append(sdireleaseUrl);
        sqlBuilder.append(" TEXT, ");
        sqlBuilder.append(sdireleaseVersion);
        sqlBuilder.append(" TEXT);");
        database.execSQL(sqlBuilder.toString());
        // With oldVersion 1 every condition in upgradeSchema holds, so all eight column additions
        // and both indexes are applied in order.
        upgradeSchema(database, 1, 36);
    }

    /**
     * Each step runs when the range from oldVersion to newVersion crosses its version, so one call
     * can apply several steps in order. Example: upgrading 24 to 36 skips the steps for 4, 5, 8,
     * 14 and 24 and runs those for 26, 32 and 33. Steps must keep this ascending order because
     * later ones expect the earlier columns.
     */
    public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 3 && newVersion >= 4) {
            addPurchaseAndDownloadColumns(database, oldVersion, newVersion);
        }

        if (oldVersion <= 4 && newVersion >= 5) {
            addMultipleArtistsColumn(database, oldVersion, newVersion);
        }

        if (oldVersion <= 7 && newVersion >= 8) {
            addDateAndLabelColumns(database, oldVersion, newVersion);
        }

        if (oldVersion <= 13 && newVersion >= 14) {
            addProxyReleaseColumn(database, oldVersion, newVersion);
        }

        if (oldVersion <= 23 && newVersion >= 24) {
            addCacheStateColumn(database, oldVersion, newVersion);
        }

        if (oldVersion <= 25 && newVersion >= 26) {
            addStrippedTitleColumn(database, oldVersion, newVersion);
        }

        if (oldVersion <= 31 && newVersion >= 32) {
            addAvailableColumn(database, oldVersion, newVersion);
        }

        if (oldVersion <= 32 && newVersion >= 33) {
            addExplicitColumn(database, oldVersion, newVersion);
        }
    }

    /**
     * Also adds releasetype; its default 0 makes every row that existed before this step a type 0
     * release.
     */
    private static void addPurchaseAndDownloadColumns(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN purchasedate INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN downloaddate INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN releasetype INTEGER DEFAULT 0");
    }

    private static void addMultipleArtistsColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN hasmultipleartistsflag INTEGER DEFAULT 0");
    }

    private static void addDateAndLabelColumns(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN releaseddate TEXT");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN label TEXT");
    }

    private static void addProxyReleaseColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The {0} and {1} placeholders are filled by String.replace, giving ALTER TABLE sdirelease
        // ADD COLUMN proxy_release_id INTEGER; String.format then receives a finished string with
        // no format specifiers.
        database.execSQL(String.format("ALTER TABLE {0} ADD COLUMN {1} INTEGER"
                .replace("{0}", SDIRelease.sdireleaseTable)
                .replace("{1}", SDIRelease.sdireleaseProxyReleaseID)));

        // Adds indexes on title and proxy_release_id, the two columns linkProxyReleases and the
        // release queries match on.
        database.execSQL(JSADbBase.buildCreateIndexSQL(
                SDIRelease.sdireleaseTable, false, false,
                new String[]{SDIRelease.sdireleaseTitle}));
        database.execSQL(JSADbBase.buildCreateIndexSQL(
                SDIRelease.sdireleaseTable, false, false,
                new String[]{SDIRelease.sdireleaseProxyReleaseID}));
    }

    private static void addCacheStateColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN sdirelease_cachestate TEXT");
    }

    private static void addStrippedTitleColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN stripped_title TEXT");
    }

    private static void addAvailableColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // NOT NULL is accepted for an added column here only because a non-null default is given,
        // which SQLite requires.
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN sdirelease_available INTEGER NOT NULL DEFAULT 1");
    }

    /**
     * Adds explicit, but first adds sdirelease_available if it is absent, so a database that
     * reached this step without that column gets it, while one that already has it from
     * addAvailableColumn does not hit a duplicate-column error.
     */
    private static void addExplicitColumn(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The query is only used to read the column names from the cursor; its rows are never
        // read.
        Cursor cursor = database.query(sdireleaseTable, null, null, null, null, null, null);
        try {
            int index = cursor.getColumnIndex(sdireleasePrsAvailable);
            if (index == -1) {
                database.execSQL("ALTER TABLE sdirelease ADD COLUMN sdirelease_available INTEGER NOT NULL DEFAULT 1");
            }
        } finally {
            cursor.close();
        }
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN explicit INTEGER");
    }

    /**
     * Returns the search SQL and its two bind arguments together. The title is wrapped as %title%
     * and matched with LIKE against the sort title alias and the artist name, so "abc" finds "The
     * ABC Album" because SQLite LIKE ignores ASCII case. The wildcards are added here, so a % or _
     * in the input also acts as a wildcard.
     */
    public static JSATuple<String, String[]> buildSearchQuery(String title, boolean includeProxyReleases, boolean excludeNonDownloadedEphemeralReleases) {

        final StringBuilder sqlBuilder = new StringBuilder();

        final String sdireleaseSortTitleAlias = SDIRelease.sdireleaseTableAlias + "_sort_title";

        // where
        sqlBuilder.append(buildSelectSql(includeProxyReleases, excludeNonDownloadedEphemeralReleases) + " ");
        // The select already ends in a WHERE clause, so the title filter is joined with AND; the
        // parentheses keep the OR from escaping the earlier conditions.
        sqlBuilder.append("AND (");
        sqlBuilder.append(sdireleaseSortTitleAlias + " LIKE ?" + " ");
        sqlBuilder.append("OR " + "sdiartist.name" + " LIKE ?" + " ");
        sqlBuilder.append(")");

        String query = "%" + title + "%";
        String artistQuery = "%" + title + "%";
        final String[] queryParams = new String[]{query, artistQuery};

        return new JSATuple<String, String[]>(sqlBuilder.toString(), queryParams);
    }

    /**
     * Builds a release list joined to artists through sdireleaseartist, giving one row per release
     * and artist pair, so a release with two artist rows appears twice. The second flag, when
     * true, drops type 0 releases whose stored cache state is not NONE-different, as the filter
     * below shows. The SQL ends after the WHERE conditions so callers can append AND or ORDER BY
     * clauses.
     */
    public static String buildSelectSql(boolean includeProxyReleases, boolean includeNonDownloadedEphemeralReleases) {
        final StringBuilder sqlBuilder = new StringBuilder();

        // select columns
        sqlBuilder.append("SELECT ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseTitle + ", ");
        sqlBuilder.append("sdiartist.name" + ", ");

        sqlBuilder.append("sdiartist._id" + " as " + "sdiartist_id" + ", ");
        // The release _id is selected twice, once under sdirelease_id and once as plain _id, so
        // both names can be looked up in the cursor.
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseId + " as " + sdireleaseIdAlias + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseRemoteId + " as " + SDIRelease.ID_COLUMN + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseReleaseType + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseIsDownloaded + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseMultipleArtistsFlag + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseDownloadDate + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseLabel + ", ");

        sqlBuilder.append("sdiartist.sdiid" + " as " + "sdiartist_sdiid" + ", ");

        sqlBuilder.append(sdireleaseTable + "." + sdireleaseReleaseDate + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseImage + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseId + ", ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleasePrsAvailable + ", ");

        // boolean column - downloaded flag
        sqlBuilder.append("(" + SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseDownloadDate + " != 0)");
        sqlBuilder.append(" as " + sdireleaseDownloadedAlias + ", ");

        sqlBuilder.append(SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseExplicit + ", ");

        // cache state column - only read for type 0 releases
        sqlBuilder.append("CASE WHEN " + sdireleaseTable + "." + sdireleaseReleaseType + " = 0 THEN " +
                sdireleaseTable + "." + sdireleaseCacheState + " ELSE '" + CacheState.c.toString() + "' END AS " + sdireleaseCacheState + ", ");

        // Rows with a stripped title sort and search on it; older rows with NULL there fall back
        // to the plain title.
        sqlBuilder.append("CASE WHEN " + sdireleaseTable + "." + SDIRelease.sdireleaseStripTitle + " IS NOT NULL THEN " + sdireleaseTable + "." + SDIRelease.sdireleaseStripTitle);
        sqlBuilder.append(" ELSE " + sdireleaseTable + "." + sdireleaseTitle + " END AS " + sdireleaseTableAlias + "_sort_title ");

        // from
        sqlBuilder.append("FROM ");
        sqlBuilder.append(sdireleaseTable + ", ");
        sqlBuilder.append("sdiartist" + ", ");
        sqlBuilder.append("sdireleaseartist" + " ");

        // where
        sqlBuilder.append("WHERE ");
        sqlBuilder.append(sdireleaseTable + "." + sdireleaseId);
        sqlBuilder.append(" = ");
        sqlBuilder.append("sdireleaseartist.releaseid" + " ");
        sqlBuilder.append("AND " + "sdiartist._id");
        sqlBuilder.append(" = ");
        sqlBuilder.append("sdireleaseartist.artistid" + " ");

        // With proxy releases excluded only type 0 rows remain; with them included, other rows
        // stay only while proxy_release_id is NULL, so a type 1 release already linked to a type 0
        // one is hidden in favour of it.
        if (!includeProxyReleases) {
            // only type 0 releases
            sqlBuilder.append("AND " + SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseReleaseType);
            sqlBuilder.append(" = ");
            sqlBuilder.append("0" + " ");
        } else {
            // type 0 releases, plus other releases that are not linked to a proxy release
            sqlBuilder.append("AND (" + SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseReleaseType);
            sqlBuilder.append(" = ");
            sqlBuilder.append("0" + " ");
            sqlBuilder.append("OR ");
            sqlBuilder.append(SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseProxyReleaseID + " IS NULL) ");
        }

        // This tests the raw column in the table, not the CASE alias above. Type 1 rows always
        // pass; other rows pass only when their state is a name other than NONE, and a NULL state
        // also fails, since comparing NULL with != gives NULL in SQL.
        if (includeNonDownloadedEphemeralReleases) {
            // keep type 1 releases and releases whose cache state is not d
            sqlBuilder.append("AND (" + sdireleaseTable + "." + sdireleaseReleaseType + " = 1 ");
            sqlBuilder.append("OR " + sdireleaseTable + "." + sdireleaseCacheState + " != '" + CacheState.d.toString() + "' ) ");
        }

        return sqlBuilder.toString();
    }

    /**
     * The flag passed as excludeNonDownloadedEphemeralReleases is forwarded to the parameter
     * buildSelectSql calls includeNonDownloadedEphemeralReleases; true applies the cache state
     * filter. getSortOrder throws for an unknown sort type.
     */
    public static String buildSortedSelectSql(int sortType, boolean includeProxyReleases, boolean excludeNonDownloadedEphemeralReleases) {

        final StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(buildSelectSql(includeProxyReleases, excludeNonDownloadedEphemeralReleases) + " ");
        sqlBuilder.append("ORDER BY " + getSortOrder(sortType) + " ");
        return sqlBuilder.toString();
    }

    /**
     * Sorted artist release list with the proxy artist included, so the SQL has two ?
     * placeholders; idArgs builds the matching pair from one artist id.
     */
    public static String buildSortedSelect(int sortType, boolean includeProxyReleases, boolean excludeNonDownloadedEphemeralReleases) {

        final StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(buildArtistReleasesSql(true, includeProxyReleases, excludeNonDownloadedEphemeralReleases));
        sqlBuilder.append("ORDER BY " + getSortOrder(sortType));
        return sqlBuilder.toString();
    }

    /**
     * Builds sql selecting the releases of an artist, optionally together with those of its proxy artist.
     *
     * @return search sql string
     */
    public static String buildArtistReleasesSql(boolean includeArtistProxies, boolean includeProxyReleases, boolean excludeNonDownloadedEphemeralReleases) {

        final StringBuilder sqlBuilder = new StringBuilder();

        final String proxyArtistAlias = "proxy_artist";
        final String releaseArtistAlias = "release_artist";

        sqlBuilder.append("SELECT ");
        sqlBuilder.append(SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseId + " AS " + SDIRelease.sdireleaseIdAlias + ", ");
        // Selecting all release columns lets readFromCursor read these rows, unlike the narrower
        // buildSelectSql rows.
        sqlBuilder.append(SDIRelease.sdireleaseTableAlias + ".* , ");

        sqlBuilder.append("CASE WHEN " + SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseStripTitle + " IS NOT NULL THEN " + SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseStripTitle);
        sqlBuilder.append(" ELSE " + SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseTitle + " END AS " + sdireleaseTableAlias + "_sort_title, ");

        // Reports the proxy artist's remote id when the release artist has one, else the release
        // artist's own, which is what hasMultipleArtists compares.
        sqlBuilder.append("COALESCE(" + proxyArtistAlias + "." + "sdiid" + ", " + releaseArtistAlias + "." + "sdiid" + ") AS " + "sdiartist_sdiid" + " ");

        sqlBuilder.append("FROM ");
        sqlBuilder.append(SDIRelease.sdireleaseTableAlias + " ");
        sqlBuilder.append("INNER JOIN " + "sdireleaseartist" + " ON " + "sdireleaseartist" + "." + "releaseid" + " = " + SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseId + " ");
        sqlBuilder.append("INNER JOIN " + "sdiartist" + " AS " + releaseArtistAlias + " ON " + releaseArtistAlias + "." + "_id" + " = " + "sdireleaseartist" + "." + "artistid" + " ");
        // A LEFT join so artists with no proxy still return their releases; proxy_artist columns
        // are NULL for them.
        sqlBuilder.append("LEFT OUTER JOIN " + "sdiartist" + " AS " + proxyArtistAlias + " ON " + proxyArtistAlias + "." + "_id" + " = " + releaseArtistAlias + "." + "proxy_artist_id" + " ");
        sqlBuilder.append("WHERE ");

        sqlBuilder.append("( ");
        sqlBuilder.append(releaseArtistAlias + "." + "_id" + " = ? ");

        String proxyArtistPortion = "";
        if (includeArtistProxies) {
            proxyArtistPortion = "OR " + proxyArtistAlias + "." + "_id" + " = ? ";
            sqlBuilder.append(proxyArtistPortion);
        }
        sqlBuilder.append(") ");
        sqlBuilder.append("AND ");

        // open brackets for the or below
        if (includeProxyReleases) {
            sqlBuilder.append("( ");
        }

        sqlBuilder.append(SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseReleaseType + " = 0 ");

        if (includeProxyReleases) {
            sqlBuilder.append("OR " + SDIRelease.sdireleaseTableAlias + "." + SDIRelease.sdireleaseProxyReleaseID + " IS NULL) ");
        }

        // Same filter as in buildSelectSql: type 1 rows stay, other rows need a stored cache state
        // that is set and not NONE.
        if (excludeNonDownloadedEphemeralReleases) {
            // keep type 1 releases and releases whose cache state is not d
            sqlBuilder.append("AND (" + sdireleaseTable + "." + sdireleaseReleaseType + " = 1 ");
            sqlBuilder.append("OR " + sdireleaseTable + "." + sdireleaseCacheState + " != '" + CacheState.d.toString() + "' ) ");
        }


        return sqlBuilder.toString();
    }

    /**
     * A null date counts as already past; otherwise the result compares with the device clock at
     * call time.
     */
    public static boolean isPast(Date date) {
        boolean result;

        if (date == null) {
            result = true;
        } else {
            Date now = new Date();
            result = now.after(date);
        }

        return result;
    }

    /**
     * Title order is case-insensitive on the sort title alias. Both date orders first group by
     * release type ascending, so type 0 rows come before type 1, then put the newest date first
     * and break ties by title. Any other value throws IllegalArgumentException, which also leaves
     * buildSortedSelectSql and buildSortedSelect without a result.
     */
    private static String getSortOrder(int sortType) {
        final String sortOrder;
        if (sortType == SDIYourMusicModel.SORT_TITLE) {
            // by title
            sortOrder = sdireleaseTable + "_sort_title COLLATE NOCASE";
        } else if (sortType == SDIYourMusicModel.SORT_PURCHASE_DATE) {
            // by purchase date
            sortOrder = SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseReleaseType + ", " + sdireleaseTable + "." + sdireleasePurchaseDate + " DESC, " + sdireleaseTable + "_sort_title COLLATE NOCASE";
        } else if (sortType == SDIYourMusicModel.SORT_DOWNLOAD_DATE) {
            // by download date
            sortOrder = SDIRelease.sdireleaseTable + "." + SDIRelease.sdireleaseReleaseType + ", " + sdireleaseTable + "." + sdireleaseDownloadDate + " DESC, " + sdireleaseTable + "_sort_title COLLATE NOCASE";
        } else {
            throw new IllegalArgumentException("invalid sort type: " + sortType);
        }
        return sortOrder;

    }

    /**
     * Reads the current row only. Each test is skipped when its column is missing from the cursor,
     * so a cursor with neither column gives false; getDetailsFromCursor turns the result into a
     * 0/1 extra.
     */
    public static boolean hasMultipleArtists(Cursor cursor) {

        boolean hasMultipleArtists = false;

        int multipleArtistsIndex = cursor.getColumnIndex(sdireleaseMultipleArtistsFlag);
        int artistIdIndex = cursor.getColumnIndex("sdiartist_sdiid");

        // an artist with remote id 209 also counts as multiple artists
        if ((multipleArtistsIndex != -1 && cursor.getInt(multipleArtistsIndex) == 1)
                || (artistIdIndex != -1 && cursor.getLong(artistIdIndex) == 209L)) {

            hasMultipleArtists = true;
        }

        return hasMultipleArtists;
    }

    /**
     * Returns an open cursor of type 0 rows with only their id and two date columns; the caller
     * must close it.
     */
    public static Cursor queryStoredReleases(SQLiteDatabase database) {

        // build query
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sdirelease");
        builder.appendWhere("sdirelease.releasetype=" + 0);
        String[] queryColumns = new String[]{
                "sdirelease._id",
                "sdirelease.downloaddate",
                "sdirelease.purchasedate"
        };

        return builder.query(database, queryColumns, null, null, null, null, null);
    }

    /**
     * The type is bound as a string argument; the caller owns and must close the returned cursor.
     */
    public static Cursor queryTitlesByType(SQLiteDatabase database, int type) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ");
        sqlBuilder.append(sdireleaseTitle);
        sqlBuilder.append(",");
        sqlBuilder.append(sdireleaseRemoteId);
        sqlBuilder.append(",");
        sqlBuilder.append(sdireleaseId);
        sqlBuilder.append(" ");
        sqlBuilder.append("FROM ");
        sqlBuilder.append(sdireleaseTable);
        sqlBuilder.append(" ");
        sqlBuilder.append("WHERE ");
        sqlBuilder.append(sdireleaseReleaseType);
        sqlBuilder.append("=?");
        String sql = sqlBuilder.toString();
        return database.rawQuery(sql, new String[]{String.valueOf(type)});
    }

    /**
     * Looks up by local _id and returns null when no row matches; the cursor is closed in the
     * finally block whether or not reading succeeds.
     */
    public static SDIRelease findById(SQLiteDatabase database, long sdiRelId) {
        SDIRelease sdiRelease = null;

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT * ");
        sqlBuilder.append("FROM ");
        sqlBuilder.append(sdireleaseTable);
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append(sdireleaseId);
        sqlBuilder.append("=?");

        String sql = sqlBuilder.toString();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(sdiRelId)});
            if (cursor != null) {
                // moveToFirst already returns false on an empty cursor, so the count test adds
                // nothing to the outcome.
                if (cursor.moveToFirst() && cursor.getCount() != 0) {
                    sdiRelease = new SDIRelease().readFromCursor(cursor);
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return sdiRelease;
    }

    /**
     * Looks up by remote id and release type together, since the same remote id can be stored once
     * per type; if several rows match, the first returned is used.
     */
    public static SDIRelease findBySdiIdAndType(SQLiteDatabase database, long sdiRelId, int releaseType) {
        SDIRelease sdiRelease = null;

        String sql = new StringBuilder()
                .append("SELECT * ")
                .append("FROM ")
                .append(sdireleaseTable)
                .append(" WHERE ")
                .append(sdireleaseRemoteId)
                .append("=? AND ")
                .append(sdireleaseReleaseType)
                .append("=?")
                .toString();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(sdiRelId), String.valueOf(releaseType)});
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() != 0) {
                    sdiRelease = new SDIRelease().readFromCursor(cursor);
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return sdiRelease;
    }

    /**
     * Despite the parameter name, the value is matched against the local _id column; returns true
     * when at least one row was deleted.
     */
    public static boolean deleteById(long sdiId, SQLiteDatabase database) {
        int rowsAff = database.delete(sdireleaseTable, "_id=?", new String[]{String.valueOf(sdiId)});
        return rowsAff != 0;
    }

    /**
     * Two copies of one id, matching the two ? placeholders of buildArtistReleasesSql with artist
     * proxies included: idArgs(42) gives {"42", "42"}.
     */
    public static String[] idArgs(long id) {
        return new String[]{String.valueOf(id), String.valueOf(id)};
    }

    /**
     * Writes proxy_release_id for each type 1 release whose artist has a proxy artist that owns a
     * release with the same title, compared case-insensitively through UPPER. The match query runs
     * before the transaction starts; the updates then run inside it.
     */
    public static void linkProxyReleases(SQLiteDatabase database) {
        // match type 1 releases by title with the releases of their artist's proxy artist
        final String sql =
                "SELECT " +
                        "local_release." + "_id" + " AS " + "local_release_id" + ", " +
                        "proxy_release." + "_id" + " AS " + "proxy_release_id" + " " +

                        "FROM " + "sdirelease" + " AS " + "local_release" + " " +

                        "INNER JOIN " + "sdireleaseartist" + " AS " + "local_releaseartist" + " " +
                        "ON " + "local_releaseartist" + "." + "releaseid" + " = " + "local_release" + "." + "_id" + " " +
                        "INNER JOIN " + "sdiartist" + " AS " + "local_artist" + " " +
                        "ON " + "local_artist" + "." + "_id" + " = " + "local_releaseartist" + "." + "artistid" + " " +
                        "INNER JOIN sdireleaseartist AS proxy_releaseartist ON proxy_releaseartist.artistid = local_artist.proxy_artist_id " +
                        "INNER JOIN sdirelease AS proxy_release ON proxy_release._id = proxy_releaseartist.releaseid " +

                        "WHERE local_release.releasetype = ? AND UPPER(proxy_release.title) = UPPER(local_release.title) ";

        // The 1 selects local releases of type 1; the proxy side is not limited by type.
        Cursor cursor = database.rawQuery(sql, new String[]{Integer.toString(1)});

        database.beginTransaction();
        try {
            // When nothing matches, the transaction ends without being marked successful, which
            // rolls back nothing since nothing was written.
            if (cursor != null && cursor.getCount() != 0) {

                // for each cursor entry, link local release with the proxy release
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A local release with several matching proxy releases produces one row per
                    // match, each updating the same row, so the value left is that of the last row
                    // in cursor order.
                    final long localReleaseId = cursor.getLong(cursor.getColumnIndex("local_release_id"));
                    final long proxyReleaseId = cursor.getLong(cursor.getColumnIndex("proxy_release_id"));

                    final ContentValues values = new ContentValues();
                    values.put(SDIRelease.sdireleaseProxyReleaseID, proxyReleaseId);
                    database.update(SDIRelease.sdireleaseTable, values, sdireleaseId + "=?", new String[]{Long.toString(localReleaseId)});
                    cursor.moveToNext();
                }

                // mark as complete/no errors
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Null, empty and unparseable dates all count as released, so only a parseable date later than
     * now makes this false.
     */
    public static boolean isReleased(String sdiReleaseDate) {
        if (sdiReleaseDate == null || sdiReleaseDate.equals("")) {
            return true;
        }

        Date date = parseReleaseDate(sdiReleaseDate);

        if (date != null) {
            final Date now = new Date();
            return now.after(date);
        } else {
            return true;
        }
    }

    /**
     * Joda's ISO parser accepts a date alone or a date with time; text without an offset is read
     * in the default time zone. Any parse failure is swallowed and returns null, which callers
     * treat as released.
     */
    public static Date parseReleaseDate(String sdiReleaseDate) {

        if (sdiReleaseDate == null)
            return null;

        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
        try {
            return new Date(formatter.parseMillis(sdiReleaseDate));
        } catch (Exception e) {
            return null;
        }

    }

    public long getId() {
        return _id;
    }

    public long getSdiId() {
        return sdiId;
    }

    /**
     * Same value as getSdiId, exposed under a second name.
     */
    public long getRemoteId() {
        return sdiId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    @Deprecated
    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public int getReleaseType() {
        return releaseType;
    }

    public String getLabel() {
        return label;
    }

    @Deprecated
    public long getDownloadDate() {
        return downloadDate;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    /**
     * Uses the stored release date string each call, so the answer changes with the clock.
     */
    public boolean isReleasedNow() {
        return isReleased(releaseDate);
    }

    /**
     * Type 1 releases are never playable; other types become playable once isReleased passes for
     * their date.
     */
    public boolean isPlayable() {
        if (releaseType == 1) {
            return false;
        } else {
            return isReleasedNow();
        }
    }

    /**
     * Type 1 releases are never downloadable. A missing state is treated as NONE, so it is
     * downloadable; only COMPLETE is not.
     */
    public boolean isDownloadable() {
        if (releaseType == 1) {
            return false;
        }

        return cacheStateOrDefault(CacheState.d).isDownloadable();
    }

    public CacheState getCacheState() {
        return mCacheState;
    }

    public CacheState cacheStateOrDefault(CacheState defCacheState) {
        return mCacheState != null ? mCacheState : defCacheState;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public Date getReleaseDateAsDate() {
        return parseReleaseDate(releaseDate);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReleaseType(int releaseType) {
        this.releaseType = releaseType;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Deprecated
    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public void setId(long id) {
        _id = id;
    }

    public void setHasMultipleArtistsFlag(int hasMultipleArtistsFlag) {
        this.hasMultipleArtistsFlag = hasMultipleArtistsFlag;
    }

    public void setCacheState(CacheState cacheState) {
        this.mCacheState = cacheState;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    public int getHasMultipleArtistsFlag() {
        return hasMultipleArtistsFlag;
    }

    /**
     * Fills this object from the cursor's current row and returns it for chaining. Every column
     * except sdirelease_available must be present, as in the SELECT * rows of findById and
     * findBySdiIdAndType. A stored cache state name that is no CacheState constant makes valueOf
     * throw IllegalArgumentException, unlike CacheState.parse.
     */
    public SDIRelease readFromCursor(Cursor cursor) {
        setId(cursor.getLong(cursor.getColumnIndex(SDIRelease.sdireleaseId)));
        setUrl(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseUrl)));
        setTitle(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseTitle)));
        setSdiId(cursor.getLong(cursor.getColumnIndex(SDIRelease.sdireleaseRemoteId)));
        setVersion(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseVersion)));
        setType(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseType)));
        setImage(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseImage)));
        setReleaseType(cursor.getInt(cursor.getColumnIndex(SDIRelease.sdireleaseReleaseType)));
        setDownloadDate(cursor.getLong(cursor.getColumnIndex(SDIRelease.sdireleaseDownloadDate)));
        setReleaseDate(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseReleaseDate)));
        setLabel(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseLabel)));
        setPurchaseDate(cursor.getLong(cursor.getColumnIndex(SDIRelease.sdireleasePurchaseDate)));
        setHasMultipleArtistsFlag(cursor.getInt(cursor.getColumnIndex(SDIRelease.sdireleaseMultipleArtistsFlag)));
        // A NULL explicit value reads as 0, so isExplicit is false for rows from before that
        // column was added.
        setExplicit(cursor.getInt(cursor.getColumnIndex(SDIRelease.sdireleaseExplicit)));

        // the column may be missing from the cursor, so check that it exists before reading from it
        if (cursor.getColumnIndex(SDIRelease.sdireleasePrsAvailable) != -1) {
            setAvailable(cursor.getInt(cursor.getColumnIndex(SDIRelease.sdireleasePrsAvailable)) != 0);
        }

        // read cache state
        final CacheState cacheState = cursor.isNull(cursor.getColumnIndex(SDIRelease.sdireleaseCacheState)) ? null : CacheState.valueOf(cursor.getString(cursor.getColumnIndex(SDIRelease.sdireleaseCacheState)));
        setCacheState(cacheState);

        return this;
    }

    /**
     * Writes every field as a new row and stores the generated _id on this object; when the insert
     * fails SQLiteDatabase.insert returns -1, which is then stored and returned.
     */
    public long insert(SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        values.put(sdireleaseRemoteId, getSdiId());
        values.put(sdireleaseTitle, getTitle());
        values.put(sdireleaseImage, getImage());
        values.put(sdireleaseUrl, getUrl());
        values.put(sdireleaseType, getType());
        values.put(sdireleaseVersion, getVersion());
        values.put(sdireleaseReleaseType, getReleaseType());
        values.put(sdireleaseDownloadDate, getDownloadDate());
        values.put(sdireleasePurchaseDate, getPurchaseDate());
        values.put(sdireleaseLabel, getLabel());
        values.put(sdireleaseReleaseDate, getReleaseDate());
        values.put(sdireleaseMultipleArtistsFlag, getHasMultipleArtistsFlag());
        // TODO: Explicit to int?
        values.put(sdireleaseExplicit, isExplicit());
        values.put(sdireleasePrsAvailable, isAvailable() ? 1 : 0);
        values.put(sdireleaseCacheState, mCacheState != null ? mCacheState.toString() : null);
        // The stripped title is computed on every write, so the sort title stays in step with the
        // title; a null title stores NULL and the queries fall back to title.
        values.put(sdireleaseStripTitle, getTitle() != null ? SDICharacterUtil.stripTitle(getTitle()) : null);

        // The remote id column is the null column hack, used by SQLite only if the values were
        // empty.
        setId(database.insert(SDIRelease.sdireleaseTable, sdireleaseRemoteId, values));

        return getId();
    }

    /**
     * Writes all fields back to the row that matches both the remote id and the local _id; when no
     * row matches nothing changes and no error is raised.
     */
    public void update(SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        values.put(sdireleaseRemoteId, getSdiId());
        values.put(sdireleaseTitle, getTitle());
        values.put(sdireleaseImage, getImage());
        values.put(sdireleaseUrl, getUrl());
        values.put(sdireleaseType, getType());
        values.put(sdireleaseVersion, getVersion());
        values.put(sdireleaseReleaseType, getReleaseType());
        values.put(sdireleaseDownloadDate, getDownloadDate());
        values.put(sdireleasePurchaseDate, getPurchaseDate());
        values.put(sdireleaseLabel, getLabel());
        values.put(sdireleaseReleaseDate, getReleaseDate());
        values.put(sdireleaseMultipleArtistsFlag, getHasMultipleArtistsFlag());
        // TODO: Explicit to int?
        values.put(sdireleaseExplicit, isExplicit());
        values.put(sdireleasePrsAvailable, isAvailable() ? 1 : 0);
        values.put(sdireleaseCacheState, mCacheState != null ? mCacheState.toString() : null);
        values.put(sdireleaseStripTitle, getTitle() != null ? SDICharacterUtil.stripTitle(getTitle()) : null);

        database.update(
                SDIRelease.sdireleaseTable,
                values,
                sdireleaseRemoteId + "=? AND " + sdireleaseId + "=?",
                new String[]{String.valueOf(getSdiId()), String.valueOf(getId())});
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public boolean isExplicit() {
        return explicit == 1;
    }

    public void setExplicit(int explicit) {
        this.explicit = explicit;
    }

    /** Whether the user bought the release: a release of the locker (not of the device's own music). */
    public boolean isPurchased() {
        return releaseType == 0;
    }

    /** The codes of the release's genres, as stored for it (sdireleasegenre). */
    public java.util.List<String> getGenreIds() {
        final java.util.List<String> genreIds = new java.util.ArrayList<String>();
        final Cursor cursor = SDIApplication.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT genreid FROM sdireleasegenre WHERE releaseid = ? ORDER BY _id", new String[]{String.valueOf(_id)});
        try {
            while (cursor.moveToNext()) {
                genreIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return genreIds;
    }

    /** Whether a track of the release can be streamed. */
    public boolean isStreamable() {
        final Cursor cursor = SDIApplication.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT 1 FROM sditrack WHERE releaseid = ? AND streamable = 1 LIMIT 1", new String[]{String.valueOf(_id)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * What the release screen needs of a row of the release lists besides its id, title, artist
     * and image, as intent extras: "hasmultipleartistsflag" (1 or 0) and the store id ("sdiid").
     */
    public static android.os.Bundle getDetailsFromCursor(Cursor cursor) {
        final android.os.Bundle details = new android.os.Bundle();
        details.putInt(sdireleaseMultipleArtistsFlag, hasMultipleArtists(cursor) ? 1 : 0);
        final int sdiIdIndex = cursor.getColumnIndex(ID_COLUMN) != -1 ? cursor.getColumnIndex(ID_COLUMN) : cursor.getColumnIndex(sdireleaseRemoteId);
        if (sdiIdIndex != -1) {
            details.putLong(sdireleaseRemoteId, cursor.getLong(sdiIdIndex));
        }
        return details;
    }

    @Override
    public String getShareUrl() {
        return url;
    }

    @Override
    public String getShareMessage() {
        // The message text is built by the runtime configuration from this release.
        return SDIApplication.getRuntimeConfig().buildShareMessage(this);
    }

    /**
     * Cache state of a release, stored by name in sdirelease_cachestate. The short names and the
     * other spellings the callers use are aliases of the four states.
     */
    public enum CacheState {
        PARTIAL,
        QUEUED,
        COMPLETE,
        NONE;

        public static final CacheState a = PARTIAL;
        public static final CacheState b = QUEUED;
        public static final CacheState c = COMPLETE;
        public static final CacheState d = NONE;
        public static final CacheState DEFAULT = NONE;

        /**
         * Exactly the opposite of isDownloadable: only COMPLETE is cached, and every other state
         * can still be downloaded.
         */
        public boolean isCached() {
            return this == COMPLETE;
        }

        public boolean isDownloadable() {
            return this != COMPLETE;
        }

        public boolean isNone() {
            return this == NONE;
        }

        /** Nothing of the release plays offline: no track of it is downloaded. */
        public boolean isOfflineNone() {
            return this == NONE || this == QUEUED;
        }

        /** The stored name, or the default when it is null or no state of this enum. */
        public static CacheState parse(String name, CacheState defaultState) {
            if (name == null) {
                return defaultState;
            }
            for (CacheState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return defaultState;
        }
    }
}
