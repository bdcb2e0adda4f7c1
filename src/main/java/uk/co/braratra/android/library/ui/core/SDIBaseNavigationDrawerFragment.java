/*
 * Holds the item list and the selected item itself, and draws them through an inner BaseAdapter
 * onto a single-choice ListView. Every choice, whether from a row tap, the account view or
 * setNavItems, goes through setSelectedItem. That method closes the enclosing DrawerLayout, found
 * by walking up the view parents, and asks the attached activity. Items are matched by value, so a
 * selection survives setNavItems with equal items, and its row is found again with indexOf. The
 * view fields are null outside the span from onCreateView to onDestroyView, and the methods that
 * may run without a view check for that.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.shop.SDIShopHelper;

/**
 * The navigation drawer of the shop's screens: a list of items (a title with an icon; an item
 * without a title is a separator). Choosing an item asks the activity
 * ({@link NavigationDrawerCallbacks}) whether the item is content of its own; if so the item
 * becomes the selected one and the activity shows its content, otherwise (the item opened
 * another screen) the selection stays as it was. Above the items, the account entry (the
 * signed-in user's email, or the account title) is chosen as an item of type 0.
 */
public class SDIBaseNavigationDrawerFragment extends Fragment {

	/**
	 * An item of the drawer.
	 */
	public static class NavDrawerItem {
		@Nullable
		private final String title;
		/**
		 * Any value not above zero draws no icon, so -1 and 0 both mean none.
		 */
		private final int iconResId;
		private final int type;

		/**
		 * @param title     the item's title; null for a separator
		 * @param iconResId the item's icon, or -1 for none
		 * @param type      what the item leads to
		 */
		public NavDrawerItem(@Nullable String title, int iconResId, int type) {
			this.title = title;
			this.iconResId = iconResId;
			this.type = type;
		}

		@Nullable
		public String getTitle() {
			return title;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getType() {
			return type;
		}

		public boolean isSeparator() {
			return title == null;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof NavDrawerItem)) {
				return false;
			}
			final NavDrawerItem other = (NavDrawerItem) o;
			// Equality covers all three fields, so separate instances built with the same values
			// count as the same item; setNavItems and getSelectedPosition depend on this.
			return type == other.type && iconResId == other.iconResId
					&& (title == null ? other.title == null : title.equals(other.title));
		}

		@Override
		public int hashCode() {
			// Combines the same fields as equals, so equal items have equal hashes.
			return 31 * (31 * type + iconResId) + (title != null ? title.hashCode() : 0);
		}
	}

	/**
	 * The activity that carries the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * An item was chosen.
		 *
		 * @return whether the item is content the activity shows itself (it becomes the selected
		 * item); false where it opened something else
		 */
		boolean onNavItemSelected(@NonNull NavDrawerItem drawerItem);

		/**
		 * Shows the content of the selected item.
		 */
		void showNavFragment(@Nullable NavDrawerItem drawerItem);
	}

	/**
	 * What the fragments shown beside the drawer tell the activity.
	 */
	public interface DrawerFragmentListener {
		/** The drawer's items changed their state (e.g. after a sign-in): show them again. */
		void refreshDrawer();

		/** Brings the drawer (and its toggle) in line with the content shown. */
		void updateDrawerState();

		/** A content fragment of the drawer has been made. */
		void onDrawerFragmentCreated();

		/** Lets the user open the drawer. */
		void enableDrawer();
	}

	/**
	 * Mirrors what the adapter shows; the list has no header rows, so indexes here are list
	 * positions.
	 */
	private final List<NavDrawerItem> items = new ArrayList<>();
	/**
	 * Kept by value apart from the list: it can be an item missing from items (such as the account
	 * entry), and then no row is checked.
	 */
	@Nullable
	private NavDrawerItem selectedItem;
	@Nullable
	private NavigationDrawerCallbacks callbacks;
	@Nullable
	private DrawerLayout drawerLayout;
	@Nullable
	private ListView listView;
	@Nullable
	private TextView accountView;
	private final ItemAdapter adapter = new ItemAdapter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity without the interface leaves callbacks null, and every choice is then
		// handled as opening something else.
		callbacks = activity instanceof NavigationDrawerCallbacks ? (NavigationDrawerCallbacks) activity : null;
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.sdi_fragment_navigation_drawer, container, false);
		listView = (ListView) view.findViewById(R.id.nav_drawer_list_view);
		// Single choice lets showSelection mark exactly one row as checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Separators are disabled rows, so taps arrive for real items; setSelectedItem
				// ignores separators anyway.
				setSelectedItem(items.get(position));
			}
		});
		accountView = (TextView) view.findViewById(R.id.nav_drawer_account_text_view);
		accountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account entry is built from the text shown, with no icon and type 0, so
				// whether it equals a later item depends on the text at that moment.
				setSelectedItem(new NavDrawerItem(accountView.getText().toString(), -1, 0));
			}
		});
		// Both run here because setNavItems or refresh may have run before the view existed, when
		// they skipped the views.
		showAccount();
		showSelection();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// the drawer that holds this fragment closes once an item is chosen
		ViewParent parent = getView() != null ? getView().getParent() : null;
		// Climbs until it reaches a DrawerLayout or the top; with none, drawerLayout stays null
		// and choices close nothing.
		while (parent != null && !(parent instanceof DrawerLayout)) {
			parent = parent.getParent();
		}
		drawerLayout = (DrawerLayout) parent;
	}

	@Override
	public void onDestroyView() {
		// Dropping the views keeps later calls from touching destroyed views; the items and the
		// selection survive into the next view.
		drawerLayout = null;
		listView = null;
		accountView = null;
		super.onDestroyView();
	}

	/**
	 * Chooses the item as the user does: the activity is asked about it, and it becomes the
	 * selected item, its content shown, where it is content of the activity's own. A separator
	 * or null chooses nothing.
	 */
	public void setSelectedItem(@Nullable NavDrawerItem item) {
		if (item == null || item.isSeparator()) {
			return;
		}
		// The drawer closes before the activity is asked, whether the item turns out to be content
		// or another screen.
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		// Only a true answer changes the selection, and the checked row is updated before the
		// activity shows the content.
		if (callbacks != null && callbacks.onNavItemSelected(item)) {
			selectedItem = item;
			showSelection();
			callbacks.showNavFragment(item);
		}
		else {
			// the item opened something else: the selection stays
			showSelection();
		}
	}

	@Nullable
	public NavDrawerItem getSelectedItem() {
		return selectedItem;
	}

	/**
	 * @return the position of the selected item among the items, or -1 with none
	 */
	public int getSelectedPosition() {
		// indexOf uses equals, so an equal item from a replaced list still finds its row; a
		// selected item equal to the third item gives 2.
		return selectedItem != null ? items.indexOf(selectedItem) : -1;
	}

	/**
	 * Replaces the items and chooses the item to select, unless it is the one selected already.
	 */
	public void setNavItems(@NonNull List<? extends NavDrawerItem> newItems, @Nullable NavDrawerItem itemToSelect) {
		items.clear();
		items.addAll(newItems);
		adapter.notifyDataSetChanged();
		showAccount();
		// A null choice clears the selection without asking the activity or showing any content.
		if (itemToSelect == null) {
			selectedItem = null;
			showSelection();
		}
		else if (itemToSelect.equals(selectedItem)) {
			showSelection();
		}
		else {
			// Any other item goes through setSelectedItem, so the activity may still decline it,
			// and then the old selection stays.
			setSelectedItem(itemToSelect);
		}
	}

	/**
	 * Shows the items again.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
		showAccount();
		showSelection();
	}

	private void showAccount() {
		if (accountView != null) {
			// Shows the signed-in user's email when the shop helper reports an account, otherwise
			// the account title string.
			accountView.setText(SDIShopHelper.hasAccount(getActivity()) ? SDIApplication.getApplicationModel().getLoggedInUserEmail() : getString(R.string.sdi_nav_item_title_account));
		}
	}

	private void showSelection() {
		if (listView == null) {
			return;
		}
		final int position = getSelectedPosition();
		// Clearing first unchecks the old row even when the selection is gone or is not among the
		// items.
		listView.clearChoices();
		if (position >= 0) {
			listView.setItemChecked(position, true);
		}
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public NavDrawerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two row layouts, items and separators, so the list reuses a recycled view
			// only for a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type numbers must stay below getViewTypeCount for the list's recycling to work.
			return getItem(position).isSeparator() ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled separators take no taps and show no selection.
			return !getItem(position).isSeparator();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NavDrawerItem item = getItem(position);
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (item.isSeparator()) {
				// A recycled separator view needs no rebinding, as it shows nothing of the item.
				return convertView != null ? convertView : inflater.inflate(R.layout.sdi_row_nav_drawer_separator, parent, false);
			}
			final View view = convertView != null ? convertView : inflater.inflate(R.layout.sdi_row_nav_drawer_item, parent, false);
			final TextView titleView = (TextView) view.findViewById(R.id.nav_drawer_item_title_text_view);
			titleView.setText(item.getTitle());
			// Passing 0 when there is no icon also clears a drawable left over from a recycled
			// row.
			titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId() > 0 ? item.getIconResId() : 0, 0, 0, 0);
			// Activation marks the selected row, and it is set on every bind, so a recycled view
			// loses an old mark.
			view.setActivated(item.equals(selectedItem));
			return view;
		}
	}
}
