package ru.velsarix.karaoke.imageview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.downloadservice.DownloadImagesService;
import ru.velsarix.karaoke.imageloaders.ListImageLoader;
import ru.velsarix.karaoke.imageloaders.LocalListImageLoader;

/**
 * Pages through the big images of a gallery, starting at the clicked one. A subclass may use its
 * own page layout (getPageViewResId) and fill each page (onPageViewCreated); the page must hold
 * the ImageView imageView and the progress view progressBar2.
 */
public class ImageViewActivity extends FragmentActivity {
    public static final String IMAGE_URLS_KEY = "IMAGE_URLS_KEY";
    public static final String SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY";

    protected ArrayList<String> imageUrls = new ArrayList<String>();
    protected ViewPager mPager;

    public static void startActivity(Activity activity, ArrayList<String> imageUrls, int selectedIndex) {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra(IMAGE_URLS_KEY, imageUrls);
        intent.putExtra(SELECTED_INDEX_KEY, selectedIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_activity);

        int selectedIndex = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            imageUrls = (ArrayList<String>) getIntent().getExtras().getSerializable(IMAGE_URLS_KEY);
            selectedIndex = getIntent().getExtras().getInt(SELECTED_INDEX_KEY, 0);
        }
        // after a rotation the page shown last is shown again
        if (savedInstanceState != null)
            selectedIndex = savedInstanceState.getInt(SELECTED_INDEX_KEY, selectedIndex);
        if (imageUrls == null)
            imageUrls = new ArrayList<String>();

        mPager = (ViewPager) findViewById(R.id.image_pager);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.setCurrentItem(selectedIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPager != null)
            outState.putInt(SELECTED_INDEX_KEY, mPager.getCurrentItem());
    }

    /**
     * Returns the layout resource id of a page in the pager
     */
    protected int getPageViewResId() {
        return R.layout.image_view_page;
    }

    /**
     * Called for each created page before its image is loaded
     * @param v the page's view
     * @param position position of the page in the ViewPager
     */
    protected void onPageViewCreated(View v, int position) {
    }

    /**
     * Shows the image of the url in the page's imageView, from the copy DownloadImagesService
     * downloaded when there is one, else from the site. The page's progressBar2 spins meanwhile.
     */
    static void displayImage(String url, View page) {
        ImageView imageView = (ImageView) page.findViewById(R.id.imageView);
        final View progressView = page.findViewById(R.id.progressBar2);
        if (url == null) {
            imageView.setImageResource(R.drawable.no_image);
            progressView.setVisibility(View.INVISIBLE);
            return;
        }

        String filePath = DownloadImagesService.getLocalFilePath(url);
        ImageLoader il = ListImageLoader.getInstance();
        if (!new File(filePath).exists()) {
            filePath = url;
        } else {
            filePath = "file://" + filePath;
            il = LocalListImageLoader.getInstance();
        }

        il.displayImage(filePath, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                view.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                view.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(getPageViewResId(), container, false);
            onPageViewCreated(page, position);
            displayImage(imageUrls.get(position), page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
