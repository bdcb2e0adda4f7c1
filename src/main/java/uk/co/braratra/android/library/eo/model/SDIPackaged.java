/*
 * Gives the packages of an item; SDIPackage.Util.getFormats treats a null list as no packages.
 */
package uk.co.braratra.android.library.eo.model;

import java.util.List;

/**
 * Something sold in packages.
 */
public interface SDIPackaged {

	List<? extends SDIPackage> getPackages();
}
