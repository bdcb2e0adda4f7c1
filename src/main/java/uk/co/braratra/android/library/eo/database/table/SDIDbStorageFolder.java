/*
 * Binds the sdistoragefolder table to its entity class through the typed database base.
 */
package uk.co.braratra.android.library.eo.database.table;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

/**
 * The sdistoragefolder table: its columns are the annotated fields of {@link SDIDbeStorageFolder}.
 */
public class SDIDbStorageFolder extends JSATypedDbBase<SDIDbeStorageFolder> {

	/**
	 * The same name the jobs use in their raw SQL.
	 */
	public static final String TABLE_NAME = "sdistoragefolder";

	/**
	 * The entity class and the version are passed straight to the base class.
	 */
	public SDIDbStorageFolder(SDIDbHelper dbHelper, int version) {
		super(dbHelper, SDIDbeStorageFolder.class, version);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
