/*
 * Supplies the shared request queue, server endpoints, JSON mapper, XML serializer and login and
 * playlist job launchers in two stages. Each service is first contributed, with priority 0, as a
 * JDHPrioritisedObject into a @Named("prioritised") set; a plain @Singleton provider then chooses
 * one entry from that set with JDHPrioritisedObject.getPrioritised and returns the bare object.
 * The Injected holder collects the sets lazily, and each plain provider clears the holder field it
 * used once it has chosen.
 */
package uk.co.braratra.commons.module;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.braranex.android.util.JDHPrioritisedObject;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import uk.co.braratra.commons.eo.server.locker.SCMGetUserLockerPageJob;
import uk.co.braratra.commons.eo.server.login.SCMGetUserExistsJob;
import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob;
import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;

@Module(
		injects = {SCMCoreModule.Injected.class, SCMServerLoginJobLauncher.class, SCMServerPlaylistJobLauncher.class,
				SCMGetUserIdJob.class, SCMGetUserExistsJob.class, SCMGetUserLockerPageJob.class, SCMAddPlaylistJob.class,
				SCMAddPlaylistTracksJob.class, SCMDeletePlaylistJob.class, SCMDeletePlaylistTrackJob.class, SCMGetPlaylistJob.class,
				SCMGetPlaylistsJob.class, SCMGetUserPlaylistsJob.class, SCMMovePlaylistTrackJob.class, SCMUpdatePlaylistDetailsJob.class,
				SCMUpdatePlaylistJob.class, SCMUpdatePlaylistTracksMinimalJob.class},
		staticInjections = SCMGetPlaylistJob.class,
		complete = false,
		library = true)
public final class SCMCoreModule {

	// Holder for every prioritised set; each field is Lazy, so a set is only built when its plain
	// provider calls get().
	static final class Injected {

		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<RequestQueue>>> mRequestQueues;
		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<SCMServerEndpoints>>> mServerEndpoints;
		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<ObjectMapper>>> mObjectMapper;
		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<SCMServerLoginJobLauncher>>> mServerLoginJobLauncher;
		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>>> mServerPlaylistJobLauncher;
		@Inject
		@Named("prioritised")
		Lazy<Set<JDHPrioritisedObject<Serializer>>> mSerializer;
	}

	@Provides
	@Singleton
	public Injected provideInjected(@InjectApplicationContext Context context) {
		// The holder is filled through JDHInjectUtil with the application context rather than by
		// constructor injection, and as a singleton only one holder exists per graph.
		final Injected injected = new Injected();
		JDHInjectUtil.inject(context, injected);
		return injected;
	}

	// Type.SET makes this method add one element to the named set rather than bind RequestQueue
	// directly, so other set contributions sit beside it.
	@Provides(type = Provides.Type.SET)
	@Singleton
	@Named("prioritised")
	public JDHPrioritisedObject<RequestQueue> provideNamedRequestQueue(@InjectApplicationContext Context context) {
		// Volley.newRequestQueue builds the queue and starts it.
		return new JDHPrioritisedObject<>(0, Volley.newRequestQueue(context));
	}

	@Provides(type = Provides.Type.SET)
	@Named("prioritised")
	@Singleton
	public JDHPrioritisedObject<SCMServerEndpoints> provideNamedServerEndpoints(@InjectApplicationContext Context context) {
		return new JDHPrioritisedObject<>(0, new SCMServerEndpointsImpl(context));
	}

	@Provides
	@Singleton
	public SCMServerEndpoints provideServerEndpoints(Injected injected) {
		// The chosen entry depends on priorities inside the set; with only this module's entry,
		// the priority-0 implementation is the one returned.
		final SCMServerEndpoints result = JDHPrioritisedObject.getPrioritised(injected.mServerEndpoints.get());
		// Clearing the field drops the Lazy once it has been used; this relies on @Singleton
		// running the provider once, since a second run would read the field as null.
		injected.mServerEndpoints = null;
		return result;
	}

	@Provides(type = Provides.Type.SET)
	@Named("prioritised")
	@Singleton
	public JDHPrioritisedObject<ObjectMapper> provideNamedObjectMapper() {
		final ObjectMapper objectMapper = new ObjectMapper();
		// Turning this off makes deserialization ignore JSON properties the target class lacks
		// instead of throwing.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return new JDHPrioritisedObject<>(0, objectMapper);
	}

	@Provides
	@Singleton
	public ObjectMapper provideObjectMapper(Injected injected) {
		final ObjectMapper result = JDHPrioritisedObject.getPrioritised(injected.mObjectMapper.get());
		// Same one-time read and clear as the other plain providers.
		injected.mObjectMapper = null;
		return result;
	}

	@Provides(type = Provides.Type.SET)
	@Named("prioritised")
	@Singleton
	public JDHPrioritisedObject<SCMServerPlaylistJobLauncher> provideNamedPlaylistJobLauncher(@InjectApplicationContext Context context) {
		// The launcher's constructor injects itself, so creating this entry pulls the queue,
		// mapper, serializer and providers from the graph.
		return new JDHPrioritisedObject<>(
				0,
				new SCMServerPlaylistJobLauncher(context));
	}


	@Provides
	@Singleton
	public SCMServerPlaylistJobLauncher providePlaylistJobLauncher(Injected injected) {
		// Chooses the launcher entry, then drops the Lazy reference.
		final SCMServerPlaylistJobLauncher result = JDHPrioritisedObject.getPrioritised(injected.mServerPlaylistJobLauncher.get());
		injected.mServerPlaylistJobLauncher = null;
		return result;
	}

	@Provides(type = Provides.Type.SET)
	@Singleton
	@Named("prioritised")
	public JDHPrioritisedObject<SCMServerLoginJobLauncher> provideNamedLoginJobLauncher(@InjectApplicationContext Context context) {
		// Built the same way as the playlist launcher, with priority 0.
		return new JDHPrioritisedObject<>(
				0,
				new SCMServerLoginJobLauncher(context));
	}

	@Provides
	@Singleton
	public SCMServerLoginJobLauncher provideLoginJobLauncher(Injected injected) {
		final SCMServerLoginJobLauncher result =  JDHPrioritisedObject.getPrioritised(injected.mServerLoginJobLauncher.get());
		injected.mServerLoginJobLauncher = null;
		return result;
	}

	@Provides(type = Provides.Type.SET)
	@Named("prioritised")
	@Singleton
	public JDHPrioritisedObject<Serializer> provideNamedSerializer() {
		// Persister is Simple XML's standard Serializer implementation, used here as the default
		// entry.
		return new JDHPrioritisedObject<>(0, new Persister());
	}

	@Provides
	@Singleton
	public Serializer provideSerializer(Injected injected) {
		final Serializer result = JDHPrioritisedObject.getPrioritised(injected.mSerializer.get());
		injected.mSerializer = null;
		return result;
	}

	@Provides
	@Singleton
	public RequestQueue provideRequestQueue(Injected injected) {
		// The queue other classes inject is this chosen one, so all of them share a single queue.
		final RequestQueue result = JDHPrioritisedObject.getPrioritised(injected.mRequestQueues.get());
		injected.mRequestQueues = null;
		return result;
	}
}
