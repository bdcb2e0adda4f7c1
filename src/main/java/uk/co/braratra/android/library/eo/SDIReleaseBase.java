/*
 * Lets the player take a release by its database id alone.
 */
package uk.co.braratra.android.library.eo;

/**
 * A release of the user's music as the player plays it: by its database id.
 */
public interface SDIReleaseBase {

	long getId();
}
