/*
 * A side list of section titles that scrolls a separate target ListView to the section tapped. The
 * target's adapter supplies the titles and section positions through SideSelectorListener, so
 * init(list, itemId) must run before refreshData or any click.
 */
package ru.velsarix.karaoke.common.indexablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SideSelector extends ListView implements AdapterView.OnItemClickListener {
	private ArrayAdapter<Object> mAdapter;
	private List<Object> mItems = new ArrayList<Object>();
	private ListView list;

	public SideSelector(Context context) {
		super(context);
		init();
	}

	public SideSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemClickListener(this);
	}

	/**
	 * Binds the target list and shows an adapter over mItems, which stays empty until refreshData
	 * fills it.
	 */
	public void init(ListView _list, int itemId) {
		list = _list;
		mAdapter = new ArrayAdapter<Object>(this.getContext(), itemId, mItems);
		setAdapter(mAdapter);
	}

	@SuppressWarnings("unused")
	public void refreshData(int itemId) {
		// The target list's adapter must implement SideSelectorListener, or this cast throws.
		SideSelectorListener selectionIndexer = ((SideSelectorListener) list.getAdapter());

		mItems.clear();

		mItems.addAll(selectionIndexer.getSections());
		mAdapter = new ArrayAdapter<Object>(this.getContext(), itemId, mItems);
		setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SideSelectorListener selectionIndexer = (SideSelectorListener) list.getAdapter();
		if (selectionIndexer != null) {
			// The tapped row index is used as the section index. A result of -1 means the section
			// has no row, so nothing scrolls.
			int scrollToPosition = selectionIndexer.getPositionForSection(position);
			if (scrollToPosition != -1) {
				list.setSelection(scrollToPosition);
			}
		}
	}
}
