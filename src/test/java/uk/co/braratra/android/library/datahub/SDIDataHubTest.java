/*
 * Reads shop data through the injected SDIDataHub against the local store server and checks what
 * its Observables deliver. The result arrives on another thread, so fetch subscribes on the io
 * scheduler and waits with runUntil until a value is set. ids turns releases into a printable id
 * list so their order can be compared.
 */
package uk.co.braratra.android.library.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.braranex.android.util.JDHInjectUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
public class SDIDataHubTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	/** The shop's genres, a merchandising list with its releases, and the releases behind a list's url, from the store. */
	@Test
	public void fetchesGenresAndMerchandisingFromTheStore() throws Exception {
		// The hub comes from the injector, built against the app, rather than being constructed
		// here.
		final SDIDataHub hub = JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIDataHub.class);
		final List<SDIGenre> genres = fetch(hub.getShopGenres());
		assertEquals(4, genres.size());
		assertEquals("Folk", genres.get(0).getName());
		// The ids must come out in exactly this order, so the hub must keep the order the store
		// sends.
		assertEquals("[4004, 4002, 4005]", ids(fetch(hub.getMerchandisingList("new-releases")).getReleases()));
		assertEquals("[4001, 4003]", ids(fetch(hub.getMerchandisingReleases(sStore.baseUrl() + "/1.2/merchandising/list/new-albums/releases"))));
	}

	/** A list the store doesn't have ends in an error, not in an empty answer or none. */
	@Test
	public void aListTheStoreRefusesEndsInAnError() throws Exception {
		final SDIDataHub hub = JDHInjectUtil.getInstance(SDIAppRunner.app(), SDIDataHub.class);
		final AtomicReference<Throwable> error = new AtomicReference<>();
		// Only the error callback records anything. A list delivered instead leaves error null,
		// and the wait fails after 20000.
		hub.getMerchandisingList("no-such-list").subscribeOn(Schedulers.io()).subscribe(list -> { }, error::set);
		assertTrue(SDIAppRunner.runUntil(() -> error.get() != null, 20000));
	}

	private static <T> T fetch(final Observable<T> observable) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		// Errors are printed, not stored, so a failing observable shows up as a timeout at this
		// assertion. A null item looks the same as no item.
		observable.subscribeOn(Schedulers.io()).subscribe(result::set, Throwable::printStackTrace);
		assertTrue(SDIAppRunner.runUntil(() -> result.get() != null, 20000));
		return result.get();
	}

	private static String ids(final List<SDIShopRelease> releases) {
		final List<Long> ids = new ArrayList<>();
		for (final SDIShopRelease release : releases) {
			ids.add(release.getId());
		}
		return ids.toString();
	}
}
