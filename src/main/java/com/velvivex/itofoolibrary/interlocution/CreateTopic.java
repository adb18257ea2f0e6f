/*
 * Lets the user write a new topic about one child and posts it. send checks the reply permission,
 * trims the text and posts it while a progress dialog is shown, and the reply is handled inside
 * runOnResume. On success the topic is stored in Interlocution and then either opens in a
 * ChatFragment or this screen closes. On failure the send button comes back and a toast explains
 * why.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

/**
 * Starts a topic about a child: the text is sent with ADDINTERLOCUTION {"babyid", "content"} and
 * the topic joins the user's topics. With openTopic the new topic opens in this screen's place,
 * otherwise the screen closes.
 */
public class CreateTopic extends ZFragment
{
	private static final String ARG_BABY_ID = "babyId";
	private static final String ARG_OPEN_TOPIC = "openTopic";
	private static final String TAG_PROGRESS = "create_topic";

	/**
	 * The child the topic is about, read from the arguments in onCreate and also used for the
	 * title.
	 */
	private int mBabyId;
	private EditText mEditor;

	public static CreateTopic newInstance(int babyId, boolean openTopic)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putBoolean(ARG_OPEN_TOPIC, openTopic);
		CreateTopic fragment = new CreateTopic();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requireArguments throws if the fragment was made without newInstance's arguments.
		mBabyId = requireArguments().getInt(ARG_BABY_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.create_topic_topics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		BabyList babies = BabyList.getInstance();
		BabyInformation baby = (babies != null) ? babies.getBabyById(mBabyId) : null;
		// With no baby list or an unknown id, the title stays unset.
		if (baby != null)
			setCustomTitle(baby.getTitle(getActivity()));
		mEditor = view.findViewById(R.id.topic_create_editor);
		setRightTextButton(R.string.chat_input_send_chat, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		mEditor = null;
		super.onDestroyView();
	}

	private void send()
	{
		// Without reply permission only an alert shows, and no request is made.
		if (!EventOperation.checkInterlocutionReply())
		{
			ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden)
					.show(getParentFragmentManager(), "dlg_no_permission");
			return;
		}
		String text = mEditor.getText().toString().trim();
		// Blank or whitespace-only text does nothing, not even a message.
		if (TextUtils.isEmpty(text))
			return;
		hideSoftInput();
		// The send button is disabled and a progress dialog shown so the topic cannot be posted
		// twice; both are undone only in the reply handler.
		enableRightTextButton(false);
		ZDialogFragment.ZProgressDialogFragment.showProgress(getParentFragmentManager(), TAG_PROGRESS, false);
		JSONObject params = new JSONObject();
		Network.jsonObjectPut(params, "babyid", mBabyId);
		Network.jsonObjectPut(params, "content", text);
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDINTERLOCUTION.getCommand(), TopicListFragment.SCRIPT, params,
				new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, final JSONObject result, final int rc)
			{
				// All reply handling, including hiding the progress dialog, runs through
				// runOnResume.
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getParentFragmentManager(), TAG_PROGRESS);
						// The topic is parsed before rc is checked; an error reply, or one without
						// a parsable message, counts as a failure.
						InterlocutionMsg topic = Interlocution.JSONObjToInterlocution(Network.parseJSONObjectValue(result, "message"));
						if (rc != 0 || topic == null)
						{
							enableRightTextButton(true);
							// rc 1093 gets the no-permission text; any other failure gets the
							// generic one.
							Toast.makeText(getActivity(), rc == 1093 ? R.string.keeper_permission_interlocution_forbidden
									: R.string.topic_create_failed_topics, Toast.LENGTH_SHORT).show();
							return;
						}
						// The new topic goes into the shared topic store first, whichever way the
						// screen then goes.
						Interlocution.getInstance().updateTopic(topic);
						if (requireArguments().getBoolean(ARG_OPEN_TOPIC))
							replaceZFragment(ChatFragment.newInstance(mBabyId, topic.getId(), false));
						else
							popSelfFragment();
					}
				});
			}
		});
	}
}
