/*
 * Builds the app's settings screen from an XML preference resource, removes entries that the
 * runtime config, shop availability or app readiness switch off, and wires each remaining entry to
 * the application model, the job launcher or a confirmation dialog. Change listeners write each
 * new value into the download, stream, player or preferences sub-model. refreshSummaries reads the
 * model back into checked states, list values, summaries and enabled flags. Between onStart and
 * onStop the fragment listens for model property events, so a changed email, download directory or
 * country code redraws the summaries. Destructive actions (clearing caches, removing locker data,
 * syncing the locker) go through AlertDialogs, and two static AsyncTasks handle the last.fm login
 * and clearing the shop cache.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.SDIAboutActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHelpDialogUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * The host activity must implement FragmentListener, which onAttach checks. The fragment itself
 * receives JSAPropertyChangeEvent from the application model while it is started.
 */
@SuppressWarnings("deprecation")
public class SDIPreferenceFragment extends PreferenceFragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Checkbox entries are looked up by key in onCreate. The last.fm, lock screen and gapless
     * entries are null-checked before use, so they may be absent from the resource; the other
     * entries are used without a check.
     */
    private CheckBoxPreference wifiOnlyPref, streamOverWifiOnlyPref, cacheStreamedMusicPref, lockScreenWidgetPref,
        promotionsPref, lastfmLoginPref, gaplessPlaybackPref, openSlesEnabledPref, upgradeStreamTracksPref, flacIfAvailablePref;

    /**
     * Plain clickable entries. helpPref points at the same "help_preference" entry that onCreate
     * also configures through a local variable.
     */
    private Preference clearCachePref, musicStorageDirectoryPref, clearStreamCachePref, removeAllSongsPref, syncFullLockerPref, rescanLocalMusicPref, aboutPref, helpPref, countryPref;

    /**
     * List entries whose selected value refreshSummaries sets from the model, so the shown choice
     * follows the model after every refresh.
     */
    private ListPreference highQualityDownloadsPref, hardwareAccPref, standardDownloadFormatPref;

    /**
     * sharedPreferences is the private store holding the last.fm token and the saved credentials.
     * appPreferences is the public store, read for the brand-music filter when artist dates are
     * recomputed.
     */
    private SharedPreferences appPreferences, sharedPreferences;

    /**
     * The host activity, cast in onAttach. It is used only to ask the host to show the country
     * picker.
     */
    private FragmentListener listener;

    /**
     * The two values of the quality list. The change listener treats a choice equal to
     * highQualityValue as high quality, and refreshSummaries writes one of the two back according
     * to the model.
     */
    private String standardQualityValue, highQualityValue;

    /**
     * Becomes true only near the end of onCreate. Until then refreshSummaries returns at once, so
     * nothing can touch preference fields that have not been looked up yet.
     */
    private boolean ready;

    /**
     * progressDialog is shown when a full locker sync starts, and secondaryProgressDialog while
     * locker data is cleared. onDestroy dismisses both.
     */
    private ProgressDialog progressDialog, secondaryProgressDialog;

    /**
     * The username from a failed last.fm login. It prefills the dialog when no complete saved
     * credentials exist.
     */
    private String lastfmDefaultUsername;

    /* dependencies */
    @Inject SDIApplicationModel mModel;

    /**
     * All injected fields stay null until JDHInjectUtil.inject runs at the top of onCreate, so
     * nothing may use them before that call.
     */
    @Inject SDIDatabaseHub mDatabaseHub;

    @Inject SDIStreamService mStreamService;

    @Inject SDIImageLoader mImageLoader;

    @Inject SDIDownloader mDownloader;

    @Inject SDIApplicationJobLauncher mApplicationJobLauncher;

    @Inject SDIDbHelper mDbHelper;

    @Inject SDIRuntimeConfig mRuntimeConfig;

    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;

    @Inject RequestQueue mRequestQueue;

    /**********************************************************************************************************************************/
    /* 🍨 INHERITED METHODS                                                                                                           */
    /**********************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // injection
        JDHInjectUtil.inject(getActivity(), this);

        // add caller-defined preferences to fragment
        addPreferencesFromResource(R.xml.preferences);

        // log configuration details
        if (SDIApplication.isAppReady()) logAppInfo(getActivity(), mModel);

        // set some stats
        SDIApplication.getAnalyticsTracker().trackScreen("Settings");

        // preferences
        sharedPreferences = SDIApplication.getPrivatePreferences();
        appPreferences = SDIApplication.getPublicPreferences();

        // handle downloading prefs
        PreferenceCategory downloadCategory = (PreferenceCategory) findPreference("_handle_downloading_category");

        // wifi only
        wifiOnlyPref = (CheckBoxPreference) findPreference("wifi_only_pref");
        // Unchecking "wifi only" records consent to download without Wi-Fi: a new value of false
        // gives a consent of true, and the reverse. Returning true lets the checkbox keep the new
        // state.
        wifiOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean download_no_wifi_consent = (Boolean) newValue == false;
                mModel.getDownloadModel().setNoWifiDownloadConsent(download_no_wifi_consent);
                return true;
            }
        });

        // standard download format
        standardDownloadFormatPref = (ListPreference) findPreference("preferred_standard_download_format_pref");
        // When the runtime config locks the download format, the format list is removed from the
        // downloading category. refreshSummaries makes the same check before touching it.
        if (mRuntimeConfig.isDownloadFormatLocked()) {
            // remove setting
            downloadCategory.removePreference(standardDownloadFormatPref);
        } else {
            // set format types
            String[] formatTypes = new String[] { "MP3", "AAC" };
            // Entries and entry values are the same strings, so the listener receives the label
            // itself, for example "AAC", and stores it as-is in the download model.
            standardDownloadFormatPref.setEntries(formatTypes);
            standardDownloadFormatPref.setEntryValues(formatTypes);
            standardDownloadFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mModel.getDownloadModel().setPreferredDownloadFormat((String) newValue);
                    // Redraws at once so the summary shows the newly chosen format.
                    // refreshSummaries also writes the model's format back into the list.
                    refreshSummaries();
                    return true;
                }
            });
        }

        // flac if available
        flacIfAvailablePref = (CheckBoxPreference) findPreference("download_flac_if_available_pref");
        // Uses the same lock check as the format list. The flac checkbox is removed together with
        // it, and refreshSummaries skips it under the same condition.
        if (mRuntimeConfig.isDownloadFormatLocked()) {
            // remove setting
            downloadCategory.removePreference(flacIfAvailablePref);
        } else {
            // Stores the flac choice in the download model, then refreshes so the checkbox mirrors
            // the stored value.
            flacIfAvailablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object o) {
                    mModel.getDownloadModel().setDownloadFlacIfAvailable((Boolean) o);
                    refreshSummaries();
                    return true;
                }
            });
        }

        // enable/disable hq downloads
        highQualityDownloadsPref = (ListPreference) findPreference("high_quality_downloads_pref");
        standardQualityValue = getString(R.string.SDIPreferencesStandardQualityValue);
        // Only a chosen value equal to highQualityValue turns high-quality downloads on. Any other
        // value, including standardQualityValue, turns them off.
        highQualityValue = getString(R.string.SDIValueFormatStandard);
        // The quality list is only configurable when streaming is enabled; otherwise it is removed
        // from the downloading category.
        if (SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            highQualityDownloadsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mModel.getDownloadModel().setHighQualityDownloads(highQualityValue.equals(newValue));
                    refreshSummaries();
                    return true;
                }
            });
        } else {
            // remove setting
            downloadCategory.removePreference(highQualityDownloadsPref);
        }

        // music storage music_storage_directory
        musicStorageDirectoryPref = findPreference("music_storage_directory");
        // Opens the directory picker with request code 108, and onActivityResult handles the reply
        // with that same code. Returning false leaves default click handling in place.
        musicStorageDirectoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SDISelectDownloadDirectoryDialogActivity.class);
                startActivityForResult(intent, 108);
                return false;
            }
        });

        // remove all songs and data
        removeAllSongsPref = findPreference("remove_all_songs_and_data");
        // Starts the two-step removal. The first dialog clears cached tracks, including streamed
        // ones, and then the second dialog clears locker data.
        removeAllSongsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRemoveLockerConfirm();
                return true;
            }
        });

        // stream over wifi only
        streamOverWifiOnlyPref = (CheckBoxPreference) findPreference("stream_over_wifi_only_pref");
        // Mirrors the Wi-Fi download setting: unchecking means consent to stream without Wi-Fi.
        streamOverWifiOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean stream_no_wifi_consent = (Boolean) newValue == false;
                mModel.getStreamModel().setNoWifiStreamConsent(stream_no_wifi_consent);
                return true;
            }
        });

        // cache streamed music
        cacheStreamedMusicPref = (CheckBoxPreference) findPreference("cache_streamed_music_pref");
        cacheStreamedMusicPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null newValue counts as false, so switching caching off, or receiving no
                // value, both store false and clear the cache with streamed tracks kept.
                boolean storeCache = false;
                if (newValue != null && (Boolean) newValue) storeCache = true;
                mModel.getStreamModel().setCacheStreamedMusic(storeCache);
                // clear cache on false
                if (!storeCache) {
                    // clear cache
                    clearCacheTracks(getActivity(), mStreamService, mDbHelper, mDatabaseHub.getHelper(getActivity()).getDatabase(), false);
                }
                // The null check covers the time before clearStreamCachePref is looked up further
                // down in onCreate. Once it is set, the clear button is enabled only while caching
                // is on.
                if (clearStreamCachePref != null) {
                    refreshSummaries();
                    clearStreamCachePref.setEnabled(storeCache);
                }
                return true;
            }
        });

        // upgrade stream tracks
        upgradeStreamTracksPref = (CheckBoxPreference) findPreference("upgrade_stream_tracks_pref");
        // Like the quality list, the upgrade option exists only with streaming enabled; otherwise
        // it is removed from the downloading category.
        if (SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            upgradeStreamTracksPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mModel.getPreferencesModel().setUpgradeStreamTracks((Boolean) newValue);
                    return true;
                }
            });
        } else {
            // remove setting
            downloadCategory.removePreference(upgradeStreamTracksPref);
        }

        // clear stream cache
        clearStreamCachePref = findPreference("clear_stream_cache_pref");
        // Only opens a confirmation. The stream cache is cleared only when the positive button is
        // pressed.
        clearStreamCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearCacheConfirm();
                return false;
            }
        });

        // promotions
        promotionsPref = (CheckBoxPreference) findPreference("interested_in_promotions");
        // The summary comes from getClearCacheSummary, which formats the promotions summary string
        // with the app name.
        promotionsPref.setSummary(getClearCacheSummary());
        if (SDIApplication.getRuntimeConfig().isPromotionsEnabled()) {
            promotionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mModel.getPreferencesModel().setInterestedInPromotions((Boolean) newValue);
                    return true;
                }
            });
        } else {
            // The promotions checkbox lives in the general category, not the downloading one, so
            // it is removed from there when promotions are disabled.
            PreferenceCategory generalCategory = (PreferenceCategory) findPreference("_general_category");
            generalCategory.removePreference(promotionsPref);
        }

        // clear cache
        clearCachePref = findPreference("clear_cache");
        // This entry skips the first removal dialog and goes straight to the locker-data
        // confirmation, so it does not clear cached tracks beforehand.
        clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSecondConfirm();
                return false;
            }
        });

        // lastfmLogin session indicator
        lastfmLoginPref = (CheckBoxPreference) findPreference("lastfm_login_preference");
        if (lastfmLoginPref != null) {
            // The checkbox never toggles itself. The listener opens the login dialog with -1 (no
            // error text) and returns false. refreshSummaries later sets the check mark from
            // whether a LASTFM_TOKEN string is stored.
            lastfmLoginPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showLastfmLoginDialog(getActivity(), -1);
                    return false; // do not set value - updated by login event
                }
            });
        }

        // lock screen widget indicator
        lockScreenWidgetPref = (CheckBoxPreference) findPreference("use_lock_screen_widget_pref");
        if (lockScreenWidgetPref != null) {
            // Stores the lock screen widget flag in the player model and lets the checkbox keep
            // the new state.
            lockScreenWidgetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean useLockScreenWidget = (Boolean) newValue;
                    mModel.getPlayerModel().setUseLockScreenWidget(useLockScreenWidget);
                    return true;
                }
            });
        }

        // configure help preference - showing current server name in title
        Preference helpPreference = findPreference("help_preference");
        // Title and summary depend on whether help is enabled. Enabled: the help title is shown,
        // with the server name as summary. Disabled: the server name becomes the title, there is
        // no summary, and the entry is greyed out.
        StringBuilder helpSummary = new StringBuilder();
        helpSummary.append(SDIServerUtil.getServerName(getActivity()));
        String helpTitle = helpSummary.toString();
        if (mRuntimeConfig.isHelpEnabled()) helpTitle = getString(R.string.SDIPreferenceHelpTitle);
        helpPreference.setTitle(helpTitle);
        helpPreference.setSummary(mRuntimeConfig.isHelpEnabled() ? helpSummary.toString() : null);
        helpPreference.setEnabled(mRuntimeConfig.isHelpEnabled());

        // sync full locker option
        syncFullLockerPref = findPreference("sync_full_locker");
        // The summary is the sync text formatted with the app name. It is set once here, and
        // refreshSummaries does not change it.
        syncFullLockerPref.setSummary(getSyncFullLockerSummary());
        syncFullLockerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSyncLockerConfirm();
                return false;
            }
        });

        // locally stored songs: rescan
        rescanLocalMusicPref = findPreference("rescan_local_music");
        // Starts a local music scan through the job launcher. It then recomputes artist download
        // and purchase dates on the calling thread through updateArtistDates, using the current
        // database.
        rescanLocalMusicPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mApplicationJobLauncher.scanLocalMusic();
                updateArtistDates(mDatabaseHub.getHelper(getActivity()).getDatabase());
                return false;
            }
        });

        // gapless playback preference
        gaplessPlaybackPref = (CheckBoxPreference) findPreference("gapless_playback_permitted_preference");
        if (gaplessPlaybackPref != null) {
            // After storing the flag, the player service is told to reload its playback settings
            // so the new gapless choice is picked up.
            gaplessPlaybackPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean gaplessCheckBoxChecked = (Boolean) newValue;
                    mModel.getPlayerModel().setGaplessPlaybackPermitted(gaplessCheckBoxChecked);
                    mPlayerServiceLauncher.reloadPlaybackSettings();
                    return true;
                }
            });
        }

        // country select preference
        countryPref = findPreference("country_preference");
        // Country selection is passed to the host activity through FragmentListener. The summary
        // updates when a country_code property event arrives.
        countryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCountrySelection();
                return true;
            }
        });

        // about preference
        aboutPref = findPreference("about_preference");
        // Opens the about screen. Returning true marks the click as handled.
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SDIAboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // help preference
        helpPref = findPreference("help_preference");
        // This is the same "help_preference" entry configured above. A disabled preference takes
        // no clicks, so help only opens when the runtime config enables it.
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SDIHelpDialogUtil.showHelp(getActivity());
                return true;
            }
        });

        // OpenSL ES enabled
        openSlesEnabledPref = (CheckBoxPreference) findPreference("opensles_enabled_pref");

        // Playback hardware acceleration type preference
        hardwareAccPref = (ListPreference) findPreference("preferred_hardware_acc_pref");
        // OpenSL ES and hardware acceleration are configurable only once the app reports ready;
        // otherwise both are removed from the general category. refreshSummaries still sets their
        // checked state and value either way.
        if (SDIApplication.isAppReady()) {
            openSlesEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mModel.getPlayerModel().setOpenSlesEnabled((Boolean) newValue);
                    return true;
                }
            });

            // Entries and values are identical labels, so the player model receives a string such
            // as "Decoding" as the acceleration setting.
            String[] hardwareAccTypes = new String[] { "Automatic", "Decoding", "Disabled", "Full" };
            hardwareAccPref.setEntries(hardwareAccTypes);
            hardwareAccPref.setEntryValues(hardwareAccTypes);
            hardwareAccPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    mModel.getPlayerModel().setHardwareAcceleration(value);
                    return true;
                }
            });
        } else {
            PreferenceCategory generalCategory = (PreferenceCategory) findPreference("_general_category");
            generalCategory.removePreference(openSlesEnabledPref);
            generalCategory.removePreference(hardwareAccPref);
        }

        // From here on refreshSummaries may run. The removals below only detach entries from the
        // screen, and the fields still hold them.
        ready = true;

        // remove sections that should not be shown
        if (!SDIShopHelper.isShopEnabled(getActivity())) {
            // Without the shop, the streaming and downloading categories and the full locker sync
            // entry are removed from the screen.
            PreferenceScreen prefScreen = getPreferenceScreen();
            Preference streamCategory = prefScreen.findPreference("_handle_streaming_category");
            Preference downloadingCategory = prefScreen.findPreference("_handle_downloading_category");
            PreferenceCategory generalCategory = (PreferenceCategory) prefScreen.findPreference("_general_category");

            prefScreen.removePreference(streamCategory);
            prefScreen.removePreference(downloadingCategory);
            generalCategory.removePreference(generalCategory.findPreference("sync_full_locker"));
        }
        // streaming not setup
        if (!SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            // The streaming category may already have been removed by the shop check above, hence
            // the null check before removing it.
            PreferenceScreen prefScreen = getPreferenceScreen();
            Preference streamCategory = prefScreen.findPreference("_handle_streaming_category");
            if (streamCategory != null) prefScreen.removePreference(streamCategory);
        }

        // lastfm not setup
        if (lastfmLoginPref != null && !mRuntimeConfig.isLastfmEnabled()) {
            // Removes the last.fm checkbox when last.fm is disabled in the runtime config. The
            // field keeps the object, so refreshSummaries can still set its check mark.
            PreferenceCategory generalCategory = (PreferenceCategory) findPreference("_general_category");
            if (generalCategory != null) generalCategory.removePreference(lastfmLoginPref);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both progress dialogs are dismissed here so they do not stay attached once the fragment
        // is destroyed.
        if (progressDialog != null) progressDialog.dismiss();
        if (secondaryProgressDialog != null) secondaryProgressDialog.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FragmentListener. An activity that does not fails the cast with
        // ClassCastException, and a null activity ends in IllegalStateException.
        listener = (FragmentListener) getActivity();
        if (listener == null) throw new IllegalStateException();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // music storage directory selected
        if (requestCode == 108 && resultCode == -17 && data.hasExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY")) {
            File newDir = new File(data.getStringExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY"));
            mApplicationJobLauncher.changeDownloadDirectory(newDir);
            SDIAnalyticsUtil.logDownloadDirectoryChanged(true, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // listen for model updates
        mModel.addEventListener(this);
        refreshSummaries();
    }

    @Override
    public void onStop() {
        super.onStop();
        mModel.removeEventListener(this);
    }

    /**********************************************************************************************************************************/
    /* 🍈 ON_EVENT                                                                                                                    */
    /**********************************************************************************************************************************/
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only email, download directory and country code changes trigger a redraw; all other
        // property names are ignored.
        switch (event.getPropertyName()) {
            case "user_email":
            case "custom_download_directory":
            case "country_code":
                refreshSummaries();
                break;
        }
    }

    /**********************************************************************************************************************************/
    /* 🍈 SUMMARIES                                                                                                                   */
    /**********************************************************************************************************************************/
    /**
     * refresh preference views using current model properties
     */
    private void refreshSummaries() {
        if (!ready) return;

        // model properties
        SDIApplicationModel model = mModel;
        // The sub-models are fetched once and read below. Every preference field used here must
        // already be set, which the ready flag ensures.
        SDIDownloadModel downloadModel = model.getDownloadModel();
        SDIStreamModel streamModel = model.getStreamModel();
        SDIPreferencesModel preferencesModel = model.getPreferencesModel();

        // preferred download format - only change if shown
        if (!mRuntimeConfig.isDownloadFormatLocked()) {
            String preferredDownloadFormat = downloadModel.getPreferredDownloadFormat();
            // The summary puts the format on a new line after the title text. For example, AAC
            // shows the title followed by a line reading "AAC".
            String currentPrefsTitle = getString(R.string.SDIPreferencesDownloadFormatTitle) + " \n" + preferredDownloadFormat;
            standardDownloadFormatPref.setValue(preferredDownloadFormat);
            standardDownloadFormatPref.setSummary(currentPrefsTitle);
        }

        // flac if available
        if (!mRuntimeConfig.isDownloadFormatLocked()) {
            boolean downloadFlacIfAvailablePref = downloadModel.isDownloadFlacIfAvailable();
            flacIfAvailablePref.setChecked(downloadFlacIfAvailablePref);
        }

        // high quality downloads
        boolean canDownloadHqQualityFormats = downloadModel.canDownloadHighQuality();
        // The quality list is enabled only when the download model allows high quality. Its value
        // and summary follow isHighQualityDownloads.
        highQualityDownloadsPref.setEnabled(canDownloadHqQualityFormats);
        highQualityDownloadsPref.setValue(downloadModel.isHighQualityDownloads() ? highQualityValue : standardQualityValue);
        highQualityDownloadsPref.setSummary(downloadModel.isHighQualityDownloads() ? getString(R.string.SDIPreferencesHighQualityDownloadsSummaryHighQualityOn) :
            getString(R.string.SDIPreferencesHighQualityDownloadsSummaryHighQualityOff));

        // music storage location configure
        SDIStorageFolderState storageFolderState = model.getStorageFolderState();
        String currentDirectory;
        // On KitKat and above, with a known folder state, the summary is the folder description
        // (with a disconnected suffix from describeFolder). Otherwise it is the download directory
        // path.
        if (JSADeviceUtil.isKitKatOrAbove() && storageFolderState != null) {
            currentDirectory = describeFolder(getActivity(), storageFolderState);
        } else {
            String unsanitizedPath = SDIDownloadTrackJob.getDownloadDirectory(getActivity()).toString();
            currentDirectory = unsanitizedPath;
        }
        musicStorageDirectoryPref.setSummary(currentDirectory);
        List<SDIStorageFolderState> allDirectories = SDISelectDownloadDirectoryDialogActivity.getStorageFolderStates(model);
        // Decides whether the storage entry can be clicked. Before KitKat it always can. From
        // KitKat on, it needs a current folder and somewhere else to pick: two folders gives
        // enabled, one folder equal to the current gives disabled, one different folder gives
        // enabled, and none gives disabled.
        boolean enabled;
        if (!JSADeviceUtil.isKitKatOrAbove()) {
            enabled = true;
        } else {
            if (storageFolderState == null) {
                enabled = false;
            } else if (allDirectories.size() == 0) {
                enabled = false;
            } else if (allDirectories.size() > 1) {
                enabled = true;
            } else if (!allDirectories.get(0).getFolder().equals(storageFolderState.getFolder())) {
                enabled = true;
            } else {
                enabled = false;
            }
        }
        musicStorageDirectoryPref.setEnabled(enabled);

        // stream settings
        boolean canClearStreamStorage = streamModel.isCacheStreamedMusic();
        // The clear-stream-cache entry is usable only while streamed music is being cached.
        clearStreamCachePref.setEnabled(canClearStreamStorage);

        // promotions
        boolean interestedInPromotions = preferencesModel.isInterestedInPromotions();
        promotionsPref.setChecked(interestedInPromotions);

        // lastfm login
        boolean hasLastfmSession = sharedPreferences.getString("LASTFM_TOKEN", "").length() != 0;
        if (lastfmLoginPref != null) lastfmLoginPref.setChecked(hasLastfmSession);

        // local music rescan
        boolean rescanLocalEnabled = preferencesModel.isRescanLocalMusicEnabled();
        // The rescan entry's enabled state comes from the preferences model, not from any stored
        // preference value.
        rescanLocalMusicPref.setEnabled(rescanLocalEnabled);

        // openSLES enabled setting - reflect user preference
        openSlesEnabledPref.setChecked(mModel.getPlayerModel().isOpenSlesEnabled());

        // hardware acceleration setting - reflect user preference
        hardwareAccPref.setValue(mModel.getPlayerModel().getHardwareAcceleration());

        // country preferences
        String[] countryCodes = getResources().getStringArray(R.array.country_codes); // code
        // The two arrays are parallel. The index of the model's code in country_codes picks the
        // label from display_names, so a code at index 3 shows the fourth label. The stored code
        // has to be in country_codes, because indexOf gives -1 for an unknown code and the label
        // lookup then throws.
        String[] countryTitles = getResources().getStringArray(R.array.display_names); // label
        List<String> countryCodesList = Arrays.asList(countryCodes);
        List<String> countryTitlesList = Arrays.asList(countryTitles);
        String selectedCountryCode = preferencesModel.getCountryCode();
        int selectedIndex = countryCodesList.indexOf(selectedCountryCode);
        countryPref.setSummary(countryTitlesList.get(selectedIndex));
    }

    /**
     * describes a folder
     */
    private static String describeFolder(@NonNull Context context, @NonNull SDIStorageFolderState<SDIStorageFolder> folder) {
        String description = SDISelectDownloadDirectoryDialogActivity.getFolderDescription(context, folder);
        // A folder that is unmounted or unavailable gets " - " plus the disconnected text after
        // its description.
        if (!folder.isMounted() || !folder.isAvailable()) {
            description += " - " + context.getString(R.string.SDIDisconnected);
        }
        return description;
    }

    /**
     * @return current summary of 'sync full locker' preference
     */
    @SuppressLint("StringFormatInvalid")
    private String getSyncFullLockerSummary() {
        // current app name
        String appName = getString(R.string.app_name);
        // The resource string is a format pattern that takes the app name as its argument.
        return String.format(getString(R.string.SDIPreferencesSyncFullLockerSummary), appName);
    }

    @SuppressLint("StringFormatInvalid")
    private String getRemoveSongsSummary() {
        // current app name
        String appName = getString(R.string.app_name);
        // Used as the message of the progress dialog shown while locker data is cleared.
        return String.format(getString(R.string.SDIPreferencesRemoveSongsSummary), appName);
    }

    /**********************************************************************************************************************************/
    /* 🍨 LASTFM SCROBBLE                                                                                                             */
    /**********************************************************************************************************************************/
    private void showLastfmLoginDialog(Context context, int errorResId) {
        // inflate dialog view
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_lastfm, null);

        // inflate custom alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialog);

        // set up views
        TextView error = (TextView) dialog.findViewById(R.id.dialog_lastfm_error);
        // Both fields are referenced from the submit handler below, so they must remain
        // effectively final.
        EditText usernameEditText = (EditText) dialog.findViewById(R.id.dialog_lastfm_username);
        EditText passwordEditText = (EditText) dialog.findViewById(R.id.dialog_lastfm_password);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        // set saved username and password
        String username = sharedPreferences.getString("LASTFM_USERNAME", null);
        String password = sharedPreferences.getString("LASTFM_PASSWORD", null);
        // Saved credentials are used only when both username and password are non-empty. Otherwise
        // the username falls back to lastfmDefaultUsername and the password is left blank.
        boolean usingSavedCredentials = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        usernameEditText.setText(usingSavedCredentials ? username : lastfmDefaultUsername);
        passwordEditText.setText(usingSavedCredentials ? password : null);

        // login error message
        if (errorResId != -1) {
            error.setText(errorResId);
        } else {
            error.setText(null);
        }

        // dialog configuration
        builder.setTitle(R.string.SDIScrobblingSettingsTitle);
        builder.setPositiveButton(getResources().getString(R.string.SDISubmit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Submitting hands both fields to loginLastfm. The outcome comes back through
                // LastfmLoginAsyncTask, which may reopen this dialog.
                loginLastfm(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.SDICancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // keep current login state
            }
        });

        // display dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void loginLastfm(final String username, final String password) {
        // The task takes the username and then the password as its two params, in that order.
        new LastfmLoginAsyncTask(this).execute(username, password);
    }

    /**********************************************************************************************************************************/
    /* ❤ CREDENTIALS                                                                                                                  */
    /**********************************************************************************************************************************/
    public void saveLastfmCredentials(final String username, final String password) {
        // preferences model
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        // Called by the login task on success. It logs the login with the username and country
        // code, stores the credentials in the preferences model marked as saved, then clears the
        // shop cache in the background behind a progress dialog.
        String countryCode = preferencesModel.getCountryCode();

        // log save event
        SDIAnalyticsUtil.logLastfmLogin(username, countryCode);

        // save model details
        preferencesModel.setLastfmUsername(username);
        preferencesModel.setLastfmPassword(password);
        preferencesModel.setLastfmCredentialsSaved(true);

        // clear cache
        new ClearShopCacheAsyncTask(this).execute();
    }

    /**********************************************************************************************************************************/
    /* 🍨 DIALOGS & INTENTS                                                                                                         */
    /**********************************************************************************************************************************/
    private String getClearCacheSummary() {
        String appName = getString(R.string.app_name);
        // Returns the promotions summary formatted with the app name. onCreate uses it as the
        // promotions checkbox summary.
        return String.format(getString(R.string.SDIPreferencesInterestedInPromotionsSummary), appName);
    }

    private void showClearCacheConfirm() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.SDIPreferencesClearStreamCacheTitle)
            .setMessage(getResources().getString(R.string.SDIPreferencesClearStreamCacheMessage))
            .setNegativeButton(getResources().getString(R.string.SDICancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do not clear cache
                }
            }).setPositiveButton(getResources().getString(R.string.SDIPreferencesClearStreamCacheConfirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // While clearCacheTracks runs, the entry shows a progress title and is
                    // disabled. After the call returns, its normal title comes back and it is
                    // re-enabled. Streamed tracks are kept (false).
                    clearStreamCachePref.setTitle(getString(R.string.SDIPreferencesClearStreamCacheProgress));
                    clearStreamCachePref.setEnabled(false);
                    // clear cache
                    clearCacheTracks(getActivity(), mStreamService, mDbHelper, mDatabaseHub.getHelper(getActivity()).getDatabase(), false);
                    clearStreamCachePref.setTitle(R.string.SDIPreferencesClearStreamCacheTitle);
                    clearStreamCachePref.setEnabled(true);
                }
            }).show();
    }

    private static void clearCacheTracks(Context context, SDIStreamService streamService, SDIDbHelper dbHelper, SQLiteDatabase db, boolean removeStreamed) {
        // Builds a track id filter from the stream service's active track ids, or from an empty
        // list when there is no stream service. It then runs the clear job on the cache track
        // table with the given removeStreamed flag. The stream cache settings pass false, and
        // locker removal passes true.
        JSATypedDbBase<SDIDbeCacheTrack> cacheDb = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
        List<Long> streamedTrackIds = streamService != null ? streamService.getActiveTrackIds() : new ArrayList<Long>();
        SDIClearCacheTracksJob.run(context, db, cacheDb, SDIClearCacheTracksJob.createTrackIdFilter(streamedTrackIds), removeStreamed);
    }

    private void showRemoveLockerConfirm() {
        new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.SDIPreferencesClearLockerConfirmMessage))
            .setNegativeButton(getResources().getString(R.string.SDICancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).setPositiveButton(getResources().getString(R.string.SDIDelete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // clear cache tracks first
                    clearCacheTracks(getActivity(), mStreamService, mDbHelper, mDatabaseHub.getHelper(getActivity()).getDatabase(), true);
                    // finalise
                    showSecondConfirm();
                }
            }).show();
    }

    private void showSecondConfirm() {
        new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.SDIPreferencesClearSavedCachedTracksMessage))
            .setNegativeButton(getResources().getString(R.string.SDICancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).setPositiveButton(getResources().getString(R.string.SDIDelete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts clearing locker data, then shows a non-cancelable, indeterminate
                    // progress dialog with the remove-songs text. In this class it is dismissed
                    // only in onDestroy.
                    mApplicationJobLauncher.clearLockerData();
                    ProgressDialog progress = ProgressDialog.show(getActivity(), null, getRemoveSongsSummary(), true, false);
                    secondaryProgressDialog = progress;
                    // redraw
                    refreshSummaries();
                }
            }).show();
    }

    private void showSyncLockerConfirm() {
        String confirmationMessage = getResources().getString(R.string.SDIPreferencesConfirmSyncLockerMessage);
        // The confirmation text is a format pattern filled with the app name.
        confirmationMessage = String.format(confirmationMessage, getResources().getString(R.string.app_name));
        new AlertDialog.Builder(getActivity()).setMessage(confirmationMessage)
            .setNegativeButton(getResources().getString(R.string.SDICancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).setPositiveButton(getResources().getString(R.string.SDISync), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Asks the job launcher to sync the full locker, then shows a non-cancelable
                    // progress dialog that is kept in progressDialog so onDestroy can dismiss it.
                    mApplicationJobLauncher.syncFullLocker();
                    ProgressDialog progress = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.SDIPreferencesSyncLockerStartMessage), true, false);
                    progress.show();
                    progressDialog = progress;
                }
            }).show();
    }

    private void showCountrySelection() {
        listener.onShowCountrySelection();
    }

    /**
     * recalculates the latest download and purchase dates of every artist from its tracks
     */
    private void updateArtistDates(SQLiteDatabase database) {
        Cursor artistCursor = null;
        try {
            // The artist list follows the public brand-music filter (default false), so only
            // artists visible under that setting are recomputed.
            artistCursor = SDIArtist.queryArtists(appPreferences.getBoolean("only_show_brand_music_preference", false));
            if (artistCursor != null && artistCursor.getCount() != 0) {
                for (artistCursor.moveToFirst(); !artistCursor.isAfterLast(); artistCursor.moveToNext()) {
                    Cursor trackCursor = null;
                    try {
                        long artistId = artistCursor.getLong(artistCursor.getColumnIndex("_id"));
                        // artists with sdiid 209 are left untouched
                        if (artistCursor.getLong(artistCursor.getColumnIndex("sdiid")) == 209L) continue;
                        trackCursor = SDITrackArtist.queryByArtistId(artistId);
                        boolean allTracksMarked = true;
                        boolean hasTracks = true;
                        // The latest dates start at 0 and take the largest value over the artist's
                        // tracks. For example, download dates 100, 300 and 200 give 300; an artist
                        // whose dates are all 0 or below ends with 0.
                        long latestDownloadDate = 0L;
                        long latestPurchaseDate = 0L;
                        try {
                            // An artist with no tracks is flagged, so the finally block below
                            // leaves its stored dates unchanged.
                            if (trackCursor.getCount() == 0) {
                                allTracksMarked = false;
                                hasTracks = false;
                            }
                            trackCursor.moveToFirst();
                            while (!trackCursor.isAfterLast()) {
                                if (allTracksMarked && 0L == trackCursor.getLong(4)) allTracksMarked = false;
                                // Download and purchase dates are read by column name, and each
                                // maximum is tracked separately, so the latest download and the
                                // latest purchase can come from different tracks.
                                long downloadDate = trackCursor.getLong(trackCursor.getColumnIndex("downloaddate"));
                                if (latestDownloadDate < downloadDate) latestDownloadDate = downloadDate;
                                long purchaseDate = trackCursor.getLong(trackCursor.getColumnIndex("purchasedate"));
                                if (latestPurchaseDate < purchaseDate) latestPurchaseDate = purchaseDate;
                                trackCursor.moveToNext();
                            }
                        } finally {
                            // The artist is looked up and saved in this finally block, so the
                            // update runs once the track scan ends. Artists without tracks are not
                            // written.
                            SDIArtist artist = SDIArtist.findById(artistId);
                            if (hasTracks) {
                                artist.setLatestDownloadDate(latestDownloadDate);
                                artist.setLatestPurchaseDate(latestPurchaseDate);
                                artist.update(database);
                            }
                        }
                    } finally {
                        // Each track cursor is closed for its own artist. The outer finally closes
                        // the artist cursor, and rows skipped by continue still pass through this
                        // block.
                        if (trackCursor != null && !trackCursor.isClosed()) trackCursor.close();
                    }
                }
            }
        } finally {
            if (artistCursor != null && !artistCursor.isClosed()) artistCursor.close();
        }
    }

    /**********************************************************************************************************************************/
    /* 🍈 FRAGMENT LISTENER                                                                                                           */
    /**********************************************************************************************************************************/
    public interface FragmentListener {

        /**
         * Called when the country entry is clicked. The host activity decides how the country
         * picker is shown.
         */
        void onShowCountrySelection();
    }

    /**********************************************************************************************************************************/
    /* LOG 🍎                                                                                                                         */
    /**********************************************************************************************************************************/
    private static void logAppInfo(Context context, SDIApplicationModel model) {
        // oauth stuff
        JSATuple<String, String> oauthCredentials = model.getOauthCredentials();
        // Only the first element of the OAuth tuple is logged, as the consumer key; a null tuple
        // logs an empty value.
        JSALogUtil.info("oauth_consumer_key: " + (oauthCredentials != null ? oauthCredentials.getFirst() : ""), SDIPreferenceActivity.class);

        // app identifier
        String appTag = model.getAppTag();
        JSALogUtil.info("app_tag: " + appTag, SDIPreferenceActivity.class);

        // partner path info
        String suffix = context.getString(R.string.netupdate_partner_path);
        JSALogUtil.info("netupdate_partner_path: " + suffix, SDIPreferenceActivity.class);

        // version info
        try {
            // A failure while reading package info is caught and logged as an error, so it does
            // not stop onCreate.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            String versionCode = Integer.toString(pInfo.versionCode);
            JSALogUtil.info("package version name: " + versionName, SDIPreferenceActivity.class);
            JSALogUtil.info("package version code: " + versionCode, SDIPreferenceActivity.class);
        } catch (Exception e) {
            JSALogUtil.error("error retrieving package information", SDIPreferenceActivity.class);
        }
    }

    /**********************************************************************************************************************************/
    /* 🍣 TASKS                                                                                                                       */
    /**********************************************************************************************************************************/
    private static class LastfmLoginAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The task holds a strong reference to the fragment and calls back into it in
         * onPostExecute.
         */
        private SDIPreferenceFragment mFragment;

        private String mUsername;

        private String mPassword;

        public LastfmLoginAsyncTask(SDIPreferenceFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Params are read as username then password. The result is true only when both are
            // non-empty, and no other check is made here.
            mUsername = params[0];
            mPassword = params[1];
            return !TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword);
        }

        @Override
        protected void onPostExecute(Boolean authenticated) {
            SDIPreferenceFragment fragment = mFragment;
            // On success, the credentials go to the preferences model through
            // saveLastfmCredentials and into private preferences under LASTFM_USERNAME and
            // LASTFM_PASSWORD, which prefill the next dialog. On failure, the typed username is
            // kept in lastfmDefaultUsername and the dialog reopens with the bad-credentials
            // message.
            if (authenticated) {
                fragment.saveLastfmCredentials(mUsername, mPassword);
                SharedPreferences.Editor editor = fragment.sharedPreferences.edit();
                editor.putString("LASTFM_USERNAME", mUsername);
                editor.putString("LASTFM_PASSWORD", mPassword);
                editor.apply();
            } else {
                // some kind of error
                fragment.lastfmDefaultUsername = mUsername;
                fragment.showLastfmLoginDialog(fragment.getActivity(), R.string.SDIBadUsernamePassword);
            }
            // Redraws in both cases so the last.fm checkbox reflects the stored token.
            fragment.refreshSummaries();
        }
    }

    private static class ClearShopCacheAsyncTask extends AsyncTask<Void, Void, Void> {

        private SDIPreferenceFragment mFragment;

        private ProgressDialog mDialog;

        private ClearShopCacheAsyncTask(SDIPreferenceFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable progress dialog appears on the UI thread before the background
            // delete starts, and onPostExecute dismisses it afterwards.
            mDialog = ProgressDialog.show(mFragment.getActivity(), null, mFragment.getResources().getString(R.string.SDIProcessingEllipsis), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Deletes every row of the shop cache typed table on the worker thread.
            JSATypedDbBase shopDb = mFragment.mDbHelper.getTypedDb(SDIShopHelper.getShopCacheClass());
            shopDb.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            mDialog.dismiss();
        }
    }

}
