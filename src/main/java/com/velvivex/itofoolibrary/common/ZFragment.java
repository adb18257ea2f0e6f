/*
 * Gives the screens in R.id.framelayout_fragment back-stack navigation, title-bar helpers that
 * forward to ActionBarBaseActivity, soft-keyboard helpers and permission requests. Each screen is
 * tagged and named in the back stack by its class name. Most bar helpers use
 * getActionBarBaseActivity without a null check, so they must run while attached, and after
 * super.onViewCreated, which resets the bar. Permission requests take codes from a per-fragment
 * counter and park callbacks in a SparseArray until onRequestPermissionsResult delivers them.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.PermissionUtility;

/**
 * A screen of the activity's fragment stack (R.id.framelayout_fragment) that owns the title bar
 * while it is on top.
 */
public class ZFragment extends BaseFragment
{
	/**
	 * First request code; each request that has to ask the user takes the next one up.
	 */
	private static final int REQUEST_PERMISSIONS_BASE = 0x5a00;

	/**
	 * Callbacks by request code, removed when their result arrives.
	 */
	private final SparseArray<PermissionUtility.IPermissionCallback2> mPermissionCallbacks = new SparseArray<>();
	/**
	 * Neither counter nor callbacks are saved, so after recreation a result from an earlier
	 * request finds no callback and is ignored.
	 */
	private int mNextPermissionRequest = REQUEST_PERMISSIONS_BASE;

	/**
	 * A screen of the stack starts each of its views from the bare bar (the activity's own title view, no title,
	 * no buttons), then sets its own title and buttons; so back gives the screen below its own bar again.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		// Only the fragment in the stack container resets the bar; a ZFragment hosted anywhere
		// else leaves it alone.
		if (activity != null && getId() == R.id.framelayout_fragment)
		{
			activity.restoreTitleCustomView();
			activity.restoreCustomTitleBar();
		}
	}

	/** Puts the fragment on top of the activity's stack; back returns to the one below. */
	public void pushZFragment(ZFragment fragment)
	{
		hideSoftInput();
		FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
		// The class name is both tag and back-stack name, so two pushes of one class share both.
		String tag = fragment.getClass().getName();
		ft.replace(R.id.framelayout_fragment, fragment, tag);
		ft.addToBackStack(tag);
		ft.commit();
	}

	/** Takes this screen off the stack and puts the fragment in its place. */
	public void replaceZFragment(ZFragment fragment)
	{
		FragmentManager fm = requireActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0)
		{
			// popBackStack is queued, not run now, and the push's commit is queued after it, so
			// they run in order and the new screen takes this one's place.
			fm.popBackStack();
			pushZFragment(fragment);
		}
		else
		{
			hideSoftInput();
			// At the root there is nothing to pop, so the container is replaced without a
			// back-stack entry and the new screen becomes the root.
			fm.beginTransaction().replace(R.id.framelayout_fragment, fragment, fragment.getClass().getName()).commit();
		}
	}

	/** Closes this screen: pops the stack, or finishes the activity when it is the stack's root. */
	public void popSelfFragment()
	{
		FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		hideSoftInput();
		FragmentManager fm = activity.getSupportFragmentManager();
		// With entries on the stack, popping uncovers the screen below; with none, this screen is
		// the root and the activity finishes.
		if (fm.getBackStackEntryCount() > 0)
		{
			fm.popBackStack();
		}
		else
		{
			activity.finish();
		}
	}

	/** Returns true when the fragment handled back itself. */
	public boolean onBackPressed()
	{
		return false;
	}

	/** Sets the title again; screens whose title depends on their data override this. */
	public void resetCustomTitle()
	{
	}

	public void onImeShown()
	{
	}

	public void onImeHidden()
	{
	}

	public void setCustomTitle(int stringID)
	{
		getActionBarBaseActivity().setCustomTitle(stringID);
	}

	public void setCustomTitle(CharSequence text)
	{
		getActionBarBaseActivity().setCustomTitle(text);
	}

	public void setCustomTitle(int stringID, View.OnClickListener listener)
	{
		// The id is resolved here because the activity's listener form takes text.
		getActionBarBaseActivity().setCustomTitle(getString(stringID), listener);
	}

	public void setCustomTitle(CharSequence text, View.OnClickListener listener)
	{
		getActionBarBaseActivity().setCustomTitle(text, listener);
	}

	public TextView getTitleBarTitle()
	{
		return getActionBarBaseActivity().getTitleBarTitle();
	}

	public void restoreTitleCustomView()
	{
		getActionBarBaseActivity().restoreTitleCustomView();
	}

	/** A back button that closes this screen unless onBackPressed handles it. */
	public void setBackButton()
	{
		setBackButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back runs the screen's own handling first and closes the screen only when
				// onBackPressed returns false.
				if (!onBackPressed())
				{
					popSelfFragment();
				}
			}
		});
	}

	public void setBackButton(View.OnClickListener listener)
	{
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showBackButton();
		ImageButton back = activity.getBackButton();
		if (back != null)
		{
			back.setOnClickListener(listener);
		}
	}

	public void setAddButton(View.OnClickListener listener)
	{
		getActionBarBaseActivity().showAddButton(listener);
	}

	public void setRefreshButton(View.OnClickListener listener)
	{
		getActionBarBaseActivity().showRefreshButton(listener);
	}

	/** resourceId is the layout of an ImageButton, such as R.layout.btn_refresh. */
	public void setImageButton(int resourceId, View.OnClickListener listener)
	{
		getActionBarBaseActivity().showImageButon(resourceId, listener);
	}

	public void setRightTextButton(int stringID, View.OnClickListener listener)
	{
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showTextButton(stringID);
		activity.getTextButton().setOnClickListener(listener);
	}

	public void setRightTextButton(CharSequence text, View.OnClickListener listener)
	{
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showTextButton(text);
		activity.getTextButton().setOnClickListener(listener);
	}

	public void enableRightTextButton(boolean enable)
	{
		Button button = getActionBarBaseActivity().getTextButton();
		if (button != null)
		{
			button.setEnabled(enable);
		}
	}

	public void setRightLLView(int resourceId)
	{
		getActionBarBaseActivity().showRightLLView(resourceId);
	}

	public LinearLayout getRightLLView()
	{
		return getActionBarBaseActivity().getRightLLView();
	}

	public void setLeftLLView(int resourceId)
	{
		getActionBarBaseActivity().showLeftLLView(resourceId);
	}

	public LinearLayout getLeftLLView()
	{
		return getActionBarBaseActivity().getLeftLLView();
	}

	public void restoreBarLeft()
	{
		getActionBarBaseActivity().restoreBarLeft();
	}

	public void restoreBarRight()
	{
		getActionBarBaseActivity().restoreBarRight();
	}

	public void showFloatHandle(FloatHandle.FloatHandleListener listener)
	{
		getActionBarBaseActivity().showFloatHandle(listener);
	}

	public void hideFloatHandle()
	{
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		if (activity != null)
		{
			activity.hideFloatHandle();
		}
	}

	public void hideSoftInput()
	{
		FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// Falls back to the fragment's root view when nothing has focus; any view in the window
		// gives the token hideSoftInputFromWindow needs.
		View focus = activity.getCurrentFocus();
		if (focus == null)
		{
			focus = getView();
		}
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void showSoftInput(EditText editText)
	{
		// Focus comes first so the keyboard has a view to type into.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public boolean hasPermissionsGranted(String[] permissions)
	{
		return PermissionUtility.hasPermissionsGranted(requireContext(), permissions);
	}

	public void requestExternalStoragePermission(PermissionUtility.IPermissionCallback callback)
	{
		requestPermissions(PermissionUtility.getExternalStoragePermissions(), callback);
	}

	public void requestCapturePermission(PermissionUtility.IPermissionCallback callback)
	{
		requestPermissions(PermissionUtility.getCapturePermissions(), callback);
	}

	public void requestCameraPermission(PermissionUtility.IPermissionCallback callback)
	{
		requestPermissions(PermissionUtility.CAMERA_PERMISSIONS, callback);
	}

	public void requestLocationPermission(PermissionUtility.IPermissionCallback2 callback)
	{
		requestPermissions(PermissionUtility.LOCATION_PERMISSIONS, callback);
	}

	public void requestBackgroundLocationPermission(PermissionUtility.IPermissionCallback2 callback)
	{
		requestPermissions(PermissionUtility.BACKGROUND_LOCATION_PERMISSIONS, callback);
	}

	public void requestLoginPermission(PermissionUtility.IPermissionCallback2 callback)
	{
		requestPermissions(PermissionUtility.getLoginPermissions(), callback);
	}

	/** The callback hears only of a grant. */
	private void requestPermissions(String[] permissions, final PermissionUtility.IPermissionCallback callback)
	{
		requestPermissions(permissions, new PermissionUtility.IPermissionCallback2()
		{
			@Override
			public void onGranted()
			{
				// onDenied is left empty, so a denial reaches an IPermissionCallback as silence.
				callback.onGranted();
			}

			@Override
			public void onDenied()
			{
			}
		});
	}

	private void requestPermissions(String[] permissions, PermissionUtility.IPermissionCallback2 callback)
	{
		// Already granted: the callback runs at once, synchronously, and no request code is used.
		if (hasPermissionsGranted(permissions))
		{
			callback.onGranted();
			return;
		}
		// A fresh code per request keeps overlapping requests apart: the first gets the base
		// value, the next base + 1.
		int requestCode = mNextPermissionRequest++;
		mPermissionCallbacks.put(requestCode, callback);
		// Fragment.requestPermissions delivers the answer to onRequestPermissionsResult below with
		// this code.
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtility.IPermissionCallback2 callback = mPermissionCallbacks.get(requestCode);
		if (callback == null)
		{
			return;
		}
		// Removed before calling so each callback runs at most once.
		mPermissionCallbacks.remove(requestCode);
		// An empty grantResults counts as denied; otherwise every entry must be
		// PERMISSION_GRANTED, so one denial of three fails the request.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
			}
		}
		if (granted)
		{
			callback.onGranted();
		}
		else
		{
			callback.onDenied();
		}
	}
}
