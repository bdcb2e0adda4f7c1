/*
 * Fetches the releases the store recommends alongside one release and wraps each mapped
 * SDINewRelease in an SDIReleaseRecommendedItem. The fetch can run as this background job or
 * through create, which runs executeStoppable inside a Job and stores the list in a result bundle.
 * getReleases reads that list back from the bundle. The answer is parsed with the release shapes
 * from SDIGetArtistReleasesJob.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;
import uk.co.braratra.android.library.ui.fragment.Job;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;

/**
 * Asks the store for the releases it recommends with a release (the first page); the result is
 * the releases in the store's order, null when the store can't answer.
 */
public class SDIGetRecommendedReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIReleaseRecommendedItem>> {

	private static final String EXTRA_RELEASE_SDI_ID = "extra_release_sdi_id";
	/**
	 * The key under which create's job stores the list and getReleases reads it, so both must use
	 * the same key.
	 */
	private static final String RESULT_RELEASES = "result_releases";

	/** How many releases at most. */
	private static final int PAGE_SIZE = 20;

	/** The job's parameters: the release's store id. */
	public static Bundle createArgs(long releaseSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_RELEASE_SDI_ID, releaseSdiId);
		return bundle;
	}

	/**
	 * The job for the release, as a {@link Job} whose result bundle holds the releases (read them
	 * with {@link #getReleases(Bundle)}).
	 */
	public static Job create(final long releaseSdiId) {
		return new Job() {
			@Override
			public Bundle run(Context context, JSAStoppableProcess stoppable) throws Exception {
				// Called with no handler and with the stoppable that the Job receives.
				final List<SDIReleaseRecommendedItem> releases = new SDIGetRecommendedReleasesJob().executeStoppable(context, createArgs(releaseSdiId), null, stoppable);
				final Bundle result = new Bundle();
				// Copied into an ArrayList, which is Serializable, because putSerializable needs a
				// Serializable value and the List interface does not extend it.
				result.putSerializable(RESULT_RELEASES, new ArrayList<>(releases));
				return result;
			}
		};
	}

	/** The releases of a result bundle of {@link #create(long)}'s job; empty when it holds none. */
	@SuppressWarnings("unchecked")
	public static List<SDIReleaseRecommendedItem> getReleases(Bundle result) {
		// A null bundle, or one without the key, yields a new empty list.
		final List<SDIReleaseRecommendedItem> releases = result != null ? (List<SDIReleaseRecommendedItem>) result.getSerializable(RESULT_RELEASES) : null;
		return releases != null ? releases : new ArrayList<SDIReleaseRecommendedItem>();
	}

	@Override
	public List<SDIReleaseRecommendedItem> executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final List<JSATuple<String, String>> query = new ArrayList<>();
		// A bundle without the id sends "-1" as the release id.
		query.add(new JSATuple<>("releaseid", Long.toString(params.getLong(EXTRA_RELEASE_SDI_ID, -1L))));
		query.add(new JSATuple<>("page", "1"));
		// Always the first page of up to 20 releases.
		query.add(new JSATuple<>("pageSize", Integer.toString(PAGE_SIZE)));
		final SDIGetArtistReleasesJob.XmlReleasesResponse response = SDIXmlResponse.fetch(context, "/1.2/release/recommend", query,
				SDIGetArtistReleasesJob.XmlReleasesResponse.class, "recommended releases");

		final List<SDIReleaseRecommendedItem> releases = new ArrayList<>();
		// A missing releases element yields an empty list.
		if (response.releases != null) {
			for (final SDIGetArtistReleasesJob.XmlRelease xmlRelease : response.releases) {
				releases.add(new SDIReleaseRecommendedItem(xmlRelease.toRelease()));
			}
		}
		return releases;
	}
}
