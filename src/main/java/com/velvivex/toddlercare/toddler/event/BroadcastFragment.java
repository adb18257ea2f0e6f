/*
 * Shows a broadcast event, either as an empty compose form or as a read-only view of an existing
 * event, and turns the form back into JSON for sending. onViewCreated looks up three child
 * fragments and the reply and receipt views. It then branches on whether mEvInfo carries JSON: an
 * existing event fills the date, text and media from that JSON and picks which reply controls to
 * show, while a new one shows only the need-reply switch. getEventInformation writes the text,
 * receivers, receipt flag and attachments back into the inherited event info. The fragment
 * registers as a ToddlerEvent delegate in onCreate and unregisters in onDestroy, so onEventChanged
 * can swap in newer info for the same event.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MultiMediaSelector;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.event.model.ChoiceDateViewModel;
import com.velvivex.itofoolibrary.event.model.EditableEditTextModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastFragment extends EventModelFragment implements
		EditableEditTextModel.IEditableEditTextCallback, ToddlerEvent.IQueryEventDelegate {
	/**
	 * Tag shared by showProgress and hideProgress so the progress dialog for sending a reply can
	 * be found again and hidden.
	 */
	private static final String TAG_PROGRESS_SEND_REPLY = "TAG_PROGRESS_SEND_REPLY";

	/**
	 * Child fragments looked up in onViewCreated; getEventInformation later reads the date, text
	 * and media state back from them.
	 */
	ChoiceDateViewModel mChoiceDateViewModel;
	EditableEditTextModel mEditableTextModel;
	MultiMediaSelector mMultiMediaSelector;

	LinearLayout mLayoutIfNeedReply;
	Switch mReplySwitch;

	LinearLayout mLayoutNeedReply;
	TextView mTextSent;
	Button mBtnSendReply;

	LinearLayout mLayoutReplyReceipt;
	Button mBtnReceiptList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so onEventChanged keeps arriving for the whole
		// fragment lifetime, not only while the view exists.
		ToddlerEvent.sInstance.addDelegate(this);
	}

	@Override
	public void onDestroy() {
		ToddlerEvent.sInstance.delDelegate(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toddler_event_broadcast, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentManager fm = getChildFragmentManager();
		mChoiceDateViewModel = (ChoiceDateViewModel) fm.findFragmentById(R.id.choiceDateViewModel);
		mEditableTextModel = (EditableEditTextModel) fm.findFragmentById(R.id.editableEditTextModel);
		mMultiMediaSelector = (MultiMediaSelector) fm.findFragmentById(R.id.multiMediaSelector);

		mLayoutIfNeedReply = (LinearLayout) view.findViewById(R.id.layoutIfNeedReply);
		mReplySwitch = (Switch) view.findViewById(R.id.switchCheck);

		mLayoutNeedReply = (LinearLayout) view.findViewById(R.id.layoutNeedReply);
		mTextSent = (TextView) view.findViewById(R.id.textSent);
		mBtnSendReply = (Button) view.findViewById(R.id.sendReply);

		mLayoutReplyReceipt = (LinearLayout) view.findViewById(R.id.layoutReplyReceipt);
		mBtnReceiptList = (Button) view.findViewById(R.id.receipt_list);

		// The date picker button is hidden, so the date is only displayed and cannot be picked
		// here.
		mChoiceDateViewModel.choiceDateView.getImageButton().setVisibility(View.GONE);
		mEditableTextModel.setMaxLines(10);
		mEditableTextModel.setMinLines(10);

		mEditableTextModel.setHit(R.string.event_title_broadcast);
		mEditableTextModel.setEditable(true);

		mMultiMediaSelector.setEditable(true);
		mMultiMediaSelector.setMaxNumberOfImage(3);

		// JSON present means an existing event, shown read-only; otherwise the fragment is in
		// compose mode.
		if(mEvInfo != null && mEvInfo.json != null) {
			GregorianCalendar gc = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json,
					"created_time"));
			mChoiceDateViewModel.dateTime = gc;

			mEditableTextModel.textContent = Network.parseStringValue(mEvInfo.json,
					"content", null);
			mEditableTextModel.setEditable(false);

			if(mEvInfo.json.has("attachments")) {
				ArrayList<String> imageLocalUrls = new ArrayList<>();
				ArrayList<String> imageUrls = new ArrayList<>();
				String videoUrl = null;
				String videoThumbnailUrl = null;
				int videoDuration = 0;
				JSONArray jsonArray = Network.parseJSONArrayValue(mEvInfo.json, "attachments");
				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonAttachment = jsonArray.optJSONObject(i);
						if(jsonAttachment != null) {
							String type = jsonAttachment.optString("type");
							String url = jsonAttachment.optString("url");
							if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(url)) {
								if(Mime.isMimeImage(type)) {
									if(url.startsWith("file://")) {
										imageLocalUrls.add(ImageDownloader.Scheme.FILE.crop(url));
									} else {
										imageUrls.add(url);
									}
								} else if(Mime.isMimeVideo(type)) {
									videoUrl = url;
									videoThumbnailUrl = jsonAttachment.optString("thumbnail");
									videoDuration = jsonAttachment.optInt("duration");
								}
							}
						}
					}
				}

				if(!imageLocalUrls.isEmpty()) {
					mMultiMediaSelector.setImageLocalPaths(imageLocalUrls);
				}
				if(!imageUrls.isEmpty()) {
					mMultiMediaSelector.setImageUrls(imageUrls);
				}
				if(!TextUtils.isEmpty(videoUrl)) {
					if(videoUrl.startsWith("file://")) {
						mMultiMediaSelector.setVideoLocalPath(videoUrl, videoThumbnailUrl, videoDuration);
					} else {
						mMultiMediaSelector.setVideoUrls(videoUrl, videoThumbnailUrl, videoDuration);
					}
				}
			}

			mMultiMediaSelector.setEditable(false);

			// All three reply areas are hidden first and shown again only when receipt_flag is 1.
			mLayoutIfNeedReply.setVisibility(View.GONE);
			mLayoutNeedReply.setVisibility(View.GONE);
			mLayoutReplyReceipt.setVisibility(View.GONE);
			if(mEvInfo.json.has("receipt_flag")
					&& mEvInfo.json.optInt("receipt_flag") == 1) {
				// Already read: show the read label in the sent colour and hide the send-reply
				// button.
				if(isSelfSentReply()) {
					mLayoutNeedReply.setVisibility(View.VISIBLE);
					if(isSelfEvent()) {
						mTextSent.setText(BroadcastReceiptFragment.formatSelfRead(getActivity()));
					} else {
						mTextSent.setText(BroadcastReceiptFragment.formatRead(getActivity(), mToddlerId));
					}
					mTextSent.setTextColor(getResources().getColor(R.color.receipt_sent));
					mBtnSendReply.setVisibility(View.GONE);
				} else {
					// Not yet read: the viewer's own event gets the send-reply button; otherwise
					// an unread label in the not-sent colour is shown.
					mLayoutNeedReply.setVisibility(View.VISIBLE);
					if(isSelfEvent()) {
						mBtnSendReply.setVisibility(View.VISIBLE);
					} else {
						if(isSelfEvent()) {
							mTextSent.setText(BroadcastReceiptFragment.formatSelfUnRead(getActivity()));
						} else {
							mTextSent.setText(BroadcastReceiptFragment.formatUnread(getActivity(), mToddlerId));
						}
						mTextSent.setTextColor(getResources().getColor(R.color.receipt_not_send));
						mBtnSendReply.setVisibility(View.GONE);
					}
					mBtnSendReply.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickSendReply();
						}
					});
				}
				// The receipt list button appears only when EventOperation.isSelfUnit is true.
				if(EventOperation.isSelfUnit()) {
					mLayoutReplyReceipt.setVisibility(View.VISIBLE);
					mBtnReceiptList.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickReceiptList();
						}
					});
				}
			}
			// Stays disabled in view mode, because onTextChanged only re-enables it when mEvInfo
			// has no JSON.
			super.enableRightTextButton(false);
		} else {
			mLayoutIfNeedReply.setVisibility(View.VISIBLE);
			// The switch starts on. Turning it off opens a confirmation: the positive button
			// leaves it off, and the negative button sets it back on.
			mReplySwitch.setChecked(true);
			mReplySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						final ZDialogFragment.ZAlertOkCancelFragment dlg
								= ZDialogFragment.ZAlertOkCancelFragment.newInstance(
								R.string.app_name, R.string.event_need_reply_tips, null);
						dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
							@Override
							public void doPositiveClick() {
								dlg.dismiss();
							}

							@Override
							public void doNegativeClick() {
								dlg.dismiss();
								mReplySwitch.setChecked(true);
							}
						});
						dlg.show(getFragmentManager(), "alert_need_reply_tip");
					}
				}
			});
			mLayoutNeedReply.setVisibility(View.GONE);
			mLayoutReplyReceipt.setVisibility(View.GONE);
			// Disabled until onTextChanged reports non-blank text.
			super.enableRightTextButton(false);
		}

		// Called last, so any dateTime and textContent assigned above are already in place.
		mChoiceDateViewModel.flush();
		mEditableTextModel.flush();
	}

	@Override
	protected ToddlerEvInfo getEventInformation() {
		ToddlerEvInfo info = super.getEventInformation();
		try {
			// An id of 0, or a missing id, marks a new broadcast. Only then are subject, content,
			// receivers and receipt flag written, so an existing event keeps its own values.
			int id = Network.parseIntValue(info.json, "id", 0);
			if(id == 0) {
				info.json.put("subject", "");
				info.json.put("content", mEditableTextModel.textContent);
				info.json.put("content_type", "text/plain");
				JSONArray jsonReceiverArray = new JSONArray();
				// One receiver object per entry of mToddlerIds; for example, ids {5, 9} give
				// [{"user_id":5},{"user_id":9}].
				for(int i = 0; i < mToddlerIds.length; i++) {
					JSONObject jsonReceiver = new JSONObject();
					jsonReceiver.put("user_id", mToddlerIds[i]);
					jsonReceiverArray.put(jsonReceiver);
				}
				info.json.put("receivers", jsonReceiverArray);
				info.json.put("receipt_flag", mReplySwitch.isChecked() ? 1 : 0);
			}

			// Attachments are removed first and rebuilt from the selector's current state, so
			// stale entries never remain. In the default case, or for a video lacking both a
			// remote and a local url/thumbnail pair, the key stays absent.
			info.json.remove("attachments");
			if(mMultiMediaSelector != null) {
				switch (mMultiMediaSelector.getMediaStatus()) {
					case VIDEO:
						String videoUrl = mMultiMediaSelector.getVideoUrl();
						String videoThumbnailUrl = mMultiMediaSelector.getVideoThumbnailUrl();

						String videoLocal = mMultiMediaSelector.getVideoLocal();
						String videoThumbnailLocal = mMultiMediaSelector.getVideoThumbnailLocal();

						int videoDuration = mMultiMediaSelector.getVideoDuration();
						// The remote url/thumbnail pair is preferred. The local pair is used only
						// when the remote url or thumbnail is empty, and its paths are wrapped
						// with the file scheme, which is the prefix onViewCreated checks when
						// reading them back.
						if(!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoThumbnailUrl)) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonAttachment = new JSONObject();
							jsonAttachment.put("url", videoUrl);
							jsonAttachment.put("type", Mime.MIME_VIDEO.getMimeType());
							jsonAttachment.put("thumbnail", videoThumbnailUrl);
							jsonAttachment.put("duration", videoDuration);
							jsonArray.put(jsonAttachment);
							info.json.put("attachments", jsonArray);
						} else if(!TextUtils.isEmpty(videoLocal) && !TextUtils.isEmpty(videoThumbnailLocal)) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonAttachment = new JSONObject();
							jsonAttachment.put("url", ImageDownloader.Scheme.FILE.wrap(videoLocal));
							jsonAttachment.put("type", Mime.MIME_VIDEO.getMimeType());
							jsonAttachment.put("thumbnail", ImageDownloader.Scheme.FILE.wrap(videoThumbnailLocal));
							jsonAttachment.put("duration", videoDuration);
							jsonArray.put(jsonAttachment);
							info.json.put("attachments", jsonArray);
						}
						break;
					case PHOTO:
						ArrayList<String> images = mMultiMediaSelector.getImageUrls();
						ArrayList<String> imagesLocal = mMultiMediaSelector.getImageLocalPaths();
						// Remote images are added first, then local ones. The array is stored even
						// when both lists are empty.
						JSONArray jsonArray = new JSONArray();
						if(images != null && !images.isEmpty()) {
							for (String url : images) {
								JSONObject jsonAttachment = new JSONObject();
								jsonAttachment.put("url", url);
								jsonAttachment.put("type", Mime.MIME_IMAGE.getMimeType());
								jsonArray.put(jsonAttachment);
							}
						}
						if(imagesLocal != null && !imagesLocal.isEmpty()) {
							for(String local : imagesLocal) {
								JSONObject jsonAttachment = new JSONObject();
								jsonAttachment.put("url", ImageDownloader.Scheme.FILE.wrap(local));
								jsonAttachment.put("type", Mime.MIME_IMAGE.getMimeType());
								jsonArray.put(jsonAttachment);
							}
						}
						info.json.put("attachments", jsonArray);
						break;
					default:
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public void onTextChanged(String newString) {
		// Applies only in compose mode; text that is empty or only whitespace keeps the send
		// button disabled.
		if(mEvInfo == null || mEvInfo.json == null) {
			super.enableRightTextButton(!TextUtils.isEmpty(newString.trim()));
		}
	}

	@Override
	public void onEventChanged(int toddlerId, ToddlerEvInfo info) {
		// Events for other toddlers are ignored. mEvInfo is replaced only when the identifiers
		// match, so a later reply or receipt list uses the newest info for this event.
		if(mToddlerId != toddlerId) {
			return;
		}
		if(mEvInfo != null && mEvInfo.json != null && info != null) {
			if(mEvInfo.getIdentify().equals(info.getIdentify())) {
				mEvInfo = info;
			}
		}
	}

	@Override
	public void onListChanged(int toddlerId) {
	}

	@Override
	public void onQueryResult(long queryId, int toddlerId, int result,
							  int sizeOfPage, int numberOfPage,
							  boolean isFinished, String queryData, int requestFlags) {
	}

	/**
	 * Returns true when the receivers array holds an entry whose user_id equals mToddlerId with
	 * read_flag 1. Otherwise it falls back to a top-level read_flag of 1; for example, a receiver
	 * entry {user_id: mToddlerId, read_flag: 0} with no top-level flag gives false.
	 */
	private boolean isSelfSentReply() {
		JSONArray jsonArray = mEvInfo.json.optJSONArray("receivers");
		if(jsonArray != null && jsonArray.length() > 0) {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonReceipt = jsonArray.optJSONObject(i);
				if(jsonReceipt != null) {
					int userId = jsonReceipt.optInt("user_id");
					int flag = jsonReceipt.optInt("read_flag");
					if(userId == mToddlerId && flag == 1) {
						return true;
					}
				}
			}
		}

		return mEvInfo.json.has("read_flag")
				&& mEvInfo.json.optInt("read_flag") == 1;
	}

	private void onClickSendReply() {
		// The progress dialog is shown here and hidden under the same tag once the result is
		// handled.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
				TAG_PROGRESS_SEND_REPLY, false);
		ToddlerEvent.sInstance.submitPostBroadcast(mToddlerId, mEvInfo,
				new Network.OnJsonResult() {
			@Override
			public void onJsonResult(final long queryId, String result, final int errCode) {
				// Result handling goes through runOnResume rather than running directly in the
				// network callback. errCode 0 updates the view to read; ERROR_LOGGED_OUT shows
				// nothing; any other code shows the failure alert.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
								TAG_PROGRESS_SEND_REPLY);
						if(errCode == 0) {
							updateReplyStatus();
						} else if(errCode != Network.ERROR_LOGGED_OUT) {
							ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_need_reply_fail)
									.show(getFragmentManager(), "alert_send_reply_fail");
						}
					}
				});
			}
		});
	}

	/**
	 * Produces the same display as the already-read branch in onViewCreated: read label, sent
	 * colour and no send button.
	 */
	private void updateReplyStatus() {
		mLayoutNeedReply.setVisibility(View.VISIBLE);
		if(isSelfEvent()) {
			mTextSent.setText(BroadcastReceiptFragment.formatSelfRead(getActivity()));
		} else {
			mTextSent.setText(BroadcastReceiptFragment.formatRead(getActivity(), mToddlerId));
		}
		mTextSent.setTextColor(getResources().getColor(R.color.receipt_sent));
		mBtnSendReply.setVisibility(View.GONE);
	}

	private void onClickReceiptList() {
		// Opens BroadcastReceiptFragment through BaseReflectActivity, passing arguments built from
		// mToddlerId and the current mEvInfo, with the class name as the tag.
		BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
		reflectData.args = BroadcastReceiptFragment.createArguments(mToddlerId, mEvInfo);
		reflectData.clz = BroadcastReceiptFragment.class;
		reflectData.tag = reflectData.clz.getName();
		BaseReflectActivity.startReflectActivity(getActivity(), reflectData);
	}
}
