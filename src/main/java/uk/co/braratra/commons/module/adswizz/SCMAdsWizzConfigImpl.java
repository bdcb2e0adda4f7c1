package uk.co.braratra.commons.module.adswizz;

/**
 * The ad service's settings as the app ships them: none, as ads are not served.
 */
public class SCMAdsWizzConfigImpl implements SCMAdsWizzConfig {
}
