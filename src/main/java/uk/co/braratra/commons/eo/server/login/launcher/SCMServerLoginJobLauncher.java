/*
 * Fetches a user id on the caller's thread by handing the injected server endpoints, OAuth
 * consumer and XML serializer, together with the caller's access token and OAuth verifier, to
 * SCMGetUserIdJob.requestUserId. The constructor must inject these fields before getUserId is
 * called.
 */
package uk.co.braratra.commons.eo.server.login.launcher;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Launcher for the get user id job.
 */
public class SCMServerLoginJobLauncher extends JSABackgroundJobLauncher {

    // dependencies
    @Inject Provider<SCMServerEndpoints> mServerEndpoints;
    @Inject Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;
    @Inject Serializer mSerializer;

    public SCMServerLoginJobLauncher(final Context context) {
        super(context);

        // inject
        JDHInjectUtil.inject(context, this);
    }

    public SCMGetUserIdJob.Result getUserId(
            final SCMServerUtil.ServerAccessToken serverAccessToken,
            final String oauthVerifier) throws Exception {
        // The providers are asked for their values on each call rather than once at construction,
        // and any exception from the job passes straight to the caller.
        return SCMGetUserIdJob.requestUserId(mServerEndpoints.get(), mSerializer, mOauthConsumer.get(), serverAccessToken, oauthVerifier);
    }

}
