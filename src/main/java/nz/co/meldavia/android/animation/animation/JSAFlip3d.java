/*
 * Computes each frame's angle by linear interpolation and turns it into a matrix with a Camera,
 * shifted so that the turn happens about the given centre rather than the view's corner.
 */
package nz.co.meldavia.android.animation.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through the given centre, from one angle to another in
 * degrees; at 90 or -90 the view stands edge on and cannot be seen.
 */
public class JSAFlip3d extends Animation {

	protected final float fromDegrees;
	protected final float toDegrees;
	protected final float centerX;
	protected final float centerY;
	protected Camera camera;

	public JSAFlip3d(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// From 0 to 90 degrees at interpolated time 0.5, this gives 45.
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

		Matrix matrix = t.getMatrix();

		// Saving and restoring keep one frame's rotation from adding to the next, since the same
		// Camera is reused.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The pre-translate moves the centre to the origin before the rotation and the
		// post-translate moves it back, so the centre stays in place.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

}
