/*
 * Extends a chat input box so that the editor can either send a new message or rewrite an existing
 * one. resetUnitReEditMessage stores the message being edited, shows the name layer and loads that
 * message's text into the editor. While a message is held, sendMessageInternal writes the editor
 * text into it and hands it to the fragment for confirmation instead of sending it.
 * onConfirmMessage then clears the editor and the name, hides the input and drops the held
 * message, so the next send is a plain send again.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.chat.ChatInputBox;
import com.velvivex.toddlercare.R;

public class VerifiedGChatInputBox extends ChatInputBox {
	LinearLayout mInputButtonLayer;
	LinearLayout mInputVerifiedLayer;
	TextView mTextVerified;
	VerifiedGChatData mCurrentMessage;

	public VerifiedGChatInputBox(VerifiedGChatFragment ref) {
		super(ref);
	}

	VerifiedGChatFragment getFragment() {
		return (VerifiedGChatFragment) getReference();
	}

	@Override
	public void onViewCreated(View view, boolean isFirstLoad, boolean isRestored) {
		super.onViewCreated(view, isFirstLoad, isRestored);

		mInputButtonLayer = (LinearLayout) view.findViewById(R.id.input_box_button_layer);
		mInputVerifiedLayer = (LinearLayout) view.findViewById(R.id.input_box_verified_layer);
		mTextVerified = (TextView) mInputVerifiedLayer.findViewById(R.id.tv_verified_name);
	}

	public void setVerifiedLayer() {
		mInputButtonLayer.setVisibility(View.INVISIBLE);
		mInputVerifiedLayer.setVisibility(View.INVISIBLE);
	}

	public void setButtonLayer() {
		mInputButtonLayer.setVisibility(View.VISIBLE);
		mInputVerifiedLayer.setVisibility(View.INVISIBLE);
	}

	@Override
	public void sendMessageInternal() {
		String str = mEditor.getText().toString();
		// Empty or whitespace-only input is ignored, so neither a new send nor an edit
		// confirmation happens.
		if (!TextUtils.isEmpty(str) && !isWhitespaceString(str)) {
			if (mCurrentMessage != null) {
				// The held message's content is overwritten before confirmation, so the fragment
				// receives the updated text.
				mCurrentMessage.mData.content = str;
				getFragment().confirmEditMessage(mCurrentMessage);
			} else {
				getReference().sendMessage(str);
			}		
		}
	}

	public void onSendMessageSuccess() {
		if (mEditor.getLineCount() > 1) {
			// do nothing
		}

		// clear input
		mEditor.setText("");
		
		getReference().clearText();
	}

	public void onConfirmMessage() {
		// Nothing happens unless an edit is in progress.
		if (mCurrentMessage != null) {
			onSendMessageSuccess();
			mTextVerified.setText("");
			getFragment().hideInput();
			mCurrentMessage = null;
		}
	}

	public void resetUnitReEditMessage(String name, VerifiedGChatData verifiedGChatData) {
		mCurrentMessage = verifiedGChatData;
		mTextVerified.setText(name);
		mInputVerifiedLayer.setVisibility(View.VISIBLE);
		mEditor.setText(verifiedGChatData.getContent());	
	}

	public void resetInputText(String content) {
		mEditor.setText(content);
	}
}
