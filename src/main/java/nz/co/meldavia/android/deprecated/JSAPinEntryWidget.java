/*
 * A PIN entry layout whose EditText children each hold one digit. After inflation the digit fields
 * are numbered 1, 2, ... in child order, and that number, stored as each view's tag, is used to
 * find the neighbouring field when focus moves forward or back. Submitting joins the fields in
 * number order and stops at the first blank one. Otherwise, depending on the mode, it reports the
 * code to the PinListener as created, invalid, confirmed, entered or mismatched. Backspace on an
 * empty field moves focus back and clears the previous digit.
 */
package nz.co.meldavia.android.deprecated;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements OnKeyListener 
{
	private Map<Integer, EditText> digitFields;
	private PinEntryMode pinEntryMode;
	private PinListener pinListener;
	private String[] invalidPasscodes;
	static int initialTag = 1;
	
	public JSAPinEntryWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// The EditText children are the digit fields, tagged 1, 2, ... in layout order.
		this.digitFields = new TreeMap<Integer, EditText>();
		for(int i=0; i<this.getChildCount(); i++)
		{
			if( this.getChildAt(i) instanceof EditText )
			{
				// Both lines read size()+1 before the put, so the tag and the map key always
				// match; the third EditText gets 3 even when other views sit between the fields.
				this.getChildAt(i).setTag(this.digitFields.size() + 1);
				this.digitFields.put(this.digitFields.size() + 1, (EditText) this.getChildAt(i));
			}
		}
	}
	
	public enum PinEntryMode 
	{
		ENTRY,
		CREATION,
		CONFIRM
	}
	
	class CustomTextWatcher implements TextWatcher
	{
		protected EditText field;
		JSAPinEntryWidget owner;
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void afterTextChanged(Editable s)
		{
			if( s.length() > 0 ) moveToNext();
		}
		
		public void moveToNext()
		{
			final View nextField = owner.getNextField(this.field);
			this.field.clearFocus();
			nextField.requestFocus();
		}
		
		public void moveToPrevious()
		{
			final View previousField = owner.getPreviousField(this.field);
			this.field.clearFocus();
			previousField.requestFocus();
		}
	}
	
	class NextFieldTextWatcher extends CustomTextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			if( s.length() > 0 ) moveToNext();
		}
	}
	
	class SubmitFieldTextWatcher extends CustomTextWatcher
	{
		JSAPinEntryWidget widget;
		
		public void afterTextChanged(Editable s)
		{
			if( s.length() > 0 ) this.widget.submit();
			else moveToPrevious();
		}
	}
	
	class SubmitEditorActionListener implements OnEditorActionListener
	{
		JSAPinEntryWidget widget;
		
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				this.widget.submit();
				return true;
			}
			return false;
		}	
	}
	
	class PlainFieldTextWatcher extends CustomTextWatcher
	{
	}
	
	class DigitInputFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)	
		{
			// Once the field holds a digit, any further input is dropped, so each field keeps at
			// most one character; returning empty drops the input, returning null keeps it as
			// typed.
			if( dest.length() == 1 ) return ""; // we don't allow more than one character
			
			// A single non-digit rejects the whole insertion, so pasting "1a" into an empty field
			// inserts nothing.
			for(int i=start; i<end; i++)
			{
				if( !Character.isDigit(source.charAt(i)) ) return "";
			}
			return null;
		}
	}

	public void setPinEntryMode(PinEntryMode pinEntryMode) 
	{
		this.pinEntryMode = pinEntryMode;
	}
	
	public void setPinListener(PinListener pinListener)
	{
		this.pinListener = pinListener;
	}
	
	public void setInvalidPasscodes(String[] codes) 
	{
		this.invalidPasscodes = codes;
	}

	public void setInvalidPasscodes(List<String> codes) 
	{
		// The list is copied into a new array, so later changes to the list are not seen by
		// submit.
		this.invalidPasscodes = codes.toArray(new String[codes.size()]);
	}

	public interface PinListener 
	{
		void onCreated(String passcode);
		void onInvalidPasscode(String passcode);
		void onConfirmed(String passcode);
		void onEntered(String passcode);
		void onMismatch();
		boolean isValid(String passcode);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackgroundCompat(Drawable drawable) 
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)  super.setBackgroundDrawable(drawable);
		else super.setBackground(drawable);	  
	}

	public View getNextField(View v)
	{
		// The tag set in onFinishInflate is the map key, so this returns null when no field has
		// the next number, e.g. tag 4 of four fields looks up 5.
		final Integer tag = (Integer) v.getTag();
		return this.digitFields.get(tag+1);
	}
	
	
	public View getPreviousField(View v)
	{
		final Integer tag = (Integer) v.getTag();
		return this.digitFields.get(tag-1);
	}
	
	public EditText getFirstDigitEditText()
	{
		return this.digitFields.get(1);
	}
	
	public void getFocus()
	{
		this.getFirstDigitEditText().requestFocus();
	}
	
	public Boolean validateField(EditText field)
	{
		// A blank field gets an error shown on it and fails validation, which makes submit return
		// without calling the listener.
		if(field.getText().length() == 0)
		{
			field.setError("Number can't be blank");
			return false;
		}
		else return true;
	}
	
	public void submit()
	{
		if(this.pinListener == null) throw new IllegalArgumentException("a PinListener must be set");
		
		String passcode = "";
		
		// TreeMap values come in ascending key order, so fields 1 to 4 holding 3, 0, 7, 1 give
		// "3071".
		for(EditText f : this.digitFields.values())
		{
			if( !this.validateField(f)) return;
			passcode += f.getText().toString();
		}
		
		switch(this.pinEntryMode)
		{
			case CREATION:
				
				// Creation checks only the invalid list and never calls isValid; a null list
				// accepts every code.
				if((this.invalidPasscodes != null) && Arrays.asList(this.invalidPasscodes).contains(passcode)){
					this.pinListener.onInvalidPasscode(passcode);
				}
				else{
					this.pinListener.onCreated(passcode);
				}
				break;

			case CONFIRM:

				// Confirm and entry both decide by isValid and differ only in which success
				// callback they call.
				if (pinListener.isValid(passcode)) {
					pinListener.onConfirmed(passcode);
				} else {
					pinListener.onMismatch();
				}
				break;

			case ENTRY:

				if (pinListener.isValid(passcode)) {
					pinListener.onEntered(passcode);
				} else {
					pinListener.onMismatch();
				}
				break;
			default:
				break;
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Perform action on key press
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
            final EditText field = (EditText) v;
			// Only a delete on an already empty field moves back; in the first field there is no
			// previous one, so false leaves the key to default handling.
			if(field.getText().length() == 0)
			{
				final View previousField = this.getPreviousField(v);
				if(previousField == null) return false;
				v.clearFocus();
				previousField.requestFocus();
				
				((EditText)previousField).setText("");
				
				return true;
			}
		}
  		return false;
	}	
}
