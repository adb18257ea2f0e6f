/*
 * A fragment base that wires the photo menu to CropHelper. The menu starts the camera or a picker
 * for a result, onActivityResult hands every result to CropHelper.handleResult, and that calls the
 * subclass back through CropHandler. The params from getCropParams are read and changed along the
 * way: buildCaptureIntent stores the output uri in them and handleResult reads it back. The
 * subclass therefore has to return the same CropParams object on every call.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.PermissionUtility;

/**
 * A screen that adds photos: choosePhotoMenu offers the camera or the gallery, and the results
 * come back through the CropHandler methods.
 */
public abstract class BasePhotoCropFragment extends ZFragment implements CropHandler
{
	/**
	 * Tag of the menu dialog in the parent fragment manager; closeMenu finds the dialog by this
	 * tag.
	 */
	private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

	@Override
	public BaseFragment getCropContext()
	{
		// CropHelper starts the crop activity from this fragment, so the crop result also returns
		// to onActivityResult here.
		return this;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes pass through untouched, because handleResult ignores
		// them.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	/** Item 0 of R.array.menu_photo takes a photo, item 1 picks from the gallery. */
	protected void choosePhotoMenu()
	{
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener()
		{
			@Override
			public void onClickItem(DialogInterface dialog, int which)
			{
				if (which == 0)
				{
					hideSoftInput();
					requestCapturePermission(new PermissionUtility.IPermissionCallback()
					{
						@Override
						public void onGranted()
						{
							// buildCaptureIntent fills params.uri when it is unset, and
							// handleResult reads it back when the camera returns.
							startActivityForResult(CropHelper.buildCaptureIntent(getCropParams()), CropHelper.REQUEST_CAPTURE);
						}
					});
				}
				else if (which == 1)
				{
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
					{
						@Override
						public void onGranted()
						{
							// From SDK 33 the system photo picker is used. Earlier versions use
							// the GET_CONTENT gallery through startImagePicker. isMatisse records
							// which of the two ran.
							if (Build.VERSION.SDK_INT >= 33)
							{
								getCropParams().isMatisse = false;
								startActivityForResult(CropHelper.buildImagePickerIntent(getCropParams()), CropHelper.REQUEST_PICK);
							}
							else
							{
								getCropParams().isMatisse = true;
								CropHelper.startImagePicker(BasePhotoCropFragment.this, getCropParams().multipleLimited, CropHelper.REQUEST_PICK);
							}
						}
					});
				}
			}
		}).show(getParentFragmentManager(), CHOOSE_MENU_TAG);
	}

	/** Closes the photo menu if it is open. */
	protected void closeMenu()
	{
		Fragment menu = getParentFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
		// The lookup may find nothing or a fragment that is not a dialog, so only a dialog is
		// dismissed. dismissAllowingStateLoss also works after the state was saved.
		if (menu instanceof DialogFragment)
		{
			((DialogFragment) menu).dismissAllowingStateLoss();
		}
	}

	public void restoreCustomTitleBar()
	{
		getActionBarBaseActivity().restoreCustomTitleBar();
	}

	public void restoreBackButtonClickListener()
	{
		getActionBarBaseActivity().restoreBackButtonClickListener();
	}

	public void restoreCustomTitleClickListener()
	{
		getActionBarBaseActivity().restoreCustomTitleBarClickListener();
	}
}
