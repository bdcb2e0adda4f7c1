/*
 * Dagger module that supplies one shared SCMAdsWizzConfigImpl as the SCMAdsWizzConfig binding.
 */
package uk.co.braratra.commons.module;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfig;
import uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfigImpl;

@Module(library = true)
public final class SCMAdsWizzModule {

	@Provides
	@Singleton
	public SCMAdsWizzConfig provideAdsWizzConfig() {
		return new SCMAdsWizzConfigImpl();
	}

}
