/*
 * Groups the runtime permissions the app asks for by feature, choosing by SDK level where Android
 * 13 (SDK 33) changed them, and checks whether a whole set is already granted. The two callback
 * interfaces carry a request's outcome to the asker.
 */
package com.velvivex.itofoolibrary.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class PermissionUtility
{
	public interface IPermissionCallback
	{
		void onGranted();
	}

	/**
	 * Like IPermissionCallback, but also told when the user refuses.
	 */
	public interface IPermissionCallback2
	{
		void onGranted();

		void onDenied();
	}

	public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	public static final String[] BACKGROUND_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};

	public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

	/** Media on SDK 33 and later, the shared storage before. */
	public static String[] getExternalStoragePermissions()
	{
		if (Build.VERSION.SDK_INT >= 33)
		{
			return new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
		}
		return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	/** Camera plus storage: a capture writes its file to shared storage. */
	public static String[] getCapturePermissions()
	{
		String[] storage = getExternalStoragePermissions();
		// Camera comes first, then the storage entries in order, giving three entries on either
		// side of SDK 33.
		String[] all = new String[storage.length + 1];
		all[0] = Manifest.permission.CAMERA;
		System.arraycopy(storage, 0, all, 1, storage.length);
		return all;
	}

	/** Notifications are asked for at login on SDK 33 and later; before that nothing is needed. */
	public static String[] getLoginPermissions()
	{
		if (Build.VERSION.SDK_INT >= 33)
		{
			return new String[] {Manifest.permission.POST_NOTIFICATIONS};
		}
		return new String[0];
	}

	public static boolean hasPermissionsGranted(Context context, String[] permissions)
	{
		// Every permission must be granted; an empty array, such as getLoginPermissions gives
		// before SDK 33, counts as granted.
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}

	public static boolean canAccessLocation(FragmentActivity activity)
	{
		// Needs both fine and coarse location; a null activity counts as no access.
		return activity != null && hasPermissionsGranted(activity, LOCATION_PERMISSIONS);
	}
}
