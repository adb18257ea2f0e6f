/*
 * Runs the chat message list. It ties a pull-to-refresh list view to the row holder mItems, and it
 * sends pull-down and pull-up gestures to the message data layer to load older and newer messages.
 * Delegate callbacks from that layer then update mItems, refresh the adapter, scroll the list and
 * set the refresh labels. Long-pressing a row opens a menu of delete, copy and share actions that
 * fit that message. View references exist only between onViewCreated and onDestroyView, so delayed
 * runnables check them for null before use.
 */
package com.velvivex.toddlercare.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.TextUtility.CustomLinkMovementMethod;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.chat.ToddlerChatMessageBoxItems.MessageBoxItem;
import com.velvivex.toddlercare.data.interlocution.InterlocutionMessage;

import java.io.File;
import java.net.HttpURLConnection;

public class ToddlerChatMessageBox extends ToddlerChatFragment.ToddlerChatModel implements
	RecyclerListener,
	OnItemLongClickListener,
	ToddlerChatMessageData.IToddlerChatMessageDelegate
{
	/**
	 * These three view fields are set in onViewCreated and cleared in onDestroyView.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private MessageBoxListAdapter mAdapter;

	/**
	 * The same tag shows the long-press menu and later finds it again so hideDeleteEventMenu can
	 * dismiss it.
	 */
	private static final String TAG_MENU_REPLY_INTERLOCUTION = "menu_reply_interlocution";

	/**
	 * Holds the message rows; the adapter takes its count, items, ids and row views from here.
	 */
	ToddlerChatMessageBoxItems mItems;

	public ToddlerChatMessageBox(ToddlerChatFragment reference) {
		super(reference);

		mItems = new ToddlerChatMessageBoxItems(this);
	}

	@Override
	public void onViewCreated(View view, boolean useCache, boolean initAfterDataLoad) {
		mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.message_box);
		mListView = mPullToRefreshListView.getRefreshableView();
		// Set up the loading layout start
		final ILoadingLayout topLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		topLoadingLayout.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
		topLoadingLayout.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
		topLoadingLayout.setRefreshingLabel(getReference().getString(R.string.chat_loading_history));
		// Set up the loading layout end
		// Set up the loading layout start
		final ILoadingLayout bottomLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		bottomLoadingLayout.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
		bottomLoadingLayout.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
		bottomLoadingLayout.setRefreshingLabel(getReference().getString(R.string.chat_loading));
		// Set up the loading layout end


		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
	        @Override
	        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	        	// Pulling down from the top asks the data layer for older history.
	        	getMsgData().getOldMessages();
	        }

	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	        	// Pulling up from the bottom asks the data layer for newer messages.
	        	getMsgData().getNewMessages();
	        }
	    });

		// Rows are rebuilt before the adapter is attached, so the first getCount already sees the
		// loaded messages.
		if(initAfterDataLoad) {
			mItems.onMessageListChanged(true);
		}

		mAdapter = new MessageBoxListAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemLongClickListener(this);
		mListView.setRecyclerListener(this);

		// With cached, non-empty rows, both pull directions are enabled at once; otherwise an
		// initial refresh starts after the first layout.
		if(useCache && !mItems._msgItems.isEmpty()) {
			mPullToRefreshListView.setMode(Mode.BOTH);
			if(!useCache) {
				mListView.setSelection(mListView.getCount()-1);
			}
		}
		else {
			refreshOnLayout();
		}
	}

	/**
	 * Waits for the first layout pass and removes its listener so it fires once. After 150 ms it
	 * switches to pull-from-end and puts the bottom indicator into the refreshing state.
	 */
	private void refreshOnLayout() {
		mPullToRefreshListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The view may have been destroyed during the 150 ms delay.
						if(mPullToRefreshListView == null)
							return;

						mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
						mPullToRefreshListView.setRefreshing(true);
					}
				}, 150);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The open message menu is dismissed along with the view, because its actions refer to
		// rows of this list.
		hideDeleteEventMenu();

		mPullToRefreshListView.setOnRefreshListener((OnRefreshListener2<ListView>) null);
		mPullToRefreshListView = null;
		mListView = null;
		mAdapter = null;
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Uses a single view type; each MessageBoxItem builds or reuses its own row view.
	 */
	private class MessageBoxListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.getCount();
        }

        @Override
        public Object getItem(int i) {
            return mItems.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return mItems.getItemId(i);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {

            return mItems.getItem(i).getItemView(i, view, viewgroup);
        }
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// When the ListView moves a row to its scrap heap, mItems gets that view before it is
		// reused.
		mItems.recycleView(view);
	}

	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
		if (mListView == null)
			return false;

		// The position counts header views, such as the refresh header. With one header, position
		// 3 maps to item index 2.
		int offset = mListView.getHeaderViewsCount();
		int index = position - offset;

		MessageBoxItem item = mItems.getItem(index);
		// A null item means there is no message at that index, so the long press is not consumed.
		if(item != null) {
			TextView content = (TextView) item.getItemView().findViewById(R.id.item_content);
			content.setMovementMethod(CustomLinkMovementMethod.getInstance());

			showMsgMenu(item.mData, (WebImageView)(item.getItemView().findViewById(R.id.item_image)));
			return true;
		}
		return false;
	}

	public PullToRefreshListView getListView() {
		return mPullToRefreshListView;
	}

	/**
	 * HTTP 403 shows a fixed message; any other code is formatted into the generic delete-error
	 * string.
	 */
	private void toastDeleteMessageError(int errorCode) {
		Context context = getReference().getActionBarBaseActivity();
		if(errorCode != HttpURLConnection.HTTP_FORBIDDEN) {
			Toast.makeText(context, String.format(context.getString(R.string.chat_delete_msg_error), errorCode), Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context, R.string.event_modify_1076, Toast.LENGTH_LONG).show();
		}
	}

	private void enableSendButton(boolean enable) {
		mReference.get().mInputBox.getSendButton().setEnabled(enable);
	}

	private void scrollToBottomInside(boolean smooth) {
		mListView.setSelection(mAdapter.getCount()-1);
	}

	/**
	 * Deleted messages get no menu, and if no action applies no dialog is shown. Delete is offered
	 * for your own message under 72 hours old, copy for plain text, and share for an image whose
	 * URI could be resolved.
	 */
	public void showMsgMenu(InterlocutionMessage msg, WebImageView imageView) {
		if(!msg.isDeleted()) {
			FragmentManager fm = mReference.get().getFragmentManager();

			String mime = msg.getContentType();

			boolean delete = (msg.isMessageSelf()&&(!msg.isOver72Hours()));
			boolean copy = Mime.isMimePlainText(mime);
			// The image URI is resolved before the menu is built, so the share entry appears only
			// when a file is actually available.
			final Uri imageUri = Mime.isMimeImage(mime) ? getImageUriByMessage(msg, imageView) : null;
			boolean share = imageUri != null;

			// Counts the applicable actions to size the two parallel arrays: str holds the labels
			// and action holds the matching action codes.
			int strItemSize = (delete ? 1 : 0) + (copy ? 1 : 0) + (share ? 1 : 0);

			if(strItemSize != 0) {
				final int str[] = new int[strItemSize];
				final int action[] = new int[strItemSize];

				// Entries are filled in the order delete, copy, share. For someone else's
				// plain-text message, str is {copy} and action is {1}, so tapping entry 0 runs
				// copyText.
				int itemIndex = 0;
				if(delete) {
					str[itemIndex] = R.string.delete;
					action[itemIndex++] = 0;
				}

				if(copy) {
					str[itemIndex] = R.string.copy;
					action[itemIndex++] = 1;
				}

				if(share) {
					str[itemIndex] = R.string.share;
					action[itemIndex++] = 2;
				}

				MenuDialogFragment menuFragment = MenuDialogFragment.newInstance(0, str,
					new OnMenuClickListener() {
	
						@Override
						public void onClickItem(DialogInterface dialog, int which) {
							// which is the tapped menu position; action maps it back to the
							// operation chosen when the menu was built.
							switch (action[which]) {
							case 0:
								getMsgData().deleteMessage(msg);
								break;
							
							case 1:
								copyText(msg);
								break;
	
							case 2:
								shareImage(msg, imageUri);
								break;
	
							default:
								break;
							}
						}
				});

				menuFragment.show(fm, TAG_MENU_REPLY_INTERLOCUTION);

			}
		}
	}

	private void hideDeleteEventMenu() {
		MenuDialogFragment menuFrag = (MenuDialogFragment) mReference.get().getFragmentManager().findFragmentByTag(TAG_MENU_REPLY_INTERLOCUTION);
		if(menuFrag != null) {
			menuFrag.dismiss();
		}
	}

	/**
	 * Only plain-text content goes to the clipboard, under a fixed label.
	 */
	private void copyText(InterlocutionMessage msg) {
		{
			ClipboardManager clipboard = (ClipboardManager)getReference().getActionBarBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			String mime = msg.getContentType();
			if(Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(mime)) {
				clipboard.setPrimaryClip(ClipData.newPlainText("Itofoo Message", msg.getContent()));
			}
			else if(Mime.MIME_IMAGE.getMimeType().equalsIgnoreCase(mime)) {
			}
		}
	}

	/**
	 * Returns null when no URI can be produced.
	 */
	private Uri getImageUriByMessage(InterlocutionMessage msg, WebImageView imageView) {
		Uri imageUri = null;

		// A message with a non-positive id has a local URI string as its content, so it is parsed
		// directly.
		if(msg.getId() <= 0) {
			imageUri = Uri.parse(msg.getContent());
		}
		else {
			String url = msg.getContent();
			url = BabyUtility.formatPhotoUrl(url);
			// A server image is shared only if it is already cached. The cached photo is copied
			// and then exposed through a file-provider URI; a failed copy leaves the result null.
			File cache = imageView.getCacheFile(url);
			if(cache != null) {
				ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
				cache = ImageUtility.copyCachePhoto(activity, imageView.getImageLoader(), url);

				if(cache != null) {
					imageUri = FileProviderUtility.fixUri(activity, cache, null);
				}
			}
		}

		return imageUri;
	}

	private void shareImage(InterlocutionMessage msg, Uri imageUri) {
		String mime = msg.getContentType();
		if(Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(mime)) {
		}
		else if(Mime.MIME_IMAGE.getMimeType().equalsIgnoreCase(mime)) {
			// The URI built in showMsgMenu is handed to the share helper together with the
			// message's MIME type.
			ImageUtility.shareImageUri(getReference().getActionBarBaseActivity(), imageUri, mime);
		}
	}

	@Override
	public void onMessageListChanged(boolean isInit) {
		// Only initial list loads rebuild the rows here; later changes arrive through the more
		// specific callbacks.
		if(!isInit) {
			return;
		}
		mItems.onMessageListChanged(isInit);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSyncComplete(int result, int messageCount, boolean newMessage) {
		// Scrolls to the newest row only when newMessage is false, then finishes the refresh for
		// whichever header was pulling.
		if(!newMessage) {
			scrollToBottomInside(true);
		}

		setRefreshComplete(result, messageCount, newMessage);
	}

	@Override
	public void onMessagesAdded(InterlocutionMessage newMsg, boolean toBottom) {
		// The message is added to mItems before the adapter is notified, so the list redraws with
		// the new row counted.
		mItems.onMessageAdded(newMsg);
		mAdapter.notifyDataSetChanged();
		if(toBottom) {
			scrollToBottomInside(true);
		}
	}

	@Override
	public void onReplySuccess(int currentId, int newId) {
		// Passes the old and new ids to mItems, which updates the matching row.
		mItems.onReplySuccess(currentId, newId);
	}

	@Override
	public void onReplyError(int currentId, int errorCode) {
		mItems.onReplyError(currentId, errorCode);
	}

	@Override
	public void onMessageDeleted(int id, int errorCode) {
		// mItems is updated first. The list redraws only on success (0); any other code shows a
		// toast instead.
		mItems.onMessageDeleted(id, errorCode);

		if(errorCode == 0) {
			mAdapter.notifyDataSetChanged();
		}
		else {
			toastDeleteMessageError(errorCode);
		}
	}

	@Override
	public void onToddlercareListChanged(int result) {
		// A non-zero result leaves the list as it is.
		if(result == 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Chooses the label in this order. Any error gives the failed text. A count of 0 gives the
	 * history-zero text when newMessage is true and the update-zero text otherwise. Any other
	 * count is formatted in, so 5 gives the update-count string with 5.
	 */
	private void setRefreshComplete(int errCode, int messageCount, boolean newMessage) {
		// If refresh is finish
		String refreshLabel = getReference().getString(R.string.chat_refreshend);

		if(errCode == 0) {
			// Show update message count
			if(messageCount == 0)
				refreshLabel = newMessage ?
					getReference().getString(R.string.chat_lasthistoryzero) : getReference().getString(R.string.chat_lastupdatezero);
			else
				refreshLabel = String.format(getReference().getString(R.string.chat_lastupdatecount), messageCount);
		}
		else {
			// error
			refreshLabel = getReference().getString(R.string.chat_refresh_failed);
		}

		// The label goes to the top header when newMessage is true and to the bottom footer
		// otherwise.
		if(newMessage) {
			mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(refreshLabel);
		}
		else {
			mPullToRefreshListView.getLoadingLayoutProxy(false, true).setImmediateLabel(refreshLabel);
		}

		// Call onRefreshComplete when the list has been refreshed.
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The view may have been destroyed during the 800 ms delay.
				if(mPullToRefreshListView == null) {
					return;
				}

				mPullToRefreshListView.onRefreshComplete();
				if(mPullToRefreshListView.getMode() != Mode.BOTH)
					mPullToRefreshListView.setMode(Mode.BOTH);
			}
		}, 800);
	}

	/**
	 * Only keyboard-shown events act; hiding the keyboard leaves the scroll position alone.
	 */
	public void onImeStateChanged(boolean show) {
		if(show) {
			// Scroll to the bottom after the next layout pass once the keyboard is shown.
			mListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b,
						int oldl, int oldt, int oldr, int oldb) {
					// Removing the listener first keeps the scroll to a single layout pass instead
					// of every later one.
					v.removeOnLayoutChangeListener(this);
					final ListView listView = (ListView)v;
					// Scrolls after the layout has shrunk for the keyboard, so the last row lands
					// above it.
					listView.smoothScrollToPosition(listView.getCount()-1);
				}

			});
		}
	}
}
