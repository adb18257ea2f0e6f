/*
 * Runs one group's chat screen around mMessages, the list that a ListView adapter draws.
 * queryMessages fetches pages from the gateway and merges them without duplicate ids. The send
 * paths add a local message at once and hand it to GroupList, and GroupList delegate callbacks add
 * incoming messages, refresh the group JSON, and close the screen when the group closes. After
 * each change the list is sorted with local messages last, then redrawn. Delegates are registered
 * in onCreate and removed in onDestroy, so callbacks can arrive while no view exists.
 */
package com.velvivex.itofoolibrary.im.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatInputBox;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.chat.ImeDetectLinearLayout;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMMessage;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat of an IM group: the latest messages of the gateway (GET /im/group/{group}/messagev3/),
 * older ones when the list is scrolled to its top, new ones as GroupList delivers them. What is
 * sent shows at once and gets its id when the gateway stored it. A long press offers copy, and
 * forward where the subclass allows it.
 */
public class GroupChatFragment extends BaseChatFragment implements GroupList.IGroupMessageDelegate,
		GroupList.IGroupListDelegate, GroupList.IGroupCloseDelegate
{
	private static final int PAGE_SIZE = 20;
	private static final String TAG_MENU = "group_chat_message_menu";

	protected final ArrayList<ChatMessage> mMessages = new ArrayList<ChatMessage>();
	protected ChatInputBox mInputBox;
	protected ListView mListView;
	private MessageAdapter mAdapter;
	/**
	 * Set while an older-page query is in flight, so the scroll listener does not start a second
	 * one.
	 */
	private boolean mLoadingOlder = false;
	/**
	 * Cleared once an older-page query returns nothing new, which stops loading at the top for
	 * good.
	 */
	private boolean mHasOlder = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Made once per fragment; its view hooks are attached in onViewCreated and released in
		// onDestroyView.
		mInputBox = new ChatInputBox(this);
		// Stays registered until onDestroy, so messages arriving while the view is gone still land
		// in mMessages.
		GroupList.sInstance.addDelegate(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast requires the layout's root to be an ImeDetectLinearLayout.
		ImeDetectLinearLayout v = (ImeDetectLinearLayout) inflater.inflate(R.layout.group_chat_fragment_chat, null);
		v.setImeStateHost(this);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(getJsonGroupWithExtra() != null ? getJsonGroupWithExtra().optString("name") : "");

		mListView = (ListView) view.findViewById(R.id.group_chat_list_chat);
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Positions equal mMessages indices, because the adapter serves that list
				// directly.
				showMessageMenu(mMessages.get(position));
				return true;
			}
		});
		mListView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(android.widget.AbsListView v, int scrollState)
			{
			}

			@Override
			public void onScroll(android.widget.AbsListView v, int first, int visible, int total)
			{
				// Reaching the top row loads an older page, unless one is already loading or the
				// last one came back empty; total > 0 keeps an empty list from triggering it.
				if (first == 0 && total > 0 && mHasOlder && !mLoadingOlder)
					queryMessages(true);
			}
		});
		mInputBox.onViewCreated(view, !mMessages.isEmpty(), !mMessages.isEmpty());

		// A first view loads the latest page; a recreated view keeps the messages already held.
		if (mMessages.isEmpty())
			queryMessages(false);
		// Opening the chat clears the group's pending push news and marks the group read.
		GroupList.sInstance.clearGroupPushMsg(getGroupId());
		GroupList.sInstance.setGroupRead(getGroupId());
	}

	@Override
	public void onDestroyView()
	{
		mInputBox.onDestroyView();
		mListView = null;
		mAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		GroupList.sInstance.delDelegate(this);
		mInputBox.onDestroy();
		ChatMessageImageViewer.hideImageViewer(false);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed()
	{
		// Back first closes an open image viewer, then goes to the input manager; false means
		// nothing here used it.
		if (ChatMessageImageViewer.isShowing())
		{
			ChatMessageImageViewer.hideImageViewer(true);
			return true;
		}
		return mInputBox.getInputManager() != null && mInputBox.getInputManager().onBackPressed();
	}

	/** The messages before the oldest one shown (older true), else the latest. */
	protected void queryMessages(final boolean older)
	{
		List<Pair<String, Object>> query = new ArrayList<Pair<String, Object>>();
		query.add(new Pair<String, Object>("maxcount", String.valueOf(PAGE_SIZE)));
		query.add(new Pair<String, Object>("excludedel", 0));
		// before is the oldest held message's time in seconds, e.g. 12345500 ms becomes 12345.5;
		// with no messages held, an older query fetches the latest page instead.
		if (older && !mMessages.isEmpty())
			query.add(new Pair<String, Object>("before", mMessages.get(0).time.getTimeInMillis() / 1000.0));
		mLoadingOlder = older;
		String url = Network.getInstance().getDomainSSLGateway() + "/im/group/" + getGroupId() + "/messagev3/";
		Network.getInstance().jsonMethodGet(url, query, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// Cleared before the error check, so a failed page does not block further loading.
				mLoadingOlder = false;
				if (error != 0)
					return;
				// The reply may be a bare array, or an object whose message key holds the array.
				JSONArray array = Network.parseJSONArray(json);
				if (array == null)
					array = Network.parseJSONArrayValue(Network.parseJSONObject(json), "message");
				ArrayList<ChatMessage> page = new ArrayList<ChatMessage>();
				for (int i = 0; array != null && i < array.length(); i++)
				{
					JSONObject item = array.optJSONObject(i);
					// Ids already held are skipped, so overlapping pages and messages already
					// delivered by GroupList do not show twice.
					if (item != null && findMessage(item.optString("id")) == null)
						page.add(ChatMessage.msgFromQuery(IMMessage.parseMessage(item)));
				}
				if (older && page.isEmpty())
					mHasOlder = false;
				mMessages.addAll(page);
				sortMessages();
				// A latest page scrolls to the bottom; an older page keeps the former top row in
				// view, e.g. with 20 added rows selection goes to index 20, the previously first
				// message.
				refreshList(!older);
				if (older && !page.isEmpty() && mListView != null)
					mListView.setSelection(page.size());
			}
		});
	}

	private void sortMessages()
	{
		// Local messages go after all stored ones, and each side is ordered by time; equal times
		// keep their current order, since the sort is stable.
		Collections.sort(mMessages, new Comparator<ChatMessage>()
		{
			@Override
			public int compare(ChatMessage m1, ChatMessage m2)
			{
				if (m1.isLocal() != m2.isLocal())
					return m1.isLocal() ? 1 : -1;
				return m1.time.compareTo(m2.time);
			}
		});
	}

	private ChatMessage findMessage(String id)
	{
		for (ChatMessage msg : mMessages)
		{
			if (msg.id != null && msg.id.equals(id))
				return msg;
		}
		return null;
	}

	protected void refreshList(boolean toBottom)
	{
		// Does nothing while there is no view; mListView is set and cleared together with
		// mAdapter.
		if (mAdapter == null)
			return;
		mAdapter.notifyDataSetChanged();
		if (toBottom)
			mListView.setSelection(mAdapter.getCount() - 1);
	}

	/** The user's entry in this group, sent along with each message. */
	protected JSONObject getSelfExtra()
	{
		JSONObject group = getJsonGroupWithExtra();
		JSONObject extra = (group != null) ? group.optJSONObject("extra") : null;
		JSONObject basicInfo = (extra != null) ? extra.optJSONObject("basicinfo") : null;
		// A missing group, extra, basicinfo or data gives an empty member set, and the result is
		// then an empty JSON object.
		return new GroupChatDataExtra((basicInfo != null) ? basicInfo.optJSONObject("data") : null).getSelfExtra();
	}

	protected void send(ChatMessage msg)
	{
		mMessages.add(msg);
		refreshList(true);
		GroupList.sInstance.sendGroupMessage(getGroupId(), msg);
	}

	@Override
	public boolean sendMessage(String text)
	{
		// Returns false, and nothing is added to the list, when not logged in.
		if (!Network.getInstance().isLoginOK())
			return false;
		send(new ChatMessage(Network.getInstance().getUserId(), text, Mime.MIME_PLAN_TEXT.getMimeType(), getSelfExtra(), null));
		return true;
	}

	/** Uploads the photo, then sends it as an image message. */
	@Override
	public boolean sendImage(Uri uri)
	{
		if (!Network.getInstance().isLoginOK())
			return false;
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
		final ChatMessage local = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", path, getSelfExtra());
		mMessages.add(local);
		refreshList(true);
		GroupList.sInstance.sendGroupAccessoryWithCallback(getGroupId(), local, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// A network error, an unparsable reply or a reply without url all count as a
				// failed upload.
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				String url = (result != null) ? result.optString("url", null) : null;
				// The local placeholder is always removed; on success, send adds a new image
				// message carrying the uploaded url in its place.
				mMessages.remove(local);
				if (url == null)
				{
					refreshList(false);
					toast(getString(R.string.chat_send_failed_chat));
					return;
				}
				send(ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", url, getSelfExtra()));
			}
		});
		return true;
	}

	@Override
	public void onPhotoCropped(Uri uri)
	{
		if (uri != null)
			sendPhotosOnResume(mInputBox, new Uri[]{uri});
	}

	@Override
	public void onPhotoCropped(Uri[] uris)
	{
		if (uris != null && uris.length > 0)
			sendPhotosOnResume(mInputBox, uris);
	}

	@Override
	public boolean sendImageUrl(String url)
	{
		if (!Network.getInstance().isLoginOK())
			return false;
		send(ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", url, getSelfExtra()));
		return true;
	}

	@Override
	public boolean sendEmojiUrl(String url)
	{
		// Emoji are sent exactly like an image url.
		return sendImageUrl(url);
	}

	@Override
	public void clearText()
	{
	}

	@Override
	public void onImeStateChanged(boolean isImeShown)
	{
		if (isImeShown && mAdapter != null)
			mListView.setSelection(mAdapter.getCount() - 1);
	}

	/** Whether a message may be forwarded to other groups. */
	public boolean canForwardMsg(ChatMessage msg)
	{
		// Subclasses override this together with forwardMessage to add the forward item to the
		// menu.
		return false;
	}

	protected void forwardMessage(ChatMessage msg)
	{
	}

	protected void showMessageMenu(final ChatMessage msg)
	{
		// Deleted messages get no menu, and neither do messages that can be neither copied nor
		// forwarded.
		if (msg.isdeleted())
			return;
		final boolean copy = Mime.isMimePlainText(msg.getContentType());
		final boolean forward = canForwardMsg(msg);
		if (!copy && !forward)
			return;
		// Item order fixes the meaning of which: copy is 0 whenever present, so a lone forward
		// item is also 0 and takes the else branch.
		int[] items = (copy && forward) ? new int[] { R.string.chat_copy_chat, R.string.chat_forward_chat }
				: new int[] { copy ? R.string.chat_copy_chat : R.string.chat_forward_chat };
		ZDialogFragment.MenuDialogFragment.newInstance(0, items, new ZDialogFragment.OnMenuClickListener()
		{
			@Override
			public void onClickItem(DialogInterface dialog, int which)
			{
				if (copy && which == 0)
				{
					ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("chat", msg.getContent()));
				}
				else
				{
					forwardMessage(msg);
				}
			}
		}).show(getParentFragmentManager(), TAG_MENU);
	}

	@Override
	public void onGroupMessage(String groupId, ChatMessage msg)
	{
		// Other groups' messages are ignored. An object already in the list is not added again but
		// is still re-sorted and redrawn, while a different object with an already held id is
		// dropped.
		if (getGroupId() == null || !getGroupId().equals(groupId))
			return;
		if (!mMessages.contains(msg))
		{
			if (msg.id != null && findMessage(msg.id) != null)
				return;
			mMessages.add(msg);
		}
		sortMessages();
		refreshList(true);
		// The group is marked read only while the chat is resumed, so messages reaching a paused
		// chat stay unread.
		if (isResumed())
			GroupList.sInstance.setGroupRead(groupId);
	}

	@Override
	public void onGroupListChanged()
	{
		// A lookup miss keeps the previously cached group instead of clearing it.
		JSONObject group = GroupList.sInstance.getIMGroupById(getGroupId());
		if (group != null)
			updateSelfGroupData(group);
	}

	@Override
	public void onGroupListSync(int errorCode)
	{
	}

	@Override
	public void onGroupClose(String groupId)
	{
		// groupId must not be null here, as equals is called on it.
		if (groupId.equals(getGroupId()))
			popSelfFragment();
	}

	/** The sender as the group knows it, else as the message names itself. */
	String getSenderName(Context context, ChatMessage msg)
	{
		JSONObject group = getJsonGroupWithExtra();
		JSONObject extra = (group != null) ? group.optJSONObject("extra") : null;
		JSONObject basicInfo = (extra != null) ? extra.optJSONObject("basicinfo") : null;
		GroupChatDataExtra members = new GroupChatDataExtra((basicInfo != null) ? basicInfo.optJSONObject("data") : null);
		GroupChatDataExtra sender = new GroupChatDataExtra(msg.getFromExtra());
		// Group membership is checked before the message's own fromextra, and teacher before
		// guardian within each; a sender found in neither shows an empty name.
		for (GroupChatDataExtra data : new GroupChatDataExtra[] { members, sender })
		{
			if (data.isUserInTeacher(msg.getUserId()))
				return data.getTeacherShowName(context, msg.getUserId());
			if (data.isUserInGuardian(msg.getUserId()))
				return data.getGuardianShowName(context, msg.getUserId());
		}
		return "";
	}

	private class MessageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mMessages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chat_item_chat, parent, false);
			ChatMessage msg = mMessages.get(position);
			Context context = parent.getContext();
			TextView detail = (TextView) convertView.findViewById(R.id.group_chat_item_detail_chat);
			TextView content = (TextView) convertView.findViewById(R.id.group_chat_item_content_chat);
			WebImageView image = (WebImageView) convertView.findViewById(R.id.group_chat_item_image_chat);

			// Local messages show the sending text in place of a time.
			String time = msg.isLocal() ? context.getString(R.string.chat_sending_chat) : msg.formatDateTimeString(context);
			detail.setText(getSenderName(context, msg) + "  " + time);
			if (Mime.isMimeImage(msg.getContentType()))
			{
				content.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				String url = msg.getMediaUrl();
				// A leading slash marks a local file path from sendImage, a url without a scheme
				// is taken as relative to the SSL domain, and anything with :// is used as is.
				if (url != null && url.startsWith("/"))
					url = "file://" + url;
				else if (url != null && !url.contains("://"))
					url = Network.getInstance().getDomainSSL() + "/" + url;
				image.setImageURL(url, 0, 0);
			}
			else
			{
				image.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				// A deleted text message keeps its row but shows empty content.
				content.setText(msg.isdeleted() ? "" : msg.getContent());
			}
			return convertView;
		}
	}
}
