/*
 * Runs a group chat screen in which messages pass through review. It owns a
 * VerifiedGChatMessageData for loading and sending, plus a message box and an input box that both
 * receive this fragment. onCreate builds these three and fills the data's teacher and child lists
 * from the group's "extra"/"basicinfo" JSON. onViewCreated lays out the views and attaches the
 * message box as the data delegate, and onDestroyView detaches it again. Each send, delete or
 * confirm call shows a delayed progress dialog under a tag, and the matching response callback
 * hides that same tag on resume.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatInputManager;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.chat.IMEModel;
import com.velvivex.itofoolibrary.chat.ImeDetectLinearLayout;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.group.BaseChatFragment;
import com.velvivex.itofoolibrary.interlocution.InterlocutionGroup;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class VerifiedGChatFragment extends BaseChatFragment
{
	/**
	 * Progress dialog tag for sends; onResponseVerified hides it.
	 */
	static final String TAG_VERIFIED_CHAT_SENDING_MESSAGE = "tag_verified_chat_sending_message";
	/**
	 * Progress dialog tag for deletes; onVerifiedMessageDelete hides it.
	 */
	protected static final String TAG_VERIFIED_CHAT_DELETE_MESSAGE = "tag_verified_chat_delete_message";
	/**
	 * Shared by confirmVerifiedMessage and confirmEditMessage; onVerifiedMessageConfirm hides it.
	 */
	protected static final String TAG_VERIFIED_CHAT_CONFIRM_MESSAGE = "tag_verified_chat_confirm_message";
	
	VerifiedGChatMessageBox mMessageBox;
	VerifiedGChatInputBox mInputBox;
	
	/**
	 * Created in onCreate and set to null in onDestroy, so later access through
	 * VerifiedGChatModel.getMsgData gets null.
	 */
	VerifiedGChatMessageData mMsgData;
	
	public static VerifiedGChatFragment newInstance(String groupId)
	{
		VerifiedGChatFragment fragment = new VerifiedGChatFragment();
		fragment.setArguments(BaseChatFragment.createArgument(groupId));
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		ImeDetectLinearLayout v = (ImeDetectLinearLayout) inflater.inflate(R.layout.group_chat_fragment_verified, null);
		v.setImeStateHost(this);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		mMsgData = new VerifiedGChatMessageData();
		mMsgData.setGroupId(getGroupId());
		
		mMessageBox = new VerifiedGChatMessageBox(this);
		mInputBox = new VerifiedGChatInputBox(this);
		
		// getBasicInfo returns null when the group JSON or its "extra" object is missing, and the
		// result is passed on unchecked.
		JSONObject groupExtra = getBasicInfo();
		mMsgData._dataExtra.setTeachers(InterlocutionGroup.getInterlocutionGroupTeachers(groupExtra));
		mMsgData._dataExtra.setChildrenWithGuardians(InterlocutionGroup.getInterlocutionGroupChildren(groupExtra));
	}
	
	JSONObject getGroupExtra()
	{
		// mJsonGroupWithExtra comes from the base class; null means no group data yet.
		if(mJsonGroupWithExtra != null)
		{
			return mJsonGroupWithExtra.optJSONObject("extra");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the "basicinfo" object inside the group's "extra", or null when either level is
	 * absent.
	 */
	JSONObject getBasicInfo()
	{
		if(getGroupExtra() != null)
		{
			return getGroupExtra().optJSONObject("basicinfo");
		}
		else
		{
			return null;
		}
	}


	/**
	 * Refreshes the teacher and child lists whenever the group JSON changes. The title is
	 * rewritten only when the fragment registered under this class's name is added and not hidden.
	 */
	@Override
	protected void updateSelfGroupData(JSONObject jsonGroup)
	{
		super.updateSelfGroupData(jsonGroup);
		
		JSONObject groupExtra = getBasicInfo();
		mMsgData._dataExtra.setTeachers(InterlocutionGroup.getInterlocutionGroupTeachers(groupExtra));
		mMsgData._dataExtra.setChildrenWithGuardians(InterlocutionGroup.getInterlocutionGroupChildren(groupExtra));
		Fragment myFragment = getFragmentManager().findFragmentByTag(getClass().getName());
		if (myFragment != null && myFragment.isAdded() && myFragment.isHidden() == false) 
		{
			super.setCustomTitle(InterlocutionGroup.getIMGroupName(getJsonGroupWithExtra()));
		} 
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(InterlocutionGroup.getIMGroupName(getJsonGroupWithExtra()));
		
		// Unit managers get an action bar with a switch to the ordinary group chat.
		if (isUnitManager()) {
			showAuditCommunicateBar();
		}
		
		// Both flags are read before the delegate is attached, and both boxes receive the same
		// values.
		boolean isFirstTime = mMsgData.isLoaded();
		boolean addRefreshView = mMsgData.checkLoadData();
		mMessageBox.onViewCreated(view, isFirstTime, addRefreshView);
		mInputBox.onViewCreated(view, isFirstTime, addRefreshView);
		
		// Managers start with the review layer and a hidden input, which the edit action later
		// shows. Everyone else gets the normal buttons and a visible input.
		if (isUnitManager()) {
			mInputBox.setVerifiedLayer();
			hideInput();
		} else {
			mInputBox.setButtonLayer();
			showInput();
		}
		
		// The delegate and observer are attached only after both boxes have built their views.
		mMsgData.setDelegate(mMessageBox);
		mMsgData.registerObserver();
		
		showAuditTip();
	}
	
	protected void showAuditCommunicateBar() {
		restoreBarLeft();
		setLeftLLView(R.layout.actionbar_audit_communicate);
		getLeftLLView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popSelfFragment();
			}
		});
		getLeftLLView().findViewById(R.id.audit_communicate).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen and opens the unreviewed group chat for the same group id.
				popSelfFragment();
				pushZFragment(GroupChatFragment.newInstance(getGroupId()));
			}
		});
	}
	
	protected void showAuditTip() {
		Toast.makeText(requireContext(), R.string.interlocution_audit_tip, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroyView()
	{
		// Dismisses any open review popup and detaches the data from the message box before the
		// boxes tear down their views, so no data callback reaches a destroyed view.
		closePopupWindow();
		
		mMsgData.unRegisterObserver();
		mMsgData.setDelegate(null);
		
		mMessageBox.onDestroyView();
		mInputBox.onDestroyView();
		
		super.onDestroyView();
	}


	@Override
	public void onDestroy() {
		// Clears the data before the references are set to null; any use of these fields after
		// this point fails.
		mMsgData.clear();
		mMsgData.setDelegate(null);
		
		mMessageBox.onDestroy();
		mInputBox.onDestroy();
		
		mMsgData = null;
		mMessageBox = null;
		mInputBox = null;
		
		ChatMessageImageViewer.hideImageViewer(false);
		
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed()
	{
		// An open image viewer takes the back press first; otherwise the input manager decides
		// whether it consumes it.
		if(ChatMessageImageViewer.isShowing())
		{
			ChatMessageImageViewer.hideImageViewer(true);
			return true;
		}
		else
		{
			return mInputBox.getInputManager().onBackPressed();
		}
	}

	@Override
	public void onPhotoCropped(final Uri uri)
	{
		// A null uri is ignored; otherwise sending waits until the fragment is resumed.
		if (uri == null) {
			return;
		}
		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt() {
				// Collapses the additional input panel before sending.
				mInputBox.getInputManager().showHideAdditional(false, true);
				sendImage(uri);
			}
		});
	}

	@Override
	public void onPhotoCropped(final Uri[] uris)
	{
		if (uris != null && uris.length != 0) {
			runOnResume(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					// getMaxPhotosCount returns 1, so any selection of two or more photos shows
					// the limit alert.
					if (uris.length > getMaxPhotosCount()) {
						showAlertPhotosNumberLimited();
					}
					ChatInputManager inputManager = mInputBox.getInputManager();
					inputManager.showHideAdditional(false, true);
					for (Uri uri : uris) {
						sendImage(uri);
					}
				}
			});
		}
	}

	@Override
	public boolean sendImage(Uri imgUri)
	{
		// Without a logged-in network session this returns false, and no progress dialog appears.
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);

		mMsgData.sendImage(imgUri.toString());
		return true;
	}

	@Override
	public boolean sendMessage(String msg) {
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);
		
		mMsgData.sendMessage(msg);
		return true;
	}

	@Override
	public void clearText() {
		
	}

	@Override
	public boolean sendEmojiUrl(String url)
	{
		// Emoji are sent through the image-URL path.
		return sendImageUrl(url);
	}

	@Override
	public boolean sendImageUrl(String url)
	{
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);

		mMsgData.sendImageUrl(url);
		return true;
	}

	public void onGroupListChange() {
		// A null lookup, meaning the group is no longer listed, leaves the current data as it is.
		JSONObject jsonGroup = GroupList.sInstance.getIMGroupById(mGroupId);
		if (jsonGroup != null) {
			updateSelfGroupData(jsonGroup);
		}
	}
	
	public void onGroupClose() {
		// Deferred to resume so the dialog is shown only while the fragment is active.
		runOnResume(new BaseFragment.DoItOnResume() {
			
			@Override
			public void doIt() {
				showAlertGroupClose();
			}
		});
	}

	public void onGroupKickSelf() {
		// A kick shows the same close alert as a group close.
		runOnResume(new BaseFragment.DoItOnResume() {
			
			@Override
			public void doIt() {
				showAlertGroupClose();
			}
		});
	}
	
	protected void showAlertGroupClose() {
		// Reuses a dialog already registered under the tag, and shows it only if it is not yet
		// added, so repeated events do not stack alerts.
		ZDialogFragment.ZAlertDialogFragment fragment = (ZDialogFragment.ZAlertDialogFragment) getFragmentManager().findFragmentByTag("group_chat_alert_close");
		if (fragment == null) {
			fragment = ZDialogFragment.ZAlertDialogFragment.newInstance(
					String.format(getString(R.string.group_chat_alert_close), SchoolBus.getGroupName(getJsonGroupWithExtra())), 
					new ZDialogFragment.OnDialogButtonClickListener() {

						@Override
						public void doPositiveClick() {
							// Either button leaves the closed group's screen.
							popSelfFragment();
						}
						@Override
						public void doNegativeClick() {
							popSelfFragment();
						}
					});
		}
		if (!fragment.isAdded()) {
			fragment.show(getFragmentManager(), "group_chat_alert_close");
		}
	}

	@Override
	public void onImeStateChanged(boolean isShown) {
		mMessageBox.onImeStateChanged(isShown);
	}

	@Override
	public int getMaxPhotosCount() {
		return 1;
	}
	
	VerifiedGChatData mPopupData;
	/**
	 * Chooses the review menu by role. Nothing appears in the guardian-care app. Unit managers get
	 * the menu with approve for any message, and other users get it without approve.
	 */
	public void showReviewAlert(String destName, View anchorView, VerifiedGChatData chatData)
	{
		if(!BaseApplication.sharedApplication().isApplicationGuardianCare())
		{
			if(isUnitManager())
			{
				popReviewMenu(destName,anchorView,chatData,true);
			}
			else//非管理人员，只能对自已发出的内容进行操作
			{
				if(chatData.getUser() == Network.getInstance().getUserId())
				{
					popReviewMenu(destName,anchorView,chatData,false);
				}
			}
		}
	}
	
	protected boolean isUnitManager() {
		ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
		return service.isUnitManager();
	}
	
	/**
	 * Builds and shows the review popup for one message. Approve is hidden unless showApprove is
	 * set, and edit is hidden unless the message MIME type equals plain text, ignoring case. The
	 * message is remembered in mPopupData until closePopupWindow clears it.
	 */
	protected void popReviewMenu(final String destName, View anchorView, final VerifiedGChatData chatData, boolean showApprove) {
		View popMenu = getLayoutInflater().inflate(R.layout.layout_pop_review_interlocution, null);
		
		TextView doneView = (TextView) popMenu.findViewById(R.id.tv_review_done);
		TextView editView = (TextView) popMenu.findViewById(R.id.tv_review_edit);
		TextView deleteView = (TextView) popMenu.findViewById(R.id.tv_review_delete);
		View doneDivider = popMenu.findViewById(R.id.divider_1);
		View editDivider = popMenu.findViewById(R.id.divider_2);
		if(!showApprove)
		{
			doneView.setVisibility(View.GONE);
			doneDivider.setVisibility(View.GONE);
		}
		
		if(!chatData.getMime().equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType()))
		{
			editView.setVisibility(View.GONE);
			editDivider.setVisibility(View.GONE);
		}

		// Kept so isPopupDataInArray can tell whether a given list of ids includes the message the
		// popup is open for.
		mPopupData = chatData;
		
		mPopupWindow = new PopupWindow(popMenu,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and not outside-touchable, so the popup takes input until one of its actions
		// closes it.
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		
		int xoff = WidgetUtility.dp2px(getActivity(), 20);
		int yoff = WidgetUtility.dp2px(getActivity(), 64);
		// Anchored directly at anchorView with zero offset, using top-right gravity.
		mPopupWindow.showAsDropDown(anchorView, 0, 0, Gravity.TOP | Gravity.RIGHT);
		
		editView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePopupWindow();
				
				// Managers re-edit the message in the input box, which is hidden for them until
				// now. Other users only get the text copied into their input.
				if(isUnitManager())
				{
					changeInputWithMessage(destName, chatData);
					
					showInput();
				}
				else
				{
					copyVerifiedMessageToInput(chatData);
				}
			}
		});
		
		deleteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePopupWindow();
				
				deleteVerifiedMessage(chatData);
			}
		});
		
		doneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePopupWindow();
				
				confirmVerifiedMessage(chatData);
			}
		});
	}

	PopupWindow mPopupWindow;
	/**
	 * Dismisses and drops the popup if one is open; mPopupData is cleared even when none is.
	 */
	public void closePopupWindow()
	{
		if(mPopupWindow != null)
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		mPopupData = null;
	}
	
	public boolean isPopupDataInArray(ArrayList<String> list)
	{
		// Returns false when no popup message is recorded or the list is null; otherwise matches
		// by message id.
		if(mPopupData==null || list == null)
		{
			return false;
		}
		return list.contains(mPopupData.getMessageId());
	}
	
	public void hideInput() {
		mInputBox.getInputView().setVisibility(View.GONE);
	}
	
	public void showInput() {
		mInputBox.getInputView().setVisibility(View.VISIBLE);
	}

	public void changeInputWithMessage(String destName, VerifiedGChatData chatData)
	{
		mInputBox.resetUnitReEditMessage(destName,chatData);
	}
	
	protected void copyVerifiedMessageToInput(VerifiedGChatData chatData)
	{
		mInputBox.resetInputText(chatData.getContent());
	}
	
	//删除信息
	protected void deleteVerifiedMessage(VerifiedGChatData chatData)
	{
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_DELETE_MESSAGE, true, 300L);
		mMsgData.deleteMessage(chatData);
	}
	
	//确定信息
	protected void confirmVerifiedMessage(VerifiedGChatData chatData)
	{
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_CONFIRM_MESSAGE, true, 300L);
		mMsgData.confirmMessage(chatData);
	}
	
	/**
	 * Uses the confirm tag, so the confirm response callback hides its dialog.
	 */
	protected void confirmEditMessage(VerifiedGChatData chatData)
	{
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_CONFIRM_MESSAGE, true, 300L);
		mMsgData.confirmWithEditMessage(chatData);
	}

	public void onResponseVerified(final VerifiedGChatData data,final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt()
			{
				// Hides the sending tag whatever the outcome; only a zero errCode counts as
				// success.
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_SENDING_MESSAGE);
				if(errCode == 0)
				{
					toast(getString(R.string.send_success));
					// Only text messages let the input box react to a successful send.
					if(data.getMime().equalsIgnoreCase(Mime.MIME_TXT.getMimeType()))
					{
						mInputBox.onSendMessageSuccess();
					}
				}
				else
				{
					showAlert(getString(R.string.event_send_fail_tips));
				}
			}

		});
	}

	public void onVerifiedMessageDelete(final VerifiedGChatData data,final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt()
			{
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_DELETE_MESSAGE);
				if(errCode == 0)
				{
					toast(getString(R.string.delete_success));
				}
				else 
				{
					// Codes below -10 map to the network message: for example -11 shows the
					// network failure text and -3 shows the generic delete failure.
					final int errorId = (errCode < -10) ? R.string.delete_fail_network : R.string.delete_fail;
					showAlert(getString(errorId));
				}
				
			}

		});
	}

	public void onVerifiedMessageConfirm(final VerifiedGChatData data,final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt()
			{
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_CONFIRM_MESSAGE);
				if(errCode == 0)
				{
					toast(getString(R.string.operation_success));
					if(data.getMime().equalsIgnoreCase(Mime.MIME_TXT.getMimeType()))
					{
						mInputBox.onConfirmMessage();
					}
				}
				else 
				{
					// Codes below -10 show the system-busy text, so -12 reports busy while -1
					// reports a plain operation failure.
					final int errorId = (errCode < -10) ? R.string.send_failure_system_busy : R.string.operation_failure;
					showAlert(getString(errorId));
				}
				
			}

		});
	}

	/**
	 * Base for helpers that hold this fragment through IMEModel; getMsgData reads the referenced
	 * fragment's data, which is null after onDestroy.
	 */
	abstract static class VerifiedGChatModel extends IMEModel<VerifiedGChatFragment>
	{
		public VerifiedGChatModel(VerifiedGChatFragment fragment)
		{
			super(fragment);
		}

		VerifiedGChatMessageData getMsgData()
		{
			return getReference().mMsgData;
		}
	}
}
