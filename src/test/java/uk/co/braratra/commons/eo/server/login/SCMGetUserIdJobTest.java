/*
 * Checks the user id lookup through the login job launcher, taken from the test graph and run
 * against a server started for each test. The launcher call blocks and returns the job's result
 * directly. On success it gives the numeric id; an unknown email makes it throw.
 */
package uk.co.braratra.commons.eo.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nz.co.braranex.android.util.JDHInjectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.commons.SCMTestApplication;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.stubserver.StubStoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SCMTestApplication.class)
public class SCMGetUserIdJobTest {

	private StubStoreServer mServer;
	private SCMServerLoginJobLauncher mLauncher;

	@Before
	public void setUp() throws Exception {
		mServer = SCMTestApplication.startServer();
		// Taken from the application graph that SCMTestApplication sets up, so it uses that
		// graph's consumer and endpoints.
		mLauncher = JDHInjectUtil.getInstance(RuntimeEnvironment.getApplication(), SCMServerLoginJobLauncher.class);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void looksUpTheSignedInUsersId() throws Exception {
		final SCMGetUserIdJob.Result result = mLauncher.getUserId(SCMTestApplication.ANN, "bob@example.test");
		assertTrue(result.isSuccess());
		assertEquals(1002L, (long) result.getUserId());
	}

	/** Unlike the exists lookup, an email no user has is an error here. */
	@Test
	public void anUnknownEmailIsAnError() throws Exception {
		try {
			mLauncher.getUserId(SCMTestApplication.ANN, "nobody@example.test");
			fail("no user, no id");
		} catch (IllegalStateException expected) {
			// The failure arrives as an IllegalStateException, not as an unsuccessful result.
			assertEquals("response invalid", expected.getMessage());
		}
	}
}
