/*
 * Exposes a locker artist only through its long getSdiId value.
 */
package uk.co.braratra.commons.model.object.locker;

/**
 * An artist of the user's locker.
 */
public interface SCMLockerArtist {

	long getSdiId();
}
