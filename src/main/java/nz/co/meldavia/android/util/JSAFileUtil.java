package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for reading, writing, copying, moving and zipping files and for querying sizes
 * and free space.
 */
public class JSAFileUtil {
	
	/**
	 * Read stream to byte array
	 */
	public static ByteArrayOutputStream readToBytes(InputStream stream) throws IOException {
		
		// The returned buffer holds every byte read; the stream is always closed, even when
		// reading fails.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			
			int readValue = -1;
			
			try {
				
				do {
					
					// Reads one byte per call, so an unbuffered stream pays one read call per
					// byte.
					readValue = stream.read();
					
					if(readValue == -1) break;
					
					output.write(readValue);
				} while(true);
			} catch(IOException e) {
				
				JSALogUtil.logError("error reading file stream", e, JSAFileUtil.class);
				
				throw e;
			}
		} finally {
			
			stream.close();
		}
		
		return output;
	}
	
	/**
	 * Get next free filename
	 */
	public static File nextFreeFile(File directory, final String prefix, final int indexCount, final String extension, int startIndex) {
		
		// A null extension is allowed and yields names with no dot.
		if(directory == null || prefix == null) throw new IllegalArgumentException();
		if(indexCount < 1) throw new IllegalArgumentException("index digit count invalid");
		
		return findFreeFile(directory, new JSAArrayUtil.GenerationFunction<String>() {
			
			@Override
			public String generate(int value) {
				
				return buildName(value);
			}
			
			public String buildName(int index) {
				
				// The index is zero padded to indexCount digits, e.g. prefix "img", indexCount 3,
				// index 7, extension "png" gives "img007.png". Indexes wider than indexCount are
				// not truncated, so 1234 gives "img1234.png".
				return prefix+String.format("%0"+indexCount+"d", index)+
						(extension != null ? "."+extension : "");
			}
		}, startIndex);
	}
	
	/**
	 * Looks for the next available file name satisfying the conditions defined by the generation function
	 */
	public static File findFreeFile(File directory, JSAArrayUtil.GenerationFunction<String> generationFunction, int startIndex) {
		
		/* Ensure parameters are valid */
		if(directory == null || generationFunction == null) throw new IllegalArgumentException();
		// Loops without bound until a name does not exist, so a generation function that repeats
		// names can spin forever. The returned file is not created, so another caller may take the
		// same name before it is used.
		if(startIndex < 0) throw new IllegalArgumentException("start index invalid");
		
		int index = startIndex;
		
		/* Iterate and yield first file not existing, based on generation function */
		while(true) {
			
			File file = new File(directory, generationFunction.generate(index));
			
			if(!file.exists()) return file;
			
			index += 1;
		}
	}
	
	/**
	 * Format file size for display
	 */
	public static String formatSize(long size) {
		
		// Units are binary: 1536 bytes gives "1.5 KB" and 1073741824 gives "1.00 GB". The product
		// fits in int before widening to long.
		long Gigabyte = 1024*1024*1024;
		long Megabyte = 1024*1024;
		long Kilobyte = 1024;
		
		if(size >= Gigabyte) {

			// Locale.ENGLISH keeps the decimal separator a dot regardless of device locale.
			return String.format(Locale.ENGLISH, "%.2f GB", (double) size / (double) Gigabyte);
		} else if(size >= Megabyte) {

			return String.format(Locale.ENGLISH, "%.1f MB", (double) size / (double) Megabyte);
		} else if(size >= Kilobyte) {

			return String.format(Locale.ENGLISH, "%.1f KB", (double) size / (double) Kilobyte);
		} else {

			return size+" bytes";
		}
	}
	
	/**
	 * Read full file content from file to string
	 */
	public static String readFileToString(File file) throws FileNotFoundException, IOException {
		
		/* Check file not null */
		if(file == null) throw new IllegalArgumentException();
		
		/* String buffer to store read data */
		StringBuffer buffers = new StringBuffer(1000);
		
		/* Read data using buffered reader */
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		// FileReader decodes with the platform default charset.
		try {
			
			/* Number of chars read */
			int line = -1;
			
			/* Char buffer storage */
			char[] buffer = new char[1024];
			
			/* Read all data of file */
			while(true) {
				
				line = reader.read(buffer);
				
				/* Break on end of file */
				if(line == -1) break;
				
				/* Append to buffers */
				buffers.append(buffer, 0, line);
			}
		} finally {
			
			try {
				
				// Close failures are swallowed, so a successful read is never turned into an
				// exception by close.
				reader.close();
			} catch (IOException e) {}
		}
		
		/* Return read data */
		return buffers.toString();
	}
	
	/**
	 * Get the parent directory of a path
	 */
	public static String parentDirOf(String path) {
		
		/* If file is dir parent is itself, else we need to manipulate the path */
		File file = new File(path);
		// An existing directory is returned unchanged as its own parent.
		if(file.exists() && file.isDirectory()) return path;
		
		/* Split path into array to manipulate */
		String regexSeparator = File.separatorChar == '\\' ? "\\\\" : File.separator;
		// Backslash must be escaped for the regex split on Windows style separators. A path with
		// no separator leaves an empty list after removal, giving an empty parent string.
		List<String> pathComplete = JSAArrayUtil.toList(path.split(regexSeparator));
		
		/* Remove last file name */
		pathComplete.remove(pathComplete.size()-1);
		
		/* Construct new path joined by separator */
		String parent = joinPath(pathComplete.toArray(new String[] {}));
		
		/* If parent does not exist return null */
		if(!new File(parent).isDirectory()) return null;
		
		/* Return parent */
		return parent;
	}
	
	/**
	 * Join sections of a path together with / or \ depending on path system
	 */
	public static String joinPath(String ... sections) {
		
		StringBuilder builder = new StringBuilder();
		
		for(int i=0; i<sections.length; i++) {
			
			builder.append(sections[i]);
			// Sections are joined as given; no separator is added after the last one and existing
			// separators are not collapsed.
			if(i != sections.length-1) builder.append(File.separator);
		}
		
		return builder.toString();
	}
	
	/**
	 * Copy assets files to file
	 */
	public static void copyAssets(Context context, String[] assets, File file) throws IOException {
		
		/* Check for null parameters */
		if(context == null || assets == null || file == null) throw new IllegalArgumentException();
		
		/* Get asset manager */
		AssetManager manager = context.getAssets();
		
		/* Open output stream to file */
		FileOutputStream stream = new FileOutputStream(file);
		
		// All assets are concatenated, in array order, into the one output file, which is
		// truncated first.
		try {
			
			/* Iterate through asset files */
			for(String asset : assets) {
				
				/* Open asset as stream */
				InputStream input = manager.open(asset, AssetManager.ACCESS_RANDOM);
				
				try {
					
					/* Copy input stream to output stream */
					byte[] buffer = new byte[1024];
					int count = -1;
					
					/* Read asset data to buffer */
					while((count = input.read(buffer)) > 0) {
						
						/* Write to embed file */
						stream.write(buffer, 0, count);
					}
				} finally {
					
					input.close();
				}
			}
		} finally {
			
			/* Close output stream */
			stream.close();
		}
	}
	
	/**
	 * Copy assets string path variant
	 */
	public static void copyAssets(Context context, String[] assets, String path) throws IOException {
		
		/* Run assets function with path as file */
		copyAssets(context, assets, new File(path));
	}
	
	/**
	 * Copy a file from one location to another
	 */
	public static void copyFile(File from, File to) throws IOException {
		
		// Both channels start null so the finally block only closes what was opened.
		FileChannel source = null;
		FileChannel destination = null;
		
		try {
			
			/* Create destination file if not exists */
			if(!to.exists()) to.createNewFile();
			
			/* Construct channels from streams */
			source = new FileInputStream(from).getChannel();
			// Opening a FileOutputStream truncates the destination before the copy.
			destination = new FileOutputStream(to).getChannel();
			
			/* Copy input channel to output channel */
			destination.transferFrom(source, 0, source.size());
		} catch(IOException e) {
			
			JSALogUtil.logError("error copying file", e, JSAFileUtil.class);
			
			throw e;
		} finally {
			
			if(source != null) source.close();
			// If closing the source throws, the destination channel is left unclosed.
			if(destination != null) destination.close();
		}
	}
	
	/**
	 * Write string to file
	 */
	public static void writeString(File file, String data) throws FileNotFoundException {
		
		// Writes with the platform default charset and replaces any existing content.
		if(file == null || data == null) throw new IllegalArgumentException();
		
		PrintWriter writer = new PrintWriter(file);
		
		try {
			
			writer.write(data);
			
			if(writer.checkError()) throw new FileNotFoundException("error writing file: "+file);
		} finally {
			
			writer.close();
		}
	}
	
	/**
	 * Copies a stream to a path, always closing the input stream even on failure. The output is
	 * truncated or created first.
	 */
	public static void copyStreamToFile(InputStream stream, String path) throws IOException {

		FileOutputStream output = null;
		
		try {
			
			output = new FileOutputStream(path);
			
			int count = -1;
			byte[] buffer = new byte[1024];

			while((count = stream.read(buffer)) > 0) {

				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			
			JSALogUtil.logError("error copying file", e, JSAFileUtil.class);
			
			throw e;
		} finally {

			if(stream != null) stream.close();
			// The flush comes before close so buffered bytes reach the file.
			if(output != null) output.flush();
			if(output != null) output.close();
		}
	}
	
	/**
	 * Zip files into a zip archive
	 */
	public static void zipFiles(Collection<File> files, File zip) throws IOException {
		
		/* Ensure input files valid */
		if(files == null || zip == null) throw new IllegalArgumentException();
		
		/* Create ZIP output stream */
		ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		
		try {
		
		/* Copy data buffer shared between files */
		byte data[] = new byte[2048];
		
		/* Copy files to zip file */
		for(File file : files) {
			
			/* Open input stream for file */
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 2048);
			
			try {
			
			/* Add to the output */
			output.putNextEntry(new ZipEntry(file.getName()));
			
			/* Copy to output while data available */
			int count = -1;
			// Entries use only the file name, so files from different folders with the same name
			// produce duplicate entries.
			while((count = input.read(data, 0, 2048)) != -1) {
				
				/* Write to zip */
				output.write(data, 0, count);
			}
			
			} finally {
			
			/* Close input file */
			input.close();
			}
		}
		
		} finally {
		
		/* Close zip output */
		output.close();
		}
	}
	
	/**
	 * Ensure a directory exists and return it.
	 */
	public static File ensureDir(String ... folders) {
		
		/* Get reference to folder */
		File dir = new File(joinPath(folders));
		
		/* If not exists make to exist */
		if(!dir.exists()) dir.mkdirs();
		
		/* Return directory */
		return dir;
	}
	
	/**
	 * Deletes children before the directory itself, since a non-empty directory cannot be deleted.
	 * Keeps going after failures and returns false if any delete failed.
	 */
	public static boolean deleteRecursively(@NonNull File target) {
		
		boolean successful = true;
		
		if(target.isDirectory()) {
			
			// listFiles returns null when the directory cannot be listed, which throws here.
			for(File recursiveTarget : target.listFiles()) {
				
				if(!deleteRecursively(recursiveTarget)) {
					
					successful = false;
				}
			}
		}
		
		return target.delete() && successful;
	}
	
	/**
	 * Reports IO failures from move as false instead of throwing.
	 */
	public static boolean tryMove(File from, File to) {
		
		try {
			
			return move(from, to);
		} catch(IOException e) {
			
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	public static long totalSpace(File location) {
		
		if(location == null || !location.exists()) throw new IllegalArgumentException();
		
		StatFs stat = new StatFs(location.getPath());
		
		// The long variants exist from API 18; older devices multiply the int values after
		// widening to long so the product does not overflow.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} else {
			
			return ((long) stat.getBlockCount()) * ((long) stat.getBlockSize());
		}
	}
	
	/**
	 * Moves file from source to destination, if move fails in OS then copy manually
	 */
	public static boolean move(File source, File destination) throws IOException {
		
		if(source == null || destination == null) throw new IllegalArgumentException("source or destination invalid: "+source+" "+destination);
		
		// Identical or canonically equal paths count as moved without touching the file. A failed
		// rename falls back to copy and delete.
		if(source.equals(destination) || source.getCanonicalPath().equals(destination.getCanonicalPath()) ||
				source.renameTo(destination)) {
			
			return true;
		} else {
			
			copyFile(source, destination);
			
			// Returns false when the copy succeeded but the source could not be deleted, leaving
			// both files.
			return source.delete();
		}
	}
	
	/**
	 * Check if valid file exists at joined path
	 */
	public static boolean existsAt(String ... path) {
		
		return new File(joinPath(path)).exists();
	}
	
	/**
	 * Get free size of path
	 */
	@SuppressLint("NewApi")
	public static long freeSpace(File path) {
		
		if(path == null || !path.exists()) throw new IllegalArgumentException();
		
		StatFs stat = new StatFs(path.getPath());
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			
			return ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
		}
	}
	
	/**
	 * Checks whether a test file can be renamed from the first folder into the second
	 */
	public static boolean canRenameBetween(File folder1, File folder2) throws IOException {
		
		if(folder1 == null || folder2 == null) throw new IllegalArgumentException("folders invalid: "+folder1+" "+folder2);
		
		if(folder1.exists() && !folder1.isDirectory()) throw new IllegalArgumentException("file is not folder: "+folder1);
		if(folder2.exists() && !folder2.isDirectory()) throw new IllegalArgumentException("file is not folder: "+folder2);
		
		if(!folder1.exists() && !folder1.mkdirs()) throw new IOException("folder cannot be constructed: "+folder1);
		if(!folder2.exists() && !folder2.mkdirs()) throw new IOException("folder cannot be constructed: "+folder2);

		if(!folder1.canRead() || !folder1.canWrite()) throw new IOException("folder cannot be accessed: "+folder1);
		if(!folder2.canRead() || !folder2.canWrite()) throw new IOException("folder cannot be accessed: "+folder2);
		
		// Test file names start with a dot and use three index digits, e.g. ".testfile000".
		File file1 = nextFreeFile(folder1, ".testfile", 3, null, 0);
		File file2 = nextFreeFile(folder2, ".testfile", 3, null, 0);
		
		// createNewFile returns false if the name was taken since it was chosen.
		if(!file1.createNewFile()) throw new IOException("folder cannot be written to: "+folder1);
		
		boolean renamed = file1.renameTo(file2);
		
		// Both deletes run whichever way the rename went, so no test file is left behind.
		file1.delete();
		file2.delete();
		
		return renamed;
	}
	
	public static long directorySize(File directory) {
		
		if(directory == null) throw new IllegalArgumentException();
		
		long size = 0;
		
		if(directory.exists()) {
			
			if(!directory.isDirectory()) throw new IllegalArgumentException("file is not a directory: "+directory);
			
			// Sums regular file lengths recursively; a missing directory counts as 0.
			for(File file : directory.listFiles()) {
				
				if(file.isDirectory()) size += directorySize(file);
				else size += file.length();
			}
		}
		
		return size;
	}
	
	/**
	 * Checks whether folder is ancestor of child
	 */
	public static boolean isAncestorOf(@NonNull File folder, @NonNull File child) throws IOException {

		/* Can only be ancestor if folder */
		if(folder.isDirectory()) {

			/* Get directories canonical paths */
			File folderCanonical = folder.getCanonicalFile();
			// Canonical forms resolve links and relative parts, so matching compares resolved
			// paths.
			File childCanonical = child.getCanonicalFile();

			/* Loop up through parents and check for matches */
			for(File current = childCanonical.getParentFile(); current != null; current = current.getParentFile()) {

				/* Return true if folder equals an ancestor of child */
				if(current.equals(folderCanonical)) return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when other lies inside folder, either by path or by a parent that
	 * verifyFolderLink shows is the same folder through another path. Creates and deletes test
	 * files as a side effect.
	 */
	public static boolean overlapsFolder(@NonNull File folder, @NonNull File other) throws IOException {

		if(folder.isDirectory()) {

			if(isAncestorOf(folder, other)) return true;

			/* If renaming between both works, the ancestor check above is conclusive */
			if(canRenameBetween(folder, other.getParentFile())) return false;

			/* Get directories canonical paths */
			File folderCanonical = folder.getCanonicalFile();

			/* Get other parent as starting point for recursion */
			File current = other.getCanonicalFile().getParentFile();

			while(current != null) {

				// Each ancestor is checked by writing and reading a test file, so this walk does
				// file IO per level.
				if(isSameEntry(current, folderCanonical)) return true;

				current = current.getParentFile();
			}
		}

		return false;
	}

	/**
	 * Checks whether a test file written into the first folder can be read back from the second
	 */
	public static boolean verifyFolderLink(@NonNull File folder1, @NonNull File folder2) throws IOException {
		
		if(folder1 == null || folder2 == null) throw new IllegalArgumentException("folders invalid: "+folder1+" "+folder2);

		// Equal or canonically equal folders are linked without any file test.
		if(folder1.equals(folder2) ||
				folder1.getCanonicalFile().equals(folder2.getCanonicalFile())) return true;

		if(folder1.exists() && !folder1.isDirectory()) throw new IllegalArgumentException("file is not folder: "+folder1);
		if(folder2.exists() && !folder2.isDirectory()) throw new IllegalArgumentException("file is not folder: "+folder2);

		if(!folder1.exists() && !folder1.mkdirs()) throw new IOException("folder cannot be constructed: "+folder1);
		if(!folder2.exists() && !folder2.mkdirs()) throw new IOException("folder cannot be constructed: "+folder2);

		if(!folder1.canRead() || !folder1.canWrite()) throw new IOException("folder cannot be accessed: "+folder1);
		if(!folder2.canRead() || !folder2.canWrite()) throw new IOException("folder cannot be accessed: "+folder2);

		File file1 = nextFreeFile(folder1, ".testfile", 3, null, 0);

		// A random 256 character payload makes a match by chance in an unrelated folder unlikely.
		String data = JSARandomUtil.randomString(256);

		writeString(file1, data);

		if(!file1.exists()) throw new IOException("error writing test file: "+file1);

		try {

			// The second folder is checked for the same name; finding it with the same content
			// means both paths reach one folder.
			File file2 = new File(folder2, file1.getName());

			if(!file2.exists()) return false;

			return data.equals(readFileToString(file2));
		} finally {

			// Only the test file in the first folder is deleted, which removes it in the second
			// too when they are linked.
			file1.delete();
		}
	}

	/**
	 * Directories are compared through verifyFolderLink; files match when names are equal and
	 * parents are linked. A file and a directory never match.
	 */
	public static boolean isSameEntry(@NonNull File file1, @NonNull File file2) throws IOException {

		if(file1.isDirectory() == file2.isDirectory()) {

			if(file1.isDirectory()) {

				return verifyFolderLink(file1, file2);
			} else {

				return file1.getName().equals(file2.getName()) && verifyFolderLink(file1.getParentFile(), file2.getParentFile());
			}
		}

		return false;
	}
}
