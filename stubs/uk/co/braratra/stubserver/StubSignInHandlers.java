/*
 * Stand-in for the store API's sign-in: the user's access token for their email and password
 * (OAuth xAuth, from StubStoreData#signIn), and the user lookup that finds a user id by email
 * address, answering in the XML the login code reads.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

final class StubSignInHandlers implements StubStoreServer.HandlerGroup {

	@Override
	public void register(final StubStoreServer server) {
		// POST form x_auth_mode=client_auth, x_auth_username (the email), x_auth_password; signed by
		// the consumer: the user's access token and its secret, or the store's error
		server.route("POST", "/oauth/accesstoken", request -> {
			request.signedBy();
			final JsonNode user = "client_auth".equals(request.param("x_auth_mode"))
					? server.data().signIn(request.param("x_auth_username"), request.param("x_auth_password")) : null;
			if (user == null) {
				return StubStoreServer.Response.xml("<response status=\"error\" version=\"1.2\"><error code=\"2001\"><errorMessage>"
						+ "Incorrect email address or password</errorMessage></error></response>");
			}
			return StubStoreServer.Response.xml("<response status=\"ok\" version=\"1.2\"><accessToken><token>"
					+ StubCatalogueHandlers.esc(user.path("token").asText()) + "</token><tokenSecret>"
					+ StubCatalogueHandlers.esc(user.path("tokenSecret").asText()) + "</tokenSecret></accessToken></response>");
		});

		// GET ?emailAddress=..., signed by the consumer (and the user's token when one is sent)
		server.route("GET", "/user/lookup", request -> {
			request.signedBy();
			final JsonNode user = server.data().userByEmail(request.param("emailAddress"));
			final String users = user == null ? "<users/>" : "<users><user id=\"" + user.path("id").asLong() + "\"/></users>";
			return StubStoreServer.Response.xml("<response status=\"ok\">" + users + "</response>");
		});
	}
}
