package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Lists the current directory and lets the user move no higher than highestDirectory. Needs
 * android:id/list and android:id/button1 in its children; android:id/text1 and android:id/empty
 * are optional.
 */
public class JSAFilePicker extends LinearLayout {
	
	/**
	 * A {@link Comparator} that compares {@link File}s based on name.
	 * 
	 */
	protected static class FileComparator implements Comparator {

		/**
		 * Compares the names of two different {@link File}s, ignoring case.
		 * 
		 * @param file0
		 * @param file1
		 * @return the result of comparing the lower case names
		 */
		public int compareByName(File file0, File file1) {
			return file0.getName().toLowerCase(Locale.getDefault()).compareTo(file1.getName().toLowerCase(Locale.getDefault()));
		}

		@Override
		public int compare(Object object0, Object object1) {
			return compareByName((File)object0, (File)object1);
		}

	}
	
	/**
	 * Defines the layout for each row displayed by the this view.
	 * 
	 */
	protected static class FilePickerArrayAdapter extends JSACustomArrayAdapter<File, FilePickerRowWrapper> {
		
		protected int directoryImageResId;
		protected int fileImageResId;
		
		/**
		 * 
		 * @param context
		 * @param rowResId
		 * @param fileList
		 * @param fileImageResId
		 * @param directoryImageResId
		 */
		public FilePickerArrayAdapter(Context context, int rowResId, List<File> fileList, int fileImageResId, int directoryImageResId) {
			
			super(FilePickerRowWrapper.class, context, rowResId, fileList);
			
			this.fileImageResId = fileImageResId;
			this.directoryImageResId = directoryImageResId;
		}
		
		@Override
		protected void bindRowItem(FilePickerRowWrapper row, File item) {
			
			if(row.mImageView != null)
				row.mImageView.setImageResource(item.isDirectory() ? directoryImageResId : fileImageResId);
			
			row.mTextView.setText(item.getName());
		}

	}
	
	/**
	 * The wrapper object for each of the row items displayed by this view.
	 * 
	 */
	protected static class FilePickerRowWrapper extends JSACustomRowWrapper {
		
		protected ImageView mImageView;
		protected TextView mTextView;
		
		public FilePickerRowWrapper(View row) {
			
			super(row);
			
			mImageView = (ImageView) row.findViewById(android.R.id.icon);
			mTextView = (TextView) row.findViewById(android.R.id.text1);
			
			// Only the text view is required; the icon view may be absent.
			if (mTextView == null)
				throw new RuntimeException("com.example.project:id/textview must be included in the layout");
		}
		
	}
	
	public static interface Listener {
		
		/**
		 * The event will occur whenever the user confirms the current directory and the
		 * action type is {@link JSAFilePicker#ACTION_DIRECTORY}.
		 * 
		 * @param directory
		 */
		void onActionSelected(File directory);
		
		/**
		 * The event will occur whenever the current directory changes.
		 * 
		 * @param currentDirectory
		 */
		void onDirectoryChanged(File currentDirectory);
		
		/**
		 * The event will occur whenever the user selects a file and the action type 
		 * is {@link JSAFilePicker#ACTION_FILE}.
		 * 
		 * @param file
		 */
		void onFileSelected(File file);
		
	}
	
	/**
	 * A filename filter used by the picker.
	 * 
	 */
	protected class FilePickerFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File directory, String fileName) {
			
			// The filter reads the outer picker's action and pattern each time it runs, so changes
			// apply on the next reload.
			File file = new File(directory, fileName);
			
			// Make sure that if a directory is selected only the directories will appear in the list
			if(action == ACTION_DIRECTORY && !file.isDirectory())
				return false;
			
			// Directories are always allowed, and files too when there is no filter
			if(file.isDirectory() || fileFilterPattern == null)
				return true;
			
			// The pattern must match the whole absolute path, not just the file name.
			return fileFilterPattern.matcher(file.getAbsolutePath()).matches();
		}
		
	}
	
	/**
	 * Does not perform any action when pressed.
	 * 
	 */
	private static final int ACTION_NONE = 0;
	
	/**
	 * Allows the user to select a file, reported by {@link Listener#onFileSelected(File)}.
	 * 
	 */
	private static final int ACTION_FILE = 1;
	
	/**
	 * Allows the user to select the current directory, reported by
	 * {@link Listener#onActionSelected(File)}. Only directories are listed.
	 * 
	 */
	private static final int ACTION_DIRECTORY = 2;
	
	protected File currentDirectory;
	protected View actionButton;
	protected int action;
	protected FilePickerArrayAdapter adapter;
	protected int directoryImageResId;
	protected int fileImageResId;
	protected Pattern fileFilterPattern;
	protected Listener listener;
	protected File highestDirectory;
	protected TextView pathView;
	protected int rowResId;
	protected ListView listView;
	protected View emptyView;
	
	public JSAFilePicker(Context context) {
		
		super(context);
		
		// Setup the default visible directory
		highestDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile();
		currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		// ACTION_NONE, so no action button is shown by default.
		action = 0;
		
		// Stack the child views vertically
		setOrientation(VERTICAL);
	}

	public JSAFilePicker(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		// Setup the default visible directory
		highestDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile();
		currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		readAttributes(attrs);
		
		// Stack the child views vertically
		setOrientation(VERTICAL);
	}
	
	/**
	 * Setups the listeners on the picker rows and the action button.
	 * 
	 */
	protected void setupListeners() {
		
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position, id);
			}
		});
		
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performAction();
			}
		});
	}
	
	/**
	 * Opens a clicked directory or selects a clicked file.
	 * 
	 * @param position
	 * @param id
	 */
	protected void onListItemClick(int position, long id) {
		
		// Clicks on directories navigate; clicks on files only select, and the action button then
		// reports the file.
		File item = adapter.getItem(position);
		
		if (item.isDirectory()) {
			
			currentDirectory = item;
			
			if (listener != null)
				listener.onDirectoryChanged(currentDirectory);
			
			reloadList(false);
			
		} else {
			
			adapter.setSelectedPosition(position);
			// The adapter's selection drives the action; the checked state is only the highlight.
			listView.setItemChecked(position, true);
		}
		
		updateVisibility();
	}
	
	/**
	 * <p>
	 * The following <b>defaults</b> are used if the attribute is not specified:
	 * <ul>
	 * <li>{@code app:jsaAction="none"}
	 * <li>{@code app:jsaRow="@layout/jsa__file_picker_row"}
	 * <li>{@code app:jsaFileImage="@null"}
	 * <li>{@code app:jsaDirectoryImage="@null"}
	 * </ul>
	 * </p>
	 * 
	 * @param attrs
	 * @see R.styleable#JSAFilePicker
	 */
	protected void readAttributes(AttributeSet attrs) {
		
		// Read the attributes
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSAFilePicker);
		
		// Read the action attribute
		action = typedArray.getInt(R.styleable.JSAFilePicker_jsaAction, ACTION_NONE);
		// Defaults to the library row layout with no images.
		rowResId = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaRow, R.layout.jsa__file_picker_row);
		fileImageResId = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaFileImage, 0);
		directoryImageResId = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaDirectoryImage, 0);
		
		// Read and compile the file filter pattern
		String fileFilterPatternString = typedArray.getString(R.styleable.JSAFilePicker_jsaFileFilterPattern);
		if(fileFilterPatternString != null)
			fileFilterPattern = Pattern.compile(fileFilterPatternString);
		
		// Recycle the attributes
		typedArray.recycle();
	}
	
	/**
	 * Populates the list based on the {@link #currentDirectory}.
	 * 
	 * @param recreateAdapter
	 */
	protected void reloadList(boolean recreateAdapter) {
		
		// Create the adapter
		if (adapter == null || recreateAdapter)
			createAdapter();
		
		// Generate a filtered list of files
		List<File> fileList = JSAArrayUtil.toList(currentDirectory.listFiles(new FilePickerFilenameFilter()));
		// listFiles returns null on I/O error or when the path is not a directory, and that is
		// treated as empty.
		boolean empty = fileList == null || fileList.size() == 0;
		
		// Sort the list of files alphabetically
		if (!empty)
			Collections.sort(fileList, new FileComparator());

		// Unselect the current selection item (if there is one)
		if (listView.getCheckedItemPosition() != ListView.INVALID_POSITION)
			listView.setItemChecked(listView.getCheckedItemPosition(), false);
		
		// Clear the cells
		adapter.clear();
		
		// Clear the checked file
		adapter.clearSelection();
		
		// Add the files
		if (!empty)
			adapter.addItems(fileList);
	}
	
	/**
	 * Sets the highest level directory that is accessible.
	 * 
	 * <pre>
	 * setHighestDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile());
	 * </pre>
	 * 
	 * @param highestDirectory
	 */
	public boolean setHighestDirectory(File highestDirectory) throws IOException {
		
		// Identity compare: a different File object for the same path still counts as a change.
		if (highestDirectory == null || !highestDirectory.isDirectory()
				|| highestDirectory == this.highestDirectory)
			return false;
		
		// Set the highest directory
		this.highestDirectory = highestDirectory;
		
		// If the current directory is not in the file system tree then change the current directory as well
		if (!currentDirectory.getCanonicalPath().startsWith(this.highestDirectory.getCanonicalPath()))
			setCurrentDirectory(this.highestDirectory);
		
		return true;
	}

	/**
	 * Updates the visibility of the visual elements of the file picker.
	 * 
	 */
	protected void updateVisibility() {

		File[] contents = currentDirectory.listFiles(new FilePickerFilenameFilter());
		// The list is read a second time here, separately from reloadList.
		boolean visible = contents != null && contents.length != 0;

		if (pathView != null)
			pathView.setText(currentDirectory.getAbsolutePath());
		
		// Without an empty view the list stays visible even when it has no items.
		listView.setVisibility(visible || emptyView == null ? View.VISIBLE : View.GONE);
		
		if(emptyView != null)
			emptyView.setVisibility(visible ? View.GONE : View.VISIBLE);

		// In file mode the button shows only once a file is selected; in directory mode it is
		// always shown.
		actionButton.setVisibility(action == ACTION_DIRECTORY
				|| (action == ACTION_FILE && adapter.getSelectedPosition() != AdapterView.INVALID_POSITION) ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Sets the selected directory.
	 * 
	 * @param currentDirectory
	 */
	public boolean setCurrentDirectory(File currentDirectory) throws IOException {
		
		// New directories must lie under highestDirectory by canonical path prefix.
		if (currentDirectory == null || !currentDirectory.isDirectory() || currentDirectory == this.currentDirectory
				|| !currentDirectory.getCanonicalPath().startsWith(highestDirectory.getCanonicalPath()))
			return false;
		
		this.currentDirectory = currentDirectory;
		
		if (listener != null)
			listener.onDirectoryChanged(this.currentDirectory);

		reloadList(false);
		updateVisibility();
		return true;
	}

	/**
	 * Creates the array adapter that will display all the items of the list. The
	 * {@link #rowResId} is used to display each row of the list.
	 * 
	 * @see #rowResId
	 */
	protected void createAdapter() {

		// Create the adapter
		adapter = new FilePickerArrayAdapter(getContext(), rowResId, null, fileImageResId, directoryImageResId);

		// Set the adapter on the list
		listView.setAdapter(adapter);
	}
	
	/**
	 * Does nothing without a listener, or in file mode with no file selected.
	 */
	protected void performAction(){
		
		// Prevent unnecessary work if possible
		if(listener == null)
			return;
		
		if (action == ACTION_FILE && adapter != null && adapter.getSelectedPosition() != AdapterView.INVALID_POSITION)
			listener.onFileSelected(adapter.getItem(adapter.getSelectedPosition()));
		
		else if (action == ACTION_DIRECTORY)
			listener.onActionSelected(currentDirectory);
	}
	
	public boolean navigateUp(){
		
		// If the current directory is the highest then nothing can be done here
		if (currentDirectory.equals(highestDirectory))
			return false;
		
		// Navigate up
		File parentDirectory = currentDirectory.getParentFile();
		
		// Defensive programming (and just in case we do not have permission to the parent directory)
		if (parentDirectory == null)
			return false;
		
		// Now set the current directory
		currentDirectory = parentDirectory;
		
		// Notify the listener that changes
		if (listener != null)
			listener.onDirectoryChanged(currentDirectory);
				
		// Now do the actual work
		reloadList(false);
		updateVisibility();
		return true;
	}

	/**
	 * Gets the directory currently selected.
	 *
	 * @return the selectedDirectory
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}
	
	/**
	 * Gets the file filter that is used to pick only the files specified.
	 *
	 * @return the file filter pattern
	 * @see #setFileFilterPattern(Pattern)
	 */
	public Pattern getFileFilterPattern() {
		return fileFilterPattern;
	}
	
	/**
	 * Gets the highest directory that the user can navigate to.
	 *
	 * @return the highestDirectory
	 * @see #setHighestDirectory(File)
	 */
	public File getHighestDirectory() {
		return highestDirectory;
	}

	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();

		// Convenience item
		pathView = (TextView)findViewById(android.R.id.text1);
		// These lookups must come after inflation, so children exist only from this point on.
		listView = (ListView)findViewById(android.R.id.list);
		actionButton = findViewById(android.R.id.button1);
		emptyView = findViewById(android.R.id.empty);

		// Make sure the standard views have been included in the layout
		if (listView == null || actionButton == null)
			throw new RuntimeException("android:id/list and com.example.project:id/button must be included in the layout");
		
		// Setup all the listeners required by this view
		setupListeners();

		// Populate the list and setup the approriate visibility
		reloadList(false);
		updateVisibility();
	}

	/**
	 * Sets the action when the button is pressed. This can be {@link #ACTION_NONE},
	 * {@link #ACTION_FILE} or {@link #ACTION_DIRECTORY}.
	 *
	 * @param action the action to set
	 * @see #performAction()
	 */
	public void setAction(int action) {
		
		// Set the action mode
		this.action = action;
		
		// Update the view visibility
		updateVisibility();
	}

	/**
	 * Sets the image representing the directory.
	 *
	 * @param directoryImage the directoryImage to set
	 */
	public void setDirectoryImage(int directoryImage) {
		this.directoryImageResId = directoryImage;
		// Images are stored in the adapter, so a new adapter is built for them to show.
		reloadList(true);
	}

	/**
	 * A pattern that will allow any name of files that matches the filter.
	 *
	 * @param fileFilterPattern the fileFilterPattern to set
	 * @see #getFileFilterPattern()
	 */
	public void setFileFilterPattern(Pattern fileFilterPattern) {
		
		// Null is ignored, so once set the filter cannot be removed here.
		if (fileFilterPattern == null || this.fileFilterPattern == fileFilterPattern)
			return;

		// Set the files filter
		this.fileFilterPattern = fileFilterPattern;

		// Reload the list
		reloadList(false);

		// Update the visibility
		updateVisibility();
	}

	/**
	 * Sets the image represending the file.
	 *
	 * @param fileImage the fileImage to set
	 */
	public void setFileImage(int fileImage) {
		this.fileImageResId = fileImage;
		reloadList(true);
	}
	
	public void setListener(Listener listener){
		// Not told the current directory on registration; only later changes are reported.
		this.listener = listener;
	}

	/**
	 * Sets the resource to inflate for each row of the list view.
	 *
	 * @param row the row layout resource to set
	 */
	public void setRow(int row) {
		this.rowResId = row;
		reloadList(true);
	}

}
