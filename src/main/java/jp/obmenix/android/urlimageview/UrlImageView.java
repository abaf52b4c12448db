/*
 * Loads a bitmap for a URL off the UI thread and shows it in this view. The memory/file cache is
 * tried first; otherwise the URL is downloaded, decoded and written back to the cache. Only a
 * non-null result replaces the current image.
 */
package jp.obmenix.android.urlimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;

/**
 * URLの画像を表示するImageView(ImageCacheを使う)
 */
public class UrlImageView extends ImageView {

	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * キャッシュ(メモリ→ファイル)になければダウンロードして表示する
	 */
	public void setImageUrl(final String url) {
		// Read on the calling thread before the task starts; the background code only uses this
		// captured directory.
		final File cacheDir = getContext().getCacheDir();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				SoftReference<Bitmap> cached = ImageCache.getImage(cacheDir, url);
				if (cached != null && cached.get() != null) return cached.get();
				try {
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// Undecodable data yields null and is never cached, so the next call for the
					// same URL retries the download.
					if (bitmap != null) ImageCache.saveBitmap(cacheDir, url, bitmap);
					return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) setImageBitmap(bitmap);
			}
		}.execute();
	}
}
