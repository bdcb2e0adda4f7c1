package nz.co.braranex.android.daggerdrawer.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * The qualifier for making sure which {@link javax.inject.Provider} is
 * returning a {@link nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer} object
 *
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InjectActivityContainer {
}
