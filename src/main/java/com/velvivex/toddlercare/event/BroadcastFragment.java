/*
 * Edits a broadcast event for one baby: rich-text content, a needs-reply switch, an optional end
 * date, the event date and one kind of media (photos, a video or a file) held by a child
 * MultiFileSelector. When an existing, still editable event with a key opens, the receipt list for
 * that key is requested from BabyEvent, and the answer decides whether editing stays allowed: it
 * does only while no receipt carries "replyrelation". UIAggregate reads the event JSON into the
 * widgets in parse and writes the widget state back into an EventInformation in writeTo. Saving
 * goes through the template's onClickSave, possibly after a timer-send prompt that sets immediacy.
 * After a receipt query has re-enabled editing, saving instead goes through a confirm dialog and
 * submitEditEvent.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MultiFileSelector;
import com.velvivex.itofoolibrary.common.RichEditorFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.event.ChoiceDateTipDialog;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventPMTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt-list answers and edited rich text arrive through the two interfaces, and both handlers
 * defer their UI work with runOnResume.
 */
public class BroadcastFragment extends EventPMTemplate implements
BabyEvent.QueryReceiptListObserver,
RichEditorFragment.OnEditorRichTextListener {
	/**
	 * Dialog tags: showing and hiding use the same tag to reach one dialog, e.g. the query
	 * progress shown in onViewCreated is hidden by TAG_QUERY_RECEIPT_PROGRESS in
	 * onQueryReceiptListRes.
	 */
	private final static String TAG_SAVE_ALL_ALERT = "TAG_SAVE_ALL_ALERT";
	private final static String TAG_QUERY_RECEIPT_PROGRESS = "TAG_QUERY_RECEIPT_PROGRESS";
	private final static String TAG_NEED_REPLY_TIPS = "TAG_NEED_REPLY_TIPS";
	private final static String TAG_SAVE_ALL_PROGRESS = "TAG_SAVE_ALL_PROGRESS";
	private final static String TAG_SAVE_ALL_FAILED = "TAG_SAVE_ALL_FAILED";
	private final static String TAG_QUERY_RECEIPT_FAILED = "TAG_QUERY_RECEIPT_FAILED";
	/**
	 * Child fragment found by the tag "MultiFileSelector", so a re-created view reuses the
	 * existing selector instead of adding a second one.
	 */
	MultiFileSelector mMultiFileSelector;
	private String mRichContent;
	/**
	 * Set true only by a receipt answer with errorCode 0 and reset false after a successful
	 * modified save; setEventEditable and onClickSave both read it.
	 */
	private boolean mQueryReceiptSuccess;
	/**
	 * True when no receipt showed a guardian reply; together with mQueryReceiptSuccess it sends
	 * onClickSave to saveModifiedAll.
	 */
	private boolean mIsChangedToEditableAfterQueryReceipt;
	private ArrayList<BabyEvent.ReceiptInfo> mReceipts;
	/**
	 * Either 0 or 1, set by the timer-send dialog; writeTo puts it into the event JSON only for a
	 * new event.
	 */
	private int immediacy = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs once per fragment creation; the timer-send check made at save time reads
		// EventReview.mEventtimer.
		EventReview.queryFeatureEventtimer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_broadcast, null);
		return view;
	}

	@Override
	public void setEventEditable() {
		// Only narrows what the template decided: an existing reply turns editing off, but a
		// successful receipt query overrides that with its own result. For example, an event whose
		// JSON has "replyrelation" becomes editable again if the query succeeded and no receipt
		// has "replyrelation".
		super.setEventEditable();
		if (mEventEditable) {
			if (isEventHasReplyed()) {
				mEventEditable = false;
			}
			if (mQueryReceiptSuccess) {
				mEventEditable = mIsChangedToEditableAfterQueryReceipt;
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentManager fragmentManager = getChildFragmentManager();
		mMultiFileSelector = (MultiFileSelector) fragmentManager
				.findFragmentByTag("MultiFileSelector");
		if (mMultiFileSelector == null) {
			mMultiFileSelector = MultiFileSelector.newInstance();
			mMultiFileSelector.setMaxNumberOfImage(3);
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.add(R.id.multi_image_selector, mMultiFileSelector,
					"MultiFileSelector");
			transaction.commit();
			// Runs the add now, so the selector is attached before the setters below are called on
			// it.
			fragmentManager.executePendingTransactions();
			if (mEventInfo != null && mEventInfo._event != null) {
				JSONArray photoUrls = Network.parseJSONArrayValue(
						mEventInfo._event, "photo");
				JSONArray videoUrls = Network.parseJSONArrayValue(
						mEventInfo._event, "video");
				int duration = Network.parseIntValue(mEventInfo._event,
						"duration", 0);
				JSONArray fileUrls = Network.parseJSONArrayValue(
						mEventInfo._event, "file");
				JSONArray fileNames = Network.parseJSONArrayValue(
						mEventInfo._event, "filename");
				// Remote media priority: a video needs equal, non-zero video and photo counts and
				// uses the first photo as its thumbnail; otherwise all photos; otherwise the first
				// file with its first name.
				if (videoUrls != null && videoUrls.length() > 0 &&
						photoUrls != null && photoUrls.length() > 0 &&
						videoUrls.length() == photoUrls.length()) {
					mMultiFileSelector.setVideoUrls(videoUrls.optString(0), photoUrls.optString(0), duration);
				} else if (photoUrls != null && photoUrls.length() > 0) {
					ArrayList<String> photoUrlsList = new ArrayList<>();
					for (int i = 0; i < photoUrls.length(); i++) {
						photoUrlsList.add(photoUrls.optString(i));
					}
					mMultiFileSelector.setImageUrls(photoUrlsList);
				} else if (fileUrls != null && fileUrls.length() > 0) {
					mMultiFileSelector.setFileUrls(fileUrls.optString(0), fileNames.optString(0));
				}
				// Local, not yet uploaded attachments are applied after the remote ones: both
				// "photo" and "video" keys mean a video; any other non-empty object without "file"
				// is read as an image list; a "file" key means a file.
				if (mEventInfo._attachments != null) {
					if (mEventInfo._attachments.has("photo") &&
						mEventInfo._attachments.has("video")) {
						String videoLocalPath = mEventInfo._attachments.optString("video");
						String imageLocalPath = mEventInfo._attachments.optString("photo");
						mMultiFileSelector.setVideoLocalPath(videoLocalPath, imageLocalPath, duration);
					} else if (mEventInfo._attachments.length() > 0 &&
						!mEventInfo._attachments.has("file")) {
						ArrayList<String> imageLocalPath = mEventInfo.getAttachments();
						if (imageLocalPath != null && !imageLocalPath.isEmpty()) {
							mMultiFileSelector.setImageLocalPaths(imageLocalPath);
						}
					} else if (mEventInfo._attachments.has("file")) {
						String fileLocalPath = mEventInfo._attachments.optString("file");
						mMultiFileSelector.setFileLocalPath(fileLocalPath);
					}
				}
			}
		}
		if (mMultiFileSelector != null) {
			// Applied on every view creation, including when an existing selector was reused.
			mMultiFileSelector.setEditable(mEventEditable);
		}
		// Registered per view and unregistered in onDestroyView, so the observer lives exactly as
		// long as the view.
		BabyEvent.sInstance.registerReceiptListObserver(this);

		// Queries only for an editable, unreplied event that has no successful answer yet, has
		// been saved (_eventId > 0) and has a key.
		if (mEventEditable && !isEventHasReplyed() && !mQueryReceiptSuccess) {
			if (mPMEvent.pmEventInfo != null && mPMEvent.pmEventInfo._eventId > 0) {
				// The cast holds because createUIData always returns a UIAggregate.
				UIAggregate uiAggregate = (UIAggregate) mPMEvent.uiData;
				if (uiAggregate.mUUID != null) {
					ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
						TAG_QUERY_RECEIPT_PROGRESS, true);
					BabyEvent.sInstance.queryReceiptList(uiAggregate.mUUID);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		BabyEvent.sInstance.unregisterReceiptListObserver(this);
		super.onDestroyView();
	}

	/**
	 * Returns the event JSON of the first receipt whose babyId equals mBabyId, or null when no
	 * receipt matches, including for an empty list.
	 */
	private JSONObject getCurrentBabyReceiptInfo(ArrayList<BabyEvent.ReceiptInfo> receipts) {
		for (BabyEvent.ReceiptInfo r:receipts) {
			if (r.babyId == mBabyId) {
				return r.event;
			}
		}

		return null;
	}

	@Override
	public void onQueryReceiptListRes(final ArrayList<BabyEvent.ReceiptInfo> receipts, int errorCode) {
		// Copied into a final local so the anonymous class can read it.
		final int errorCode1 = errorCode;
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
					TAG_QUERY_RECEIPT_PROGRESS);
				if (errorCode1 == 0) {
					// The success flags are recorded even when this baby has no receipt; the early
					// return only skips replacing the event and refreshing, so setEventEditable
					// and onClickSave still see them.
					mQueryReceiptSuccess = true;
					mIsChangedToEditableAfterQueryReceipt = !isGuardianHasReceipt(receipts);
					mReceipts = receipts;
					JSONObject currentBabyReceiptEvent = getCurrentBabyReceiptInfo(receipts);
					if (currentBabyReceiptEvent == null) {
						return;
					}
					// Swaps in this baby's receipt version of the event, so the reset shows its
					// fields, such as its "replyrelation".
					mPMEvent.pmEventInfo._event = currentBabyReceiptEvent;
					mEventEditable = mIsChangedToEditableAfterQueryReceipt;
					resetUI();
				} else {
					showError();
				}
			}
		});
	}

	@Override
	protected void resetUI() {
		// The selector is not part of UIData, so its editability is re-applied after every reset.
		super.resetUI();
		if (mMultiFileSelector != null) {
			mMultiFileSelector.setEditable(mEventEditable);
		}
	}

	/**
	 * True as soon as any receipt's event has "replyrelation"; receipts with null events are
	 * skipped, and an empty list gives false.
	 */
	private boolean isGuardianHasReceipt(ArrayList<BabyEvent.ReceiptInfo> receipts) {
		for(BabyEvent.ReceiptInfo r:receipts) {
			if (r.event == null) {
				continue;
			}

			if (r.event.has("replyrelation")) {
				return true; //已读，不可编辑
			}
		}

		return false; //未读，可编辑
	}

	/**
	 * True only when the current event JSON exists and contains the key "replyrelation".
	 */
	private boolean isEventHasReplyed() {
		return mPMEvent.pmEventInfo != null &&
			mPMEvent.pmEventInfo._event != null &&
				mPMEvent.pmEventInfo._event.has("replyrelation");
	}

	private void showError() {
		// With no attached activity the toast is skipped and the error is not shown.
		if (getActivity() == null) {
			return;
		}

		Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onEditorRichText(final String text) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				if (mPMEvent.uiData instanceof UIAggregate) {
					((UIAggregate) mPMEvent.uiData).onEditorRichText(text);
				}
			}
		});
	}

	@Override
	public EventModelBaseTemplate.UIData createUIData() {
		return new UIAggregate();
	}

	@Override
	public void onClickSave() {
		// 查询返回结果 且 变成了可编辑
		if (mQueryReceiptSuccess &&
			mIsChangedToEditableAfterQueryReceipt) {

			saveModifiedAll();
		} else {
			// Without the timer alert the template saves at once; with it, both dialog buttons end
			// in the template save, differing only in immediacy.
			if (!isShowTimerSendAlert()) {
				super.onClickSave();
			} else {
				showTimerSendAlert();
			}
		}
	}

	/**
	 * Only the positive button goes on to submit; the negative one just closes the dialog.
	 */
	private void saveModifiedAll() {
		final ZDialogFragment.ZAlertOkCancelFragment dlg =
			ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				mTitleId,
				R.string.event_broadcast_save_all,
				null);
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				dlg.dismiss();
				doSaveModified();
			}

			@Override
			public void doNegativeClick() {
				dlg.dismiss();
			}
		});
		dlg.show(getFragmentManager(), TAG_SAVE_ALL_ALERT);
	}

	private void doSaveModified() {
		// When not logged in nothing happens: no progress dialog, no message.
		if (!Network.getInstance().isLoginOK()) {
			return;
		}

		final EventInformation ui = getEventInformation();

		if (ui != null) {
			// Shown with a 1000 ms delay argument and hidden later by hideDelayedProgress under
			// the same tag.
			ZDialogFragment.ZProgressDialogFragment.showProgressDelay(
				BroadcastFragment.this,
				TAG_SAVE_ALL_PROGRESS,
				false,
				1000L);
			BabyEvent.sInstance.submitEditEvent(mBabyId, ui, new Network.OnOpResult() {
				@Override
				public void onOpResult(long seqno, String op, JSONObject params,
									   final int error) {


					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
								getFragmentManager(),
								TAG_SAVE_ALL_PROGRESS);
							// Codes 0, 1070 and 1074 all lock editing and store ui in mPMEvent;
							// only 0 closes the fragment, while the other two keep it open and
							// show an alert.
							if (error == 0 || error == 1070 || error == 1074) {
								mQueryReceiptSuccess = false;
								mIsChangedToEditableAfterQueryReceipt = false;
								mEventEditable = false;
								mPMEvent.updateEvent(ui);
								if (mMultiFileSelector != null) {
									mMultiFileSelector.setEditable(false);
								}

								if (error == 1070) {
									showAlert(R.string.event_broadcast_save_all_changed, TAG_SAVE_ALL_FAILED);
								} else if (error == 1074) {
									showAlert(R.string.event_review_modify_failed, TAG_SAVE_ALL_FAILED);
								} else {
									popSelfFragment();
								}

								return;
							}

							// Code -6 gets its own alert; a logged-out error returns without any
							// message.
							if (error == -6) {
								showAlert(R.string.send_failure_system_busy, TAG_SAVE_ALL_FAILED);
								return;
							} else if (error == Network.ERROR_LOGGED_OUT) {
								return;
							}

							int errMsgId;

							// Codes not listed fall to the generic save-failed message.
							switch (error) {
								case 1079:
									errMsgId = R.string.event_text_length_outrange;
									break;
								case 1076:
									errMsgId = R.string.event_modify_1076;
									break;
								case Network.RC_AUTHENTICATION:
									errMsgId = R.string.event_modify_1075;
									break;
								case 1071:
									errMsgId = R.string.event_broadcast_save_all_deleted;
									break;
								default:
									errMsgId = R.string.event_broadcast_save_all_failed;
									break;
							}

							showAlert(errMsgId, TAG_SAVE_ALL_FAILED);
						}
					});
				}
			});
		}
	}

	/**
	 * Takes the current clock time and moves it onto the timer's date, so the test compares only
	 * times of day. For example, at 14:00 with a timer at 18:30, the built calendar is 14:00 on
	 * the timer's date, which is before the timer, so the alert is due.
	 */
	private boolean isShowTimerSendAlert() {
		if (EventReview.mEventtimer != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(EventReview.mEventtimer.get(Calendar.YEAR),
				EventReview.mEventtimer.get(Calendar.MONTH),
				EventReview.mEventtimer.get(Calendar.DATE));
			if (calendar.before(EventReview.mEventtimer)) {
				return true;
			}
		}
		return false;
	}

	private void showTimerSendAlert() {
		if (EventReview.mEventtimer != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(EventReview.mEventtimer.get(Calendar.YEAR),
				EventReview.mEventtimer.get(Calendar.MONTH),
				EventReview.mEventtimer.get(Calendar.DATE));
			if (calendar.before(EventReview.mEventtimer)) {
				// The message is filled with the timer's time as HH:mm.
				ZDialogFragment.ZAlertOkCancelFragment zAlertOkCancelFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
					R.string.event_timer_send_alert,
					new SimpleDateFormat("HH:mm").format(EventReview.mEventtimer.getTime()),
					new ZDialogFragment.OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							// BroadcastFragment.super skips this class's onClickSave, which would
							// otherwise show the alert again.
							immediacy = 1;
							BroadcastFragment.super.onClickSave();
						}

						@Override
						public void doNegativeClick() {
							immediacy = 0;
							BroadcastFragment.super.onClickSave();
						}
					});
				// Not cancelable, so one of the two buttons, and with it a save, always follows.
				zAlertOkCancelFragment.setCancelable(false);
				zAlertOkCancelFragment.show(getFragmentManager(), "event_timer_send_alert");
			}
		}
	}

	private void showAlert(int errMsgId, String tag) {
		ZDialogFragment.showAlert(this, errMsgId, tag);
	}

	/**
	 * Holds this event's widgets and the fields parsed from the event JSON; parse fills the
	 * fields, initWidget binds the views, and writeTo serializes them back.
	 */
	private class UIAggregate extends EventModelBaseTemplate.UIData {
		public TextView mEndTimeTextView;
		public Button mReceiptList;
		public TextView mSent;
		public RichEditor mRichEditor;
		private RichEditorHelper mRichEditorHelper;
		/**
		 * Null means no end date; the date picker sets it to the start of the chosen day.
		 */
		private GregorianCalendar mEndTime;
		private boolean mNeedReplay;
		private String mReplayRelation = null;
		/**
		 * The event's "key"; writeTo reuses it so edits keep the same key, and the receipt query
		 * and both list screens are opened with it.
		 */
		public String mUUID = null;

		public EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView() {

			@Override
			public void initWidget(View rootView, int choiceDateViewId) {
				choiceDateView = rootView.findViewById(choiceDateViewId);
				choiceDateView.getImageButton().setVisibility(View.GONE);
			}

			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				// Date changes made while the view is resetting are ignored.
				if (UIAggregate.this.mReseting) {
					return;
				}
				this.dateTime = dateTime;
			}
		};

		EventModelBaseTemplate.Unit_Switch unitSwitch = new EventModelBaseTemplate.Unit_Switch() {
			@Override
			public void modifySwitch(boolean b) {
				// Ignored during reset or restore. Otherwise, turning the switch off while
				// editable asks for confirmation, and the negative button turns it back on; that
				// re-enters here with true, which shows no dialog.
				if (UIAggregate.this.mReseting || mPMEvent.mRestoring) {
					return;
				}
				_isChecked = b;

				if (mEventEditable && !b) {
					final ZDialogFragment.ZAlertOkCancelFragment dlg =
						ZDialogFragment.ZAlertOkCancelFragment.newInstance(
							R.string.app_name,
							R.string.event_need_reply_tips,
							null);
					dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							dlg.dismiss();
						}

						@Override
						public void doNegativeClick() {
							dlg.dismiss();
							unitSwitch._switch.setChecked(true);
						}
					});
					dlg.show(getFragmentManager(), BroadcastFragment.TAG_NEED_REPLY_TIPS);
				}
			}
		};

		@Override
		public void parse(EventInformation uiInfo) {
			// No information means a new event: the date comes from the event date and a reply is
			// required by default.
			if (uiInfo == null) {
				unitChoiceDateView.initDateFromEventDate();
				mNeedReplay = true;
				unitSwitch._isChecked = true;
			} else {
				unitChoiceDateView.initDateFromInformation(uiInfo);

				// An mRichContent already set is kept. Otherwise "richcontent" is used, falling
				// back to the plain content with newlines turned into <br>, e.g. "a\nb" becomes
				// "a<br>b".
				if (TextUtils.isEmpty(mRichContent)) {
					String content = Network.parseStringValue(uiInfo._event,
							"content", "");
					content = content.replaceAll("\n", "<br>");

					mRichContent = Network.parseStringValue(uiInfo._event,
							"richcontent", content);
				}

				// An existing event without "needreply" counts as not needing a reply, unlike the
				// default for a new event.
				mNeedReplay = false;
				if (uiInfo._event != null) {
					if (uiInfo._event.has("needreply")) {
						mNeedReplay = Network.parseBooleanExValue(
								uiInfo._event,
								"needreply", false);
					}

					if (uiInfo._event.has("key")) {
						mUUID = Network.parseStringValue(uiInfo._event, "key", null);
					}

					if (uiInfo._event.has("replyrelation")) {
						mReplayRelation = Network.parseStringValue(uiInfo._event, "replyrelation", null);
					}

					if (uiInfo._event.has("endtime")) {
						JSONObject endTime = Network.parseJSONObjectValue(uiInfo._event, "endtime");
						mEndTime = BabyEvent.parseDateTimeValue(endTime);
					}
				}
				unitSwitch._isChecked = mNeedReplay;
			}
		}

		@Override
		public void initWidget(View rootView) {
			unitChoiceDateView.initWidget(rootView, R.id.choiceDateView);

			unitSwitch.initWidget(rootView, R.id.switchCheck);

			mSent = rootView.findViewById(R.id.sent);
			mReceiptList = rootView.findViewById(R.id.receipt_list);

			mReceiptList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mPMEvent.pmEventInfo == null) {
						return;
					}
					// Needing a reply opens the receipt screen, otherwise the sent screen; both
					// take the key and the event id.
					if (mNeedReplay) {
						pushZFragment(BroadcastReceiptFragment.newInstance(
								mUUID, mPMEvent.pmEventInfo._eventId));
					} else {
						pushZFragment(BroadcastSentFragment.newInstance(
								mUUID, mPMEvent.pmEventInfo._eventId));
					}
				}
			});

			mEndTimeTextView = rootView.findViewById( R.id.endTimeTextView);
			mEndTimeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChoiceDateTipDialog dialog = ChoiceDateTipDialog.newInstance(
							R.string.event_broadcast_end_time_tip,
							mEndTime != null ? (GregorianCalendar) mEndTime.clone() : CalendarUtility.getTomorrow(),
							null,
							new GregorianCalendar());
					dialog.setOnDateChangeListener(new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Builds a calendar with zero time fields for the chosen day.
							mEndTime = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							updateWithEndTime();
						}
					});
					dialog.show(getFragmentManager(), "dlg_end_time_choose");
				}
			});

			mRichEditor = rootView.findViewById(R.id.richeditor);

			mRichEditorHelper = new RichEditorHelper();
			// Loads mRichContent from parse; every text change stores the new HTML and refreshes
			// the derived views and the save button.
			mRichEditorHelper
					.init(getActivity(), mRichEditor, null, false)
					.setPlaceholder(getString(R.string.event_title_broadcast))
					.setHtml(mRichContent)
					.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
						@Override
						public void onTextChange(String text) {
							mRichContent = text;
							updateRelationShip();
						}
					});
			mRichEditor.setOnRichClickListener(new RichEditor.OnRichClickListener() {
				@Override
				public void onRichClick() {
					// Only an editable event opens the full editor; its result comes back through
					// onEditorRichText.
					if (mEventEditable) {
						Bundle bundle = new Bundle();
						bundle.putString("title", getString(R.string.comment_detail));
						bundle.putString("richcontent", mRichContent);
						bundle.putString("placeholder", getString(R.string.event_broadcast_detail_hint));
						bundle.putBoolean("editable", mEventEditable);
						RichEditorFragment fragment = RichEditorFragment.newInstance(bundle, BroadcastFragment.this);
						pushZFragment(fragment);
					}
				}

				@Override
				public void onRichDoubleClick() {
					CharSequence text = mRichEditorHelper.getText();
					// A double click shows the text in large type, but only when there is text.
					if (text.length() > 0) {
						TextUtility.showLargeFont(
								getActivity(),
								text.toString(),
								mBabyId);
					}
				}
			});

			// Skipped when mBabyId is 0.
			if (mBabyId != 0) {
				TextUtility.richClickWebAppURL(BabyList.getInstance().getBabyById(mBabyId), mRichEditor);
			}
		}

		private void onEditorRichText(String text) {
			mRichEditorHelper.setHtml(text);
			mRichContent = text;
			updateRelationShip();
		}

		private String formatRead() {
			return String.format(
					getString(R.string.event_need_replyinfo_guardian),
					getBabyNameNotNull(),
					BabyUtility.getGuardianRelation(
						getActionBarBaseActivity(),
						mReplayRelation));
		}

		private String formatUnread() {
			return String.format(
					getString(R.string.event_need_noreply),
					getBabyNameNotNull());
		}

		@Override
		public void flush() {
			unitChoiceDateView.flush();
			unitSwitch._isChecked = mNeedReplay;
			unitSwitch.flush();
		}

		@Override
		public void unInitWidget() {

		}

		/**
		 * With a reply required, a non-empty relation shows the read status; otherwise the unread
		 * status is shown, but only when a baby is set. The list button label follows the reply
		 * setting. Both views are then hidden for a new event (mEventInfo null) or for a key
		 * entry.
		 */
		public void updateWithReply() {
			if (mNeedReplay) {
				if (mReplayRelation != null && !TextUtils.isEmpty(mReplayRelation)) {
					mSent.setText(formatRead());
					mSent.setTextColor(getResources().getColor(R.color.receipt_sent));
					mSent.setVisibility(View.VISIBLE);
				} else {
					if (mBabyId != 0) {
						mSent.setText(formatUnread());
						mSent.setTextColor(getResources().getColor(R.color.receipt_not_send));
						mSent.setVisibility(View.VISIBLE);
					} else {
						mSent.setVisibility(View.GONE);
					}
				}
				mReceiptList.setText(R.string.event_broadcast_checkreply);
				mReceiptList.setVisibility(View.VISIBLE);
			} else {
				mSent.setVisibility(View.GONE);
				mReceiptList.setText(R.string.event_broadcast_checksent);
				mReceiptList.setVisibility(View.VISIBLE);
			}
			if (mEventInfo == null) {
				mReceiptList.setVisibility(View.GONE);
			}
			if (isKeyEntry()) {
				mSent.setVisibility(View.GONE);
			}
		}

		private String formatEndTime() {
			// Calendar.MONTH counts from 0, so 1 is added: MONTH 0 is shown as 1.
			return String.format(
					getString(R.string.event_broadcast_setted_end_time),
					mEndTime.get(Calendar.YEAR),
					mEndTime.get(Calendar.MONTH) + 1,
					mEndTime.get(Calendar.DAY_OF_MONTH));
		}

		/**
		 * With no end date, an editable event shows the prompt text and a read-only one shows
		 * nothing.
		 */
		private void updateWithEndTime() {
			if (mEventEditable) {
				if (mEndTime == null) {
					mEndTimeTextView.setText(R.string.event_broadcast_end_time);
				} else {
					mEndTimeTextView.setText(formatEndTime());
				}
			} else {
				if (mEndTime == null) {
					mEndTimeTextView.setText(null);
				} else {
					mEndTimeTextView.setText(formatEndTime());
				}
			}
		}

		@Override
		public void updateRelationShip() {
			updateWithReply();
			updateWithEndTime();

			// When editable, save is enabled only for non-empty plain text; a read-only event
			// disables the date button, the editor and save.
			if (mEventEditable) {
				String text = mRichEditorHelper.getText();
				enableRightTextButton(!text.isEmpty());
			} else {
				unitChoiceDateView.choiceDateView.getImageButton().setClickable(false);
				mRichEditorHelper.setInputEnabled(false);
				enableRightTextButton(false);
			}
			unitSwitch._switch.setEnabled(mEventEditable);
			mEndTimeTextView.setEnabled(mEventEditable);
		}

		@Override
		public void writeTo(EventInformation information) {

			// Reads the switch's current state, not the parsed mNeedReplay.
			boolean needReplay = unitSwitch._isChecked;

			ChoiceDateView.setCalendarWithDate(information._time, unitChoiceDateView.dateTime);

			if (information._event == null) {
				information._event = new JSONObject();
			}

			JSONObject event = information._event;

			try {
				event.put("type", mEventType.getEvent());
				event.put("needreply", needReplay);
				event.put("content", mRichEditorHelper.getText());
				event.put("richcontent", mRichEditorHelper.getHtml());
				event.put("event_version", 2);
				// Immediacy is written only for a new event.
				if (mEventInfo == null) {
					event.put("immediacy", immediacy);
				}

				if (mEndTime != null) {
					event.put("endtime", BabyEvent.createJSONObject(mEndTime));
				} else {
					// A null value removes the "endtime" key, so clearing the date drops it from
					// the event.
					event.put("endtime", null);
				}

				// A known key is kept; otherwise a new random UUID is used, and both branches do
				// the same.
				if (mUUID != null) {
					event.put("key", mUUID);
				} else {
					if (needReplay) {
						event.put("key", UUID.randomUUID().toString());
					} else {
						event.put("key", UUID.randomUUID().toString());
					}
				}

				// All media keys are cleared first, so switching media kind leaves no stale
				// entries; only the current kind is written back.
				event.remove("duration");
				event.remove("video");
				event.remove("photo");
				event.remove("file");
				event.remove("filename");

				if (mMultiFileSelector != null) {

					switch (mMultiFileSelector.getMediaStatus()) {
					// Uploaded photo URLs go into "photo", while local paths go into the
					// attachments.
					case PHOTO:
						ArrayList<String> imageUrls = mMultiFileSelector.getImageUrls();
						ArrayList<String> localPaths = mMultiFileSelector.getImageLocalPaths();
						if (imageUrls != null && !imageUrls.isEmpty()) {
							JSONArray photos = new JSONArray(imageUrls);
							event.put("photo", photos);
						}
						if (localPaths != null && !localPaths.isEmpty()) {
							information.setAttachments(localPaths);
						}
						break;
					// Uploaded URLs take precedence; otherwise the local video and thumbnail paths
					// go into _attachments. Duration is written in either branch, but not when
					// both pairs are incomplete.
					case VIDEO:
						String videoUrl = mMultiFileSelector.getVideoUrl();
						String imageUrl = mMultiFileSelector.getVideoThumbnailUrl();
						String videoLocalPath = mMultiFileSelector.getVideoLocal();
						String imageLocalPath = mMultiFileSelector.getVideoThumbnailLocal();
						int duration = mMultiFileSelector.getVideoDuration();
						if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(imageUrl)) {
							JSONArray videos = new JSONArray();
							videos.put(videoUrl);
							event.put("video", videos);
							JSONArray photos = new JSONArray();
							photos.put(imageUrl);
							event.put("photo", photos);
							event.put("duration", duration);
						} else if (!TextUtils.isEmpty(videoLocalPath) && !TextUtils.isEmpty(imageLocalPath)) {
							JSONObject attachments = new JSONObject();
							attachments.put("photo", imageLocalPath);
							attachments.put("video", videoLocalPath);
							event.put("duration", duration);
							information._attachments = attachments;
						}
						break;
					// An uploaded file needs both a URL and a name. A local file writes its name
					// into the event and its path and name into _attachments.
					case FILE:
						String fileUrl = mMultiFileSelector.getFileUrl();
						String fileLocal = mMultiFileSelector.getFileLocal();
						String fileName = mMultiFileSelector.getFileName();
						if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName)) {
							JSONArray files = new JSONArray();
							files.put(fileUrl);
							event.put("file", files);
							JSONArray names = new JSONArray();
							names.put(fileName);
							event.put("filename", names);
						} else if (!TextUtils.isEmpty(fileLocal) && !TextUtils.isEmpty(fileName)) {
							JSONArray names = new JSONArray();
							names.put(fileName);
							event.put("filename", names);
							JSONObject attachments = new JSONObject();
							attachments.put("file", fileLocal);
							attachments.put("filename", fileName);
							information._attachments = attachments;
						}
						break;
					default:
						break;
					}

				}
			} catch (JSONException e) {
				// A JSON error is only printed, so the event may be left partly written.
				e.printStackTrace();
			}

		}
	}
}
