package nz.co.meldavia.android.app;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that is public for the platform (e.g. a service named in the manifest) but is
 * no part of the API that other code should use.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface JSAHide {
}
