/*
 * Acts as a pass-through launcher: it records a store launch in analytics, asks the runtime config
 * to open the shop and finishes at once, so it never shows a screen of its own.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;

import nz.co.braranex.android.ui.JDHDaggerActivity;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIShopLaunchActivity extends JDHDaggerActivity {

    @Inject
    SDIRuntimeConfig mRuntimeConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // shop navigation allowed?
        boolean hasCurrentPlayer = SDIUiApplication.getInstance().getNavigationPolicy().allowShopNavigation();

        // logging
        if (SDIApplication.isLoggingEnabled()) {
            JSALogUtil.logError("allowShopNavigation: " + hasCurrentPlayer);
        }


        // When the policy refuses shop navigation the music screen is started, yet the analytics
        // call and shop launch below still run.
        if (!hasCurrentPlayer) {
            SDIMusicMainActivity.start(this);
        }

        // tracking
        SDIAnalyticsUtil.launcherStore();

        mRuntimeConfig.launchShop((Context) this);

        // finish!
        finish();
    }
}
