package nz.co.meldavia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.view.JSATranslateGestureDetector;

/**
 * A ImageView that supports scaling and translation.
 */
@TargetApi(8)
public class JSAZoomImageView
        extends ImageView {
    /**
     * Whether zooming interaction is enabled.
     */
    protected boolean zoomInteractionEnabled;
    /**
     * The current zoom factor applied to the image.
     */
    protected float scaleFactor;
    /**
     * The minimum zoom factor applied to the image.
     */
    protected float minScaleFactor;
    /**
     * The maximum zoom factor applied to the image. Unbounded until set.
     */
    protected float maxScaleFactor = Float.MAX_VALUE;
    /**
     * The current translation applied to the image.
     */
    protected PointF translation;
    /**
     * The image's width.
     */
    protected int imageWidth;
    /**
     * The image's height.
     */
    protected int imageHeight;
    /**
     * Detects scale interactions like pinch and spread.
     */
    protected ScaleGestureDetector scaleDetector;
    /**
     * Detects translation interactions like panning.
     */
    protected JSATranslateGestureDetector translateDetector;
    /**
     * The type of image scaling used to calculate the initial scale of the image.
     */
    protected ScaleType initialScaleType;
    /**
     * The last reported horizontal overflow state.
     */
    protected boolean atHorizontalEdge;
    /**
     * The last reported vertical overflow state.
     */
    protected boolean atVerticalEdge;
    /**
     * A listener that reports interaction events applied to a JSAZoomImageView.
     */
    protected ZoomImageViewListener listener;

    public JSAZoomImageView(Context context) {
        super(context);
    }

    public JSAZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the scale applied to the view.
     */
    protected void resetScale() {
        // The scale is recomputed from the current view and image sizes. If either size is 0, it
        // falls back to 1.
        scaleFactor = getInitialScaleFactor();

        // The stored translation is then clamped against the new scale inside updateMatrix.
        updateMatrix();
    }

    /**
     * Applies a scale factor and new scaling bounds to the view. The bounds are widened to include all given values.
     *
     * @param scaleFactor
     *         The new scale factor.
     * @param minScaleFactor
     *         The new minimum scale factor.
     * @param maxScaleFactor
     *         The new maximum scale factor.
     */
    public void applyScaleBounds(float scaleFactor, float minScaleFactor, float maxScaleFactor) {
        // All three values are folded together, so the bounds always satisfy min <= scale <= max.
        // For example, scale 5 with bounds 1..3 gives bounds 1..5 and scale 5.
        this.maxScaleFactor = Math.max(Math.max(minScaleFactor, scaleFactor), maxScaleFactor);
        this.minScaleFactor = Math.min(Math.min(minScaleFactor, scaleFactor), maxScaleFactor);
        // This clamp is already satisfied by the widened bounds. It keeps the scale inside them
        // whatever the arguments are.
        this.scaleFactor = Math.min(Math.max(this.minScaleFactor, scaleFactor), this.maxScaleFactor);

        updateMatrix();
    }

    /**
     * Notifies the listener of changes to the horizontal, vertical and overall overflow state.
     */
    protected void notifyEdgeState(boolean clamp) {
        // Check for edge cases.
        boolean horizontalEdge = hasHorizontalOverflow(true);
        // Only the horizontal check is asked to clamp. It clamps the shared translation, so the
        // vertical check then sees an already clamped value.
        boolean verticalEdge = hasVerticalOverflow(false);
        boolean overflow = horizontalEdge || verticalEdge;

        // Check if the current state has triggered or stopped a boundary edge case.
        if (overflow != (atHorizontalEdge || atVerticalEdge) && listener != null) {
            listener.onOverflowChanged(overflow);
        }
        if (horizontalEdge != atHorizontalEdge) {
            atHorizontalEdge = horizontalEdge;

            if (listener != null) {
                listener.onHorizontalEdgeChanged(horizontalEdge);
            }
        }
        if (verticalEdge != atVerticalEdge) {
            atVerticalEdge = verticalEdge;

            if (listener != null) {
                listener.onVerticalEdgeChanged(verticalEdge);
            }
        }
    }

    /**
     * Updates the matrix maintaining the current scale and translation of the view's image.
     */
    protected void updateMatrix() {
        // Update the translation to be in bounds of the image view.
        clampTranslation();

        // Create a new matrix that calculates the scale and translation.
        Matrix view = new Matrix();

        // Apply the scale.
        view.postScale(scaleFactor, scaleFactor);

        // Apply the translation.
        view.postTranslate(translation.x, translation.y);

        // setImageMatrix only affects drawing when the ImageView scale type is MATRIX.
        setImageMatrix(view);
    }

    /**
     * Returns whether there is movement beyond the horizontal bounds of the view due to panning of the view's image.
     *
     * @param clamp
     *         Whether to clamp the translation in bounds of the image view.
     * @return Whether there is movement beyond the horizontal bounds of the view due to panning of the view's image.
     */
    protected boolean hasHorizontalOverflow(boolean clamp) {
        // Don't try to pan the view if zoom interaction is disabled.
        if (!zoomInteractionEnabled) {
            return false;
        }

        // Check if the scale detector is scaling.
        else if (scaleDetector.isInProgress()) {
            // While a pinch is in progress, overflow is reported on both axes regardless of
            // position.
            return true;
        }

        // Check if the translate detector is tracking.
        else if (translateDetector.isTracking()) {
            // Update the translation to be in bounds of the image view.
            if (clamp) {
                clampTranslation();
            }

            // Check whether the scaled image width has a horizontal overflow with its new width.
            int width = (int) (imageWidth * scaleFactor);
            // Overflow means the scaled image is at least as wide as the view and is between its
            // left and right limits. For example, a view 100 wide and an image 300 wide can
            // translate from 0 to -200, and only values strictly between them count.
            if (width >= getWidth() && translation.x != 0.0F && translation.x != getWidth() - width) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the image's scale and translation in bounds of the view.
     */
    protected void clampTranslation() {
        // Create the translation on first use, as the image may be set while the view is built.
        if (translation == null) {
            translation = new PointF();
        }

        // Get the view's dimensions.
        int width = getWidth();
        int height = getHeight();

        // Update scale factor in bounds.
        scaleFactor = Math.max(minScaleFactor, Math.min(scaleFactor, maxScaleFactor));

        // Check image's scaled width and height.
        int scaledWidth = (int) (imageWidth * scaleFactor);
        int scaledHeight = (int) (imageHeight * scaleFactor);

        // If the scaled width is less than the view's width, center it.
        if (scaledWidth < width) {
            // Integer division centres to whole pixels. For example, a view 101 wide with an image
            // 50 wide gives an offset of 25.
            translation.x = (width - scaledWidth) / 2;
        }
        // Otherwise keep the left and right edges of the image outside the view.
        else {
            // Two clamps keep x in the range width - scaledWidth to 0. That range is not empty
            // because scaledWidth >= width in this branch.
            translation.x = Math.min(translation.x, 0.0F);
            // Image widths are truncated to int before comparing, matching the overflow checks.
            translation.x = Math.max(translation.x, width - scaledWidth);
        }
        // If the scaled height is less than the view's height, center it.
        if (scaledHeight < height) {
            translation.y = (height - scaledHeight) / 2;
        } else {
            translation.y = Math.min(translation.y, 0.0F);
            translation.y = Math.max(translation.y, height - scaledHeight);
        }
    }

    /**
     * Returns whether there is movement beyond the vertical bounds of the view due to panning of the view's image.
     *
     * @param clamp
     *         Whether to clamp the translation in bounds of the image view.
     * @return Whether there is movement beyond the vertical bounds of the view due to panning of the view's image.
     */
    protected boolean hasVerticalOverflow(boolean clamp) {
        // Don't try to pan the view if zoom interaction is disabled.
        if (!zoomInteractionEnabled) {
            return false;
        }

        // Check if the scale detector is scaling.
        else if (scaleDetector.isInProgress()) {
            return true;
        }

        // Check if the translate detector is tracking.
        else if (translateDetector.isTracking()) {
            // Update the translation to be in bounds of the image view.
            if (clamp) {
                clampTranslation();
            }

            // Check whether the scaled image height has a vertical overflow with its new height.
            int height = (int) (imageHeight * scaleFactor);
            // Same rule as the horizontal check, applied to height and translation.y.
            if (height >= getHeight() && translation.y != 0.0F && translation.y != getHeight() - height) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the initial scale applied to the view's image set before interaction take place to modify the image's scale.
     *
     * @return The initial scale applied to the view's image set before interaction take place to modify the image's scale.
     */
    public float getInitialScaleFactor() {
        // Calculate the initial scale factor required to meet the initial scale type.
        float scaleFactor = 1.0F;

        // Sort through the variable cases and calculate scale factor.
        if (imageWidth != 0 && imageHeight != 0 && getWidth() != 0 && getHeight() != 0) {
            if (initialScaleType == ScaleType.FIT_CENTER) {
                // For example, a 400x300 view and an 800x400 image give min(0.5, 0.75) = 0.5, so
                // the whole image fits.
                scaleFactor = Math.min((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);
            } else if (initialScaleType == ScaleType.CENTER_INSIDE) {
                // This is computed the same way as FIT_CENTER, so the image may be enlarged to
                // fit, unlike the stock CENTER_INSIDE.
                scaleFactor = Math.min((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);
            } else if (initialScaleType == ScaleType.CENTER_CROP) {
                // The larger ratio fills the view and crops the other axis. In the example above
                // this gives 0.75.
                scaleFactor = Math.max((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);
            }
        }

        return scaleFactor;
    }

    /**
     * Gets the initial type of image scaling to apply the image when the view is known.
     *
     * @return The initial type of image scaling to apply the image when the view is known.
     */
    public ScaleType getInitialScaleType() {
        return initialScaleType;
    }

    /**
     * Gets the maximum scale factor applied to the view's image.
     *
     * @return The maximum scale factor applied to the view's image.
     */
    public float getMaxScaleFactor() {
        return maxScaleFactor;
    }

    /**
     * Gets the minimum scale factor applied to the view's image.
     *
     * @return The minimum scale factor applied to the view's image.
     */
    public float getMinScaleFactor() {
        return minScaleFactor;
    }

    /**
     * Gets the scale factor applied to the view's image.
     *
     * @return The scale factor applied to the view's image.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Gets whether zooming interaction is enabled.
     *
     * @return Whether zooming interaction is enabled.
     */
    public boolean getZoomInteractionEnabled() {
        return zoomInteractionEnabled;
    }

    // region View Overrides Region

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // call the super method
        super.onSizeChanged(w, h, oldw, oldh);

        // Reset the scale unless the listener handled the size change.
        if (listener == null || !listener.onSizeChanged(w, h, oldw, oldh)) {
            resetScale();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // Update the width and height of the image.
        imageWidth = bitmap != null ? bitmap.getWidth() : 0;
        imageHeight = bitmap != null ? bitmap.getHeight() : 0;

        // Reset the scale again about the new image dimensions.
        resetScale();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Update the width and height of the image.
        imageWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        imageHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;

        // Reset the scale again about the new image dimensions.
        resetScale();
    }

    // endregion

    /**
     * Sets the initial type of image scaling to apply the image when the view is known.
     *
     * @param initialScaleType
     *         The initial type of image scaling to apply the image when the view is known.
     */
    public void setInitialScaleType(ScaleType initialScaleType) {
        this.initialScaleType = initialScaleType;
    }

    /**
     * Sets the object that is listening to the zoom image view.
     *
     * @param listener
     *         The new listener, or null to remove it.
     */
    public void setListener(ZoomImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the maximum scale factor applied to the view's image.
     *
     * @param maxScaleFactor
     *         The maximum scale factor applied to the view's image.
     */
    public void setMaxScaleFactor(float maxScaleFactor) {
        // Update and check maximum scale factor with minimum.
        maxScaleFactor = Math.max(minScaleFactor, maxScaleFactor);
        if (this.maxScaleFactor == maxScaleFactor) {
            return;
        }

        // Set new maximum scale factor.
        this.maxScaleFactor = maxScaleFactor;

        // Apply change to matrix.
        updateMatrix();
    }

    /**
     * Sets the minimum scale factor applied to the view's image.
     *
     * @param minScaleFactor
     *         The minimum scale factor applied to the view's image.
     */
    public void setMinScaleFactor(float minScaleFactor) {
        // Update and check minimum scale factor with maximum.
        minScaleFactor = Math.min(minScaleFactor, maxScaleFactor);
        if (this.minScaleFactor == minScaleFactor) {
            return;
        }

        // Set new minimum scale factor.
        this.minScaleFactor = minScaleFactor;

        // Apply change to matrix.
        updateMatrix();
    }

    /**
     * Sets the scale factor applied to the view's image.
     *
     * @param scaleFactor
     *         The scale factor applied to the view's image.
     */
    public void setScaleFactor(float scaleFactor) {
        // The value is not clamped here. updateMatrix pulls it into the min and max bounds.
        if (this.scaleFactor == scaleFactor) {
            return;
        }

        // Set new scale factor.
        this.scaleFactor = scaleFactor;

        // Apply change to matrix.
        updateMatrix();
    }

    /**
     * Sets whether zooming interaction is enabled.
     *
     * @param zoomInteractionEnabled
     *         Whether zooming interaction is enabled.
     */
    public void setZoomInteractionEnabled(boolean zoomInteractionEnabled) {
        if (this.zoomInteractionEnabled == zoomInteractionEnabled) {
            return;
        }

        // Update zoom interaction enabled state.
        this.zoomInteractionEnabled = zoomInteractionEnabled;

        // Update the view's edge state.
        notifyEdgeState(false);
    }

    /**
     * Allows detection of scale and translation interactions.
     */
    protected class OnTouchListener
            implements View.OnTouchListener {
        /**
         * The zoom image view the listener belongs to.
         */
        final JSAZoomImageView zoomView = JSAZoomImageView.this;

        /**
         * Called when a touch event is dispatched to a view.
         *
         * @param v
         *         The view the touch event has been dispatched to.
         * @param event
         *         The MotionEvent object containing full information about
         *         the event.
         * @return True if the listener has consumed the event, false otherwise.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Ignore touches while zoom interaction is disabled.
            if (!zoomView.zoomInteractionEnabled) {
                return false;
            }

            // Pass the touch event to the scale detector first.
            boolean handled = zoomView.scaleDetector.onTouchEvent(event);

            // Translate only while no scale is in progress, otherwise reset the translate detector.
            if (!zoomView.scaleDetector.isInProgress()) {
                handled = zoomView.translateDetector.onTouchEvent(event);
            } else {
                // Resetting during a pinch stops a pan from resuming against a translation saved
                // before the scale changed it.
                zoomView.translateDetector.reset();
            }

            // Refresh the matrix.
            if (handled) {
                zoomView.updateMatrix();
            }

            // Update the edge state of the view.
            zoomView.notifyEdgeState(!handled);

            return handled;
        }
    }

    /**
     * Allows detection of scale events applied to the zoom image view.
     */
    protected class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The zoom image view the listener belongs to.
         */
        final JSAZoomImageView zoomView = JSAZoomImageView.this;

        /**
         * Called when a scale gesture is in progress.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // New scale factor, clamped to the scale bounds.
            float finalFactor = Math.max(zoomView.minScaleFactor, Math.min(zoomView.scaleFactor * detector.getScaleFactor(), zoomView.maxScaleFactor));

            // Calculate translation of view due to scaling.
            PointF focus = new PointF(detector.getFocusX(), detector.getFocusY());

            // Find the change in scaled width and height.
            float width = zoomView.imageWidth * (finalFactor - zoomView.scaleFactor);
            float height = zoomView.imageHeight * (finalFactor - zoomView.scaleFactor);

            // Shift the translation about the focus point.
            zoomView.translation.x -= (width * focus.x) / zoomView.getWidth();
            zoomView.translation.y -= (height * focus.y) / zoomView.getHeight();
            zoomView.scaleFactor = finalFactor;

            // Update the view with the new scale factor.
            zoomView.invalidate();

            // Always consume the scale event.
            return true;
        }
    }

    /**
     * Allows detection of translate events applied to the zoom image view.
     */
    protected class TranslateListener
            extends JSATranslateGestureDetector.SimpleOnTranslateGestureListener {
        /**
         * The zoom image view the listener belongs to.
         */
        final JSAZoomImageView zoomView = JSAZoomImageView.this;

        /**
         * The X translation of the image when the pan interaction started
         */
        protected float startX;
        /**
         * The Y translation of the image when the pan interaction started
         */
        protected float startY;

        /**
         * Called when a translate is in progress.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onTranslate(JSATranslateGestureDetector detector) {
            // Update the translation with the change.
            zoomView.translation.x = startX + detector.getDeltaX();
            zoomView.translation.y = startY + detector.getDeltaY();

            // Update the view with a draw.
            zoomView.invalidate();
        }

        /**
         * Called when a translate starts.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onTranslateStart(JSATranslateGestureDetector detector) {
            // Save the current translation.
            startX = zoomView.translation.x;
            startY = zoomView.translation.y;
        }
    }

    /**
     * Allows handling of zoom image view events.
     */
    public static interface ZoomImageViewListener {
        /**
         * Notifies when the overall overflow state has changed.
         *
         * @param overflow
         *         Whether the image view currently overflows horizontally or vertically.
         */
        public void onOverflowChanged(boolean overflow);

        /**
         * Notifies when the view has been resized.
         *
         * @param w
         *         Current width of this view.
         * @param h
         *         Current height of this view.
         * @param oldw
         *         Old width of this view.
         * @param oldh
         *         Old height of this view.
         * @return True if the size change was handled and the scale should not be reset.
         */
        public boolean onSizeChanged(int w, int h, int oldw, int oldh);

        /**
         * Notifies when the horizontal overflow state has changed.
         *
         * @param edged
         *         The new horizontal overflow state.
         */
        public void onHorizontalEdgeChanged(boolean edged);

        /**
         * Notifies when the vertical overflow state has changed.
         *
         * @param edged
         *         The new vertical overflow state.
         */
        public void onVerticalEdgeChanged(boolean edged);
    }

    public static class SimpleZoomImageViewListener
            implements ZoomImageViewListener {
        /**
         * Notifies when the overall overflow state has changed.
         *
         * @param overflowing
         *         Whether the image view currently overflows horizontally or vertically.
         */
        @Override
        public void onOverflowChanged(boolean overflowing) {
        }

        /**
         * Returning false lets the view reset its scale on every resize.
         */
        @Override
        public boolean onSizeChanged(int w, int h, int oldw, int oldh) {
            return false;
        }

        /**
         * Notifies when the horizontal overflow state has changed.
         *
         * @param edged
         *         The new horizontal overflow state.
         */
        @Override
        public void onHorizontalEdgeChanged(boolean edged) {
        }

        /**
         * Notifies when the vertical overflow state has changed.
         *
         * @param edged
         *         The new vertical overflow state.
         */
        @Override
        public void onVerticalEdgeChanged(boolean edged) {
        }
    }
}
