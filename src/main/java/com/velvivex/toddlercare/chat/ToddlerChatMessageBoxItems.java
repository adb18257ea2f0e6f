/*
 * Keeps the chat screen's row models in step with the message data and builds their views. The
 * box's message data drives it through onMessageListChanged, onMessageAdded, onReplySuccess,
 * onReplyError and onMessageDeleted, which rebuild, append to, refresh or shrink _msgItems. The
 * count, item, type and id getters then read that list by position. Each MessageBoxBaseItem wraps
 * one InterlocutionMessage, creates and caches its row view once, and binds text or an image by
 * MIME type. It also builds a detail line: tapping the image opens a viewer, and the detail line
 * can show a sending label or a clickable retry label.
 */
package com.velvivex.toddlercare.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.interlocution.InterlocutionMessage;

import java.io.File;
import java.util.ArrayList;

public class ToddlerChatMessageBoxItems
{
	private ToddlerChatMessageBox	mBox;

	private static final int		MSG_BOX_ITEM_TYPE_TOTAL	= 1;

	/**
	 * Row order follows the order of delivery: a full rebuild copies the order of getMessages(),
	 * and later additions go to the end.
	 */
	public final ArrayList<MessageBoxItem>	_msgItems	= new ArrayList<MessageBoxItem>();

	ToddlerChatMessageBoxItems(ToddlerChatMessageBox box)
	{
		mBox = box;
	}

	public void onMessageListChanged(boolean bComplete)
	{
		// A full rebuild drops every cached row view along with the old items, so each row is
		// created again when next requested; bComplete does not change the result.
		_msgItems.clear();

		for (InterlocutionMessage msg : mBox.getMsgData().getMessages())
		{
			_msgItems.add(new MessageBoxBaseItem(msg));
		}
	}

	public void onMessageAdded(InterlocutionMessage msg)
	{
		_msgItems.add(new MessageBoxBaseItem(msg));
	}

	/**
	 * Looks up by the server id, so only an item whose message already carries that positive id is
	 * refreshed; localId is not consulted here.
	 */
	public void onReplySuccess(int localId, int msg_id)
	{
		MessageBoxItem item = getItemById(msg_id);
		if (item != null)
			item.refreshState();
	}

	/**
	 * The failed message has no server id yet, so it is found by its negative local id, marked
	 * failed with the code, and its detail line redrawn to show the retry label.
	 */
	public void onReplyError(int localId, int errorCode)
	{
		MessageBoxItem item = getItemById(localId);
		if (item != null)
		{
			item.mData.setStateSendErr(errorCode);
			item.refreshState();
		}
	}

	public void onMessageDeleted(int localId, int resultCode)
	{
		// Only a result code of 0 removes the row; retrySend reports 0 for the message it
		// replaces, so the old row goes before the new one is appended.
		if (resultCode == 0)
		{
			MessageBoxItem item = getItemById(localId);
			if (item != null)
			{
				_msgItems.remove(item);
			}
		}
	}

	/**
	 * Positive ids are server ids and match getId(); negative ids are local ids and match localId;
	 * 0 matches nothing and returns null. For example -3 only finds the item whose localId is -3.
	 * The first match in list order wins.
	 */
	private MessageBoxItem getItemById(int msg_id)
	{
		for (MessageBoxItem item : _msgItems)
		{
			if(msg_id > 0)
			{
				if (item.mData.getId() == msg_id)
				{
					return item;
				}
			}
			else if(msg_id < 0)
			{
				if (item.mData.localId == msg_id)
				{
					return item;
				}
			}
		}
		return null;
	}

	public int getCount()
	{
		return _msgItems.size();
	}

	public MessageBoxItem getItem(int position)
	{
		return _msgItems.get(position);
	}

	/**
	 * There is one row layout; every MessageBoxBaseItem reports type 0, which stays below this
	 * total of 1.
	 */
	public int getViewTypeCount()
	{
		return MSG_BOX_ITEM_TYPE_TOTAL;
	}

	public int getItemViewType(int position)
	{
		MessageBoxItem item = getItem(position);
		return item.getItemType();
	}

	/**
	 * Ids are positions, so they shift when a row is removed or the list is rebuilt.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Compares identity against each item's cached view, so a view whose item was already recycled
	 * or removed is not found.
	 */
	public MessageBoxItem findItemByView(View v)
	{
		for (MessageBoxItem item : _msgItems)
		{
			if (item.getItemView() == v)
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Releases the item's view reference so its next getItemView call creates or rebinds a view.
	 */
	public void recycleView(View v)
	{
		MessageBoxItem ui = findItemByView(v);
		if (ui != null)
			ui.onRecycle();
	}

	public ActionBarBaseActivity getActivity()
	{
		return mBox.getReference().getActionBarBaseActivity();
	}

	public abstract class MessageBoxItem
	{
		protected InterlocutionMessage	mData;
		protected int					mItemType;
		protected View					mItemView;

		public abstract View createItemView(int position, View convertView, ViewGroup parent);

		public MessageBoxItem(InterlocutionMessage msg, int viewType)
		{
			mData = msg;
			mItemType = viewType;
		}

		public InterlocutionMessage getMessageData()
		{
			return mData;
		}

		public int getItemType()
		{
			return mItemType;
		}

		public View getItemView()
		{
			return mItemView;
		}

		/**
		 * Creates the view once per item; later calls return the cached view and ignore position,
		 * convertView and parent until onRecycle clears it.
		 */
		public View getItemView(int position, View convertView, ViewGroup parent)
		{
			if (mItemView == null)
			{
				mItemView = createItemView(position, convertView, parent);
			}

			return mItemView;
		}

		public void onRecycle()
		{
			mItemView = null;
		}

		public abstract void refreshState();
	}

	public class MessageBoxBaseItem extends MessageBoxItem implements View.OnClickListener, View.OnLongClickListener
	{
		private ViewHolder	mViewHolder;

		public MessageBoxBaseItem(InterlocutionMessage data)
		{
			super(data, 0);
		}

		/**
		 * Reuses the holder stored in a recycled convertView's tag, or inflates the row layout and
		 * caches its child views in a new holder. Listeners are set again on each call because a
		 * reused holder may still carry another item's listeners.
		 */
		@Override
		public View createItemView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item, null);
				holder = new ViewHolder();
				holder.head = (WebImageView) convertView.findViewById(R.id.item_head);
				holder.container = (LinearLayout) convertView.findViewById(R.id.item_msg_container);
				holder.content = (TextView) convertView.findViewById(R.id.item_content);
				holder.imageFrame = (FrameLayout) convertView.findViewById(R.id.item_image_frame);
				holder.image = (WebImageView) convertView.findViewById(R.id.item_image);
				holder.detail = (TextView) convertView.findViewById(R.id.item_detail);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Remembering the holder lets onClick, onLongClick and refreshState tell whether this
			// item is still bound to a view.
			mViewHolder = holder;

			holder.image.setOnClickListener(this);
			mViewHolder.image.setOnLongClickListener(this);
			// double-click on the message container
			holder.container.setOnClickListener(new TextUtility.DoubleClickListener(holder.content, 0));

			setViewHolder(holder, position, convertView);

			return convertView;
		}

		@Override
		public void onRecycle()
		{
			super.onRecycle();
			// Clears the image click listener so a reused view no longer routes clicks to this
			// item.
			mViewHolder.image.setOnClickListener(null);
			mViewHolder = null;
		}

		@Override
		public void refreshState()
		{
			// Without a bound view and holder nothing is drawn now; the current state appears when
			// the view is next created.
			if (mItemView != null)
			{
				if (mViewHolder != null)
				{
					mViewHolder.detail.setText(formatDetail(mItemView.getContext()));
					mViewHolder.detail.invalidate();
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			if (mViewHolder != null)
			{
				if (mViewHolder.image == view)
				{
					onClickImageView(mViewHolder.image);
				}
			}
		}

		/**
		 * Opens the viewer only once the thumbnail has finished loading and no viewer is already
		 * showing. If the image's cache file exists and is not empty, it is decoded synchronously
		 * and shown, so the viewer gets that bitmap rather than the current drawable.
		 */
		private void onClickImageView(WebImageView mImage)
		{
			if(!mImage.isLoadingCompleted())
				return;

			if(ChatMessageImageViewer.isShowing())
				return;

			Drawable d = mImage.getDrawable().mutate();
			String url = BabyUtility.formatPhotoUrl(mData.getContent());
			File file = mImage.getCacheFile(url);
			if (file != null && file.exists() && file.length() > 0)
			{
				Bitmap tempBitmap = mImage.getImageLoader().loadImageSync(url);
				mImage.setImageBitmap(tempBitmap);
				d = mImage.getDrawable().mutate();
			}

			FrameLayout overLay = ToddlerChatMessageBoxItems.this.getActivity().getFrameLayout();

			// descendantLocationToLocal writes the image's position in the overlay's coordinates
			// into this array; with the view's size it forms the source rectangle passed to the
			// viewer.
			float[] out = new float[] { 0, 0 };

	        ChatMessageImageViewer.descendantLocationToLocal(mImage, overLay, out);
			RectF src = new RectF(out[0], out[1], out[0] + mImage.getWidth(), out[1] + mImage.getHeight());

			ChatMessageImageViewer.showImageViewer(overLay, d, src);
		}

		private void onClickRetrySend(TextView v)
		{
			mBox.getMsgData().retrySend(mData);
		}

		@Override
		public boolean onLongClick(View view)
		{
			// A long press opens the message menu only on the image, only while bound and only
			// when the fragment is resumed; every other case returns false so the event is not
			// consumed.
			if (mViewHolder != null)
			{
				ToddlerChatFragment frag = mBox.getReference();
				if (frag.isResumed())
				{
					if(mViewHolder.image == view)
					{
						mBox.showMsgMenu(mData, mViewHolder.image);
						return true;
					}
				}
			}
			return false;
		}

		protected void setViewHolder(ViewHolder holder, int position, View parent)
		{
			setHeadIcon(holder, position, parent);

			holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
			// The server id serves as a sent flag: a positive id means image content is a server
			// photo, otherwise it is a local file path, as sendImage stores it.
			int msgState = mData.getId();
			String content = mData.getContent();
			Mime type = Mime.getMimeByType(mData.getContentType());
			if (Mime.MIME_PLAN_TEXT.equals(type))
			{
				holder.content.setText(content);
				holder.content.setVisibility(View.VISIBLE);
				holder.imageFrame.setVisibility(View.GONE);
			}
			else if (Mime.MIME_IMAGE.equals(type))
			{
				holder.content.setText("");
				holder.content.setVisibility(View.GONE);
				if (msgState > 0)
					BabyUtility.displayPhotoImage(content, holder.image);
				else
					BabyUtility.displayPhotoFile(content, holder.image);
				holder.imageFrame.setVisibility(View.VISIBLE);
			}
			else if (Mime.MIME_DUPLICATE_IMAGE.equals(type))
			{
				// Duplicate images always load through displayPhotoImage, whether or not the
				// message has a server id.
				holder.content.setText("");
				holder.content.setVisibility(View.GONE);
				BabyUtility.displayPhotoImage(content, holder.image);
				holder.imageFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				// Unknown MIME types show an empty, visible text view and no image.
				holder.content.setText("");
				holder.content.setVisibility(View.VISIBLE);
				holder.imageFrame.setVisibility(View.GONE);
			}

			holder.detail.setText(formatDetail(parent.getContext()));
			// LinkMovementMethod lets the ClickableSpan built by formatDetail react to taps on the
			// retry label.
			holder.detail.setMovementMethod(new LinkMovementMethod());
			holder.content.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
		}

		protected void setHeadIcon(ViewHolder holder, int position, View convertView)
		{
			BabyUtility.displayKeeperImageView(mData.getUserId(), holder.head);
		}

		@SuppressWarnings("unused")
		private boolean canShowMessageDate(int position)
		{
			// The first row always qualifies; later rows qualify only when their message falls on
			// a different day from the row above.
			if (position == 0)
				return true;

			MessageBoxItem item = getItem(position - 1);
			if (mData.isSameDay(item.getMessageData()))
				return false;

			return true;
		}

		// message state: 1 = sending, 2 = send failed
		private SpannableStringBuilder formatDetail(Context context)
		{
			// Server messages get the sender string built with the time; local messages show the
			// bare time only when neither sending (1) nor failed (2). For a failed local message
			// the result is just a space and the retry label, styled and clickable.
			SpannableStringBuilder str = new SpannableStringBuilder();
			String time = mData.formatDateTimeString(context);
			if(mData.getId() > 0)
			{
				str.append(BabyUtility.getToddlerChatSenderString(context, time, mData.getUserId()));
			}
			else if (mData.state != 2
					&& mData.state != 1)
			{
				str.append(time);
			}

			if(mData.state == 1)
			{
				str.append(" ");
				int start = str.length();
				str.append(context.getString(R.string.chat_msg_sending));
				int end = str.length();
				str.setSpan(new TextAppearanceSpan(context, R.style.chat_message_sending_TextAppearance), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if(mData.state == 2)
			{
				str.append(" ");
				int start = str.length();
				str.append(context.getString(R.string.chat_msg_send_retry));
				int end = str.length();
				str.setSpan(new TextAppearanceSpan(context, R.style.chat_message_retry_TextAppearance), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						// Retrying goes through the message data, which replaces this item with a
						// fresh copy.
						mBox.getMsgData().retrySend(mData);
					}
				}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return str;
		}

		public final class ViewHolder
		{
			WebImageView	head;
			LinearLayout	container;
			TextView		content;
			FrameLayout		imageFrame;
			WebImageView	image;
			TextView		detail;
		}
	}
}
