/*
 * Stand-in for the store's web API (sign-in, locker, playlists; catalogue and shop parts are added
 * as further handler groups), which can't be had here. A plain JDK HttpServer on 127.0.0.1 that
 * works on the data file it ships (stubs/store-data.json) and checks OAuth 1.0 signatures.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server core: HTTP, routing, OAuth checks and the data. Each area of the API is a
 * {@link HandlerGroup} in its own file that registers its routes in {@link #register}; add a new
 * area by writing a group and listing it in the constructor.
 */
public final class StubStoreServer {

	public static final ObjectMapper JSON = new ObjectMapper();

	/** One endpoint: answers a request, or throws {@link HttpError}. */
	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	/** A set of endpoints (one area of the API). */
	public interface HandlerGroup {
		void register(StubStoreServer server);
	}

	private final StubStoreData mData;
	private final List<Object[]> mRoutes = new ArrayList<>(); // {method, Pattern, names, Handler}
	private HttpServer mHttpServer;

	public StubStoreServer(final StubStoreData data) {
		mData = data;
		new StubSignInHandlers().register(this);
		new StubLockerHandlers().register(this);
		new StubPlaylistHandlers().register(this);
		new StubCatalogueHandlers().register(this);
		new StubShopHandlers().register(this);
		new StubPreviewHandlers().register(this);
		new StubDownloadHandlers().register(this);
	}

	public StubStoreData data() {
		return mData;
	}

	/** Adds a route; {@code pathTemplate} may hold {name} parts, read back with {@link Request#path(String)}. */
	public void route(final String method, final String pathTemplate, final Handler handler) {
		final List<String> names = new ArrayList<>();
		final Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pathTemplate);
		final StringBuffer regex = new StringBuffer();
		while (m.find()) {
			names.add(m.group(1));
			m.appendReplacement(regex, "([^/]+)");
		}
		m.appendTail(regex);
		mRoutes.add(new Object[]{method, Pattern.compile(regex.toString()), names, handler});
	}

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public StubStoreServer start(final int port) throws IOException {
		mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mHttpServer.createContext("/", this::dispatch);
		mHttpServer.start();
		return this;
	}

	public void stop() {
		mHttpServer.stop(0);
	}

	public int port() {
		return mHttpServer.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	private void dispatch(final HttpExchange exchange) throws IOException {
		Response response;
		try {
			response = answer(new Request(this, exchange));
		} catch (HttpError e) {
			response = e.mResponse;
		} catch (Exception e) {
			response = Response.text(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().putAll(response.mHeaders);
		exchange.sendResponseHeaders(response.mStatus, response.mBody.length == 0 ? -1 : response.mBody.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.mBody);
		}
	}

	@SuppressWarnings("unchecked")
	private Response answer(final Request request) throws Exception {
		for (final Object[] route : mRoutes) {
			final Matcher m = ((Pattern) route[1]).matcher(request.mPath);
			if (route[0].equals(request.mMethod) && m.matches()) {
				final List<String> names = (List<String>) route[2];
				for (int i = 0; i < names.size(); i++) {
					request.mPathParams.put(names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
				}
				// one request at a time against the data
				synchronized (mData) {
					return ((Handler) route[3]).handle(request);
				}
			}
		}
		return Response.text(404, "no route: " + request.mMethod + " " + request.mPath);
	}

	// ---------------------------------------------------------------- OAuth 1.0 (HMAC-SHA1)

	/** RFC 3986 percent-encoding, as OAuth 1.0 requires. */
	public static String encode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The signature a client must send for this method, URL (no query) and parameters. */
	public static String sign(final String method, final String url, final Map<String, String> params,
	                          final String consumerSecret, final String tokenSecret) {
		final List<String> pairs = new ArrayList<>();
		for (final Map.Entry<String, String> e : params.entrySet()) {
			if (!e.getKey().equals("oauth_signature")) {
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		Collections.sort(pairs);
		final String base = method + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		final String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- request and response

	public static final class Request {
		private final StubStoreServer mServer;
		private final HttpExchange mExchange;
		final String mMethod;
		final String mPath;
		final Map<String, String> mPathParams = new HashMap<>();
		/**
		 * Parameters are held by name in one map, so a name sent twice (in the query, the form or
		 * the header) keeps only its last value and is signed once, whereas OAuth 1.0 puts every
		 * occurrence into the signature base string.
		 */
		private final Map<String, String> mParams = new LinkedHashMap<>();
		private final byte[] mBody;

		Request(final StubStoreServer server, final HttpExchange exchange) throws IOException {
			mServer = server;
			mExchange = exchange;
			mMethod = exchange.getRequestMethod();
			mPath = exchange.getRequestURI().getRawPath();
			try (InputStream in = exchange.getRequestBody()) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				mBody = out.toByteArray();
			}
			parseForm(exchange.getRequestURI().getRawQuery());
			final String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(body());
			}
			final String auth = header("Authorization");
			if (auth != null && auth.startsWith("OAuth ")) {
				for (final String part : auth.substring(6).split(",")) {
					final String[] kv = part.trim().split("=", 2);
					if (kv.length == 2) {
						// Every Authorization pair goes into the parameters, realm included, so
						// realm ends up in the signature base string that sign builds, whereas
						// OAuth 1.0 leaves realm out of it.
						mParams.put(decode(kv[0]), decode(kv[1].replaceAll("^\"|\"$", "")));
					}
				}
			}
		}

		private void parseForm(final String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (final String pair : form.split("&")) {
				final String[] kv = pair.split("=", 2);
				mParams.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}

		private static String decode(final String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public String path(final String name) {
			return mPathParams.get(name);
		}

		/** A query, form or OAuth header parameter, or null. */
		public String param(final String name) {
			return mParams.get(name);
		}

		public int intParam(final String name, final int fallback) {
			final String value = param(name);
			return value == null ? fallback : Integer.parseInt(value);
		}

		public String header(final String name) {
			return mExchange.getRequestHeaders().getFirst(name);
		}

		public String body() {
			return new String(mBody, StandardCharsets.UTF_8);
		}

		public JsonNode json() throws IOException {
			return JSON.readTree(mBody);
		}

		/** Checks the consumer's signature (the token's too when one is sent); returns the user or null. */
		public JsonNode signedBy() {
			final JsonNode consumer = mServer.mData.consumer(param("oauth_consumer_key"));
			if (consumer == null || !"HMAC-SHA1".equals(param("oauth_signature_method")) || param("oauth_signature") == null) {
				throw new HttpError(Response.text(401, "consumer unknown or request not signed"));
			}
			// Only the timestamp is checked, within 600 seconds either way of the clock;
			// oauth_nonce is never looked at, so a replayed request inside that window is
			// accepted, whereas under OAuth 1.0 a server may refuse a nonce it has already seen
			// with the same timestamp.
			final String timestamp = param("oauth_timestamp");
			if (timestamp == null || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > 600) {
				throw new HttpError(Response.text(401, "timestamp refused"));
			}
			final JsonNode user = param("oauth_token") == null ? null : mServer.mData.userByToken(param("oauth_token"));
			if (param("oauth_token") != null && user == null) {
				throw new HttpError(Response.text(401, "token unknown"));
			}
			final String expected = sign(mMethod, mServer.baseUrl() + mPath, mParams,
					consumer.path("secret").asText(), user == null ? null : user.path("tokenSecret").asText());
			if (!expected.equals(param("oauth_signature"))) {
				throw new HttpError(Response.text(401, "signature invalid"));
			}
			return user;
		}

		/** As {@link #signedBy()}, but a user token is required. */
		public JsonNode user() {
			final JsonNode user = signedBy();
			if (user == null) {
				throw new HttpError(Response.text(401, "user token required"));
			}
			return user;
		}

		public String baseUrl() {
			return mServer.baseUrl();
		}
	}

	public static final class Response {
		final int mStatus;
		final byte[] mBody;
		final Map<String, List<String>> mHeaders = new HashMap<>();

		public Response(final int status, final String contentType, final String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		public Response(final int status, final String contentType, final byte[] body) {
			mStatus = status;
			mBody = body;
			if (contentType != null) {
				header("Content-Type", contentType);
			}
		}

		public static Response json(final Object body) {
			try {
				return new Response(200, "application/json; charset=utf-8", JSON.writeValueAsString(body));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public static Response xml(final String body) {
			return new Response(200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
		}

		public static Response text(final int status, final String body) {
			return new Response(status, "text/plain; charset=utf-8", body);
		}

		public static Response empty() {
			return new Response(200, null, "");
		}

		public Response header(final String name, final String value) {
			mHeaders.put(name, Collections.singletonList(value));
			return this;
		}
	}

	/** Thrown by a handler to answer with {@code response}. */
	public static final class HttpError extends RuntimeException {
		final Response mResponse;

		public HttpError(final Response response) {
			super(response.mStatus + "");
			mResponse = response;
		}
	}

	/** Runs the server by itself: {@code [port [data file]]}, default 8765 and stubs/store-data.json. */
	public static void main(final String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		final File file = new File(args.length > 1 ? args[1] : StubStoreData.DEFAULT_FILE);
		final StubStoreServer server = new StubStoreServer(StubStoreData.load(file)).start(port);
		System.out.println("store stand-in at " + server.baseUrl());
	}
}
