package ru.velsarix.karaoke.fragments.gallery.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;
import ru.velsarix.karaoke.imageloaders.LocalListImageLoader;

public class BarMenuAdapterBase extends BaseAdapter {
    /**
     * Process-wide id taken from App once, at class load; the fragment uses it as its loader id.
     */
    public static final int ID = App.getInstance().getUniqueIntValue();

    private Context mContext;

    protected LayoutInflater mInflater;

    protected int columnsCount;

    protected ArrayList<? extends BarMenuItem> mData;
    private int displayWidth;

    public BarMenuAdapterBase(Context context, ArrayList<? extends BarMenuItem> data) {
        mContext = context;
        // Column count comes from resources, so it can differ per screen configuration.
        columnsCount = mContext.getResources().getInteger(R.integer.menu_columns_count);
        mData = data;
    }

    protected LayoutInflater getLayoutInflater() {
        // The inflater is fetched on first use and then reused.
        if (mInflater == null) mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return mInflater;
    }

    /**
     * Replaces the list reference only; the caller must call notifyDataSetChanged for the grid to
     * redraw.
     */
    public void setData(ArrayList<? extends BarMenuItem> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView index mData directly.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, and the fragment's click handler passes it on as the selected
        // index.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = getLayoutInflater().inflate(R.layout.bar_menu_item, parent, false);
            holder.imageView = (ImageView)view.findViewById(R.id.imageView);
            holder.infoView = (TextView)view.findViewById(R.id.info_textView);
            holder.infoView2 = (TextView)view.findViewById(R.id.info_textView2);
            holder.progressView = view.findViewById(R.id.progressBar2);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }


        final BarMenuItem item = mData.get(position);

        // Scales the image to one column's width: (screen width / imageWidth) times imageHeight,
        // divided by columnsCount. For example, width 1080, a 400x300 image and 2 columns give
        // 1080/400*300/2 = 405 px. Double math avoids integer truncation, and an imageWidth of 0
        // gives an infinite double that the int cast turns into Integer.MAX_VALUE.
        int height = (int)( 1.0* displayWidth/item.imageWidth * item.imageHeight/columnsCount);
        holder.imageView.getLayoutParams().height = height;


        holder.infoView.setText(item.getTitle());
        // Shows whichever of cost and weight is set, or "cost/weight" when both are set; "250" and
        // "300 g" give "250/300 g". When cost is empty, weight is shown as is, even if it is empty
        // too.
        if (TextUtils.isEmpty(item.getCost())) holder.infoView2.setText(item.getWeight());
        else if (TextUtils.isEmpty(item.getWeight())) holder.infoView2.setText(item.getCost());
        else holder.infoView2.setText(String.format("%s/%s", item.getCost(), item.getWeight()));


        // A load still pending for this recycled view, in either loader, must not land on the new
        // item.
        ListImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        LocalListImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        if (item.getPreviewImgSrc() != null) {
            String filePath = DownloadImagesService.getLocalFilePath(item.getPreviewImgSrc());
            while (filePath.indexOf("//") > 0) filePath = filePath.replace("//", "/");

            ImageLoader imageLoader = ListImageLoader.getInstance();
            String loadPath;
            // A preview already downloaded to disk loads through the local loader; otherwise the
            // remote source loads through the list loader.
            if (new File(filePath).exists()) {
                loadPath = "file://" + filePath;
                imageLoader = LocalListImageLoader.getInstance();
            } else loadPath = item.getPreviewImgSrc();


            imageLoader.displayImage(loadPath, holder.imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The image is hidden while loading and shown again on success or, with the
                    // fail image, on failure. On cancel just the spinner is hidden.
                    view.setVisibility(View.INVISIBLE);
                    holder.progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    view.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    view.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // Recycled views need the placeholder set explicitly and shown, or they would keep a
            // previous item's image, hidden image or spinner.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.imageView.setImageResource(R.drawable.no_image);
        }

        return view;
    }


    public class ViewHolder {
        public ImageView imageView;
        public TextView infoView;
        public TextView infoView2;
        public View progressView;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }
}
