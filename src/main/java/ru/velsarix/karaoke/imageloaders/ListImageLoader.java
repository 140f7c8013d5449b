package ru.velsarix.karaoke.imageloaders;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.R;

/**
 * Loads the gallery images from the site's URLs, keeping them in the memory and the disk cache.
 * Its own instance, apart from ImageLoader's and LocalListImageLoader's, so clearing its caches
 * leaves the local copies' cache alone.
 */
public class ListImageLoader extends ImageLoader {
    private volatile static ListImageLoader instance;

    public static ListImageLoader getInstance() {
        if (instance == null) {
            synchronized (ListImageLoader.class) {
                if (instance == null) {
                    ListImageLoader loader = new ListImageLoader();
                    loader.init(createConfiguration());
                    instance = loader;
                }
            }
        }
        return instance;
    }

    protected ListImageLoader() {
    }

    private static ImageLoaderConfiguration createConfiguration() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.no_image)
                .build();
        return new ImageLoaderConfiguration.Builder(App.getInstance())
                .defaultDisplayImageOptions(options)
                .build();
    }
}
