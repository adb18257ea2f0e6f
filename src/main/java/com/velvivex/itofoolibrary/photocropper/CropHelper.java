/*
 * Builds the camera, picker and crop intents and routes their results. A single picked photo or a
 * capture goes on to cropping when params.crop is set; otherwise the URIs go straight to the
 * handler. params.uri carries the output file from building the intent to handling the result. It
 * is cleared once handed on, so the next capture gets a new file.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes photos with the camera (request 128), picks them from the gallery (127) and crops them
 * (129). Results come back through handleResult, which ignores other request codes.
 */
public class CropHelper
{
	public static final int REQUEST_PICK = 127;
	public static final int REQUEST_CAPTURE = 128;
	public static final int REQUEST_CROP = 129;

	/** The camera writes to params.uri, which is made here when it is unset. */
	public static Intent buildCaptureIntent(CropParams params)
	{
		// A uri that is already set is reused as the output.
		if (params.uri == null)
		{
			params.uri = CropFileProvider.newCaptureUri("photo_", ".jpg");
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		// ClipData plus the read and write flags grant the receiving app access to the content
		// URI.
		intent.setClipData(ClipData.newRawUri(null, params.uri));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** The system photo picker, for up to multipleLimited photos when several are allowed. */
	public static Intent buildImagePickerIntent(CropParams params)
	{
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		intent.setType("image/*");
		// Without allowMultiple, or with a limit of 1 or less, the max extra is left out and the
		// picker takes one image.
		if (params.allowMultiple && params.multipleLimited > 1)
		{
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, params.multipleLimited);
		}
		return intent;
	}

	/** The gallery, for before SDK 33: several images when limit is above 1. */
	public static void startImagePicker(Fragment fragment, int limit, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// limit only switches multiple selection on; the count itself is not enforced here.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
		fragment.startActivityForResult(intent, requestCode);
	}

	static Intent buildCropIntent(Uri source, CropParams params)
	{
		if (params.uri == null)
		{
			// After a capture, params.uri was cleared, so the crop writes to its own new file.
			params.uri = CropFileProvider.newCaptureUri("crop_", ".jpg");
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		// Aspect 1:1 gives a square crop, scaled to outputX by outputY (300 by 300 by default).
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", params.outputX);
		intent.putExtra("outputY", params.outputY);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		intent.setClipData(ClipData.newRawUri(null, params.uri));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data)
	{
		// A null handler or a foreign request code returns silently, so a fragment can pass every
		// result here.
		if (handler == null || (requestCode != REQUEST_PICK && requestCode != REQUEST_CAPTURE && requestCode != REQUEST_CROP))
		{
			return;
		}
		// Canceled is checked before OK; any other code counts as a failure.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			handler.onCropCancel();
			return;
		}
		if (resultCode != Activity.RESULT_OK)
		{
			handler.onCropFailed("result " + resultCode);
			return;
		}
		CropParams params = handler.getCropParams();
		if (requestCode == REQUEST_PICK)
		{
			Uri[] uris = pickedUris(data);
			// Examples: ClipData with two URIs gives two, which go to onPhotoCropped(Uri[]) even
			// when crop is on. A single URI with crop on starts cropping instead.
			if (uris.length == 0)
			{
				handler.onCropFailed("no image");
			}
			else if (params.crop && uris.length == 1)
			{
				handler.getCropContext().startActivityForResult(buildCropIntent(uris[0], params), REQUEST_CROP);
			}
			else
			{
				handler.onPhotoCropped(uris);
			}
		}
		else if (requestCode == REQUEST_CAPTURE && params.crop)
		{
			// The capture URI is taken out of params so that buildCropIntent makes a new output
			// file. The capture file itself is not deleted here.
			Uri captured = params.uri;
			params.uri = null;
			handler.getCropContext().startActivityForResult(buildCropIntent(captured, params), REQUEST_CROP);
		}
		else
		{
			// Reached both for a finished crop and for a capture without crop; in both cases the
			// photo is in params.uri.
			Uri result = params.uri;
			params.uri = null;
			handler.onPhotoCropped(result);
		}
	}

	static Uri[] pickedUris(Intent data)
	{
		// ClipData wins over getData when present, and items without a URI are skipped. A null
		// intent gives an empty array.
		ArrayList<Uri> uris = new ArrayList<>();
		if (data != null)
		{
			ClipData clip = data.getClipData();
			if (clip != null)
			{
				for (int i = 0; i < clip.getItemCount(); i++)
				{
					if (clip.getItemAt(i).getUri() != null)
					{
						uris.add(clip.getItemAt(i).getUri());
					}
				}
			}
			else if (data.getData() != null)
			{
				uris.add(data.getData());
			}
		}
		return uris.toArray(new Uri[0]);
	}

	/** Deletes the capture file behind uri, if this helper made it. */
	public static void clearCachedCropFile(Uri uri)
	{
		// captureFile returns null for foreign URIs, so picked gallery images are never deleted
		// here.
		File file = CropFileProvider.captureFile(uri);
		if (file != null && file.exists())
		{
			file.delete();
		}
	}
}
