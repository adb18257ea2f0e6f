/*
 * Base for questionnaire events. onCreate parses an existing event into mBaseParse or, for a new
 * one, has the subclass build it through createLoad. onViewCreated wraps the list view around
 * mItems in a ZListView with eight view types. The nested row classes read and write
 * mBaseParse.qModel directly, and each returns its own view type number so the list can reuse row
 * views. Editability combines the event's editable flag, a known model, and no answer yet; rows
 * check it to show arrows, accept clicks or become read-only.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * A questionnaire sent to guardians (an activity to join, a yes-or-no question, a poll): its rows
 * (mItems) in a list. The subclass adds the rows of its subtype; the base gives the rows of the
 * subject, the text, the closing day and of single values, and decides when it can be edited.
 */
public abstract class SurveyFragment extends EventBaseFragment {
	/**
	 * A ListView needs every item view type to lie between 0 and this count minus 1. The rows here
	 * use 1 to 4, so subclass rows can use at most 7.
	 */
	private static final int VIEW_TYPE_COUNT = 8;

	protected int mTitleId;
	/** The questionnaire being shown or composed. */
	protected Survey mBaseParse;
	protected final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
	protected ZListView mZListView;
	protected ZListEndTimeItem mEndTimeItem;

	/** Makes mBaseParse for a new questionnaire. */
	protected abstract void createLoad();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleId = Event.getEventObjectByTypeNonNull(mEventType).getPrimaryTitle();
		if (mEventInfo != null && mEventInfo._event != null) {
			mBaseParse = Survey.parse(mEventInfo._event);
			if (mBaseParse == null) {
				// A subtype this app does not know: shown as unknown, never edited.
				mBaseParse = new Survey(mEventInfo._event.optString("subtype", ""));
			}
		} else {
			// The subclass must set mBaseParse here, because the rows dereference it without a
			// null check.
			createLoad();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_survey_bases, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Subclasses add their rows to mItems, the same list ZListView is given.
		mZListView = new ZListView((ListView) view.findViewById(R.id.listView), mItems, VIEW_TYPE_COUNT);
	}

	/** The child's own copy already holds a guardian's answer. */
	public boolean isEventVoted() {
		// An unknown subtype (no qModel) counts as unanswered.
		Questionnaire model = (mBaseParse != null) ? mBaseParse.qModel : null;
		if (model instanceof Questionnaire.ActivityModel) {
			return ((Questionnaire.ActivityModel) model).intention != null;
		} else if (model instanceof Questionnaire.YesOrNoModel) {
			return ((Questionnaire.YesOrNoModel) model).intention != null;
		} else if (model instanceof Questionnaire.CustomizedModel) {
			return ((Questionnaire.CustomizedModel) model).intention != null;
		}
		return false;
	}

	/** A questionnaire is changed only while nobody has answered it, and only if known. */
	protected boolean isEventEditable() {
		// For example, an editable event stays fixed once a guardian's answer is in the child's
		// copy.
		return mEventEditable && mBaseParse != null && mBaseParse.qModel != null && !isEventVoted();
	}

	/** Saving needs a subject. */
	protected void updateRelationshipBySubject(String subject) {
		// A subject of only spaces also disables saving.
		enableRightTextButton(isEventEditable() && subject != null && !TextUtils.isEmpty(subject.trim()));
	}

	String formatDate(GregorianCalendar date) {
		// Medium date format of the device locale; a null date gives an empty string.
		return date == null ? "" : DateFormat.getMediumDateFormat(getActivity()).format(date.getTime());
	}

	/** The subject: typed while editable. */
	public class ZListSubjectItem extends ZListView.ZListItem {
		@Override
		public int getItemViewType() {
			// The view type numbers 1 to 4 used by these rows must stay unique per layout and
			// below VIEW_TYPE_COUNT.
			return 1;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.listitem_survey_subject_bases, null);
			final EditText editText = (EditText) view.findViewById(R.id.editText);
			editText.addTextChangedListener(new AfterTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// The tag is set while refillView fills in the text, so that fill neither
					// writes back into the model nor toggles the button.
					if (editText.getTag() != null || mBaseParse.qModel == null) {
						return;
					}
					mBaseParse.qModel.subject = s.toString();
					updateRelationshipBySubject(mBaseParse.qModel.subject);
				}
			});
			return view;
		}

		@Override
		public void refillView(View convertView) {
			EditText editText = (EditText) convertView.findViewById(R.id.editText);
			// The tag marks a fill by the program, which is no edit.
			editText.setTag(Boolean.TRUE);
			editText.setText(mBaseParse.qModel == null ? null : mBaseParse.qModel.subject);
			editText.setTag(null);
			if (!isEventEditable()) {
				applyEditTextReadOnly(editText, mBabyId);
			}
		}
	}

	/** The text of the questionnaire ("content"), as sent. */
	public class ZListRichContentItem extends ZListView.ZListItem {
		@Override
		public int getItemViewType() {
			return 2;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			return inflater.inflate(R.layout.listitem_text_bases, null);
		}

		@Override
		public void refillView(View convertView) {
			// Read from the loaded event's JSON, not from mBaseParse, so a new questionnaire has
			// no content here.
			String content = Network.parseStringValue(mEventInfo == null ? null : mEventInfo._event, "content", null);
			((TextView) convertView).setText(content);
			// Hidden when empty, so no blank row remains.
			convertView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
		}
	}

	/** A row with a title, a detail and an arrow; subclasses give the detail and the click. */
	public class ZListSingleItem extends ZListView.ZListItem {
		final int mTitle;

		public ZListSingleItem(int titleId) {
			mTitle = titleId;
		}

		@Override
		public int getItemViewType() {
			return 3;
		}

		public String getDetailString() {
			return null;
		}

		public boolean isArrowShown() {
			return true;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			return inflater.inflate(R.layout.listitem_survey_single_bases, null);
		}

		@Override
		public void refillView(View convertView) {
			((TextView) convertView.findViewById(R.id.title)).setText(mTitle);
			((TextView) convertView.findViewById(R.id.detail)).setText(getDetailString());
			// INVISIBLE keeps the arrow's space, so detail texts line up across rows with and
			// without arrows.
			convertView.findViewById(R.id.arrow).setVisibility(isArrowShown() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The day the questionnaire closes; picked while editable (answers are taken to its end). */
	public class ZListEndTimeItem extends ZListSingleItem {
		public ZListEndTimeItem() {
			super(R.string.bases_survey_end_time);
		}

		@Override
		public String getDetailString() {
			// Empty when the model or its end time is missing.
			return formatDate(mBaseParse.qModel == null ? null : mBaseParse.qModel.endTime);
		}

		@Override
		public boolean isArrowShown() {
			return isEventEditable();
		}

		@Override
		public void onClick() {
			if (!isEventEditable()) {
				return;
			}
			// A new questionnaire opens the picker on today.
			GregorianCalendar date = mBaseParse.qModel.endTime != null ? mBaseParse.qModel.endTime : new GregorianCalendar();
			ZDialogFragment.ZDatePickerFragment.newInstance(date, BabyEvent.getIntDate(new GregorianCalendar(), true), null,
					new ZDialogFragment.OnDatePickerFinishListener() {
						@Override
						public void onDateSet(int year, int month, int day) {
							// GregorianCalendar takes the month 0-based, so the listener must pass
							// it that way. The day goes through getIntDate(..., false) before it
							// is stored.
							mBaseParse.qModel.endTime = BabyEvent.getIntDate(new GregorianCalendar(year, month, day), false);
							// Redraws the rows so the new day shows.
							mZListView.notifyDataSetChanged();
						}

						@Override
						public void onCancel() {
						}
					}).show(getFragmentManager(), "survey_end_time");
		}
	}

	/** An alternative of a poll: its photo, text and how many chose it. */
	public class ZListWebImageSingleItem extends ZListView.ZListWebImageDetailItem {
		final String mKey;
		String mLocalPhoto;

		public class ViewHolder extends ZListView.ZListWebImageDetailItem.ViewHolder {
			public View framePhoto;
			public ImageView im_answer;
		}

		public ZListWebImageSingleItem(String key, String text) {
			mKey = key;
			mTitle = text;
		}

		public String getKey() {
			return mKey;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setUrlPhoto(String photo) {
			// The stored path is prefixed with the SSL domain, and an empty path means no photo. A
			// server photo replaces any local pick.
			mPhotoUrl = TextUtils.isEmpty(photo) ? null : Network.getInstance().getDomainSSL() + photo;
			mLocalPhoto = null;
		}

		public void setLocalPhoto(String path) {
			mLocalPhoto = path;
			// An empty local path keeps the URL, so removing a local pick falls back to the server
			// photo.
			if (!TextUtils.isEmpty(path)) {
				mPhotoUrl = null;
			}
		}

		public String getDetailString() {
			return null;
		}

		@Override
		public int getItemViewType() {
			return 4;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.listitem_survey_alternative_bases, null);
			ViewHolder holder = new ViewHolder();
			holder.framePhoto = view.findViewById(R.id.framePhoto);
			holder.photo = (WebImageView) view.findViewById(R.id.zlist_photo);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.detail = (TextView) view.findViewById(R.id.detail);
			holder.arrow = (TextView) view.findViewById(R.id.arrow);
			holder.im_answer = (ImageView) view.findViewById(R.id.im_answer);
			// The holder is kept in the tag, so refillView reaches the views without looking them
			// up again.
			view.setTag(holder);
			return view;
		}

		@Override
		public void refillView(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(mTitle);
			holder.detail.setText(getDetailString());
			// A local pick takes precedence over a URL; with neither, the add-photo image is
			// shown.
			if (!TextUtils.isEmpty(mLocalPhoto)) {
				holder.photo.setImageURI(android.net.Uri.parse(mLocalPhoto));
			} else if (!TextUtils.isEmpty(mPhotoUrl)) {
				holder.photo.setImageURL(mPhotoUrl, R.drawable.btn_addphoto, R.drawable.btn_addphoto);
			} else {
				holder.photo.setImageResource(R.drawable.btn_addphoto);
			}
		}
	}
}
