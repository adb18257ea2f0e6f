/*
 * Shows the downloaded splash logo, or else the app's launch image. After SPLASH_TIME of being
 * resumed, it asks BaseMainActivity to go on through onLoginOkChanged. The delayed call is posted
 * in onResume and removed in onPause, so a screen that leaves the foreground never moves on, and
 * on return the wait starts again.
 */
package com.velvivex.itofoolibrary;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;

/** The first screen: the unit's logo or the app's launch picture, then login or home. */
public class SplashFragment extends Fragment
{
	/**
	 * Milliseconds the splash stays on screen before moving on.
	 */
	static final long SPLASH_TIME = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFinish = new Runnable()
	{
		@Override
		public void run()
		{
			// Moves on only inside a BaseMainActivity and only while this fragment is still
			// resumed.
			if (getActivity() instanceof BaseMainActivity && isResumed())
			{
				((BaseMainActivity) getActivity()).onLoginOkChanged();
			}
		}
	};

	public static SplashFragment newInstance()
	{
		return new SplashFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ImageView image = new ImageView(inflater.getContext());
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		File logo = SplashlogoHelper.getInstance().getSplashlogoFile(inflater.getContext());
		if (logo != null)
		{
			image.setImageBitmap(BitmapFactory.decodeFile(logo.getAbsolutePath()));
		}
		else if (BaseApplication.sharedApplication() != null)
		{
			image.setImageResource(BaseApplication.sharedApplication().getLaunchDrawable());
		}
		return image;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mHandler.postDelayed(mFinish, SPLASH_TIME);
	}

	@Override
	public void onPause()
	{
		// Removed before pausing, so the pending step never runs for a screen no longer shown.
		mHandler.removeCallbacks(mFinish);
		super.onPause();
	}
}
