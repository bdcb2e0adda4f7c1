package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Looks up the server user id for the logged-in user's email and stores it in the application
 * model.
 */
public class SDIUpdateLoggedInUserIdJob extends JDHDaggerJob<Bundle, SDIUpdateLoggedInUserIdJob.Result> {

	/**
	 * 101 with the user id on success; 102 on failure, 201 when the shop is disabled, 202 when the
	 * id cannot be stored, or the server's own status when the lookup fails. The callers pass no
	 * exception (always null).
	 */
	public static class Result {
		private final int mStatus;
		private final Long mUserId;
		private final Exception mException;

		public Result(final int status, final Exception exception) {
			this(status, null, exception);
		}

		public Result(final int status, final Long userId, final Exception exception) {
			mStatus = status;
			mUserId = userId;
			mException = exception;
		}

		public boolean isSuccess() {
			return mStatus == 101;
		}

		public Exception getError() {
			return mException;
		}

		public int getStatus() {
			return mStatus;
		}

		public Long getUserId() {
			return mUserId;
		}
	}

	@Inject SDIApplicationModel mApplicationModel;
	@Inject SCMServerLoginJobLauncher mServerLoginJobLauncher;

	public SDIUpdateLoggedInUserIdJob(final Context pContext) {
		super(pContext);
	}

	@Nullable
	@Override
	public Result runJob(Bundle pData, @Nullable JSAStoppableProcess pStoppable) throws Exception{
		// Any failure, including a missing access token, is turned into a 102 result, so this
		// method never throws.
		try {
			return updateLoggedInUserId(new SCMServerUtil.ServerAccessToken(SDIServerJobUtil.getAccessToken()));
		}
		catch (Exception pE) {
			return new Result(102, null);
		}
	}
	
	/**
	 * Results are 201 when the shop is disabled, the server's own status when the lookup fails,
	 * 202 when the id cannot be stored, and 101 with the user id on success.
	 */
	public Result updateLoggedInUserId(final SCMServerUtil.ServerAccessToken pServerAccessToken) throws Exception {
		
		// return error if not shop
		if(SDIShopHelper.isShopEnabled() == false) {
			return new Result(201, null);
		}

		// throw if logged in user email is null
		final String loggedInUserEmail = mApplicationModel.getLoggedInUserEmail();
		if(loggedInUserEmail == null) {
			throw new IllegalStateException("no user email for currently logged in user");
		}

		// get user id
		final SCMGetUserIdJob.Result userIdByUserEmailResult = mServerLoginJobLauncher.getUserId(pServerAccessToken, loggedInUserEmail);
		if(userIdByUserEmailResult == null) {
			throw new IllegalStateException("invalid user id result");
		}

		// return error if error
		if(userIdByUserEmailResult.isSuccess() == false) {
			return new Result(userIdByUserEmailResult.getStatus(), null);
		}

		// return error if cannot set logged in user id
		if(mApplicationModel.setLoggedInUserId(userIdByUserEmailResult.getUserId(), loggedInUserEmail) == false) {
			return new Result(202, null);
		}

		return new Result(101, userIdByUserEmailResult.getUserId(), null);
	}
}
