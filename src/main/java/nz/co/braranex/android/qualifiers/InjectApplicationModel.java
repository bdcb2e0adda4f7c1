package nz.co.braranex.android.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * The qualifier for the binding of the application's root {@link nz.co.meldavia.android.model.JSAModel}.
 *
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InjectApplicationModel {
}
