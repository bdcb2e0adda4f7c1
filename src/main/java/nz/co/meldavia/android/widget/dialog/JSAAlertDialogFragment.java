package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAParcelUtil;

/**
 * Extension of {@link DialogFragment} that uses Builder object for specifying
 * initial Dialog properties. -- NOTE: It's perfectly safe to cast
 * {@link JSAAlertDialogFragment#getDialog()} to an {@link AlertDialog} object.
 * 
 */
public class JSAAlertDialogFragment extends DialogFragment {

	/**
	 * Listener for internal Android AlertDialog events.
	 * 
	 */
	private static interface InternalDialogListener {
		public void onItemClick(int item);

		public void onMultiChoice(int which, boolean checked);

		public void onNegative();

		public void onNeutral();

		public void onPositive();

		public void onSingleChoice(int item);
	}

	public static final class ItemDialogEvent extends JSADialog.DialogEvent {

		private final int	item;

		protected ItemDialogEvent(JSADialog dialog, int item) {
			// Item codes are 203, single choice 202 and multi-choice 201; a listener tells event
			// kinds apart by these codes.
			super(dialog, 203, "item");
			this.item = item;
		}

		public int getItem() {
			return item;
		}

	}

	/**
	 * {@link DialogEvent} subclass that captures multi-choice events.
	 * 
	 */
	public static final class MultiChoiceDialogEvent extends JSADialog.DialogEvent {

		private final boolean	checked;
		private final int		which;

		protected MultiChoiceDialogEvent(JSADialog dialog, int which, boolean checked) {
			super(dialog, 201, "multichoice");

			this.which = which;
			this.checked = checked;
		}

	}

	/**
	 * {@link DialogEvent} subclass that captures single-choice events.
	 * 
	 */
	public static final class SingleChoiceDialogEvent extends JSADialog.DialogEvent {

		private final int	item;

		protected SingleChoiceDialogEvent(JSADialog dialog, int item) {
			super(dialog, 202, "singlechoice");
			this.item = item;
		}

		public int getSelectedItem() {
			return item;
		}

	}

	/**
	 * Builder pattern object for constructing JSAAlertDialogFragment objects.
	 * 
	 */
	public static class Builder implements Parcelable {

		Context										context;

		private String								title;

		private String								message;

		private int									iconId;

		private String								positiveText;
		private String								negativeText;
		private String								neutralText;

		private CharSequence[]						items;

		private CharSequence[]						multiChoiceItems;
		private CharSequence[]						singleChoiceItems;
		private boolean[]							checkedItemStates;

		private int									checkedItem;
		private int									themeResId;

		private boolean								cancelable						= true;
		private boolean								inverseBackground;

		public static final Parcelable.Creator<Builder>	CREATOR			= new Parcelable.Creator<Builder>() {

																		@Override
																		public Builder createFromParcel(Parcel in) {
																			return createBuilder(in);
																		}

																		@Override
																		public Builder[] newArray(int size) {
																			return createBuilderArray(size);
																		}

																		public Builder createBuilder(Parcel in) {
																			return new Builder(in);
																		}

																		public Builder[] createBuilderArray(int size) {
																			return new Builder[size];
																		}
																	};

		/**
		 * Standard constructor.
		 * 
		 * @param context
		 *            The application context to use to fetch string resources.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing either order
		 * without the other shifts every later field, e.g. a swapped string pair turns the title
		 * into the message.
		 */
		protected Builder(Parcel in) {
			// The context is not parcelled, so a restored Builder has a null context and
			// setTitleRes would throw on it.
			title = in.readString();
			message = in.readString();
			positiveText = in.readString();
			negativeText = in.readString();
			neutralText = in.readString();

			items = JSAParcelUtil.readCharSequenceArray(in);

			multiChoiceItems = JSAParcelUtil.readCharSequenceArray(in);
			singleChoiceItems = JSAParcelUtil.readCharSequenceArray(in);

			checkedItem = in.readInt();

			themeResId = in.readInt();
			iconId = in.readInt();

			// Booleans travel as ints: 1 means true, any other value false.
			cancelable = (in.readInt() == 1) ? true : false;
			inverseBackground = (in.readInt() == 1) ? true : false;

			// The checked states are written last, so they are read last.
			checkedItemStates = in.createBooleanArray();
		}

		/**
		 * Resolves a string resource id; fails when the builder's context is null, as after
		 * unparcelling.
		 */
		class ResourceStringFunction implements JSAArrayUtil.MapFunction<Integer, String> {
			@Override
			public String apply(Integer resId) {
				return context.getString(resId);
			}
		}

		public Builder setTitleRes(int titleRes) {
			this.title = context.getString(titleRes);
			return this;
		}

		/**
		 * A null array is rejected; checkedItem is stored unchecked, and the dialog receives it as
		 * given.
		 */
		public Builder setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem) {
			if (items == null) { throw new IllegalArgumentException(); }

			this.singleChoiceItems = items;
			this.checkedItem = checkedItem;

			return this;
		}

		@Override
		public int describeContents() {
			// No file descriptors are parcelled, so no content flags are set.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeString(message);
			dest.writeString(positiveText);
			dest.writeString(negativeText);
			dest.writeString(neutralText);

			JSAParcelUtil.writeCharSequenceArray(dest, items, flags);

			JSAParcelUtil.writeCharSequenceArray(dest, multiChoiceItems, flags);
			JSAParcelUtil.writeCharSequenceArray(dest, singleChoiceItems, flags);

			dest.writeInt(checkedItem);
			dest.writeInt(themeResId);
			dest.writeInt(iconId);

			dest.writeInt(cancelable ? 1 : 0);
			dest.writeInt(inverseBackground ? 1 : 0);

			dest.writeBooleanArray(checkedItemStates);
		}

	}

	@SuppressLint("NewApi")
	private Dialog createDialog(Bundle savedInstanceState, final InternalDialogListener listener) {
		if (listener == null) { throw new IllegalArgumentException(); }

		// Relies on newInstance having stored the Builder under "builder"; a fragment made any
		// other way has no arguments and fails here.
		final Builder builder = getArguments().getParcelable("builder");

		AlertDialog.Builder dialogBuilder;

		// The theme id is used only from SDK 11 on; older platforms fall back to the default
		// theme.
		if ((builder.themeResId != 0) && (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)) {
			dialogBuilder = new AlertDialog.Builder(getActivity(), builder.themeResId);
		} else {
			dialogBuilder = new AlertDialog.Builder(getActivity());
		}

		// Each part is applied only when set, so unset strings leave the platform defaults in
		// place, and an icon id of 0 means no icon.
		if (builder.title != null) {
			dialogBuilder.setTitle(builder.title);
		}

		if (builder.message != null) {
			dialogBuilder.setMessage(builder.message);
		}

		if (builder.iconId != 0) {
			dialogBuilder.setIcon(builder.iconId);
		}

		if (builder.positiveText != null) {
			dialogBuilder.setPositiveButton(builder.positiveText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositive();
				}
			});
		}

		if (builder.negativeText != null) {
			dialogBuilder.setNegativeButton(builder.negativeText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegative();
				}
			});
		}

		if (builder.neutralText != null) {
			dialogBuilder.setNeutralButton(builder.neutralText, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNeutral();
				}
			});
		}

		if (builder.items != null) {
			dialogBuilder.setItems(builder.items, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onItemClick(which);
				}
			});
		}

		// checkedItemStates may be null here, since no setter on the Builder assigns it.
		if (builder.multiChoiceItems != null) {
			dialogBuilder.setMultiChoiceItems(builder.multiChoiceItems, builder.checkedItemStates, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					listener.onMultiChoice(which, isChecked);
				}
			});
		}

		if (builder.singleChoiceItems != null) {
			dialogBuilder.setSingleChoiceItems(builder.singleChoiceItems, builder.checkedItem, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onSingleChoice(which);
				}
			});
		}

		// Cancelability goes on both the fragment and the dialog, so back press and outside touch
		// follow the same setting.
		setCancelable(builder.cancelable);
		dialogBuilder.setCancelable(builder.cancelable);

		dialogBuilder.setInverseBackgroundForced(builder.inverseBackground);

		// Subclasses may override any of the settings above, since this hook runs after them and
		// before create().
		configureBuilder(dialogBuilder, savedInstanceState);

		return dialogBuilder.create();
	}

	/**
	 * Generate a new JSAAlertDialogFragment object using the given Builder
	 * object (which is Parcelable, so it can be persisted across reinitialized
	 * activities).
	 * 
	 * @param builder
	 *            The Builder object to use to configure the new
	 *            JSAAlertDialogFragment object.
	 * @return The new JSAAlertDialogFragment object.
	 */
	public static JSAAlertDialogFragment newInstance(Builder builder) {
		if (builder == null) { throw new IllegalArgumentException(); }

		JSAAlertDialogFragment fragment = new JSAAlertDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable("builder", builder);

		fragment.setArguments(args);

		return fragment;
	}

	private void dispatchEvent(JSADialog.DialogEvent event) {
		// Events are dropped silently when the hosting activity does not implement the listener.
		if (!(getActivity() instanceof JSADialog.DialogFragmentEventListener)) { return; }

		// The flag defaults to true, so a fragment shown without showDialog still delivers
		// callbacks.
		if (!getArguments().getBoolean("dialog_perform_callback", true)) { return; }

		((JSADialog.DialogFragmentEventListener) getActivity()).onDialogResult(getArguments().getInt("dialog_id", 0), getArguments().getSerializable("dialog_data"), event);
	}

	/**
	 * Return the current AlertDialog object as an AlertDialog object (valid only
	 * if this fragment is currently shown by the system and has not been
	 * dismissed).
	 * 
	 * @return The current AlertDialog instance, or null if the dialog hasn't
	 *         been created yet, or was already dismissed.
	 */
	public AlertDialog getAlertDialog() {
		return (AlertDialog) super.getDialog();
	}

	/**
	 * Set an int extra, for pass-through to any existing dialog event listener.
	 * 
	 * @param name
	 *            The name of the extra to set.
	 * @param value
	 *            The value of the extra to set.
	 * @return The bundle created or reused to hold the extra.
	 */
	protected Bundle putIntArgument(String name, int value) {
		// Reuses existing arguments so that the "builder" entry stored by newInstance is kept
		// alongside the new extra.
		Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

		args.putInt(name, value);

		// setArguments is rejected by the support library once the fragment has been added and its
		// state saved, so these setters belong before showing.
		setArguments(args);

		return args;
	}

	/**
	 * Set a Serializable extra, for pass-through to any existing dialog event
	 * listener.
	 * 
	 * @param name
	 *            The name of the extra to set.
	 * @param value
	 *            The value of the extra to set.
	 * @return The bundle created or reused to hold the extra.
	 */
	protected Bundle putSerializableArgument(String name, Serializable value) {
		Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

		args.putSerializable(name, value);

		setArguments(args);

		return args;
	}

	/**
	 * Set a boolean extra, for pass-through to any existing dialog event
	 * listener.
	 * 
	 * @param name
	 *            The name of the extra to set.
	 * @param value
	 *            The value of the extra to set.
	 * @return The bundle created or reused to hold the extra.
	 */
	protected Bundle putBooleanArgument(String name, boolean value) {
		Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

		args.putBoolean(name, value);

		setArguments(args);

		return args;
	}

	/**
	 * Assigning an ID to the Dialog event helps distinguish the event from
	 * other possible events in the response handling step.
	 * 
	 * @param dialogId
	 *            The ID to assign to the dialog.
	 * @return Self-reference to enable method-chaining.
	 */
	public JSAAlertDialogFragment setDialogId(int dialogId) {
		putIntArgument("dialog_id", dialogId);
		return this;
	}

	public JSAAlertDialogFragment setDialogData(Serializable dialogData) {
		putSerializableArgument("dialog_data", dialogData);
		return this;
	}

	protected void configureBuilder(AlertDialog.Builder builder, Bundle savedInstanceState) {}

	/**
	 * Display this dialog via a transaction on the given activity's fragment
	 * manager, under the tag "dialog", with event callbacks enabled.
	 * 
	 * @param activity
	 *            The activity via which to show this dialog and which
	 *            receives its events.
	 */
	public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(F activity) {
		// Passing false uses show(), which commits normally and so can throw after the activity
		// has saved its state.
		showDialog(activity, "dialog", false, true);
	}

	protected void showDialog(FragmentActivity activity, String tag, boolean useAdd, boolean performCallback) {
		if (tag == null) { throw new IllegalArgumentException(); }

		// Stored in the arguments so the flag survives recreation and is read in dispatchEvent.
		putBooleanArgument("dialog_perform_callback", performCallback);

		FragmentManager fm = activity.getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		// Any fragment already under the same tag is removed in the same transaction, so only one
		// dialog per tag stays shown.
		Fragment prev = fm.findFragmentByTag(tag);

		if (prev != null) {
			ft.remove(prev);
		}

		if (!useAdd) {
			show(ft, tag);
		} else {
			ft.add(this, tag);

			// The add path tolerates committing after state save, at the risk of the transaction
			// being lost on restore.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog getDialog() {
		return getAlertDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Cancel reports code 3, so a listener can tell it apart from the negative button (code
		// 1), which carries the same "cancel" text.
		dispatchEvent(new JSADialog.DialogEvent(null, 3, "cancel"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Every callback except multi-choice dismisses before dispatching, so a multi-choice
		// dialog stays open while boxes are toggled.
		return createDialog(savedInstanceState, new InternalDialogListener() {
			@Override
			public void onPositive() {
				dismiss();
				dispatchEvent(new JSADialog.DialogEvent(null, 0, "ok"));
			}

			@Override
			public void onItemClick(int item) {
				dismiss();
				dispatchEvent(new ItemDialogEvent(null, item));
			}

			@Override
			public void onMultiChoice(int which, boolean checked) {
				dispatchEvent(new MultiChoiceDialogEvent(null, which, checked));
			}

			@Override
			public void onNegative() {
				dismiss();
				dispatchEvent(new JSADialog.DialogEvent(null, 1, "cancel"));

			}

			@Override
			public void onSingleChoice(int item) {
				dismiss();
				dispatchEvent(new SingleChoiceDialogEvent(null, item));
			}

			@Override
			public void onNeutral() {
				dismiss();
				dispatchEvent(new JSADialog.DialogEvent(null, 2, "neutral"));
			}

		});
	}

}
