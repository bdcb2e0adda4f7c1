package uk.co.braratra.android.library.dagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Marks the app's private SharedPreferences in the Dagger graph.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectPrivateSharedPreferences {
}
