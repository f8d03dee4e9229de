/*
 * Holds static references to the running application so code without a Context can reach one, and
 * sets up the shared image loader once at start-up. Both getContext and getInstance return null
 * until the platform has run onCreate.
 */
package com.norvilio;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class NorviLioApplication extends Application {
    private static Context mContext;
    private static NorviLioApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        instance = this;

        NorviLioApplication.initImageLoader(getApplicationContext());
    }

    public static Context getContext() {
        return mContext;
    }

    public static void initImageLoader(Context context) {
        // The disk cache is 100 * 1024 * 1024 = 104,857,600 bytes. LIFO loads the most recently
        // requested image first, and only one decoded size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().init(config);
    }

    public static NorviLioApplication getInstance() {
        return instance;
    }
}
