/*
 * Adds paging to a chart's row adapter. The wrapped adapter draws the loaded items, and one footer
 * row follows while more pages may exist or a page has failed. Binding the footer triggers
 * loading: with no error and more to come, loadNextPage starts a PageTask for nextPage. The task
 * appends its result to the shared items list, advances nextPage and refreshes both adapters. The
 * task field serves both as the in-flight guard and as a token, so results from a task dropped by
 * restartLoading are ignored. Subclasses supply loadPage and may react through onPageLoaded and
 * onPageFailed.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.util.SDIChartsUtil;

/**
 * What the charts' endless adapters share: the chart's rows (the wrapped adapter, over the
 * screen's list) and after them one more row while the chart may hold more: a spinner that loads
 * the next page as it comes into view, or, when a page could not be had, an error row with a retry
 * button. A page shorter than a full page ends the chart.
 */
abstract class SDIChartEndlessAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The footer's view types sit near Integer.MAX_VALUE so they stay apart from the wrapped
	 * adapter's types. A wrapped type equal to either one would be taken for the footer.
	 */
	private static final int VIEW_TYPE_PENDING = 0x7ffffff0;
	private static final int VIEW_TYPE_ERROR = 0x7ffffff1;

	private final Context context;
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	/**
	 * Shared with the caller: reload clears it, and each loaded page is appended to it.
	 */
	private final List<T> items;

	/**
	 * Counted from 1 and advanced only when a page arrives, so a failed page is asked for again.
	 */
	private int nextPage = 1;
	/**
	 * Stays true until a page comes back shorter than SDIChartsUtil.PAGE_SIZE.
	 */
	private boolean more = true;
	private boolean failed;
	/**
	 * Non-null while a page is loading; it also marks the current task, so results from older
	 * tasks are dropped.
	 */
	private PageTask task;

	@SuppressWarnings("unchecked")
	SDIChartEndlessAdapter(Context context, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter, List<T> items) {
		this.context = context;
		// The cast lets wrapper holders pass straight to the wrapped adapter. Only holders that
		// adapter created are ever handed back to it, because footer holders are filtered out
		// first.
		this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
		this.items = items;
	}

	/** Loads the page (from 1) of the chart; runs in the background. */
	protected abstract List<T> loadPage(int page) throws Exception;

	/** A page was added to the list. */
	protected void onPageLoaded(int page) {
	}

	/** A page could not be had. */
	protected void onPageFailed(int page, Exception e) {
	}

	/** Whether the last row is the error row: a page failed. */
	protected boolean isErrorShown() {
		return failed;
	}

	/** Whether a page is being loaded. */
	public boolean isLoading() {
		return task != null;
	}

	/** Empties the list and loads the chart from its first page. */
	public void reload() {
		items.clear();
		restartLoading();
	}

	/** Loads from the first page again (the list as it is), as the last row comes into view. */
	public void restartLoading() {
		if (task != null) {
			// cancel(false) lets a running load finish, but clearing task makes its onPostExecute
			// return early, so that page is discarded.
			task.cancel(false);
			task = null;
		}
		nextPage = 1;
		more = true;
		failed = false;
		// Both adapters are refreshed so the wrapped rows and the footer are redrawn together.
		adapter.notifyDataSetChanged();
		notifyDataSetChanged();
	}

	/** Same as restartLoading. */
	public void reset() {
		restartLoading();
	}

	/** Loads the page that failed again. */
	public void retry() {
		failed = false;
		// Clearing failed turns the footer back into the spinner; binding it then loads the same
		// nextPage again.
		notifyDataSetChanged();
	}

	private boolean hasLastRow() {
		// Without more pages and without an error there is no footer, and the count equals the
		// wrapped adapter's count.
		return more || isErrorShown();
	}

	private void loadNextPage() {
		if (task != null) {
			return;
		}
		failed = false;
		task = new PageTask(nextPage);
		task.execute();
	}

	@Override
	public int getItemCount() {
		return adapter.getItemCount() + (hasLastRow() ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		if (position < adapter.getItemCount()) {
			return adapter.getItemViewType(position);
		}
		// The last position is the footer, either the error row or the spinner.
		return isErrorShown() ? VIEW_TYPE_ERROR : VIEW_TYPE_PENDING;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_PENDING || viewType == VIEW_TYPE_ERROR) {
			return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.sdi_row_chart_footer, parent, false));
		}
		return adapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Wrapped rows keep their positions, because they come first and the footer is always
		// last.
		if (!(holder instanceof FooterHolder)) {
			adapter.onBindViewHolder(holder, position);
			return;
		}
		final boolean error = isErrorShown();
		final View row = holder.itemView;
		row.findViewById(R.id.chart_footer_progress_bar).setVisibility(error ? View.GONE : View.VISIBLE);
		row.findViewById(R.id.chart_footer_error_text_view).setVisibility(error ? View.VISIBLE : View.GONE);
		final View retryButton = row.findViewById(R.id.chart_footer_retry_button);
		retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
		// The listener is set on every bind because footer holders are reused.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retry();
			}
		});
		// Repeated binds of the spinner do no harm, because loadNextPage returns while a task is
		// running.
		if (!error && more) {
			loadNextPage();
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof FooterHolder)) {
			adapter.onViewRecycled(holder);
		}
	}

	@Override
	public long getItemId(int position) {
		// The footer row has no stable id.
		return position < adapter.getItemCount() ? adapter.getItemId(position) : RecyclerView.NO_ID;
	}

	private static final class FooterHolder extends RecyclerView.ViewHolder {
		FooterHolder(View itemView) {
			super(itemView);
		}
	}

	/** Loads one page in the background and adds it to the list (unless loading restarted meanwhile). */
	private final class PageTask extends AsyncTask<Void, Void, List<T>> {

		private final int page;
		private Exception error;

		PageTask(int page) {
			this.page = page;
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			try {
				return loadPage(page);
			} catch (Exception e) {
				// Any failure is kept for onPostExecute, and null signals it back on the main
				// thread. A loadPage that returns null without throwing is also treated as a
				// failure, with a null error.
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> result) {
			// A task replaced or dropped by restartLoading no longer matches task, so its result
			// is thrown away.
			if (task != this) {
				return;
			}
			task = null;
			if (result == null) {
				JSALogUtil.logException("problem loading chart page " + page, error);
				failed = true;
				onPageFailed(page, error);
			} else {
				items.addAll(result);
				nextPage = page + 1;
				// A page of exactly PAGE_SIZE rows keeps the footer for another page. One row
				// fewer, or an empty page, ends the chart.
				more = result.size() >= SDIChartsUtil.PAGE_SIZE;
				onPageLoaded(page);
			}
			// Both adapters are refreshed so new rows and the footer's change show together.
			adapter.notifyDataSetChanged();
			notifyDataSetChanged();
		}
	}
}
