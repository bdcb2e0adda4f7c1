/*
 * Posts rows of string values to a Google Form endpoint, one form-encoded HTTP POST per row.
 * submitForm validates the Bundle args and chooses between one row and a list of rows submitted in
 * parallel. In the parallel case each row's failure is logged and recorded in a per-row flag
 * instead of stopping the rest. The outcome comes back as a Result, and onFailure turns an error
 * into an unsuccessful Result without flags.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This job submits data to a Google Form.  <br /><br />
 * <h2>Args</h2>
 * <ul>
 * <li>form_key:String</li>
 * <li>row_values:String[]</li>
 * <li>rows:List&lt;String[]&gt;<br/>used instead of row_values when present</li>
 * <li>max_thread_count:int<br/>only applicable to rows</li>
 * </ul>
 */
public class JSASubmitGoogleFormJob extends JSABackgroundJob.SimpleBackgroundJob {

	@Override
	public Object execute(Context context, Bundle args, Handler handler) throws Exception {
		return submitForm(context, args, handler);
	}

	@Override
	public Object handleErrorBasic(Context context, Bundle args, Exception e, Handler handler) {
		return onFailure(context, args, e, handler);
	}

	public Result submitForm(Context context, Bundle args, Handler handler) throws Exception {
		String formKey = args.getString("form_key");
		String[] row = (String[])args.getSerializable("row_values");
		List<String[]> rows = (List<String[]>)args.getSerializable("rows");
		// Bundle.getInt returns 0 when the key is absent.
		int maxThreadCount = args.getInt("max_thread_count");

		//required params
		if (formKey == null) throw new IllegalArgumentException();
		// Either row_values or rows must be given, and whichever is given must be non-empty.
		if (row == null && rows == null) throw new IllegalArgumentException();
		if (row != null && row.length == 0) throw new IllegalArgumentException();
		if (rows != null && rows.size() == 0) throw new IllegalArgumentException();

		// When both are present, rows wins and row_values is ignored.
		return rows != null ? submitAllRows(formKey, rows, maxThreadCount) : submitRow(formKey, row);
	}

	public Result onFailure(Context context, Bundle args, Exception e, Handler handler) {
		return new Result(false);
	}

	private Result submitAllRows(final String formKey, List<String[]> rows, int maxThreadCount) {
		// Exceptions are caught per row, so one bad row is reported to onRowError and counted as
		// false without aborting the others.
		List<Boolean> success = JSAThreadUtil.mapParallel(rows, new JSAArrayUtil.MapFunction<String[], Boolean>() {
			@Override
			public Boolean apply(String[] row) {
				try {
					return submitRow(formKey, row).success;
				}
				catch (Exception e) {
					onRowError(formKey, row, e);
					return false;
				}
			}
		}, maxThreadCount, JSASubmitGoogleFormJob.class.getSimpleName());
		// Example: per-row results true, false, true give indexOf(false) = 1, so success is false
		// while flags keep all three outcomes.
		return new Result(success.indexOf(false) == -1, JSAArrayUtil.toBooleanArray(success));
	}

	private Result submitRow(String formKey, String[] row) throws ClientProtocolException, IOException {
		// Each value becomes a field named from its index, so values map to form fields by
		// position in the row.
		ArrayList<BasicNameValuePair> entries = JSAArrayUtil.mapIndexedArray(row, new JSAArrayUtil.MapIndexedFunction<String, BasicNameValuePair>() {
			@Override
			public BasicNameValuePair apply(String value, int index) {
				return new BasicNameValuePair(String.format("entry.%d.single", index), value);
			}
		});

		HttpClient httpClient = createHttpClient();
		HttpPost httpPost = new HttpPost(String.format("https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=%s", formKey));

		httpPost.setEntity(new UrlEncodedFormEntity(entries));

		//the response is not checked
		httpClient.execute(httpPost);

		// Success here means only that execute returned without throwing.
		return new Result(true);
	}

	/**
	 * Overridable so a subclass can supply a different HttpClient.
	 */
	protected HttpClient createHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Called for each row that threw during a multi-row submission; that row is then flagged
	 * false.
	 */
	protected void onRowError(String formKey, String[] row, Exception e) {
		JSALogUtil.logError("error submitting google form", e);
	}

	/**
	 * Overall success plus, for multi-row submissions, one flag per row; flags are null for
	 * single-row and failure results.
	 */
	public static class Result {

		public Result(boolean success) {
			this(success, null);
		}

		public Result(boolean success, boolean[] flags) {
			this.success = success;
			this.flags = flags;
		}

		private final boolean success;
		private final boolean[] flags;

		public boolean equals(Object o) {
			return o instanceof Result && ((Result)o).success == success && JSAObjectUtil.areEqual(((Result)o).flags, flags);
		}

		public int hashCode() {
			// Uses only success and the flag count, e.g. true with three flags gives 103.
			return (success ? 100 : 0) + (flags == null ? 0 : flags.length);
		}

		public String toString() {
			// A single-row result prints as "true null", since Arrays.toString gives "null" for a
			// null array.
			return success + " " + Arrays.toString(flags);
		}
	}
}
