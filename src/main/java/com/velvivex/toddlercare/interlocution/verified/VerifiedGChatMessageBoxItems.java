/*
 * Keeps the ordered list of row items behind a verified group chat message list, one item per
 * message, built from the message data of a message box reached through a weak reference.
 * createItemByData picks the item kind, the onMessage callbacks keep the list in step with the
 * messages, and the adapter-style getters expose it by position. Each item builds its row view
 * once and caches it until onRecycle clears it; recycleView finds the owning item by view
 * identity. Row contents (head icon, bubble background, body, sender line) depend on whether the
 * sender is banned, a teacher or a guardian, looked up in the group extra and then in the
 * message's own from-extra.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.interlocution.verified.viewphoto.VerifiedGChatViewPhotoFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerifiedGChatMessageBoxItems {

	/**
	 * Item kinds double as list view types, so every kind must stay in
	 * 0..MSG_BOX_ITEM_TYPE_TOTAL-1; TOTAL (3) is what getViewTypeCount reports.
	 */
	protected static final int MSG_BOX_ITEM_TYPE_BASE_ITEM			= 0;
	protected static final int MSG_BOX_ITEM_TYPE_RECALL_ITEM		= 1;
	protected static final int MSG_BOX_ITEM_TYPE_VERIFIED_ITEM		= 2;
	protected static final int MSG_BOX_ITEM_TYPE_TOTAL				= 3;
	
	/**
	 * Order follows the order in which messages were added, and adapter positions index straight
	 * into this list.
	 */
	final ArrayList<MessageBoxItem> 	_msgItems	= new ArrayList<>();
	/**
	 * Each access calls mBox.get() with no null check, so the box must outlive this object and its
	 * items.
	 */
	final WeakReference<VerifiedGChatMessageBox>	mBox;
	/**
	 * Ids that queryUserInfo will not query again; it is handed out by getQueryedList and nothing
	 * in this class adds to it.
	 */
	ArrayList<Integer>					mQueryedList= new ArrayList<>();
	
	public VerifiedGChatMessageBoxItems(VerifiedGChatMessageBox msgBox) {
		mBox	= new WeakReference<>(msgBox);
	}
	
	/**
	 * The verified flag is tested first, so a verified message gets a verified item even when
	 * deleted; only unverified deleted messages become recall items, e.g. isVerified=false with
	 * isdeleted() true gives type 1.
	 */
	MessageBoxItem createItemByData(VerifiedGChatData msgData) {
		MessageBoxItem res;
		if (msgData.isVerified) {
			res	= new MessageBoxVerifiedItem(msgData);
		}
		else {
			if (msgData.mData.isdeleted()) {
				res	= new MessageBoxRecallItem(msgData);
			}
			else {
				res	= new MessageBoxBaseItem(msgData);
			}
		}
		return res;
	}
	
	/**
	 * Rebuilds the list from scratch in message order, dropping messages that are both verified
	 * and deleted, so any cached row views of the old items are discarded with them.
	 */
	public void onMessageListChanged(boolean ensureVisible) {
		_msgItems.clear();
		ArrayList<Integer> queryList	= new ArrayList<>();
		for (VerifiedGChatData msgData : mBox.get().getMsgData().getMessages()) {
			if (msgData.isVerified && msgData.isdeleted()) {
				continue;
			}
			MessageBoxItem item	= createItemByData(msgData);
			_msgItems.add(item);
		}
		queryUserInfo(queryList);
	}
	
	/**
	 * Appends without checking for an existing item with the same message id, so adding a message
	 * twice yields two rows; getItemByMessage then returns the earlier one.
	 */
	public void onMessageAdded(VerifiedGChatData message) {
		final MessageBoxItem item	= createItemByData(message);
		_msgItems.add(item);
	}
	
	/**
	 * postion is the removal's result code, as VerifiedGChatMessageBox passes it on: the message's
	 * item leaves the list only when it is 0 (removed), wherever the message stands.
	 */
	public void onMessageRemoved(VerifiedGChatData message, int postion) {
		if (postion == 0) {
			final MessageBoxItem item	= getItemByMessage(message);
			if (item != null) {
				_msgItems.remove(item);
			}
		}
	}
	
	/**
	 * The old item is removed and a fresh one appended at the end, so a confirmed message moves to
	 * the last row and its kind is chosen again from its current flags.
	 */
	public void onMessageConfirmed(VerifiedGChatData message) {
		final MessageBoxItem item1	= getItemByMessage(message);
		if (item1 != null) {
			_msgItems.remove(item1);
		}
		final MessageBoxItem item2	= createItemByData(message);
		_msgItems.add(item2);
	}
	
	/**
	 * Inner (non-static) so items can reach mBox and the enclosing list; adds sender name lookup
	 * shared by all three row kinds.
	 */
	abstract class MessageAbstractItem extends MessageBoxItem {

		public MessageAbstractItem(VerifiedGChatData data, int type) {
			super(data, type);
		}
		
		/**
		 * Name lookup order: banned user (first name, else user name), teacher or guardian in the
		 * group extra, then teacher or guardian in the message's from-extra; a sender found
		 * nowhere gets an empty string.
		 */
		public String getShowName(Context context) {
			String showName	= "";
			
			if (UserInfoList.getInstance().isBannedUser(mData.getUser())) {
				
				UserInfo info	= UserInfoList.getInstance().getBannedUserInfo(mData.getUser());
				if (!TextUtils.isEmpty(info.firstname)) {
					showName	= info.firstname;
				}
				else  {
					showName	= info.userName;
				}
				return showName;
			}
			final VerifiedGChatMessageData msgData	= mBox.get().getMsgData();
			
			if (msgData._dataExtra.isUserInTeacher(mData.getUser())) {
				showName	= msgData._dataExtra.getTeacherShowName(context, mData.getUser());
			}
			else {
				if (msgData._dataExtra.isUserInGuardian(mData.getUser())) {
					showName	= msgData._dataExtra.getGuardianShowName(context, mData.getUser());
				}
				else {
					// The from-extra is parsed into a new GroupChatDataExtra on every call, so
					// this fallback costs a parse each time a row is drawn or refreshed.
					if (mData.mData.getFromExtra() != null) {
						GroupChatDataExtra extra	= new GroupChatDataExtra(mData.mData.getFromExtra());
						if (extra.isUserInTeacher(mData.getUser())) {
							showName	= extra.getTeacherShowName(context, mData.getUser());
						}
						else {
							if (extra.isUserInGuardian(mData.getUser())) {
								showName	= extra.getGuardianShowName(context, mData.getUser());
							}
						}
					}
				}
			}
			return showName;
		}
	}
	
	/**
	 * Base of every row item: holds the message, its view type and the view built for it, which
	 * stays cached until onRecycle.
	 */
	public static abstract class MessageBoxItem {

		protected VerifiedGChatData	mData;
		protected int				mItemType;
		protected View				mItemView;
		
		public MessageBoxItem(VerifiedGChatData data, int type) {
			mData		= data;
			mItemType	= type;
		}
		
		public VerifiedGChatData getMessageData() {
			return mData;
		}
		
		public int getItemType() {
			return mItemType;
		}
		
		public View getItemView() {
			return mItemView;
		}
		
		/**
		 * Only the first call builds the view; later calls return the cached view and ignore
		 * position and convertView, so anything drawn from position is fixed at creation.
		 */
		public View getItemView(int position, View convertView, ViewGroup parent) {
			if (mItemView == null) {
				mItemView	= createItemView(position, convertView, parent);
			}
			return mItemView;
		}
		
		/**
		 * Clearing the cache makes the next getItemView call build the row again, possibly into
		 * another recycled view.
		 */
		public void onRecycle() {
			mItemView	= null;
		}
		
		abstract public View createItemView(int position, View convertView, ViewGroup parent);
		
		abstract public void refreshState();
	}
	
	/**
	 * Matches by message id ignoring case and returns the first match, or null when no item
	 * carries that id.
	 */
	protected MessageBoxItem getItemByMessage(VerifiedGChatData message) {
		MessageBoxItem res	= null;
		for (MessageBoxItem cur : _msgItems) {
			if (cur.mData.getMessageId().equalsIgnoreCase(message.getMessageId())) {
				res	= cur;
				break;
			}
		}
		return res;
	}
		
	public ArrayList<Integer> getQueryedList() {
		return mQueryedList;
	}
	
	/**
	 * Drops ids already queried, then queries each remaining id; duplicates inside queryList are
	 * each queried, since the check is only against mQueryedList, e.g. [5,7,7] with [5] queried
	 * sends two queries for 7.
	 */
	private void queryUserInfo(ArrayList<Integer> queryList) {
		if (queryList == null || queryList.size() == 0) {
			return;
		}
		queryList.removeAll(mQueryedList);
		if (queryList.isEmpty()) {
			return;
		}
		for (int inviter : queryList) {
			if (!mQueryedList.contains(inviter)) {
				UserInfoList.queryUserInfo(inviter);
			}
		}
	}
	
	public int getCount() {
		return _msgItems.size();
	}

	public MessageBoxItem getItem(int position) {
		return _msgItems.get(position);
	}

	/**
	 * The id is just the position, so ids do not stay with a message when rows are inserted or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

    public int getViewTypeCount() {
        return MSG_BOX_ITEM_TYPE_TOTAL;
    }

	/**
	 * Returning the item's kind keeps recycled views of one layout from being handed to an item of
	 * another kind.
	 */
	public int getItemViewType(int position) {
		return getItem(position).getItemType();
	}
	
	public MessageBoxItem findItemByView(View view) {
		for (MessageBoxItem item : _msgItems) {
			if (item.getItemView() == view) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Only the item whose cached view is this exact object drops its cache; views owned by no item
	 * are ignored.
	 */
	public void recycleView(View view) {
		MessageBoxItem found	= findItemByView(view);
		if (found != null) {
			found.onRecycle();
		}
	}
	
	public ActionBarBaseActivity getActivity() {
		return mBox.get().getReference().getActionBarBaseActivity();
	}

	/**
	 * Row for ordinary messages: image click opens the photo viewer, image long click is consumed,
	 * and the bubble gets a double-click listener on the content.
	 */
	class MessageBoxBaseItem extends MessageAbstractItem implements View.OnClickListener, View.OnLongClickListener  {

	    /**
	     * Views are looked up once per inflated row and kept as the row's tag, so reused rows skip
	     * findViewById.
	     */
	    public class ViewHolder {
	        
	        public WebImageView	head;
			public LinearLayout container;
			public TextView		content;
	        public FrameLayout	imageFrame;
	        public WebImageView	image;
	        public TextView		detail;
	        public ImageView	read;
	    }
	    
	    protected ViewHolder	mViewHolder;
	    
		public MessageBoxBaseItem(VerifiedGChatData msgData) {
			super(msgData, MSG_BOX_ITEM_TYPE_BASE_ITEM);
		}

		@Override
		public View createItemView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A fresh row inflates chat_message_box_item; a recycled one reuses its tag, which
			// holds because view types keep layouts apart.
			if (convertView == null) {
				convertView		= getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item, null);
                holder			= new ViewHolder();
                holder.head		= (WebImageView)convertView.findViewById(R.id.item_head);
    			holder.container= (LinearLayout)convertView.findViewById(R.id.item_msg_container);
				holder.content	= (TextView)convertView.findViewById(R.id.item_content);
                holder.imageFrame= (FrameLayout)convertView.findViewById(R.id.item_image_frame);
                holder.image	= (WebImageView)convertView.findViewById(R.id.item_image);
                holder.detail	= (TextView)convertView.findViewById(R.id.item_detail);
                holder.read		= (ImageView)convertView.findViewById(R.id.item_read);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Listeners are bound on every creation because a recycled holder may still point at
			// the item that built it before.
			mViewHolder	= holder;
			mViewHolder.image.setOnClickListener(this);
			mViewHolder.image.setOnLongClickListener(this);
			mViewHolder.container.setOnClickListener(new TextUtility.DoubleClickListener(holder.content, 0));
			setViewHolder(holder, position, convertView);
			return convertView;
		}
		
        @Override
		public void onRecycle() {
        	// After the holder is dropped, onClick, onLongClick and refreshState all see null and
        	// do nothing until the view is rebuilt.
        	super.onRecycle();
        	mViewHolder.image.setOnClickListener(null);
        	mViewHolder	= null;
        }

        @Override
        public void refreshState() {
        	// Redraws only the sender line, picking up a changed show name; when no view is built
        	// yet it does nothing.
        	if (mItemView != null && mViewHolder != null) {
            	final ViewHolder holder	= mViewHolder;
            	final Context context	= mItemView.getContext();
            	holder.detail.setText(formatDetail(context, getShowName(context)));
	    		holder.detail.invalidate();
        	}
        }
        
        @Override
        public void onClick(View v) {
        	if (mViewHolder != null) {
            	if (mViewHolder.image == v) {
            		onClickImageView(mViewHolder.image);
            	}
        	}
        }
        
        protected void onClickImageView(WebImageView imageView) {
        	// Clicks before the picture finishes loading are ignored.
        	if (!imageView.isLoadingCompleted()) {
        		return;
        	}

			// The box's message data is registered under its group id before the viewer starts,
			// and the viewer gets the group id, message id, verified flag and verified id.
			VerifiedGMessageList.sInstance.setUsingChatDataWithGroupId(mBox.get().getMsgData().getGroupId(), mBox.get().getMsgData());

        	BaseReflectActivity.ReflectData data	= BaseReflectActivity.ReflectData.createGalleryActivity();
        	data.args			= VerifiedGChatViewPhotoFragment.createArguments(mBox.get().getMsgData().getGroupId(),
        			mData.getMessageId(), mData.isVerified, mData.verifiedId);
        	data.clz			= VerifiedGChatViewPhotoFragment.class;
        	data.tag			= data.clz.getName();
        	BaseReflectActivity.startReflectActivity(getActivity(), data);
        }
        
        @Override
        public boolean onLongClick(View v) {
        	boolean res	= false;
        	// Returns true for a long press on the image only while the box's reference is
        	// resumed, consuming the event without further action.
        	if (mViewHolder != null && mBox.get().getReference().isResumed()) {
            	if (mViewHolder.image == v) {
            		res	= true;
            	}
        	}
            return res;
        }

	    /**
	     * Uses the same role order as getShowName: banned or unknown senders get the round no_rule
	     * icon and bubble, teachers get logo kind 2 with the toddler bubble, guardians logo kind 1
	     * with the plain bubble.
	     */
	    protected void displayHeaderIcon(ViewHolder holder) {
			if (UserInfoList.getInstance().isBannedUser(mData.getUser())) {
				holder.head.setRound(true);
				holder.head.setImageResource(R.drawable.no_rule);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
				return;
			}
			
			final VerifiedGChatMessageData msgData	= mBox.get().getMsgData();
			
	    	if (msgData._dataExtra.isUserInTeacher(mData.getUser())) {
	    		
	    		String logo	= msgData._dataExtra.getTeacherLogoFromExtra(mData.getUser());
	    		
		    	BabyUtility.displayIdentityLogoView(logo, 2, holder.head);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
	    	}
	    	else
	    	if (msgData._dataExtra.isUserInGuardian(mData.getUser())) {
	    		
	    		String logo	= msgData._dataExtra.getGuardianLogoFromExtra(mData.getUser());
	    		
				BabyUtility.displayIdentityLogoView(logo, 1, holder.head);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
	    	}
	    	else
	    	if (mData.mData.getFromExtra() != null) {
	    		GroupChatDataExtra extra	= new GroupChatDataExtra(mData.mData.getFromExtra());
	    		if (extra.isUserInTeacher(mData.getUser())) {
	    			BabyUtility.displayIdentityLogoView(extra.getTeacherLogoFromExtra(mData.getUser()), 2, holder.head);
					holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
	    		}
	    		else
	    		if (extra.isUserInGuardian(mData.getUser())) {
	    			BabyUtility.displayIdentityLogoView(extra.getGuardianLogoFromExtra(mData.getUser()), 1, holder.head);
					holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
	    		}
	    		else {
					holder.head.setRound(true);
	    			holder.head.setImageResource(R.drawable.no_rule);
					holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
	    		}
	    	}
	    	else {
	    		holder.head.setRound(true);
	    		holder.head.setImageResource(R.drawable.no_rule);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
	    	}
	    }
	    
	    protected void displayMimeContent(ViewHolder holder) {
	    	// Plain text shows the text and hides the picture frame; image or duplicate-image
	    	// types load the media url into the picture and hide the text; any other type shows an
	    	// empty, visible text.
	    	final Mime mime	= Mime.getMimeByType(mData.getMime());
	    	final String text;
	    	if (Mime.MIME_PLAN_TEXT.equals(mime)) {
	    		text	= mData.getContent();
	    		holder.content.setText(text);
	    		holder.content.setVisibility(View.VISIBLE);
	    		holder.imageFrame.setVisibility(View.GONE);
	    	}
	    	else
	    	if (Mime.MIME_IMAGE.equals(mime) || Media.isMimeImage(mime)) {
	    		String url	= mData.getMediaUrl();
	    		text	= "";
	    		holder.content.setText(text);
	    		holder.content.setVisibility(View.GONE);
	    		BabyUtility.displayPhotoImage(url, holder.image);
	    		holder.imageFrame.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	if (Mime.MIME_DUPLICATE_IMAGE.equals(mime)) {
	    		String url	= mData.getMediaUrl();
	    		text	= "";
	    		holder.content.setText(text);
	    		holder.content.setVisibility(View.GONE);
	    		BabyUtility.displayPhotoImage(url, holder.image);
	    		holder.imageFrame.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		text	= "";
	    		holder.content.setText(text);
	    		holder.content.setVisibility(View.VISIBLE);
	    		holder.imageFrame.setVisibility(View.GONE);
	    	}
	    }
	    
		protected void setViewHolder(ViewHolder holder, int position, View parent) {
			final Context context = parent.getContext();

            // Icon and body are filled before the sender line, and link handling is set on both
            // text views each time a row is bound.
            displayHeaderIcon(holder);
            displayMimeContent(holder);
			
			holder.detail.setText(formatDetail(parent.getContext(), getShowName(context)));
			holder.detail.setMovementMethod(new LinkMovementMethod());
			holder.content.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
		}

		// 判断是否需要显示消息发送时间
		protected boolean canShowMessageDate(int position) {
			// The first row always shows its date; a later row shows it only when isSameDay says
			// it differs from the row above, e.g. a row after one from the previous day returns
			// true.
			if (position == 0) {
				return true;
			}
			MessageBoxItem prev = VerifiedGChatMessageBoxItems.this.getItem(position - 1);
			return !mData.isSameDay(prev.getMessageData());
		}

		protected SpannableStringBuilder formatDetail(Context context,  String name) {
			SpannableStringBuilder sp = new SpannableStringBuilder();
			// chat_msg_sender_format receives the formatted send time first and the sender name
			// second, so the string resource must take its arguments in that order.
			Object[] args = new Object[] { mData.formatDateTimeString(context), name };
			sp.append(String.format(context.getString(R.string.chat_msg_sender_format), args));
			return sp;
		}
		
	}
	
    /**
     * Row for verified messages: same behaviour as the base row plus a tag layer whose click shows
     * a review alert.
     */
    class MessageBoxVerifiedItem extends MessageBoxBaseItem {

        public class ViewHolder extends MessageBoxBaseItem.ViewHolder {
        	
        	LinearLayout	tagLayer;
        	ImageView		review;
        }
        
		public MessageBoxVerifiedItem(VerifiedGChatData msgData) {
			super(msgData);
			// The base constructor sets type 0, so the type is overwritten here to keep verified
			// rows out of base-row recycling.
			mItemType	= MSG_BOX_ITEM_TYPE_VERIFIED_ITEM;
		}

		@Override
		public View createItemView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Inflates the review layout and uses this class's holder, which is why onRecycle and
			// onClick cast mViewHolder to it.
			if (convertView == null) {
				convertView		= getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item_review, null);
				holder			= new ViewHolder();
				holder.head		= (WebImageView)convertView.findViewById(R.id.item_head);
				holder.container= (LinearLayout)convertView.findViewById(R.id.item_msg_container);
				holder.content	= (TextView)convertView.findViewById(R.id.item_content);
				holder.imageFrame= (FrameLayout)convertView.findViewById(R.id.item_image_frame);
				holder.image	= (WebImageView)convertView.findViewById(R.id.item_image);
                holder.detail	= (TextView)convertView.findViewById(R.id.item_detail);
                holder.tagLayer	= (LinearLayout)convertView.findViewById(R.id.tagLayer);
                holder.review	= (ImageView)convertView.findViewById(R.id.review);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.image.setOnClickListener(this);
			holder.image.setOnLongClickListener(this);
			holder.container.setOnClickListener(new TextUtility.DoubleClickListener(holder.content, 0));
			holder.tagLayer.setOnClickListener(this);
			mViewHolder	= holder;
			setViewHolder(holder, position, convertView);
			return convertView;
		}

		/**
		 * Listeners are cleared before super.onRecycle because that call sets mViewHolder to null.
		 */
		@Override
		public void onRecycle() {
			ViewHolder	holder	= (ViewHolder)mViewHolder;
        	holder.image.setOnClickListener(null);
        	holder.tagLayer.setOnClickListener(null);
			super.onRecycle();
		}
		
		@Override
		public void onClick(View v) {
			// The base handler deals with image clicks; a tag-layer click then opens the review
			// alert with the sender's name, anchored on the review icon.
			super.onClick(v);
			
			final ViewHolder holder	= (ViewHolder)mViewHolder;
			if (v == holder.tagLayer) {
				onClickReview(getShowName(v.getContext()), holder.review);
			}
		}
		
		protected void onClickReview(final String showName, View tagLayer) {
			mBox.get().getReference().showReviewAlert(showName, tagLayer, mData);
		}
	}

    /**
     * Row for withdrawn messages: one line of text naming who withdrew it, with no click handling.
     */
    class MessageBoxRecallItem extends MessageAbstractItem {

        public final class RecallViewHolder {

            public TextView content;
        }

        RecallViewHolder mViewHolder;

        public MessageBoxRecallItem(VerifiedGChatData msgData) {
            super(msgData, MSG_BOX_ITEM_TYPE_RECALL_ITEM);
        }

        @Override
        public View createItemView(int position, View convertView, ViewGroup parent) {

            RecallViewHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item_recall, null);
                holder = new RecallViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.item_content);
                convertView.setTag(holder);
            } else {
                holder = (RecallViewHolder) convertView.getTag();
            }

            mViewHolder = holder;

            // show recall text
            final String carer ;
            // The sender id is compared with the signed-in user id; one's own message uses the
            // "yourself" string, any other uses the show name, and either fills chat_recall_text.
            if (mData.getUser() == Network.getInstance().getUserId()) {
                carer = convertView.getContext().getString(R.string.chat_recall_yourself);
            } else {
                carer = getShowName(convertView.getContext());
            }
            final String text = convertView.getContext().getString(R.string.chat_recall_text, carer);
            mViewHolder.content.setText(text);

            return convertView;
        }

        /**
         * The recall text is set only when the view is built, so refreshing has nothing to redraw.
         */
        @Override
        public void refreshState() {

        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mViewHolder = null;
        }
    }
}
