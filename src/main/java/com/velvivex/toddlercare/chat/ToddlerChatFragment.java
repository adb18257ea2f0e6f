/*
 * Hosts the chat screen and wires three collaborators together. ToddlerChatMessageData holds the
 * messages and reports to ToddlerChatMessageBox as its delegate, while ChatInputBox handles typing
 * and attachments. The data object is created with the fragment and outlives view recreation, so
 * onViewCreated tells both boxes whether data was already loaded and whether to load it. Its
 * observer is registered per view and unregistered in onDestroyView. Every send path checks the
 * Network login first and then hands off to the data object, and onDestroy tears all three down
 * and nulls them.
 */
package com.velvivex.toddlercare.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.chat.ChatIMEFragment;
import com.velvivex.itofoolibrary.chat.ChatInputBox;
import com.velvivex.itofoolibrary.chat.ChatInputManager;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.chat.IMEModel;
import com.velvivex.itofoolibrary.chat.ImeDetectLinearLayout;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

public class ToddlerChatFragment extends ChatIMEFragment {

	ToddlerChatMessageBox mMessageBox;
	ChatInputBox mInputBox;
	/**
	 * Created at construction and dropped only in onDestroy, so loaded messages survive when the
	 * view is destroyed and rebuilt.
	 */
	ToddlerChatMessageData mMsgData = new ToddlerChatMessageData();

	public static ToddlerChatFragment newInstance() {
		Bundle args = new Bundle();
		ToddlerChatFragment fragment = new ToddlerChatFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessageBox = new ToddlerChatMessageBox(this);
		mInputBox = new ChatInputBox(this);
		// The message box becomes the data's delegate before any view exists; onDestroy sets the
		// delegate back to null.
		mMsgData.setDelegate(mMessageBox);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.toddler_chat_fragment, null);
		((ImeDetectLinearLayout) v).setImeStateHost(this);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setCustomTitle(R.string.toddler_interlocution_title);

		// isLoaded is sampled before checkLoadData runs, so it reflects data kept from an earlier
		// view of this same fragment.
		boolean keepInstanceData = mMsgData.isLoaded();
		boolean needLoadData = mMsgData.checkLoadData();
		// Registered here and unregistered in onDestroyView, so each view lifetime holds one
		// registration.
		mMsgData.registerObserver();
		mMessageBox.onViewCreated(view, keepInstanceData, needLoadData);
		mInputBox.onViewCreated(view, keepInstanceData, needLoadData);

	}

	@Override
	public void onDestroyView() {
		mMessageBox.onDestroyView();
		mInputBox.onDestroyView();
		mMsgData.unRegisterObserver();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The delegate is cleared before the boxes are destroyed. After the fields are nulled, any
		// later send or ToddlerChatModel.getMsgData call finds null.
		mMsgData.clear();
		mMsgData.setDelegate(null);
		mMessageBox.onDestroy();
		mInputBox.onDestroy();
		mMsgData = null;
		mMessageBox = null;
		mInputBox = null;
		ChatMessageImageViewer.hideImageViewer(false);

		super.onDestroy();
	}

	@Override
	public void onPhotoCropped(final Uri uri) {
		if (uri == null)
			return;
		// The send is deferred through runOnResume, because a crop result can arrive before the
		// fragment is resumed.
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ChatInputManager maganer = mInputBox.getInputManager();
				maganer.showHideAdditional(false, true);
				sendImage(uri);
			}
		});
	}

	@Override
	public void onPhotoCropped(final Uri[] uris) {
		if (uris == null || uris.length == 0)
			return;
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				if (uris.length > getMaxPhotosCount()) {
					showAlertPhotosNumberLimited();
				}
				ChatInputManager maganer = mInputBox.getInputManager();
				maganer.showHideAdditional(false, true);
				// Each uri is sent separately in array order, and a false return from sendImage is
				// not checked.
				for (int i = 0; i < uris.length; ++i) {
					sendImage(uris[i]);
				}
			}
		});

	}

	@Override
	public boolean sendMessage(String text) {
		// Returns false without handing anything over when the user is not logged in; otherwise
		// the data object's own result decides.
		if (!Network.getInstance().isLoginOK())
			return false;
		if (!mMsgData.sendMessage(text))
			return false;
		return true;
	}

	@Override
	public boolean sendImage(Uri uri) {
		if (!Network.getInstance().isLoginOK())
			return false;
		// The Uri is passed in its string form. A null uri would throw here, which the single-uri
		// onPhotoCropped prevents by returning early.
		if (!mMsgData.sendImage(uri.toString()))
			return false;
		return true;
	}

	@Override
	public boolean sendImageUrl(String url) {
		if (!Network.getInstance().isLoginOK())
			return false;
		if (!mMsgData.sendImageUrl(url))
			return false;
		return true;
	}

	@Override
	public boolean sendEmojiUrl(String url) {
		// Emoji go through the image-url path, so they share its login check.
		return sendImageUrl(url);
	}

	@Override
	public void clearText() {
	}

	@Override
	public void onImeStateChanged(boolean isImeShown) {
		mMessageBox.onImeStateChanged(isImeShown);
	}

	/**
	 * Base for helper models bound to this fragment. getMsgData reads the package-visible field
	 * through the reference and so returns null after onDestroy.
	 */
	static abstract class ToddlerChatModel extends IMEModel<ToddlerChatFragment> {

		public ToddlerChatModel(ToddlerChatFragment reference) {
			super(reference);
		}

		ToddlerChatMessageData getMsgData() {
			return getReference().mMsgData;
		}

	}
}
