/*
 * An image-only dialog: onCreate inflates its layout, shows imageResId if set, installs the view,
 * then lets JSADialog add the buttons.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.R;

public class JSAImageDialog extends JSADialog {
    protected JSAImageDialog(Context context) {
        super(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View content = LayoutInflater.from(getContext()).inflate(R.layout.jsa__image_dialog, null);
        imageView = (ImageView) content.findViewById(R.id.imageview);
        // Zero counts as no image, leaving the ImageView as the layout defines it.
        if (this.imageResId != 0) {
            imageView.setImageResource(this.imageResId);
        }
        setView(content);
        super.onCreate(savedInstanceState);
    }
    protected ImageView imageView;
    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    protected int imageResId;
}
