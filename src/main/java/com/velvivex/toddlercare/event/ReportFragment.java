/*
 * Shows, creates and edits a report event for a baby, with rich text, attachments, a reply-request
 * switch, likes and comment counts. The template base calls createUIData to get a UIAggregate. Its
 * parse reads the event JSON into fields, initWidget binds the views, flush and updateRelationShip
 * set what is visible and enabled, and writeTo writes the fields back into the event. The Draft
 * and Sent buttons set mIsDraft before the template save, and getEventInformation turns that flag
 * into the event tag. Like and comment counts come from the PhotoCommentData singleton, which
 * onDestroy clears. The More menu exports a PDF through ReportExportHelper after storage
 * permission is granted.
 */
package com.velvivex.toddlercare.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MultiMediaSelectorV2;
import com.velvivex.itofoolibrary.common.RichEditorFragment;
import com.velvivex.itofoolibrary.common.StateButton;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeView;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventPMTemplate;
import com.velvivex.itofoolibrary.event.PhotoCommentDetailFragment;
import com.velvivex.itofoolibrary.event.PhotoCommentFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.setting.ExportHelper;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives text from the full-screen RichEditorFragment through OnEditorRichTextListener and
 * passes it on to the current UIAggregate.
 */
public class ReportFragment extends EventPMTemplate implements
		RichEditorFragment.OnEditorRichTextListener {
	/**
	 * Child fragment tagged "MultiMediaSelector", so onViewCreated reuses it after the view is
	 * recreated. It stays null until onViewCreated runs, which is why writeTo checks it.
	 */
	MultiMediaSelectorV2 mMultiMediaSelectorV2;
	/**
	 * Set only by onClickDraft and onClickSent just before the template save; getEventInformation
	 * reads it to pick tag -3 or 0.
	 */
	private boolean mIsDraft;

	/**
	 * Created once, in onViewCreated, when still null. Its delegate is replaced before each
	 * download so a failure reaches the handler for the chosen menu item.
	 */
	ReportExportHelper mExportHelper;

	/**
	 * Adds two delegates that pass export failures back to the owning ReportFragment. Each returns
	 * early when the helper is already destroyed, so a late callback after teardown does nothing.
	 */
	private static class ReportExportHelper extends ExportHelper {

		public ReportExportHelper(ReportFragment fragment, int babyId, boolean addBottomLine) {
			super(fragment, babyId, addBottomLine);
		}

		/**
		 * Non-static inner class, so it reaches the enclosing helper's mFragment; it must be
		 * created as mExportHelper.new, as in onClickSendPdf.
		 */
		public class ReportSendFileDelegate extends ExportSendFileDelegate {
			@Override
			public void onExportFileFailed(int result) {
				if (ReportExportHelper.this.isDestroyed())
					return;

				((ReportFragment)ReportExportHelper.this.mFragment).onExportFileFailed();
			}
		}
		
		public class ReportOpenFileDelegate extends ExportOpenFileDelegate {
			@Override
			public void onExportFileFailed(int result) {
				if (ReportExportHelper.this.isDestroyed())
					return;

				((ReportFragment)ReportExportHelper.this.mFragment).onSendFileFailed();
			}
		}
	}

	/**
	 * Holds the per-event UI state. parse fills the fields, and initWidget loads strRichContent
	 * into the editor, so the editor shows whatever parse stored before binding. The reply fields
	 * decide what flush and updateRelationShip show.
	 */
	private class UIAggregate extends EventModelBaseTemplate.UIData {
		public Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView() {
			@Override
			public void initWidget(View root, int id) {
				super.initWidget(root, id);

				// Hides the date picker button on read-only events, so the date can only be
				// changed while editable.
				choiceDateTimeView.getImageButton().setVisibility(mEventEditable ? View.VISIBLE : View.GONE);
			}

			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				// Ignores changes made while the UI is being reset, so the reset does not
				// overwrite the stored dateTime.
				if (UIAggregate.this.mReseting)
					return;

				this.dateTime = dateTime;
			}
		};

		public Unit_Switch unitSwitch = new Unit_Switch() {
			@Override
			public void modifySwitch(boolean checked) {
		    	// Only switching off asks for confirmation. OK keeps it off, and Cancel checks the
		    	// switch again so the stored state returns to true.
		    	_isChecked = checked;
		    	if (!_isChecked)
		    	{
		            ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_need_reply_tips, new ZDialogFragment.OnDialogButtonClickListener() {
						
						@Override
						public void doPositiveClick() { }
						
						@Override
						public void doNegativeClick() {
		    		        unitSwitch._switch.setChecked(true);
						}
					}).show(getFragmentManager(), "TAG_NEED_REPLY_TIPS");
		    	}
			}
		};

        LinearLayout mLayoutIfNeedReply;
        TextView mTxtIfNeedReply;
		LinearLayout		mLayoutReplyRead;
		LinearLayout		mLayoutReplyUnRead;
		StateButton			mReplyRead;
		StateButton			mReplyUnRead;

        RichEditorHelper mRichEditorHelper;

		LinearLayout		mLayoutButtons;
		TextView			mBtnDraft;
		TextView			mBtnSent;

		RelativeLayout rl_comment;
		TextView tv_thumbs_up;
		TextView tv_comment;
		TextView tv_thumbs_up_count;
		TextView tv_comment_count;
		LinearLayout ll_detail;
		RichEditor richeditor;
		/**
		 * HTML of the report body. The editor's text listener and onEditorRichText keep it
		 * current, and it is passed to the full editor on tap.
		 */
		String strRichContent;

		/**
		 * True only when parse got no event, meaning a new report; flush then shows the creation
		 * layout.
		 */
		boolean bInit;

		boolean bNeedReply;
		/**
		 * Relation code of whoever replied; null or empty means no reply yet. A non-empty value
		 * makes the event read-only in parse and is written back by writeTo.
		 */
		String strReplyRelation; 

		ReportFragment getReportFragment() { return ReportFragment.this; }

		@Override
		public void parse(EventInformation eventInfo) {
			// A new report takes its date from the event date and its reply switch from the saved
			// setting, which defaults to true.
			if (eventInfo == null)
			{
				unitChoiceDateTimeView.initDateFromEventDate();
				bInit = true;
				bNeedReply = ReportFragment.this.getIfNeedReply();
				strReplyRelation = null;
				strRichContent = null;
				unitSwitch._isChecked = bNeedReply;
			}
			else
			{
				unitChoiceDateTimeView.initDateFromInformation(eventInfo);
				bInit = false;
				// For existing events, needreply defaults to false and is read only when the key
				// is present.
				bNeedReply = false;
				if (eventInfo._event != null && eventInfo._event.has("needreply"))
				{
					bNeedReply = Network.parseBooleanExValue(eventInfo._event, "needreply", false);
				}

				strReplyRelation = Network.parseStringValue(eventInfo._event, "replyrelation", null);
				// The plain "note" has its newlines turned into <br> as a fallback, and "richnote"
				// replaces it when present. For example, note "a\nb" with no richnote gives
				// "a<br>b".
				strRichContent = Network.parseStringValue(eventInfo._event, "note", "").replaceAll("\n", "<br>");
				strRichContent = Network.parseStringValue(eventInfo._event, "richnote", strRichContent);

				unitSwitch._isChecked = bNeedReply;

				// a report that already has a reply can no longer be edited
				if (!TextUtils.isEmpty(strReplyRelation))
				{
					ReportFragment.this.mEventEditable = false;
				}
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
            // Every save, editing included, stores the switch state as the default for the next
            // new report.
            ReportFragment.this.setIfNeedReply(unitSwitch._isChecked);
			ChoiceDateTimeView.setCalendarWithDate(eventInfo._time, unitChoiceDateTimeView.dateTime);

			if (eventInfo._event == null)
				eventInfo._event = new JSONObject();
			
			JSONObject jsonObj = eventInfo._event;
			try {
				jsonObj.put("type", mEventType.getEvent());

				// Stores both forms of the body: plain text under "note" and HTML under
				// "richnote", matching how parse reads them back.
				jsonObj.put("note", mRichEditorHelper.getText());
				jsonObj.put("richnote", mRichEditorHelper.getHtml());
				jsonObj.put("event_version", 1);

				// Attachments are written only when the selector exists; otherwise any existing
				// "attachments" key is left untouched.
				if (mMultiMediaSelectorV2 != null)
					jsonObj.put("attachments", mMultiMediaSelectorV2.getMediaList());

				{
					eventInfo._event.put("needreply", unitSwitch._isChecked);
					// The reply relation is written back only when one was parsed, so saving keeps
					// an existing reply.
					if (!TextUtils.isEmpty(strReplyRelation))
					{
						eventInfo._event.put("replyrelation", strReplyRelation);
					}
				}
			} catch (JSONException e) {
				// A JSON failure is only logged, and the event keeps whatever keys were already
				// put.
				e.printStackTrace();
			}
		}

		@Override
		public void initWidget(View root) {
			unitChoiceDateTimeView.initWidget(root, R.id.choiceDateTimeView);
			
			unitSwitch.initWidget(root, R.id.switchCheck);

			mLayoutIfNeedReply = (LinearLayout)root.findViewById(R.id.layoutIfNeedReply);
			mTxtIfNeedReply = (TextView)root.findViewById(R.id.tv_need_reply);

			mLayoutReplyRead = (LinearLayout)root.findViewById(R.id.layoutReplyRead);
			mLayoutReplyUnRead = (LinearLayout)root.findViewById(R.id.layoutReplyUnRead);
			mReplyRead = (StateButton)root.findViewById(R.id.replyRead);
			mReplyUnRead = (StateButton)root.findViewById(R.id.replyUnRead);

			mLayoutButtons = (LinearLayout)root.findViewById(R.id.layout_buttons);
			mBtnDraft = (TextView)root.findViewById(R.id.draft);
			mBtnSent = (TextView)root.findViewById(R.id.sent);

			mBtnDraft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickDraft();
				}
			});
			
			mBtnSent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickSent();
				}
			});

            richeditor = (RichEditor) root.findViewById(R.id.richeditor);
            Log.d("BaseFragment-LifeCycle", "initWidget strRichContent = " + strRichContent);
            // A new helper is built on every initWidget and filled from strRichContent, which is
            // null for a new report.
            mRichEditorHelper = new RichEditorHelper();
            mRichEditorHelper.init(getActivity(), richeditor, null, false);
            mRichEditorHelper.setPlaceholder(getString(R.string.event_report));
            mRichEditorHelper.setHtml(strRichContent);
            // Each edit updates strRichContent and re-runs updateRelationShip, so the save buttons
            // follow whether the text is empty.
            mRichEditorHelper.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                @Override
                public void onTextChange(String html) {
                    Log.d("BaseFragment-LifeCycle", "onTextChange runOnResume = " + html);
                    UIAggregate.this.strRichContent = html;
                    UIAggregate.this.updateRelationShip();
                }
            });

			// A single tap opens the full editor with the current HTML, and its result comes back
			// through onEditorRichText. Taps are ignored when the event is read-only. A double tap
			// shows the plain text in a large font when it is not empty.
			richeditor.setOnRichClickListener(new RichEditor.OnRichClickListener() {
				@Override
				public void onRichClick() {
					if (!mEventEditable) {
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.comment_detail));
					bundle.putString("richcontent", strRichContent);
					bundle.putString("placeholder", getString(R.string.event_report_detail_hint));
					bundle.putBoolean("editable", mEventEditable);
					Log.d("BaseFragment-LifeCycle", "onRichClick strRichContent = " + strRichContent);
					pushZFragment(RichEditorFragment.newInstance(bundle, ReportFragment.this));
				}

				@Override
				public void onRichDoubleClick() {
					CharSequence plainText = mRichEditorHelper.getText();
					if (plainText.length() > 0)
						TextUtility.showLargeFont(getActivity(), plainText.toString(), mBabyId);
				}
			});

			// Web-app link handling needs a baby, so it is skipped when mBabyId is 0.
			if (mBabyId != 0)
			TextUtility.richClickWebAppURL(BabyList.getInstance().getBabyById(mBabyId), richeditor);

			rl_comment = (RelativeLayout)root.findViewById(R.id.rl_comment);
			tv_thumbs_up = (TextView)root.findViewById(R.id.tv_thumbs_up);
			tv_comment = (TextView)root.findViewById(R.id.tv_comment);
			tv_comment.setText(R.string.reply);
			tv_thumbs_up_count = (TextView)root.findViewById(R.id.tv_thumbs_up_count);
			tv_comment_count = (TextView)root.findViewById(R.id.tv_comment_count);
			ll_detail = (LinearLayout)root.findViewById(R.id.ll_detail);

			// Hides the comment bar when the event's community does not permit report comments;
			// events with communityId 0 or less skip the check.
			if (mEventInfo != null && mEventInfo._communityId > 0
					&& !CommunityPermission.getInstance().isReportCommentPermit(mEventInfo._communityId))
				rl_comment.setVisibility(View.GONE);

			// A like needs a network connection and, outside the GuardianCare app, an unexpired
			// auth. Otherwise the auth dialog opens instead.
			tv_thumbs_up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkConnected())
					{
						Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
						return;
					}

					if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
						return;
					}

					// the tag holds the id of the user's own like, 0 when not liked yet
					int commentId = tv_thumbs_up.getTag() == null ? 0 : (Integer) tv_thumbs_up.getTag();
					if (commentId == 0) {
						addThumbsUp(getReportFragment().mEventInfo._eventId, "comment/like");
					} else {
						deleteThumbsUp(getReportFragment().mEventInfo._eventId, commentId, "comment/like");
					}
				}
			});

			// Opening the reply screen checks auth the same way as the like button, but the detail
			// list below opens with no check.
			tv_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
						return;
					}

					Bundle args = new Bundle();
					args.putInt("babyid", mBabyId);
					args.putParcelable("event_info", mEventInfo);
					pushZFragment(PhotoCommentFragment.newInstance(args, ReportFragment.this));
				}
			});

			ll_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("babyid", mBabyId);
					args.putParcelable("event_info", mEventInfo);
					pushZFragment(PhotoCommentDetailFragment.newInstance(args, ReportFragment.this));
				}
			});
		}

		@Override
		public void flush() {
			unitChoiceDateTimeView.flush();

			if (bInit || mEventInfo == null)
			{
				mLayoutIfNeedReply.setVisibility(View.VISIBLE);
				mTxtIfNeedReply.setText(R.string.event_need_ifreply);
				mLayoutReplyRead.setVisibility(View.GONE);
				mLayoutReplyUnRead.setVisibility(View.GONE);
				rl_comment.setVisibility(View.GONE);
			}
			else
			{
				if (bNeedReply) {
					mLayoutIfNeedReply.setVisibility(View.VISIBLE);
					mTxtIfNeedReply.setText(R.string.event_need_needreply);
				} else {
					mLayoutIfNeedReply.setVisibility(View.VISIBLE);
					mTxtIfNeedReply.setText(R.string.event_need_ifreply);
				}
				if (bNeedReply)
				{
					if (!TextUtils.isEmpty(strReplyRelation)) {
						mLayoutReplyRead.setVisibility(View.VISIBLE);
						mLayoutReplyUnRead.setVisibility(View.GONE);
						mReplyRead.setText(formatRead());
						unitSwitch._switch.setVisibility(View.GONE);
					} else {
						mLayoutReplyRead.setVisibility(View.GONE);
						mLayoutReplyUnRead.setVisibility(View.VISIBLE);
						mReplyUnRead.setText(formatUnRead());
					}
				}
				else
				{
					mLayoutReplyRead.setVisibility(View.GONE);
					mLayoutReplyUnRead.setVisibility(View.GONE);
				}

				// Uses the cached comment data when the singleton holds it, and otherwise queries
				// the server; onDestroy clears the cache so the next report queries again.
				if (PhotoCommentData.getInstance().mCommentData != null) {
					initCommentData();
				} else if (mEventInfo != null) {
					queryComment(mEventInfo._eventId);
				}
			}

			unitSwitch.flush();
		}

		@Override
		public void unInitWidget() {
			mRichEditorHelper.setOnTextChangeListener(null);
			mRichEditorHelper.getRichEditor().setOnRichClickListener(null);
			mRichEditorHelper = null;
		}

		@Override
		public void updateRelationShip() {
			// This local strRichContent hides the field and holds plain text, not HTML. The save
			// controls are enabled only when that text is non-empty.
			if (mEventEditable)
			{
                String strRichContent = mRichEditorHelper.getText();

                enableRightTextButton(!strRichContent.isEmpty());

                boolean bEnable = !TextUtils.isEmpty(strRichContent);
                mBtnDraft.setEnabled(bEnable);
                mBtnSent.setEnabled(bEnable);
				mLayoutButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				// On read-only events the date button stops responding and the right bar button is
				// disabled. Unsaved events (no event or id 0 or less) still show the two buttons,
				// disabled; saved ones hide the button row.
				unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setClickable(false);
				enableRightTextButton(false);
				if (mEventInfo == null || mEventInfo._eventId <= 0)
				{
					mBtnDraft.setEnabled(false);
					mBtnSent.setEnabled(false);
					mLayoutButtons.setVisibility(View.VISIBLE);
				} else {
					mLayoutButtons.setVisibility(View.GONE);
				}
			}

			// tag -3 marks a draft
			if (mEventInfo == null || mEventInfo._eventId <= 0 || mEventInfo._tag == -3)
			{
				// The draft button shows for unsaved events and drafts. INVISIBLE keeps its space
				// so the Sent button does not move.
				mBtnDraft.setVisibility(View.VISIBLE);
			} else {
				mBtnDraft.setVisibility(View.INVISIBLE);
			}

			// Saved events tagged -3 or -2 hide the reply states and comment bar; this runs after
			// flush's choices and overrides them.
			if (mEventInfo != null && mEventInfo._eventId > 0 && (mEventInfo._tag == -3 || mEventInfo._tag == -2)) {
				mLayoutReplyRead.setVisibility(View.GONE);
				mLayoutReplyUnRead.setVisibility(View.GONE);
				rl_comment.setVisibility(View.GONE);
			}
			
			// The reply switch follows editability, so a read-only or replied report cannot change
			// it.
			unitSwitch._switch.setEnabled(mEventEditable);
		}

		/**
		 * Applies text that came back from the full-screen editor to the field and the inline
		 * editor, then refreshes the buttons.
		 */
		private void onEditorRichText(String strRichContent) {
			this.strRichContent = strRichContent;
			mRichEditorHelper.setHtml(strRichContent);
			updateRelationShip();
		}

		private String formatRead()
		{
			// Turns the stored relation code into a guardian name and puts it into the reply-info
			// format string.
			String strReplyer = BabyUtility.getGuardianRelation(getActionBarBaseActivity(), strReplyRelation);

			return String.format(getString(R.string.event_report_replyinfo), strReplyer);
		}

		private String formatUnRead()
		{
			return getString(R.string.event_report_noreply);
		}

		private void queryComment(int eventid) {
			// The result is applied through runOnResume so views change only while the fragment is
			// resumed; on error the displayed counts stay as they are.
			PhotoCommentData.getInstance().queryComment(eventid, new Network.OnOpResult() {
				@Override
				public void onOpResult(long requestId, String jsonValue, final JSONObject jsonObj, final int error) {
					getReportFragment().runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							if (error == 0)
							{
								initCommentData();
							}
						}
					});
				}
			});
		}

		private void addThumbsUp(final int eventid, String type) {
			// On success the icon turns selected and the tag takes the returned commentid, so the
			// next tap deletes that like. A re-query then refreshes the counts. Error 1093 shows
			// the no-permission toast, and other errors change nothing.
			PhotoCommentData.getInstance().addComment(eventid, type, "", new Network.OnOpResult() {
				@Override
				public void onOpResult(long requestid, String strJson, final JSONObject jsonObj, final int error) {
					getReportFragment().runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							if (error == 0) {
								tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getReportFragment().getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
								int commentid = jsonObj.optInt("commentid");
								tv_thumbs_up.setTag(commentid);
								queryComment(eventid);
							} else if (error == 1093) {
								Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		}

		private void deleteThumbsUp(final int eventid, int commentid, String type) {
			// Mirrors addThumbsUp. On success the tag returns to 0, so the next tap adds a like
			// again.
			PhotoCommentData.getInstance().deleteComment(commentid, type, new Network.OnOpResult() {
				@Override
				public void onOpResult(long requestid, String strJson, final JSONObject jsonObj, final int error) {
					getReportFragment().runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							if (error == 0)
							{
								tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getReportFragment().getResources().getDrawable(R.drawable.ic_like), null, null, null);
								tv_thumbs_up.setTag(0);
								queryComment(eventid);
							} else if (error == 1093){
								Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		}

		/**
		 * Does nothing when the fragment is no longer attached, because it needs resources. Counts
		 * are the lengths of the "likes" and "contents" arrays, and an empty or missing array
		 * shows an empty label rather than 0.
		 */
		private void initCommentData() {
			if (ReportFragment.this.isAdded()) {
				JSONObject jsonObject = PhotoCommentData.getInstance().mCommentData;
				JSONArray likes = null;
				JSONArray contents = null;
				if (jsonObject != null) {
					likes = jsonObject.optJSONArray("likes");
					contents = jsonObject.optJSONArray("contents");
				}
				if (likes != null && likes.length() > 0) {
					if (tv_thumbs_up != null){
						tv_thumbs_up_count.setText("" + likes.length());
						// find the current user's own like
						JSONObject like = null;
						// like is reset to null after each non-matching entry, so it is non-null
						// only on a match. For example, with likes [{userid:5, commentid:12},
						// {userid:7, commentid:13}] and user 5, the tag becomes 12.
						for (int i = 0; i < likes.length(); i++) {
							like = likes.optJSONObject(i);
							if (like.optInt("userid") == Network.getInstance().getUserId()) {
								break;
							}
							like = null;
						}
						if (like != null) {
							tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getReportFragment().getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
							int commentid = like.optInt("commentid");
							tv_thumbs_up.setTag(commentid);
						} else {
							tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getReportFragment().getResources().getDrawable(R.drawable.ic_like), null, null, null);
							tv_thumbs_up.setTag(0);
						}
					}
				} else {
					if (tv_thumbs_up != null){
						tv_thumbs_up_count.setText("");
						tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getReportFragment().getResources().getDrawable(R.drawable.ic_like), null, null, null);
						tv_thumbs_up.setTag(0);
					}
				}
				if (contents != null && contents.length() > 0) {
					if (tv_comment_count != null)
						tv_comment_count.setText("" + contents.length());
				} else {
					if (tv_comment_count != null)
						tv_comment_count.setText("");
				}
			}
		}
	}

	/**
	 * Android recreates fragments through the public no-argument constructor, so state must come
	 * from the template's arguments, not from here.
	 */
	public ReportFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_report, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// Pans rather than resizes while the report is shown; onDestroyView sets ADJUST_RESIZE
		// again on the way out.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		super.restoreBarRight();
		// The More button with the PDF options appears only for existing events when
		// EventOperation reports a unit manager.
		if (mEventInfo != null && EventOperation.isUnitManager()) {
			super.setImageButton(R.layout.btn_more, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickMore();
				}
			});
		}

		if (mExportHelper == null) {
			mExportHelper = new ReportExportHelper(this, mBabyId, true);
		}

		FragmentManager fm = getChildFragmentManager();
		mMultiMediaSelectorV2 = (MultiMediaSelectorV2) fm.findFragmentByTag("MultiMediaSelector");
		// A new selector allows at most 9 media. executePendingTransactions attaches it at once,
		// before setMediaList fills it from the event's attachments.
		if (mMultiMediaSelectorV2 == null) {
			mMultiMediaSelectorV2 = MultiMediaSelectorV2.newInstance();
			mMultiMediaSelectorV2.setMaxMediaCount(9);
			mMultiMediaSelectorV2.setCustomTitle(mTitleId);
			mMultiMediaSelectorV2.setBabyid(mBabyId);
			mMultiMediaSelectorV2.setEventInfo(mEventInfo);

			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.multi_image_selector, mMultiMediaSelectorV2, "MultiMediaSelector");
			transaction.commit();
			fm.executePendingTransactions();

			if (mEventInfo != null && mEventInfo._event != null) {
				mMultiMediaSelectorV2.setMediaList(Network.parseJSONArrayValue(mEventInfo._event, "attachments"));

				if (!mEventEditable) {
					// In read-only mode, tapping a media item opens ViewPhotoActivity at that
					// index for this event.
					mMultiMediaSelectorV2.setOnClickMediaListener(new MultiMediaSelectorV2.OnClickMediaListener() {
						@Override
						public void onClickMedia(int afterInt) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), ViewPhotoActivity.class);
							Bundle args = new Bundle();
							ViewPhotoFragment.saveBundleArgs(args, mBabyId, mEventInfo, afterInt, isSearchResult());
							intent.putExtra("args", args);
							startActivity(intent);
						}
					});
				}
			}
		}
		// Editability is applied to both a new and a reused selector, and resetUI applies it again
		// later.
		if (mMultiMediaSelectorV2 != null) {
			mMultiMediaSelectorV2.setEditable(mEventEditable);
		}
    }

	private void onClickMore() {
		// Position 0 sends the PDF and position 1 opens it, each only after storage permission is
		// granted; other positions do nothing.
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_send_open_pdf_more, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int position) {
				switch (position) {
					case 0:
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {
								onClickSendPdf();
							}
						});
						break;
					case 1:
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {
								onClickOpenPdf();
							}
						});
						break;
					default:
						break;
				}
			}
		}).show(getFragmentManager(), "menu_report_more");
	}

	private void onClickSendPdf() {
		// The delegate is set before the download starts, so a failure during this export reaches
		// the matching handler.
		mExportHelper.setOnExportDelegate(mExportHelper.new ReportSendFileDelegate());
		downloadTodayReport();
	}

	private void onClickOpenPdf() {
		mExportHelper.setOnExportDelegate(mExportHelper.new ReportOpenFileDelegate());
		downloadTodayReport();
	}

	/**
	 * Needs a non-null mEventInfo, which holds because the More button is added only when one
	 * exists. It asks the community service for today's report URL for this event id and shows a
	 * progress dialog.
	 */
	private void downloadTodayReport()
	{
		String subURL = Network.getInstance().getDomainSSLService() + "/v1/event/stat/todayreport/";

		int communityid = mEventInfo._communityId;
		ArrayList<Pair<String, Object>> pairs = new ArrayList<Pair<String, Object>>();
		pairs.add(new Pair<String, Object>("id", mEventInfo._eventId));

		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "export_dialog", true);
		Network.getInstance().jsonCommunityAppGet(communityid, subURL, pairs, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, String jsonValue, int error) {
				if (error == 0)
				{
					String url = null;

					try {
						JSONObject jsonObj = new JSONObject(jsonValue);
						url = jsonObj.optString("url");

						// The returned path is relative and is joined to the SSL domain. The
						// helper gets type 1 and the range {mEventDate, null}, and the progress
						// dialog stays up for it to close. Only the failure branches here hide it.
						url = Network.getInstance().getDomainSSLService() + url;

						mExportHelper.downLoadFileWithTypeUrl(url, 1, new GregorianCalendar[]{mEventDate, null});
					} catch (JSONException e) {
						e.printStackTrace();
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "export_dialog");
					}
				} else {
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "export_dialog");
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared comment cache so another report does not show this report's likes and
		// comments.
		PhotoCommentData.getInstance().clear();
	}

	@Override
	protected void resetUI() {
		// After the template resets the UI, the selector takes the current editability again,
		// which the base reset does not cover.
		super.resetUI();
		if (mMultiMediaSelectorV2 != null)
			mMultiMediaSelectorV2.setEditable(mEventEditable);
	}

	@Override
	public EventModelBaseTemplate.UIData createUIData() {
		return new UIAggregate();
	}

    private boolean getIfNeedReply()
    {
        // Persisted default for the reply switch on new reports; true when never set. writeTo
        // updates it through setIfNeedReply.
        return Setting.sInstance.getBooleanSettingByKeyJSONObject("TODDLER", "TODDLER_EVENT_REPORT_REPLY_SWITCH", true);
    }

    private void setIfNeedReply(boolean need)
    {
        Setting.sInstance.setBooleanSettingByKeyJSONObject("TODDLER", "TODDLER_EVENT_REPORT_REPLY_SWITCH", need);
    }

	private void onClickDraft() {
		// Both buttons mark the pending event Local and call the template save; they differ only
		// in mIsDraft.
		mIsDraft = true;
		if (mPMEvent.pmEventInfo != null) {
			mPMEvent.pmEventInfo._state = EventInformation.EventState.Local;
		}
		super.onClickSave();
	}

	private void onClickSent() {
		mIsDraft = false;
		if (mPMEvent.pmEventInfo != null) {
			mPMEvent.pmEventInfo._state = EventInformation.EventState.Local;
		}
		super.onClickSave();
	}

	@Override
	public EventInformation getEventInformation() {
		// Every event built here leaves with tag -3 when saved as a draft and 0 otherwise,
		// whatever the base set.
		EventInformation eventInfo = super.getEventInformation();
		if (mIsDraft) {
			eventInfo._tag = -3;
		} else {
			eventInfo._tag = 0;
		}
		return eventInfo;
	}

	/**
	 * Shows the alert now when resumed; otherwise it is queued so the dialog is not shown while
	 * the fragment is paused.
	 */
	private void onExportFileFailed() {
		if (!isResumed()) {
			addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					mExportHelper.showAlert(R.string.export_failed_tips);
				}
			});
		} else {
			mExportHelper.showAlert(R.string.export_failed_tips);
		}
	}

	private void onSendFileFailed() {
		if (!isResumed()) {
			addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					mExportHelper.showAlert(R.string.open_failed_tips);
				}
			});
		} else {
			mExportHelper.showAlert(R.string.open_failed_tips);
		}
	}

	@Override
	public void onEditorRichText(final String text) {
		Log.d("BaseFragment-LifeCycle", "onEditorRichText text = " + text);
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				Log.d("BaseFragment-LifeCycle", "onEditorRichText runOnResume = " + text);
				EventModelBaseTemplate.UIData uiData = mPMEvent.uiData;
				if (uiData instanceof UIAggregate) {
					((UIAggregate)uiData).onEditorRichText(text);
				}
			}
		});
	}
}
