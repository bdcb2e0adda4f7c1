/*
 * Builds push-notification tags for the logged-in user, shop, promotions, consumer key, brand name
 * and recent activity, then registers them with an Azure notification hub under a Google Cloud
 * Messaging id. A new GCM id is requested only when none is stored or re-registration is forced.
 * Each tag is a set of key:value pairs sorted by key and joined with "::", capped at 120
 * characters, and in testing mode each tag also gets a copy with test:true added. The joined tag
 * list is stored with the hub registration, so a later run with identical tags skips the hub
 * unless retagging is forced.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIPushModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;

public class SDIUpdatePushNotificationTagsJob extends JDHDaggerBackgroundJob<SDIUpdatePushNotificationTagsJob.Result> {

	/**
	 * sanitizeTag matches this against one character at a time, and any character that does not
	 * match is dropped.
	 */
	private static final Pattern tagPattern = Pattern.compile("[a-zA-Z0-9:-_@]");
	
	/** How a registration ended: 1 registered, 2 tags unchanged, 3 push service failed, 4 hub failed, 5 error. */
	public static class Result {
		private final int mStatus;
		/**
		 * Every Result built in this class passes null here.
		 */
		private final Exception mException;

		public Result(final int status, final Exception exception) {
			mStatus = status;
			mException = exception;
		}

		public int getStatus() {
			return mStatus;
		}
	}

	/**
	 * collectTags uses this to look up the user id when the model has none stored.
	 */
	@Inject SDIApplicationJobLauncher mAppJobLauncher;
	@Inject SDIApplicationModel mModel;
	@Inject SDIUiApplicationModel mUiModel;

	public SDIUpdatePushNotificationTagsJob(final Context context) {
		super(context);
	}

	// keeps only the characters matching the tag pattern, at most 25 of them
	private static String sanitizeTag(final String pTag) {
		final StringBuilder ret = new StringBuilder();
		// The 25 limit counts kept characters, not input characters, so a 30-letter value keeps
		// its first 25 letters.
		for(int i = 0; i < pTag.length() && ret.length() < 25; i++) {
			// Each character is tested as a one-character string, so matches() checks that single
			// character against the pattern.
			final String currentCharText = pTag.substring(i, i + 1);
			if(tagPattern.matcher(currentCharText).matches()) {
				ret.append(currentCharText);
			}
		}
		return ret.toString();
	}

	/**
	 * The TreeMap copy sorts keys, so the same info always gives the same tag whatever the input
	 * map's order, and "type" overwrites any caller-supplied type key. For example, name "shop"
	 * with shop_id "ab12" gives "shop_id:ab12::type:shop".
	 */
	public static String buildTag(final String pTagName, final Map<String, Object> pTagInfo) {
		if(pTagName == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		final Map<String, Object> tagInfoMap = pTagInfo != null ? new TreeMap<>(pTagInfo) : new TreeMap<String, Object>();
		tagInfoMap.put("type", pTagName);
		final StringBuilder ret = new StringBuilder();
		for(Map.Entry<String, Object> currentKeyValuePair : tagInfoMap.entrySet()) {
			final String currentKey = currentKeyValuePair.getKey();
			final Object currentValue = currentKeyValuePair.getValue();
			if(currentKey == null) {
				throw new IllegalArgumentException("invalid null key in key/value pair");
			}
			if(currentKey.length() == 0) {
				throw new IllegalArgumentException("invalid empty key in key/value pair");
			}
			// Null values are rejected rather than skipped, so callers must supply a value for
			// every key.
			if(currentValue == null) {
				throw new IllegalArgumentException("invalid null value in key/value pair");
			}
			if(ret.length() != 0) {
				ret.append("::");
			}
			ret.append(currentKey).append(":");
			// Only String values are sanitized; other values use toString, giving pairs such as
			// user_id:42 or test:true.
			if(currentValue instanceof String) {
				ret.append(sanitizeTag((String) currentValue));
			}
			else {
				ret.append(currentValue.toString());
			}
		}
		final String tag = ret.toString();
		// The cut is made after joining, so a tag longer than 120 characters can end partway
		// through a pair.
		return tag.length() <= 120 ? tag : tag.substring(0, 120);
	}

	/**
	 * Takes alternating key/value arguments. An odd count or a non-String key throws, and a
	 * repeated key keeps its last value. For example, ("active", "active", true) gives
	 * "active:true::type:active".
	 */
	public static String buildTag(final String pTagName, final Object... pTagInfo) {
		if(pTagInfo == null || pTagInfo.length % 2 != 0) {
			throw new IllegalArgumentException("pairs invalid: " + Arrays.toString(pTagInfo));
		}
		final Map<String, Object> tagInfo = new HashMap<String, Object>();
		for(int i = 0; i < pTagInfo.length; i += 2) {
			final Object currentKey = pTagInfo[i];
			if(!(currentKey instanceof String)) {
				throw new IllegalArgumentException("key invalid: " + currentKey);
			}
			tagInfo.put((String) currentKey, pTagInfo[i + 1]);
		}
		return buildTag(pTagName, tagInfo);
	}
	
	/**
	 * Adds tags in this order: user, shop, promotion, consumer key, brand and activity. Each
	 * contributes one tag, or two in testing mode, and the user tag may be absent.
	 */
	private static List<String> collectTags(final Context pContext, 
											final SDIApplicationModel pApplicationModel, 
											final SDIUiApplicationModel pUiApplicationModel, 
											final SDIApplicationJobLauncher pJobLauncher, 
											final boolean pIsTesting) {
		final SDIPreferencesModel preferencesModel = pUiApplicationModel.getPreferencesModel();
		final List<String> ret = new ArrayList<String>();

		// logged in user
		ret.addAll(loggedInUserTags(pJobLauncher, pIsTesting, pApplicationModel.getLoggedInUserId(-1)));

		// shop
		ret.addAll(buildTagList(pIsTesting, "shop", "shop_id", preferencesModel.getShopId()));

		// promotion
		if(preferencesModel.isPromotionsEnabled() == true) {
			// With no pairs, this tag is just "type:promotion".
			ret.addAll(buildTagList(pIsTesting, "promotion"));
		}

		// consumer key
		ret.addAll(buildTagList(pIsTesting, "consumer_key", "key", SDIServerJobUtil.getConsumerConfig().getKey()));

		// brand name
		ret.addAll(buildTagList(pIsTesting, "brand", "name", pContext.getString(R.string.branding_app_storename)));
		
		// active
		final Calendar lastTimeActive = preferencesModel.getLastActiveDate();
		final Calendar now = Calendar.getInstance();
		// Moves the cutoff back twelve months. A user last active eleven months ago is active, one
		// last active thirteen months ago is not, and no stored date gives false.
		now.add(Calendar.MONTH, -12);
		final boolean activeStatus = lastTimeActive != null && lastTimeActive.after(now);
		ret.addAll(buildTagList(pIsTesting, "active", "active", activeStatus));
		
		return ret;
	}
	
	private static List<String> loggedInUserTags(final SDIApplicationJobLauncher pAppJobLauncher, final boolean pIsTesting, final long pLoggedInUserId) {
		final List<String> ret = new ArrayList<String>();
		final Map<String, Object> userIdParams = userIdParams(pAppJobLauncher, pLoggedInUserId);
		if(userIdParams == null) {
			// An empty list here means no logged_in_user tag is sent.
			return ret;
		}
		ret.addAll(buildTagList(pIsTesting, "logged_in_user", userIdParams));
		return ret;
	}

	public static List<String> buildTagList(final boolean pIsTesting, final String pTagName, final Map<String, Object> pTagInfo) {
		final List<String> ret = new ArrayList<String>(2);
		ret.add(buildTag(pTagName, pTagInfo));
		if(!pIsTesting) {
			return ret;
		}
		// Copies into a new map so that adding the test pair does not change the caller's map.
		final Map<String, Object> tagInfoMap = new HashMap<String, Object>(pTagInfo);
		tagInfoMap.put("test", true);
		ret.add(buildTag(pTagName, tagInfoMap));
		return ret;
	}

	public static List<String> buildTagList(final boolean pIncludeTesting, final String pTagName, final Object... pTagInfo) {
		final List<String> ret = new ArrayList<String>(2);
		ret.add(buildTag(pTagName, pTagInfo));
		if(!pIncludeTesting) {
			return ret;
		}
		// Appends the pair test/true. For example, ("shop", "shop_id", "ab") also yields
		// "shop_id:ab::test:true::type:shop", since keys stay sorted.
		final Object[] testPairs = JSAArrayUtil.concatArrays(pTagInfo, new Object[] { "test", true }, Object.class);
		ret.add(buildTag(pTagName, testPairs));
		return ret;
	}
	
	/**
	 * Returns null when the shop is disabled, when the lookup does not return 101, or when it
	 * throws. Otherwise it returns a map with the single key user_id.
	 */
	private static Map<String, Object> userIdParams(final SDIApplicationJobLauncher pAppJobLauncher, long pLoggedInUserId) {
		if(!SDIShopHelper.isShopEnabled()) {
			return null;
		}

		if(pLoggedInUserId == -1) {
			try {
				final SDIUpdateLoggedInUserIdJob.Result getLoggedInUserIdResult = pAppJobLauncher.updateLoggedInUserId();
				if(getLoggedInUserIdResult.getStatus() != 101) {
					return null;
				}
				pLoggedInUserId = getLoggedInUserIdResult.getUserId();
			}
			catch(Exception e) {
				JSALogUtil.logError("error retrieving user id", e);
				return null;
			}
		}

		final Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("user_id", pLoggedInUserId);
		return ret;
	}
	
	private Result registerTags(final Context context, final boolean pForceReRegister, final boolean pForceRetagging) {

		if(context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		// check logging status
		final boolean isTestBuild = SDIApplication.isLoggingEnabled();
		if(isTestBuild == true) {
			JSALogUtil.logDebug("updating push notification tags", "push notifications");
		}

		// get previous registration from uimodel
		final SDIPushModel pushModel = mUiModel.getPushModel();
		SDIPushModel.PushNotificationRegistration lastRegistrationData = pushModel.getRegistration();
		if(lastRegistrationData == null) {
			throw new IllegalArgumentException("registration cannot be null");
		}

		// maybe reregister with gcm
		String gcmRegistrationId = lastRegistrationData.getGcmRegistrationId();
		// The new id is saved before the hub call, so it is kept even if the hub registration
		// fails.
		if(gcmRegistrationId == null || pForceReRegister == true) {
			try {
				final Context appContext = SDIApplication.getInstance().getApplicationContext();
				gcmRegistrationId = GoogleCloudMessaging.getInstance(appContext).register("YOUR_GCM_SENDER_ID");
				if(gcmRegistrationId == null) {
					throw new IOException("returned gcm registration id null");
				}
				pushModel.setGcmRegistrationId(gcmRegistrationId);

				if(isTestBuild == true) {
					JSALogUtil.logDebug("device registered with google cloud messaging", "push notifications");
				}
			}
			catch(IOException e) {
				JSALogUtil.logError("error registering with gcm", e);
				// Status 3 returns without contacting the hub.
				return new Result(3, null);
			}
		}
		
		// reregister with azure
		final List<String> tags = collectTags(context, mModel, mUiModel, mAppJobLauncher, SDIApplication.isTrialActive());
		// The same joined string is stored with the registration, so the next run compares like
		// with like.
		final String tagString = JSAArrayUtil.joinCollection(tags, ", ");

		// ignore if tags unchanged and not forcing retagging
		if(tagString.equals(lastRegistrationData.getTags()) && pForceRetagging == false) {
			if(isTestBuild == true) {
				JSALogUtil.logDebug("tag unchanged, reregistration ignored: " + tagString, "push notifications");
			}
			return new Result(2, null);
		}

		try {
			final NotificationHub notificationHub = new NotificationHub("YOUR_NOTIFICATION_HUB_NAME", "Endpoint=sb://notificationhub-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY", context);

			// The hub registration result and the tag string are stored together. After a failure
			// neither is updated, so the next run sees changed tags and tries again.
			pushModel.setRegistration(notificationHub.register(gcmRegistrationId, JSAArrayUtil.toTypedArray(tags, String.class)), tagString);

			if(isTestBuild == true) {
				JSALogUtil.logDebug("tags registered with azure: " + tagString, "push notifications");
			}
		}
		catch (Exception e) {
			JSALogUtil.logError("error registering with azure", e);
			return new Result(4, null);
		}
		return new Result(1, null);
	}
	
	@Override
	public Result handleError(@Nullable Bundle pData, @NonNull Exception pError, @Nullable JSAStoppableProcess pStoppable) {
		// This flag gates only the error log; the debug toast is shown either way.
		final boolean isTestBuild = SDIApplication.isAppReady();
		JSAShowDebugToastRunnable.showToast(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		if(isTestBuild == true) {
			JSALogUtil.logError("error in " + getClass().getSimpleName(), pError);
		}
		return new Result(5, null);
	}

	@Override
	public Result runJob(@Nullable Bundle bundle, @Nullable JSAStoppableProcess stoppable) throws Exception{
		// No force flags are passed, so an unchanged tag set ends with status 2.
		return registerTags(getContext(), false, false);
	}
}
