package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the ads' images off the main thread, through a file in the external cache dir when
 * DalnoNix.useCache is true, and answers on the main thread.
 */
class AZImageLoader {

	interface ImageLoaderCallbacks {
		void onLoaded();

		void onImageError(String url);
	}

	private final Context mContext;
	private final Handler handler = new Handler(Looper.getMainLooper());

	AZImageLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Puts the image into imageView when that is not null (preloading passes null).
	 */
	void DisplayImage(final String url, final ImageView imageView,
			final ImageLoaderCallbacks callbacks) {
		Thread loader = new Thread() {

			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (bitmap == null) {
							callbacks.onImageError(url);
						} else {
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
							callbacks.onLoaded();
						}
					}
				});
			}
		};

		loader.start();
	}

	private Bitmap getBitmap(String url) {
		try {
			if (DalnoNix.useCache) {
				File dir = mContext.getExternalCacheDir();
				File file = new File(dir, String.valueOf(url.hashCode()));
				if (file.exists() == false) {
					// Downloaded into a file of its own first, so no reader sees half an image
					File part = File.createTempFile("image", ".part", dir);
					try {
						AZNetworkAccess.copy(new URL(url).openStream(), new FileOutputStream(part));
						part.renameTo(file);
					} finally {
						part.delete();
					}
				}
				return BitmapFactory.decodeFile(file.getPath());
			}
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		}
	}
}
