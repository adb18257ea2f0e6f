/*
 * Extends ChatFragment for a reviewer. A tap on a message whose "verified" is 1 asks for
 * confirmation and then sends VERIFYINTERLOCUTION with the message's id. On success the message's
 * own JSON gets verified 0 and the messages are refreshed, so that message no longer offers
 * approval. On failure a toast reports it.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

/**
 * A topic opened from the review list: as ChatFragment, and a tap on the topic or a reply that
 * waits for review lets the reviewer approve it (VERIFYINTERLOCUTION {"id"}).
 */
public class VerifiedChatFragment extends ChatFragment
{
	/**
	 * Fills the arguments under ChatFragment's keys, so this fragment gets the same arguments as a
	 * plain chat.
	 */
	public static VerifiedChatFragment newInstance(int babyId, int interlocutionId, boolean showInput)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putInt(ARG_INTERLOCUTION_ID, interlocutionId);
		args.putBoolean(ARG_SHOW_INPUT, showInput);
		VerifiedChatFragment fragment = new VerifiedChatFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected boolean onClickMessage(final JSONObject msg)
	{
		// Returns false for a null message or one not waiting for review, and true once the dialog
		// is shown.
		if (msg == null || msg.optInt("verified") != 1)
			return false;
		ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.topic_approve_confirm_topics, new ZDialogFragment.OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				approve(msg);
			}

			@Override
			public void doNegativeClick()
			{
			}
		}).show(getParentFragmentManager(), "topic_approve");
		return true;
	}

	private void approve(final JSONObject msg)
	{
		// Sends the message's "id". A message without one sends 0.
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.VERIFYINTERLOCUTION.getCommand(), SCRIPT,
				Network.createJSONObject("id", msg.optInt("id")), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if (rc == 0)
				{
					// Changed in the message object itself, so a later tap on the same message
					// returns false.
					Network.jsonObjectPut(msg, "verified", 0);
					refreshMessages();
				}
				else if (getActivity() != null)
				{
					Toast.makeText(getActivity(), R.string.operation_failure, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
