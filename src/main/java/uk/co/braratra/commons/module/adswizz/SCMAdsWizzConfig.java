package uk.co.braratra.commons.module.adswizz;

/**
 * Settings of the audio ad service; nothing in the app reads any yet.
 */
public interface SCMAdsWizzConfig {
}
