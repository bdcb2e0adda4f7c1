/*
 * A one-row adapter for the heading of a releases section, meant to be merged with the releases'
 * own adapter. Each bind writes the title and the button's text, shows the button only when a
 * click listener was given, and hands the button that listener.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import uk.co.braratra.android.library.R;

/**
 * The heading of a section of releases in a recycler list: one row with the section's title and a
 * button that opens all of the section's releases.
 */
public class SDIReleasesSectionAdapter extends RecyclerView.Adapter<SDIReleasesSectionAdapter.ViewHolder> {

	private final Context context;
	private final String title;
	@StringRes
	private final int buttonTextResId;
	private final View.OnClickListener onButtonClickListener;

	/**
	 * @param onButtonClickListener told when the button is clicked; null shows no button
	 */
	public SDIReleasesSectionAdapter(@NonNull Context context, String title, @StringRes int buttonTextResId,
									 @Nullable View.OnClickListener onButtonClickListener) {
		this.context = context;
		this.title = title;
		this.buttonTextResId = buttonTextResId;
		this.onButtonClickListener = onButtonClickListener;
	}

	@Override
	public int getItemCount() {
		// Always exactly one row.
		return 1;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sdi_row_releases_section, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.mSectionTitleTextView.setText(title);
		holder.mSectionButton.setText(buttonTextResId);
		holder.mSectionButton.setVisibility(onButtonClickListener != null ? View.VISIBLE : View.GONE);
		// A null listener clears whatever listener the button had; in that case the button is also
		// hidden.
		holder.mSectionButton.setOnClickListener(onButtonClickListener);
	}

	/**
	 * The section's row.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		@InjectView(R.id.section_title_text_view) TextView mSectionTitleTextView;
		@InjectView(R.id.section_button) Button mSectionButton;

		public ViewHolder(View row) {
			super(row);
			// Binds the annotated fields from the row. They stay null until this runs.
			ButterKnife.inject(this, row);
		}
	}
}
