package nz.co.meldavia.android.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class, constructor, method or field that code shrinking must keep, e.g. one that is
 * reached by reflection or by an event bus.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface JSAKeep {
}
