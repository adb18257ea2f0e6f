/*
 * Starts the signature screen for a result. The static starters put
 * SignatureFragment.createArguments into the "args" extra and call startActivityForResult on the
 * calling fragment. getFragmentClassName tells BaseReflectActivity which fragment to host.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.BaseReflectActivity;

/**
 * Hosts SignatureFragment. The result comes back to the starting fragment's onActivityResult as
 * request REQUEST_SIGN, with the extra "args" holding "signature" (the drawn image's Uri) and the
 * "note" it was started with.
 */
public class SignatureActivity extends BaseReflectActivity {
	/**
	 * The request code the calling fragment has to match in onActivityResult.
	 */
	private static final int REQUEST_SIGN = 4001;

	/**
	 * uri is an earlier signature to start from (null for a blank pad). With clearable the signer
	 * may also hand back no signature at all (a null "signature").
	 */
	public static void startForResult(Fragment fragment, Uri uri, boolean clearable) {
		// Passes no note and keeps the title bar (not full screen).
		startForResultWithUri(fragment, uri, null, false, clearable);
	}

	/** As startForResult; note comes back unchanged, fullScreen hides the title bar. */
	public static void startForResultWithUri(Fragment fragment, Uri uri, String note, boolean fullScreen, boolean clearable) {
		Intent intent = new Intent(fragment.requireActivity(), SignatureActivity.class);
		intent.putExtra("args", SignatureFragment.createArguments(uri, note, clearable));
		// BaseReflectActivity's full-screen switch.
		intent.putExtra("reflect_gallery", fullScreen);
		// Started through the fragment, not its activity, so the fragment's own onActivityResult
		// receives the result.
		fragment.startActivityForResult(intent, REQUEST_SIGN);
	}

	@Override
	protected String getFragmentClassName() {
		return SignatureFragment.class.getName();
	}
}
