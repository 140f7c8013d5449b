/*
 * Abstract base for song-list screens that builds the shared options menu: a search field,
 * sort-by-author and sort-by-title items, and a table-number action view. Subclasses supply
 * search(), refreshData() and the adapter. Query edits and submits are routed to search(), and the
 * sort items change m_SortOrder before calling refreshData(). A broadcast receiver is registered
 * from onAttach to onDetach and toggles a connecting indicator. The table view shows the stored
 * table number, opens a select-table dialog after a quick run of taps, and on long press lists
 * tables for admins.
 */
package ru.velsarix.karaoke.fragments.songs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.NearbyActivity;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.velsarix.karaoke.nearby.NearbyService;

public abstract class BaseSongsFragment extends PlaceholderFragment implements SearchView.OnQueryTextListener, RequestsFactory.IRequestFactoryListener
{
	private static final String TAG = "BaseSongsFragment";
	private MenuItem				m_SearchMenuItem;

	protected TextView m_TableNumTextView;

	protected SearchView			searchView;
	protected String				m_NameOrder			= "title";						// Начальная сортировка
	protected String				m_AuthorOrder		= "author";
	/**
	 * The default order is "author,title", which matches m_ByAuthor starting as TRUE.
	 */
	protected String				m_SortOrder			= m_AuthorOrder + "," + m_NameOrder;
	/**
	 * Holds the current search text and is reset to "" by beforeChange(); subclasses read it when
	 * building their query.
	 */
	protected String				m_SearchText		= "";

	/**
	 * Clears m_TableClickCounter 500 ms after the latest tap, so only a quick run of taps counts.
	 */
	Handler							m_TableNumHandler	= new Handler();
	int								m_TableClickCounter	= 0;
	private MenuItem				m_SortByAuthorMenuItem;
	private MenuItem				m_SortByTitleMenuItem;
	protected Boolean				m_ByAuthor			= Boolean.TRUE;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public boolean onQueryTextSubmit(String s)
	{
		InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only on submit; onQueryTextChange searches on every edit without
		// hiding it.
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		search(s);
		return true;
	}

	@Override public boolean onQueryTextChange(String s)
	{
		search(s);
		return true;
	}

	protected abstract void search(String query);

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is cleared before inflating, so repeated creation does not stack duplicate
		// items.
		menu.clear();
		inflater.inflate(R.menu.list_menu, menu);
		configureOptionsMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Listeners are re-attached on each prepare, and these fields are refreshed to the current
		// menu's items.
		m_SortByAuthorMenuItem = menu.findItem(R.id.menu_item_sort_by_author);
		if (m_SortByAuthorMenuItem != null)
		{
			m_SortByAuthorMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					m_ByAuthor = true;
					// The new order takes effect only through refreshData(), which reloads the
					// list.
					m_SortOrder = "author, title";
					m_SortByAuthorMenuItem.setChecked(true);
					m_SortByTitleMenuItem.setChecked(false);
					refreshData();
					return true;
				}
			});
		}

		m_SortByTitleMenuItem = menu.findItem(R.id.menu_item_sort_by_name);
		if (m_SortByTitleMenuItem != null)
		{
			m_SortByTitleMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					m_ByAuthor = false;
					m_SortOrder = "title, author";
					m_SortByTitleMenuItem.setChecked(true);
					m_SortByAuthorMenuItem.setChecked(false);
					refreshData();
					return true;
				}
			});
		}
	}

	@Override public abstract BaseAdapter getAdapter();

	@Override public abstract void refreshData();

	@Override public abstract void setLoading(Boolean b);

	@Override public String getUniqueName()
	{
		return null;
	}

	@Override public void beforeChange()
	{
		if (searchView != null)
		{
			// Detaching the listener first stops setQuery("") from firing onQueryTextChange and
			// running an empty search; the listener is restored afterwards.
			searchView.setOnQueryTextListener(null);
			searchView.setQuery("", false);
			searchView.setOnQueryTextListener(this);
			hideSearchKeyboard();
		}
		m_SearchText = "";
		if (m_SearchMenuItem != null)
			m_SearchMenuItem.collapseActionView();
	}

	private void hideSearchKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	protected void configureOptionsMenu(Menu menu)
	{
		m_SearchMenuItem = menu.findItem(R.id.menu_item_search);

		assert m_SearchMenuItem != null;

		searchView = (SearchView) m_SearchMenuItem.getActionView();
		assert searchView != null;
		// Задаем цвет шрифта в поле поиска
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextColor(getResources().getColor(R.color.search_text_color));

		// Keeps the search field expanded inside the action view instead of collapsing it to an
		// icon.
		searchView.setIconifiedByDefault(false);
		searchView.setQuery("", false);
		searchView.setOnQueryTextListener(this);
		m_SearchMenuItem.collapseActionView();
		hideSearchKeyboard();

		MenuItem tableSelectItem = menu.findItem(R.id.menu_item_table_num);

		// The table item stays hidden unless requests are in use; only then are its views and
		// click handlers wired.
		if (!RequestsFactory.use())
		{
			tableSelectItem.setVisible(false);
		} else
		{
			View v = tableSelectItem.getActionView();
			m_TableNumTextView = (TextView) v.findViewById(R.id.actionbar_notifcation_textview);
			mConnectingView = v.findViewById(R.id.connecting_progress);
			// Starts hidden; setTableLoading() and the connection receiver show it later.
			mConnectingView.setVisibility(View.GONE);

			setTableNum();
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					onSelectTableItemClick();
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v)
				{
					if (AppPreferences.Requests.isAdmin())
					{
						RequestsFactory.getFactory(BaseSongsFragment.this).showTablesList();
					}
					return true;
				}
			});
		}
	}
	
	private View	mConnectingView;

	@Override
	public void setTableLoading(Boolean loading)
	{
		if (mConnectingView != null)
			mConnectingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private ConnectionChangedReceiver connectionChangedReceiver;

	public class ConnectionChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(NearbyService.CONNECTION_STATE_DATA_INTENT) &&
					mConnectingView != null)
			{
				// The cast requires the host activity to be a NearbyActivity. The indicator stays
				// visible while it reports no connection.
				mConnectingView.setVisibility(((NearbyActivity) getActivity()).isConnected() ? View.GONE : View.VISIBLE);
			}

		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The same receiver instance is reused across attaches; each registration here is paired
		// with the unregister in onDetach().
		if (connectionChangedReceiver == null)
			connectionChangedReceiver = new ConnectionChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(NearbyService.CONNECTION_STATE_DATA_INTENT);
		getActivity().registerReceiver(connectionChangedReceiver, intentFilter);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		getActivity().unregisterReceiver(connectionChangedReceiver);
	}

	@Override
	public void setTableNum()
	{
		String tableNum = AppPreferences.Requests.getTableNum();
		// A stored "-1" is shown as "?", and any other value is shown as is.
		if ("-1".equals(tableNum))
			m_TableNumTextView.setText("?");
		else
			m_TableNumTextView.setText(tableNum);
	}

	private void onSelectTableItemClick()
	{
		// Each tap within 500 ms of the previous one adds 1. Taps 1–5 raise the counter from 0 to
		// 5, and the sixth tap finds 5, opens the dialog and resets. A pause longer than 500 ms
		// sets the counter back to 0.
		if (m_TableClickCounter == 5)
		{
			RequestsFactory.getFactory(this).showSelectTableDialog(null);
			m_TableClickCounter = 0;
		} else
		{
			m_TableClickCounter++;
			// Cancels the pending reset, so the 500 ms window restarts from this tap.
			m_TableNumHandler.removeCallbacksAndMessages(null);
			m_TableNumHandler.postDelayed(new Runnable() {
				@Override public void run()
				{
					m_TableClickCounter = 0;
				}
			}, 500);
		}
	}

	public void notifyChanged()
	{
		// Sends the table-changed broadcast app-wide through the application context, so receivers
		// listening for it can react.
		App.getInstance().sendBroadcast(new Intent(RequestsTable.TABLE_DATA_CHANGED_INTENT));
	}
}
