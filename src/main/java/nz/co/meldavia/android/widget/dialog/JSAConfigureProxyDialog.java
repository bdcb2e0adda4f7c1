package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * Dialog designed for users to enter proxy settings.
 * 
 */
public class JSAConfigureProxyDialog extends JSADialog {

	/**
	 * Specialized dialog configurator for {@link JSAConfigureProxyDialog}s.
	 * 
	 */
	public interface ConfigureProxyDialogConfigurator extends JSADialog.DialogConfigurator {

	}

	/**
	 * Default implementation of {@link ConfigureProxyDialogConfigurator}.
	 * 
	 */
	public static class DefaultConfigureProxyDialogConfigurator extends JSADialog.DecisionDialogConfigurator implements ConfigureProxyDialogConfigurator {

		private static final long	serialVersionUID	= -145428351711271871L;

		/**
		 * Re-applies the enabled state of the host and port fields.
		 * 
		 * @param dialog
		 *            The dialog to enforce rules onto.
		 */
		public void applyTo(JSAConfigureProxyDialog dialog) {
			updateFieldsEnabled(dialog);
		}

		@Override
		public void configure(final JSADialog dialog1) {
			final JSAConfigureProxyDialog dialog = (JSAConfigureProxyDialog) dialog1;

			// The listener keeps the host and port fields enabled only while the proxy checkbox is
			// ticked.
			dialog.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateFieldsEnabled(dialog);
				}
			});

			updateFieldsEnabled(dialog);

			super.configure(dialog1);
		}

		protected void updateFieldsEnabled(JSAConfigureProxyDialog dialog) {
			dialog.hostEdit.setEnabled(dialog.enableCheckBox.isChecked());
			dialog.portEdit.setEnabled(dialog.enableCheckBox.isChecked());
		}

		@Override
		protected void onPositiveClick(JSADialog dialog1) {
			JSAConfigureProxyDialog dialog = (JSAConfigureProxyDialog) dialog1;

			// The base handling runs before the proxy properties are written.
			super.onPositiveClick(dialog1);

			if (dialog.enableCheckBox.isChecked()) {
				// Settings are stored as JVM-wide system properties, so they affect every later
				// connection in the process, not only this dialog.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", dialog.hostEdit.getText().toString());
				System.getProperties().put("proxyPort", dialog.portEdit.getText().toString());
			} else {
				// Unticking removes all three properties rather than leaving stale values behind.
				System.getProperties().remove("proxySet");
				System.getProperties().remove("proxyHost");
				System.getProperties().remove("proxyPort");
			}
		}

	}

	/**
	 * {@link DialogFragment} wrapper for a {@link JSAConfigureProxyDialog}.
	 * 
	 */
	public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

		@Override
		public Dialog getDialog() {
			return getProxyDialog();
		}

		/**
		 * Generates a configure proxy dialog fragment with the default title,
		 * host and port.
		 * 
		 * @param context
		 *            The application context to use.
		 * @return The generated proxy dialog.
		 */
		public static DialogFragment newInstance(Context context) {
			return newInstance(context.getString(R.string.JSAConfigureProxyDialog_title));
		}

		/**
		 * Generates a configure proxy dialog fragment with the default host
		 * and port for the user-provided title.
		 * 
		 * @param title
		 *            The title to use to generate the proxy dialog.
		 * @return The generated proxy dialog.
		 */
		public static DialogFragment newInstance(String title) {
			// Falls back to the same default host and port as the plain newInstance(Context)
			// factory.
			return newInstance(title, "192.168.0.2", 8888);
		}

		/**
		 * Generate new instance of a configure proxy dialog fragment.
		 * 
		 * @param title
		 *            The title of the dialog to use.
		 * @param host
		 *            Suggested hostname to use on activation of the dialog
		 *            fragment.
		 * @param port
		 *            Suggested port to use on activation of the dialog
		 *            fragment.
		 * @return Generated dialog fragment.
		 */
		public static DialogFragment newInstance(String title, String host, int port) {
			if ((title == null) || (host == null)) { throw new IllegalArgumentException(); }

			DialogFragment rv = new DialogFragment();

			rv.setTitle(title);

			rv.putStringArgument("host_suggestion", host);
			rv.putIntArgument("port_suggestion", port);

			return rv;
		}

		/**
		 * Return the current dialog as a {@link JSAConfigureProxyDialog}.
		 * 
		 * @return The current proxy dialog instance.
		 */
		public JSAConfigureProxyDialog getProxyDialog() {
			return (JSAConfigureProxyDialog) super.getJsaDialog();
		}

		@Override
		public JSADialog createDialog(Bundle savedInstanceState) {
			String title = getTitle();

			String host = getStringArgument("host_suggestion", null);

			// Missing arguments yield a null host and port 0; newInstance below rejects a null
			// host.
			int port = getIntArgument("port_suggestion", 0);

			return JSAConfigureProxyDialog.newInstance(getActivity(), title, host, port);
		}

		@Override
		public JSADialog getJsaDialog() {
			return getProxyDialog();
		}

	}

	public static JSAConfigureProxyDialog newInstance(Context context) {
		return newInstance(context, context.getString(R.string.JSAConfigureProxyDialog_title), "192.168.0.2", 8888);
	}

	public static JSAConfigureProxyDialog newInstance(Context context, String title, String host, int port) {
		if ((context == null) || (title == null) || (host == null)) { throw new IllegalArgumentException(); }

		JSAConfigureProxyDialog rv = new JSAConfigureProxyDialog(context);

		rv.setTitle(title);

		rv.host = host;
		rv.port = port;

		return rv;
	}

	protected JSAConfigureProxyDialog(Context context) {
		super(context);
	}

	// Stateful tokens ------------------------------------------------------
	protected String	host;

	protected int		port;

	// Subviews -------------------------------------------------------------
	protected EditText	hostEdit;

	protected EditText	portEdit;

	protected CheckBox	enableCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View rv = LayoutInflater.from(getContext()).inflate(R.layout.jsa__configure_proxy_dialog, null);

		hostEdit = (EditText) rv.findViewById(R.id.host_edittext);
		portEdit = (EditText) rv.findViewById(R.id.port_edittext);

		enableCheckBox = (CheckBox) rv.findViewById(R.id.enable_checkbox);

		// The checkbox and fields start from values taken through JSANetworkUtil rather than
		// directly from the stored host and port.
		enableCheckBox.setChecked(JSANetworkUtil.isProxySet());
		hostEdit.setText(JSANetworkUtil.getProxyHost(host));
		portEdit.setText(Integer.toString(JSANetworkUtil.getProxyPort(port)));

		hostEdit.setEnabled(enableCheckBox.isChecked());
		portEdit.setEnabled(enableCheckBox.isChecked());

		setView(rv);

		// The configurator is set before super.onCreate, which is expected to run it, so the
		// checkbox listener exists once the dialog is built.
		super.setConfigurator(new DefaultConfigureProxyDialogConfigurator());

		// applyTo runs afterwards to re-sync the enabled state after base setup.
		super.onCreate(savedInstanceState);

		((DefaultConfigureProxyDialogConfigurator) getConfigurator()).applyTo(this);
	}

}
