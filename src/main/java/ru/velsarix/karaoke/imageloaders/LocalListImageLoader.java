package ru.velsarix.karaoke.imageloaders;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.R;

/**
 * Loads the local copies of the gallery images ("file://" paths in the files folder that
 * DownloadImagesService fills). They are on the disk already, so only the memory cache is used.
 */
public class LocalListImageLoader extends ImageLoader {
    private volatile static LocalListImageLoader instance;

    public static LocalListImageLoader getInstance() {
        if (instance == null) {
            synchronized (LocalListImageLoader.class) {
                if (instance == null) {
                    LocalListImageLoader loader = new LocalListImageLoader();
                    loader.init(createConfiguration());
                    instance = loader;
                }
            }
        }
        return instance;
    }

    protected LocalListImageLoader() {
    }

    private static ImageLoaderConfiguration createConfiguration() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.no_image)
                .build();
        return new ImageLoaderConfiguration.Builder(App.getInstance())
                .defaultDisplayImageOptions(options)
                .build();
    }
}
