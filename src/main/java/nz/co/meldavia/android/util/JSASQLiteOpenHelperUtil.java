package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Configurations of {@link nz.co.meldavia.android.database.JSASQLiteOpenHelper}: the database's
 * name, version and cursor factory, and where its file lives.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSASQLiteOpenHelperUtil {

    /**
     * The configuration of a database.
     */
    public interface Config {

        Context getContext();

        String getName();

        int getVersion();

        SQLiteDatabase.CursorFactory getCursorFactory();

        /** The file the database lives in. */
        File getDatabaseFile(Context context, String name);
    }

    /**
     * A configuration with its values set by constructor or setters; the database lives where
     * Android keeps the application's databases.
     */
    public static class DefaultConfigImpl implements Config {

        private Context context;
        private String name;
        private int version;
        private SQLiteDatabase.CursorFactory cursorFactory;

        protected DefaultConfigImpl() {
        }

        public DefaultConfigImpl(Context context, String name, int version) {
            this.context = context;
            this.name = name;
            this.version = version;
        }

        public DefaultConfigImpl set(Context context, String name, int version) {
            this.context = context;
            this.name = name;
            this.version = version;
            return this;
        }

        public DefaultConfigImpl setCursorFactory(SQLiteDatabase.CursorFactory cursorFactory) {
            this.cursorFactory = cursorFactory;
            return this;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public SQLiteDatabase.CursorFactory getCursorFactory() {
            return cursorFactory;
        }

        @Override
        public File getDatabaseFile(Context context, String name) {
            return context.getDatabasePath(name);
        }
    }

    /**
     * A configuration whose database lives in the application's folder on external storage.
     */
    public static class ExternalStorageConfigImpl extends DefaultConfigImpl {

        @Override
        public File getDatabaseFile(Context context, String name) {
            File folder = context.getExternalFilesDir(null);
            return folder != null ? new File(folder, name) : super.getDatabaseFile(context, name);
        }
    }

    /**
     * A configuration whose database starts as a copy of the asset "databases/&lt;name&gt;" when
     * its file does not exist yet.
     */
    public static class ImportFromAssetsConfigImpl extends DefaultConfigImpl {

        @Override
        public File getDatabaseFile(Context context, String name) {
            File file = super.getDatabaseFile(context, name);
            if (!file.exists()) {
                try {
                    importAsset(context, "databases/" + name, file);
                } catch (IOException e) {
                    JSALogUtil.logError("error importing database from assets: " + name, e, JSASQLiteOpenHelperUtil.class);
                    if (file.exists()) {
                        file.delete();
                        throw new SQLiteException("error importing database from assets: " + name, e);
                    }
                }
            }
            return file;
        }

        private static void importAsset(Context context, String assetName, File file) throws IOException {
            File folder = file.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new IOException("could not create " + folder);
            }
            InputStream input = context.getAssets().open(assetName);
            try {
                OutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
        }
    }

    /**
     * Hands the open helper the database file that the configuration names.
     */
    public static class DatabaseContextWrapper extends ContextWrapper {

        private final Config config;

        public DatabaseContextWrapper(Config config) {
            super(config.getContext());
            this.config = config;
        }

        @Override
        public File getDatabasePath(String name) {
            return config.getDatabaseFile(getBaseContext(), name);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
        }
    }
}
