/*
 * Wires the chat input views to their fragment. onViewCreated finds the field, the send, more and
 * photo buttons, and builds a ChatInputManager over the additional panel. Send goes through
 * sendMessageInternal, more toggles the panel, and focus on the field closes the panel. The
 * fragment is reached through IMEModel's weak reference, so calls check it for null.
 */
package com.velvivex.itofoolibrary.chat;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvivex.itofoolibrary.R;

/**
 * The input of a chat screen (layout chat_input_box_chat, included by the screen's layout): a
 * text field, a send button and a photo panel. Send hands the text to the fragment's sendMessage
 * and empties the field when the fragment took it.
 */
public class ChatInputBox extends IMEModel<ChatIMEFragment>
{
	protected EditText mEditor;
	protected Button mSendButton;
	protected View mInputView;
	protected ChatInputManager mInputManager;

	public ChatInputBox(ChatIMEFragment reference)
	{
		super(reference);
	}

	@Override
	public void onViewCreated(View view, boolean useCache, boolean initAfterDataLoad)
	{
		mInputView = view.findViewById(R.id.chat_input_box);
		mEditor = (EditText) view.findViewById(R.id.chat_input_editor);
		mSendButton = (Button) view.findViewById(R.id.chat_input_send);
		// The layout must contain all these ids; findViewById returns null for a missing one, and
		// the listener calls below then throw.
		mInputManager = new ChatInputManager(getReference(), view.findViewById(R.id.chat_input_additional));

		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMessageInternal();
			}
		});
		view.findViewById(R.id.chat_input_more).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Here hideIme is true, so the keyboard goes away whether the panel opens or
				// closes.
				mInputManager.showHideAdditional(!mInputManager.isAdditionalShown(), true);
			}
		});
		view.findViewById(R.id.chat_input_photo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChatIMEFragment fragment = getReference();
				if (fragment != null)
					fragment.choosePhoto();
			}
		});
		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// With hideIme false, the panel closes but the keyboard is left free to come up
				// for the focused field.
				if (hasFocus)
					mInputManager.showHideAdditional(false, false);
			}
		});
	}

	/** Sends the typed text; blank text is not sent and stays in the field. */
	public void sendMessageInternal()
	{
		String text = mEditor.getText().toString();
		if (TextUtils.isEmpty(text) || isWhitespaceString(text))
			return;

		ChatIMEFragment fragment = getReference();
		// The field is emptied only when sendMessage returns true; a refused send, or one with the
		// fragment gone, keeps the text.
		if (fragment != null && fragment.sendMessage(text))
		{
			mEditor.setText("");
			fragment.clearText();
		}
	}

	public boolean isWhitespaceString(String text)
	{
		// An empty string returns true, as does a text of only spaces and newlines.
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isWhitespace(text.charAt(i)))
				return false;
		}
		return true;
	}

	public ChatInputManager getInputManager()
	{
		return mInputManager;
	}

	public View getInputView()
	{
		return mInputView;
	}

	public Button getSendButton()
	{
		return mSendButton;
	}

	@Override
	public void onDestroyView()
	{
		// The view fields are dropped here, while the input manager is kept until onDestroy.
		mSendButton.setOnClickListener(null);
		mEditor = null;
		mSendButton = null;
		mInputView = null;
	}

	@Override
	public void onDestroy()
	{
		mInputManager = null;
	}
}
