/*
 * Fetches an XML reply from a url on a background thread and takes the text between the first
 * "<image>" and "</image>" tags as an image url. Back on the UI thread, it rewrites that url to
 * the wanted size and passes it to the image loader for the given view. fetchImage and loadImage
 * share the found url through the imageUrl field, not through the task result: fetchImage always
 * returns null and loadImage ignores its argument.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Fetches the artist image url from the server and, if one is found, loads it into the image view.
 */
@Deprecated
public class SDIFetchArtistImageAsyncTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * May be null; in that case no request is made and nothing is shown.
	 */
	private String url;
	private Activity activity;
	private SDIImageLoader imageLoader;
	private ImageView imageView;
	/**
	 * -1 means the size is taken from screen density; any other value is written into the url's
	 * size suffix.
	 */
	private int imageSize;
	/**
	 * Written only by fetchImage in the background and read by loadImage on the UI thread. It
	 * stays null when the tags are missing or the request fails.
	 */
	private String imageUrl;

	public SDIFetchArtistImageAsyncTask(String url, Activity activity, SDIImageLoader imageLoader, ImageView imageView, int imageSize){
		this.url = url;
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.imageView = imageView;
		this.imageSize = imageSize;
	}
	
	@Override
	protected Integer doInBackground(Void... params){
		return fetchImage(params);
	}

	@Override
	protected void onPostExecute(Integer result){
		loadImage(result);
	}
	
	protected Integer fetchImage(Void... params){
		Thread.currentThread().setName("SDIFetchArtistImageAsyncTask");
    	
		if(this.url != null){
	    	try{
		    	HttpResponse resp = SDIServerUtil.getHttpClient().execute(SDIServerUtil.createRequest(this.url, true, true));
		    	InputStream in = resp.getEntity().getContent();
		    	Header contentEncoding = resp.getFirstHeader("Content-Encoding");
		    	if ((contentEncoding != null) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                // The page was compressed, decompress it
	                in = new GZIPInputStream(in);
	            }
	        	String xmlResponse = SDIHelper.readStreamToString(in);
	        	int startIndex = xmlResponse.indexOf("<image>");
	    		int lastIndex = xmlResponse.indexOf("</image>");
	    		// Only the first pair of tags counts. The 7 skips the length of "<image>", so
	    		// "<image>abc</image>" gives "abc".
	    		if(-1 != startIndex && -1 != lastIndex)
	    			this.imageUrl = xmlResponse.substring(startIndex + 7, lastIndex);
	    		
	    		//ignore known bad image urls
	    		if(this.imageUrl != null &&
	    				((this.imageUrl.contains("http://cdn.images.example/static/img/artistimages/00/000/002/0000000209")) ||
	    				(this.imageUrl.contains("http://cdn.images.example/static/img/artistimages/00/003/145/0000314523")) ||
	    				(this.imageUrl.contains("http://cdn.images.example/static/img/artistimages/00/008/770/0000877049")) ||
	    				(this.imageUrl.contains("http://cdn.images.example/static/img/artistimages/00/000/000/0000000000"))))
	    			this.imageUrl = null;
	    	} catch(UnsupportedEncodingException uee) {
				uee.printStackTrace();
				return null;
	    	} catch(ClientProtocolException cpe) {
				cpe.printStackTrace();
				return null;
	    	} catch(IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
    }
	
	protected void loadImage(Integer result){
		super.onPostExecute(result);

		// Skips loading while the activity is finishing, so the loader is never handed a view of a
		// closing screen.
		if(!this.activity.isFinishing() && this.imageUrl != null && this.imageView != null){
	    	
			// With -1 the url is kept as sent, and only the size passed to the loader changes.
			if(-1 == this.imageSize){
				this.imageSize = SDICoverHelper.getCoverSizeForDensity(SDIApplication.getScreenDensityDpi());
			}
			else{
				// For size 150 the check is "_150.". A url without it has "_300." swapped, so
				// "a_300.jpg" becomes "a_150.jpg"; a url with neither suffix is left unchanged.
				String check = "_" + this.imageSize + ".";
				if(!this.imageUrl.contains(check)){
					this.imageUrl = this.imageUrl.replace("_300.", check);
				}
			}
			
			//then load image async
			this.imageLoader.displayImage(this.imageUrl, this.imageView, -1L, 0, this.imageSize, 2);
		}
    }

}
