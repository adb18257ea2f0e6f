/*
 * Loads the topic with QUERYINTERLOCUTIONV2 by id, stores it and marks it read through
 * Interlocution, then loads its replies with a second query by "replyto". The topic fills the
 * list's header. The replies, as ReplyItem rows, fill a ZListView over mReplies that scrolls to
 * the end after each load or sent reply. Every send goes through the login and permission check,
 * posts ADDINTERLOCUTION (a form with "file1" for a photo) and shares mOnReplied, which appends
 * the returned reply. Network answers may come after the view is gone, so view work checks for
 * null views first.
 */
package com.velvivex.itofoolibrary.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One topic about a child ("babyId", "interlocutionId"): the topic, its replies oldest first and
 * the input to reply (QUERYINTERLOCUTIONV2 {"ids"} and {"replyto"}, ADDINTERLOCUTION,
 * DELINTERLOCUTION at interlocution/service). Opening it marks the topic read. Only staff allowed
 * to reply (EventOperation.checkInterlocutionReply) get the input; a reply may be deleted where
 * the app's rules (IStrategy.canDelReplyInterlocution) allow.
 */
public class ChatFragment extends ChatIMEFragment
{
	public static final String ARG_BABY_ID = "babyId";
	public static final String ARG_INTERLOCUTION_ID = "interlocutionId";
	public static final String ARG_SHOW_INPUT = "showInput";
	protected static final String SCRIPT = "interlocution/service";
	private static final String TAG_NO_PERMISSION = "dlg_no_permission";
	/**
	 * contenttype value for a message whose content is an image URL; any other value is shown as
	 * text.
	 */
	private static final int CONTENT_TYPE_IMAGE = 1;

	private int mBabyId;
	private int mTopicId;
	/**
	 * The topic's JSON from the last query; null until the first one answers.
	 */
	private JSONObject mTopic;
	/**
	 * Replies in the order the server sends them, plus those sent from here; kept across view
	 * recreation.
	 */
	private final ArrayList<ReplyItem> mReplies = new ArrayList<ReplyItem>();
	/**
	 * Made in onCreate and told of view and fragment destruction separately, so it outlives a
	 * rebuilt view.
	 */
	private ChatInputBox mInputBox;
	private ZListView mZListView;
	private ListView mListView;
	private View mHeader;

	/** showInput: the keyboard opens on the reply input at once. */
	public static ChatFragment newInstance(int babyId, int interlocutionId, boolean showInput)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putInt(ARG_INTERLOCUTION_ID, interlocutionId);
		args.putBoolean(ARG_SHOW_INPUT, showInput);
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		mBabyId = args.getInt(ARG_BABY_ID);
		mTopicId = args.getInt(ARG_INTERLOCUTION_ID);
		mInputBox = new ChatInputBox(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.topic_chat_fragment_topics, container, false);
		((ImeDetectLinearLayout) view).setImeStateHost(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		restoreBarRight();
		BabyList babies = BabyList.getInstance();
		// Without the child's record, the generic chat title is shown.
		BabyInformation baby = (babies != null) ? babies.getBabyById(mBabyId) : null;
		if (baby != null)
			setCustomTitle(baby.getTitle(getActivity()));
		else
			setCustomTitle(R.string.interlocution_chat);

		mListView = view.findViewById(R.id.topic_chat_list);
		mHeader = LayoutInflater.from(view.getContext()).inflate(R.layout.topic_chat_header_topics, mListView, false);
		// The header holds the topic and cannot be selected.
		mListView.addHeaderView(mHeader, null, false);
		mZListView = new ZListView(mListView, mReplies, 1);
		// mTopic is null on a first start and already set when the view is rebuilt after a load.
		mInputBox.onViewCreated(view, mTopic != null, true);
		// Staff without reply permission get no input at all; otherwise showInput opens the
		// keyboard.
		if (!EventOperation.checkInterlocutionReply())
			mInputBox.getInputView().setVisibility(View.GONE);
		else if (requireArguments().getBoolean(ARG_SHOW_INPUT))
			showSoftInput(mInputBox.mEditor);
		// Fills the header at once when a topic is already loaded from a previous view; otherwise
		// the query below does it.
		fillHeader();
		queryInterlocution();
	}

	@Override
	public void onDestroyView()
	{
		mInputBox.onDestroyView();
		mZListView = null;
		mListView = null;
		mHeader = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		mInputBox.onDestroy();
		ChatMessageImageViewer.hideImageViewer(false);
		super.onDestroy();
	}

	/** Reads the topic and its replies again (a push told of a new reply). */
	public void queryInterlocution()
	{
		JSONObject params = new JSONObject();
		// Asks for exactly this topic: {"ids":[topicId]}.
		Network.jsonObjectPut(params, "ids", new JSONArray().put(mTopicId));
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), SCRIPT, params,
				new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				JSONArray messages = Network.parseJSONArrayValue(result, "message");
				// On a failure or an empty answer, the header and replies stay as they were.
				if (rc != 0 || messages == null || messages.length() == 0)
					return;
				// The first message is taken as the topic.
				mTopic = messages.optJSONObject(0);
				InterlocutionMsg topic = Interlocution.JSONObjToInterlocution(mTopic);
				// Refreshes the shared topic list; the topic is marked read there only when it is
				// not read yet.
				Interlocution.getInstance().updateTopic(topic);
				if (!topic.isRead())
					Interlocution.getInstance().setTopicRead(topic);
				fillHeader();
				// Replies are queried only after the topic arrives, so a failed topic query leaves
				// them unloaded.
				queryReplies();
			}
		});
	}

	private void queryReplies()
	{
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), SCRIPT,
				Network.createJSONObject("replyto", mTopicId), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if (rc != 0)
					return;
				// The list is replaced, not merged, so replies deleted elsewhere disappear.
				mReplies.clear();
				JSONArray messages = Network.parseJSONArrayValue(result, "message");
				for (int i = 0; messages != null && i < messages.length(); i++)
					mReplies.add(new ReplyItem(messages.optJSONObject(i)));
				// Each load ends scrolled to the newest reply.
				refreshList(true);
			}
		});
	}

	private void refreshList(boolean toEnd)
	{
		// With the view destroyed, only the data changes, and the next view shows it.
		if (mZListView == null)
			return;
		mZListView.notifyDataSetChanged();
		if (toEnd)
			mListView.setSelection(mListView.getCount() - 1);
	}

	private void fillHeader()
	{
		// Needs both a view and a loaded topic.
		if (mHeader == null || mTopic == null)
			return;
		((TextView) mHeader.findViewById(R.id.topic_chat_author)).setText(mTopic.optString("nickname"));
		((TextView) mHeader.findViewById(R.id.topic_chat_time)).setText(InterlocutionMsg.formatDateTimeString(
				BabyEvent.parseDateTimeValue(mTopic.opt("createtime")), mHeader.getContext()));
		showContent(mTopic, (TextView) mHeader.findViewById(R.id.topic_chat_content),
				(WebImageView) mHeader.findViewById(R.id.topic_chat_image));
		mHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickMessage(mTopic);
			}
		});
	}

	/** A tap on the topic or a reply; true when it was handled. */
	protected boolean onClickMessage(JSONObject msg)
	{
		// Does nothing here; subclasses override it to react to a tap.
		return false;
	}

	/** The topic and its replies as they are shown now. */
	protected void refreshMessages()
	{
		fillHeader();
		// Redraws both parts without scrolling.
		refreshList(false);
	}

	private static void showContent(JSONObject msg, TextView text, WebImageView image)
	{
		View row = (View) text.getParent();
		// The pending marker shows when "verified" is 1; row is the text's parent, which must hold
		// topic_pending.
		row.findViewById(R.id.topic_pending).setVisibility(msg.optInt("verified") == 1 ? View.VISIBLE : View.GONE);
		boolean isImage = msg.optInt("contenttype") == CONTENT_TYPE_IMAGE;
		text.setVisibility(isImage ? View.GONE : View.VISIBLE);
		image.setVisibility(isImage ? View.VISIBLE : View.GONE);
		// Image content goes through BabyUtility.formatPhotoUrl before loading; text content is
		// shown as it is.
		if (isImage)
			image.setImageURL(BabyUtility.formatPhotoUrl(msg.optString("content")), 0, 0);
		else
			text.setText(msg.optString("content"));
	}

	/** Staff without the permission to reply are told so, and nothing is sent. */
	private boolean checkReply()
	{
		if (EventOperation.checkInterlocutionReply())
			return true;
		// Shown in the parent fragment manager under TAG_NO_PERMISSION, the same alert as for a
		// refused reply.
		ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden)
				.show(getParentFragmentManager(), TAG_NO_PERMISSION);
		return false;
	}

	private JSONObject replyParams()
	{
		// The fields common to every reply: the child and the topic it answers.
		JSONObject params = new JSONObject();
		Network.jsonObjectPut(params, "babyid", mBabyId);
		Network.jsonObjectPut(params, "replyto", mTopicId);
		return params;
	}

	/**
	 * Shared by the text, photo, image URL and emoji sends, and run for each of those requests'
	 * answers.
	 */
	private final Network.OnOpResult mOnReplied = new Network.OnOpResult()
	{
		@Override
		public void onOpResult(long requestId, String command, final JSONObject result, final int rc)
		{
			runOnResume(new BaseFragment.DoItOnResume()
			{
				@Override
				public void doIt()
				{
					JSONObject reply = Network.parseJSONObjectValue(result, "message");
					// The new reply comes back as "message" and is appended and scrolled to.
					if (rc == 0 && reply != null)
					{
						mReplies.add(new ReplyItem(reply));
						refreshList(true);
					}
					else if (rc == 1093)
					{
						ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden)
								.show(getParentFragmentManager(), TAG_NO_PERMISSION);
					}
					else
					{
						Toast.makeText(getActivity(), R.string.topic_reply_failed_topics, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	@Override
	public boolean sendMessage(String text)
	{
		// False when logged out or not allowed; nothing is sent then.
		if (!Network.getInstance().isLoginOK() || !checkReply())
			return false;
		JSONObject params = replyParams();
		Network.jsonObjectPut(params, "content", text);
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDINTERLOCUTION.getCommand(), SCRIPT, params, mOnReplied);
		// True once the request is queued; the server's answer comes later to mOnReplied.
		return true;
	}

	@Override
	public boolean sendImage(Uri uri)
	{
		if (!Network.getInstance().isLoginOK() || !checkReply())
			return false;
		// A multipart form with the command, the reply fields and the photo under the part name
		// "file1", sent as reply.jpg with the JPEG type.
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("request", ItofooProtocol.RequestCommand.ADDINTERLOCUTION.getCommand());
		form.put("parameters", replyParams());
		form.put("file1", new Network.FormPhotoObject(uri.toString())
		{
			@Override
			public String getName()
			{
				return "file1";
			}

			@Override
			public String getFileName()
			{
				return "reply.jpg";
			}

			@Override
			public String getMimeType()
			{
				return Mime.MIME_IMAGE_JPEG.getMimeType();
			}
		});
		Network.getInstance().submitFormData(SCRIPT, form, mOnReplied);
		return true;
	}

	@Override
	public boolean sendImageUrl(String url)
	{
		if (!Network.getInstance().isLoginOK() || !checkReply())
			return false;
		JSONObject params = replyParams();
		Network.jsonObjectPut(params, "content", url);
		// contenttype 1 makes showContent load the URL as an image.
		Network.jsonObjectPut(params, "contenttype", CONTENT_TYPE_IMAGE);
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDINTERLOCUTION.getCommand(), SCRIPT, params, mOnReplied);
		return true;
	}

	@Override
	public boolean sendEmojiUrl(String url)
	{
		// An emoji is sent as an image URL.
		return sendImageUrl(url);
	}

	@Override
	public void clearText()
	{
		mInputBox.getInputManager().showHideAdditional(false, false);
	}

	@Override
	public void onImeStateChanged(boolean isImeShown)
	{
		// When the keyboard opens, the list scrolls to the last reply so it stays visible.
		if (isImeShown)
			refreshList(true);
	}

	@Override
	public void onPhotoCropped(Uri uri)
	{
		// A single cropped photo takes the same path as several.
		if (uri != null)
			sendPhotosOnResume(mInputBox, new Uri[]{uri});
	}

	@Override
	public void onPhotoCropped(Uri[] uris)
	{
		if (uris != null && uris.length > 0)
			sendPhotosOnResume(mInputBox, uris);
	}

	private void deleteReply(final ReplyItem item)
	{
		// The reply is deleted only after the user confirms.
		ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.topic_delete_reply_confirm_topics, new ZDialogFragment.OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELINTERLOCUTION.getCommand(), SCRIPT,
						Network.createJSONObject("id", item.mJson.optInt("id")), new Network.OnOpResult()
				{
					@Override
					public void onOpResult(long requestId, String command, JSONObject result, int rc)
					{
						if (rc == 0)
						{
							// Removed from the list by identity, without scrolling.
							mReplies.remove(item);
							refreshList(false);
						}
						else if (getActivity() != null)
						{
							Toast.makeText(getActivity(), R.string.chat_delete_msg_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void doNegativeClick()
			{
			}
		}).show(getParentFragmentManager(), "topic_delete_reply");
	}

	/** A reply: who wrote it, when, and its text or photo. */
	class ReplyItem extends ZListView.ZListItem
	{
		/**
		 * The reply's JSON as received; its "id" is used to delete it.
		 */
		final JSONObject mJson;

		ReplyItem(JSONObject json)
		{
			mJson = json;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			return inflater.inflate(R.layout.topic_reply_item_topics, null);
		}

		@Override
		public void refillView(View view)
		{
			((TextView) view.findViewById(R.id.topic_reply_author)).setText(mJson.optString("nickname"));
			((TextView) view.findViewById(R.id.topic_reply_time)).setText(InterlocutionMsg.formatDateTimeString(
					BabyEvent.parseDateTimeValue(mJson.opt("createtime")), view.getContext()));
			showContent(mJson, (TextView) view.findViewById(R.id.topic_reply_content),
					(WebImageView) view.findViewById(R.id.topic_reply_image));
		}

		@Override
		public void onClick()
		{
			onClickMessage(mJson);
		}

		@Override
		public boolean onLongClick()
		{
			// Only the author id and identity are filled; the app's IStrategy decides on these.
			ReplyInterlocution reply = new ReplyInterlocution();
			reply.user = mJson.optInt("userid");
			reply.identity = mJson.optInt("identity");
			if (!BaseApplication.sharedApplication().getStrategy().canDelReplyInterlocution(reply))
				return false;
			deleteReply(this);
			return true;
		}
	}
}
