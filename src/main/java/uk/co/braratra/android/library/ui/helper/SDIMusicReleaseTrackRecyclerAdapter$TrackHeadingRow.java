package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

@JSAKeep
class TrackHeadingRow extends JSACustomViewHolder {

    @InjectView
    TextView mTitleTextView;

    @JSAKeep
    public TrackHeadingRow(final View view) {
        super(view);
        ButterKnife.inject(this, view);
        // Disabled so the heading does not act as a pressable track row.
        getRow().setEnabled(false);
    }
}
