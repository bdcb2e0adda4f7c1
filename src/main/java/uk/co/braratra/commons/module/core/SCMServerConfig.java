/*
 * Gives the key and the secret as plain strings from the implementation.
 */
package uk.co.braratra.commons.module.core;

/**
 * The OAuth consumer credentials the app signs the store API's requests with.
 */
public interface SCMServerConfig {

	String getConsumerKey();

	String getConsumerSecret();
}
