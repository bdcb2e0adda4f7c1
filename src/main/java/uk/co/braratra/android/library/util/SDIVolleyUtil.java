/*
 * Builds and starts a Volley request queue. Responses are cached on disk in a "volley" folder of
 * the app's cache directory, wrapped in SDIVolleyCache. The network wraps BasicNetwork in
 * ManualProxyNetwork over an HTTP stack chosen by the platform level.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ManualProxyNetwork;

import java.io.File;

import uk.co.braratra.android.library.imageloader.SDIVolleyCache;

public class SDIVolleyUtil {
    public static RequestQueue createRequestQueue(Context context) {
        DiskBasedCache volleyDiskCache = new DiskBasedCache(new File(context.getCacheDir(), "volley"));
        SDIVolleyCache sdiVolleyCache = new SDIVolleyCache(context, volleyDiskCache);

        // The user agent becomes the package name, a slash and the version code, such as
        // "app.name/42". It stays "volley/0" if the package lookup fails.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }

        return createRequestQueue(sdiVolleyCache, userAgent);
    }

    public static RequestQueue createRequestQueue(Cache cache, String userAgent) {
        HttpStack stack;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The user agent is passed only to the Apache client branch; this HurlStack is created
            // without it.
            stack = new HurlStack();
        } else {
            // older platforms use the Apache client with the given user agent
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        Network network = new ManualProxyNetwork(new BasicNetwork(stack));

        RequestQueue queue = new RequestQueue(cache, network);
        // The queue is started before it is returned, so callers can add requests straight away.
        queue.start();

        return queue;
    }
}
