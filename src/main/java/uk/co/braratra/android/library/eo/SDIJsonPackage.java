/*
 * Wraps a package list from a JSON answer so it can be passed around as SDIPackaged and
 * serialized. The constructor copies the given packages into its own ArrayList, and a null list
 * gives an empty one.
 */
package uk.co.braratra.android.library.eo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;

/**
 * The packages an item of the store's answers is sold in (none when the answer gives none).
 */
public class SDIJsonPackage implements SDIPackaged, Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<SDIPackage> packages = new ArrayList<>();

	public SDIJsonPackage(List<? extends SDIPackage> packages) {
		if (packages != null) {
			this.packages.addAll(packages);
		}
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		// Returns the held list itself, not a copy.
		return packages;
	}
}
