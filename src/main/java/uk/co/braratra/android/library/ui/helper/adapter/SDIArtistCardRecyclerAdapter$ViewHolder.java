package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.toolbox.NetworkImagePackage;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

/**
 * Card holder for an artist image and name; kept from stripping for reflective construction with a
 * context and an item view.
 */
@JSAKeep
public class SDIArtistCardRecyclerAdapter$ViewHolder extends JSACustomViewHolder implements SDICardViewHolder {


// MARK: Attributes


    @InjectView
    SDIVolleyNetworkImageView releaseImageView;

    @InjectView
    TextView mArtistTextView;

    private NetworkImagePackage mNetworkImagePackage;


// MARK: - Constructors


    @JSAKeep
    public SDIArtistCardRecyclerAdapter$ViewHolder(Context context, View itemView) {

        super(context, itemView);

        ButterKnife.inject(this, itemView);

        // Each holder owns its own image package, built from the context it was given.
        this.mNetworkImagePackage = new NetworkImagePackage(context);

        // Requires injection to have run first, or the image view is still null.
        this.releaseImageView.setFadeIn(true);

    }


// MARK: - Implemented SDICardViewHolder Methods


    @Override
    public SDIVolleyNetworkImageView getImageView() {
        return this.releaseImageView;
    }


    public NetworkImagePackage getNetworkImagePackage() {
        return this.mNetworkImagePackage;
    }


    public View getItemView() {
        return this.itemView;
    }


    public TextView getArtistTextView() {
        return this.mArtistTextView;
    }


}
