/*
 * Shows a toddler medicine authorization event and lets the current keeper confirm it, attach a
 * signature to that confirmation, or cancel the authorization with a reason. onCreate sorts the
 * event's medicine instructions into groups by time of day in mMapMedicineTime and puts the
 * remaining medicines in mOtherTimeMedicines. Whether any group exists decides if UIAggregate
 * builds the time-based list or the plain medicine list. Each action writes a JSON block into the
 * EventInformation from getEventInformation and submits it with BabyEvent.submitEditEvent. On
 * success the fragment reparses mMedicineAuthV2 and rebuilds every view through resetUI. Medicine
 * editors report back through onMedicineSaved, and signatures arrive through onActivityResult and
 * onSigned.
 */
package com.velvivex.toddlercare.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.MedicineEditV2Fragment;
import com.velvivex.itofoolibrary.event.MedicineEditV2ToddlerFragment;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TimezoneUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用藥事件(簽核方式)
 */
public class MedicineAuthorizationV2Fragment extends com.velvivex.itofoolibrary.event.MedicineAuthorizationV2Fragment
		implements MedicineEditV2ToddlerFragment.IMedicineEditCallback, MedicineEditV2Fragment.IMedicineEditCallback, SignatureFragment.ISignatureCallback {

	/**
	 * Argument keys. newInstance always sets ARG_KEY_FROM_DRUG to true and ARG_KEY_ENTER_MEDICINE
	 * to false. onViewCreated sets ARG_KEY_ENTER_MEDICINE to true once it has auto-opened the
	 * single medicine editor, so coming back to this fragment does not push the editor again.
	 */
	private final static String ARG_KEY_FROM_DRUG = "from_drug";
	private final static String ARG_KEY_ENTER_MEDICINE = "enter_medicine";

	/**
	 * Keys are instruction times whose date fields are reset, so only hour and minute differ
	 * between them. Values are pairs of (index in explain, index in that medicine's instruction
	 * list). The TreeMap keeps keys in ascending time order. The adapter and the click handler
	 * both rely on that order when they copy keySet into a list and index into it.
	 */
	final Map<GregorianCalendar, ArrayList<Pair<Integer, Integer>>> mMapMedicineTime = new TreeMap<>(new Comparator<GregorianCalendar>() {
		@Override
		public int compare(GregorianCalendar o1, GregorianCalendar o2) {
			return o1.compareTo(o2);
		}
	});
	/**
	 * Indexes into explain for medicines that have no instructions or have teacheradded set to a
	 * non-zero value. These rows are listed after all the time rows.
	 */
	final ArrayList<Integer> mOtherTimeMedicines = new ArrayList<>();
	/**
	 * True when at least one time group exists. It is fixed at the end of onCreate and chooses
	 * between Unit_MedicineTimeList and Unit_MedicineList everywhere in UIAggregate.
	 */
	boolean mIsShowMedicineTimeList;

	/**
	 * Packs the baby id, event type, event info and an optional start date into the arguments for
	 * the base class to read. The fromDrug fragment becomes the target fragment with request code
	 * 0.
	 */
	public static MedicineAuthorizationV2Fragment newInstance(int babyId, ItofooProtocol.BabyEvent event, EventInformation eventInformation, GregorianCalendar initTime, Fragment fromDrug) {
		Bundle args = new Bundle();
		args.putInt("babyid", babyId);
		args.putInt("eventtype", event.getEvent());
		args.putParcelable("eventinfo", eventInformation);
		if (initTime != null) {
			args.putSerializable("date", initTime);
		}
		args.putBoolean(ARG_KEY_FROM_DRUG, true);
		args.putBoolean(ARG_KEY_ENTER_MEDICINE, false);

		MedicineAuthorizationV2Fragment fragment = new MedicineAuthorizationV2Fragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(fromDrug, 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mMedicineAuthV2 and mTimeZone are read right after this call, so the base class must
		// have set them by the time super.onCreate returns.
		super.onCreate(savedInstanceState);
		// Both collections are cleared before they are rebuilt, so running onCreate again on the
		// same instance does not add duplicate entries.
		mMapMedicineTime.clear();
		mOtherTimeMedicines.clear();
		if (!mMedicineAuthV2.explain.isEmpty()) {
			GregorianCalendar medicineTimeNoDate;
			for (int i = 0; i < mMedicineAuthV2.explain.size(); i++) {
				MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(i);
				// Only medicines with at least one instruction and teacheradded equal to 0 are
				// grouped by time. Every other medicine index goes to mOtherTimeMedicines.
				if (medicineV2.instruction != null && !medicineV2.instruction.isEmpty() && medicineV2.teacheradded == 0) {
					for (int i1 = 0; i1 < medicineV2.instruction.size(); i1++) {
						MedicineV2.Instruction ins = medicineV2.instruction.get(i1);
						// When the time zones match, the clone keeps the instruction's own zone.
						// Otherwise a fresh calendar in mTimeZone receives the hour and minute
						// read from ins.time.
						if (isSameTimezone()){
							medicineTimeNoDate = (GregorianCalendar) ins.time.clone();
						}else {
							medicineTimeNoDate = new GregorianCalendar(mTimeZone);
						}
						// Year, month and day are forced to the same values for every key, so two
						// keys compare equal exactly when hour and minute match. For example,
						// medicine 0 instruction 0 at 08:30 and medicine 2 instruction 1 at 08:30
						// on another day share one key whose list holds (0,0) and (2,1).
						medicineTimeNoDate.set(Calendar.YEAR, 0);
						medicineTimeNoDate.set(Calendar.MONTH, 0);
						medicineTimeNoDate.set(Calendar.DAY_OF_MONTH, 0);
						medicineTimeNoDate.set(Calendar.HOUR_OF_DAY, ins.time.get(Calendar.HOUR_OF_DAY));
						medicineTimeNoDate.set(Calendar.MINUTE, ins.time.get(Calendar.MINUTE));
						medicineTimeNoDate.set(Calendar.SECOND, 0);
						medicineTimeNoDate.set(Calendar.MILLISECOND, 0);
						// Get-or-create: the first instruction at a given time allocates the list,
						// and later ones append to the same list.
						ArrayList<Pair<Integer, Integer>> list = mMapMedicineTime.get(medicineTimeNoDate);
						if (list == null) {
							list = new ArrayList<>();
							mMapMedicineTime.put(medicineTimeNoDate, list);
						}
						list.add(new Pair<>(i, i1));
					}
				} else {
					mOtherTimeMedicines.add(i);
				}
			}

		}
		mIsShowMedicineTimeList = !mMapMedicineTime.isEmpty();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the toddler layout without attaching it to the container; the returned view is
		// attached by the fragment manager.
		return inflater.inflate(R.layout.medicine_authorization_v2_toddler, null);
	}

	/**
	 * Returns false when the current user has no permission entry in KeeperList. Otherwise the
	 * permission's isMedicineNoFeedEnable flag decides.
	 */
	public static boolean isMedicineCancelEnabled() {
		KeeperPermission keeperPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
		if (keeperPermission == null) {
			return false;
		}
		return keeperPermission.isMedicineNoFeedEnable();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.restoreBarRight();
		// Only unit managers, or keepers allowed by isMedicineCancelEnabled, get the cancel
		// button. If community authorization has expired, a click opens the authorization dialog
		// instead of the cancel flow.
		if (EventOperation.isUnitManager() || isMedicineCancelEnabled()) {
			setRightTextButton(R.string.event_medicine_canceled, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
					} else {
						onClickCanceled();
					}

				}
			});
		}

		resetUI();
		// Auto-opens the editor for medicine 0 when there is no time list, the event is already
		// confirmed, explain holds exactly one medicine, the fragment came from the drug screen
		// and the editor was not yet entered. The flag is written before the push so that this
		// check fails the next time the view is created.
		if (!mIsShowMedicineTimeList && mMedicineAuthV2.confirmer != null && mMedicineAuthV2.explain.size() == 1 && getArguments().getBoolean(ARG_KEY_FROM_DRUG) && !getArguments().getBoolean(ARG_KEY_ENTER_MEDICINE)) {
			getArguments().putBoolean(ARG_KEY_ENTER_MEDICINE, true);
			MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(0);
			pushZFragment(MedicineEditV2Fragment.newInstance(mBabyId, mEventInfo, mMedicineAuthV2, 0, mEventTime, mTimeZone, medicineV2.encodeToString(), 2, this));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected void resetUI() {
		// Unit_MedicineTimeList adds a header view to the ListView in initWidget. The old
		// aggregate's header is removed first so that each reset does not stack another header.
		if (mCurrentData != null && mCurrentData instanceof UIAggregate) {
			((UIAggregate) mCurrentData).removeHeaderAndFooterBeforeResetUI();
		}
		// Order matters: lock, bind widgets, fill them from mMedicineAuthV2, run
		// updateRelationShip, then unlock.
		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	@Override
	public void onMedicineSaved(int pos, MedicineV2 data) {
		if (pos >= 0 && pos < mMedicineAuthV2.explain.size()) {
			mMedicineAuthV2.explain.remove(pos);
			mMedicineAuthV2.explain.add(pos, data);
			if (mIsShowMedicineTimeList) {
				for (int i = 0; i < mOtherTimeMedicines.size(); i++) {
					if (mOtherTimeMedicines.get(i) == pos) {
						mOtherTimeMedicines.remove(i);
						mOtherTimeMedicines.add(i, pos);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onEventInformationChanged(EventInformation eventInformation) {
		updateEventInformation(eventInformation);
	}

	/**
	 * listener belongs to the one-click helper of btnSend. Every early return re-enables it so the
	 * user can press the button again.
	 */
	private void onClickSendReply(ViewOneClickHelper listener) {
		if (!Network.getInstance().isLoginOK()) {
			listener.setEnable(true);
			return;
		}
		final EventInformation information = getEventInformation();
		if (information == null) {
			listener.setEnable(true);
			return;
		}

		final String USER_NICK = Network.getInstance().getNickName();
		final String USER_NAME = Network.getInstance().getUserName();
		// The display name is the nickname, falling back to the user name when the nickname is
		// null or empty.
		String nickName = TextUtils.isEmpty(USER_NICK) ? USER_NAME : USER_NICK;

		try {
			// The confirmer block holds the user id, the display name and the current time, and is
			// stored under "confirmer" in the event JSON that gets submitted.
			JSONObject jsonConfirmer = new JSONObject();
			jsonConfirmer.put("id", Network.getInstance().getUserId());
			jsonConfirmer.put("name", nickName);
			jsonConfirmer.put("time", BabyEvent.createJSONObject(new GregorianCalendar()));
			information._event.put("confirmer", jsonConfirmer);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.setEnable(true);
			return;
		}

		final String TAG_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
		// The progress dialog is tagged so that the result callback can hide the same dialog.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);

		BabyEvent.sInstance.submitEditEvent(mBabyId, information, new Network.OnOpResult() {
			@Override
			public void onOpResult(long taskId, String path, JSONObject jsonResponse, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);

						// 1070: the reply was already confirmed
						if (error == 0 || error == 1070) {
							// Success also covers the already-confirmed code. The submitted
							// information becomes the current event, mMedicineAuthV2 is reparsed
							// from it, the UI is rebuilt and medicine reminders are queried again.
							mEventInfo = information;
							mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);
							resetUI();
							MedicineRemind.sInstance.queryMedicineEvent();
							if (error == 1070) {
								showAlert(R.string.event_medicine_authorization_toddler_reply_confirmed);
							}
						} else {
							try {
								// On failure the "confirmer" key is removed from mEventInfo._event
								// (org.json removes a key that is put with null), and the button
								// is enabled again.
								mEventInfo._event.put("confirmer", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listener.setEnable(true);
							// A logged-out error shows no alert. Codes 1071, 1110 and
							// RC_AUTHENTICATION each map to their own alert string, and any other
							// code uses event_need_reply_fail.
							if (error != Network.ERROR_LOGGED_OUT) {
								int messageId;
								switch (error) {
									case 1071:
										messageId = R.string.event_medicine_authorization_toddler_reply_deleted;
										break;
									case 1110:
										messageId = R.string.event_medicine_canceled_status_alert;
										break;
									case Network.RC_AUTHENTICATION:
										messageId = R.string.event_modify_1075;
										break;
									default:
										messageId = R.string.event_need_reply_fail;
										break;
								}
								showAlert(messageId);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Does not build a new confirmer block. Instead it encodes the pending signature from
	 * confirmerSignModel into the confirmer object already in the event JSON. The sign controls
	 * are visible only once mMedicineAuthV2.confirmer is set, so the event is expected to have a
	 * confirmer by the time this method runs.
	 */
	private void onClickSendReplySign(final ViewOneClickHelper listener) {
		if (!Network.getInstance().isLoginOK()) {
			listener.setEnable(true);
			return;
		}
		final EventInformation information = getEventInformation();
		if (information == null) {
			listener.setEnable(true);
			return;
		}

		JSONObject jsonConfirmer = information._event.optJSONObject("confirmer");
		try {
			mMedicineAuthV2.confirmerSignModel.encodeToJSONObject(jsonConfirmer);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.setEnable(true);
			return;
		}

		final String TAG_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);

		BabyEvent.sInstance.submitEditEvent(mBabyId, information, new Network.OnOpResult() {
			@Override
			public void onOpResult(long taskId, String path, JSONObject jsonResponse, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);

						// Same result handling as onClickSendReply. Success, or the
						// already-confirmed code, adopts the submitted event and rebuilds the UI.
						if (error == 0 || error == 1070) {
							mEventInfo = information;
							mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);
							resetUI();
							MedicineRemind.sInstance.queryMedicineEvent();
							if (error == 1070) {
								showAlert(R.string.event_medicine_authorization_toddler_reply_confirmed);
							}
						} else {
							try {
								// On failure, "confirmersign" is removed from the same confirmer
								// object that was filled before the submit.
								jsonConfirmer.put("confirmersign", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listener.setEnable(true);
							if (error != Network.ERROR_LOGGED_OUT) {
								int messageId;
								switch (error) {
									case 1071:
										messageId = R.string.event_medicine_authorization_toddler_reply_deleted;
										break;
									case 1110:
										messageId = R.string.event_medicine_canceled_status_alert;
										break;
									case Network.RC_AUTHENTICATION:
										messageId = R.string.event_modify_1075;
										break;
									default:
										messageId = R.string.event_need_reply_fail;
										break;
								}
								showAlert(messageId);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Every alert from this fragment uses the same fixed fragment tag.
	 */
	private void showAlert(int messageId) {
		ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(messageId);
		fragment.show(getFragmentManager(), "TAG_SEND_REPLY_FAIL");
	}

	/**
	 * Two-step flow: a non-cancelable dialog asks for the reason, then an OK/cancel alert confirms
	 * it. Only pressing positive in both dialogs reaches onCanceledAuth with the entered text; the
	 * negative buttons do nothing.
	 */
	private void onClickCanceled() {
		ZDialogFragment.ZTextDialogFragment ztd = ZDialogFragment.ZTextDialogFragment.newInstance(R.string.event_medicine_canceled_reason, 0, "", false, new ZDialogFragment.OnTextDialogButtonClickListener() {
			@Override
			public void doPositiveClick(final String text) {
				ZDialogFragment.ZAlertOkCancelFragment zaocf = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_medicine_canceled_submit_alert, new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
						onCanceledAuth(text);
					}

					@Override
					public void doNegativeClick() {

					}
				});
				zaocf.show(getFragmentManager(), "canceled_submit_alert");
			}

			@Override
			public void doNegativeClick() {

			}
		});
		ztd.setCancelable(false);
		ztd.show(getFragmentManager(), "canceled_reason_dialog");
	}

	/**
	 * Writes a "canceled" block with id, display name, current time and the reason text. The right
	 * bar button stays disabled while the request runs.
	 */
	private void onCanceledAuth(final String text) {
		final EventInformation information = getEventInformation();
		if (information == null) {
			return;
		}

		final String USER_NICK = Network.getInstance().getNickName();
		final String USER_NAME = Network.getInstance().getUserName();
		String nickName = TextUtils.isEmpty(USER_NICK) ? USER_NAME : USER_NICK;

		try {
			JSONObject jsonCanceled = new JSONObject();
			jsonCanceled.put("id", Network.getInstance().getUserId());
			jsonCanceled.put("name", nickName);
			jsonCanceled.put("time", BabyEvent.createJSONObject(new GregorianCalendar()));
			jsonCanceled.put("reason", text);
			information._event.put("canceled", jsonCanceled);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		final String TAG_PROGRESS = "canceled_auth_progress";
		enableRightTextButton(false);
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);

		BabyEvent.sInstance.submitEditEvent(mBabyId, information, new Network.OnOpResult() {
			@Override
			public void onOpResult(long taskId, String path, JSONObject jsonResponse, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);

						// Only error 0 counts as success here; unlike the reply flows, the
						// already-confirmed code is treated as a failure. Results are reported
						// with toasts rather than alerts.
						if (error == 0) {
							mEventInfo = information;
							mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);
							resetUI();
							MedicineRemind.sInstance.queryMedicineEvent();
							ToastUtil.INSTANCE.show(R.string.saved);
						} else {
							try {
								// On failure the "canceled" key is removed from mEventInfo._event
								// and the cancel button is enabled again. Codes 1110 and
								// RC_AUTHENTICATION get specific messages; every other code shows
								// operation_failure.
								mEventInfo._event.put("canceled", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							enableRightTextButton(true);

							if (error != Network.ERROR_LOGGED_OUT) {
								int messageId;
								switch (error) {
									case 1110:
										messageId = R.string.event_medicine_canceled_status_alert;
										break;
									case Network.RC_AUTHENTICATION:
										messageId = R.string.event_modify_1075;
										break;
									default:
										messageId = R.string.operation_failure;
										break;
								}
								ToastUtil.INSTANCE.show(messageId);
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected String getCurrentUserSignatureURL() {
		UserInfo info = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
		if (info != null && !TextUtils.isEmpty(info.signature)) {
			return info.signature;
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4001: result of SignatureActivity
		if (requestCode == 4001) {
			// Results that are not RESULT_OK are ignored. An OK result without data still calls
			// onSigned(null, null), which clears the pending local signature.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				String note = null;
				if (data != null) {
					Bundle args = data.getBundleExtra("args");
					uri = args.getParcelable("signature");
					note = args.getString("note");
				}
				onSigned(uri, note);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Forwards to the reply unit of the current aggregate; resetUI always installs a UIAggregate,
	 * so the cast holds after the view is created.
	 */
	@Override
	public void onSigned(Uri uri, String note) {
		((UIAggregate) mCurrentData).unitToddlerReply.onSigned(uri, note);
	}

	/**
	 * Owns every view unit of the screen. initWidget and flush visit the units in the same order,
	 * and only one of the two medicine list units is ever initialized, chosen by
	 * mIsShowMedicineTimeList.
	 */
	public class UIAggregate extends UIReadOnlyAggregate {
		Unit_SelectReasonDateList unitSelectReasonDateList = new Unit_SelectReasonDateList();
		Unit_MedicineList unitMedicineList = new Unit_MedicineList();
		Unit_MedicineTimeList unitMedicineTimeList = new Unit_MedicineTimeList();
		Unit_CheckTip unitCheckTip = new Unit_CheckTip();
		ReadOnlySignatureView unitSignatureView = new ReadOnlySignatureView();
		Unit_ToddlerReply unitToddlerReply = new Unit_ToddlerReply();
		Unit_Canceled unitCanceled = new Unit_Canceled();
		Unit_Reaction unitReaction = new Unit_Reaction();

		@Override
		public void initWidget(View rootView) {
			unitSelectReasonDateList.initWidget(rootView, R.id.selectReasonDateList);
			if (mIsShowMedicineTimeList) {
				unitMedicineTimeList.initWidget(rootView, R.id.medicineList);
			} else {
				unitMedicineList.initWidget(rootView, R.id.medicineList);
			}
			unitCheckTip.initWidget(rootView, R.id.signAuthorization);
			unitSignatureView.initWidget(rootView);
			unitToddlerReply.initWidget(rootView);
			unitCanceled.initWidget(rootView);
			unitReaction.initWidget(rootView);
		}

		@Override
		public void flush() {
			unitSelectReasonDateList.flush();
			if (mIsShowMedicineTimeList) {
				unitMedicineTimeList.flush();
			} else {
				unitMedicineList.flush();
			}
			unitCheckTip.flush();
			unitSignatureView.flush();
			unitToddlerReply.flush();
			unitCanceled.flush();
			unitReaction.flush();
		}

		@Override
		public void updateRelationShip() {
		}

		@Override
		public void writeTo(EventInformation information) {
			// The event time is cloned, so later changes to mEventTime do not alter the value
			// already written. A JSONException is only logged, so the event can be written without
			// type and event_version.
			information._time = (GregorianCalendar) mEventTime.clone();
			JSONObject jsonObject = mMedicineAuthV2.encodeToJSONObject();
			try {
				jsonObject.put("type", mEventType.getEvent());
				jsonObject.put("event_version", EventVersion.EV_MEDICINE_AUTH_V2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			information._event = jsonObject;
		}

		public void removeHeaderAndFooterBeforeResetUI() {
			// Mirrors the choice in initWidget, so the header is removed only from the list unit
			// that was actually bound.
			if (mIsShowMedicineTimeList) {
				unitMedicineTimeList.removeHeaderAndFooterBeforeResetUI();
			} else {
				unitMedicineList.removeHeaderAndFooterBeforeResetUI();
			}
		}

		/**
		 * Has two states. Before confirmation it shows confirmerLayer with the send button. After
		 * confirmation it shows the replied tip and the signature controls. A new or changed
		 * signature stays in confirmerSignModel until btnSaveSign submits it.
		 */
		class Unit_ToddlerReply {
			public LinearLayout confirmerLayer;
			public TextView confirmerTip;
			public TextView btnSend;
			public LinearLayout confirmerReplyedLayer;
			public TextView replyedTip;
			public TextView btnReplySign;
			public LinearLayout replySignLayer;
			public WebImageView signPhoto;
			public LinearLayout signChangedLayer;
			public TextView btnCancelSign;
			public TextView btnSaveSign;

			public void initWidget(View rootView) {
				confirmerLayer = (LinearLayout) rootView.findViewById(R.id.confirmerLayer);
				confirmerTip = (TextView) rootView.findViewById(R.id.confirmerTip);
				confirmerTip.setText(R.string.event_medicine_authorization_toddler_needconfirm);

				btnSend = (TextView) rootView.findViewById(R.id.btnSend);
				btnSend.setText(R.string.event_medicine_authorization_toddler_confirm);

				confirmerReplyedLayer = (LinearLayout) rootView.findViewById(R.id.confirmerReplyedLayer);
				replyedTip = (TextView) confirmerReplyedLayer.findViewById(R.id.replyedTip);
				btnReplySign = (TextView) confirmerReplyedLayer.findViewById(R.id.btnReplySign);
				// Blocked when community authorization has expired or the event is canceled. With
				// no signature yet, the user's saved signature URL is applied through quickSigned
				// if one exists; otherwise, and whenever a signature is already present,
				// SignatureActivity opens with the current signature as its starting image.
				btnReplySign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommunityAuthHelper.getInstance().isAuthExpired()) {
							CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						} else {
							if (mMedicineAuthV2.canceled != null) {
								showAlert(R.string.event_medicine_canceled_status_alert);
							} else if (mMedicineAuthV2.confirmerSignModel.isEmpty()) {
								String signUrl = getCurrentUserSignatureURL();
								if (!TextUtils.isEmpty(signUrl)) {
									quickSigned(signUrl);
								} else {
									SignatureActivity.startForResult(MedicineAuthorizationV2Fragment.this, getCurrentSignURI(), true);
								}
							} else {
								SignatureActivity.startForResult(MedicineAuthorizationV2Fragment.this, getCurrentSignURI(), true);
							}
						}
					}
				});
				replySignLayer = (LinearLayout) confirmerReplyedLayer.findViewById(R.id.replySignLayer);
				signPhoto = (WebImageView) replySignLayer.findViewById(R.id.signPhoto);
				signChangedLayer = (LinearLayout) replySignLayer.findViewById(R.id.signChangedLayer);
				btnCancelSign = (TextView) signChangedLayer.findViewById(R.id.btnCancelSign);
				btnCancelSign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Discards the pending signature, and updateReplyLayerUI then hides the
						// change controls or falls back to the sign button.
						mMedicineAuthV2.confirmerSignModel.reset();
						updateReplyLayerUI();
					}
				});
				btnSaveSign = (TextView) signChangedLayer.findViewById(R.id.btnSaveSign);
				// Each path that ends without submitting re-enables btnSaveSign itself;
				// onClickSendReplySign re-enables it on its own failures.
				btnSaveSign.setOnClickListener(new ViewOneClickHelper(btnSaveSign) {
					@Override
					public void onClick(View v) {
						if (CommunityAuthHelper.getInstance().isAuthExpired()) {
							CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
							btnSaveSign.setEnabled(true);
							return;
						}
						if (mMedicineAuthV2.canceled != null) {
							showAlert(R.string.event_medicine_canceled_status_alert);
							btnSaveSign.setEnabled(true);
						} else {
							onClickSendReplySign(this);
						}
					}
				}.getOneClickListener());

				signPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the full-screen viewer only after the thumbnail has loaded and
						// when no viewer is already showing. A signature held only as a local file
						// returns without opening the viewer.
						if (signPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
							Drawable d = signPhoto.getDrawable().mutate();
							SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
							if (!TextUtils.isEmpty(signModel.targetPhoto)) {
								String signUrl = BabyUtility.formatPhotoUrl(signModel.targetPhoto);
								File file = signPhoto.getCacheFile(signUrl);
								// When the remote photo is in the disk cache, it is loaded
								// synchronously into signPhoto, and the drawable is taken again
								// from that reload.
								if (file != null && file.exists() && file.length() > 0) {
									signPhoto.setImageBitmap(signPhoto.getImageLoader().loadImageSync(signUrl));
									d = signPhoto.getDrawable().mutate();
								}
							} else {
								return;
							}
							FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
							// The thumbnail's position is converted into the frame layout's
							// coordinates, so the viewer receives the thumbnail's bounds as a
							// RectF.
							float[] coord = new float[]{0f, 0f};
							ChatMessageImageViewer.descendantLocationToLocal(signPhoto, frameLayout, coord);
							ChatMessageImageViewer.showImageViewer(frameLayout, d, new RectF(coord[0],
									coord[1], coord[0] + signPhoto.getWidth(), coord[1] + signPhoto.getHeight()));
						}
					}
				});

				// Same guards as btnSaveSign: an expired authorization or a canceled event
				// re-enables the button without sending anything.
				btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
					@Override
					public void onClick(View v) {
						if (CommunityAuthHelper.getInstance().isAuthExpired()) {
							CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
							btnSend.setEnabled(true);
						} else {
							if (mMedicineAuthV2.canceled != null) {
								showAlert(R.string.event_medicine_canceled_status_alert);
								btnSend.setEnabled(true);
							} else {
								onClickSendReply(this);
							}
						}
					}
				}.getOneClickListener());
			}

			public void flush() {
				// With no confirmer, only the send layer is shown. Otherwise confirmerLayer
				// becomes INVISIBLE, which keeps its space in the layout, and the replied layer is
				// filled in.
				if (mMedicineAuthV2.confirmer == null) {
					confirmerLayer.setVisibility(View.VISIBLE);
					confirmerReplyedLayer.setVisibility(View.GONE);
					return;
				}
				confirmerLayer.setVisibility(View.INVISIBLE);

				String tip = "";
				if (mMedicineAuthV2.confirmer.time != null) {
					// Formatted in the device's default time zone. The tip is the time and a
					// space, then a newline and the formatted name string; without a time, the tip
					// starts with the newline.
					tip += new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mMedicineAuthV2.confirmer.time.getTime()) + " ";
				}
				tip += "\n" + String.format(getString(R.string.event_medicine_authorization_toddler_confirm_replyed), mMedicineAuthV2.confirmer.name);
				replyedTip.setText(tip);
				updateReplyLayerUI();
				confirmerReplyedLayer.setVisibility(View.VISIBLE);
			}

			/**
			 * Checks the event as saved in mEventInfo rather than the pending model. It is true
			 * only when the saved confirmer object has a non-empty "confirmersign" string.
			 */
			public boolean isEventHasReplySigned() {
				if (mEventInfo != null && mEventInfo._event != null) {
					JSONObject eventConfirmer = mEventInfo._event.optJSONObject("confirmer");
					if (eventConfirmer != null) {
						String targetPhoto = eventConfirmer.optString("confirmersign");
						if (!TextUtils.isEmpty(targetPhoto)) {
							return true;
						}
					}
				}
				return false;
			}

			/**
			 * Three states. With no photo, only the sign button shows. With a signature already
			 * saved in the event, the photo shows and the sign button and change controls are
			 * hidden. With a pending signature, the photo shows, and cancel and save are visible
			 * and enabled only when checkChangedWithEvent reports a difference from the saved
			 * confirmer.
			 */
			public void updateReplyLayerUI() {
				SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
				if (!signModel.hasPhoto()) {
					btnReplySign.setVisibility(View.VISIBLE);
					replySignLayer.setVisibility(View.GONE);
					return;
				}
				boolean eventHasReplySigned = isEventHasReplySigned();
				btnReplySign.setVisibility(eventHasReplySigned ? View.GONE : View.VISIBLE);
				if (!TextUtils.isEmpty(signModel.targetPhoto)) {
					BabyUtility.displayPhotoImage(signModel.targetPhoto, signPhoto);
				} else if (!TextUtils.isEmpty(signModel.targetLocalFile)) {
					BabyUtility.displayPhotoFile(signModel.targetLocalFile, signPhoto);
				}
				if (eventHasReplySigned) {
					signChangedLayer.setVisibility(View.GONE);
				} else {
					JSONObject confirmer = mEventInfo._event.optJSONObject("confirmer");
					boolean isChanged = signModel.checkChangedWithEvent(confirmer);
					btnCancelSign.setEnabled(isChanged);
					btnSaveSign.setEnabled(isChanged);
					signChangedLayer.setVisibility(isChanged ? View.VISIBLE : View.GONE);
				}

				replySignLayer.setVisibility(View.VISIBLE);
			}

			public void quickSigned(String signPhotoUrl) {
				SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
				// Any existing remote photo moves to targetDeletedPhoto before the saved URL
				// replaces it. Clearing targetLocalFile leaves the remote URL as the only source,
				// which updateReplyLayerUI then displays.
				if (!TextUtils.isEmpty(signModel.targetPhoto)) {
					signModel.targetDeletedPhoto = signModel.targetPhoto;
					signModel.targetPhoto = null;
				}
				signModel.targetPhoto = signPhotoUrl;
				signModel.targetLocalFile = null;
				updateReplyLayerUI();
			}

			/**
			 * Same bookkeeping as quickSigned, except the new signature is the local uri. A null
			 * uri clears both the displayed image and targetLocalFile, which leaves the model
			 * without a photo.
			 */
			public void onSigned(Uri uri, String note) {
				SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
				if (!TextUtils.isEmpty(signModel.targetPhoto)) {
					signModel.targetDeletedPhoto = signModel.targetPhoto;
					signModel.targetPhoto = null;
				}
				if (uri == null) {
					signPhoto.setImageBitmap(null);
					signModel.targetLocalFile = null;
				} else {
					signPhoto.setImageURI(uri);
					signModel.targetLocalFile = uri.toString();
				}
				updateReplyLayerUI();
			}

			/**
			 * For a remote photo, looks up its disk cache file and wraps it with
			 * FileProviderUtility, giving null when the file is not cached. Otherwise it parses
			 * targetLocalFile, and returns null when neither is set.
			 */
			private Uri getCurrentSignURI() {
				Uri uri = null;
				SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
				ImageLoader loader = signPhoto.getImageLoader();
				if (!TextUtils.isEmpty(signModel.targetPhoto)) {
					String signUrl = BabyUtility.formatPhotoUrl(signModel.targetPhoto);
					File file = loader.getDiskCache().get(signUrl);
					if (file != null) {
						uri = FileProviderUtility.fixUri(MedicineAuthorizationV2Fragment.this.getActivity(), file, null);
					}
				} else if (!TextUtils.isEmpty(signModel.targetLocalFile)) {
					uri = Uri.parse(signModel.targetLocalFile);
				}
				return uri;
			}
		}

		/**
		 * Rows are the time groups in key order followed by the other medicines, with the header
		 * view shifting every click position. Example: 1 header, 3 times and 2 others; click
		 * position 4 becomes 3, which passes the 3 time rows, and 3 minus 3 gives 0, so
		 * mOtherTimeMedicines.get(0) is the medicine opened.
		 */
		class Unit_MedicineTimeList extends EventModelBaseTemplate.Unit_ListView implements AdapterView.OnItemClickListener {

			public View mEmptyView;
			public View mHeaderView;

			@Override
			public void initWidget(View rootView, int resListViewId) {
				super.initWidget(rootView, resListViewId);
				listView.setOnItemClickListener(this);
				mEmptyView = rootView.findViewById(R.id.medicineEmptyView);
				listView.setEmptyView(mEmptyView);

				// The header is added on every initWidget; removeHeaderAndFooterBeforeResetUI
				// removes it again before the next reset.
				mHeaderView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.medicine_authorization_drug_add_v2_toddler, null);
				listView.addHeaderView(mHeaderView);
			}

			public void removeHeaderAndFooterBeforeResetUI() {
				listView.removeHeaderView(mHeaderView);
			}

			@Override
			public void initAdapter() {
				mAdapter = new MedicineTimeAdapter();
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int headerCount = listView.getHeaderViewsCount();
				// Clicks on the header itself fall below headerCount and are ignored.
				if (position >= headerCount) {
					position -= headerCount;
					// keySet cannot be indexed, so it is copied into a list that keeps the
					// ascending TreeMap order.
					ArrayList<GregorianCalendar> listTime = new ArrayList<>(mMapMedicineTime.keySet());
					int sizeValid = listTime.size();
					if (position >= 0 && position < sizeValid) {
						GregorianCalendar medicineTime = listTime.get(position);
						ArrayList<Pair<Integer, Integer>> listMedicine = mMapMedicineTime.get(medicineTime);
						// A time row opens the toddler editor with every (medicine, instruction)
						// pair at that time; the index passed is the row index among the time
						// rows.
						pushZFragment(MedicineEditV2ToddlerFragment.newInstance(mBabyId, getBabyNameNotNull(), mEventInfo, mMedicineAuthV2, position, medicineTime, listMedicine, mEventTime, mTimeZone, MedicineAuthorizationV2Fragment.this));
					} else {
						position -= sizeValid;
						sizeValid = mOtherTimeMedicines.size();
						if (position >= 0 && position < sizeValid) {
							int realPosition = mOtherTimeMedicines.get(position);
							MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(realPosition);
							// An other-time row opens the single-medicine editor at the medicine's
							// real index in explain.
							pushZFragment(MedicineEditV2Fragment.newInstance(mBabyId, mEventInfo, mMedicineAuthV2, realPosition, mEventTime, mTimeZone, medicineV2.encodeToString(), 2, MedicineAuthorizationV2Fragment.this));
						}
					}
				}
			}

			class MedicineTimeAdapter extends BaseAdapter {

				@Override
				public int getCount() {
					int count = 0;
					count += mMapMedicineTime.keySet().size();
					count += mOtherTimeMedicines.size();
					return count;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ViewHolder holder;
					// Recycled rows reuse the cached ViewHolder, so findViewById runs only for
					// newly inflated rows.
					if (convertView == null) {
						convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.listitem_medicine_time, null);
						holder = new ViewHolder();
						holder.labelId = (TextView) convertView.findViewById(R.id.labelId);
						holder.labelTime = (TextView) convertView.findViewById(R.id.labelTime);
						holder.labelFinish = (TextView) convertView.findViewById(R.id.labelFinish);
						holder.detail = (TextView) convertView.findViewById(R.id.detail);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					// 還原復用正確初始值
					holder.labelFinish.setVisibility(View.GONE);

					ArrayList<GregorianCalendar> listTime = new ArrayList<>(mMapMedicineTime.keySet());
					int sizeValid = listTime.size();
					if (position >= 0 && position < sizeValid) {
						GregorianCalendar medicineTime = listTime.get(position);
						// The label uses a 1-based number, so the first time row shows 1.
						holder.labelId.setText(String.format(getString(R.string.event_medicine_taketime), position + 1));
						if (isSameTimezone()){
							holder.labelTime.setText(TimezoneUtility.formatHourMinuteString(medicineTime));
						}else {
							holder.labelTime.setText(TimezoneUtility.formatHourMinuteString(medicineTime));
						}
						holder.detail.setText(null);
						ArrayList<Pair<Integer, Integer>> listMedicine = mMapMedicineTime.get(medicineTime);
						// The finished label appears only when every instruction at this time is
						// marked nofeed or has a signer. Example: 3 pairs, 2 signed and 1 nofeed,
						// gives a sum of 3, which equals the size.
						if (listMedicine.size() > 0) {
							int sumSignedNoFeed = 0;
							for (Pair<Integer, Integer> pair : listMedicine) {
								MedicineV2.Instruction instruction = mMedicineAuthV2.explain.get(pair.first).instruction.get(pair.second);
								if (instruction.nofeed || instruction.signer != null) {
									sumSignedNoFeed++;
								}
							}
							if (sumSignedNoFeed == listMedicine.size()) {
								holder.labelFinish.setVisibility(View.VISIBLE);
							}
						}
					} else {
						position -= sizeValid;
						sizeValid = mOtherTimeMedicines.size();
						if (position >= 0 && position < sizeValid) {
							int realPosition = mOtherTimeMedicines.get(position);
							MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(realPosition);
							holder.labelId.setText(null);
							holder.labelTime.setText(R.string.event_medicine_time_other);
							holder.detail.setText(medicineV2.name);
							// A medicine with no instructions never shows finished. Otherwise all
							// its instructions must be nofeed or signed, and the current time in
							// the event's zone must be after the end of the event's day.
							if (medicineV2.instruction != null && medicineV2.instruction.size() > 0) {
								int sumSignedNoFeed = 0;
								for (int i = 0; i < medicineV2.instruction.size(); i++) {
									MedicineV2.Instruction instruction = medicineV2.instruction.get(i);
									if (instruction.nofeed || instruction.signer != null) {
										sumSignedNoFeed++;
									}
								}
								if (sumSignedNoFeed == medicineV2.instruction.size()) {
									GregorianCalendar timeEnd = new GregorianCalendar(mEventTime.getTimeZone());
									GregorianCalendar dateEndNoTime = BabyEvent.getDateEndByCalendar(mEventTime);
									if (timeEnd.after(dateEndNoTime)) {
										holder.labelFinish.setVisibility(View.VISIBLE);
									}
								}
							}
						} else {
							// Positions beyond both ranges get blank rows.
							holder.labelId.setText(null);
							holder.labelTime.setText(null);
							holder.detail.setText(null);
						}
					}
					return convertView;
				}

				/**
				 * Caches the four labels of one row so recycled views skip the lookups.
				 */
				public final class ViewHolder {
					public TextView labelId;
					public TextView labelTime;
					public TextView labelFinish;
					public TextView detail;
				}
			}
		}
	}

	/**
	 * These tags match the literal strings used inline for the reply progress and failure dialogs.
	 */
	private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
	private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
}
