/*
 * Fetches the signed-in user's locker one page at a time and mirrors its releases, tracks, artists
 * and download formats into the local SQLite database. update loops over pages; fetchPage builds
 * and signs an OAuth request and reads the response, which may be gzipped. parsePage checks the
 * root status and hands the lockerReleases element to parseLockerReleases, and each lockerRelease
 * is stored in its own transaction through parseRelease, parseLockerTracks, parseTrackDetails and
 * parseTrack. The static stoppableProcess is the only state the parsers share: update sets it for
 * the length of one synchronized run, and every loop polls it through isStopRequested. Once each
 * release is committed, cache-state and download-date jobs are queued, and listeners are told by
 * broadcast after each page and at the end.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.oauth.SDIMD1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Fetches locker pages from the API and stores the parsed releases, tracks and artists in the
 * local database.
 */
@Deprecated
public final class SDILockerUpdateService {

	/**
	 * Set by update on entry and cleared in its finally block. Each parsing loop checks it between
	 * child nodes, so a stop request takes effect at the next node rather than in the middle of
	 * one.
	 */
	private static JSAStoppableProcess stoppableProcess;
	private static ArrayList<SDIArtist> updatedArtists = new ArrayList<SDIArtist>();
	private static ArrayList<SDIRelease> updatedReleases = new ArrayList<SDIRelease>();
	private static ArrayList<SDITrack> updatedTracks = new ArrayList<SDITrack>();

	/**
	 * Builds the request query string. This string is to be used during the API endpoint request.
	 * It's also used in the method to create an OAuth signature. The request's content varies
	 * hence it is built programatically rather than statically.
	 *
	 * @return the request query string, never null.
	 */
	private static String buildRequestQuery(HttpClient client, String token,
									 String timestamp, String nonce, Integer page, Integer itemsPerPage, Long releaseId, Long trackId) throws UnsupportedEncodingException {
		JSATuple consumerKey = SDIApplication.getOauthConsumer().getCredentials();
		String requestUrl = SDIConstants.LOCKER_URL;
		// Parameters are appended in name order: country, the oauth_ fields, page, pageSize,
		// releaseId, the method parameters, sort, then trackId. fetchPage uses this one string
		// both for the signature base string and for the URL it sends, so the signed query and the
		// sent query are identical.
		StringBuffer buf = new StringBuffer();
		String country = SDIApplication.getApplicationModel().getSettings().getCountry();
		// Build OAuth info.
		if (null != country) {
			// country is optional. When it is present it carries its own trailing "&", so the
			// oauth_consumer_key pair that follows never needs a leading separator.
			buf.append("country=" + URLEncoder.encode(country, "UTF-8") + "&");
		}
		// A null credentials tuple sends an empty consumer key instead of failing at this point.
		buf.append("oauth_consumer_key=" + URLEncoder.encode(null != consumerKey ? (String) consumerKey.getFirst() : "", "UTF-8"));
		buf.append("&oauth_nonce=" + nonce);
		buf.append("&oauth_signature_method=HMAC-SHA1");
		buf.append("&oauth_timestamp=" + timestamp);
		// token must not be null, because URLEncoder.encode rejects a null string. The nonce and
		// timestamp above are appended without encoding, exactly as fetchPage supplies them.
		buf.append("&oauth_token=" + URLEncoder.encode(token, "UTF-8"));
		// Paging, if requested.
		if (null != page) {
			buf.append("&");
			buf.append("page=");
			buf.append(page);
		}
		if (null != itemsPerPage) {
			buf.append("&");
			buf.append("pageSize=");
			buf.append(itemsPerPage);
		}
		// Per-release query, if requested.
		if (null != releaseId && -1 != releaseId) {
			// A releaseId of -1 is treated like null, so no releaseId filter is sent. update
			// passes null here and for trackId, so a full locker run is never filtered.
			buf.append("&");
			buf.append("releaseId=");
			buf.append(releaseId);
		}
		// Add API method dependent parameters.
		buf.append(SDIOauthHelper.getMethodParameters(requestUrl));
		// sort param.
		buf.append("&sort=" + URLEncoder.encode("purchaseDate desc", "UTF-8"));
		// Per-track query, if requested.
		if (null != trackId && -1 != trackId) {
			buf.append("&");
			buf.append("trackId=");
			buf.append(trackId);
		}
		// The sort value is URL-encoded, so the space in "purchaseDate desc" is sent as "+",
		// giving sort=purchaseDate+desc.
		return buf.toString();
	}

	/**
	 * Returns the value of the named attribute, or defaultValue when the attribute is absent. node
	 * must be an element, because only elements have an attribute map. Callers pass "-1", so a
	 * node without an id parses to -1 through Long.valueOf.
	 */
	private static String getAttributeOrDefault(Node node, String attributeName, String defaultValue) {
		String value = null;
		Node item = node.getAttributes().getNamedItem(attributeName);
		if (null != item) {
			value = item.getNodeValue();
		}
		else {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Gathers the format children of every downloadUrl element under node into one list, then
	 * removes duplicates in place through JSAArrayUtil. Node type 1 is Node.ELEMENT_NODE.
	 */
	private static List<SDIFormat> parseDownloadFormats(Node node) {
		List<SDIFormat> formats = new ArrayList<SDIFormat>();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == 1) {
				if (child.getNodeName().equals("downloadUrl")) {
					formats.addAll(SDILockerUpdateService.parseFormats(child));
				}
			}
		}
		JSAArrayUtil.removeDuplicatesInPlace(formats);
		return formats;
	}

	/**
	 * Selects a track format from a given format list.
	 */
	private static SDIFormat findTrackFormat(Collection<SDIFormat> formats) {
		// Returns the first format, in collection order, whose file format
		// SDITrackFormat.isTrackFormat accepts, or null when none qualifies. A null collection
		// throws IllegalArgumentException.
		SDIFormat selectedFormat = null;
		if (null == formats) {
			throw new IllegalArgumentException();
		}
		for (SDIFormat format: formats) {
			if (SDITrackFormat.isTrackFormat(format.getFileFormat())) {
				selectedFormat = format;
				break;
			}
		}
		return selectedFormat;
	}

	/**
	 * Parses one page body. A root status other than "ok" throws, so update logs the failure and
	 * returns false. Otherwise only the first lockerReleases element is parsed. When no such
	 * element exists, or a stop cuts the loop short, an unfinished empty result is returned.
	 */
	private static TempReleaseResult parsePage(Context context, String input, HttpClient httpClient, String token, String secret, int pageNumber) throws Exception {
		Log.i("SDIU", "Page Parsing Start");
		TempReleaseResult result = null;
		// there is junk before the XML declaration
		String validXml = input.substring(input.indexOf("<?xml"));
		// Any bytes before the XML declaration are dropped. If the body has no "<?xml" at all,
		// indexOf returns -1 and substring throws, so the page counts as failed.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream is = new ByteArrayInputStream(validXml.getBytes());
		Document doc = dBuilder.parse(is);
		int error = 0;
		Node rootElement = doc.getDocumentElement();
		NamedNodeMap attr = rootElement.getAttributes();
		// The status attribute is read from the document element. If that attribute is missing,
		// node is null and the page fails with an exception.
		Node node = attr.getNamedItem("status");
		String status = node.getNodeValue();
		if (!status.equals("ok")) {
			error = R.string.connectivity_lost_try_again;
			throw new Exception("locker page status " + status);
		}
		if (0 == error) {
			// get library releases
			NodeList lockerReleasesNode = doc.getDocumentElement().getElementsByTagName("lockerReleases");
			// getElementsByTagName searches the whole subtree and returns only elements with this
			// name, so the type and name test below holds for the first item.
			if (null != lockerReleasesNode && lockerReleasesNode.getLength() > 0) {
				for (int i = 0; i < lockerReleasesNode.getLength(); i++) {
					// A stop request leaves result null, and the fallback at the end of the method
					// then supplies an unfinished result.
					if (isStopRequested()) {
						break;
					}
					Node element = lockerReleasesNode.item(i);
					if (element.getNodeType() == 1 && element.getNodeName().equals("lockerReleases")) {
						result = parseLockerReleases(context, element, pageNumber);
						// Tell the world we've processed a page.
						Intent pageProcessedIntent = new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
						context.sendBroadcast(pageProcessedIntent);
						break;
					}
				}
			}
		}
		if (null == result) {
			result = new TempReleaseResult();
			result.setFinished(false);
		}
		return result;
	}

	/**
	 * Parses the locker releases container node. The result records whether any entity changed
	 * during the parsing process, the number of pages and the last parsed locker release.
	 * 
	 * @param context calling context.
	 * @param node the container node.
	 * @param pageNumber the number of the current page.
	 * @return the page result.
	 */
	private static TempReleaseResult parseLockerReleases(Context context, Node node, int pageNumber) {
		// Walks the children of lockerReleases. Each lockerRelease is stored, and pageSize and
		// totalItems set the page count that update uses as its loop bound.
		Boolean entityUpdateState = false;
		UnmarshallLockerReleaseResult unmarshallResult = null;
		NodeList innerNodes = node.getChildNodes();
		int totalItems = 0;
		// Defaults to the 50 items per page that update requests. totalItems is divided by
		// whatever pageSize has been read so far, so the default applies when pageSize is missing
		// or comes after totalItems.
		int pageSize = 50;
		TempReleaseResult progressObject = new TempReleaseResult();
		for (int i = 0; i < innerNodes.getLength(); ++i) {
			if (isStopRequested()) {
				break;
			}
			Node childNode = innerNodes.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (childNode.getNodeName().equals("lockerRelease")) {
				unmarshallResult = parseLockerRelease(context, childNode, pageNumber);
				// The flag is sticky: it turns true at the first lockerRelease that reports
				// changes and stays true for the rest of the page.
				if (true == entityUpdateState || UnmarshallLockerReleaseResult.hasChanges(unmarshallResult)) {
					entityUpdateState = true;
				}
				else {
					entityUpdateState = false;
				}
				continue;
			}
			else if (childNode.getNodeName().equals("pageSize")) {
				// A missing or non-numeric value throws NumberFormatException. Nothing in the
				// parse chain catches it, so the whole update fails.
				pageSize = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, "pageSize"));
				continue;
			}
			else if (childNode.getNodeName().equals("totalItems")) {
				totalItems = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, "totalItems"));
				// For example, totalItems 120 with pageSize 50 gives ceil(2.4) = 3 pages.
				// totalItems 0 gives 0 pages, and update's loop then ends after the current page.
				int pageCount = (int) Math.ceil(totalItems / (double) pageSize);
				progressObject.setPageCount(pageCount);
				continue;
			}
		}
		// ensure the return value has an appropriate update state
		progressObject.setFinished(entityUpdateState);
		// finished records whether any release on the page changed. lockerResult holds only the
		// last lockerRelease parsed.
		progressObject.lockerResult = unmarshallResult;
		return progressObject;
	}

	/**
	 * Finds the artist by API id and type 0, inserting a bare row when none exists. Details are
	 * read from the node and the release link is written only when no link exists yet, so an
	 * artist already linked to this release keeps its stored fields. changed is true only for a
	 * newly inserted artist.
	 */
	private static UnmarshallReleaseArtistResult parseReleaseArtist(Node node, Long releaseId, SQLiteDatabase db) {
		String artistId = getAttributeOrDefault(node, "id", "-1");
		// This runs inside parseRelease's try block, so a non-numeric id makes parseRelease return
		// null instead of failing the page.
		long id = Long.valueOf(artistId);
		SDIArtist artist = SDIArtist.load(db, id, 0);
		boolean newArtist = null == artist;
		if (newArtist) {
			artist = new SDIArtist();
			artist.setId(id);
			// DB: ins Artist.
			artist.insert(db);
		}
		if (!SDIReleaseArtist.exists(db, releaseId.longValue(), artist.getId())) {
			NodeList innerNodes = node.getChildNodes();
			for (int j = 0; j < innerNodes.getLength(); j++) {
				Node node2 = innerNodes.item(j);
				if (node2.getNodeType() == Node.ELEMENT_NODE) {
					if (node2.getNodeName().equals("name")) {
						String strName = SDIXMLHelper.getTagValue((Element) node2, node2.getNodeName());
						artist.setName(strName);
					}
					else if (node2.getNodeName().equals("appearsAs")) {
						String appearsAs = SDIXMLHelper.getTagValue((Element) node2, "appearsAs");
						artist.setAppearsAs(appearsAs);
					}
					else if (node2.getNodeName().equals("url")) {
						String url = SDIXMLHelper.getTagValue((Element) node2, "url");
						artist.setUrl(url);
					}
					// Only set artist image URL if it's not already defined.
					else if (node2.getNodeName().equals("image") && TextUtils.isEmpty(artist.getImageUrl())) {
						// Because the image is set only when none is stored yet, the first image
						// seen for an artist wins, and later image nodes never replace it.
						String strImage = SDIXMLHelper.getTagValue((Element) node2, "image");
						artist.setImageUrl(strImage);
					}
				}
			}
			// The API id is reassigned and the state is reset to 0 before the update, whether the
			// row was just inserted or loaded.
			artist.setId(id);
			artist.setState(0);
			// DB: upd Artist.
			artist.update(db);
			SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
			releaseArtist.setArtistId(artist.getId());
			releaseArtist.setReleaseId(releaseId.longValue());
			// DB: ins ReleaseArtist.
			releaseArtist.insert(db);
		}
		UnmarshallReleaseArtistResult result = new UnmarshallReleaseArtistResult();
		result.setChanged(newArtist);
		result.setArtist(artist);
		return result;
	}


	/**
	 * Extracts differing release fields from a tag node.
	 */
	private static UnmarshallReleaseResult parseRelease(Context context, Node node, int pageNo, SQLiteDatabase db) {
		// Creates or refreshes the release row for a release node and links its artists. The
		// result is changed only when the release row or an artist row was newly inserted; field
		// edits to an existing release do not count.
		SDIRelease release;
		boolean changed = false;
		UnmarshallReleaseArtistResult unmarshallArtistResult = null;
		NodeList innerNodes = node.getChildNodes();

		// Parse & process ID.
		String releaseId = getAttributeOrDefault(node, "id", "-1");
		// A missing id gives -1, which is then looked up like any other id.
		long id = Long.valueOf(releaseId);
		release = SDIRelease.findBySdiIdAndType(db, id, 0);
		if (null == release) {
			changed = true;
		}

		// Setup release.
		if (changed) {
			// A new release is inserted before its children are read so that release.getId() is
			// valid when parseReleaseArtist writes link rows.
			release = new SDIRelease();
			release.setSdiId(id);
			release.insert(db);
		}

		// Any exception while reading children, such as a bad artist id or a download date
		// parseDownload rejects, prints the stack trace and returns null. Rows written so far stay
		// in the caller's transaction.
		try {
			for (int i = 0; i < innerNodes.getLength(); i++) {
				if (isStopRequested()) {
					break;
				}
				Node childNode = innerNodes.item(i);
				if (childNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (childNode.getNodeName().equals("title")) {
					String title = SDIXMLHelper.getTagValue((Element) childNode, "title");
					release.setTitle(title);
				}
				else if (childNode.getNodeName().equals("label")) {
					parseLabel(childNode, release);
				}
				else if (childNode.getNodeName().equals("explicitContent")) {
					// Only "true", in any case, maps to 1. A missing value or any other text maps
					// to 0.
					int explicit = Boolean.valueOf(SDIXMLHelper.getTagValue((Element)childNode, childNode.getNodeName())) ? 1 : 0;
					release.setExplicit(explicit);
				}
				else if (childNode.getNodeName().equals("version")) {
					String version = SDIXMLHelper.getTagValue((Element)childNode, "version");
					release.setVersion(version);
				}
				else if (childNode.getNodeName().equals("artist")) {
					// With several artist nodes, each is linked, and only the last one's result is
					// kept for the returned artist and changed flag.
					unmarshallArtistResult = parseReleaseArtist(childNode, release.getId(), db);
				}
				else if (childNode.getNodeName().equals("image")) {
					String image = SDIXMLHelper.getTagValue((Element) childNode, "image");
					release.setImage(image);
				}
				else if (childNode.getNodeName().equals("url")) {
					String url = SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName());
					release.setUrl(url);
				}
				else if (childNode.getNodeName().equals("download")) {
					parseReleaseDate(childNode, release);
				}
			}
		}
		catch (Exception e) {
			// A null return reaches parseLockerRelease, which still commits its transaction, so a
			// partly filled release row can remain.
			e.printStackTrace();
			return null;
		}

		// Finish building release and save to database
		parseAvailability(node, release);
		// DB stuff.
		release.setSdiId(id);
		// parseAvailability reads "available" from the siblings of this node, not from its
		// children. Type 0 matches the type that findBySdiIdAndType uses for lookup.
		release.setReleaseType(0);
		// More than one associated artist: link the release to the shared artist 209 instead.
		Cursor artistCursor = null;
		try {
			// The cursor counts every link row for this release, including those just inserted.
			// moveToFirst is false for an empty cursor, so a release with no artist links is left
			// alone.
			artistCursor = SDIReleaseArtist.queryByRelease(db, release.getId());
			if (artistCursor.moveToFirst() && artistCursor.getCount() > 1) {
				// For example, two artist nodes give two link rows; both are deleted and replaced
				// by one link, and the flag is set to 1.
				release.setHasMultipleArtistsFlag(1);
				SDIReleaseArtist.deleteByRelease(release.getId(), db);
				SDIReleaseArtist curArtistLinker = new SDIReleaseArtist();
				// TODO: replace hard-coded value.
				curArtistLinker.setArtistId(SDIArtist.findId(db, (long)209, 0));
				curArtistLinker.setReleaseId(release.getId());
				if (!SDIReleaseArtist.exists(db, release.getId(), curArtistLinker.getArtistId())) {
					curArtistLinker.insert(db);
				}
			}
		}
		finally {
			// Closed in finally so the cursor is released even when a query or insert throws.
			if (null != artistCursor && !artistCursor.isClosed()) {
				artistCursor.close();
			}
		}

		// Save release.
		release.update(db);
		// Fields set in the loop are saved here, after the multiple-artist step has changed the
		// flag.
		UnmarshallReleaseResult result = new UnmarshallReleaseResult();
		result.setRelease(release);
		result.setArtist(null != unmarshallArtistResult ? unmarshallArtistResult.getArtist() : null);
		// The artist reported is the last one parsed; when the release has no artist node it is
		// null.
		result.setChanged(changed || (null != unmarshallArtistResult && unmarshallArtistResult.isChanged()));
		return result;
	}

	// Parses the lockerTracks node of a locker release.
	private static UnmarshallTracksResult parseLockerTracks(Context context, Node node, SDIRelease release, SQLiteDatabase db) {
		// artistSet collects every artist met on any track. newTrackSet and newArtistSet take
		// entries only from tracks that were new rows, so an artist joins newArtistSet because its
		// track was new, not because the artist itself was. The sets merge entries that are equal
		// by their equals method.
		Set<SDIArtist> artistSet = new HashSet<SDIArtist>();
		boolean changed = false;
		Set<SDITrack> newTrackSet = new HashSet<SDITrack>();
		NodeList innerNodes = node.getChildNodes();
		Set<SDIArtist> newArtistSet = new HashSet<SDIArtist>();
		List<SDITrack> trackList = new ArrayList<SDITrack>();
		for (int j = 0; j < innerNodes.getLength(); j++) {
			if (isStopRequested()) {
				break;
			}
			Node node2 = innerNodes.item(j);
			if (node2.getNodeType() == Node.ELEMENT_NODE) {
				if (node2.getNodeName().equals("lockerTrack")) {
					// This also parses track and track artist.
					UnmarshallTrackResult trackResult = parseTrackDetails(context, node2, release, db);
					if (null == trackResult) {
						continue;
					}
					SDITrack track = UnmarshallTrackResult.getTrack(trackResult);
					SDIArtist artist = UnmarshallTrackResult.getArtist(trackResult);
					if (null != track) {
						trackList.add(track);
					}
					if (null != artist) {
						artistSet.add(artist);
					}
					// A null track result, which happens when no track element is present, skips
					// the lockerTrack entirely.
					if (null != track && UnmarshallTrackResult.isNew(trackResult)) {
						newTrackSet.add(track);
					}
					if (null != artist && UnmarshallTrackResult.isNew(trackResult)) {
						newArtistSet.add(artist);
					}
					// Sticky, as in parseLockerReleases: once any track reports a change, changed
					// stays true.
					if (false == changed && !UnmarshallTrackResult.isChanged(trackResult)) {
						changed = false;
					}
					else {
						changed = true;
					}
				}
			}
		}
		UnmarshallTracksResult result = new UnmarshallTracksResult();
		// The setter names do not match the contents. setTracks receives only new tracks,
		// setTrackArtists receives only artists of new tracks, and setArtists receives all
		// artists, while trackList holds every parsed track. parseLockerRelease depends on this
		// split.
		UnmarshallTracksResult.setTrackList(result, trackList);
		UnmarshallTracksResult.setArtists(result, artistSet);
		UnmarshallTracksResult.setTracks(result, newTrackSet);
		UnmarshallTracksResult.setTrackArtists(result, newArtistSet);
		UnmarshallTracksResult.setChanged(result, changed);
		return result;
	}

	/**
	 * Parse and apply the release's date.
	 *
	 * @param release the release which the date is to be set. Never null.
	 */
	private static void parseReleaseDate(Node item, SDIRelease release) throws Exception {
		// Exceptions from parseDownload propagate to parseRelease's catch block.
		release.setReleaseDate(SDIXmlUtil.parseDownload(item).getReleaseDate());
	}

	/**
	 * Downloads a track's file when it is not already cached and reports whether this call
	 * produced a cached file. The method sets no download date when nothing new was fetched.
	 */
	private static boolean downloadTrackFile(SDITrack track, Context context, SQLiteDatabase db, List<SDIFormat> trackFormats) {
		boolean changed = false;
		// The cache state falls back to NOT_CACHED, so only a track known to be DOWNLOADED skips
		// the download.
		boolean downloaded = track.resolveCacheState(SDITrack.CacheState.NOT_CACHED) == SDITrack.CacheState.DOWNLOADED;
		JSATuple fileDetails = null;
		// Track not yet downloaded?
		if (!downloaded) {
			fileDetails = SDITrackHelper.downloadTrack(context, db, track, trackFormats);
		}
		// Ensures something has downloaded and the track wasn't already downloaded.
		if (null != fileDetails && !downloaded) {
			// A non-null file tuple is not enough on its own; the media server must also report
			// the track as cached before it counts as a change.
			changed = SDIMediaServer.isTrackCached(context, db, track);
			if (changed) {
				// The download date recorded is the downloaded file's last-modified time, read
				// from the first element of the tuple.
				SDIUpdateTrackDownloadDateJob.execute(context, db, track.getId(), new Date(((File)fileDetails.getFirst()).lastModified()), false, false);
			}
		}
		return changed;
	}

	/**
	 * Returns one SDIFormat for each format child element, in document order.
	 */
	private static List<SDIFormat> parseFormats(Node node) {
		List<SDIFormat> formats = new ArrayList<SDIFormat>();
		NodeList innerNodes = node.getChildNodes();
		for (int i = 0; i < innerNodes.getLength(); i++) {
			Node childNode = innerNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("format")) {
					SDIFormat format = SDIXmlUtil.parseFormat(childNode);
					formats.add(format);
				}
			}
		}
		return formats;
	}

	// This method assumes that services requires consumer key and consumer secret
	private static TempReleaseResult fetchPage(Context context, HttpClient httpClient, String token, String secret,
											   Integer page, Integer itemsPerPage, int pageNo, Long releaseId, Long trackId) throws Exception {
		// Fetches one locker page and parses it. page and itemsPerPage go into the query, and
		// pageNo is passed on to the parsers. Network, signing and parse failures all propagate to
		// update.
		JSATuple consumerKey = SDIApplication.getOauthConsumer().getCredentials();
		// The OAuth timestamp is corrected by the stored server time delta.
		String oauthTimestamp = SDIOauthHelper.getTimestamp(SDIServerUtil.getServerTimeDelta(), consumerKey);
		final BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		// A fresh nonce is generated for each request.
		String query = buildRequestQuery(httpClient, token, oauthTimestamp, SDIOauthHelper.generateNonce(), page, itemsPerPage, releaseId, trackId);
		String url = SDIConstants.LOCKER_URL;
		// The signing key is the encoded consumer secret and the encoded token secret joined by
		// "&", as in OAuth 1.0. A missing consumer key gives an empty secret part.
		String oauthSignature = SDIMD1HashCalculator.calculate(SDIOauthHelper.getSignatureBaseString(url, query),
				Uri.encode(consumerKey != null ? (String) consumerKey.getSecond() : "") + "&" + Uri.encode(secret));
		// The signature is URL-encoded and appended last, after the exact query that was signed.
		HttpResponse response = httpClient.execute(SDIServerUtil.createRequest(url + "?" + query + "&oauth_signature=" + URLEncoder.encode(oauthSignature, "UTF-8"),true, true));
		InputStream stream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// The response is unzipped only when Content-Encoding says gzip, compared without regard
		// to case; any other body is read as it is.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			stream = new GZIPInputStream(stream);
		}
		// The whole body is read into a string before parsing, because parsePage first has to cut
		// it at the XML declaration.
		return parsePage(context, SDIHelper.readStreamAsString(stream), httpClient, token, secret, pageNo);
	}



	/**
	 * Parses a single locker release node with its release and locker tracks.
	 *
	 * @return UnmarshallLockerReleaseResult
	 */
	private static UnmarshallLockerReleaseResult parseLockerRelease(Context context, Node node, int pageNo) {
		// Stores one lockerRelease in a single transaction, then queues cache and download-date
		// jobs. The release element must come before lockerTracks, because the tracks are tied to
		// the release parsed earlier in the loop.
		UnmarshallReleaseResult unmarshallReleaseResult = null;
		UnmarshallTracksResult unmarshallTracksResult = null;
		NodeList innerNodes = node.getChildNodes();
		// All writes for one locker release go through this single writable database.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		// An exception thrown by the track parsers skips setTransactionSuccessful, so
		// endTransaction rolls back every row this lockerRelease wrote.
		db.beginTransaction();
		try {
			for (int i = 0; i < innerNodes.getLength(); i++) {
				if (isStopRequested()) {
					break;
				}
				Node childNode = innerNodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (childNode.getNodeName().equals("release")) {
						unmarshallReleaseResult = parseRelease(context, childNode, pageNo, db);
					}
					else if (childNode.getNodeName().equals("lockerTracks")) {
						// If lockerTracks comes before release, unmarshallReleaseResult is still
						// null when it is used here.
						unmarshallTracksResult = parseLockerTracks(context, childNode, UnmarshallReleaseResult.getRelease(unmarshallReleaseResult), db);
					}
				}
			}
			// This is reached after a stop request as well, so the nodes parsed before the stop
			// are committed.
			db.setTransactionSuccessful();
		}
		finally {
			// Ends the transaction whether or not it succeeded. The jobs below therefore run
			// outside it and work on committed rows.
			db.endTransaction();
		}
		// Queue cache state and download date jobs for the parsed entities.
		SDIRelease release = null == unmarshallReleaseResult ? null : UnmarshallReleaseResult.getRelease(unmarshallReleaseResult);
		// trackSet holds only tracks that were new rows, so cache-state jobs are queued only for
		// new tracks.
		Set<SDITrack> trackSet = null == unmarshallTracksResult ? new HashSet<SDITrack>() : UnmarshallTracksResult.getTracks(unmarshallTracksResult);
		Set<SDIArtist> artistSet = null == unmarshallTracksResult ? new HashSet<SDIArtist>() : UnmarshallTracksResult.getArtists(unmarshallTracksResult);
		for (SDITrack track: trackSet) {
			SDIUpdateTrackCacheStateJob.execute(context, db, track.getId(), false, false);
		}
		// Every artist met on any track gets a cache-state job, new or not.
		for (SDIArtist artist: artistSet) {
			SDIUpdateArtistCacheStateJob.execute(context, db, artist.getId());
		}
		// Create cache job only when there is a release and it has at least one track.
		if (null != release && 0 != trackSet.size()) {
			// Because trackSet holds only new tracks, a release whose tracks all existed already
			// gets no release jobs.
			SDIUpdateReleaseCacheStateJob.execute(context, db, release.getId());
		}
		// Artist download-date jobs are queued after all the cache-state jobs above.
		for (SDIArtist artist: artistSet) {
			SDIUpdateArtistDownloadDateJob.execute(context, db, artist.getId());
		}
		if (null != release && 0 != trackSet.size()) {
			SDIUpdateReleaseDownloadDateJob.execute(context, db, release.getId());
		}
		// Prepare this method return value.
		List<SDITrack> tracks = null == unmarshallTracksResult ? new ArrayList<SDITrack>() : UnmarshallTracksResult.getTrackList(unmarshallTracksResult);
		// artists is the set held inside the tracks result, so adding the release artist below
		// changes that set in place.
		Set<SDIArtist> artists = null == unmarshallTracksResult ? new HashSet<SDIArtist>() : UnmarshallTracksResult.getTrackArtists(unmarshallTracksResult);
		// The returned track list covers every parsed track, while the returned artists cover only
		// artists of new tracks plus the release's artist.
		if (null != unmarshallReleaseResult && null != UnmarshallReleaseResult.getArtist(unmarshallReleaseResult)) {
			artists.add(UnmarshallReleaseResult.getArtist(unmarshallReleaseResult));
		}
		// The locker release counts as changed when either the release or any of its tracks
		// changed.
		boolean releaseChanged = null != unmarshallReleaseResult && UnmarshallReleaseResult.isChanged(unmarshallReleaseResult);
		boolean tracksChanged = null != unmarshallTracksResult && UnmarshallTracksResult.hasChanges(unmarshallTracksResult);

		UnmarshallLockerReleaseResult unmarshallResult = new UnmarshallLockerReleaseResult();
		UnmarshallLockerReleaseResult.setChanged(unmarshallResult, releaseChanged || tracksChanged);
		UnmarshallLockerReleaseResult.setRelease(unmarshallResult, release);
		UnmarshallLockerReleaseResult.setTracks(unmarshallResult, tracks);
		UnmarshallLockerReleaseResult.setArtists(unmarshallResult, artists);
		return unmarshallResult;
	}

	/**
	 * Works like parseReleaseArtist but links the artist to a track. Details are read and the link
	 * is written only when the track is not yet linked to the artist. The artist is always
	 * returned, but whether it was new is not.
	 */
	private static UnmarshallTrackArtistResult parseTrackArtist(Node node, Long trackId, SQLiteDatabase db) {
		SDITrackArtist linker = null;
		String artistId = getAttributeOrDefault(node, "id", "-1");
		long id = Long.valueOf(artistId);
		SDIArtist artist = SDIArtist.load(db, id, 0);
		boolean newArtist = null == artist;
		if (newArtist) {
			artist = new SDIArtist();
			artist.setId(id);
			// DB: ins Artist.
			artist.insert(db);
		}
		// trackId is the local row id from parseTrack, so that track row must already be inserted.
		if  (!SDITrackArtist.exists(db, trackId.longValue(), artist.getId())) {
			NodeList innerNodes = node.getChildNodes();
			for (int j = 0; j < innerNodes.getLength(); j++) {
				Node node2 = innerNodes.item(j);
				if (node2.getNodeType() == Node.ELEMENT_NODE) {
					if (node2.getNodeName().equals("name")) {
						String strName = SDIXMLHelper.getTagValue((Element) node2, node2.getNodeName());
						artist.setName(strName);
					}
					else if (node2.getNodeName().equals("appearsAs")) {
						String appearsAs = SDIXMLHelper.getTagValue((Element) node2, "appearsAs");
						artist.setAppearsAs(appearsAs);
					}
					else if (node2.getNodeName().equals("url")) {
						String url = SDIXMLHelper.getTagValue((Element) node2, "url");
						artist.setUrl(url);
					}
					// Only set artist image URL if it's not already defined.
					else if (node2.getNodeName().equals("image") && TextUtils.isEmpty(artist.getImageUrl())) {
						String strImage = SDIXMLHelper.getTagValue((Element) node2, "image");
						artist.setImageUrl(strImage);
					}
				}
			}
			// DB: upd Artist.
			artist.setId(id);
			artist.setState(0);
			artist.update(db);
			linker = new SDITrackArtist();
			linker.setArtistId(artist.getId());
			linker.setTrackId(trackId.longValue());
			linker.insert(db);
		}
		// No changed flag is set, so a new track artist does not mark the track as changed.
		UnmarshallTrackArtistResult result = new UnmarshallTrackArtistResult();
		result.setArtist(artist);
		return result;
	}

	/**
	 * Reads one lockerTrack. The track element must come first, because remainingDownloads and
	 * purchaseDate act on the track it produced, and downloadUrls is skipped until a track exists.
	 */
	private static UnmarshallTrackResult parseTrackDetails(Context context, Node node, SDIRelease release, SQLiteDatabase db) {
		UnmarshallTrackResult trackResult = null;
		NodeList innerNodes = node.getChildNodes();
		for (int i = 0; i < innerNodes.getLength(); i++) {
			if (isStopRequested()) {
				break;
			}
			Node childNode = innerNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("track")) {
					trackResult = parseTrack(context, childNode, release, db);
				}
				else if (childNode.getNodeName().equals("remainingDownloads")) {
					String countDownload = SDIXMLHelper.getTagValue((Element)childNode, "remainingDownloads");
					if (null != countDownload) {
						// A non-numeric count throws NumberFormatException, and nothing up to
						// update catches it. The release's transaction is rolled back and the
						// update fails.
						int count = Integer.parseInt(countDownload);
						UnmarshallTrackResult.getTrack(trackResult).setRemainingDownloads(count);
						UnmarshallTrackResult.getTrack(trackResult).updateTrack(db);
					}
				}
				else if (childNode.getNodeName().equals("purchaseDate")) {
					String purchaseDate = SDIXMLHelper.getTagValue((Element) childNode, "purchaseDate");
					// The ISO 8601 text becomes epoch milliseconds. An unparseable value throws
					// IllegalArgumentException, which fails the update in the same way.
					Date dateTime = new Date(ISODateTimeFormat.dateTimeParser().parseMillis(purchaseDate));
					UnmarshallTrackResult.getTrack(trackResult).setPurchaseDate(dateTime.getTime());
					UnmarshallTrackResult.getTrack(trackResult).updateTrack(db);
					// The release keeps the latest purchase time among its tracks. For example,
					// tracks bought at 1000 ms and then 3000 ms leave the release at 3000.
					if (release.getPurchaseDate() < dateTime.getTime()) {
						release.setPurchaseDate(dateTime.getTime());
						release.update(db);
					}
				}
				else if (childNode.getNodeName().equals("downloadUrls") && null != trackResult) {
					// All formats from every downloadUrl, with duplicates removed.
					List<SDIFormat> formats = parseDownloadFormats(childNode);
					// Media type and streamability are stored only when at least one format is a
					// track format. Streamable is true when any format in the list is streamable,
					// not just the chosen one.
					SDIFormat trackFormat = findTrackFormat(formats);
					if (null != trackFormat) {
						String strExt = trackFormat.getFileFormat();
						// the column holds the media type ("audio", "video", "pdf") of the file format
						UnmarshallTrackResult.getTrack(trackResult).setTrackMediaType(SDITrack.getMediaType(strExt));
						// The track row is saved before the formats are stored, and the download
						// step below reads that row.
						boolean isStreamable = SDIFormat.containsStreamableFormat(formats);
						UnmarshallTrackResult.getTrack(trackResult).setStreamable(isStreamable);
						// DB: upd track.
						UnmarshallTrackResult.getTrack(trackResult).updateTrack(db);
						if (UnmarshallTrackResult.getTrack(trackResult).resolveCacheState(SDITrack.CacheState.NOT_CACHED).isDownloadable()) {
						}
						// The formats are saved, reloaded from the database, and the stored list
						// is passed to the download.
						SDITrackFormat.saveFormats(db, UnmarshallTrackResult.getTrack(trackResult).getId(), formats);
						List trackFormats = SDITrackFormat.loadFormats(db, UnmarshallTrackResult.getTrack(trackResult).getId());
						// The track's changed flag becomes the download outcome: true only when a
						// file was newly fetched and cached.
						UnmarshallTrackResult.setChanged(trackResult, downloadTrackFile(UnmarshallTrackResult.getTrack(trackResult), context, db, trackFormats));
					}
				}
			}
		}
		return trackResult;
	}

	// Notifies listeners that the locker update has finished.
	private static void sendFinishedBroadcast(Context context) {
		// Two signals go out: a plain broadcast with this action, and a "locker_update" action
		// sent through JSABroadcastSender.
		Intent intent = new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
		context.sendBroadcast(intent);
		JSABroadcastSender.sendAction(context, "locker_update");
	}

	/**
	 * Sets the release label from a label element nested inside the label node.
	 */
	private static void parseLabel(Node node, SDIRelease release) {
		NodeList innerNodes = node.getChildNodes();
		for (int i = 0; i < innerNodes.getLength(); i++) {
			Node childNode = innerNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				// If there are several nested label elements, the last one wins.
				if (childNode.getNodeName().equals("label")) {
					String strLabel = SDIXMLHelper.getTagValue((Element) childNode, "label");
					release.setLabel(strLabel);
				}
			}
		}
	}

	/**
	 * Creates or refreshes the track row for a track node and records whether the row was new.
	 */
	private static UnmarshallTrackResult parseTrack(Context context, Node node, SDIRelease release, SQLiteDatabase db) {
		SDITrack track;
		String trackId = getAttributeOrDefault(node, "id", "-1");
		long id = Long.valueOf(trackId);
		// Looks up the track by API id and type 0, the same type written before saving.
		track = SDITrack.getTrackBySdiId(db, id, 0);
		UnmarshallTrackResult result = new UnmarshallTrackResult();
		boolean newTrack = null == track;
		UnmarshallTrackResult.setNew(result, newTrack);
		// A new track is inserted first so that track.getId() is valid when parseTrackArtist
		// writes link rows.
		if (newTrack) {
			track = new SDITrack();
			track.setSdiId(id);
			track.insertTrack(db);
		}
		// An existing track is moved to the release being parsed, even if it was stored under
		// another release.
		track.setReleaseId(release.getId());
		NodeList innerNodes = node.getChildNodes();
		for (int i = 0; i < innerNodes.getLength(); i++) {
			if (isStopRequested()) {
				break;
			}
			Node childNode = innerNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("title")) {
					String title = SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName());
					track.setTitle(title);
				}
				else if (childNode.getNodeName().equals("duration")) {
					try {
						// The parsed value is widened to long. A bad value is logged when logging
						// is on, and the stored duration stays as it was.
						long duration = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
						track.setDuration(duration);
					}
					catch (NumberFormatException numExcp) {
						if (SDIApplication.isLoggingEnabled()) {
							JSALogUtil.error("error parsing track duration", numExcp);
						}
					}
				}
				else if (childNode.getNodeName().equals("version")) {
					String version = SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName());
					track.setVersion(version);
				}
				else if (childNode.getNodeName().equals("artist")) {
					UnmarshallTrackArtistResult unmarshallTrackArtistResult = parseTrackArtist(childNode, track.getId(), db);
					UnmarshallTrackResult.setArtistResult(result, UnmarshallTrackArtistResult.getArtist(unmarshallTrackArtistResult));
				}
				else if (childNode.getNodeName().equals("trackNumber")) {
					try {
						int trackNum = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
						track.setTrackNumber(trackNum);
					}
					catch (NumberFormatException numExcp) {
						if (SDIApplication.isLoggingEnabled()) {
							JSALogUtil.error("error parsing track number", numExcp);
						}
					}
				}
				else if (childNode.getNodeName().equals("url")) {
					String url = SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName());
					track.setUrl(url);
				}
			}
		}
		// Type and API id are set again before the single update that saves all fields read above.
		track.setTrackType(0);
		track.setSdiId(id);
		track.updateTrack(db);
		UnmarshallTrackResult.setTrack(result, track);
		return result;
	}

	/**
	 * Sets the release's availability from an "available" element that is a sibling of the release
	 * node.
	 */
	private static void parseAvailability(Node node, SDIRelease release) {
		// The search runs over the children of the parent node, which is the lockerRelease.
		NodeList nodes = node.getParentNode().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("available")) {
					Boolean available = Boolean.parseBoolean(SDIXMLHelper.getTagValue((Element) childNode, "available"));
					release.setAvailable(available);
				}
			}
		}
	}

	/**
	 * Runs the locker update: fetches every page of the signed-in user's locker and stores its
	 * releases, tracks, artists and formats, telling of each page with LOCKER_ACTION_PAGE_PROCESSED
	 * and of the end with LOCKER_ACTION_FINISHED. Blocks; call it off the main thread.
	 *
	 * @param process stops the update between entities when stopped; may be null
	 * @return whether every page was fetched; false when nobody is signed in or a page failed
	 */
	public static synchronized boolean update(Context context, JSAStoppableProcess process) {
		// Runs one full locker update. It is synchronized because stoppableProcess is shared
		// static state.
		final JSATuple<String, String> accessToken = SDIApplication.getApplicationModel().getAccessToken();
		// With no access token, the method returns before the try block, so no finished broadcast
		// is sent.
		if (accessToken == null) {
			return false;
		}
		// Must be set before the first fetch, because every parser consults it through
		// isStopRequested.
		stoppableProcess = process;
		try {
			final HttpClient httpClient = SDIServerUtil.getHttpClient();
			// pageCount starts at 1 so the first page is always fetched, and each page replaces it
			// with its own count. For example, if page 1 reports 3 pages, pages 2 and 3 follow.
			int pageCount = 1;
			for (int page = 1; page <= pageCount && !isStopRequested(); page++) {
				// page serves both as the query page and as the page number passed to the parsers,
				// with 50 items per page requested.
				pageCount = fetchPage(context, httpClient, accessToken.getFirst(), accessToken.getSecond(), page, 50, page, null, null).getPageCount();
			}
			// Returns false if a stop request cut the run short, even though the fetched pages are
			// kept.
			return !isStopRequested();
		} catch (Exception e) {
			JSALogUtil.logError("locker update failed", e, SDILockerUpdateService.class);
			return false;
		} finally {
			// Cleared and announced even after a failure or a stop, so listeners always learn that
			// the run has ended.
			stoppableProcess = null;
			sendFinishedBroadcast(context);
		}
	}

	/**
	 * A null process never stops the run.
	 */
	private static boolean isStopRequested() {
		return (null != stoppableProcess && stoppableProcess.isStopped());
	}
}
