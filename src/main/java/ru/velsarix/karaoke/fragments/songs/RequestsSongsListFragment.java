/*
 * Shows the song requests stored in the local RequestsTable as a drag-sortable list, loaded off
 * the UI thread by a loader that saves each successful result to a private file and falls back to
 * that file when a load throws. Dropping a row on another row of the same table renumbers sort
 * orders in memory, writes every item's order back to the table, sends a Move message through the
 * host NearbyActivity and reloads. A broadcast receiver registered in onAttach and removed in
 * onDetach reloads on NearbyService refresh intents, swipe-to-refresh reconnects before reloading,
 * and admins get menu items that delete executed or all requests. The adapter is built over
 * mData's item list, so reloads refill that same list in place.
 */
package ru.velsarix.karaoke.fragments.songs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.NearbyActivity;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;
import ru.velsarix.karaoke.db.KaraokeTracksTable;
import ru.velsarix.karaoke.db.RequestsTable;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;
import ru.velsarix.karaoke.nearby.NearbyData;
import ru.velsarix.karaoke.nearby.NearbyService;
import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.RequestsSongsData;

public class RequestsSongsListFragment extends BaseSongsFragment implements
		LoaderManager.LoaderCallbacks<RequestsSongsData>, AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private final static String TAG = "RequestsSongsFragment";
	private DragSortListView mListView;
	private BaseAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView m_EmptyView;
	/**
	 * from and to are adapter positions; renumbering is done on sort-order values, so moving down
	 * from order 2 to order 4 sets the dragged item to 4 and shifts items at 3 and 4 to 2 and 3,
	 * while moving up from 5 to 2 sets it to 2 and shifts items at 2, 3 and 4 to 3, 4 and 5.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			try {
				if (from != to) {
					RequestsTable requestsTable = new RequestsTable();
					RequestSongItem fromItem = (RequestSongItem) mAdapter
							.getItem(from);
					RequestSongItem toItem = (RequestSongItem) mAdapter
							.getItem(to);

					// Items from different tables are never reordered against each other; the user
					// only gets a toast and nothing is written.
					if (fromItem.getTableNum() != toItem.getTableNum()) {
						Toast.makeText(getActivity(),
								R.string.move_songs_different_tables_error,
								Toast.LENGTH_SHORT).show();
					} else {
						int fromSortOrder = fromItem.getSortOrder();
						int toSortOrder = toItem.getSortOrder();

						// Shift the sort order of the songs between the old and the new position
						if (from > to) {
							fromItem.setSortOrder(toSortOrder);
							for (RequestSongItem item : mData.getItems()) {
								if (item != fromItem
										&& item.getSortOrder() >= toSortOrder
										&& item.getSortOrder() < fromSortOrder)
									item.setSortOrder(item.getSortOrder() + 1);
							}
						} else if (from < to) {
							fromItem.setSortOrder(toSortOrder);
							for (RequestSongItem item : mData.getItems()) {
								if (item != fromItem
										&& item.getSortOrder() > fromSortOrder
										&& item.getSortOrder() <= toSortOrder)
									item.setSortOrder(item.getSortOrder() - 1);
							}
						}

						// Every item's order is written, not only the shifted ones, so the table
						// matches the in-memory list after the move.
						for (RequestSongItem item : mData.getItems()) {
							requestsTable.setSongOrder(item.getSongId(),
									item.getTableNum(), item.getSortOrder());
						}

						NearbyData nearbyData = new NearbyData(
								NearbyData.RequestType.Move);
						// The table number is stored in preferences as a string and must parse as
						// an integer here.
						nearbyData.setTableNum(Integer
								.parseInt(AppPreferences.Requests
										.getTableNum()));
						nearbyData.getSongs().addAll(mData.getItems());
						((NearbyActivity) getActivity())
								.sendMessage(nearbyData);
						// Reloads from the table so the list is redrawn in the new sort order.
						refreshData();
					}
				}
			} catch (IOException e) {
				// An IOException anywhere in the block is logged and the steps after it, including
				// the reload, are skipped.
				AppLog.e(getActivity(), e);
			}
		}
	};

	/**
	 * The adapter keeps a reference to this object's item list, so the list must be cleared and
	 * refilled, never replaced, or the adapter would keep showing stale rows.
	 */
	private RequestsSongsData mData = new RequestsSongsData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The adapter exists before the view; it is attached to the list in onActivityCreated.
		mAdapter = createAdapter();
	}

	private BaseAdapter createAdapter() {
		return new RequestsSongsAdapter(getActivity(), mData.getItems());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.requests_songs_list_fragment,
				container, false);
		assert v != null;

		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mListView = (DragSortListView) v.findViewById(R.id.lvListSong);

		mListView.setDropListener(onDrop);

		// Dragging starts on a long press, removal by fling is off, and only sorting is allowed.
		DragSortController controller = new DragSortController(mListView);
		controller.setRemoveEnabled(false);
		controller.setFlingHandleId(R.id.fling_id);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);

		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setFloatAlpha(0.5f);

		m_EmptyView = (TextView) v.findViewById(R.id.empty_view);

		// The empty view doubles as a status line, showing loading text during reloads and no-data
		// text after a load.
		mListView.setEmptyView(m_EmptyView);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);

		return v;
	}

	private void deleteSongRequest(RequestSongItem item) {
		// Deletion is handed to the factory chosen for this fragment.
		RequestsFactory.getFactory(this).deleteSongRequest(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		mListView.setAdapter(mAdapter);
		setLoading(true);
		// Loader id 0 is the same id that every refresh restarts.
		getLoaderManager().initLoader(0, null, this);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The receiver is created once and reused on later attaches; each registration here is
		// paired with the unregister in onDetach.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(
				NearbyService.REFRESH_DATA_INTENT);
		getActivity().registerReceiver(dataUpdateReceiver, intentFilter);

	}

	public class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NearbyService.REFRESH_DATA_INTENT)) {
				// Refreshes triggered by the service reload without pinging it again.
				refreshDataWithoutPing();
			}

		}
	}

	private DataUpdateReceiver dataUpdateReceiver;

	@Override
	public void onDetach() {
		super.onDetach();

		getActivity().unregisterReceiver(dataUpdateReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Sort-by-author and sort-by-name items are removed because the order here comes from
		// dragging.
		if (menu.findItem(R.id.menu_item_sort_by_author) != null)
			menu.removeItem(R.id.menu_item_sort_by_author);

		if (menu.findItem(R.id.menu_item_sort_by_name) != null)
			menu.removeItem(R.id.menu_item_sort_by_name);

		// Only admins get the delete menu items.
		if (AppPreferences.Requests.isAdmin()) {
			menu.add(App.getInstance().getString(
					R.string.delete_executed_requests))
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {

									// Executed requests are deleted right away, without a
									// confirmation dialog.
									new RequestsTable().deleteExecuted();
									refreshData();

									return true;
								}
							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			menu.add(App.getInstance().getString(R.string.clear_all_requests))
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {

									new AlertDialogBuilder(getActivity())
											.setTitle(
													App.getInstance()
															.getString(
																	R.string.clear_all_requests))
											.setMessage(
													R.string.clear_all_your_and_tables_songs_question)
											.setPositiveButton(
													R.string.clear,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Deletes locally first, then tells the other
															// devices; the reload runs even if either step
															// throws.
															try {
																RequestsTable requestsTable = new RequestsTable();
																requestsTable
																		.deleteAll();
																((NearbyActivity) getActivity())
																		.sendAdminDeleteAll();
															} catch (IOException e) {
																AppLog.e(
																		getActivity(),
																		e);
															}
															refreshData();
														}
													})
											.setNegativeButton(
													R.string.Cancel, null)
											.show();

									return true;
								}
							})
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		}

	}

	protected String getFilter() {
		// No filter is applied to this list.
		return null;
	}

	public void refreshDataWithoutPing() {
		// Skips the reload when the fragment is not added, since the loader manager and views are
		// then not usable.
		if (!isDetached() && isAdded()) {
			setLoading(true);
			m_EmptyView.setText(R.string.loading);
			getLoaderManager().restartLoader(0, null, this);

		}
	}

	@Override
	public void setLoading(final Boolean loading) {
		// Posting runs the change on the UI thread through the layout's queue, so it also works
		// when called from a broadcast or early in the lifecycle.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(loading);
			}
		});
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void refreshData() {
		if (!isDetached() && isAdded()) {
			setLoading(true);
			pingNearbyService();
			m_EmptyView.setText(R.string.loading);
			getLoaderManager().restartLoader(0, null, this);

		}
	}

	public void refreshCursor() {
		// Pings the service here and again inside refreshData.
		pingNearbyService();
		refreshData();
	}

	@Override
	protected void search(final String text) {
		// Each new text cancels any pending reload and schedules one 600 ms later, so typing three
		// letters quickly gives a single reload after the last one.
		if (!m_SearchText.equals(text)) {
			m_SearchText = text;
			mRefreshDelayHandler.removeCallbacksAndMessages(null);
			mRefreshDelayHandler.removeCallbacks(mRefreshRunnable);
			mRefreshDelayHandler.postDelayed(mRefreshRunnable, 600L);
		}
	}

	@Override
	public void beforeChange() {

		// The listener is removed while the query is cleared so that clearing it does not fire a
		// search.
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setQuery("", false);
			searchView.setOnQueryTextListener(this);
		}
		m_SearchText = "";
	}

	Handler mRefreshDelayHandler = new Handler();
	Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshData();
		}
	};

	@Override
	public Loader<RequestsSongsData> onCreateLoader(int id, Bundle args) {
		// A restart builds a new loader, so it picks up the current search text.
		return new RequestsSongsLoader(getActivity(), m_SearchText);
	}

	public static class RequestsSongsLoader extends
			AsyncTaskLoader<RequestsSongsData> {

		private String searchText;

		public RequestsSongsLoader(Context context, String searchText) {
			super(context);
			this.searchText = searchText;
		}

		@Override
		public RequestsSongsData loadInBackground() {

			RequestsSongsData data = new RequestsSongsData();

			try {
				// On success the result is cached; on any Throwable the cached list is shown
				// instead and the error travels with the data.
				data.getItems().addAll(new RequestsTable().getSongs());
				saveCache(data.getItems());
			} catch (Throwable e) {
				data.getItems().addAll(loadCache());
				data.setError(e);
			}

			return data;
		}

		private final String CACHE_FILE_PATH = "RequestsSongsLoader";

		/**
		 * Serializes the whole list to a private file, overwriting the previous cache; write
		 * failures are only printed.
		 */
		private void saveCache(ArrayList<RequestSongItem> items) {
			try {
				FileOutputStream fos = App.getInstance().openFileOutput(
						CACHE_FILE_PATH, Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(items);
				os.close();

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("unchecked")
		protected ArrayList<RequestSongItem> loadCache() {
			ArrayList<RequestSongItem> nearbySongs = null;
			try {
				FileInputStream fis = App.getInstance().openFileInput(
						CACHE_FILE_PATH);
				ObjectInputStream is = new ObjectInputStream(fis);
				nearbySongs = (ArrayList<RequestSongItem>) is.readObject();
				is.close();

			} catch (Throwable e) {
				e.printStackTrace();
				nearbySongs = new ArrayList<RequestSongItem>();
			}

			return nearbySongs;
		}

		/**
		 * Holds the last result so a restarted loader can redeliver it without reloading.
		 */
		RequestsSongsData mCachedData;

		@Override
		public void deliverResult(RequestsSongsData data) {
			mCachedData = data;
			// Results are kept but not delivered while the loader is stopped.
			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			// Cached data is shown at once; a fresh load runs only when the content changed or
			// nothing is cached yet.
			if (mCachedData != null) {
				deliverResult(mCachedData);
			}
			if (takeContentChanged() || mCachedData == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Stopping cancels a load in progress.
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
		}
	}

	@Override
	public void onLoadFinished(Loader<RequestsSongsData> cursorLoader,
			RequestsSongsData data) {
		m_EmptyView.setText(R.string.nodata);
		setLoading(false);
		// A load error is logged, but the items that came with it, taken from the cache, are still
		// shown.
		if (data != null && data.getError()!=null) {
			AppLog.e(getActivity(), data.getError());
			
		}
		if (data != null) {
			// The list is emptied and the adapter notified before refilling, so the view never
			// reads positions that no longer exist.
			mData.getItems().clear();
			mAdapter.notifyDataSetChanged();
			mListView.refreshDrawableState();
			mData.getItems().addAll(data.getItems());
		}

		mAdapter.notifyDataSetChanged();
		mListView.refreshDrawableState();
	}

	@Override
	public void onLoaderReset(Loader<RequestsSongsData> cursorLoader) {
		m_EmptyView.setText(R.string.nodata);
		setLoading(false);
	}

	/**
	 * Binds request items into one of two row layouts, chosen by whether the request is executed,
	 * so recycled views always match their row's type.
	 */
	public class RequestsSongsAdapter extends BaseAdapter implements
			CompoundButton.OnCheckedChangeListener {

		private static final int NORMAL_VIEW_TYPE = 0;
		private static final int EXECUTED_VIEW_TYPE = 1;
		private final LayoutInflater mInflater;
		protected ArrayList<? extends RequestSongItem> mData;

		public RequestsSongsAdapter(Context context,
				ArrayList<? extends RequestSongItem> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public RequestSongItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The song id serves as the stable row id.
			return mData.get(position).getSongId();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			RequestSongItem item = getItem(position);
			return item.isExecuted().booleanValue() ? EXECUTED_VIEW_TYPE
					: NORMAL_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and wired once; recycled views reuse the holder stored in their
			// tag.
			if (view == null) {
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
				case EXECUTED_VIEW_TYPE:
					view = mInflater.inflate(
							R.layout.item_table_executed_track, parent, false);
					break;
				default:
					view = mInflater.inflate(R.layout.item_table_track, parent,
							false);
					break;
				}

				view.setBackgroundResource(android.R.color.transparent);

				holder.title = (TextView) view
						.findViewById(R.id.tv_track_name);
				holder.author = (TextView) view
						.findViewById(R.id.tv_track_author);
				holder.id = (TextView) view.findViewById(R.id.tv_track_code);
				holder.table_num = (TextView) view
						.findViewById(R.id.table_num);
				holder.favorite = (CheckBox) view
						.findViewById(R.id.tv_track_favorite);
				// The favorite checkbox may be absent from a layout, so every use of it is
				// null-checked.
				if (holder.favorite != null)
					holder.favorite.setOnCheckedChangeListener(this);
				holder.music_note = (ImageView) view
						.findViewById(R.id.music_note);
				holder.delete_button = view.findViewById(R.id.delete_button);
				// The listener is set once, but it reads the item from the button's tag, which is
				// reset on every bind, so it always deletes the row currently shown.
				holder.delete_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteSongRequest((RequestSongItem) v.getTag());

					}
				});
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			RequestSongItem item = mData.get(position);

			// The table number column is visible only to admins.
			holder.table_num
					.setVisibility(AppPreferences.Requests.isAdmin() ? View.VISIBLE
							: View.GONE);
			holder.author.setText(item.getAuthor());
			holder.title.setText(item.getTitle());
			holder.id.setText(Integer.toString(item.getSongId()));
			holder.table_num.setText(Integer.toString(item.getTableNum()));
			if (holder.favorite != null) {
				// The listener is detached while the state is set from the item so binding a row
				// does not start a FavoritesTask.
				holder.favorite.setOnCheckedChangeListener(null);
				holder.favorite.setChecked(item.isFavorite());
				holder.favorite.setOnCheckedChangeListener(this);
				// The song id text is the tag that onCheckedChanged uses to find matching items.
				holder.favorite.setTag(holder.id.getText());
			}
			holder.music_note
					.setVisibility(item.isBackVocal() ? View.VISIBLE
							: View.INVISIBLE);
			holder.delete_button.setTag(item);

			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Updates every in-memory item with the tagged song id, then saves the change to the
			// tracks table in the background.
			for (RequestSongItem item : mData)
				if (buttonView.getTag().toString().equals(Integer.toString(item.getSongId())))
					item.setIsFavorite(isChecked);
			new FavoritesTask(buttonView.getTag().toString(), isChecked)
					.execute();
		}

		class ViewHolder {
			TextView title;
			TextView author;
			TextView id;
			CheckBox favorite;
			ImageView music_note;
			View delete_button;
			TextView table_num;
		}

		/**
		 * Writes one favorite flag to KaraokeTracksTable behind a non-cancelable progress dialog
		 * and refreshes the adapter when done.
		 */
		public class FavoritesTask extends AsyncTask<Void, Void, Void> {

			private String mId;
			private Boolean mAdd;
			protected Throwable mEx;
			private ProgressDialog dialog;

			public FavoritesTask(String id, Boolean add) {
				mId = id;
				mAdd = add;

				// The dialog is built in the constructor, so the task must be created while the
				// fragment has an activity.
				dialog = new ProgressDialog(getActivity());
				dialog.setCancelable(false);

				dialog.setMessage(add ? getString(R.string.adding_to_favorites)
						: getString(R.string.deleting_from_favorites));

				dialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				KaraokeTracksTable karaokeTracksTable = new KaraokeTracksTable();
				karaokeTracksTable.setIsFavorite(mId, mAdd);
				return null;
			}

			@Override
			protected void onPreExecute() {
				// A failure to show the dialog is ignored and the write still runs.
				try {
					dialog.show();
				} catch (Throwable e) {
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				try {
					if (dialog.isShowing())
						dialog.dismiss();
				} catch (Throwable e) {
				}
				try {
					if (mEx != null) {
						AppLog.e(getActivity(), mEx);
					} else {
						// Redraws rows so the checkbox matches the updated item state.
						RequestsSongsAdapter.this.notifyDataSetChanged();
					}
				} catch (Throwable ex) {
					AppLog.e(getActivity(), ex);
				}
			}

		}
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Submitting and typing both go through the same delayed search.
		search(s);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		search(s);
		return true;
	}

	@Override
	public String getUniqueName() {
		// Constant name returned to the base fragment to identify this list.
		return "RequestsSongsListFragment";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap only shows a drag hint and the request's comment; the position indexes the same
		// list the adapter shows.
		Toast.makeText(getActivity(), R.string.hold_and_drag_song,
				Toast.LENGTH_SHORT).show();

		new AlertDialogBuilder(getActivity())
				.setTitle("Комментарий")
				.setMessage(mData.getItems().get(position).getComment())
				.setPositiveButton("OK", null).show();
	}

	@Override
	public void onRefresh() {
		// Asks the host activity to reconnect before reloading.
		NearbyActivity nearbyActivity = (NearbyActivity) getActivity();
		nearbyActivity.reconnect();
		refreshData();
	}
}
