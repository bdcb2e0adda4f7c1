/*
 * Stores a map of property names to values as one Java-serialized HashMap in a file and reads it
 * back. write goes through a sibling ".tmp" file renamed onto the target; read casts the stored
 * object back to a map. Also declares the callback through which a load reports its start, each
 * key, its version check and errors.
 */
package nz.co.meldavia.android.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Saves and reads the persistent values of a {@link JSAModel}, by property name, in a file.
 */
public final class JSAModelBaseSerialize {

    /**
     * Told about a load of the model from its file.
     */
    public interface OnLoadModelIntoListener {

        void onLoadStarted();

        /** The value of the key was loaded into the model. */
        void onKeyLoaded(String key);

        /** False once a newer load started, or the model was reset: the load stops setting keys. */
        boolean isCurrentVersion();

        Set<String> getLoadedKeys();

        /** The load failed; {@code emptyCache} tells that nothing was loaded. */
        void onLoadError(Exception e, boolean emptyCache);
    }

    private JSAModelBaseSerialize() {
    }

    /** Writes the values to the file, through a temporary file so a failed write keeps the old one. */
    public static void write(File file, Map<String, Serializable> values) throws IOException {
        // The temporary file sits beside the target, for example "model.dat.tmp", so the rename
        // stays within one directory.
        final File temp = new File(file.getPath() + ".tmp");
        final ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // Copying into a HashMap writes a concrete map type whatever Map implementation the
            // caller passed.
            output.writeObject(new HashMap<String, Serializable>(values));
        } finally {
            output.close();
        }
        // renameTo reports failure by returning false rather than throwing, so that result is
        // turned into an IOException here.
        if (!temp.renameTo(file)) {
            throw new IOException("could not rename " + temp + " to " + file);
        }
    }

    /** Reads the values written by {@link #write(File, Map)}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Serializable> read(File file) throws IOException, ClassNotFoundException {
        final ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A file holding some other object type fails here with a ClassCastException; wrong
            // value types inside a map only fail later, where a value is used.
            return (Map<String, Serializable>) input.readObject();
        } finally {
            input.close();
        }
    }
}
