/*
 * Works out the user's country code and shop id from the SIM country and an IP lookup, and stores
 * them in the application settings. determineCountryCode raises a "determining" flag on the model
 * for the whole run and lowers it in a finally block, whatever the outcome. The three injected
 * static fields must be set before it runs. executeStoppable is the job entry point. Any
 * exception, including an illegal country code other than "XW", reaches handleError, which logs it
 * and, once the app is ready, shows a toast.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Arrays;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.job.SDIGetCountryCodeFromIpJob;
import uk.co.braratra.android.library.util.SDICountryCodeUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Derives the country code and shop id from the SIM's country or the IP lookup and stores them in the settings.
 */
public final class SDIDetermineCountryCodeJob extends JSABackgroundJob.SimpleBackgroundJob {
    /**
     * These are static, so every instance and every call shares the same injected model, consumer
     * and serializer.
     */
    @Inject
    public static SDIApplicationModel sApplicationModel;
    @Inject
    public static SCMServerUtil.OauthConsumer sOauthConsumer;
    @Inject
    public static Serializer sSerializer;

    /**
     * Always returns null. The handler and stoppable process are accepted but not consulted, so a
     * stop request can't end the run early.
     */
    public static String determineCountryCode(Context context, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        sApplicationModel.setDeterminingCountryCode(true);
        try {
            // With no network the IP code stays empty rather than null, so only the middle
            // candidate slot is always null.
            String ipCountryCode = "";
            if (SDIApplication.getDeviceState().isNetworkConnected()) {
                ipCountryCode = SDIGetCountryCodeFromIpJob.getCountryCodeFromIp(sOauthConsumer, sSerializer);
            }
            String[] countryCodes = context.getResources().getStringArray(R.array.country_array_values);
            String[] shopIds = context.getResources().getStringArray(R.array.country_shop_id_values);
            String[] euCountryCodes = context.getResources().getStringArray(R.array.eu_country_array_values);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service, the SIM candidate passed to deriveCountryCode is null.
            String networkCountryCode = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
            // Logs every input to the derivation, but only in demo mode.
            if (SDIApplication.isDemoModeEnabled()) {
                JSALogUtil.logDebug("country codes: " + Arrays.toString(countryCodes) + ", country shop ids: " + Arrays.toString(shopIds) + ", eu country codes: " + Arrays.toString(euCountryCodes) + ", sim country code: " + networkCountryCode + ", ip country code: " + ipCountryCode);
            }
            SDICountryCodeUtil.DerivedCountryCode derivedCountryCode;
            try {
                derivedCountryCode = SDICountryCodeUtil.deriveCountryCode(countryCodes, shopIds, euCountryCodes, new String[]{networkCountryCode, null, ipCountryCode});
            } catch (SDICountryCodeUtil.IllegalCountryCodeException e) {
                // an "XW" code is tolerated and leaves the stored settings unchanged
                if (!e.getCountryCode().equals("XW")) {
                    throw e;
                }
                return null;
            }
            // Logs the result only once the app is ready; the settings are written either way.
            if (SDIApplication.isAppReady()) {
                JSALogUtil.logInfo("Country code is " + derivedCountryCode.getCountryCode());
                JSALogUtil.logInfo("Shop id code is " + derivedCountryCode.getShopId());
            }
            // The country code and shop id are written before the determined flag is set, so a
            // reader who sees the flag also finds both values.
            sApplicationModel.getSettings().setCountryCode(derivedCountryCode.getCountryCode());
            sApplicationModel.getSettings().setShopId(derivedCountryCode.getShopId());
            sApplicationModel.getSettings().setCountryCodeDetermined(true);
            return null;
        } finally {
            // Runs on every path, including the "XW" return and rethrown exceptions, so the flag
            // never stays raised.
            sApplicationModel.setDeterminingCountryCode(false);
        }
    }

    @Override
    public Void executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        determineCountryCode(context, handler, stoppableProcess);
        return null;
    }

    @Override
    public Void handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
        JSALogUtil.logException("problem determining country code", exception);
        if (SDIApplication.isAppReady()) {
            // Posting through the handler runs the toast on the handler's thread rather than the
            // job's.
            handler.post(new JSAShowToastRunnable(context, "problem determining country code", Toast.LENGTH_LONG));
            return null;
        }
        return null;
    }
}
