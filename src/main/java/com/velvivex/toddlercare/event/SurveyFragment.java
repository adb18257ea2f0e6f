/*
 * Builds the screen for creating a questionnaire event and for reviewing or re-editing an existing
 * one, in one of three subtypes: activity attendance, yes/no, or a customized poll. initListItems
 * picks a BaseModelInteractive strategy from mBaseParse.subtype, and that strategy fills the
 * shared mItems list and decides when saving is allowed. When QueryKeyEventResult delivers the
 * per-baby answers, the strategy is reset and then sorts each baby's answer into buckets. Photo,
 * preview and text-editor results arrive through onActivityResult and onFragmentResult and are
 * forwarded to the strategy, which finds the alternative being edited by a key kept in the
 * fragment arguments. Existing events (_eventId > 0) get their own refresh/save bar and are saved
 * through submitEditEvent; new events use the base save, sometimes after a timer prompt that sets
 * immediacy.
 */
package com.velvivex.toddlercare.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.Questionnaire.ActivityModel;
import com.velvivex.itofoo.eventparse.Questionnaire.CustomizedModel;
import com.velvivex.itofoo.eventparse.Questionnaire.CustomizedModel.PollOptions.Alternative;
import com.velvivex.itofoo.eventparse.Questionnaire.YesOrNoModel;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.BaseFragment.DoItOnResume;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertOkCancelFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSeparatorIconItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSwitchItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListWebImageDetailItem;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.SurveyCustomizedTextFragment;
import com.velvivex.itofoolibrary.event.SurveyDetailFragment;
import com.velvivex.itofoolibrary.event.SurveySignFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility.IPermissionCallback;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CropHandler so that CropHelper.handleResult can hand picked or captured photos back
 * through onPhotoCropped and getCropParams. Implements BaseFragment.Callback so that the text
 * editor pushed by onClickTitle reports back through onFragmentResult.
 */
public class SurveyFragment extends com.velvivex.itofoolibrary.event.SurveyFragment
		implements CropHandler, BaseFragment.Callback {

	/**
	 * Used to show the blocking progress dialog in onClickRefresh and to hide it again in
	 * QueryKeyEventResult.
	 */
	private static final String TAG_PROGRESS_REFRESH = "survey_refresh_dlg";
	/**
	 * Stored in the arguments Bundle rather than a field, so the automatic first refresh in
	 * onViewCreated runs once per fragment and not again each time the view is recreated.
	 */
	private static final String ARG_KEY_LOADED = "arg_key_loaded";

	/**
	 * Set by the new-event factory and read in createLoad, which falls back to "activity" when it
	 * is missing.
	 */
	private static final String ARG_KEY_SUBTYPE = "arg_key_subtype";
	/**
	 * Holds the key of the alternative whose photo or text is being edited. It lives in the
	 * arguments so it is still there when the camera, picker, preview or text editor returns, and
	 * onPhotoCropped, onPreviewResult and onFragmentResult read it back.
	 */
	private static final String ARG_KEY_ALTERNATIVE_KEY = "arg_key_alternative_key";
	/**
	 * Dialog tags for the save-all flow of an existing event: the confirm alert, the delayed
	 * progress dialog and the failure alert.
	 */
	private static final String TAG_SAVE_ALL_ALERT = "save_all_alert";
	private static final String TAG_SAVE_ALL_PROGRESS = "save_all_progress";
	private static final String TAG_SAVE_ALL_FAILED = "save_all_failed";
	/**
	 * Saved-state key that keeps mCropParams.uri across recreation; onCreate restores it.
	 */
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

	/**
	 * Strategy for one survey subtype. Call order: initListItems from onCreate, initTargetBaby
	 * only for a new event, then reset followed by one reload per baby after each refresh.
	 * isEventVoted feeds isEventEditable. The three result callbacks do nothing by default, and
	 * only the customized strategy overrides them.
	 */
	private abstract class BaseModelInteractive
	{
		/**
		 * Clear local data.
		 */
		public abstract void reset();
		
		/**
		 * When load data items by json data.
		 * @param obj The reload item json data.
		 * @param survey The model.
		 * @param babyId The reload baby id.
		 */
		public abstract void reload(JSONObject obj, Survey survey, int babyId);
		
		/**
		 * Check event has vote data.
		 * @return When vote data exist, will return true.
		 */
		public abstract boolean isEventVoted();
		
		/**
		 * Photo cropped result callback.
		 * @param uri
		 */
		public void onPhotoCropped(Uri uri){}
		
		/**
		 * Photo preview result callback.
		 * @param data
		 */
		public void onPreviewResult(Intent data){}
		
		/**
		 * Fragment result callback.
		 * @param data
		 */
		public void onFragmentResult(Intent data){}
		
		/**
		 *  When enter subject, will trigger check relationships.
		 */
		public abstract void updateRelationships();

		
		/**
		 * Initial list view items when view created.
		 */
		public abstract void initListItems();
		
		/**
		 * Initial target baby
		 * @param array
		 */
		public abstract void initTargetBaby(ArrayList<JSONObject> array);
	}

	/**
	 * Sorts activity answers into join, reject and no-answer lists, and adds up the adult and kid
	 * counts of the babies that join.
	 */
	private class ActivityModelInteractive extends BaseModelInteractive
	{
		/**
		 * 參加詢問匡資料集合
		 */
		final ArrayList<JSONObject> mArrayJoin = new ArrayList<JSONObject>();
		/**
		 * 不參加詢問匡資料集合
		 */
		final ArrayList<JSONObject> mArrayReject = new ArrayList<JSONObject>();
		/**
		 * 未回應詢問匡資料組合
		 */
		final ArrayList<JSONObject> mArrayIgnore = new ArrayList<JSONObject>();
		/**
		 * 成人總數
		 */
		int mAdultsNum = 0;
		/**
		 * 兒童總數
		 */
		int mKidsNum = 0;

		/**
		 * Row order is subject, rich content, end time, the three bucket rows, then the two
		 * headcount rows. The detail strings are built on each bind, so after reload and
		 * notifyDataSetChanged they show the current list sizes and sums.
		 */
		@Override
		public void initListItems() {
			mItems.add(new ZListSubjectItem());
			mItems.add(new ZListRichContentItem());
			mEndTimeItem = new ZListEndTimeItem();
			mItems.add(mEndTimeItem);
			// Tapping a bucket row opens SurveyDetailFragment with that bucket's list; each bucket
			// passes its own integer (0, 1 or 2) along with the list.
			mItems.add(new ZListSingleItem(R.string.event_survey_join){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayJoin.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							0,
							mArrayJoin));
				}
			});
			mItems.add(new ZListSingleItem(R.string.event_survey_reject){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayReject.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							1,
							mArrayReject));
				}
			});
			mItems.add(new ZListSingleItem(R.string.event_survey_ignore){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayIgnore.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							2,
							mArrayIgnore));
				}
			});
			// The headcount rows hide the arrow because they have no click action; they only show
			// the totals summed in reload.
			mItems.add(new ZListSingleItem(R.string.event_survey_adult_num){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_people_num), 
							mAdultsNum);
				}

				@Override
				public boolean isArrowShown() {
					return false;
				}
			});
			mItems.add(new ZListSingleItem(R.string.event_survey_kid_num){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_people_num), 
							mKidsNum);
				}

				@Override
				public boolean isArrowShown() {
					return false;
				}
			});
		}

		/**
		 * Clearing first means calling this more than once replaces the no-answer list instead of
		 * adding duplicate babies.
		 */
		@Override
		public void initTargetBaby(ArrayList<JSONObject> array) {
			// 將客戶端建立時,預設為不參加的寶寶,納入沒應答歸戶
			mArrayIgnore.clear();
			mArrayIgnore.addAll(array);
		}

		@Override
		public void reset() {
			// QueryKeyEventResult calls this before each reload pass; without it a second refresh
			// would count every baby twice.
			mArrayJoin.clear();
			mArrayReject.clear();
			mArrayIgnore.clear();
			mAdultsNum = 0;
			mKidsNum = 0;
		}

		@Override
		public void reload(JSONObject obj, Survey survey, int babyId) {
			// Surveys whose model is not an ActivityModel are skipped. A null intention goes to
			// no-answer, join == 1 goes to join and adds headcounts, and any other join value goes
			// to reject. Example: two joiners with (adults 2, kids 1) and (adults 1, kids 2) give
			// mAdultsNum 3 and mKidsNum 3.
			if(survey != null && 
					survey.qModel != null &&
					survey.qModel instanceof ActivityModel){
				ActivityModel model = (ActivityModel)survey.qModel;
				if(model.intention == null){
					mArrayIgnore.add(obj);
				}else if(model.intention.join == 1){
					mArrayJoin.add(obj);
					mAdultsNum += model.intention.adultNums;
					mKidsNum += model.intention.babyNums;
				}else{
					mArrayReject.add(obj);
				}
			}
		}

		@Override
		public boolean isEventVoted() {
			// Babies in the no-answer list do not count as votes; one join or one reject is
			// enough, and isEventEditable then locks editing.
			return !mArrayJoin.isEmpty() || !mArrayReject.isEmpty();
		}

		@Override
		public void updateRelationships() {
			// Activity surveys add no condition of their own, so the save button follows the
			// editable state only.
			enableRightTextButton(isEventEditable());
		}
	}

	/**
	 * Completion callback for the refresh query. Its work is deferred with runOnResume, so views
	 * are only touched while the fragment is resumed.
	 */
	private class QueryKeyEventResult implements OnOpResult {

		@Override
		public void onOpResult(final long errorId, final String errMsg, final JSONObject jsonObj,
				final int errorCode) {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_REFRESH);
					enableRefreshButton(true);
					// The buckets are cleared before the error check, so a failed refresh leaves
					// every bucket empty and the list is still redrawn below.
					if(mModelInteractive != null)mModelInteractive.reset();
					if(errorCode == 0){
						JSONArray rawEvents = Network.parseJSONArrayValue(jsonObj, "events");
						if(rawEvents != null && rawEvents.length() > 0){
							for(int index = 0; index < rawEvents.length(); index++){
								JSONObject objSub = rawEvents.optJSONObject(index);
								if(objSub != null){
									final int srcBabyId = Network.parseIntValue(objSub, "babyid", 0);
									Network.parseStringValue(objSub, "babyname", null);
									final JSONObject event = Network.parseJSONObjectValue(objSub, "event");
									// Entries whose babyid is missing (parsed as 0) or that have
									// no event object are skipped.
									if(srcBabyId != 0 && event != null){
										final Survey survey = Survey.parse(event);
										if(mModelInteractive != null)mModelInteractive.reload(objSub, survey, srcBabyId);
									}
								}
							}
						}
					}
					mZListView.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Same structure as the activity strategy but without headcounts: intention.agree == 1 counts
	 * as agree, and any other value counts as disagree.
	 */
	private class YesOrNoModelInteractive extends BaseModelInteractive
	{
		/**
		 * 同意詢問匡資料集合
		 */
		final ArrayList<JSONObject> mArrayAgree = new ArrayList<JSONObject>();
		/**
		 * 不同意詢問匡資料集合
		 */
		final ArrayList<JSONObject> mArrayReject = new ArrayList<JSONObject>();
		/**
		 * 未回應詢問匡資料組合
		 */
		final ArrayList<JSONObject> mArrayIgnore = new ArrayList<JSONObject>();

		@Override
		public void initListItems() {
			mItems.add(new ZListSubjectItem());
			mItems.add(new ZListRichContentItem());
			mEndTimeItem = new ZListEndTimeItem();
			mItems.add(mEndTimeItem);
			// The agree row passes 3 to SurveyDetailFragment, while the disagree and no-answer
			// rows reuse 1 and 2 as in the activity layout.
			mItems.add(new ZListSingleItem(R.string.event_survey_agree){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayAgree.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							3,
							mArrayAgree));
				}
			});
			mItems.add(new ZListSingleItem(R.string.event_survey_deagree){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayReject.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							1,
							mArrayReject));
				}
			});
			mItems.add(new ZListSingleItem(R.string.event_survey_ignore){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayIgnore.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							2,
							mArrayIgnore));
				}
			});
		}

		@Override
		public void initTargetBaby(ArrayList<JSONObject> array) {
			// 將客戶端建立時,沒應答的寶寶,納入沒應答歸戶
			mArrayIgnore.clear();
			mArrayIgnore.addAll(array);
		}

		@Override
		public void reset() {
			mArrayAgree.clear();
			mArrayReject.clear();
			mArrayIgnore.clear();
		}

		/**
		 * A null intention puts the baby in the no-answer list; models that are not YesOrNoModel
		 * are ignored.
		 */
		@Override
		public void reload(JSONObject obj, Survey survey, int babyId) {
			if(survey != null && 
					survey.qModel != null &&
					survey.qModel instanceof YesOrNoModel){
				YesOrNoModel model = (YesOrNoModel)survey.qModel;
				if(model.intention == null){
					mArrayIgnore.add(obj);
				}else if(model.intention.agree == 1){
					mArrayAgree.add(obj);
				}else{
					mArrayReject.add(obj);
				}
			}
		}

		@Override
		public boolean isEventVoted() {
			// At least one agree or disagree marks the event as voted, which makes it read-only.
			return !mArrayAgree.isEmpty() || !mArrayReject.isEmpty();
		}

		@Override
		public void updateRelationships() {
			// No extra required fields, so the save button depends only on the editable state.
			enableRightTextButton(isEventEditable());
		}
	}

	/**
	 * Customized poll with up to 20 author-written alternatives. Each alternative has text and/or
	 * a photo, a single or multiple choice type, and an optional guardian signature. Answers are
	 * grouped by the chosen alternative key, and parent notes and signatures are collected in
	 * separate lists. Edits to alternatives change mBaseParse's model directly and then revalidate
	 * the save button.
	 */
	private class CustomizedModelInteractive extends BaseModelInteractive
	{
		private static final String CHOICE_MENU_TAG = "getPhotoMenu";

		/**
		 * Maps an alternative key to the babies that chose it. Lists are created lazily in reload,
		 * so a missing key means zero votes, and a baby with several choices appears in several
		 * lists.
		 */
		final Map<String, ArrayList<JSONObject>> mKeyMapArrayChoice = new HashMap<String, ArrayList<JSONObject>>();
		final ArrayList<JSONObject> mArrayIgnore = new ArrayList<JSONObject>();
		final ArrayList<JSONObject> mArrayParentMsg = new ArrayList<JSONObject>();
		final ArrayList<JSONObject> mArrayGuardianSign = new ArrayList<JSONObject>();

		/**
		 * Returns false unless the current model is a CustomizedModel with pollOptions present and
		 * needsign set.
		 */
		boolean getNeedSign(){
			if(mBaseParse.qModel instanceof CustomizedModel){
				CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
				return model.pollOptions != null &&
						model.pollOptions.needsign;
			}
			return false;
		}

		/**
		 * Falls back to "single" whenever the model, pollOptions or type is missing, so callers
		 * always get a non-null string.
		 */
		private String getChoiceType(){
			if(mBaseParse.qModel instanceof CustomizedModel){
				CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
				return model.pollOptions != null &&
						model.pollOptions.type != null ?
								model.pollOptions.type :
									"single";
			}
			return "single";
		}

		/**
		 * Returns the model's own items list, not a copy, so adding or removing through it changes
		 * the survey that gets saved. Returns null when there are no pollOptions.
		 */
		private ArrayList<Alternative> getAlternativeArray(){
			if(mBaseParse.qModel instanceof CustomizedModel){
				CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
				return model.pollOptions != null ?
						model.pollOptions.items : null;
			}
			return null;
		}

		/**
		 * True only when at least one alternative exists and every alternative has non-empty text
		 * or a photo. Example: alternatives "A", a photo-only one, and one with neither give
		 * false.
		 */
		private boolean checkAlternativeEnabled(){
			ArrayList<Alternative> items = getAlternativeArray();
			if(items != null && !items.isEmpty()){
				for(Alternative item : items){
					if(TextUtils.isEmpty(item.text) &&
							(item.photo == null || !item.photo.hasPhoto()))return false;
				}
				return true;
			}else{
				return false;
			}
		}

		/**
		 * Called with the subject text while it is being edited. A non-editable event always
		 * disables save. Otherwise save needs a non-blank trimmed subject and valid alternatives.
		 * The subject must not be null here because trim is called on it.
		 */
		private void updateRelationshipBySubject(String subject){
			if(isEventEditable()){
				subject = subject.trim();
				enableRightTextButton(!TextUtils.isEmpty(subject) &&
						checkAlternativeEnabled());
			}else{
				enableRightTextButton(false);
			}
		}

		/**
		 * Returns null when the parse, the model or the subject is missing; TextUtils.isEmpty
		 * treats that the same as a blank subject.
		 */
		private String getSubjectTrim(){
			if(mBaseParse != null && 
					mBaseParse.qModel != null && 
					mBaseParse.qModel.subject != null){
				return mBaseParse.qModel.subject.trim();
			}
			return null;
		}

		/**
		 * Same rule as the subject variant, but reads the stored subject. It is used after
		 * alternatives change, when no new subject text is supplied.
		 */
		private void updateRelationshipByAlternative(){
			if(isEventEditable()){
				String subject = getSubjectTrim();
				enableRightTextButton(!TextUtils.isEmpty(subject) &&
						checkAlternativeEnabled());
			}else{
				enableRightTextButton(false);
			}
		}

		/**
		 * Row order is: subject, rich content, end time, the need-sign switch, the choice type,
		 * the "alternatives" separator with its add icon, one row per alternative, and the
		 * no-answer row. Existing events also get parent-message and signature rows.
		 * onClickAddItem depends on the alternative rows sitting together just before the
		 * no-answer row.
		 */
		@Override
		public void initListItems() {
			mItems.add(new ZListSubjectItem());
			mItems.add(new ZListRichContentItem());
			mEndTimeItem = new ZListEndTimeItem();
			mItems.add(mEndTimeItem);
			// The flag is written to the model as soon as the switch changes. Turning it on shows
			// a tip whose negative button turns the flag and the switch back off. refillView stops
			// the switch from taking clicks when the event is not editable.
			ZListSwitchItem switchItem = new ZListSwitchItem(R.string.event_survey_need_sign){
				@Override
				public View getView(LayoutInflater inflater){
					View v = super.getView(inflater);
					v.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
					return v;
				}

				@Override
				public void refillView(View convertView){
					super.refillView(convertView);
					ViewHolder holder = (ViewHolder)convertView.getTag();
					holder.switchBtn.setClickable(isEventEditable());
				}

				@Override
				public void onSwitchChange(boolean checked){
					changeNeedSign(checked);

					if(checked){
						ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(
								R.string.app_name, R.string.event_survey_need_sign_tip,
								new OnDialogButtonClickListener(){

									@Override
									public void doNegativeClick() {
										changeNeedSign(false);
										setSwitchInitValue(false);
										// The row view may be off screen and null. In that case
										// only the model and the switch's starting value are
										// reset, and the row picks them up on its next bind.
										if(getItemView() != null){
											View view = getItemView();
											refillView(view);
										}
									}

									@Override
									public void doPositiveClick() {}
						
						});
						dlg.show(requireFragmentManager(), "survey_customized_need_sign_tip");
					}
				}
			};
			// Starts from the model, so a reopened event shows its saved need-sign setting.
			switchItem.setSwitchInitValue(getNeedSign());
			mItems.add(switchItem);
			mItems.add(new ZListSingleItem(R.string.event_survey_choice_types){
				@Override
				public String getDetailString() {
					if("multiple".equalsIgnoreCase(getChoiceType()))
						return getString(R.string.event_survey_choice_type_multiple);
					else
						return getString(R.string.event_survey_choice_type_single);
				}

				@Override
				public void onClick() {
					onClickChoiceTypes();
				}

			});
			// The add icon's visibility and enabled state are recomputed on every refill. It hides
			// when the event is not editable and is disabled once 20 alternatives exist.
			mItems.add(new ZListSeparatorIconItem(R.string.event_survey_alternative){
				@Override
				public View getView(LayoutInflater inflater){
					View v = super.getView(inflater);
					v.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
					ViewHolder holder = (ViewHolder)v.getTag();
					holder.icon.setImageResource(R.drawable.btn_listadd);
					holder.icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickAddItem();
						}
					});
					return v;
				}

				@Override
				public void refillView(View convertView){
					super.refillView(convertView);
					ViewHolder holder = (ViewHolder)convertView.getTag();
					holder.icon.setVisibility(isAddItemVisible() ?
							View.VISIBLE :
								View.GONE);
					holder.icon.setEnabled(isAddItemButtonEnable());
				}
			});
			ArrayList<Alternative> alterArray = getAlternativeArray();
			// A brand-new poll with no alternatives gets two blank ones with random UUID keys,
			// creating pollOptions and items if needed. The save button stays disabled until each
			// has text or a photo.
			if(mEventInfo == null && (alterArray == null || alterArray.isEmpty())){
				CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
				if(model != null){
					if(model.pollOptions == null){
						model.pollOptions = model.new PollOptions();
					}
					if(model.pollOptions.items == null){
						model.pollOptions.items = new ArrayList<Alternative>();
					}
					{
						Alternative item = model.pollOptions.new Alternative();
						item.key = UUID.randomUUID().toString();
						model.pollOptions.items.add(item);
					}
					{
						Alternative item = model.pollOptions.new Alternative();
						item.key = UUID.randomUUID().toString();
						model.pollOptions.items.add(item);
					}
					alterArray = getAlternativeArray();
				}
			}
			// One row per alternative, in the model's order.
			if(alterArray != null){
				for(int i = 0; i < alterArray.size(); i++){
					Alternative srcItem = alterArray.get(i);
					mItems.add(createItemByData(srcItem));
				}
			}
			mItems.add(new ZListSingleItem(R.string.event_survey_ignore){
				@Override
				public String getDetailString() {
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							mArrayIgnore.size());
				}

				@Override
				public void onClick() {
					pushZFragment(SurveyDetailFragment.newInstance(
							mTitleId,
							2,
							mArrayIgnore));
				}
			});
			// Parent-message and signature rows appear only for existing events. The signature row
			// is decided when the list is built, so changing need-sign afterwards has no effect
			// until refreshUI rebuilds the list.
			if(mEventInfo != null && mEventInfo._eventId > 0){
				mItems.add(new ZListSingleItem(R.string.event_survey_parent_message){
					@Override
					public String getDetailString() {
						return String.format(
								getString(R.string.event_survey_join_parent_msg_num), 
								mArrayParentMsg.size());
					}

					@Override
					public void onClick() {
						pushZFragment(SurveyDetailFragment.newInstance(
								mTitleId,
								3,
								mArrayParentMsg));
					}
				});
				if(getNeedSign()){
					mItems.add(new ZListSingleItem(R.string.event_survey_guardian_sign){
						@Override
						public String getDetailString() {
							return String.format(
									getString(R.string.event_survey_join_family_num), 
									mArrayGuardianSign.size());
						}

						@Override
						public void onClick() {
							pushZFragment(SurveySignFragment.newInstance(
									mTitleId,
									mArrayGuardianSign));
						}
					});
				}
			}
		}

		/**
		 * Replaces rather than appends, so seeding twice leaves each baby in the list once.
		 */
		@Override
		public void initTargetBaby(ArrayList<JSONObject> array) {
			// 將客戶端建立時,沒應答的寶寶,納入沒應答歸戶
			mArrayIgnore.clear();
			mArrayIgnore.addAll(array);
		}

		@Override
		public void reset() {
			// Clears everything reload fills; the next refresh rebuilds the map from scratch.
			mKeyMapArrayChoice.clear();
			mArrayIgnore.clear();
			mArrayParentMsg.clear();
			mArrayGuardianSign.clear();
		}

		/**
		 * With no intention, or null or empty choices, the baby goes to no-answer. Otherwise every
		 * non-empty key in choices adds the baby to that key's list; for example, choices
		 * ["k1","k2"] adds it under both. Notes and signatures are checked separately, so a baby
		 * with a note but no choice is in both no-answer and parent messages.
		 */
		@Override
		public void reload(JSONObject obj, Survey survey, int babyId) {
			if(survey != null && 
					survey.qModel != null &&
					survey.qModel instanceof CustomizedModel){
				CustomizedModel model = (CustomizedModel)survey.qModel;
				if(model.intention == null || 
						model.intention.choices == null || 
						model.intention.choices.length() == 0){
					mArrayIgnore.add(obj);
				}else{
					for(int cmi = 0; cmi < model.intention.choices.length(); cmi++){
						String keyId = model.intention.choices.optString(cmi);
						if(!TextUtils.isEmpty(keyId)){
							ArrayList<JSONObject> objArray = mKeyMapArrayChoice.get(keyId);
							if(objArray == null){
								objArray = new ArrayList<JSONObject>();
								mKeyMapArrayChoice.put(keyId, objArray);
							}
							objArray.add(obj);
						}
					}
				}
				if(model.intention != null){
					if(!TextUtils.isEmpty(model.intention.note)){
						mArrayParentMsg.add(obj);
					}
					if(model.intention.signatureModel != null && !TextUtils.isEmpty(model.intention.signatureModel.targetPhoto)){
						mArrayGuardianSign.add(obj);
					}
				}
			}
		}

		@Override
		public boolean isEventVoted() {
			// Only a chosen alternative counts as a vote; notes or signatures alone leave the
			// event editable.
			return !mKeyMapArrayChoice.isEmpty();
		}

		@Override
		public void updateRelationships() {
			// On entering the subject, the stored subject and the alternatives decide the save
			// button.
			updateRelationshipByAlternative();
		}

		// Customized implementation

		private void changeNeedSign(boolean b){
			// Does nothing for other model types. It creates pollOptions if needed so the flag has
			// somewhere to live, then redraws so dependent rows update.
			if(!(mBaseParse.qModel instanceof CustomizedModel)){
				return;
			}
			CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
			if(model.pollOptions == null){
				model.pollOptions = model.new PollOptions();
			}
			model.pollOptions.needsign = b;
			mZListView.notifyDataSetChanged();
		}

		/**
		 * Does nothing when the event is read-only. Menu position 0 selects "single" and 1 selects
		 * "multiple"; other positions only close the dialog.
		 */
		private void onClickChoiceTypes(){
			if(!isEventEditable()){
				return;
			}
			MenuDialogFragment dlg = MenuDialogFragment.newInstance(
					null,
					R.array.menu_survey_choice_type,
					new OnMenuClickListener(){
						@Override
						public void onClickItem(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch(which){
							case 0:
								changeChoiceType("single");
								break;
							case 1:
								changeChoiceType("multiple");
								break;
							}
						}
			});
			dlg.show(getFragmentManager(), "menu_survey_type");
		}

		/**
		 * Stores the type and redraws, so the choice-type row shows the new label through
		 * getChoiceType.
		 */
		private void changeChoiceType(String type){
			if(!(mBaseParse.qModel instanceof CustomizedModel)){
				return;
			}
			CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
			if(model.pollOptions == null){
				model.pollOptions = model.new PollOptions();
			}
			model.pollOptions.type = type;
			mZListView.notifyDataSetChanged();
		}

		/**
		 * Listeners are attached once in getView, but refillView updates the view tags on every
		 * bind. The photo and title handlers read the key from those tags, so a recycled view acts
		 * on the alternative it currently shows.
		 */
		private ZListWebImageDetailItem createItemByData(final Alternative alternative){
			ZListWebImageSingleItem item = new ZListWebImageSingleItem(alternative.key, alternative.text){

				@Override
				public String getDetailString() {
					// A key with no entry in the map shows a count of 0.
					ArrayList<JSONObject> objArray = mKeyMapArrayChoice.get(alternative.key);
					int cnt = objArray != null ? objArray.size() : 0;
					return String.format(
							getString(R.string.event_survey_join_family_num), 
							cnt);
				}

				@Override
				public View getView(LayoutInflater inflater){
					View v = super.getView(inflater);
					ViewHolder holder = (ViewHolder)v.getTag();
					holder.framePhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object obj = v.getTag();
							if(obj != null && obj instanceof String){
								String key = (String)obj;
								onClickPhoto(v, getAlternativeByKey(key));
							}
						}
					});
					holder.title.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							if(tag != null && tag instanceof String){
								String key = (String)tag;
								onClickTitle(getAlternativeByKey(key));
							}
						}
					});
					holder.title.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Object tag = v.getTag();
							if(tag != null && tag instanceof String){
								String key = (String)tag;
								showDeleteMenu(key);
							}
							return true;
						}
					});

					holder.detail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickDetail(getAlternativeByKey(getKey()));
						}
					});
					
					holder.im_answer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickTitle(getAlternativeByKey(getKey()));
						}
					});

					return v;
				}

				@Override
				public void refillView(View convertView) {
					super.refillView(convertView);
					ViewHolder holder = (ViewHolder) convertView.getTag();
					holder.framePhoto.setTag(getKey());
					holder.title.setTag(getKey());
					ArrayList<JSONObject> objArray = mKeyMapArrayChoice.get(alternative.key);
					int cnt = objArray != null ? objArray.size() : 0;
					// The answer icon shows for short-answer alternatives only while the row is in
					// editing mode. The next branch hides it again whenever the vote count is
					// shown.
					if(alternative.leavemsg == 1){
						holder.im_answer.setVisibility(View.VISIBLE);
					}else{
						holder.im_answer.setVisibility(View.GONE);
					}
					
					// An editable event with no votes hides the count and arrow, since the row is
					// for editing. Otherwise the count shows. Example: editable, 0 votes, leavemsg
					// 1 shows the answer icon and no count.
					if(isEventEditable() && cnt == 0){
						holder.detail.setVisibility(View.GONE);
						holder.arrow.setVisibility(View.GONE);
					}else{
						holder.detail.setVisibility(View.VISIBLE);
						holder.arrow.setVisibility(View.VISIBLE);
						holder.im_answer.setVisibility(View.GONE);
					}
				}

				@Override
				public boolean onLongClick() {
					// showDeleteMenu checks editability and the minimum count itself, so this
					// always consumes the long press.
					showDeleteMenu(alternative.key);
					return true;
				}

				// Left empty because taps are handled by the photo, title, detail and answer
				// views.
				@Override
				public void onClick() {}
			};
			// When an alternative has both a URL photo and a local file, the URL is shown.
			if(alternative.photo != null){
				if(!TextUtils.isEmpty(alternative.photo.targetPhoto)){
					item.setUrlPhoto(alternative.photo.targetPhoto);
				}else if(!TextUtils.isEmpty(alternative.photo.targetLocalFile)){
					item.setLocalPhoto(alternative.photo.targetLocalFile);
				}
			}
			return item;
		}

		/**
		 * An editable event can add while it has fewer than 20 alternatives; a null list counts as
		 * none.
		 */
		private boolean isAddItemButtonEnable(){
			if(!isEventEditable()){
				return false;
			}
			ArrayList<Alternative> alters = getAlternativeArray();
			final int MAX_ITEM = 20;
			return alters == null ||
					alters.size() < MAX_ITEM;
		}

		/**
		 * Controls whether the add button is shown.
		 * @return true when the event is editable
		 */
		private boolean isAddItemVisible(){
			if(!isEventEditable()){
				return false;
			}
			return true;
		}

		/**
		 * Checks the same limit again so the model never exceeds 20 alternatives. The new
		 * alternative gets a UUID key, goes to the end of the model list, and its row goes right
		 * after the last alternative row.
		 */
		private void onClickAddItem(){
			if(!isEventEditable())return;
			if(mBaseParse.qModel == null || !(mBaseParse.qModel instanceof CustomizedModel)){
				return;
			}
			CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
			if(model.pollOptions == null){
				model.pollOptions = model.new PollOptions();
			}
			if(model.pollOptions.items == null){
				model.pollOptions.items = new ArrayList<Alternative>();
			}
			final int MAX_ITEM = 20;
			if(model.pollOptions.items.size() < MAX_ITEM){
				Alternative item = model.pollOptions.new Alternative();
				item.key = UUID.randomUUID().toString();
				model.pollOptions.items.add(item);
				// Trace: with rows subject(0), content(1), end(2), switch(3), type(4),
				// separator(5), alt(6), alt(7), no-answer(8), the backward scan finds 7 and the
				// new row goes at 8. If no alternative row exists, pos stays at the last index and
				// the row is appended.
				int pos = mItems.size() - 1;
				for(int i = mItems.size() - 1; i >= 0; i--){
					if(mItems.get(i) instanceof ZListWebImageDetailItem){
						pos = i;
						break;
					}
				}
				mItems.add(pos + 1, createItemByData(item));
				mZListView.notifyDataSetChanged();

				// The new alternative is blank, so this normally disables saving until it gets
				// text or a photo.
				updateRelationshipByAlternative();
			}
		}

		/**
		 * Shown only while editable and while at least two alternatives exist, so the last
		 * alternative cannot be deleted.
		 */
		private void showDeleteMenu(final String key){
			if(!isEventEditable())return;
			ArrayList<Alternative> items = getAlternativeArray();
			if(items == null || items.size() <= 1)return;
			MenuDialogFragment dlg = MenuDialogFragment.newInstance(
					null, 
					R.array.menu_delete,
					new OnMenuClickListener() {
						@Override
						public void onClickItem(DialogInterface dialog, int which) {
							// Every menu entry leads to deletion; the selected index is not
							// checked.
							onMenuDeleteItem(key);
						}
			});
			dlg.show(getFragmentManager(), "survey_customized_delete");
		}

		/**
		 * Returns the mItems index of the row whose key matches case-insensitively, or -1. The key
		 * must not be null.
		 */
		private int getAlternativeItemIndexByKey(String key){
			for(int i = 0; i < mItems.size(); i++){
				ZListItem item = mItems.get(i);
				if(item instanceof ZListWebImageSingleItem){
					ZListWebImageSingleItem singleItem = (ZListWebImageSingleItem)item;
					if(key.equalsIgnoreCase(singleItem.getKey())){
						return i;
					}
				}
			}
			return -1;
		}

		/**
		 * Looks up the model's alternative by key, case-insensitively. Returns null when there is
		 * no list or no match. The key must not be null.
		 */
		private Alternative getAlternativeByKey(String key){
			ArrayList<Alternative> items = getAlternativeArray();
			if(items != null){
				for(Alternative item : items){
					if(key.equalsIgnoreCase(item.key)){
						return item;
					}
				}
			}
			return null;
		}

		/**
		 * Checks editability again because the state may have changed while the menu was open.
		 * Removes the model entry first and then the row, which is found by the same key, and
		 * revalidates saving.
		 */
		private void onMenuDeleteItem(String key){
			if(!isEventEditable())return;
			if(mBaseParse.qModel == null || !(mBaseParse.qModel instanceof CustomizedModel)){
				return;
			}
			CustomizedModel model = (CustomizedModel)mBaseParse.qModel;
			if(model.pollOptions == null || model.pollOptions.items == null)return;
			Alternative delItem = getAlternativeByKey(key);
			if(delItem != null){
				model.pollOptions.items.remove(delItem);
				int pos = getAlternativeItemIndexByKey(key);
				if(pos != -1){
					mItems.remove(pos);
				}
				mZListView.notifyDataSetChanged();
				updateRelationshipByAlternative();
			}
		}

		/**
		 * The key is stored only when the event is editable. Without a photo the source menu
		 * opens. With a photo, the preview activity starts under request 1003: editable events get
		 * their local, URL and deleted lists so they can be changed, and read-only events get only
		 * the URL.
		 */
		private void onClickPhoto(View v, Alternative altItem){
			if(altItem == null || altItem.key == null)return;
			if(isEventEditable()){
				getArguments().putString(ARG_KEY_ALTERNATIVE_KEY, altItem.key);
			}

			final int PREVIEW_PHOTO = 1003;
			if(altItem.photo == null || !altItem.photo.hasPhoto()){
				choosePhotoMenu();
			}else{
				final ArrayList<String> localPhotos = new ArrayList<String>();
				final ArrayList<String> urlPhotos = new ArrayList<String>();
				final ArrayList<String> deletedPhotos = new ArrayList<String>();
				if(!TextUtils.isEmpty(altItem.photo.targetLocalFile)){
					localPhotos.add(altItem.photo.targetLocalFile);
				}
				if(!TextUtils.isEmpty(altItem.photo.targetPhoto)){
					urlPhotos.add(altItem.photo.targetPhoto);
				}
				if(!TextUtils.isEmpty(altItem.photo.targetDeletedPhoto)){
					deletedPhotos.add(altItem.photo.targetDeletedPhoto);
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), PreviewPhotoActivity.class);
				if(isEventEditable()){
					intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0));
				}else{
					intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(null, urlPhotos, null, 0));
				}
				startActivityForResult(intent, PREVIEW_PHOTO);
			}
		}

		/**
		 * Entry 0 captures with the camera after permission, using request 128. Entry 1 picks from
		 * storage with request 127: API 33 and above use CropHelper's picker intent with isMatisse
		 * false, older versions start CropHelper's own picker limited to multipleLimited. Both
		 * results go through onActivityResult and CropHelper.handleResult. When the network
		 * reports trial value 1, the "notShowTrialTipsDialog" preference is set before capturing.
		 */
		protected void choosePhotoMenu(){
			MenuDialogFragment dlg = MenuDialogFragment.newInstance(
					null,
					R.array.menu_photo, 
					new OnMenuClickListener() {

						@Override
						public void onClickItem(DialogInterface dialogIface,
								int which) {
							switch(which){
							case 0:
								requestCapturePermission(new IPermissionCallback() {
									@Override
									public void onGranted() {
										if(Network.getInstance().getTrial() == 1){
											SPUtility.putBoolean("notShowTrialTipsDialog", true);
										}
										Intent intent = CropHelper.buildCaptureIntent(getCropParams());
										startActivityForResult(intent, 128);
									}
								});
								break;
							case 1:
								requestExternalStoragePermission(
										new IPermissionCallback() {
											@Override
											public void onGranted() {
												if(Build.VERSION.SDK_INT >= 33){
													getCropParams().isMatisse = false;
													Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
													startActivityForResult(intent, 127);
												}else{
													getCropParams().isMatisse = true;
													CropHelper.startImagePicker(SurveyFragment.this, 
															getCropParams().multipleLimited,
															127);
												}
											}
										});
										break;
									default:
										break;
								}
							}
					});
			dlg.show(getFragmentManager(), CHOICE_MENU_TAG);
		}


		/**
		 * Applies the new image to the alternative named by the stored key. The local file takes
		 * over, the previous URL moves into targetDeletedPhoto, and the URL is cleared. Example:
		 * URL U becomes local L, deleted U, URL null. The row is updated the same way and saving
		 * is revalidated.
		 */
		@Override
		public void onPhotoCropped(Uri uri) {
			String key = getArguments().getString(ARG_KEY_ALTERNATIVE_KEY);
			if(!TextUtils.isEmpty(key)){
				Alternative targetAlter = getAlternativeByKey(key);
				if(targetAlter != null){
					if(targetAlter.photo == null){
						targetAlter.photo = new SinglePhotoModel("photo");
					}
					targetAlter.photo.targetLocalFile = uri.toString();
					targetAlter.photo.targetDeletedPhoto = targetAlter.photo.targetPhoto;
					targetAlter.photo.targetPhoto = null;
					int pos = getAlternativeItemIndexByKey(key);
					if(pos != -1){
						ZListItem item = mItems.get(pos);
						if(item instanceof ZListWebImageSingleItem){
							ZListWebImageSingleItem srcItem = (ZListWebImageSingleItem)item; 
							srcItem.setUrlPhoto(targetAlter.photo.targetPhoto);
							srcItem.setLocalPhoto(targetAlter.photo.targetLocalFile);
						}
					}
					mZListView.notifyDataSetChanged();
					updateRelationshipByAlternative();
				}
			}
		}

		/**
		 * Opens the voter list for this alternative using its key and text. The list is null when
		 * nobody chose it.
		 */
		private void onClickDetail(Alternative altItem){
			if(altItem == null || altItem.key == null)return;
			pushZFragment(SurveyDetailFragment.newInstance(
					altItem.key,
					altItem.text,
					3,
					mKeyMapArrayChoice.get(altItem.key)));
		}

		/**
		 * Each of the three fields is set only when the returned list has exactly one entry, and
		 * cleared otherwise. Example: a preview that removed the photo returns local [], URL []
		 * and deleted [U], leaving only targetDeletedPhoto U. Alternatives without a photo model
		 * are left alone.
		 */
		@Override
		public void onPreviewResult(Intent data){
			String key = getArguments().getString(ARG_KEY_ALTERNATIVE_KEY);
			if(!TextUtils.isEmpty(key)){
				Alternative targetAlter = getAlternativeByKey(key);
				if(targetAlter != null && targetAlter.photo != null){
					Bundle args = data.getBundleExtra("args");
					ArrayList<String> localPhotos = args.getStringArrayList("localPhotos");
					ArrayList<String> urlPhotos = args.getStringArrayList("urlPhotos");
					ArrayList<String> deletedPhotos = args.getStringArrayList("deletedPhotos");
					targetAlter.photo.targetLocalFile = (localPhotos != null && localPhotos.size() == 1) ?
							localPhotos.get(0) :
							null;
					targetAlter.photo.targetPhoto = (urlPhotos != null && urlPhotos.size() == 1) ?
							urlPhotos.get(0) :
							null;
					targetAlter.photo.targetDeletedPhoto = (deletedPhotos != null && deletedPhotos.size() == 1) ?
							deletedPhotos.get(0) :
							null;
					int pos = getAlternativeItemIndexByKey(key);
					if(pos != -1){
						ZListItem item = mItems.get(pos);
						if(item instanceof ZListWebImageSingleItem){
							ZListWebImageSingleItem srcItem = (ZListWebImageSingleItem)item; 
							srcItem.setUrlPhoto(targetAlter.photo.targetPhoto);
							srcItem.setLocalPhoto(targetAlter.photo.targetLocalFile);
						}
					}
					mZListView.notifyDataSetChanged();
					updateRelationshipByAlternative();
				}
			}
		}


		/**
		 * Unlike onClickPhoto, the key is always stored. The editor gets the current text, the
		 * short-answer flag and the editable state, and receives this fragment as its callback so
		 * the result comes back to onFragmentResult.
		 */
		private void onClickTitle(Alternative altItem){
			if(altItem == null)return;
			getArguments().putString(ARG_KEY_ALTERNATIVE_KEY, altItem.key);
			boolean shortAnswer = altItem.leavemsg == 1;
			pushZFragment(SurveyCustomizedTextFragment.newInstance(
					altItem.text,
					shortAnswer,
					isEventEditable(),
					SurveyFragment.this));
		}

		/**
		 * Reads "note" and the short-answer flag from the result's "args" bundle. It stores
		 * leavemsg as 1 or 0, renames the row, and revalidates saving because the text may now be
		 * empty or filled.
		 */
		@Override
		public void onFragmentResult(Intent data)
		{
			Bundle args = data.getBundleExtra("args");
			final String text = args.getString("note");
			int shortAnswer = args.getBoolean("arg_key_short_answer") ? 1 : 0;
			String key = getArguments().getString(ARG_KEY_ALTERNATIVE_KEY);
			if(!TextUtils.isEmpty(key)){
				Alternative targetAlter = getAlternativeByKey(key);
				if(targetAlter != null){
					targetAlter.text = text;
					targetAlter.leavemsg = shortAnswer;
					int pos = getAlternativeItemIndexByKey(key);
					if(pos != -1){
						ZListItem item = mItems.get(pos);
						if(item instanceof ZListWebImageSingleItem){
							ZListWebImageSingleItem singleItem = (ZListWebImageSingleItem)item;
							singleItem.setTitle(text);
						}
					}
					mZListView.notifyDataSetChanged();
					updateRelationshipByAlternative();
				}
			}
		}
	}

	/**
	 * These bar views are created only for existing events in onViewCreated, so
	 * enableRightTextButton and enableRefreshButton check _eventId > 0 before using them.
	 */
	LinearLayout mRightBarLayer;
	ImageButton mBtnRefresh;
	TextView mBtnSave;

	/**
	 * Null when the subtype is not recognized. updateRelationships then falls back to the editable
	 * state, and existing events show the survey_unknown empty view.
	 */
	BaseModelInteractive mModelInteractive;

	/**
	 * Set up in onCreate for one uncropped photo; choosePhotoMenu changes isMatisse, and uri
	 * survives recreation through saved state.
	 */
	CropParams mCropParams;

	/**
	 * For a new event: the subtype goes into the arguments for createLoad to read.
	 */
	public static SurveyFragment newInstance(String titleId, int[] babyIds, final String subtype){
		SurveyFragment frag = (SurveyFragment)EventBaseFragment.newInstance(
				titleId,
				babyIds,
				ItofooProtocol.BabyEvent.QUESTIONNAIRE);
		frag.getArguments().putString(ARG_KEY_SUBTYPE, subtype);
		return frag;
	}

	/**
	 * For an existing event: the event information is stored under "eventinfo", and no subtype
	 * argument is set.
	 */
	public static SurveyFragment newInstance(String titleId, int[] babyIds, EventInformation eventInfo){
		SurveyFragment frag = (SurveyFragment)EventBaseFragment.newInstance(
				titleId,
				babyIds,
				ItofooProtocol.BabyEvent.QUESTIONNAIRE);
		frag.getArguments().putParcelable("eventinfo", eventInfo);
		return frag;
	}

	/**
	 * Creates an empty survey of the requested subtype, defaulting to "activity", and sets its end
	 * time to tomorrow.
	 */
	@Override
	protected void createLoad(){
		String subtype = getArguments().getString(ARG_KEY_SUBTYPE);
		if(subtype == null)subtype = "activity";
		mBaseParse = new Survey(subtype);
		GregorianCalendar time = CalendarUtility.getTomorrow();
		mBaseParse.qModel.endTime = BabyEvent.getIntDate(time, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onClickSave later checks EventReview.mEventtimer to decide whether to show the timer
		// prompt.
		EventReview.queryFeatureEventtimer();
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = false;
		mCropParams.multipleLimited = 1;
		initListItems();
		// mEventInfo non-null if open by existing event
		if((mEventInfo == null || mEventInfo._eventId == 0) && 
				savedInstanceState == null){
			initTargetBabies();
		}
		if(savedInstanceState != null){
			mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stored only when a uri exists; onCreate reads it back only when there is saved state.
		if(mCropParams.uri != null){
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The subtype is compared case-insensitively. An unknown subtype leaves mModelInteractive null
	 * and adds no rows. refreshUI calls this again after clearing mItems, which replaces the
	 * strategy and drops its buckets.
	 */
	private void initListItems(){
		mModelInteractive = null;
		if(mBaseParse.subtype.equalsIgnoreCase("activity")){
			mModelInteractive = new ActivityModelInteractive();
		}else if(mBaseParse.subtype.equalsIgnoreCase("yesorno")){
			mModelInteractive = new YesOrNoModelInteractive();
		}else if(mBaseParse.subtype.equalsIgnoreCase("customized")){
			mModelInteractive = new CustomizedModelInteractive();
		}else{
			return;//Unknown event type
		}
		mModelInteractive.initListItems();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only existing events replace the right side of the bar with the refresh and save layer
		// and load answers. The first view creation triggers one refresh, tracked by
		// ARG_KEY_LOADED.
		if(mEventInfo != null && mEventInfo._eventId > 0){
			super.restoreBarRight();
			FrameLayout container = getActionBarBaseActivity().getBarRightContainer();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			mRightBarLayer = (LinearLayout)inflater.inflate(R.layout.survey_bar_layer, null);
			mBtnRefresh = (ImageButton)mRightBarLayer.findViewById(R.id.refresh);
			mBtnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onClickRefresh();
				}
			});
			mBtnSave = (TextView)mRightBarLayer.findViewById(R.id.button);
			mBtnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickSave();
				}
			});
			container.addView(mRightBarLayer);
			if(!getArguments().getBoolean(ARG_KEY_LOADED)){
				getArguments().putBoolean(ARG_KEY_LOADED, true);
				onClickRefresh();
			}
			if(mModelInteractive == null){
				View emptyView = view.findViewById(R.id.survey_unknown);
				this.mZListView.getListView().setEmptyView(emptyView);
			}
		}
		// Runs for every event so the save button matches the current state once the views exist.
		updateRelationships();
	}

	@Override
	public void enableRightTextButton(boolean enable) {
		// Existing events use the custom save button from survey_bar_layer; others use the base
		// action-bar button.
		if(mEventInfo != null && mEventInfo._eventId > 0){
			mBtnSave.setEnabled(enable);
		}else{
			super.enableRightTextButton(enable);
		}
	}

	public void enableRefreshButton(boolean enable){
		// Existing events use their own refresh button; otherwise the activity's refresh button is
		// used.
		if(mEventInfo != null && mEventInfo._eventId > 0){
			mBtnRefresh.setEnabled(enable);
		}else{
			getActionBarBaseActivity().getRefreshButton().setEnabled(true);
		}
	}

	/**
	 * Hands the decision to the strategy, or falls back to editability when no strategy exists.
	 */
	public void updateRelationships(){
		if(mModelInteractive != null){
			mModelInteractive.updateRelationships();
		}else{
			enableRightTextButton(isEventEditable());
		}
	}

	@Override
	protected void updateRelationshipBySubject(String subject){
		// Only the customized strategy adds a rule to subject editing (valid alternatives); every
		// other case uses the base behavior.
		if(mModelInteractive == null ||
				!(mModelInteractive instanceof CustomizedModelInteractive)){
			super.updateRelationshipBySubject(subject);
		}else{
			CustomizedModelInteractive interactive = (CustomizedModelInteractive) mModelInteractive;
			interactive.updateRelationshipBySubject(subject);
		}
	}

	@Override
	public void onPhotoCropped(Uri resultUri) {
		// Called by CropHelper once a picked or captured image is ready; the strategy resolves
		// which alternative it belongs to.
		mModelInteractive.onPhotoCropped(resultUri);
	}

	@Override
	public void onPhotoCropped(Uri[] resultUri) {
		// Only the first URI is used, and a null or empty array is ignored, which fits the
		// one-photo limit set in onCreate.
		if(resultUri != null && resultUri.length > 0){
			onPhotoCropped(resultUri[0]);
		}
	}

	@Override
	public void onCropCancel() {
		// Nothing
	}

	@Override
	public void onCropFailed(String message) {
		// Nothing
	}

	@Override
	public CropParams getCropParams() {
		// Returns the same instance that choosePhotoMenu changes, so CropHelper sees the current
		// isMatisse setting.
		return mCropParams;
	}

	@Override
	public BaseFragment getCropContext() {
		return this;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preview result is handled here and returns early, so it never reaches CropHelper or
		// the base class. All other requests go to CropHelper first and then to super.
		if(requestCode == 1003){
			if(resultCode == android.app.Activity.RESULT_OK){
				mModelInteractive.onPreviewResult(data);
			}
			return;
		}
		CropHelper.handleResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any successful fragment result goes to the strategy; only
		// the customized strategy acts on it.
		if(resultCode == android.app.Activity.RESULT_OK){
			mModelInteractive.onFragmentResult(data);
		}
	}

	@Override
	public void onClickSave() {
		// Existing events confirm and submit an edit. Otherwise, when the event has _eventId 0, an
		// open SelectMoreBabyFragment is popped first; the base save then runs either directly or
		// after the timer prompt.
		if(mEventInfo != null && mEventInfo._eventId > 0){
			saveModifiedAll();
		}else{
			if(mEventInfo != null && mEventInfo._eventId == 0){
				SelectMoreBabyFragment selectMore = 
						(SelectMoreBabyFragment)getFragmentManager().
						findFragmentByTag(SelectMoreBabyFragment.class.getName());
				if(selectMore != null){
					selectMore.popSelfFragment();
				}
			}
			if(!isShowTimerSendAlert()){
				super.onClickSave();
			}else{
				showTimerSendAlert();
			} 
		}
	}

	/**
	 * Asks for confirmation first; only the positive button leads to doSaveModified.
	 */
	private void saveModifiedAll(){
		final ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(
				mTitleId, 
				R.string.event_survey_operate_all, 
				null);
		dlg.setListener(new OnDialogButtonClickListener() {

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

	/**
	 * Returns without doing anything when not logged in or when no event information can be built.
	 * The progress dialog appears only if the request takes longer than 1000 ms.
	 */
	private void doSaveModified(){
		Network network = Network.getInstance();
		if(!network.isLoginOK())return;
		final EventInformation info = getEventInformation();
		if(info == null)return;
		ZProgressDialogFragment.showProgressDelay(this, TAG_SAVE_ALL_PROGRESS, false, 1000L);
		BabyEvent event = BabyEvent.sInstance;
		event.submitEditEvent(mBabyId, info, new OnOpResult() {
			@Override
			public void onOpResult(final long id, String errMsg, final JSONObject jsonObj, final int errorCode){

				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_SAVE_ALL_PROGRESS);
						// Code 0 closes the screen. Codes 1070 and 1074 adopt the submitted
						// information, parse it again, lock editing, rebuild the list and show
						// their own alert. Other codes map to messages below.
						if(errorCode == 0){
							// 編輯成功
							popSelfFragment();
							return;
						}
						if(errorCode == 1070 || errorCode == 1074){
							mEventInfo = info;
							mBaseParse = Survey.parse(mEventInfo._event);
							mEventEditable = false;
							enableRightTextButton(false);
							refreshUI();
							if(errorCode == 1070){
								// 編輯成功但回應還有再編輯
								showAlert(R.string.event_survey_save_all_changed, TAG_SAVE_ALL_FAILED);
							}else{
								// 編輯評論失效
								showAlert(R.string.event_review_modify_failed, TAG_SAVE_ALL_FAILED);
							}
							return;
						}
						// -6, 1071, RC_AUTHENTICATION and 1076 each get their own message. Any
						// other code except ERROR_LOGGED_OUT gets the generic failure, and
						// logged-out shows nothing.
						int errResId;
						if(errorCode == -6){
							errResId = R.string.send_failure_system_busy;
						}else if(errorCode == 1071){
							errResId = R.string.event_survey_save_all_deleted;
						}else if(errorCode == Network.RC_AUTHENTICATION){
							errResId = R.string.event_modify_1075;
						}else if(errorCode == 1076){
							errResId = R.string.event_modify_1076;
						}else if(errorCode != Network.ERROR_LOGGED_OUT){
							errResId = R.string.event_survey_save_all_failed;
						}else{
							return;
						}
						// 編輯失敗
						showAlert(errResId, TAG_SAVE_ALL_FAILED);
					}
				});
			}
		});
	}

	private void showAlert(int messageId, String tag){
		ZDialogFragment.showAlert(this, messageId, tag);
	}

	@Override
	public EventInformation getEventInformation(){
		EventInformation info = super.getEventInformation();
		// A random key is assigned the first time, so the event can later be queried by "key" in
		// onClickRefresh. The same key is reused on later saves.
		if(TextUtils.isEmpty(mBaseParse.key)){
			mBaseParse.key = UUID.randomUUID().toString();
		}
		// Adds type and event version to the encoded survey, and immediacy only for events without
		// mEventInfo. A JSONException is only printed, and the partial object is still used.
		JSONObject obj = mBaseParse.encodeProtocolAndLocalData();
		try {
			obj.put("type", mEventType.getEvent());
			obj.put("event_version", EventVersion.EV_QUESTIONNAIRE_V2);
			if(mEventInfo == null){
				obj.put("immediacy", immediacy);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = obj;
		return info;
	}

	@Override
	protected boolean isEventEditable()
	{
		// 若為護專則不能編輯
		if(BaseApplication.sharedApplication().isApplicationGuardianCare())
			return false;
		if(mEventInfo != null && mEventInfo._eventId < 0){
			return mEventInfo._errorCode == 1079;
		}else if(mEventInfo != null && mEventInfo._eventId == 0 && mEventInfo._state == EventInformation.EventState.Local){
			return true;
		}else{
			if(isEventVoted()){
				return false;
			}
			else if(mModelInteractive != null && mModelInteractive.isEventVoted()){
				return false;
			}
			return this.mEventEditable;
		}
	}

	/**
	 * Builds a calendar with the timer's date and the current time of day.
	 * GregorianCalendar.set(year, month, date) keeps the current hour and minute. It is true when
	 * the timer's time of day is still ahead. Example: timer 18:30 and now 14:00 gives D 14:00
	 * before D 18:30, so true.
	 */
	private boolean isShowTimerSendAlert(){
		if(EventReview.mEventtimer != null){
			GregorianCalendar gcNewTime = new GregorianCalendar();
			gcNewTime.set(EventReview.mEventtimer.get(Calendar.YEAR), EventReview.mEventtimer.get(Calendar.MONTH), 
					EventReview.mEventtimer.get(Calendar.DATE));
			
			if(gcNewTime.before(EventReview.mEventtimer)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Repeats the same test and shows the timer time as HH:mm. Positive sets immediacy to 1 and
	 * negative to 0, then both run the base save. The dialog cannot be cancelled, so one of the
	 * two paths always runs.
	 */
	private void showTimerSendAlert(){
		if(EventReview.mEventtimer != null){
			GregorianCalendar gcNewTime = new GregorianCalendar();
			gcNewTime.set(EventReview.mEventtimer.get(Calendar.YEAR), EventReview.mEventtimer.get(Calendar.MONTH), 
					EventReview.mEventtimer.get(Calendar.DATE));
			
			if(gcNewTime.before(EventReview.mEventtimer)){
				final ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(
						R.string.app_name, R.string.event_timer_send_alert, 
						new SimpleDateFormat("HH:mm").format(EventReview.mEventtimer.getTime()), 
						new OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
						immediacy = 1;
						SurveyFragment.super.onClickSave();
					}

					@Override
					public void doNegativeClick() {
						immediacy = 0;
						SurveyFragment.super.onClickSave();
					}
				});
				dlg.setCancelable(false);
				dlg.show(getFragmentManager(), "event_timer_send_alert");
			}
		}
	}
	
	/**
	 * Sent as "immediacy" only for new events in getEventInformation; 0 unless the timer prompt
	 * changed it.
	 */
	private int immediacy = 0;
	
	private void onClickRefresh(){
		// Does nothing unless the existing event's JSON has a "key". The refresh button stays
		// disabled and the progress dialog stays up until QueryKeyEventResult runs.
		if(mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("key")){
			enableRefreshButton(false);
			ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_REFRESH, false);
			Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENTWITHKEY.getCommand(), "kidsrun/service", 
					getQueryBabyEventWithKeyRequest(), BabyData.getInstance().getCommunityId(), new QueryKeyEventResult());
		}
	}

	/**
	 * The request body holds only the event key copied from mEventInfo._event.
	 */
	private JSONObject getQueryBabyEventWithKeyRequest(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("key", mEventInfo._event.opt("key"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Builds one {babyid, babyname} object per target baby, matching the fields of the server
	 * entries used after refresh. babyname is left out when the baby is not in BabyList.
	 */
	private void initTargetBabies(){
		if(mBabies != null){
			ArrayList<JSONObject> array = new ArrayList<JSONObject>();
			for(int babyId : mBabies){
				BabyList babyList = BabyList.getInstance();
				BabyInformation baby = babyList.getBabyById(babyId);
				JSONObject obj = new JSONObject();
				try {
					obj.put("babyid", babyId);
					if(baby != null){
						obj.put("babyname", baby._name);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.add(obj);
			}
			if(mModelInteractive != null){
				mModelInteractive.initTargetBaby(array);
			}
		}
	}

	/**
	 * Rebuilds every row from the current mBaseParse. The new strategy starts with empty buckets
	 * until the next refresh.
	 */
	private void refreshUI(){
		mItems.clear();
		initListItems();
		mZListView.notifyDataSetChanged();
	}

}
