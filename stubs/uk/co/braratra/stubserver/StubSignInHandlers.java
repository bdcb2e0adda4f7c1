/*
 * Stand-in for the store API's user lookup (part of sign-in): finds a user id by email address,
 * answering in the XML the login jobs read. Tokens come from StubStoreData#signIn.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

final class StubSignInHandlers implements StubStoreServer.HandlerGroup {

	@Override
	public void register(final StubStoreServer server) {
		// GET ?emailAddress=..., signed by the consumer (and the user's token when one is sent)
		server.route("GET", "/user/lookup", request -> {
			request.signedBy();
			final JsonNode user = server.data().userByEmail(request.param("emailAddress"));
			final String users = user == null ? "<users/>" : "<users><user id=\"" + user.path("id").asLong() + "\"/></users>";
			return StubStoreServer.Response.xml("<response status=\"ok\">" + users + "</response>");
		});
	}
}
