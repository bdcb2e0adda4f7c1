/*
 * Subscribes an email address to a shop's newsletter. The shop id from the job arguments selects a
 * mailing-list id, which is serialized with the email into a JSON body and posted to the
 * newsletter endpoint. The JSON reply is then mapped onto Response. runJob reads "email" and
 * "shop_id" from the bundle. Both an unknown shop and any exception, which handleError prints,
 * yield a null result.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDISignUpToNewsletterJob extends JDHDaggerBackgroundJob<SDISignUpToNewsletterJob.Response> {

    /** The mailing-list service's answer to a subscription: the address and its ids on the list. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        @JsonProperty("email")
        public String email;
        @JsonProperty("euid")
        public String euid;
        @JsonProperty("leid")
        public String leid;
    }


    /**
     * Used both to write the request body and to read the reply.
     */
    @Inject
    ObjectMapper mMapper;

    public SDISignUpToNewsletterJob(Context context) {
        super(context);
    }

    @Override
    public Response runJob(@Nullable Bundle params, @Nullable JSAStoppableProcess process) throws Exception {
        final String email = params.getString("email");
        final String shopId = params.getString("shop_id");

        return subscribeToNewsletter(mMapper, shopId, email);
    }

    @Override
    public Response handleError(@Nullable Bundle params, @NonNull Exception e, @Nullable JSAStoppableProcess process) {
        e.printStackTrace();
        return null;
    }

    /**
     * Returns null without any network call when the shop id has no list; otherwise it sends one
     * POST and parses the reply as Response, letting IOExceptions propagate to the caller.
     */
    public static Response subscribeToNewsletter(ObjectMapper mapper, String shopId, String emailAddress) throws IOException
    {
        // Map shop ID to list ID
        String listId = null;
        // Only the shop ids listed here can be subscribed; any other id leaves listId null and
        // ends the call below.
        switch(shopId) {
            case "34":
                listId = "eba600562d";
                break;
            case "265":
                listId = "f315bd8af2";
                break;
            case "480":
                listId = "f3d2682233";
                break;
            case "1064":
                listId = "3144e7ed66";
                break;
            case "820":
                listId = "a9268c9025";
                break;
            case "826":
                listId = "4a5fa4a313";
                break;
            case "827":
                listId = "06574130bc";
                break;
            case "1069":
                listId = "94b470c95a";
                break;
            case "1102":
                listId = "723397";
                break;
        }

        if(listId == null)
        {
            return null;
        }

        // Setup request parameters
        HttpPost post = SDIServerUtil.createPost(SDIRuntimeConfig.getNewsletterUrl("https://us2.api.mailchimp.com/2.0/lists/subscribe.php"), true, true);
        NewsLetterBody newsLetterBody = new NewsLetterBody(listId, emailAddress);

        // Because of the JsonProperty names, the body takes the form {"a": api key, "b": list id,
        // "email": {"a": address}}, not the Java field names.
        post.setEntity(new StringEntity(mapper.writeValueAsString(newsLetterBody)));

        // Execute request
        HttpClient client = SDIServerUtil.getHttpClient();
        HttpResponse response = client.execute(post);

        // The reply body is parsed whatever the HTTP status; unknown properties are ignored
        // through JsonIgnoreProperties on Response.
        return mapper.readValue(response.getEntity().getContent(), Response.class);
    }

    /**
     * Request payload; the constructor fills the key itself, so callers supply only the list id
     * and address.
     */
    public static class NewsLetterBody {
        @JsonProperty("a")
        String apiKey;
        @JsonProperty("b")
        String listId;

        @JsonProperty("email")
        NewsLetterEmail email;

        public NewsLetterBody(String listId, String emailAddress) {
            this.apiKey = "YOUR_MAILCHIMP_API_KEY";
            this.listId = listId;
            this.email = new NewsLetterEmail(emailAddress);
        }
    }

    /**
     * Wraps the address in its own object so it nests under "email" in the request.
     */
    public static class NewsLetterEmail
    {
        @JsonProperty("a")
        String email;

        public NewsLetterEmail(String emailAddress) {
            this.email = emailAddress;
        }

    }
}
