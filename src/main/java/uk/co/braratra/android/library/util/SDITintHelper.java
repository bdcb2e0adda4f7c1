/*
 * Holds a screen's status bar colour and a separate alpha factor, and on Lollipop and later writes
 * their product to the window, so a caller can fade the bar by changing only the factor. It also
 * keeps an icon colour that setIconColor applies to the toolbar's title, navigation and overflow
 * icons and menu, and that tintMenu reuses for menus created later. The starting colour is read
 * from the window once, in the constructor; nothing is written to the window until a setter is
 * called.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints a screen's status bar (a colour with an alpha, so a sliding panel can fade it) and the
 * icons of its toolbar and menu.
 */
public class SDITintHelper {

	private final Activity activity;
	@Nullable
	private final Toolbar toolbar;
	@ColorInt
	private int statusBarColor;
	/**
	 * A factor applied on top of the colour's own alpha; setStatusBarAlpha keeps it within 0 to 1.
	 */
	private float statusBarAlpha = 1.0f;
	@ColorInt
	private int iconColor = Color.WHITE;

	public SDITintHelper(@NonNull Activity activity) {
		this(activity, null);
	}

	public SDITintHelper(@NonNull Activity activity, @Nullable Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;
		// Read here so that the first alpha change fades the theme's own colour.
		this.statusBarColor = readStatusBarColor(activity);
	}

	/**
	 * Gives the toolbar the colour as its background, on the activity's screen.
	 */
	public static void tintToolbar(@Nullable Toolbar toolbar, @ColorInt int color, @Nullable Activity activity) {
		if (toolbar == null) {
			return;
		}
		toolbar.setBackgroundDrawable(new ColorDrawable(color));
	}

	/**
	 * The height of the system status bar, 0 where the platform gives none.
	 */
	public int getStatusBarHeight() {
		final int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the framework has no such dimen, which gives a height of 0.
		return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public float getStatusBarAlpha() {
		return statusBarAlpha;
	}

	/**
	 * Sets how opaque the status bar colour is, 0 (clear) to 1 (solid).
	 */
	public void setStatusBarAlpha(float alpha) {
		// Clamped to the range: 1.5 becomes 1 and -0.2 becomes 0.
		statusBarAlpha = Math.max(0f, Math.min(1f, alpha));
		applyStatusBar();
	}

	@ColorInt
	public int getStatusBarColor() {
		return statusBarColor;
	}

	public void setStatusBarColor(@ColorInt int color) {
		statusBarColor = color;
		applyStatusBar();
	}

	/**
	 * Tints the toolbar's icons (navigation, overflow and menu items) and title with the colour.
	 */
	public void setIconColor(@ColorInt int color) {
		iconColor = color;
		if (toolbar == null) {
			return;
		}
		toolbar.setTitleTextColor(color);
		tintDrawable(toolbar.getNavigationIcon(), color);
		tintDrawable(toolbar.getOverflowIcon(), color);
		// Menu items are tinted with iconColor, which was set to the new colour above.
		tintMenu(toolbar.getMenu());
	}

	/**
	 * Tints the icons of the menu's items with the toolbar's icon colour.
	 */
	public void tintMenu(@Nullable Menu menu) {
		if (menu == null) {
			return;
		}
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			tintDrawable(item.getIcon(), iconColor);
		}
	}

	private static void tintDrawable(@Nullable Drawable drawable, @ColorInt int color) {
		if (drawable != null) {
			// mutate keeps the colour filter on this drawable only, not on other drawables that
			// share its state from the same resource.
			drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyStatusBar() {
		// Window.setStatusBarColor exists only from Lollipop on; on earlier versions only the
		// stored values change.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		final Window window = activity.getWindow();
		if (window == null) {
			return;
		}
		// The alpha written is the factor times the colour's alpha: alpha 255 with a factor of 0.5
		// gives round(127.5) = 128, and a factor of 0 makes the bar fully transparent.
		final int alpha = Math.round(statusBarAlpha * Color.alpha(statusBarColor));
		// Without this flag the window does not draw the status bar background, and
		// setStatusBarColor has no visible effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.argb(alpha, Color.red(statusBarColor), Color.green(statusBarColor), Color.blue(statusBarColor)));
	}

	@ColorInt
	private static int readStatusBarColor(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity.getWindow() != null) {
			final int color = activity.getWindow().getStatusBarColor();
			// A fully transparent window colour would make every fade invisible, so black is used
			// instead; black is also the colour before Lollipop.
			if (Color.alpha(color) != 0) {
				return color;
			}
		}
		return Color.BLACK;
	}
}
