/*
 * Keeps editorial lists, their retrieval state and the library and basket id sets in memory only,
 * guarded by this object's monitor. Each mutator changes state inside a synchronized block and
 * notifies the root model's listeners after leaving it, so listeners run without the lock and can
 * call the synchronized getters. Either setReleases or setRetrieving(key, false) marks a list
 * retrieved. A retrieval that ends without releases therefore still reads as loaded, with an empty
 * list.
 */
package uk.co.braratra.android.library.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIShopRelease;

/**
 * The shop's home as the screens read it: the releases of each editorial list by the list's key,
 * whether a list is being retrieved and whether it has been (successfully or not), and what the
 * user owns or has in the basket as this session knows it. A list's new releases are told to the
 * root model's listeners as "editorial_releases", a change of its retrieval as
 * "is_retrieving_editorial_release_key"; the value of both is the list's key.
 */
public class SDIShopHomeModel {

	public static final String PROPERTY_EDITORIAL_RELEASES = "editorial_releases";
	public static final String PROPERTY_RETRIEVING_EDITORIAL_RELEASE_KEY = "is_retrieving_editorial_release_key";
	public static final String PROPERTY_LOADING_CHART_ARTISTS = "is_loading_chart_artists";
	public static final String PROPERTY_LIBRARY = "library_sdi_ids";
	public static final String PROPERTY_BASKET = "basket_sdi_ids";
	public static final String PROPERTY_SHOP_CACHE_CLEARED = "shop_cache_cleared";

	private final SDIApplicationModel mRoot;
	/**
	 * Maps a list key to a private copy of its releases, so later changes to the caller's list do
	 * not reach readers.
	 */
	private final Map<String, List<SDIShopRelease>> mReleases = new HashMap<>();
	/**
	 * mRetrieving holds keys with a fetch running; mRetrieved holds keys whose fetch has ended at
	 * least once since the last cache clear.
	 */
	private final Set<String> mRetrieving = new HashSet<>();
	private final Set<String> mRetrieved = new HashSet<>();
	private final Set<Long> mLibrary = new HashSet<>();
	private final Set<Long> mBasket = new HashSet<>();

	public SDIShopHomeModel(SDIApplicationModel root) {
		mRoot = root;
	}

	// region editorial lists

	/** The releases of the lists with these keys, one list after the other; empty if none is held. */
	@NonNull
	public synchronized List<SDIShopRelease> getReleases(String[] editorialKeys) {
		// A new list is built on each call, so callers get a snapshot they may change. Lists are
		// joined in key order, and unknown keys add nothing.
		final List<SDIShopRelease> releases = new ArrayList<>();
		if (editorialKeys != null) {
			for (String key : editorialKeys) {
				final List<SDIShopRelease> listReleases = mReleases.get(key);
				if (listReleases != null) {
					releases.addAll(listReleases);
				}
			}
		}
		return releases;
	}

	@NonNull
	public List<SDIShopRelease> getEditorialReleases(String[] editorialKeys) {
		return getReleases(editorialKeys);
	}

	/** Keeps the list's releases (it has been retrieved) and tells the listeners. */
	public void setReleases(String editorialKey, List<SDIShopRelease> releases) {
		synchronized (this) {
			// A null list is stored as empty, so the list counts as retrieved with no releases.
			mReleases.put(editorialKey, releases == null ? new ArrayList<SDIShopRelease>() : new ArrayList<>(releases));
			mRetrieved.add(editorialKey);
		}
		// The value is the key, so listeners compare it with the keys they show.
		mRoot.notifyPropertyChanged(PROPERTY_EDITORIAL_RELEASES, editorialKey);
	}

	/** Marks the list as being retrieved, or not; a retrieval that ends has retrieved the list. */
	public void setRetrieving(String editorialKey, boolean retrieving) {
		synchronized (this) {
			if (retrieving) {
				mRetrieving.add(editorialKey);
			} else {
				mRetrieving.remove(editorialKey);
				// Ending a retrieval marks the list retrieved even when no releases were set.
				mRetrieved.add(editorialKey);
			}
		}
		mRoot.notifyPropertyChanged(PROPERTY_RETRIEVING_EDITORIAL_RELEASE_KEY, editorialKey);
	}

	public synchronized boolean isRetrieving(String editorialKey) {
		return mRetrieving.contains(editorialKey);
	}

	public boolean isLoading(String editorialKey) {
		return isRetrieving(editorialKey);
	}

	public boolean isRetrievingEditorialList(String editorialKey) {
		return isRetrieving(editorialKey);
	}

	/** Whether any editorial list is being retrieved. */
	public synchronized boolean isRetrievingEditorialReleases() {
		return !mRetrieving.isEmpty();
	}

	/** Whether a retrieval of the list has ended (it may have found no releases, or failed). */
	public synchronized boolean isLoaded(String editorialKey) {
		return mRetrieved.contains(editorialKey);
	}

	public boolean isEditorialListRetrieved(String editorialKey) {
		return isLoaded(editorialKey);
	}

	/** Whether nothing is awaited for the list: it has been retrieved and no retrieval runs. */
	public synchronized boolean isIdle(String editorialKey) {
		// Both sets are read under one lock, so the answer is consistent. It is true right after
		// setRetrieving(key, false) even if setReleases never ran.
		return mRetrieved.contains(editorialKey) && !mRetrieving.contains(editorialKey);
	}

	/** The covers load as the cards show; the list awaits none once no retrieval of it runs. */
	public boolean areImagesLoaded(String editorialKey) {
		return !isRetrieving(editorialKey);
	}

	/**
	 * Drops the editorial lists held (not those being retrieved), so they are retrieved afresh, and
	 * tells the listeners ("shop_cache_cleared").
	 */
	public void clearShopCache() {
		synchronized (this) {
			// mRetrieving is kept, so isRetrieving stays true for running fetches and a later
			// setReleases refills the list.
			mReleases.clear();
			mRetrieved.clear();
		}
		mRoot.notifyPropertyChanged(PROPERTY_SHOP_CACHE_CLEARED, null);
	}

	// endregion

	// region charts

	public void setLoadingChartArtists(boolean loading) {
		// Unlike the editorial state, this flag is a root-model property rather than a field here.
		mRoot.setProperty(PROPERTY_LOADING_CHART_ARTISTS, loading);
	}

	// endregion

	// region what the user owns, and the basket

	/** Whether the user owns the release or track: bought in this session, or in the library. */
	public boolean isPurchased(long sdiId) {
		// Checks the root model's session purchases first; either source is enough.
		return mRoot.getSessionPurchasedSdiIds().contains(sdiId) || isInLibrary(sdiId);
	}

	public synchronized boolean isInLibrary(long sdiId) {
		return mLibrary.contains(sdiId);
	}

	/** Marks the tracks (their ids) as in the user's library and tells the listeners. */
	public void addToLibrary(List<Long> sdiIds) {
		synchronized (this) {
			// Library ids are only added, never removed, in this class; listeners get the list as
			// passed.
			mLibrary.addAll(sdiIds);
		}
		mRoot.notifyPropertyChanged(PROPERTY_LIBRARY, sdiIds);
	}

	public synchronized boolean isInBasket(long sdiId) {
		return mBasket.contains(sdiId);
	}

	public void removeFromBasket(long sdiId) {
		final boolean removed;
		synchronized (this) {
			// remove reports whether the id was present, so listeners hear only real removals and
			// an absent id causes nothing.
			removed = mBasket.remove(sdiId);
		}
		if (removed) {
			mRoot.notifyPropertyChanged(PROPERTY_BASKET, sdiId);
		}
	}

	// endregion
}
