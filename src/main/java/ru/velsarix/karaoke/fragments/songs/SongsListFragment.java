/*
 * Shows the song catalogue as a list backed by a cursor from the songs content provider, with a
 * side letter selector for jumping through the list. The loader with id 0 runs a query built from
 * the current search text and sort order. onLoadFinished swaps the resulting cursor into a custom
 * adapter that binds each row and supplies the section data for the selector. A broadcast sent
 * when the database changes replaces the adapter and restarts the loader. Row clicks, a context
 * submenu and a per-row icon open web searches for the song or toggle its favorite flag through
 * the content resolver.
 */
package ru.velsarix.karaoke.fragments.songs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;
import ru.velsarix.karaoke.common.indexablelistview.SideSelector;
import ru.velsarix.karaoke.common.indexablelistview.SideSelectorListener;
import ru.velsarix.karaoke.db.Contracts;
import ru.velsarix.karaoke.db.SectionsTable;
import ru.velsarix.karaoke.downloadservice.DbDownloadService;
import ru.velsarix.karaoke.fragments.songs.factories.RequestsFactory;

// Отображение списка песен по авторам (или названиям) с возможностью выбора букв в сборном списке
public class SongsListFragment extends BaseSongsFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Views are looked up once in onCreateView and used by the loader callbacks, so those
	 * callbacks expect the view to exist.
	 */
	private ListView mListView;
	private View m_SongsProgress;
	/**
	 * Created in onCreate and replaced whenever the database-changed broadcast arrives, so code
	 * that reads it always gets the adapter currently attached to the list.
	 */
	private SimpleCursorAdapter mAdapter;
	private TextView m_EmptyView;
	private SideSelector m_SideSelector;

	private BroadcastReceiver mDbChangedBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = createCursorAdapter();
	}

	/**
	 * The from columns map to the row view ids by position, so both arrays must stay in the same
	 * order. The cursor starts as null and is supplied later by onLoadFinished; flags 0 means no
	 * automatic requery.
	 */
	protected SimpleCursorAdapter  createCursorAdapter(){
		final int itemLayoutId = R.layout.item_track_music_type;
		final String[] colsToShow = {
				"karaoke_id",
				"title",
				"author",
				"favorite" };
		
		SimpleCursorAdapter adapter = 
				new CustomCursorAdapter(
								getActivity(), 
								itemLayoutId, 
								null, 
								colsToShow,
				new int[] { 
							R.id.tv_track_code,
							R.id.tv_track_name,
							R.id.tv_track_author,
							R.id.tv_track_favorite }, 
				0);
		
		return adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v  = inflater.inflate(R.layout.songs_list_fragment,container, false);
		assert v != null;
		mListView = (ListView) v.findViewById(R.id.lvListSong);
		m_SideSelector = (SideSelector) v.findViewById(R.id.side_selector);
		m_SongsProgress = v.findViewById(R.id.songsProgress);
		m_EmptyView = (TextView)v.findViewById(R.id.empty_view);
		mListView.setEmptyView(m_EmptyView);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter and side selector are attached before the loader starts, so the first
		// onLoadFinished has a list and selector to update.
		mListView.setAdapter(mAdapter);
		m_SideSelector.init(mListView, R.layout.item_song_title_alphabeth);
		// инициализируем загрузчик первый раз
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Регистрируем приемник на сообщение об изменении БД
		IntentFilter filter = new IntentFilter();
		filter.addAction(DbDownloadService.DB_CHANGED_ACTION);

		// A new adapter starts with its cached column indexes at -1, so the indexes are read again
		// from the next cursor that is bound. refreshData then reloads the rows with the current
		// search text.
		mDbChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mAdapter = createCursorAdapter();
				mListView.setAdapter(mAdapter);
				refreshData();
			}
		};
		
		// Registered against the host activity here and unregistered in onDetach, so the two calls
		// must stay paired across the attach/detach lifecycle.
		getActivity().registerReceiver(mDbChangedBroadcastReceiver, filter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mDbChangedBroadcastReceiver);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
		SubMenu subMenu = menu.addSubMenu(R.string.find_song_text);
		subMenu.add("alloflyrics.com").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				Cursor c = (Cursor)mAdapter.getItem(info.position);
				final String title = c.getString(c.getColumnIndex("title"));
				final String author = c.getString(c.getColumnIndex("author"));
				
				try {
					// Author and title are joined with a space and encoded as a single query value
					// using the Windows-1251 charset. An unsupported charset only prints a stack
					// trace, and the click still counts as handled.
					String url = "http://www.alloflyrics.com/search/?s="+URLEncoder.encode(author+" "+title,     "Windows-1251");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					getActivity().startActivity(marketIntent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				return true;
			}
		});
		
		subMenu.add("karaoke.ru").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				Cursor c = (Cursor)mAdapter.getItem(info.position);
				final String title = c.getString(c.getColumnIndex("title"));
				final String author = c.getString(c.getColumnIndex("author"));
				
				try {
					// Author and title are each encoded in UTF-8 and then joined with a raw,
					// unencoded space.
					String url = "http://www.karaoke.ru/catalog/search/page/?q="+URLEncoder.encode(author, "UTF-8")+" "+URLEncoder.encode(title, "UTF-8");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					getActivity().startActivity(marketIntent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				return true;
			}
		});
	}

	// TODO для каждого фрагмента свой фильтр
	protected String getFilter() {
		return null;
	}

	@Override
	public void refreshData() {
		notifyChanged();
		m_EmptyView.setText(R.string.loading);
		if (isDetached())
			return;

		this.setLoading(true);
		getLoaderManager().restartLoader(0, null,	this);

		notifyChanged();
	}

	@Override
	public SimpleCursorAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public String getUniqueName() {
		return "SongsListFragment";
	}

	@Override
	protected void search(String text) {
		// A reload happens only when the text actually changes, so repeated calls with the same
		// query do not restart the loader.
		if (!m_SearchText.equals(text)) {
			m_SearchText = text;
			refreshData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = createCursorLoader();
		return loader;
	}
	
	protected Loader<Cursor> createCursorLoader(){
		String selection = getSelection();
		String[] selectionArgs = getSelectionArgs();
		Loader<Cursor> loader = new CursorLoader(getActivity(),
				Contracts.Songs.CONTENT_URI(),
				null,
				selection, selectionArgs,
				m_SortOrder);
		return loader;
		
	}

	/**
	 * Supplies one argument for each of the two placeholders in getSelection, so the two methods
	 * must change together. Example: search text "Abc" gives "%abc%" for both the searchtext and
	 * karaoke_id matches.
	 */
	protected String[] getSelectionArgs() {
		if (!TextUtils.isEmpty(m_SearchText)) {
			String search = "%" + m_SearchText.toLowerCase() + "%";
			return new String[] { search, search };
		} else {
			return null;
		}
	}

	protected String getSelection() {
		String selection = null;
		// An empty or null search text gives a null selection, and the query then returns every
		// song.
		if (!TextUtils.isEmpty(m_SearchText)) {
			selection = "searchtext like ? or karaoke_id like ?";
		}
		return selection;
	}

	@Override
	public void setLoading(Boolean loading) {
		m_SongsProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (!loading) {
			m_EmptyView.setText(R.string.nodata);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Goes through the adapter's overridden swapCursor, which rebuilds the section table
		// before the cursor is replaced. The side selector is then redrawn with the letter layout
		// that matches the current author or title mode.
		mAdapter.swapCursor(cursor);
		m_SideSelector.refreshData(m_ByAuthor ? R.layout.item_song_author_alphabeth
				: R.layout.item_song_title_alphabeth);

		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Dropping the cursor here keeps the adapter from holding a cursor the loader is about to
		// close.
		mAdapter.swapCursor(null);
		setLoading(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,  final int position, long itemId) {
		// When the requests factory is in use, it handles the click. Otherwise a resource flag
		// decides between a web-search dialog and a favorite toggle. If neither flag is set, the
		// click does nothing.
		if (RequestsFactory.use()){
			RequestsFactory.getFactory(this).showRequestDialog(position);
		}
		else{
			if (this.getResources().getBoolean(R.bool.USE_SEARCH_MENU_ON_CLICK)){
				new AlertDialogBuilder(getActivity())
				.setMessage(R.string.find_song_text_in_internet)
				.setPositiveButton("Поиск",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is read when the button is pressed, not when the item is
						// clicked, so it comes from whichever cursor the adapter holds at that
						// moment.
						Cursor c = (Cursor)mAdapter.getItem(position);
						final String author = c.getString(c.getColumnIndex("author"));
						final String title = c.getString(c.getColumnIndex("title"));
						searchSongText(author, title);
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
			}
			else if (this.getResources().getBoolean(R.bool.USE_FAVORITE_MENU_ON_CLICK)){
				Cursor c = (Cursor)mAdapter.getItem(position);
				long id = c.getLong(c.getColumnIndex("karaoke_id"));
				// The favorite column stores 1 for true, so this flips the stored value, and a
				// later reload shows the new state.
				boolean isFavorite = c.getInt(c.getColumnIndex("favorite")) == 1;
				setFavorite(id, !isFavorite);
			}
		}
	}

	private void searchSongText(final String author, final String title) {
		
		try {
			// In String.format, %% produces a literal percent sign, so only the encoded author and
			// title fill the %s.
			String url = String.format("https://www.google.ru/search?q=http://a-minus.org%%20%s", URLEncoder.encode(author+" "+title,     "UTF-8"));
			
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			getActivity().startActivity(marketIntent);
		} catch (Exception e) {
			AppLog.e(getActivity(), e);
		}
		
	}

	/**
	 * Updates a single row addressed by appending the song code to the songs URI. Any failure,
	 * including a missing activity, is logged rather than thrown.
	 */
	private void setFavorite(long id, Boolean favorite) {
		try{
			
			ContentValues values = new ContentValues();
			values.put("favorite", favorite);
			Uri uri = ContentUris.withAppendedId(Contracts.Songs.CONTENT_URI(), id);
		
			getActivity().getContentResolver().update(uri, values, null, null);
		}catch(Throwable ex){
			AppLog.e(getActivity(), ex);
		}
	}

	// адаптер, отображающий курсор с возможностью выбора буквы правой панели
	public class CustomCursorAdapter 
			extends SimpleCursorAdapter 
			implements CompoundButton.OnCheckedChangeListener, SideSelectorListener{
		private Boolean mUseChangeTitleAuthorPlaces;
		
		/**
		 * Column positions are cached on the first bindView and kept for the whole life of the
		 * adapter, so every cursor given to this adapter must have the same column layout.
		 */
		private int COLUMN_NAME_INDEX = -1;
		private int COLUMN_AUTHOR_INDEX = -1;
		private int COLUMN_ID_INDEX = -1;
		private int COLUMN_IS_FAVORITE_INDEX = -1;
		private int COLUMN_BACK_VOCAL_INDEX = -1;
		private int COLUMN_TYPE_INDEX = -1;
		
		class ViewHolder{
			TextView title;
			TextView author;
			TextView id;
			TextView music_type;
			ImageView text_search;
			ImageView music_note;
			CheckBox favorite;
		}

		LayoutInflater mInflater;
		int mLayout;
		
		SectionsTable mSectionsTable = new SectionsTable();

		public CustomCursorAdapter(Context context, int layout,
				Cursor cursor,
				String[] from, int[] to,  int flags) {
			super(context, layout, cursor, from, to,  flags);
			mUseChangeTitleAuthorPlaces = SongsListFragment.this.getResources().getBoolean(R.bool.USE_CHANGE_TITLE_AUTHOR_PLACES);
			mInflater = LayoutInflater.from(context);
			mLayout = layout;
		}
		
		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			
			// One holder is built per inflated view and stored as its tag, so bindView can reuse
			// the looked-up children without further findViewById calls.
			View convertView = mInflater.inflate(mLayout, parent, false);
			assert convertView != null;

			ViewHolder holder = new ViewHolder();
            convertView.setBackgroundResource(android.R.color.transparent);
			holder.title = (TextView) convertView.findViewById(R.id.tv_track_name);
			holder.author = (TextView) convertView.findViewById(R.id.tv_track_author);
			holder.id = (TextView) convertView.findViewById(R.id.tv_track_code);
			holder.music_type = (TextView) convertView.findViewById(R.id.music_type);
			holder.text_search = (ImageView) convertView.findViewById(R.id.text_search);
			holder.favorite = (CheckBox) convertView.findViewById(R.id.tv_track_favorite);
			
			if (holder.favorite != null){
				holder.favorite.setOnCheckedChangeListener(this);
			}
			holder.music_note = (ImageView) convertView.findViewById(R.id.music_note);
			
			convertView.setTag(holder);
			
			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			// в теге флажка хранится код песни
			setFavorite(Long.parseLong(compoundButton.getTag().toString()), isChecked);
		}

		@Override
		public void bindView(View v, Context ctx, Cursor c) {
			ViewHolder holder = (ViewHolder)v.getTag();
	
			fillIndexes(c);
			
			final String title = c.getString(COLUMN_NAME_INDEX);
			final String author = c.getString(COLUMN_AUTHOR_INDEX);
			
			// The listener is recreated on every bind because recycled views must capture the
			// author and title of the row they now show.
			if (holder.text_search != null){
				holder.text_search.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchSongText(author, title);
					}
				});
			}
		
			// Title and author change places only in title mode and only when the resource flag
			// enables swapping.
			if (m_ByAuthor  || !mUseChangeTitleAuthorPlaces){
				holder.title.setText(title);
				holder.author.setText(author);
			}else{
				holder.title.setText(author);
				holder.author.setText(title);
			}
			
			holder.id.setText(c.getString(COLUMN_ID_INDEX));
			if (holder.favorite != null){
				// The listener is removed while the stored value is applied, so setChecked during
				// binding does not trigger setFavorite for a recycled row.
				holder.favorite.setOnCheckedChangeListener(null);
				holder.favorite.setChecked(c.getInt(COLUMN_IS_FAVORITE_INDEX) == 1);
				holder.favorite.setOnCheckedChangeListener(this);
				holder.favorite.setTag(holder.id.getText());
			}
			
			if (holder.music_note != null){
				holder.music_note.setVisibility(c.getInt(COLUMN_BACK_VOCAL_INDEX) == 1 ? View.VISIBLE: View.INVISIBLE);
			}
			
			if (holder.music_type != null){
				String typeText = c.isNull(COLUMN_TYPE_INDEX) ? null : c.getString(COLUMN_TYPE_INDEX);
				// Example: type "MIDI" with back_vocal 1 and USE_MUSIC_NOTE false shows "MIDI
				// БЭК", and an empty type shows just "БЭК". With the note icon enabled, the type
				// text is shown unchanged.
				Boolean backv = c.getInt(COLUMN_BACK_VOCAL_INDEX) == 1 && !SongsListFragment.this.getResources().getBoolean(R.bool.USE_MUSIC_NOTE);
				if (backv){
					typeText = TextUtils.isEmpty(typeText) ? "БЭК" : typeText + " БЭК";
				}
				holder.music_type.setText(typeText);
				holder.music_type.setVisibility(View.VISIBLE);
			}
			 
		}
		
		private void fillIndexes(Cursor c){
			if (COLUMN_NAME_INDEX == -1){
				COLUMN_NAME_INDEX = c.getColumnIndex("title");
				COLUMN_AUTHOR_INDEX = c.getColumnIndex("author");
				COLUMN_ID_INDEX = c.getColumnIndex("karaoke_id");
				COLUMN_IS_FAVORITE_INDEX = c.getColumnIndex("favorite");
				COLUMN_BACK_VOCAL_INDEX = c.getColumnIndex("back_vocal");
				COLUMN_TYPE_INDEX = c.getColumnIndex("type");
			}
		}
	
		/*for sections*/
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Sections are rebuilt from the author or title column in ascending order to match the
			// current mode. The new cursor itself is not passed to the section table.
			mSectionsTable.FillSections(SongsListFragment.this.m_ByAuthor ? "author" : "title",
					"asc");
			
			return super.swapCursor(newCursor);
		}
		@Override
		public int getPositionForSection(int sectionIndex) {
			return mSectionsTable.getPositionForSection(sectionIndex);
		}
		@Override
		public List<String> getSections() {
			return mSectionsTable.getSections();
		}
	}

}
