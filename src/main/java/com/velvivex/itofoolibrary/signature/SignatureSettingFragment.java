/*
 * When the view is created, the screen registers as a UserInfoList delegate, shows the signature
 * already held and asks the server for this user's info. Each update for this user redraws the
 * image or the empty text. The sign button opens SignatureActivity with the current signature's
 * cached image, if any. Its result goes to saveSignature, and a successful reply triggers a new
 * query whose update refreshes the screen. onDestroyView drops the delegate and the views, so
 * later updates do nothing.
 */
package com.velvivex.itofoolibrary.signature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's own signature, kept on the server (UserInfo.signature) so that the signing screens
 * can start from it. "Sign" opens the signing pad; the drawn signature is sent with EDITUSER (file
 * part "signature"), an emptied one as {"signature": ""}.
 */
public class SignatureSettingFragment extends ZFragment implements UserInfoList.IUserInfoListDelegate
{
	private static final String TAG_PROGRESS = "signature_setting";

	/**
	 * Null outside the view's lifetime; showSignature checks it before touching either view.
	 */
	private WebImageView mSignatureView;
	private TextView mEmptyView;

	public static SignatureSettingFragment newInstance()
	{
		return new SignatureSettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.signature_setting_topics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.setting_signature);
		mSignatureView = view.findViewById(R.id.signature_image);
		mEmptyView = view.findViewById(R.id.signature_empty);
		view.findViewById(R.id.signature_sign).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String current = getSignature();
				// The cached file of the signature's formatted URL is the pad's starting image;
				// with no signature, or nothing cached, the pad gets null.
				File cached = TextUtils.isEmpty(current) ? null : mSignatureView.getCacheFile(BabyUtility.formatPhotoUrl(current));
				SignatureActivity.startForResult(SignatureSettingFragment.this,
						cached == null ? null : Uri.fromFile(cached), true);
			}
		});
		// The delegate is added before the query, so the reply's update reaches this screen.
		UserInfoList.getInstance().addDelegate(this);
		showSignature();
		UserInfoList.queryUserInfo(Network.getInstance().getUserId());
	}

	@Override
	public void onDestroyView()
	{
		// Removing the delegate pairs with the add in onViewCreated; without it the list would
		// keep calling a screen that has no views.
		UserInfoList.getInstance().delDelegate(this);
		mSignatureView = null;
		mEmptyView = null;
		super.onDestroyView();
	}

	private static String getSignature()
	{
		UserInfo info = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
		return (info != null) ? info.signature : null;
	}

	private void showSignature()
	{
		if (mSignatureView == null)
			return;
		String signature = getSignature();
		boolean has = !TextUtils.isEmpty(signature);
		mSignatureView.setVisibility(has ? View.VISIBLE : View.GONE);
		mEmptyView.setVisibility(has ? View.GONE : View.VISIBLE);
		if (has)
			mSignatureView.setImageURL(BabyUtility.formatPhotoUrl(signature), 0, 0);
	}

	@Override
	public void onUserInfoChanged(UserInfo info)
	{
		// Updates for other users are ignored.
		if (info != null && info.userId == Network.getInstance().getUserId())
			showSignature();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The activity returns its data as a bundle under "args"; a cancel or a missing bundle
		// saves nothing.
		Bundle result = (data != null) ? data.getBundleExtra("args") : null;
		if (resultCode != Activity.RESULT_OK || result == null)
			return;
		// A null "signature" Uri is sent as an empty signature.
		saveSignature((Uri) result.getParcelable("signature"));
	}

	private void saveSignature(Uri signature)
	{
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("request", ItofooProtocol.RequestCommand.EDITUSER.getCommand());
		if (signature == null)
		{
			form.put("parameters", Network.createJSONObject("signature", ""));
		}
		else
		{
			// The parameters stay empty here, and the drawn image goes as a PNG file part named
			// "signature", built from the pad's Uri.
			form.put("parameters", new JSONObject());
			form.put("signature", new Network.FormPhotoObject(signature.toString())
			{
				@Override
				public String getName()
				{
					return "signature";
				}

				@Override
				public String getFileName()
				{
					return "signature.png";
				}

				@Override
				public String getMimeType()
				{
					return Mime.MIME_IMAGE_PNG.getMimeType();
				}
			});
		}
		ZDialogFragment.ZProgressDialogFragment.showProgress(getParentFragmentManager(), TAG_PROGRESS, false);
		Network.getInstance().submitFormData("kidsrun/service", form, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject json, final int rc)
			{
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getParentFragmentManager(), TAG_PROGRESS);
						// On success the user info is queried again, and its update calls
						// showSignature with the new signature; a non-zero code shows a failure
						// toast and leaves the screen as it was.
						if (rc == 0)
							UserInfoList.queryUserInfo(Network.getInstance().getUserId());
						else
							Toast.makeText(getActivity(), R.string.operation_failure, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
