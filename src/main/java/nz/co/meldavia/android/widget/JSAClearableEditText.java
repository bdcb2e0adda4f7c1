/*
 * Adds a clear button to a text field: a drawable in the right-hand compound slot that empties the
 * text when touched. initListeners installs its own touch, text and focus listeners through the
 * superclass. The public listener setters are overridden to store the caller's listeners, which
 * the internal ones forward to. Each text or focus change calls updateClearDrawable, which asks
 * shouldShowClearDrawable whether the current clearMode, focus and text length call for the
 * button.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;

import nz.co.meldavia.android.R;

public class JSAClearableEditText extends AppCompatEditText {
	protected Drawable clearDrawable;
	protected int clearMode = 1;
	protected OnFocusChangeListener focusChangeListener;
	protected OnTouchListener touchListener;
	
	public JSAClearableEditText(Context context) {
		super(context);
		// Without attributes the mode stays 1 and the default drawable is loaded the first time
		// the button is shown.
		this.initListeners();
	}
	
	public JSAClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.readAttributes(attrs);
		this.initListeners();
	}
	
	public JSAClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.readAttributes(attrs);
		this.initListeners();
	}
	
	protected void initListeners() {
		super.setOnTouchListener(new OnTouchListener() {
			private boolean forwardTouch(View view, MotionEvent event) {
				if(JSAClearableEditText.this.touchListener != null)
					return JSAClearableEditText.this.touchListener.onTouch(view, event);
				else return false;
			}
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right-hand drawable; while it is absent,
				// every touch goes to the caller's listener.
				if(JSAClearableEditText.this.getCompoundDrawables()[2] == null)
					return forwardTouch(view, event);
				if(event.getAction() != MotionEvent.ACTION_DOWN) 
					return forwardTouch(view, event);
				if(JSAClearableEditText.this.clearDrawable == null)
					return forwardTouch(view, event);
				// Only a press inside the right strip clears the text: with width 300, right
				// padding 10 and a 24-pixel drawable, any x at or past 266 clears, and others are
				// forwarded.
				if(event.getX() < JSAClearableEditText.this.getMeasuredWidth() - JSAClearableEditText.this.getPaddingRight() - JSAClearableEditText.this.clearDrawable.getIntrinsicWidth())
					return forwardTouch(view, event);
				JSAClearableEditText.this.setText("");
				// The consumed press is not passed to the caller's listener; later move and up
				// events of that gesture are, since only ACTION_DOWN is handled here.
				return true;
			}
		});
		super.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				JSAClearableEditText.this.updateClearDrawable();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		super.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if(JSAClearableEditText.this.focusChangeListener != null)
					JSAClearableEditText.this.focusChangeListener.onFocusChange(view, focused);
				JSAClearableEditText.this.updateClearDrawable();
			}
		});
	}
	
	protected void loadClearDrawable(int resId) {
		this.clearDrawable = this.getResources().getDrawable(resId);
		// setCompoundDrawables needs bounds on the drawable, so the intrinsic size is set here
		// once.
		this.clearDrawable.setBounds(0, 0, this.clearDrawable.getIntrinsicWidth(), this.clearDrawable.getIntrinsicHeight());
	}
	
	protected void readAttributes(AttributeSet attrs) {
		TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.JSAClearableEditText);
		int id = array.getResourceId(R.styleable.JSAClearableEditText_jsaClearDrawable, 0);
		// A resource ID of 0 means the attribute is absent; the field stays null and the default
		// icon is loaded on demand.
		if(id != 0)
			this.loadClearDrawable(id);
		this.clearMode = array.getInt(R.styleable.JSAClearableEditText_jsaClearMode, this.clearMode);
		array.recycle();
	}
	
	protected void updateClearDrawable() {
		Drawable drawable = this.getCompoundDrawables()[2];
		boolean showDrawable = this.shouldShowClearDrawable();
		if(showDrawable && this.clearDrawable == null)
			this.setDefaultClearDrawable();
		Drawable newDrawable = showDrawable ? this.clearDrawable : null;
		// Returning on an identical drawable avoids calling setCompoundDrawables on every
		// keystroke; that call also empties the left, top and bottom slots.
		if(drawable == newDrawable) return;
		this.setCompoundDrawables(null, null, newDrawable, null);
	}

	// Clear mode flags: 1 = while focused, 2 = while unfocused, 4 = also when the text is empty
	protected boolean shouldShowClearDrawable() {
		if(this.clearMode == 0) return false;
		boolean focused = this.hasFocus();
		int length = this.getText().toString().length();
		boolean isFocusedMode = (this.clearMode & 1) != 0;
		boolean isUnfocusedMode = (this.clearMode & 2) != 0;
		boolean isRedundantMode = (this.clearMode & 4) != 0;
		// With mode 5 (1 and 4) an empty focused field shows the button; with mode 3 an unfocused
		// field holding "ab" shows it too.
		boolean show = focused && isFocusedMode && (isRedundantMode || length != 0); 
		if(show) return true;
		show = !focused && isUnfocusedMode && (isRedundantMode || length != 0);
		return show;
	}
	
	protected void setDefaultClearDrawable() {
		this.loadClearDrawable(R.drawable.jsa__ic_input_delete);
	}

	public Drawable getClearDrawable() {
		return this.clearDrawable;
	}

	public int getClearMode() {
		return this.clearMode;
	}

	public void setClearDrawable(Drawable clearDrawable) {
		if(clearDrawable == this.clearDrawable) return;
		this.clearDrawable = clearDrawable;
		this.updateClearDrawable();
	}

	public void setClearMode(int clearMode) {
		if(clearMode == this.clearMode) return;
		this.clearMode = clearMode;
		this.updateClearDrawable();
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		// Stored rather than installed, because the internal focus listener must stay on the view;
		// it calls this one before updating the button.
		this.focusChangeListener = listener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		this.touchListener = listener;
	}
}
