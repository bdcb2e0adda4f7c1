package nz.co.braranex.android.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * The qualifier for the binding of the application {@link android.content.Context}.
 *
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InjectApplicationContext {
}
