package com.android.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Volley helpers the app adds: a bitmap memory cache for the ImageLoader, and a blocking request
 * that hands back the raw network response, the decoded body and the cache entry together.
 */
public class VolleyUtil {

    /**
     * Blocks the calling thread until the request completes; volley errors (including error
     * statuses) arrive as an ExecutionException whose cause is the VolleyError.
     */
    public static CacheEntryResponse<String> executeRequest(CacheEntryRequestParams params) throws InterruptedException, ExecutionException {
        final RequestFuture<CacheEntryResponse<String>> future = RequestFuture.newFuture();
        final CacheEntryRequest request = new CacheEntryRequest(params, future);
        future.setRequest(request);
        params.requestQueue.add(request);
        return future.get();
    }

    /**
     * Memory cache of decoded bitmaps, sized in bytes.
     */
    public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        public BitmapLruCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * What to send: queue, method and url, plus optional headers, body and body content type.
     */
    public static class CacheEntryRequestParams {
        final RequestQueue requestQueue;
        final int method;
        final String url;
        final Map<String, String> headers = new HashMap<>();
        String contentType;
        byte[] body;

        public CacheEntryRequestParams(RequestQueue requestQueue, int method, String url) {
            this.requestQueue = requestQueue;
            this.method = method;
            this.url = url;
        }

        /** Sets the content type of the body. */
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /** Sets the body. */
        public void setBody(byte[] body) {
            this.body = body;
        }

        /** Adds a request header. */
        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    /**
     * The network response, its cache entry (null where the response may not be cached) and the
     * decoded body.
     */
    public static class CacheEntryResponse<T> {
        private final NetworkResponse networkResponse;
        private final T result;
        private final Cache.Entry cacheEntry;

        public CacheEntryResponse(NetworkResponse networkResponse, T result, Cache.Entry cacheEntry) {
            this.networkResponse = networkResponse;
            this.result = result;
            this.cacheEntry = cacheEntry;
        }

        public NetworkResponse getNetworkResponse() {
            return networkResponse;
        }

        public Cache.Entry getCacheEntry() {
            return cacheEntry;
        }

        public T getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "CacheEntryResponse{status=" + (networkResponse == null ? "none" : networkResponse.statusCode) + ", body=" + result + "}";
        }
    }

    private static class CacheEntryRequest extends Request<CacheEntryResponse<String>> {
        private final CacheEntryRequestParams params;
        private final Response.Listener<CacheEntryResponse<String>> listener;

        CacheEntryRequest(CacheEntryRequestParams params, RequestFuture<CacheEntryResponse<String>> future) {
            super(params.method, params.url, future);
            this.params = params;
            this.listener = future;
            // only reads are kept, so a later change to the same url never gets an earlier answer
            setShouldCache(params.method == Method.GET);
        }

        /** Kept under the url alone. */
        @Override
        public String getCacheKey() {
            return getUrl();
        }

        @Override
        public Map<String, String> getHeaders() {
            return params.headers;
        }

        @Override
        public String getBodyContentType() {
            return params.contentType != null ? params.contentType : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return params.body != null ? params.body : super.getBody();
        }

        @Override
        protected Response<CacheEntryResponse<String>> parseNetworkResponse(NetworkResponse response) {
            String body;
            try {
                body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                body = new String(response.data);
            }
            final Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(new CacheEntryResponse<>(response, body, entry), entry);
        }

        @Override
        protected void deliverResponse(CacheEntryResponse<String> response) {
            listener.onResponse(response);
        }
    }
}
