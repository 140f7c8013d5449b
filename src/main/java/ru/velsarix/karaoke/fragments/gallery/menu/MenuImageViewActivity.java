/*
 * Opens a full-screen pager of menu images and captions each page with the item's title and
 * cost/weight. startActivity sends the items, the URL list and the selected index, and a resource
 * flag chooses between ImageVerticalViewActivity and this class. This class reads the items back
 * in onCreate and fills each page in onPageViewCreated, indexing items by page position. The item
 * and URL lists must therefore line up one to one.
 */
package ru.velsarix.karaoke.fragments.gallery.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.imageview.ImageVerticalViewActivity;
import ru.velsarix.karaoke.imageview.ImageViewActivity;

/**
 * Extended ImageViewActivity
 * which shows each menu item title
 *
 * @see ImageViewActivity
 */
public class MenuImageViewActivity extends ImageViewActivity {
    protected final static  String DATA_URLS_KEY = "DATA_URLS_KEY";
    protected ArrayList<BarMenuItem> items = new ArrayList<>();

    /**
     * The two branches differ only in the target activity. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an existing instance of that activity in the task.
     */
    public static void startActivity(Context context, ArrayList<BarMenuItem> items, ArrayList<String> imageUrls, int selectedIndex) {
        if (App.getInstance().getResources().getBoolean(R.bool.IMAGE_VERTICAL_VIEW)) {
            Intent intent = new Intent(context, ImageVerticalViewActivity.class);
            intent.putExtra(DATA_URLS_KEY, items);
            intent.putExtra(IMAGE_URLS_KEY, imageUrls);
            intent.putExtra(SELECTED_INDEX_KEY, selectedIndex);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, MenuImageViewActivity.class);
            intent.putExtra(DATA_URLS_KEY, items);
            intent.putExtra(IMAGE_URLS_KEY, imageUrls);
            intent.putExtra(SELECTED_INDEX_KEY, selectedIndex);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras take precedence, and saved state is read only when the intent lacks the
        // key; if neither has it, items stays empty.
        items.clear();
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(DATA_URLS_KEY)) {
            items = (ArrayList<BarMenuItem>) getIntent().getExtras().getSerializable(DATA_URLS_KEY);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(DATA_URLS_KEY)){
            items = (ArrayList<BarMenuItem>) savedInstanceState.getSerializable(DATA_URLS_KEY);
        }
    }

    /**
     * Returns the layout resource id of a page in the pager
     */
    @Override
    protected int getPageViewResId() {
        return R.layout.menu_image_view_page;
    }

    /**
     * Fills a created page with the item's title, cost and weight
     * @param v View will be created
     * @param position position of item in ViewPager
     */
    @Override
    protected void onPageViewCreated(View v, int position) {
        // position must fall within items; the fragment builds one URL per item, so page positions
        // and item indexes match.
        BarMenuItem currentItem = items.get(position);
        ((TextView)v.findViewById(R.id.info_textView)).setText(currentItem.getTitle());
        TextView infoView2 = (TextView)v.findViewById(R.id.info_textView2);
        // Same rule as the grid cells: empty cost shows weight only, empty weight shows cost only,
        // and both set show "cost/weight".
        if (TextUtils.isEmpty(currentItem.getCost())) infoView2.setText(currentItem.getWeight());
        else if (TextUtils.isEmpty(currentItem.getWeight())) infoView2.setText(currentItem.getCost());
        else infoView2.setText(String.format("%s/%s", currentItem.getCost(), currentItem.getWeight()));
    }
}
