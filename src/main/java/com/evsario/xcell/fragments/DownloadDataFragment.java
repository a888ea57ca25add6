/*
 * Shows the progress of a manual data sync. startDownload shows a message and a rotating spinner,
 * then either shows a no-network error or asks Storage for a manual sync. Progress and completion
 * arrive as SyncAdapter broadcasts through a receiver that is registered on the activity in
 * onAttach and removed in onDetach. Progress broadcasts are passed through a Handler that updates
 * the horizontal bar and the stage text. A completion broadcast that carries a result sets
 * mSyncEnded, stops the rotation and shows either success or a network error; the host can read
 * that state through isSyncEnded.
 */
package com.evsario.xcell.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsario.odp.data.Storage;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.sa.ucell.R;

public class DownloadDataFragment extends Fragment {
	private final static String TAG = DownloadDataFragment.class.getName();
	
    private TextView mMessage;
    private FrameLayout mProgressBar;
    private ImageView mCircle;
    private Animation mRotation;
    private ProgressBar mHorizontalProgress;
    private TextView mInfo;
    /**
     * Set only by a completion broadcast that carries a result and never reset, so after one
     * finished sync onResume no longer restarts the spinner for this instance.
     */
    private boolean mSyncEnded;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_download_data, container, false);		
		mMessage = (TextView) root.findViewById(R.id.message);
		mMessage.setVisibility(View.INVISIBLE);
		mMessage.setTypeface(Storage.getInstance().getNormalTypeface());
		mProgressBar = (FrameLayout) root.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);
        mCircle = (ImageView) root.findViewById(R.id.circle);
        mHorizontalProgress = (ProgressBar) root.findViewById(R.id.horizontalProgress);
        mHorizontalProgress.setProgress(0);
        mInfo = (TextView) root.findViewById(R.id.info);
        mInfo.setTypeface(Storage.getInstance().getNormalTypeface());
		return root;
	}
	
	public boolean isSyncEnded() {
		return mSyncEnded;
	}

	/**
	 * The downloading state is shown first, so the no-network branch then replaces the message and
	 * hides the progress frame.
	 */
	public void startDownload() {
		showDownloading();
    	if (!Storage.getInstance().isNetworkAvailable()) {
    		showNoNetworkError();
    	} else {
    		Storage.getInstance().requestManualSync();
    	}
	}
	
	public void showDownloading() {
		mMessage.setVisibility(View.VISIBLE);
		mMessage.setText(R.string.progress_message);
		mProgressBar.setVisibility(View.VISIBLE);
        
        // A new animation is loaded on each call, because hideDownload nulls the field.
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mRotation.setRepeatCount(Animation.INFINITE);
        
        mCircle.startAnimation(mRotation);
	}
	
	/**
	 * Only stops the rotation; showSuccess or showLoadingError sets the visibility afterwards.
	 */
	private void hideDownload() {
		if (mRotation != null) {
			mRotation.cancel();
			mRotation = null;
		}
	}
    
	private void showLoadingError() {
		mProgressBar.setVisibility(View.GONE);
		mMessage.setText(R.string.network_error);
		mMessage.setVisibility(View.VISIBLE);
	}

    private void showNoNetworkError() {
    	mProgressBar.setVisibility(View.GONE);
    	mMessage.setText(com.evsario.odp.sync.R.string.network_not_available);
    	mMessage.setVisibility(View.VISIBLE);
    }
    
    private void showSuccess() {

    	// On success the progress frame is made INVISIBLE, so it still takes up layout space,
    	// while the message is removed with GONE.
    	mProgressBar.setVisibility(View.INVISIBLE);
		mMessage.setVisibility(View.GONE);
    }
	
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(SyncAdapter.ACTION_SYNC_COMPLETE);
		filter.addAction(SyncAdapter.ACTION_SYNC_PROGRESS);
    	// The receiver is registered on the activity, so broadcasts are received for as long as
    	// the fragment is attached.
    	getActivity().registerReceiver(mReceiver, filter);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	getActivity().unregisterReceiver(mReceiver);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The spinner runs again only while the sync has not ended, so its result stays shown.
    	if (!mSyncEnded) showDownloading();
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SyncAdapter.ACTION_SYNC_COMPLETE.equals(intent.getAction())) {
				// A completion broadcast without EXTRA_RESULT is ignored, which leaves mSyncEnded
				// false and the spinner running.
				if (intent.hasExtra(SyncAdapter.EXTRA_RESULT)) {
					mSyncEnded = true;
					hideDownload();
					SyncResult syncResult = intent.getParcelableExtra(SyncAdapter.EXTRA_RESULT);
					if (!syncResult.hasError())
						showSuccess();
					else
						showLoadingError();
				}
			} else if (SyncAdapter.ACTION_SYNC_PROGRESS.equals(intent.getAction())) {
				// Missing extras default to progress 0 and stage 1. Sending the update as a
				// Handler message applies it through the main thread's queue.
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PROGRESS, intent.getIntExtra(SyncAdapter.EXTRA_PROGRESS, 0), intent.getIntExtra(SyncAdapter.EXTRA_PROGRESS_STAGE, 1)));
			}
		}
    };    
    
	/**
	 * An instance field that the handler compares against msg.what.
	 */
	private int MESSAGE_PROGRESS = 1001;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_PROGRESS) {
				mHorizontalProgress.setProgress(msg.arg1);
				mInfo.setText(getStageRc(msg.arg2));
			}
		}
	};
    
	/**
	 * Maps stages 1 to 6 to their progress strings; for example, stage 4 gives progress_images.
	 * Any other value, such as 0 or 7, gives the empty string resource.
	 */
	private int getStageRc(int stage) {
		int rc = com.evsario.odp.data.R.string.empty;
		switch (stage) {
		case 1:
			rc = R.string.progress_app_version;
			break;
		case 2:
			rc = R.string.progress_maintree;
			break;
		case 3:
			rc = R.string.progress_icon;
			break;
		case 4:
			rc = R.string.progress_images;
			break;
		case 5:
			rc = R.string.progress_news;
			break;
		case 6:
			rc = R.string.progress_done;
			break;
		}
		return rc;
	}
}
