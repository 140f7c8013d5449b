/*
 * Shows a grid of bar menu images for one section and tab, loaded through a support Loader. The
 * loader fetches items from Api in the background and saves them to a private file named after the
 * section and tab. On failure it falls back to that file and attaches the error. It also measures
 * each big image so the adapter can size cells. The fragment copies loaded items into the list the
 * adapter already holds, saves all data across recreation, opens ImageViewActivity on a click, and
 * on swipe starts DownloadImagesService and reloads.
 */
package ru.velsarix.karaoke.fragments.gallery.info;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.velsarix.karaoke.Api;
import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.BarMenuItemsListData;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.fragments.BarInfoAdapter;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;
import ru.velsarix.karaoke.imageloaders.LocalListImageLoader;
import ru.velsarix.karaoke.imageview.ImageViewActivity;

  public class BarInfoFragment extends PlaceholderFragment implements
        LoaderManager.LoaderCallbacks<BarMenuItemsListData>, AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener
{
        private static final String TAG = "BarInfoFragment";
        public static final String PAGE_KEY = "ListFragment.URL_KEY";
        private static final String CURRENT_CATEGORY_INDEX_KEY = "CURRENT_CATEGORY_INDEX_KEY";
	  private static final String DATA_KEY = "ListFragment.DATA_KEY";
	  private static final String FIRST_VISIBLE_POSITION_KEY = "ListFragment.FIRST_VISIBLE_POSITION_KEY";
        private static final String FIRST_VISIBLE_VIEW_KEY = "ListFragment.FIRST_VISIBLE_VIEW_KEY";
        private static final String IS_REFRESH_KEY = "ListFragment.IS_REFRESH_KEY";
        public static final String SECTION_KEY="SECTION_KEY";
        public static final String TAB_KEY="TAB_KEY";
        public static final String TITLE_KEY="TITLE_KEY";
      private int m_CurrentCategoryIndex=0;
    private TextView mEmptyTextView;
    private GridView mListView;
        private SwipeRefreshLayout mSwipeRefreshLayout;
	  private BarInfoAdapterBase mAdapter;
        protected String mSection;
        protected String mTab;
        protected String mTitle;

        /**
         * Starts non-null, and its item list is the one handed to the adapter in createAdapter.
         * Later loads refill this same list in place instead of replacing it.
         */
        private BarMenuItemsListData mData=new BarMenuItemsListData();
        public static BarInfoFragment getInstance(String title, String section, String tab) {
            Bundle args=new Bundle();
            args.putString(TITLE_KEY, title);
            args.putString(SECTION_KEY, section);
            args.putString(TAB_KEY, tab);
            BarInfoFragment f=new BarInfoFragment();
            f.setArguments(args);
            return f;

        }


    /**
     * Removes every item the host placed in the menu while this fragment is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public String getUniqueName() {
        return null;
    }

    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            // Saved state wins over the arguments. onSaveInstanceState writes section, tab and
            // title under the same keys, so both sources fill the same fields.
            Bundle data=savedInstanceState!=null?savedInstanceState:getArguments();
	        if (data!=null)
	        {
	            if (data.containsKey(DATA_KEY))
	                mData=(BarMenuItemsListData)data.getSerializable(DATA_KEY);
                if (data.containsKey(SECTION_KEY))
                    mSection=data.getString(SECTION_KEY);
                if (data.containsKey(TAB_KEY))
                    mTab=data.getString(TAB_KEY);
                if (data.containsKey(TITLE_KEY))
                    mTitle=data.getString(TITLE_KEY);

                m_CurrentCategoryIndex=data.getInt(CURRENT_CATEGORY_INDEX_KEY,0);


	        }

	        // Runs after mData may have been restored, so the adapter binds the restored list.
	        initAdapter();

	    }

        protected int getViewResId() {
            return R.layout.fragment_info;
        }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        final View rootView = inflater.inflate(R.layout.fragment_info, container, false);

	        assert rootView != null;
            mSwipeRefreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
            mSwipeRefreshLayout.setOnRefreshListener(this);
	        mListView = (GridView) rootView.findViewById(R.id.gridView1);
	        mListView.setOnItemClickListener(this);
	        mEmptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
	        // Shows the empty text only while there are no items; setLoading changes its text, not
	        // its visibility.
	        mEmptyTextView.setVisibility(mData.getItems().size() > 0 ? View.GONE : View.VISIBLE);
        	ListImageLoader.getInstance();
	        return rootView;




	    }

        protected void addLoadMoreFooter(Context context){}

	    private void refreshLoadMoreFooter() {

	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {

	        super.onActivityCreated(savedInstanceState);
	        if (!TextUtils.isEmpty(mTitle))
	         setTitle(mTitle);

	        // Must run before setAdapter, so the first bound cells already have a display width
	        // for their height formula.
	        setAdapterImageHeight();
	        mListView.setAdapter(mAdapter);
	        // A fragment restored with items skips the fetch. A fresh or empty one loads page 1.
	        if (mData.getItems().size()==0)
                loadData(1,true);


	    }

    /**
     * Section and tab come from the args bundle built in loadData, not from the fragment's fields.
     */
    protected AsyncTaskLoader<BarMenuItemsListData> createLoader(int id,Bundle args) {
    	AsyncTaskLoader<BarMenuItemsListData> loader=new OrdersListLoader(this.getActivity(),
	    			args.getString(SECTION_KEY),
	    			args.getString(TAB_KEY));
	    	return loader;
    }

    @Override
	    public Loader<BarMenuItemsListData> onCreateLoader(int id, Bundle args) {
	        Loader<BarMenuItemsListData> loader=null;


	        // Any other id gets a null loader.
	        if (id==getLoaderId()) {
	            setLoading(true);
	            loader=createLoader(id,args);
	        }


	        return loader;

	    }
    @Override
	    public void onLoadFinished(Loader<BarMenuItemsListData> loader, BarMenuItemsListData data) {
	        if (data!=null&&data.getError()!=null)
	            AppLog.e(getActivity(),data.getError());
	        // An empty result leaves the grid as it was. A failed fetch with no cache therefore
	        // does not blank items already shown.
	        if (data!=null&&data.getItems().size()>0){
	            mData.getItems().clear();
	            mData.getItems().addAll(data.getItems());

	            // Recomputes the width on each delivery, which may follow a rotation.
	            setAdapterImageHeight();
	            notifyDataSetChanged();
	            mListView.refreshDrawableState();
	        }

	        refreshLoadMoreFooter();


	        setLoading(false);
	    }

        /**
         * Uses the shorter side of the display, so cell heights match in both orientations. For
         * 1080x1920 in portrait and 1920x1080 in landscape the adapter gets 1080 both times.
         */
        private void setAdapterImageHeight() {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics( dm );
            int displayWidth=dm.widthPixels;
            int displayHeight=dm.heightPixels;


            if (displayHeight<=displayWidth)
                displayWidth=displayHeight;

            getAdapter().setDisplayWidth(displayWidth);
        }

        @Override
	    public void onLoaderReset(Loader<BarMenuItemsListData> loader) {
	        setLoading(false);
	    }


	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        if (mListView != null) {
	            outState.putInt(FIRST_VISIBLE_POSITION_KEY, mListView.getFirstVisiblePosition());
	            View v = mListView.getChildAt(0);
	            outState.putInt(FIRST_VISIBLE_VIEW_KEY, (v == null) ? 0 : v.getTop());

	        }
	        // The whole item list is serialized. Together with the size check in
	        // onActivityCreated, recreation reuses it without refetching.
	        outState.putSerializable(DATA_KEY, mData);
            outState.putString(SECTION_KEY,mSection);
            outState.putString(TAB_KEY,mTab);
            outState.putString(TITLE_KEY,mTitle);
            outState.putInt(CURRENT_CATEGORY_INDEX_KEY, m_CurrentCategoryIndex);
	    }

	    public void reloadData(){
	        loadData(1, true);
	    }
	    /**
	     * restartLoader drops any previous result and runs with the new args. initLoader is used
	     * only when no loader with this id exists yet.
	     */
	    public void loadData(int page, boolean isRefresh) {

	        Bundle args = new Bundle();
	        args.putInt(PAGE_KEY, page);
	        args.putBoolean(IS_REFRESH_KEY, isRefresh);
	        args.putString(SECTION_KEY,mSection);
	        args.putString(TAB_KEY,mTab);
	        setLoading(true);
	        if (getLoaderManager().getLoader(getLoaderId()) != null)
	            getLoaderManager().restartLoader(getLoaderId(), args, this);
	        else {

	            getLoaderManager().initLoader(
	                    getLoaderId(), args, this);

	        }
	    }

    private int getLoaderId() {
        return BarInfoAdapter.ID;
    }

    protected void setEmptyText(String s) {
        mEmptyTextView.setText(s);
    }


    /**
     * The refresh indicator is changed through post, so the change runs on the layout's message
     * queue. The empty text shows a loading message while busy and is cleared afterwards.
     */
    protected void setLoading(final Boolean loading) {
        try {
            if (getActivity() != null) {
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(loading);
                    }
                });

                if (loading)
                    setEmptyText(getString(R.string.loading_));
                else {
                    setEmptyText("");
                }
            }
        }catch (Throwable e){
            Log.e("TAG",e.toString());
        }
	    }

    protected void initAdapter() {
		mAdapter=createAdapter();

	}
	protected BarInfoAdapterBase createAdapter() {

		return new BarInfoAdapter(getActivity(),getData().getItems());
	}
	protected BarInfoAdapterBase getAdapter() {
		return mAdapter;
	}

	protected void notifyDataSetChanged(){
		getAdapter().notifyDataSetChanged();
	}

	protected BarMenuItemsListData getData() {
		return mData;
	}
    /**
     * Loads one section and tab off the main thread. The last result is kept in mApps for
     * redelivery.
     */
    public static class OrdersListLoader extends AsyncTaskLoader<BarMenuItemsListData> {

            BarMenuItemsListData mApps;
            private String mSection;
            private String mTab;
            private final String CACHE_FILE_PATH;

		public OrdersListLoader(Context context,String section, String tab) 		{

	            super(context);
                mSection=section;
                mTab=tab;
                // One cache file per section and tab pair. For section "food" and tab "hot" the
                // name is food_hot_ListFragment.DATA_KEY.
                CACHE_FILE_PATH=mSection+"_"+mTab+"_"+DATA_KEY;
		}


        @Override
	        public BarMenuItemsListData loadInBackground() {
	        	BarMenuItemsListData data=new BarMenuItemsListData();
	            try {
                    Api api=new Api();
	            	data=api.loadBarMenuItems(mSection,mTab,getContext().getResources().getInteger(R.integer.IMG_FOLDERS_USING));

	            	// Runs only after a successful fetch, so a failure never overwrites the last
	            	// good cache.
	            	saveCache(data.getItems());
	            			
	             } catch (Throwable e)
	             {
	            	 // The cached items, or none, become the result, and the error travels with
	            	 // them so onLoadFinished can log it and still show the items.
	            	 data.getItems().addAll(loadCache());
	            	 data.setError(e); 
	             }	           
	           
	            // Runs for fetched and cached items alike, on the loader's background thread,
	            // because it loads images synchronously.
	            getImageSize(data);
		
		
	            return data;
	        }

		/**
		 * Reads each item's big image to record its pixel width and height on the item. A failure
		 * on one item is printed and only that item is skipped; the outer catch covers failures
		 * outside the per-item loop body.
		 */
		public static void getImageSize(BarMenuItemsListData data) {
			try{
	           for(BarMenuItem item:data.getItems())
	           {
	        	   try
	        	   {
	        	   String imgsrc=item.getBigImgSrc();
	        	   
	        	   if (!TextUtils.isEmpty(imgsrc))
	    			{
	        		   	String filePath= DownloadImagesService.getLocalFilePath(imgsrc);
                        ImageLoader il=ListImageLoader.getInstance();
	        		   	// Uses the same local-or-remote choice as the adapter, with the big image
	        		   	// source instead of the preview.
	        		   	if (!new File(filePath).exists())	
	        		   		 filePath=item.getBigImgSrc();
	        		   	else
                        {
	        		   		filePath="file://"+filePath;
	        		   		il=LocalListImageLoader.getInstance();
                        }

	        		   	// Decodes the whole bitmap only to read its dimensions.
	        		   	Bitmap bmp=il.loadImageSync(filePath,DisplayImageOptions.createSimple());
                        item.imageHeight =bmp.getHeight();
                        item.imageWidth =   bmp.getWidth();

	    			}
	        	   }
	        	   catch(Throwable ex)
	        	   {
	        		   ex.printStackTrace();
	        	   }
	            }
	        }	     catch(Throwable e)	           
	        	 {
	        		   e.printStackTrace();
	        	}
		}


	        /**
	         * Writes the list with Java serialization, replacing the previous file for this
	         * section and tab. Errors are printed and ignored.
	         */
	        private void saveCache(ArrayList<BarMenuItem> items ) {
	        	FileOutputStream fos=null;
	        	try	        	{
					fos=App.getInstance().openFileOutput(CACHE_FILE_PATH,  Context.MODE_PRIVATE);
		        	ObjectOutputStream os = new ObjectOutputStream(	fos );
					os.writeObject(items);
					os.close();				
				} catch (Throwable e) 	{
					e.printStackTrace();
				} finally {
					// A failed write skips os.close(), so the file is closed here.
					if (fos!=null) try { fos.close(); } catch (IOException e) {}
				}
	        	
			}

			/**
			 * Never returns null. A missing, unreadable or incompatible file yields an empty list.
			 */
			protected ArrayList<BarMenuItem> loadCache() {
	            ArrayList<BarMenuItem> items;   
	            FileInputStream fis=null;
				try {
					     fis=App.getInstance().openFileInput(CACHE_FILE_PATH);
			            ObjectInputStream is = new ObjectInputStream(fis);
			            items=(ArrayList<BarMenuItem>) is.readObject();
			            is.close();
					
				} catch (Throwable e) {				
					e.printStackTrace();
					items=new ArrayList<BarMenuItem>();
				} finally {
					// A failed read skips is.close(), so the file is closed here.
					if (fis!=null) try { fis.close(); } catch (IOException e) {}
				}
	            
	            return items;
	        }


	        /**
	         * Keeps the result even while stopped, so onStartLoading can hand it over later.
	         */
	        @Override
	        public void deliverResult(BarMenuItemsListData apps) {
	            mApps = apps;

	            if (isStarted()) {
	                super.deliverResult(apps);
	            }
	        }

	        /**
	         * Redelivers any kept result at once. A fresh load is forced only when content changed
	         * or nothing was loaded yet.
	         */
	        @Override
	        protected void onStartLoading() {
	            if (mApps != null) {
	                deliverResult(mApps);
	            }

	            if (takeContentChanged() || mApps == null) {
	                forceLoad();
	            }
	        }

	        @Override
	        protected void onStopLoading() {

	            cancelLoad();
	        }

	        /**
	         * Stops any running load through onStopLoading.
	         */
	        @Override
	        protected void onReset() {
	            super.onReset();

	            onStopLoading();

	        }

	    }
	    /**
	     * Opens the viewer on the big image URLs of all items. With the base adapter's getItemId,
	     * id equals the clicked position and serves as the start index.
	     */
	    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
	    	try
	    	{
	        ArrayList<String> urls=new ArrayList<String>();
	        for(BarMenuItem item:mData.getItems()){
                urls.add(item.getBigImgSrc());
            }

	        ImageViewActivity.startActivity(getActivity(),urls,(int)id);

	    	}
	    	catch(Throwable ex)
	    	{
	    		AppLog.e(getActivity(), ex);
	    	}
	    }

    /**
     * Asks the download service to refresh all images, then reloads page 1 of the list.
     */
    public void onRefresh() {

        Intent intent = new Intent(App.getInstance(), DownloadImagesService.class);
        intent.putExtra(DownloadImagesService.REFRESH_ALL_KEY, true);
        App.getInstance().startService(intent);
        reloadData();
    }
}
