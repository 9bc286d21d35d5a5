/*
 * Sets up the shared Universal Image Loader singleton once, then loads images into views using one
 * stored set of display options. initImageLoader must run before asyncLoadImage, because it both
 * initializes the loader and fills defaultOptions.
 */
package com.ss.sspushsdk.common;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageUtil {

	/**
	 * This is null until initImageLoader runs.
	 */
	private static DisplayImageOptions defaultOptions;

	/**
	 * 初始化ImageLoader工具參數
	 * @param context 程式內容
	 * @param emptyImageResourceId 圖片載入為空資源圖片id
	 * @param waitingImageResourceId 圖片載入中資源圖片id
	 */
	public static void initImageLoader(Context context,int emptyImageResourceId,int waitingImageResourceId) {
		defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(emptyImageResourceId)
				.showImageOnLoading(waitingImageResourceId)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(1500000)
				.discCacheSize(50000000).denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 非同步圖片读取
	 * @param imageUrl 圖片網址
	 * @param imageView Android內建圖片小工具
	 */
	public static void asyncLoadImage(String imageUrl, ImageView imageView) {
		// Loading is asynchronous and uses the options built at init, so a missing URL shows the
		// empty-image resource and a pending load shows the waiting one.
		ImageLoader.getInstance().displayImage(imageUrl, imageView,
				defaultOptions);
	}

}
