/*
 * Hosts the download track list fragment and the music player fragment, and its title carries a
 * paused marker whenever the downloader is disabled. createIntent builds a new-task intent with
 * copied extras. startWithExtras first checks that the shop is available and, when it is not,
 * shows the shop-restricted screen instead. The list fragment asks the activity to add tracks to a
 * playlist, which opens the add-to dialog with the list fragment's tag. A "download_paused"
 * property change refreshes the title.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Menu;
import android.view.View;

import javax.inject.Inject;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;

public class SDIDownloadTrackListActivity extends SDIBaseActivity implements SDISnackable, SDIDownloadListFragment.FragmentListener, SDIMusicPlayerFragment.FragmentListener
{
	@Inject SDIDownloader mDownloader;


	public static Intent createIntent(Context context, Intent extrasIntent)
	{
		// Built on the application context, so FLAG_ACTIVITY_NEW_TASK is set to let it start from
		// outside an activity.
		Intent intent = new Intent(context.getApplicationContext(), SDIDownloadTrackListActivity.class);
		if (extrasIntent != null)
			intent.putExtras(extrasIntent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}


	public static void start(Activity activity)
	{
		startWithExtras(activity, null);
	}


	public static void startWithExtras(Activity activity, Intent extrasIntent)
	{
		// Unlike createIntent, this path does not open the list when the shop is unavailable.
		if (!SDIShopHelper.isShopAvailable(activity))
		{
			SDIApplication.getRuntimeConfig().showShopRestricted(activity, true);
		}
		else
		{
			Intent intent = new Intent(activity, SDIDownloadTrackListActivity.class);
			if (extrasIntent != null)
				intent.putExtras(extrasIntent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			activity.startActivity(intent);
		}
	}


	@Override
	public void addTracksToPlaylist(long[] trackIds, boolean trackStatistic)
	{
		// Assumes the fragment under this id is an SDIDownloadListFragment; its tag is handed to
		// the dialog together with the track ids and the statistic flag.
		String                        tag             = ((SDIDownloadListFragment) getSupportFragmentManager().findFragmentById(R.id.sdi_download_trackList_listFragment)).getTag();
		SDIMusicAddToDialogFragment dlgAddToPlaylist = SDIMusicAddToDialogFragment.newTrackInstance(new SDIMusicAddToDialogFragment.TrackConfig(trackIds, trackStatistic), tag);
		dlgAddToPlaylist.show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
	}


	@Override
	protected boolean onPropertyChanged(JSAPropertyChangeEvent event)
	{
		// This event is consumed here by returning true; any other event goes to the base class.
		if (event.equals("download_paused"))
		{
			updateTitle();
			return true;
		}
		else
		{
			return super.onPropertyChanged(event);
		}
	}


	@Override
	@LayoutRes
	protected int getLayoutResId()
	{
		return 2130903104;
	}


	@Override
	public View getSnackbarView()
	{
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}


	/**
	 * Updates the title with the paused sign, if downloads have been paused.
	 */
	private void updateTitle()
	{
		// Example: with the downloader disabled, the title is the base string, a space and the
		// paused string in parentheses; when enabled, it is the base string alone.
		boolean willShowPaused = !mDownloader.isEnabled();
		setTitle(getString(2131296455) + (willShowPaused ? " (" + getString(2131296956) + ")" : ""));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set once here; later pause changes arrive through onPropertyChanged.
		updateTitle();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(2131886088, menu);

		return super.onCreateOptionsMenu(menu);
	}

}
