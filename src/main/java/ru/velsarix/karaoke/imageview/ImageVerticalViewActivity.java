/*
 * Lists a gallery's big images in a vertical ListView instead of ImageViewActivity's pager,
 * reusing that activity's extras and its displayImage loader. onCreate reads the urls, the
 * optional items and the start index from the intent, lets a saved index override the start index,
 * then binds ImagesAdapter and scrolls to that row. Rows are counted by the urls, so items, when
 * present, must have an entry for each url and in the same order.
 */
package ru.velsarix.karaoke.imageview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.R;

/**
 * Shows the big images of a gallery one under another, scrolled to the clicked one. With the
 * items (DATA_URLS_KEY) each image is shown with the item's title and cost/weight.
 * Takes the extras of ImageViewActivity.
 */
public class ImageVerticalViewActivity extends FragmentActivity {
    /**
     * The ArrayList of BarMenuItem that matches IMAGE_URLS_KEY index by index; without this extra
     * each row shows only its image.
     */
    public static final String DATA_URLS_KEY = "DATA_URLS_KEY";

    private ArrayList<String> imageUrls = new ArrayList<String>();
    private ArrayList<BarMenuItem> items;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_vertical_activity);

        int selectedIndex = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            imageUrls = (ArrayList<String>) extras.getSerializable(ImageViewActivity.IMAGE_URLS_KEY);
            items = (ArrayList<BarMenuItem>) extras.getSerializable(DATA_URLS_KEY);
            selectedIndex = extras.getInt(ImageViewActivity.SELECTED_INDEX_KEY, 0);
        }
        // after a rotation the list is scrolled to the image shown last
        if (savedInstanceState != null)
            selectedIndex = savedInstanceState.getInt(ImageViewActivity.SELECTED_INDEX_KEY, selectedIndex);
        // A missing urls extra leaves null here; an empty list makes the adapter show no rows
        // instead of failing in getCount.
        if (imageUrls == null)
            imageUrls = new ArrayList<String>();

        mListView = (ListView) findViewById(R.id.image_list);
        mListView.setAdapter(new ImagesAdapter());
        mListView.setSelection(selectedIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first visible row is saved, not the row that was clicked. For example, after
        // scrolling down to row 5 the list reopens at row 5 after a rotation.
        if (mListView != null)
            outState.putInt(ImageViewActivity.SELECTED_INDEX_KEY, mListView.getFirstVisiblePosition());
    }

    private class ImagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row keeps its adjustViewBounds setting, but its texts, their visibility
            // and its image are all set again below because the row may have shown another item.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.menu_image_view_page, parent, false);
                // in a list row the image takes the row's width and its own height
                ((ImageView) view.findViewById(R.id.imageView)).setAdjustViewBounds(true);
            }

            TextView infoView = (TextView) view.findViewById(R.id.info_textView);
            TextView infoView2 = (TextView) view.findViewById(R.id.info_textView2);
            if (items != null) {
                BarMenuItem item = items.get(position);
                infoView.setText(item.getTitle());
                // Same cost/weight rule as the menu grid cells
                if (TextUtils.isEmpty(item.getCost())) infoView2.setText(item.getWeight());
                else if (TextUtils.isEmpty(item.getWeight())) infoView2.setText(item.getCost());
                else infoView2.setText(String.format("%s/%s", item.getCost(), item.getWeight()));
                // For example, cost "300" and weight "250 g" show "300/250 g", while an empty cost
                // shows the weight alone. Both lines are made visible again because a recycled row
                // may have hidden them.
                infoView.setVisibility(View.VISIBLE);
                infoView2.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
                infoView2.setVisibility(View.GONE);
            }

            // Loads from the downloaded local copy when one exists, else from the site url, and
            // shows the row's progressBar2 while the image loads.
            ImageViewActivity.displayImage(imageUrls.get(position), view);
            return view;
        }
    }
}
