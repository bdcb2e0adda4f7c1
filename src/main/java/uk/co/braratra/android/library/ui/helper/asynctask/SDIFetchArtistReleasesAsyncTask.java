/*
 * Looks up an artist's releases on the server and fills a list owned by the caller, announcing the
 * start and end with broadcasts. onPreExecute clears the list and sends the start broadcast on the
 * UI thread. fetchReleases then builds the query url and reads the possibly gzipped XML reply, and
 * parseReleases turns each "release" under a "releases" element into a shop item in the list.
 * onPostExecute sends the finish broadcast with 0 for success or a string resource id for the
 * message to show. Both broadcasts carry the release type so listeners can tell searches apart.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

@Deprecated
public class SDIFetchArtistReleasesAsyncTask extends AsyncTask<Void, Void, Integer> {
	private SDIApplicationModel model;
	private Activity activity;
	private String releaseType;
	private long artistId;
	private String artistName;
	/**
	 * Shared with the caller and filled from the background thread. It is cleared before each
	 * search, so entries from an earlier run never remain.
	 */
	private List<SDIReleaseShopItem> releases;
	private int pageSize;

	public SDIFetchArtistReleasesAsyncTask(SDIApplicationModel model, Activity activity, String releaseType, long artistId, String artistName, List<SDIReleaseShopItem> releases, int pageSize){
		this.model = model;
		this.activity = activity;
		this.releaseType = releaseType;
		this.artistId = artistId;
		this.artistName = artistName;
		this.releases = releases;
		this.pageSize = pageSize;
	}

	@Override
	protected Integer doInBackground(Void... params){
		return fetchReleases(params);
	}

	@Override
	protected void onPreExecute(){
		this.releases.clear();

		Intent intent = new Intent("ARTIST_RELEASE_SEARCH_STARTED");
		intent.putExtra("ARTIST_RELEASE_SEARCH_TYPE", this.releaseType);
		this.activity.sendBroadcast(intent);

		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result){
		notifySearchFinished(result);
	}

	protected void notifySearchFinished(Integer result){
		// A search that finished without error but found nothing still reports the not-found text
		// id instead of 0.
		if(result == 0 && this.releases.size() == 0){
			result = R.string.common_release_not_found_text;
		}

		Intent intent = new Intent("ARTIST_RELEASE_SEARCH_FINISHED");
		intent.putExtra("ARTIST_RELEASE_SEARCH_ERROR", result);
		intent.putExtra("ARTIST_RELEASE_SEARCH_TYPE", this.releaseType);
		this.activity.sendBroadcast(intent);
		super.onPostExecute(result);
	}

	protected Integer fetchReleases(Void... params){
		Thread.currentThread().setName(this.getClass().getName());
		JSATuple oAuthInfo = this.model.getOAuthConsumerCredentials();
    	// 0 means success; any other value is a string resource id read by notifySearchFinished.
    	int error = 0;
    	String shopId = this.model.getShopSettings().getShopId();
    	String country = this.model.getShopSettings().getCountry();

	    try{

	    	//assemble the request object
	    	StringBuffer url = new StringBuffer();
	    	url.append(SDIConstants.ARTIST_RELEASES_URL);
	    	url.append("?artistid=");
	    	// With artistId 42 and pageSize 20, the url runs "?artistid=42", then the optional
	    	// country and shopId, then "&oauth_consumer_key=…&pageSize=20&type=" and the encoded
	    	// release type.
	    	url.append(URLEncoder.encode(String.valueOf(this.artistId), "UTF-8"));

	    	// Country and shop id are added only when set, and they are appended without url
	    	// encoding.
	    	if(country != null){
	    		url.append("&country=");
			    url.append(country);
	    	}

			if(shopId != null){
				url.append("&shopId=");
				url.append(shopId);
			}

	    	url.append("&oauth_consumer_key=");
	    	// Without consumer credentials the key parameter is sent empty.
	    	url.append(URLEncoder.encode(oAuthInfo != null ? (String) oAuthInfo.getFirst() : "", "UTF-8"));

	    	url.append("&pageSize=");
	    	url.append(URLEncoder.encode(String.valueOf(this.pageSize), "UTF-8"));

	    	url.append("&type=");
	    	url.append(URLEncoder.encode(this.releaseType, "UTF-8"));

	    	HttpResponse resp = SDIServerUtil.getHttpClient().execute(SDIServerUtil.createRequest(url.toString(), true, true));
			InputStream in = resp.getEntity().getContent();
			Header contentEncoding = resp.getFirstHeader("Content-Encoding");

			// Only a gzip Content-Encoding wraps the stream; any other encoding is read as it
			// arrives.
			if(contentEncoding != null){
				if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                // The page was compressed, decompress it
	                in = new GZIPInputStream(in);
	            }
			}

			String xmlResponse = SDIHelper.readStreamToString(in);
			error = parseReleases(xmlResponse);
		} catch(SocketTimeoutException ste){
			// Timeouts are caught before the general IOException, because SocketTimeoutException
			// is a subclass of it and its catch must come first to be reached.
			error = R.string.common_release_search_error_text;
			ste.printStackTrace();
		} catch(UnsupportedEncodingException uee){
			// These failures leave the code at 0, so with an empty list they are reported as not
			// found rather than as a search error.
			error = 0;
			uee.printStackTrace();
		} catch(ClientProtocolException cpe) {
			error = 0;
			cpe.printStackTrace();
		} catch(IOException e) {
			error = R.string.common_release_search_error_text;
			e.printStackTrace();
		}

		return error;
    }

	private int parseReleases(String xml){
		int error = 0;
		String xmlBody;

		// A reply without an XML declaration counts as success with no releases. Any text before
		// the declaration is dropped.
		if(-1 == xml.indexOf("<?xml"))
			return 0;

		xmlBody = xml.substring(xml.indexOf("<?xml"));

			DocumentBuilderFactory dbFactory;
		DocumentBuilder db;
		Document doc;
		 InputStream is;
		try{
		 dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setExpandEntityReferences(false);
		db = dbFactory.newDocumentBuilder();
		is = new ByteArrayInputStream(xmlBody.getBytes());
		doc = db.parse(is);

		//parse out the status
		NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
		// A missing status attribute makes getNamedItem return null, and the resulting
		// NullPointerException is caught below as a search error.
		error =  (attributes.getNamedItem("status").getNodeValue().equals("ok") ? 0 : R.string.common_release_search_error_text);

		if(error != 0)
			return error;

		// This matches "releases" elements at any depth under the root, not only direct children.
		NodeList children = doc.getDocumentElement().getElementsByTagName("releases");

		if(null == children || children.getLength() <= 0)
			return error;

		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if(child.getNodeName().equals("releases")){
				int density = SDIApplication.getInstance().getScreenDensityDpi();
				parseReleaseNodes(child, density);
			}
		}
		 } catch(SAXException se) {
			// A malformed reply leaves the code as it was, usually 0, so it is reported as not
			// found when nothing was added.
			se.printStackTrace();
		 } catch(IOException ioe) {
			ioe.printStackTrace();
			error = R.string.common_release_search_error_text;
		 } catch(ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch(FactoryConfigurationError fce) {
			fce.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
			// Any exception from parseRelease, such as a non-numeric id, ends up here. Releases
			// added before it stay in the list, and the rest are skipped.
			error = R.string.common_release_search_error_text;
		}

		return error;
    }

	private void parseReleaseNodes(Node node, int density) throws Exception{
		NodeList children = node.getChildNodes();

		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("release"))
				parseRelease(child, density);
		}
    }

	private void parseRelease(Node node, int density) throws Exception{
		// The id is read only when the node has attributes; it defaults to "-1" if the id
		// attribute is absent.
		SDIReleaseShopItem release = new SDIReleaseShopItem(0);
		release.setStatus(0);

		if(node.hasAttributes()){
			String id = SDIXMLHelper.getAttribute(node, "id", "-1");
			release.setId(Long.valueOf(id));
		}

		release.setArtistId(this.artistId);
		release.setArtistName(this.artistName);

		NodeList children = node.getChildNodes();

		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			else if(child.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if(child.getNodeName().equals("title"))
				release.setTitle(SDIXMLHelper.getElementText((Element)child, child.getNodeName()));
			else if(child.getNodeName().equals("version"))
				release.setVersion(SDIXMLHelper.getElementText((Element)child, "version"));
			else if(child.getNodeName().equals("image")){
				String image = SDIXMLHelper.getElementText((Element)child, child.getNodeName());
				// When the density maps to a cover size of 240, "_50." becomes "_100.", so
				// "c_50.jpg" is stored as "c_100.jpg".
				if(SDICoverHelper.getCoverSizeForDensity(density) == 240)
					image = image.replace("_50.", "_100.");
				release.setImageUrl(image);
			}else if(child.getNodeName().equals("download"))
				applyDownloadInfo(child, release);
			else if(child.getNodeName().equals("url"))
				release.setUrl(SDIXMLHelper.getElementText((Element)child, child.getNodeName()));
		}

		//only keep releases with a valid id
		if(release != null && release.getId() != -1)
			this.releases.add(release);
    }

	private void applyDownloadInfo(Node node, SDIReleaseShopItem release) throws Exception {
		SDIXmlUtil.XmlDownload download = SDIXmlUtil.parseDownload(node);

		// Copies the package list and release date from the parsed download element onto the
		// release.
		release.setPackages(download.getPackages());
		release.setReleaseDate(download.getReleaseDate());
    }

}
