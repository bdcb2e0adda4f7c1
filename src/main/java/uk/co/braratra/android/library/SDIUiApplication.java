/*
 * Builds the UI application on top of SDIApplication. Its object graph is the core modules plus
 * SDIUiCoreModule and UiModule, whose prioritised set providers put this build's runtime config
 * and the UI root model into the graph. The static getters cast the shared instance and model to
 * the UI types, so they hold only while this class and its model are the ones running. onCreate
 * ties the home screen widget to the model, and registerSyncActions adds the push-tag job to the
 * inherited actions.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

import java.util.Arrays;

import javax.inject.Named;
import javax.inject.Singleton;

import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.SDIUiCoreModule;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.util.SDIAppWidgetUtil;

/**
 * The application the manifest names: an {@link SDIApplication} whose graph is
 * {@link #createModules(Context)}, the UI bindings of {@link SDIUiCoreModule}, and {@link UiModule},
 * which gives the graph what only the app can: its runtime config, its root model (an
 * {@link SDIUiApplicationModel}) and the classes the app injects.
 */
public class SDIUiApplication extends SDIApplication {

	/**
	 * One of each is made with the application. Neither holds a value: both ask SDIShopHelper on
	 * every call.
	 */
	private final NavigationPolicy mNavigationPolicy = new NavigationPolicy();
	private final ShopConfig mShopConfig = new ShopConfig();

	public static SDIUiApplication getInstance() {
		// Throws ClassCastException if the running application is an SDIApplication but not this
		// class.
		return (SDIUiApplication) SDIApplication.getInstance();
	}

	public static SDIUiApplication getUiInstance() {
		return getInstance();
	}

	public static SDIUiApplication getUiApplication() {
		return getInstance();
	}

	public static SDIUiApplicationModel getUiModel() {
		// Holds only while the graph's root model is UiModule's SDIUiApplicationModel. Any other
		// model makes the cast throw.
		return (SDIUiApplicationModel) getApplicationModel();
	}

	/** The shop's basket, which the lists fill before the purchase screen opens. */
	public SDIBasketModel getBasketModel() {
		return getUiModel().getBasketModel();
	}

	/** The home screen widget follows the player from the start. */
	@Override
	public void onCreate() {
		// Super runs first. The listener is then built on, and added to, the model the widget
		// reads, so the widget redraws on that model's changes.
		super.onCreate();
		getApplicationModel().addListener(new SDIAppWidgetUtil.WidgetUpdateListener(getApplicationModel()));
	}

	/** A sign-in also registers the user's push notification tags (a sign-out does, through its job). */
	@Override
	protected void registerSyncActions() {
		super.registerSyncActions();
		// Maps the action name user_login_successful to the push-tag service, next to the actions
		// super registered.
		registerActionService("user_login_successful", SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.class);
	}

	@Override
	protected Object[] getModules() {
		final Object[] coreModules = createModules(this);
		// copyOf keeps the core modules first and leaves two null slots to fill. For example, 3
		// core modules give an array of 5, with the UI modules at indexes 3 and 4.
		final Object[] modules = Arrays.copyOf(coreModules, coreModules.length + 2);
		modules[coreModules.length] = new SDIUiCoreModule();
		modules[coreModules.length + 1] = new UiModule(this);
		return modules;
	}

	@Override
	public Class<? extends Activity> getLauncherActivityClass() {
		// SDIRuntimeConfig.getLauncherIntent builds its intents on this class.
		return SDIShopLaunchActivity.class;
	}

	@Override
	public boolean isBrandedBuild() {
		// Not a branded build, so initialiseBrand has nothing to set up.
		return false;
	}

	@Override
	public void initialiseBrand() {
	}

	public NavigationPolicy getNavigationPolicy() {
		return mNavigationPolicy;
	}

	public ShopConfig getShopConfig() {
		return mShopConfig;
	}

	/** Where the screens may lead the user. */
	public static class NavigationPolicy {

		/** The shop's screens may be shown: the shop is open for the user's country. */
		public boolean allowShopNavigation() {
			// The same check as ShopConfig.isShopAvailable. Nothing is cached, so a country change
			// shows at the next call.
			return SDIShopHelper.isShopAvailable();
		}
	}

	/** The shop as this build offers it. */
	public static class ShopConfig {

		public boolean isShopAvailable() {
			return SDIShopHelper.isShopAvailable();
		}
	}

	/**
	 * complete = false lets this module depend on bindings that other modules provide. library =
	 * true lets it provide bindings that none of the listed classes use.
	 */
	@Module(injects = {SDIUiApplication.class, SDIShopLaunchActivity.class},
			complete = false,
			library = true)
	public static class UiModule {

		private final Context appContext;

		public UiModule(Context appContext) {
			this.appContext = appContext;
		}

		/** The core module's set of runtime configs is empty: this build's is the one. */
		@Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton
		JDHPrioritisedObject<SDIRuntimeConfig> provideRuntimeConfigHolder() {
			return new JDHPrioritisedObject<>(0, new SDIRuntimeConfig(appContext));
		}

		/** Outranks the core module's plain SDIApplicationModel, so the root model is the UI one. */
		@Provides(type = Provides.Type.SET) @Named("prioritised") @Singleton
		JDHPrioritisedObject<JSAModel> provideUiApplicationModelHolder() {
			// The explicit type argument makes this a JDHPrioritisedObject<JSAModel>, the set's
			// element type, rather than one typed on SDIUiApplicationModel.
			return new JDHPrioritisedObject<JSAModel>(1, new SDIUiApplicationModel(appContext));
		}
	}
}
