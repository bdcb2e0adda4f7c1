/*
 * Three checkable layouts, over FrameLayout, LinearLayout and RelativeLayout, with nearly the same
 * members. Checking swaps the background to an optional checked drawable and adds state_checked to
 * the drawable state. Unchecking restores the background last set from outside, which the
 * overridden background setters record unless updateBackground is the caller. Each layout can also
 * stop passing pressed, selected or activated state to its children, or skip children whose IDs
 * appear in a per-state blacklist. The classes differ mainly in how those dispatch flags start and
 * which XML attributes they read.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Holds only the shared checked-state constant; the three nested classes repeat the same behaviour
 * over different platform layouts.
 */
public class JSACheckableLayout {
	/**
	 * Appended to the platform drawable state of a checked layout, so a state list background can
	 * react to state_checked.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	
	/**
	 * Unlike the two layouts below, its three dispatch flags start false and are never read from
	 * XML, so pressed, selected and activated states reach no child until the matching setter
	 * turns them on.
	 */
	public static class FrameLayout extends android.widget.FrameLayout implements Checkable {
		private Drawable checkedBackground;
		private boolean checked;
		/**
		 * Child IDs to skip when passing on pressed state; null or empty means the state goes to
		 * every child the default way.
		 */
		private int[] pressedBlacklistIds;
		private int[] selectedBlacklistIds;
		private int[] activatedBlacklistIds;
		private Drawable uncheckedBackground;
		private boolean updatingBackground;
		
		private boolean dispatchPressedEnabled;
		private boolean dispatchSelectedEnabled;
		private boolean dispatchActivatedEnabled;
		
		/**
		 * This constructor does not record the current background or read a checked drawable, so
		 * both stay null until a setter assigns them.
		 */
		public FrameLayout(Context context){
			super(context);
		}
		
		public FrameLayout(Context context, AttributeSet attrs){
			super(context, attrs);
			
			// Captured before any check so that unchecking can restore whatever XML set as
			// background.
			this.uncheckedBackground = this.getBackground();
			// jsaCheckedBackground is optional; without it, checking leaves the background as it
			// is.
			TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			this.checkedBackground = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			array.recycle();
		}
		
		@SuppressLint("NewApi")
		private void setSuperBackgroundCompat(Drawable background) {
			// setBackground exists only from Jelly Bean on, so older releases use
			// setBackgroundDrawable; the platform's setBackground can reach the overridden
			// setBackgroundDrawable, which is why updateBackground raises its flag around this
			// call.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				super.setBackgroundDrawable(background);
			else super.setBackground(background);
		}
		
		/**
		 * The updatingBackground flag stops the overridden background setters from recording the
		 * checked drawable as the unchecked one. A null checked drawable leaves the background
		 * unchanged; unchecking always restores the unchecked one, even when that is null.
		 */
		protected void updateBackground() {
			this.updatingBackground = true;
			if(this.checked && this.checkedBackground != null)
				this.setSuperBackgroundCompat(this.checkedBackground);
			else if(!this.checked)
				this.setSuperBackgroundCompat(this.uncheckedBackground);
			this.updatingBackground = false;
			// Rebuilds the drawable state so onCreateDrawableState adds or drops state_checked
			// right after the check change.
			this.refreshDrawableState();
		}

		@Override
		@SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated){
			// With blacklist [7] and children with IDs 7 and 9, only the child with ID 9 becomes
			// activated; any child whose ID is not listed, including one with no ID, is still set.
			if(!this.dispatchActivatedEnabled) return;
				
			if(this.activatedBlacklistIds == null || this.activatedBlacklistIds.length == 0) {
				super.dispatchSetActivated(activated);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.activatedBlacklistIds, child.getId()))
					child.setActivated(activated);
			}
		}

		@Override
		protected void dispatchSetPressed(boolean pressed) {
			// When the flag is off the call returns before touching any child, so pressing this
			// layout does not show on its children.
			if(!this.dispatchPressedEnabled) return;
				
			if(this.pressedBlacklistIds == null || this.pressedBlacklistIds.length == 0) {
				super.dispatchSetPressed(pressed);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.pressedBlacklistIds, child.getId()))
					child.setPressed(pressed);
			}
		}

		@Override
		public void dispatchSetSelected(boolean selected) {
			if(!this.dispatchSelectedEnabled) return;
				
			if(this.selectedBlacklistIds == null || this.selectedBlacklistIds.length == 0) {
				// setSelectedBlacklistIds(null) or an empty array returns to this path, where the
				// superclass reaches every child.
				super.dispatchSetSelected(selected);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.selectedBlacklistIds, child.getId()))
					child.setSelected(selected);
			}
		}

		@Override
		public boolean isChecked() {
			return this.checked;
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			// One extra slot is reserved so mergeDrawableStates has room to write state_checked
			// into the array.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			if (this.checked)
				mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;
		}

		public void setActivatedBlacklistIds(int[] ids) {
			this.activatedBlacklistIds = ids;
		}

		@Override
		@SuppressLint("NewApi")
		public void setBackground(Drawable background) {
			super.setBackground(background);
			// Any background set from outside updateBackground becomes the one restored on
			// uncheck; if set while checked it also replaces the checked look until the next check
			// change.
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundColor(int color) {
			super.setBackgroundColor(color);
			// The platform builds the drawable from the colour, so it is read back with
			// getBackground rather than taken from the argument.
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}
	
		@Override
		public void setBackgroundDrawable(Drawable background) {
			super.setBackgroundDrawable(background);
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundResource(int resid) {
			super.setBackgroundResource(resid);
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}

		@Override
		public void setChecked(boolean checked) {
			// Skips the background work when the state is unchanged; toggle below has no such
			// check.
			if(this.checked == checked) return;
			this.checked = checked;
			this.updateBackground();
		}

		public void setCheckedBackgroundDrawable(Drawable background) {
			this.checkedBackground = background;
			// While unchecked, the new drawable is only stored and shows on the next check.
			if(this.checked)
				this.updateBackground();
		}

		public void setCheckedBackgroundResource(int resid) {
			// Loaded through Resources.getDrawable; an unknown resource ID throws before the field
			// changes.
			this.checkedBackground = this.getResources().getDrawable(resid);
			if(this.checked)
				this.updateBackground();
		}

		public void setDispatchSetActivated(boolean enabled) {
			this.dispatchActivatedEnabled = enabled;
		}

		public void setDispatchSetPressed(boolean enabled) {
			this.dispatchPressedEnabled = enabled;
			
		}

		public void setPressedBlacklistIds(int[] ids) {
			this.pressedBlacklistIds = ids;
		}

		public void setSelectedBlacklistIds(int[] ids) {
			this.selectedBlacklistIds = ids;
		}

		/**
		 * Sets dispatchSelectedEnabled, the flag read by dispatchSetSelected.
		 */
		public void setSelectedSetPressed(boolean enabled) {
			this.dispatchSelectedEnabled = enabled;
		}

		@Override
		public void toggle() {
			// Always calls updateBackground, unlike setChecked, which returns early when nothing
			// changes.
			this.checked = !this.checked;
			this.updateBackground();
		}
	}
	
	/**
	 * Same checkable behaviour as the FrameLayout variant, but the three dispatch flags start
	 * true, so children get pressed, selected and activated state unless a setter turns it off;
	 * XML supplies only the checked background.
	 */
	public static class LinearLayout extends android.widget.LinearLayout implements Checkable {
		private Drawable checkedBackground;
		private boolean checked;
		private int[] pressedBlacklistIds;
		private int[] selectedBlacklistIds;
		private int[] activatedBlacklistIds;
		private Drawable uncheckedBackground;
		private boolean updatingBackground;

		private boolean dispatchPressedEnabled = true;
		private boolean dispatchSelectedEnabled = true;
		private boolean dispatchActivatedEnabled = true;
		
		public LinearLayout(Context context){
			super(context);
			// Recording the background here gives unchecking a drawable to return to even without
			// XML attributes.
			this.uncheckedBackground = this.getBackground();
		}
		
		
		public LinearLayout(Context context, AttributeSet attrs){
			super(context, attrs);
			
			this.uncheckedBackground = this.getBackground();
			TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			this.checkedBackground = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			array.recycle();
		}
		
		@SuppressLint("NewApi")
		private void setSuperBackgroundCompat(Drawable background) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				super.setBackgroundDrawable(background);
			else super.setBackground(background);
		}
		
		/**
		 * Same order as in the FrameLayout variant: flag up, superclass setter, flag down, then
		 * the drawable-state refresh, so the background change and state_checked arrive together.
		 */
		protected void updateBackground() {
			this.updatingBackground = true;
			if(this.checked && this.checkedBackground != null)
				this.setSuperBackgroundCompat(this.checkedBackground);
			else if(!this.checked)
				this.setSuperBackgroundCompat(this.uncheckedBackground);
			this.updatingBackground = false;
			this.refreshDrawableState();
		}

		@Override
		@SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated){
			if(!this.dispatchActivatedEnabled) return;
				
			if(this.activatedBlacklistIds == null || this.activatedBlacklistIds.length == 0) {
				super.dispatchSetActivated(activated);
				return;
			}
			int len = this.getChildCount();
			// Children are visited by index at call time, so a child added later gets the state
			// only on the next dispatch.
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.activatedBlacklistIds, child.getId()))
					child.setActivated(activated);
			}
		}

		@Override
		protected void dispatchSetPressed(boolean pressed) {
			if(!this.dispatchPressedEnabled) return;
				
			if(this.pressedBlacklistIds == null || this.pressedBlacklistIds.length == 0) {
				super.dispatchSetPressed(pressed);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				// Each unlisted child has setPressed called directly instead of going through the
				// superclass dispatch, so listed children keep whatever pressed state they had.
				if(!JSAArrayUtil.containsInt(this.pressedBlacklistIds, child.getId()))
					child.setPressed(pressed);
			}
		}

		@Override
		public void dispatchSetSelected(boolean selected) {
			if(!this.dispatchSelectedEnabled) return;
				
			if(this.selectedBlacklistIds == null || this.selectedBlacklistIds.length == 0) {
				super.dispatchSetSelected(selected);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.selectedBlacklistIds, child.getId()))
					child.setSelected(selected);
			}
		}

		@Override
		public boolean isChecked() {
			return this.checked;
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			if (this.checked)
				mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;
		}

		public void setActivatedBlacklistIds(int[] ids) {
			this.activatedBlacklistIds = ids;
		}

		@Override
		@SuppressLint("NewApi")
		public void setBackground(Drawable background) {
			super.setBackground(background);
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundColor(int color) {
			super.setBackgroundColor(color);
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}
	
		@Override
		public void setBackgroundDrawable(Drawable background) {
			super.setBackgroundDrawable(background);
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundResource(int resid) {
			super.setBackgroundResource(resid);
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}

		@Override
		public void setChecked(boolean checked) {
			// Returning early also skips refreshDrawableState, which is not needed while
			// state_checked is unchanged.
			if(this.checked == checked) return;
			this.checked = checked;
			this.updateBackground();
		}

		public void setCheckedBackgroundDrawable(Drawable background) {
			this.checkedBackground = background;
			if(this.checked)
				this.updateBackground();
		}

		public void setCheckedBackgroundResource(int resid) {
			this.checkedBackground = this.getResources().getDrawable(resid);
			if(this.checked)
				this.updateBackground();
		}

		public void setDispatchSetActivated(boolean enabled) {
			this.dispatchActivatedEnabled = enabled;
		}

		public void setDispatchSetPressed(boolean enabled) {
			this.dispatchPressedEnabled = enabled;
			
		}

		public void setPressedBlacklistIds(int[] ids) {
			this.pressedBlacklistIds = ids;
		}

		public void setSelectedBlacklistIds(int[] ids) {
			this.selectedBlacklistIds = ids;
		}

		public void setSelectedSetPressed(boolean enabled) {
			this.dispatchSelectedEnabled = enabled;
		}

		@Override
		public void toggle() {
			this.checked = !this.checked;
			this.updateBackground();
		}
	}
	
	
	
	/**
	 * Adds a three-argument constructor, and reads the three dispatch flags from XML as well as
	 * the checked background.
	 */
	public static class RelativeLayout extends android.widget.RelativeLayout implements Checkable {
		private Drawable checkedBackground;
		private boolean checked;
		private int[] pressedBlacklistIds;
		private int[] selectedBlacklistIds;
		private int[] activatedBlacklistIds;
		private Drawable uncheckedBackground;
		private boolean updatingBackground;

		private boolean dispatchPressedEnabled = true;
		private boolean dispatchSelectedEnabled = true;
		private boolean dispatchActivatedEnabled = true;
		
		public RelativeLayout(Context context){
			super(context);
			this.uncheckedBackground = this.getBackground();
		}
		
		public RelativeLayout(Context context, AttributeSet attrs, int defStyle){
			super(context, attrs, defStyle);
			
			this.uncheckedBackground = this.getBackground();
			// Attributes are read after the background is captured; readAttributes touches only
			// the checked drawable and the dispatch flags, so the unchecked background stays as
			// XML set it.
			this.readAttributes(attrs);
		}
		
		public RelativeLayout(Context context, AttributeSet attrs){
			super(context, attrs);
			
			this.uncheckedBackground = this.getBackground();
			this.readAttributes(attrs);
		}
		
		@SuppressLint("NewApi")
		private void setSuperBackgroundCompat(Drawable background) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				super.setBackgroundDrawable(background);
			else super.setBackground(background);
		}
		
		protected void updateBackground() {
			this.updatingBackground = true;
			if(this.checked && this.checkedBackground != null)
				this.setSuperBackgroundCompat(this.checkedBackground);
			else if(!this.checked)
				this.setSuperBackgroundCompat(this.uncheckedBackground);
			this.updatingBackground = false;
			this.refreshDrawableState();
		}
		
		protected void readAttributes(AttributeSet attrs) {
			TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
			this.checkedBackground = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
			// Defaults of true match the field initialisers, so leaving an attribute out keeps the
			// platform's normal dispatch.
			this.dispatchPressedEnabled = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetPressed, true);
			this.dispatchSelectedEnabled = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetSelected, true);
			this.dispatchActivatedEnabled = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetActivated, true);
			array.recycle();
		}
		
		@Override
		@SuppressLint("NewApi")
		public void dispatchSetActivated(boolean activated){
			if(!this.dispatchActivatedEnabled) return;
				
			// A null or empty list falls back to the platform dispatch, which reaches every child.
			if(this.activatedBlacklistIds == null || this.activatedBlacklistIds.length == 0) {
				super.dispatchSetActivated(activated);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.activatedBlacklistIds, child.getId()))
					child.setActivated(activated);
			}
		}

		@Override
		protected void dispatchSetPressed(boolean pressed) {
			if(!this.dispatchPressedEnabled) return;
				
			if(this.pressedBlacklistIds == null || this.pressedBlacklistIds.length == 0) {
				super.dispatchSetPressed(pressed);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.pressedBlacklistIds, child.getId()))
					child.setPressed(pressed);
			}
		}

		@Override
		public void dispatchSetSelected(boolean selected) {
			if(!this.dispatchSelectedEnabled) return;
				
			if(this.selectedBlacklistIds == null || this.selectedBlacklistIds.length == 0) {
				super.dispatchSetSelected(selected);
				return;
			}
			int len = this.getChildCount();
			for(int i = 0;i < len;i++) {
				View child = this.getChildAt(i);
				if(!JSAArrayUtil.containsInt(this.selectedBlacklistIds, child.getId()))
					child.setSelected(selected);
			}
		}

		@Override
		public boolean isChecked() {
			return this.checked;
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			if (this.checked)
				mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;
		}

		public void setActivatedBlacklistIds(int[] ids) {
			this.activatedBlacklistIds = ids;
		}

		@Override
		@SuppressLint("NewApi")
		public void setBackground(Drawable background) {
			super.setBackground(background);
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundColor(int color) {
			super.setBackgroundColor(color);
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}
	
		@Override
		public void setBackgroundDrawable(Drawable background) {
			super.setBackgroundDrawable(background);
			// A null drawable is recorded too, so unchecking afterwards leaves no background.
			if(!this.updatingBackground)
				this.uncheckedBackground = background;
		}
	
		@Override
		public void setBackgroundResource(int resid) {
			super.setBackgroundResource(resid);
			// Read back after the superclass call, because the platform turns the resource into a
			// drawable.
			if(!this.updatingBackground)
				this.uncheckedBackground = this.getBackground();
		}

		@Override
		public void setChecked(boolean checked) {
			if(this.checked == checked) return;
			this.checked = checked;
			this.updateBackground();
		}

		public void setCheckedBackgroundDrawable(Drawable background) {
			this.checkedBackground = background;
			if(this.checked)
				this.updateBackground();
		}

		public void setCheckedBackgroundResource(int resid) {
			this.checkedBackground = this.getResources().getDrawable(resid);
			if(this.checked)
				this.updateBackground();
		}

		public void setDispatchSetActivated(boolean enabled) {
			this.dispatchActivatedEnabled = enabled;
		}

		public void setDispatchSetPressed(boolean enabled) {
			this.dispatchPressedEnabled = enabled;
			
		}

		public void setPressedBlacklistIds(int[] ids) {
			this.pressedBlacklistIds = ids;
		}

		public void setSelectedBlacklistIds(int[] ids) {
			this.selectedBlacklistIds = ids;
		}

		public void setSelectedSetPressed(boolean enabled) {
			this.dispatchSelectedEnabled = enabled;
		}

		@Override
		public void toggle() {
			this.checked = !this.checked;
			// Toggling off always restores the unchecked drawable, even if no checked drawable was
			// ever applied.
			this.updateBackground();
		}
	}
}
