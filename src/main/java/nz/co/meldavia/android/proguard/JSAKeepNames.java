package nz.co.meldavia.android.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose member names code shrinking must keep, e.g. one that is mapped to JSON.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface JSAKeepNames {
}
