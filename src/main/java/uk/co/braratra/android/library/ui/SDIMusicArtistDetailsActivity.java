/*
 * Opens an artist of the user's music from the extras start puts in the intent, shows the name in
 * the title and header, and hosts the details fragment, which calls back through FragmentListener.
 * The fragment gets the header's buttons and publishes its scroll offset into a shared
 * BehaviorSubject. It asks this activity to download releases or to add them to a playlist through
 * a dialog.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import javax.inject.Inject;

import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;

/**
 * The artist details of the user's music: a header with the artist's name, its play (download
 * all) and more buttons, over the artist's releases ({@link SDIMusicArtistDetailsFragment}).
 */
public class SDIMusicArtistDetailsActivity extends SDIBaseActivity implements SDIMusicArtistDetailsFragment.FragmentListener {

	private static final String EXTRA_ARTIST_ID = "sdiartist";
	private static final String EXTRA_SDI_ID = "sdiid";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_IMAGE = "image";
	private static final String EXTRA_TYPE = "type";
	private static final String FRAGMENT_TAG = "music_artist_details";

	@Inject SDIDownloadQueue mDownloadQueue;

	@InjectView(R.id.artist_name_text_view) TextView mArtistNameTextView;
	@InjectView(R.id.more_button) View mMoreButton;
	@InjectView(R.id.play_button) View mPlayButton;

	/**
	 * Holds the latest scroll offset the fragment reports; a BehaviorSubject keeps the last value,
	 * so getScrollOffset can read it at any time.
	 */
	private final BehaviorSubject<Integer> behaviorSubject = BehaviorSubject.create();

	/**
	 * Opens the details of the artist (database id) of the user's music.
	 *
	 * @param sdiId    the artist's store id
	 * @param image    the artist's picture, may be null
	 * @param type     the artist's type (0 the store's, 1 the device's)
	 * @param flags    unused; kept for the callers
	 */
	public static void start(Context context, long artistId, long sdiId, String name, String image, int type, int flags) {
		// Of these extras, onCreate reads only the name; the rest stay in the intent.
		final Intent intent = new Intent(context, SDIMusicArtistDetailsActivity.class);
		intent.putExtra(EXTRA_ARTIST_ID, artistId);
		intent.putExtra(EXTRA_SDI_ID, sdiId);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_IMAGE, image);
		intent.putExtra(EXTRA_TYPE, type);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_artist_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String name = getIntent().getStringExtra(EXTRA_NAME);
		// A missing name shows as an empty title and header rather than null.
		setTitle(name != null ? name : "");
		mArtistNameTextView.setText(name != null ? name : "");
		// The tag check keeps a recreated activity from adding a second fragment over the one the
		// manager restored.
		if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new SDIMusicArtistDetailsFragment(), FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public BehaviorSubject<Integer> getBehaviorSubject() {
		return behaviorSubject;
	}

	@Override
	public int getScrollOffset() {
		// Null until the fragment has reported an offset, and that reads as 0.
		final Integer offset = behaviorSubject.getValue();
		return offset != null ? offset : 0;
	}

	@Override
	public View getMoreButton() {
		return mMoreButton;
	}

	@Override
	public View getPlayButton() {
		return mPlayButton;
	}

	@Override
	public void addToPlaylist(long[] releaseIds, boolean removable) {
		// Besides the release ids and the removable flag, the dialog gets FRAGMENT_TAG, the tag
		// this screen's details fragment is added under.
		SDIMusicAddToDialogFragment.newReleaseInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(releaseIds, removable), FRAGMENT_TAG)
				.show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
	}

	@Override
	public void download(long[] releaseIds) {
		for (long releaseId : releaseIds) {
			// Ids of 0 are skipped, so {12, 0, 15} queues 12 and then 15, in array order.
			if (releaseId != 0) {
				mDownloadQueue.addRelease(releaseId);
			}
		}
	}

	@Override
	public void setActionsEnabled(boolean isEnabled, boolean isDownloading) {
		// Only the play button changes: enabled sets whether it can be tapped, activated marks
		// that a download is running. The more button is left alone.
		mPlayButton.setEnabled(isEnabled);
		mPlayButton.setActivated(isDownloading);
	}
}
