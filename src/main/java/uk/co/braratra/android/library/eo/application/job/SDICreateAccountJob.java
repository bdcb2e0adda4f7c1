/*
 * Registers a new store account over HTTP and reports how it went as a numeric status in Result.
 * createAccount fetches a server timestamp and a nonce and signs the request parameters with the
 * consumer secret. It puts the oauth_ values in the Authorization header and sends only the email,
 * password and optional shop id as the form body. It checks the stoppable process before starting,
 * before sending and after the response headers arrive. It then reads the XML reply, maps any
 * failure text to a status, and can sign the address up to the newsletter. As a job,
 * buildArguments packs the inputs into a Bundle, and runJob unpacks it and calls createAccount
 * with the injected consumer, model and mapper.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDIMD1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

final public class SDICreateAccountJob extends JDHDaggerBackgroundJob<SDICreateAccountJob.Result> {
    /** A result code (see createAccount) and, where one was caught, the exception. */
    public static class Result {
        private final int mStatus;
        private final Exception mException;

        public Result(final int status, final Exception exception) {
            mStatus = status;
            mException = exception;
        }

        /**
         * Only 101 counts as success. The other codes createAccount returns are 102 (stopped, also
         * used by handleError), 201 to 204 (the server refused) and 205 (an exception was thrown).
         */
        public boolean isSuccess() {
            return mStatus == 101;
        }

        public int getStatus() {
            return mStatus;
        }

        public Exception getError() {
            return mException;
        }
    }


    /**
     * The three injected fields are read only by runJob, so injection must have filled them before
     * the job runs.
     */
    @Inject
    SCMServerUtil.OauthConsumer mConsumer;
    @Inject
    ObjectMapper mMapper;
    @Inject
    SDIApplicationModel mModel;

    /**
     * Returns a Result instead of throwing: anything thrown inside the try ends as 205. A null
     * email or password also ends as 205, because URLEncoder.encode throws on null.
     */
    public static Result createAccount(JSAStoppableProcess stoppableProcess, String email, String password, boolean subscribeToNewsletter, SCMServerUtil.OauthConsumer oauthConsumer, SDIApplicationModel applicationModel, ObjectMapper objectMapper) {
        if (stoppableProcess.isStopped()) {
            return new Result(102, null);
        }
        try {
            String encodedUrl = SDIConstants.CREATE_ACCOUNT_URL;
            String timestamp = SDIOauthHelper.getServerTimestamp(SDIServerUtil.getHttpClient(), oauthConsumer.getCredentials());
            String nonce = SDIOauthHelper.createNonce();
            HttpClient httpClient = SDIServerUtil.getHttpClient();
            // The timestamp comes from the server rather than the device clock, so a wrong phone
            // clock doesn't shift the signed oauth_timestamp.
            HttpPost request = SDIServerUtil.createHttpPost(encodedUrl, true, true);
            // The pairs are added in ascending name order, from emailAddress through the oauth_
            // names to password and shopid, and the string built below keeps that order for the
            // signature base string.
            List<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("emailAddress", email));
            postParameters.add(new BasicNameValuePair("oauth_consumer_key", oauthConsumer != null ? oauthConsumer.getCredentials().getFirst() : ""));
            postParameters.add(new BasicNameValuePair("oauth_nonce", nonce));
            postParameters.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
            postParameters.add(new BasicNameValuePair("oauth_timestamp", timestamp));
            postParameters.add(new BasicNameValuePair("oauth_version", "1.0"));
            postParameters.add(new BasicNameValuePair("password", password));
            // The shop id is the one SDIDetermineCountryCodeJob stores in the settings. When it is
            // null or empty, shopid is left out of both the signed string and the body.
            String shopId = applicationModel.getSettings().getShopId();
            if (shopId != null && shopId.length() != 0) {
                postParameters.add(new BasicNameValuePair("shopid", shopId));
            }
            StringBuffer sb = new StringBuffer();
            for (NameValuePair nvp : postParameters) {
                // Every pair has a distinct name, so only the first pair is at index 0 and gets no
                // leading "&".
                if (postParameters.indexOf(nvp) != 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
            }
            String baseString = SDIOauthHelper.createSignatureBaseString("POST", encodedUrl, sb.toString());
            // The signing key is the percent-encoded consumer secret followed by "&" with nothing
            // after it. With no consumer, the key is just "&".
            String signature = SDIMD1HashCalculator.calculateSignature(baseString, Uri.encode(oauthConsumer != null ? oauthConsumer.getCredentials().getSecond() : "") + "&");
            StringBuffer oauthHeader = new StringBuffer();
            oauthHeader.append("oauth_version=\"1.0\"");
            oauthHeader.append(",");
            oauthHeader.append("oauth_nonce=\"" + URLEncoder.encode(nonce, "UTF-8") + "\"");
            oauthHeader.append(",");
            oauthHeader.append("oauth_timestamp=\"" + URLEncoder.encode(timestamp, "UTF-8") + "\"");
            oauthHeader.append(",");
            oauthHeader.append("oauth_signature_method=\"" + URLEncoder.encode("HMAC-SHA1", "UTF-8") + "\"");
            oauthHeader.append(",");
            oauthHeader.append("oauth_consumer_key=\"" + URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getCredentials().getFirst() : "", "UTF-8") + "\"");
            oauthHeader.append(",");
            oauthHeader.append("oauth_signature=\"" + URLEncoder.encode(signature, "UTF-8") + "\"");
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            request.addHeader("Authorization", "OAuth " + oauthHeader.toString());
            // The body repeats only the non-oauth pairs; the oauth_ values travel in the
            // Authorization header built above.
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("emailAddress", email));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            if (shopId != null && shopId.length() != 0) {
                nameValuePairs.add(new BasicNameValuePair("shopid", shopId));
            }
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // This is the last chance to stop before the network call. After this point a stop is
            // noticed only once the response headers have arrived.
            if (stoppableProcess.isStopped()) {
                return new Result(102, null);
            }
            HttpResponse httpResponse = httpClient.execute(request);
            InputStream is = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // The body is unzipped only when the server says it is gzip, compared
            // case-insensitively.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            if (stoppableProcess.isStopped()) {
                return new Result(102, null);
            }
            String responseString = SDIHelper.readStream(is);
            CreateAccountResponse response = SDIApplication.getSerializer().read(CreateAccountResponse.class, responseString);
            // A missing reply, a missing status attribute, or any status other than "ok" (in any
            // case) counts as failure.
            if (response == null || response.status == null || !response.status.toLowerCase(Locale.ENGLISH).equals("ok")) {
                boolean isInvalidEmail = responseString.toLowerCase(Locale.ENGLISH).indexOf("email is not valid") != -1;
                boolean isInvalidPassword = responseString.toLowerCase(Locale.ENGLISH).indexOf("password is not valid") != -1;
                boolean isUserExists = responseString.toLowerCase(Locale.ENGLISH).indexOf("user already exists") != -1;
                // The checks run in order and the last match wins. For example, a reply containing
                // both "email is not valid" and "user already exists" gives 203; a reply matching
                // none of the phrases stays 204.
                int result = 204;
                if (isInvalidEmail) {
                    result = 201;
                }
                if (isInvalidPassword) {
                    result = 202;
                }
                if (isUserExists) {
                    result = 203;
                }
                // Analytics are told only whether the failure was an existing user.
                SDIAnalyticsUtil.trackCreateAccountFailed(result == 203);
                return new Result(result, null);
            }
            SDIAnalyticsUtil.trackCreateAccountSucceeded();
            // The account already exists at this point, so a newsletter failure is only printed
            // and the result stays 101.
            if (subscribeToNewsletter) {
                try {
                    SDISignUpToNewsletterJob.subscribeToNewsletter(objectMapper, applicationModel.getSettings().getShopId(), email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new Result(101, null);
        } catch (Exception e2) {
            SDIAnalyticsUtil.trackException(e2);
            return new Result(205, null);
        }
    }

    /**
     * The keys must match the ones runJob reads.
     */
    public static Bundle buildArguments(String email, String password, boolean subscribeToNewsletter) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        args.putBoolean("newsletter", subscribeToNewsletter);
        return args;
    }

    public SDICreateAccountJob(Context context) {
        super(context);
    }

    /**
     * Logs only once the app is ready, and always returns status 102, the same code as a stop.
     */
    @Override
    public Result handleError(@Nullable Bundle args, @NonNull Exception exception, @Nullable JSAStoppableProcess stoppableProcess) {
        if (SDIApplication.isAppReady()) {
            JSALogUtil.logException("error in " + getClass().getSimpleName(), exception);
        }
        return new Result(102, null);
    }

    @Override
    public Result runJob(@Nullable Bundle args, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        // The Bundle is expected to come from buildArguments; a missing "newsletter" key reads as
        // false.
        return createAccount(stoppableProcess, args.getString("email"), args.getString("password"), args.getBoolean("newsletter"), this.mConsumer, this.mModel, this.mMapper);
    }

    /**
     * strict = false lets the reply carry other attributes and elements; only the status attribute
     * is read.
     */
    @Root(strict = false)
    private static class CreateAccountResponse {
        @Attribute
        private String status;
    }
}
