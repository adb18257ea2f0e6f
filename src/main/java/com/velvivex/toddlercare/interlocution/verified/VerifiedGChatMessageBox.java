/*
 * Drives the chat message list: a pull-to-refresh list view whose adapter delegates each row to
 * mItems, plus callbacks from the message data and from the user-info and identity lists. Pulling
 * down asks the message data for older messages, and pulling up asks for newer ones. The data
 * reports back through onSyncComplete and the onMessage callbacks, which update mItems, notify the
 * adapter and may scroll to the bottom. Group events are forwarded to the fragment or deferred
 * with runOnResume. The constructor registers delegates that are removed only in onDestroy, while
 * onDestroyView clears the view fields earlier, which is why the adapter is null-checked before
 * each notify.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

public class VerifiedGChatMessageBox extends VerifiedGChatFragment.VerifiedGChatModel implements AbsListView.RecyclerListener,
		UserInfoList.IUserInfoListDelegate, UserIdentityInfoList.IIdentityInfoDelegate, VerifiedGChatMessageData.IGChatDelegate {
	protected ListView mListView;
	protected PullToRefreshListView mPullToRefreshListView;
	/**
	 * Created with the object, so the item model outlives view destruction, while mAdapter is
	 * rebuilt in each onViewCreated.
	 */
	protected VerifiedGChatMessageBoxItems mItems = new VerifiedGChatMessageBoxItems(this);
	protected MessageBoxListAdapter mAdapter;



	private LinearLayout mFloatingLayer;
	private TextView mUnreadTextView;


	public VerifiedGChatMessageBox(VerifiedGChatFragment reference) {
		super(reference);
		
		UserInfoList.getInstance().addDelegate(this);
		UserIdentityInfoList.sInstance.registerDelegate(this);
	
	}

	@Override
	public void onViewCreated(View view, boolean isFirstLoad, boolean orientationChanged) {
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.message_box);
		mListView = mPullToRefreshListView.getRefreshableView();

		mFloatingLayer = (LinearLayout) view.findViewById(R.id.chat_floating_layer);
		mUnreadTextView = (TextView) view.findViewById(R.id.chat_unread_text);


		// This proxy covers only the start (top) loading layout; the second proxy covers the end
		// layout, and the two differ only in their refreshing label.
		ILoadingLayout mLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		mLoadingLayout.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
		mLoadingLayout.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
		mLoadingLayout.setRefreshingLabel(getReference().getString(R.string.chat_loading_history));
		mLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		mLoadingLayout.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
		mLoadingLayout.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
		mLoadingLayout.setRefreshingLabel(getReference().getString(R.string.chat_loading));
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMsgData().getOldMessages();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMsgData().getNewMessages();
			}
		});

		// The model is rebuilt before the adapter is attached, so the adapter's first count
		// reflects current data.
		mItems.onMessageListChanged(true);
		mAdapter = new MessageBoxListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setRecyclerListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.d("checkUnReadMsgViewed", "onScroll first=" + firstVisibleItem +
						",visible=" + visibleItemCount + ", total=" + totalItemCount);
			}
		});


		mFloatingLayer.setVisibility(View.GONE);

		// On a recreated view rather than a first load, the list jumps to its last row.
		if (!isFirstLoad) {
			mListView.setSelection(mListView.getCount() - 1);
		}

		// When the data is already up to date, a recreated view fetches only newer messages;
		// otherwise a full refresh runs after the first layout.
		if (getMsgData().isUpdated()) {
			if (!isFirstLoad) {
				getMsgData().getNewMessages();
			}
		} else {
			// need to refreshData
			refreshOnLayout();
		}

	}

	private void refreshOnLayout() {
		// Waits for a layout pass and then 150 ms more before refreshing, so setRefreshing acts on
		// a laid-out list; the listener removes itself so that it fires once.
		mPullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				view.removeOnLayoutChangeListener(this);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						refreshData();
					}
				};
				view.postDelayed(runnable, 150);
			}
		});
	}

	private void refreshData() {
		if (mPullToRefreshListView == null) {
			return;
		}
		// Forcing PULL_FROM_END before setRefreshing(true) makes the refresh start from the end,
		// which through the listener set in onViewCreated requests new messages;
		// setRefreshComplete later restores BOTH.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.setRefreshing(true);
	}

	@Override
	public void onDestroyView() {
		// After this point, refreshData and the delayed completion runnable see a null
		// mPullToRefreshListView and do nothing.
		mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mPullToRefreshListView = null;
		mListView.setOnScrollListener(null);
		mListView = null;
		mAdapter = null;
		mFloatingLayer = null;
		mUnreadTextView = null;
	}

	@Override
	public void onDestroy() {
		UserIdentityInfoList.sInstance.unregisterDelegate(this);
		UserInfoList.getInstance().delDelegate(this);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Rows leaving the screen are handed back to the item model for recycling.
		mItems.recycleView(view);
	}

	@Override
	public void onUserInfoChanged(UserInfo user) {
		if (user != null) {
			// Each user id is added only once, and the adapter redraws only on that first report,
			// so repeated updates for the same user cause no redraw.
			if (!mItems.getQueryedList().contains(user.userId)) {
				mItems.getQueryedList().add(user.userId);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}



	@Override
	public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo info) {
		if (info != null) {
			if (!mItems.getQueryedList().contains(info.userId)) {
				mItems.getQueryedList().add(info.userId);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onIdentityListChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public PullToRefreshListView getListView() {
		return mPullToRefreshListView;
	}

	@Override
	public void onToddlerListChanged(int flag) {
		switch (flag) {
			// Only flag 0 triggers a redraw; every other flag is ignored.
			case 0x00:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onGroupClose() {
		getReference().onGroupClose();
	}

	@Override
	public void onGroupKickSelf() {
		getReference().onGroupKickSelf();
	}

	@Override
	public void onGroupListChange() {
		getReference().onGroupListChange();
	}

	private void toastDeleteMessageError(int responseCode) {
		Context context = getReference().getActionBarBaseActivity();
		// A 403 gets its own message; any other code is formatted into the generic error text, for
		// example 500 is inserted through String.format.
		if (responseCode != 403) {
			Toast.makeText(context, String.format(context.getString(R.string.chat_delete_msg_error), responseCode),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, R.string.event_modify_1076, Toast.LENGTH_LONG).show();
		}
	}

	private void enableSendButton(boolean enable) {
		mReference.get().mInputBox.getSendButton().setEnabled(enable);
	}

	private void scrollToBottomInside(boolean anim) {
		// Returns early after onDestroyView, when both the list and the adapter are null.
		if (mListView == null || mAdapter == null) {
			return;
		}
		mListView.setSelection(mAdapter.getCount() - 1);
	}

	@Override
	public void onMessageListChanged(boolean changed) {
		// An unchanged list skips both the model rebuild and the redraw.
		if (!changed) {
			return;
		}
		mItems.onMessageListChanged(changed);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSyncComplete(int responseCode, int msgCount, boolean isHistory) {
		// Only syncs of new messages scroll to the bottom, so loading history keeps the reader's
		// position.
		if (!isHistory) {
			scrollToBottomInside(true);
		}
		setRefreshComplete(responseCode, msgCount, isHistory);
		// The group-close alert is shown after the refresh label has already been set.
		if (responseCode == 403) {
			getReference().showAlertGroupClose();
		}
	}

	@Override
	public void onMessageAdded(VerifiedGChatData msg, boolean scrollToBottom) {
		mItems.onMessageAdded(msg);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (scrollToBottom) {
			scrollToBottomInside(true);
		}
	}

	@Override
	public void onMessageRemoved(VerifiedGChatData msg, int responseCode) {
		mItems.onMessageRemoved(msg, responseCode);
		// mItems receives every result code, but the adapter redraws only on code 0.
		if (responseCode == 0 && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessageConfirmed(VerifiedGChatData msg) {
		mItems.onMessageConfirmed(msg);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		scrollToBottomInside(true);
	}

	@Override
	public void onResponseVerified(VerifiedGChatData data, int responseCode) {
		getReference().onResponseVerified(data, responseCode);
	}

	@Override
	public void onVerifiedMessageDelete(VerifiedGChatData data, int size) {
		getReference().onVerifiedMessageDelete(data, size);
	}

	@Override
	public void onVerifiedMessageConfirm(VerifiedGChatData message, int responseCode) {
		getReference().onVerifiedMessageConfirm(message, responseCode);
	}

	@Override
	public void onGroupActionAdded(final ArrayList<String> msgIds, final int posterId) {
		// The work is deferred until the fragment resumes. An open popup showing any affected
		// message id is closed before the list refreshes, and the toast appears only when the
		// poster is not the current user.
		getReference().runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				VerifiedGChatFragment fragment = getReference();
				if (fragment.isPopupDataInArray(msgIds)) {
					getReference().closePopupWindow();
				}
				refreshData();

				if (posterId != Network.getInstance().getUserId()) {
					toastNewMessage();
				}
			}
		});

	}

	@Override
	public void onGroupActionConfirmed(final ArrayList<String> msgIds, int tipCount) {
		doRefreshMsgIds(msgIds);
	}

	@Override
	public void onGroupActionDeleted(final ArrayList<String> msgIds, int tipCount) {
		doRefreshMsgIds(msgIds);

	}

	private void doRefreshMsgIds(final ArrayList<String> msgIds) {
		getReference().runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				VerifiedGChatFragment fragment = getReference();
				if (fragment.isPopupDataInArray(msgIds)) {
					getReference().closePopupWindow();
				}
				refreshData();
			}
		});
	}

	@Override
	public void onGroupMessage(VerifiedGChatData msg) {
		mItems.onMessageAdded(msg);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// The message is added and drawn at once, but the toast waits until the fragment resumes.
		getReference().runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				toastNewMessage();
			}
		});
	}

	private void toastNewMessage() {
		Context context = mListView.getContext();
		Toast.makeText(context, R.string.event_vehicle_group_chat_new_message_tip, Toast.LENGTH_SHORT).show();
	}

	private void setRefreshComplete(int responseCode, int msgCount, boolean isHistory) {
		String result = getReference().getString(R.string.chat_refreshend);
		// Label choice: code 0 with 0 messages gives the history-zero or update-zero text; code 0
		// with 5 messages formats 5 into chat_lastupdatecount; any nonzero code gives the failed
		// text.
		if (responseCode == 0) {
			if (msgCount == 0) {
				if (isHistory) {
					result = getReference().getString(R.string.chat_lasthistoryzero);
				} else {
					result = getReference().getString(R.string.chat_lastupdatezero);
				}
			} else {
				result = String.format(getReference().getString(R.string.chat_lastupdatecount), msgCount);
			}
		} else {
			result = getReference().getString(R.string.chat_refresh_failed);
		}

		if (mPullToRefreshListView == null) {
			return;
		}
		// The label goes to the layout that started the refresh: the top one for history, the
		// bottom one for new messages.
		if (isHistory) {
			mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(result);
		} else {
			mPullToRefreshListView.getLoadingLayoutProxy(false, true).setImmediateLabel(result);
		}
		// After 800 ms the refresh closes and the mode returns to BOTH, undoing the PULL_FROM_END
		// set in refreshData; the null check covers a view destroyed in the meantime.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView != null) {
					mPullToRefreshListView.onRefreshComplete();
					if (mPullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
			}
		};
		mPullToRefreshListView.postDelayed(runnable, 800);
	}

	public void onImeStateChanged(boolean shown) {
		if (shown) {
			// When the keyboard appears, scrolling waits for the resulting layout pass so that it
			// uses the new list height; the listener removes itself after one use.
			mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					ListView listView = (ListView) v;
					listView.smoothScrollToPosition(listView.getCount() - 1);
				}
			});
		}
	}

	/**
	 * Holds no state of its own; every call reads mItems, so mItems must be updated before
	 * notifyDataSetChanged.
	 */
	protected class MessageBoxListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mItems.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.getItemId(position);
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mItems.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each item builds its own row view or reuses convertView.
			return mItems.getItem(position).getItemView(position, convertView, parent);
		}
	}

}
