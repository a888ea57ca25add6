package com.evsario.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.xcell.fragments.CardFragment;

/**
 * An ImageView that shows an operator image by its GUID: from the image cache when the sync has
 * stored it, else downloaded from the server into that cache first. The image is scaled to the
 * requested width and height (0 leaves a side free). A view that is bound to another GUID while
 * a load runs drops the late result, so a reused row never shows a stale image.
 */
public class AsyncImageView extends ImageView {

	private String mGuid;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImage(final String guid, final int width, final int height) {
		mGuid = guid;
		// Clears the old image at once, so a reused view shows nothing while loading.
		setImageDrawable(null);
		// The thread pool lets several views load at the same time instead of one after another.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (!FileCache.isPermanentFileExists(FileCache.getImageKey(guid))) {
					SyncAdapter.downloadImage(guid, null);
				}
				return CardFragment.getImage(guid, width, height);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Runs on the main thread; mGuid holds the GUID of the latest loadImage call, so a
				// result for an earlier GUID is dropped.
				if (guid.equals(mGuid)) {
					setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
