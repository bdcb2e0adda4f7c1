/*
 * Exercises the annotation-driven typed database layer against a Robolectric SQLite database. The
 * annotated Folder and Track classes describe the columns, FolderDb and TrackDb bind them to
 * tables, and Helper registers both in the table map that the helper checks when it is built.
 * setUp opens one writable database and looks up each typed table by its item class, and every
 * test passes that same handle into the table calls. The tests cover round trips, partial updates,
 * constraint failures, adding a missing column on upgrade, and refusing a mismatched map.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSATypedDbHelperTest {

    public enum State { NEW, DONE }

    public static class Folder {
        @JSATypedDbBase.DatabaseColumn(name = "folder_id", primaryKey = true)
        Integer id;
        @JSATypedDbBase.DatabaseColumn(name = "folder_path", unique = true, notNull = true)
        String path;
    }

    public static class Track {
        @JSATypedDbBase.DatabaseColumn(name = "track_id", primaryKey = true)
        Integer id;
        @JSATypedDbBase.DatabaseColumn(name = "track_name", notNull = true)
        String name;
        /**
         * The default "NEW" is matched to State by name; a track inserted with a null state reads
         * back as State.NEW, and the query on "NEW" finds it.
         */
        @JSATypedDbBase.DatabaseColumn(name = "track_state", notNull = true, defaultValue = "NEW")
        State state;
        /**
         * A Folder-typed column stores the folder's key, and loading is expected to give back a
         * Folder whose id and path are both filled in.
         */
        @JSATypedDbBase.DatabaseColumn(name = "track_folder_id")
        Folder folder;
        /**
         * The primitive long reads back as 0 from the default when an update leaves this column
         * out.
         */
        @JSATypedDbBase.DatabaseColumn(name = "track_size", defaultValue = "0")
        long size;
        /**
         * valueMethod names TrackDb.now, and the value is expected on the inserted object itself
         * as well as on rows read back later.
         */
        @JSATypedDbBase.DatabaseColumn(name = "track_created", valueMethod = "now")
        Date created;
        /**
         * Not a column: describe is expected to fill this on load, so the loaded track carries
         * "intro in /music".
         */
        @JSATypedDbBase.DatabaseDerivedValue(method = "describe")
        String description;
    }

    static class FolderDb extends JSATypedDbBase<Folder> {
        FolderDb(JSATypedDbHelper helper, int version) {
            super(helper, Folder.class, version);
        }

        @Override
        public String getTableName() {
            return "folder";
        }
    }

    static class TrackDb extends JSATypedDbBase<Track> {
        TrackDb(JSATypedDbHelper helper, int version) {
            super(helper, Track.class, version);
        }

        @Override
        public String getTableName() {
            return "track";
        }

        /**
         * Ignores the track and returns a fixed timestamp so the asserts can compare exact Dates;
         * nothing here calls it except through the name on Track.created, so renaming it breaks
         * that link.
         */
        private static Date now(Track track) {
            return new Date(1234567890123L);
        }

        /**
         * Falls back to "nowhere" when there is no folder; on a loaded track the folder comes with
         * its path, which gives "intro in /music".
         */
        private static String describe(Track track, SQLiteDatabase db) {
            return track.name + " in " + (track.folder != null ? track.folder.path : "nowhere");
        }
    }

    static class Helper extends JSATypedDbHelper {
        Helper(Context context) {
            super(new JSASQLiteOpenHelper.DefaultConfig(context, "typed-test.db", 1));
        }

        @Override
        protected Map<Class<?>, JSATypedDbBase<?>> createTableMap(Context context, int version) {
            // LinkedHashMap keeps Folder ahead of Track, the table that refers to it, when the map
            // is iterated.
            Map<Class<?>, JSATypedDbBase<?>> map = new LinkedHashMap<>();
            // Each key must be the item class of its table; the last test shows that a mismatch
            // makes the Helper constructor throw IllegalArgumentException.
            map.put(Folder.class, new FolderDb(this, version));
            map.put(Track.class, new TrackDb(this, version));
            return map;
        }
    }

    private Helper helper;
    private SQLiteDatabase db;
    private JSATypedDbBase<Folder> folders;
    private JSATypedDbBase<Track> tracks;

    @Before
    public void setUp() {
        helper = new Helper(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();
        folders = helper.getTypedDb(Folder.class);
        tracks = helper.getTypedDb(Track.class);
    }

    /**
     * The folder is inserted first so it has a key before the track that refers to it is written;
     * because folder_path is unique, a second call in the same test with the same path would fail
     * the first assertTrue.
     */
    private Track insertTrack(String name, String folderPath) {
        Folder folder = new Folder();
        folder.path = folderPath;
        assertTrue(folders.insertItem(folder, db));
        Track track = new Track();
        track.name = name;
        track.folder = folder;
        assertTrue(tracks.insertItem(track, db));
        return track;
    }

    @Test
    public void rowsComeBackAsObjectsWithKeysDefaultsReferencesAndDerivedValues() {
        // insertItem is expected to write the generated key and the valueMethod's date back onto
        // the object passed in.
        Track inserted = insertTrack("intro", "/music");
        assertNotNull(inserted.id);
        assertEquals(new Date(1234567890123L), inserted.created);

        List<Track> loaded = tracks.getSelectedItems("track_state", "NEW", db, true);
        assertEquals(1, loaded.size());
        Track track = loaded.get(0);
        assertEquals(inserted.id, track.id);
        assertEquals(State.NEW, track.state);
        assertEquals(inserted.folder.id, track.folder.id);
        assertEquals("/music", track.folder.path);
        assertEquals(new Date(1234567890123L), track.created);
        assertEquals("intro in /music", track.description);
        // Looking up by an item uses that item's key, so the object returned by insert finds the
        // same row.
        assertEquals(track.id, tracks.getItem(inserted, db, true).id);
    }

    @Test
    public void anUpdateWritesOnlyTheNamedColumnsAndNeedsAnExistingRow() {
        Track track = insertTrack("intro", "/music");
        track.state = State.DONE;
        track.size = 42;
        // Only track_state is written, so the size of 42 set in memory stays out of the row and 0
        // is read back.
        assertTrue(tracks.updateItem(track, db, new String[]{"track_state"}, null));
        Track loaded = tracks.getItem(track, db, true);
        assertEquals(State.DONE, loaded.state);
        assertEquals(0, loaded.size);

        // With null params every column is written, so the in-memory size of 42 now reaches the
        // row.
        assertTrue(tracks.updateItem(track, db, (JSATypedDbBase.TypedUpdateParams) null));
        assertEquals(42, tracks.getItem(track, db, true).size);

        Track unsaved = new Track();
        unsaved.name = "outro";
        // The unsaved track has no key, so there is no row to match; the update reports false
        // instead of inserting.
        assertFalse(tracks.updateItem(unsaved, db, (JSATypedDbBase.TypedUpdateParams) null));
        // A string key with no row gives null rather than an exception.
        assertNull(tracks.getItem("999", db, true));
    }

    @Test
    public void constraintsFromTheAnnotationsHoldAndAMissingColumnIsAddedOnUpgrade() {
        insertTrack("intro", "/music");
        Folder sameFolder = new Folder();
        sameFolder.path = "/music";
        // folder_path is unique, so a second folder with the same path is refused.
        assertFalse(folders.insertItem(sameFolder, db));
        // An empty Track has a null name, which breaks the notNull rule on track_name.
        assertFalse(tracks.insertItem(new Track(), db));
        Track good = new Track();
        good.name = "outro";
        // One bad item fails the whole batch; the count of 1 below shows the good "outro" track
        // was not kept either.
        assertFalse(tracks.insertItems(Arrays.asList(good, new Track()), db));
        assertEquals(1, tracks.getAllItemsCount(db, true));

        // The old table has only the key and name columns, so state, folder, size and created are
        // missing.
        db.execSQL("CREATE TABLE old_track (track_id INTEGER PRIMARY KEY, track_name TEXT)");
        JSATypedDbBase<Track> oldTracks = new TrackDb(helper, 2) {
            @Override
            public String getTableName() {
                return "old_track";
            }
        };
        // Upgrading from 1 to 2 is expected to add the missing columns along with their defaults;
        // without it the insert below would hit columns that do not exist.
        oldTracks.upgradeTable(db, 1, 2);
        Track track = new Track();
        track.name = "outro";
        assertTrue(oldTracks.insertItem(track, db));
        // The state column added on upgrade carries the "NEW" default, so the track reads back as
        // State.NEW.
        assertEquals(State.NEW, oldTracks.getItem(track, db, true).state);
    }

    @Test
    public void aTableMapWhoseKeyIsNotTheTablesItemClassIsRefused() {
        try {
            new Helper(RuntimeEnvironment.getApplication()) {
                @Override
                protected Map<Class<?>, JSATypedDbBase<?>> createTableMap(Context context, int version) {
                    Map<Class<?>, JSATypedDbBase<?>> map = new LinkedHashMap<>();
                    // A FolderDb is keyed under Track.class; the constructor itself must throw, so
                    // fail is reached only if the map is accepted.
                    map.put(Track.class, new FolderDb(this, version));
                    return map;
                }
            };
            fail("mismatched table map accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
