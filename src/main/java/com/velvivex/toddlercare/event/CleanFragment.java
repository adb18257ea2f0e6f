/*
 * Drives the form for cleaning-type baby events: bath, nose cleaning, teeth brushing, hand
 * washing, face washing, or a generic clean for any other type. The event type picks both the
 * layout inflated in onCreateView and the UIData subclass built in createUIData. resetUI runs that
 * object through parse, initWidget, flush and updateRelationShip between lock and unlock, and its
 * modify methods and listeners return early while mReseting is set. CleanUIData owns the date
 * picker and the record-time switch, and each subclass adds its own widgets and writes its own
 * JSON fields in writeTo. On save, the record-time choice is stored per baby and type, and the
 * result goes either to a CleanChoiceFragment target or through the base save path.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.GroupCheckBox;
import com.velvivex.itofoolibrary.common.MultCheckBoxiGroup;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventModelTemplate;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.home.CleanChoiceFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleanFragment extends EventModelTemplate {
	/**
	 * Assigned in CleanUIData.initWidget and read by every UIData subclass, so they hold views
	 * only after initWidget has run.
	 */
	Switch mSwitch;
	NumberTimePicker mNumberTimePicker;

	public CleanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any type not matched below keeps this generic layout. createUIData branches on the same
		// types, so a new type needs a matching case in both chains or the UIData will look up
		// view ids its layout lacks.
		int layoutId = R.layout.event_clean;

		if(mEventType.equals(ItofooProtocol.BabyEvent.BATH)) {
			layoutId = R.layout.event_bath;
		}else if(mEventType.equals(ItofooProtocol.BabyEvent.CLEANNOSE)) {
			layoutId = R.layout.event_cleannose;
		}else if (mEventType.equals(ItofooProtocol.BabyEvent.BRUSHTEETH)) {
			layoutId = R.layout.event_brushteeth;
		}else if (mEventType.equals(ItofooProtocol.BabyEvent.WASHHAND)) {
			layoutId = R.layout.event_washhand;
		}else if (mEventType.equals(ItofooProtocol.BabyEvent.WASHFACE)) {
			layoutId = R.layout.event_washface;
		}
		// With a null parent the view is not attached here, and the fragment framework adds it to
		// its container itself.
		View view = inflater.inflate(layoutId, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// resetUI reads getView(), so it must run after the view exists, which is why it is called
		// here and not in onCreateView.
		resetUI();
	}

	@Override
	protected void setEventEditable() {
		// A form opened from CleanChoiceFragment is always editable, whatever rules the base class
		// applies otherwise.
		if(isTargetCleanChoiceFragment()) {
			mEventEditable = true;
		}
		else {
			super.setEventEditable();
		}
	}

	private boolean isCreateEvent() {
		// Treats a missing event, or one whose id is still 0, as a new record. The bath form uses
		// this to decide whether to offer the diaper and clothes options.
		return (mEventInfo == null || mEventInfo._eventId == 0);
	}

	private boolean isTargetCleanChoiceFragment() {
		Fragment target = getTargetFragment();
		return target != null && target instanceof CleanChoiceFragment;
	}

	@Override
	protected void resetUI() {
		// A fresh UIData is built on every reset, which discards any unsaved edits held by the
		// previous one. Steps then run in a fixed order: parse fills fields from mEventInfo or
		// defaults, initWidget finds views and attaches listeners, flush pushes the values into
		// the widgets, and updateRelationShip applies visibility and enabled state.
		mCurrentData = createUIData();

		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	private EventModelBaseTemplate.UIData createUIData() {
		if(mEventType.equals(ItofooProtocol.BabyEvent.BATH)) {
			return new CleanBathUIData();
		}
		else if(mEventType.equals(ItofooProtocol.BabyEvent.CLEANNOSE)) {
			return new CleanNoseUIData();
		}
		else if (mEventType.equals(ItofooProtocol.BabyEvent.BRUSHTEETH)) {
			return new BrushteethUIData();
		}
		else if (mEventType.equals(ItofooProtocol.BabyEvent.WASHHAND)) {
			return new WashhandUIData();
		}
		else if (mEventType.equals(ItofooProtocol.BabyEvent.WASHFACE)) {
			return new WashFaceUIData();
		}
		else {
			return new CleanUIData();
		}
	}

	@Override
	public void onClickSave() {
		// The cast holds because every class createUIData can return extends CleanUIData. The
		// setting is stored before branching, so both save paths remember the switch position for
		// the next new record of this baby and type.
		CleanChoiceFragment.setRecordTimeSettingByEvent(mBabyId, mEventType, ((CleanUIData)mCurrentData).isRecordTime);
		Fragment target = getTargetFragment();
		// When the target is a CleanChoiceFragment, the built information is handed to it and this
		// fragment pops itself, and the base save path is not run at all.
		if(target != null  && target instanceof CleanChoiceFragment) {
			((CleanChoiceFragment)target).onEventInformationSaved(getEventInformation());
			popSelfFragment();
		}
		else {
			super.onClickSave();
		}
	}

	@Override
	public void onEventModifyed(int babyId, EventInformation eventInfo) {
		super.onEventModifyed(babyId, eventInfo);
		// Follow-up records are sent only for information whose id is 0 or negative.
		if(eventInfo._eventId <= 0) {
			sendOtherEvent(mBabyId, eventInfo);
		}
	}

	// A new bath record may also create diaper and change-clothes records.
	private void sendOtherEvent(int babyId, EventInformation parent) {
		// Returns early unless the user is logged in, the parent is a bath, and its _obj has
		// diaper or changedresses equal to 1. For example, diaper=1 and changedresses=0 yields a
		// single DIAPER child, and both equal to 1 yields a DIAPER child then a CHANGEDRESSES
		// child.
		if (!Network.getInstance().isLoginOK())
			return;

		if (parent._type != ItofooProtocol.BabyEvent.BATH.getEvent())
			return;

		int diaper = Network.parseIntValue(parent._obj, "diaper", 0);
		int changedresses = Network.parseIntValue(parent._obj, "changedresses", 0);
		if(diaper != 1 && changedresses != 1)
			return;

		List<Integer> types = new ArrayList<Integer>();
		if (diaper == 1)
			types.add(ItofooProtocol.BabyEvent.DIAPER.getEvent());
		if (changedresses == 1)
			types.add(ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent());

		for(int type : types) {
			EventInformation child = new EventInformation();
			child._eventId = 0;
			child._type = type;
			// Cloned so that each child gets its own calendar, which later changes to the parent's
			// time cannot move.
			child._time = (GregorianCalendar)parent._time.clone();
			child._modifyTime = null;
			child._createTime = null;
			// Each child starts as a local, unshared record with id 0 and no create or modify
			// time, and takes its user and community from the parent.
			child._state = EventInformation.EventState.Local;
			child._userId = parent._userId;
			child._communityId = parent._communityId;
			child._shared = false;

			JSONObject event = new JSONObject();
			try {
				event.put("type", child._type);
				// The diaper payload carries the normal-detail string with index 0. The
				// change-clothes payload carries an empty reason array plus the bath string under
				// the "else" key.
				if(type == ItofooProtocol.BabyEvent.DIAPER.getEvent()) {
					event.put("detail", getString(R.string.event_diaper_normal));
					event.put("index", 0);
				}
				else if(type == ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent()) {
					event.put("reason", new JSONArray());
					event.put("else", getString(R.string.event_clean_bath));
				}
			} catch (JSONException e) {
				// A JSON failure is only logged, and the child is still added with whatever keys
				// were put before the failure.
				e.printStackTrace();
			}

			child._event = event;
			BabyEvent.sInstance.addEvent(babyId, child);
		}
	}

	/**
	 * Holds the state every cleaning form shares: the event calendar and whether a time of day is
	 * recorded. The subclasses call the super methods first and then handle their own widgets.
	 */
	public class CleanUIData extends EventModelBaseTemplate.UIData {
		/**
		 * Starts at the current moment, and the constructor replaces it with a calendar from
		 * mEventDate when one is given.
		 */
		GregorianCalendar dateTime = new GregorianCalendar();
		boolean isRecordTime;

		CleanUIData() {
			if(mEventDate != null)
				dateTime = EventBaseFragment.generateCalendarByEventDate(mEventDate);
		}

		@Override
		public void parse(EventInformation eventInfo) {
			// A new record takes the record-time flag from the setting stored per baby and type.
			// An existing record defaults to true, and only a "showtime" key in its event JSON can
			// change that.
			if(eventInfo == null) {
				isRecordTime = CleanChoiceFragment.getRecordTimeSettingByEvent(mBabyId, mEventType);
			}
			else {
				// Cloned so that picker edits do not alter the loaded record's calendar before
				// writeTo stores it.
				dateTime = (GregorianCalendar)eventInfo._time.clone();
				isRecordTime = true;
				if(eventInfo._event != null && eventInfo._event.has("showtime")) {
					isRecordTime = Network.parseBooleanExValue(eventInfo._event, "showtime", false);
				}
			}
		}

		@Override
		public void initWidget(View fragView) {
			mNumberTimePicker = (NumberTimePicker) fragView.findViewById(R.id.numberTimePicker);
			mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberTimePicker picker, GregorianCalendar datetime) {
					// Replaces dateTime with the calendar the picker reports, unless a reset is in
					// progress.
					modifyDateTime(datetime);
				}
			});
			mNumberTimePicker.setCalendar(dateTime);
			mSwitch = (Switch) fragView.findViewById(R.id.switchCheck);
			mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// After the flag changes, the relationship is re-applied under lock so the
					// picker shows or hides its time part at once.
					modifyRecordTime(isChecked);

					lock();
					updateRelationShip();
					unlock();
				}
			});
		}

		@Override
		public void flush() {
			mNumberTimePicker.setCalendar(dateTime);
			mSwitch.setChecked(isRecordTime);
		}


		@Override
		public void updateRelationShip() {
			mNumberTimePicker.setCalendar(dateTime);
			// Shows the time part only when time is recorded. With the switch off, only the date
			// is offered.
			if(isRecordTime) {
				mNumberTimePicker.showTime();
			}
			else {
				mNumberTimePicker.hideTime();
			}

			// The editable branch only enables the right button and never re-enables the picker or
			// switch. The read-only branch disables the picker, the switch and the button.
			if(mEventEditable) {
				enableRightTextButton(true);
			}
			else {
				mNumberTimePicker.setEnabled(false);
				mSwitch.setEnabled(false);
				enableRightTextButton(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			// With time recorded, the picker calendar is stored as it is. Otherwise it is passed
			// through generateCalendarByEventDate before being stored.
			if(isRecordTime) {
				eventInfo._time = dateTime;
			}
			else {
				eventInfo._time = EventBaseFragment.generateCalendarByEventDate(dateTime);
			}

			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				// Written here as a JSON boolean. The bath form writes the same key as 1 or 0.
				event.put("showtime", isRecordTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		void modifyDate(int year, int month, int dayOfMonth) {
			if (mReseting)
				return;
			// Sets year, month and day in place, so the calendar's time-of-day fields are kept.
			dateTime.set(GregorianCalendar.YEAR, year);
			dateTime.set(GregorianCalendar.MONTH, month);
			dateTime.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
		}

		void modifyDateTime(GregorianCalendar dateTime) {
			if(mReseting)
				return;
			// Keeps the picker's calendar object itself and does not copy it.
			this.dateTime = dateTime;
		}

		void modifyRecordTime(boolean isRecordTime) {
			if(mReseting)
				return;
			this.isRecordTime = isRecordTime;
		}
	}

	public class CleanBathUIData extends CleanUIData {
		/**
		 * Flags that are 1 when set and 0 otherwise. washhair comes from the event JSON, while
		 * diaper and changedresses come from _obj, the same place sendOtherEvent reads them.
		 */
		int washhair = 0;
		int diaper = 0;
		int changedresses = 0;
		CheckBox cb_washhair;
		CheckBox cb_diaper;
		CheckBox cb_chclothes;

		CleanBathUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			if (eventInfo == null) {
				return ;
			}

			washhair = Network.parseIntValue(eventInfo._event, "washhair", 0);
			diaper = Network.parseIntValue(eventInfo._obj, "diaper", 0);
			changedresses = Network.parseIntValue(eventInfo._obj, "changedresses", 0);
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);
			cb_washhair = (CheckBox) view.findViewById(R.id.cb_washhair);
			cb_diaper = (CheckBox) view.findViewById(R.id.cb_diaper);
			cb_chclothes = (CheckBox) view.findViewById(R.id.cb_chclothes);
		}

		// Diaper and clothes options are only offered for a new record with time.
		@Override
		void modifyRecordTime(boolean recordTime) {
			super.modifyRecordTime(recordTime);
			// Visibility follows the new value even while a reset is in progress, though super
			// skips storing the flag then. An existing record (id not 0) always hides both
			// options.
			if(isCreateEvent() && recordTime) {
				cb_diaper.setVisibility(View.VISIBLE);
				cb_chclothes.setVisibility(View.VISIBLE);
			}
			else {
				cb_diaper.setVisibility(View.GONE);
				cb_chclothes.setVisibility(View.GONE);
			}
		}

		@Override
		public void flush() {
			super.flush();
			// Applies the same visibility rule as modifyRecordTime, this time from the parsed
			// flag, before the checkboxes are set from the stored values.
			if(isCreateEvent() && isRecordTime) {
				cb_diaper.setVisibility(View.VISIBLE);
				cb_chclothes.setVisibility(View.VISIBLE);
			}
			else {
				cb_diaper.setVisibility(View.GONE);
				cb_chclothes.setVisibility(View.GONE);
			}
			cb_washhair.setChecked(washhair == 1);
			cb_diaper.setChecked(diaper == 1);
			cb_chclothes.setChecked(changedresses == 1);
		}

		@Override
		public void updateRelationShip() {
			super.updateRelationShip();
			if(!mEventEditable) {
				cb_washhair.setClickable(false);
				cb_diaper.setClickable(false);
				cb_chclothes.setClickable(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			if(isRecordTime) {
				eventInfo._time = dateTime;
			}
			else {
				eventInfo._time = EventBaseFragment.generateCalendarByEventDate(dateTime);
			}

			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				// Stored as the integer 1 or 0, unlike the boolean the other forms write.
				event.put("showtime", isRecordTime ? 1 : 0);
				event.put("washhair", cb_washhair.isChecked() ? 1 : 0);
				// _obj is replaced on every write. diaper and changedresses go in only while their
				// boxes are visible, that is, for a new record with time, and sendOtherEvent later
				// reads them to create the follow-up records.
				eventInfo._obj = new JSONObject();
				if(cb_diaper.getVisibility() == View.VISIBLE) {
					eventInfo._obj.put("diaper", cb_diaper.isChecked() ? 1 : 0);
				}
				if(cb_chclothes.getVisibility() == View.VISIBLE) {
					eventInfo._obj.put("changedresses", cb_chclothes.isChecked() ? 1 : 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}
	}

	public class CleanNoseUIData extends CleanUIData {
		/**
		 * Positions of the selected item in each of the three segment groups, all 0 until parsed
		 * or changed.
		 */
		int colorIndex = 0;
		int stateIndex = 0;
		int volIndex = 0;
		RadioGroup mSegmentColor;
		RadioGroup mSegmentState;
		RadioGroup mSegmentVol;

		CleanNoseUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			if (eventInfo == null) {
				return ;
			}

			colorIndex = Network.parseIntValue(eventInfo._event, "colorindex", 0);
			stateIndex = Network.parseIntValue(eventInfo._event, "stateindex", 0);
			volIndex = Network.parseIntValue(eventInfo._event, "volindex", 0);
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);
			mSegmentColor = (RadioGroup) view.findViewById(R.id.segmentColor);
			mSegmentColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The checked view id is turned into the item's position within its group, and
					// that position is what gets stored.
					int index = getSegmentCheckedIdIndex(group, checkedId);
					modifyColor(index);
				}
			});
			mSegmentState = (RadioGroup) view.findViewById(R.id.segmentState);
			mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int index = getSegmentCheckedIdIndex(group, checkedId);
					modifyState(index);
				}
			});
			mSegmentVol = (RadioGroup) view.findViewById(R.id.segmentVol);
			mSegmentVol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int index = getSegmentCheckedIdIndex(group, checkedId);
					modifyVol(index);
				}
			});
		}

		@Override
		public void flush() {
			super.flush();
			segmentSelectItem(mSegmentColor, colorIndex);
			segmentSelectItem(mSegmentState, stateIndex);
			segmentSelectItem(mSegmentVol, volIndex);
		}

		@Override
		public void updateRelationShip() {
			super.updateRelationShip();
			if(!mEventEditable) {
				mSegmentColor.setEnabled(false);
				mSegmentState.setEnabled(false);
				mSegmentVol.setEnabled(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			if(isRecordTime) {
				eventInfo._time = dateTime;
			}
			else {
				eventInfo._time = EventBaseFragment.generateCalendarByEventDate(dateTime);
			}

			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				event.put("showtime", isRecordTime);
				// Each segment is stored both as its selected text and as its position. parse
				// reads back only the positions, so the text keys are for display elsewhere.
				event.put("color", EventBaseFragment.getSegmentSelectedItemText(mSegmentColor));
				event.put("state", EventBaseFragment.getSegmentSelectedItemText(mSegmentState));
				event.put("vol", EventBaseFragment.getSegmentSelectedItemText(mSegmentVol));
				event.put("colorindex", colorIndex);
				event.put("stateindex", stateIndex);
				event.put("volindex", volIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		void modifyColor(int index) {
			if(mReseting)
				return;
			this.colorIndex = index;
		}

		void modifyState(int index) {
			if(mReseting)
				return;
			this.stateIndex = index;
		}

		void modifyVol(int index) {
			if(mReseting)
				return;
			this.volIndex = index;
		}
	}

	public class BrushteethUIData extends CleanUIData {
		/**
		 * The int fields without idx are 1 or 0 section flags. The JSONArray fields list the
		 * positions of the checked children in each multi-check group, and null means none was
		 * stored. The resultidx fields are segment positions.
		 */
		int cleaning_tool = 0;
		JSONArray cleaning_tool_idx = null;
		int gargle = 0;
		JSONArray gargletrainidx = null;
		int gargleresultidx = 0;
		int brushteeth = 0;
		JSONArray brushtrainidx = null;
		int brushresultidx = 0;
		CheckBox cb_mouse_tool;
		LinearLayout mouse_tool;
		MultCheckBoxiGroup mcbg_tool;
		CheckBox cb_train_gargle;
		LinearLayout train_gargle;
		MultCheckBoxiGroup mcbg_gargle;
		RadioGroup rg_gargle;
		CheckBox cb_train_brushteeth;
		LinearLayout train_brushteeth;
		MultCheckBoxiGroup mcbg_brushteeth;
		RadioGroup rg_brushteeth;

		BrushteethUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			if (eventInfo == null) {
				return ;
			}

			cleaning_tool = Network.parseIntValue(eventInfo._event, "cleaningtool", 0);
			cleaning_tool_idx = Network.parseJSONArrayValue(eventInfo._event, "cleaningtoolidx");
			gargle = Network.parseIntValue(eventInfo._event, "gargle", 0);
			gargletrainidx = Network.parseJSONArrayValue(eventInfo._event, "gargletrainidx");
			gargleresultidx = Network.parseIntValue(eventInfo._event, "gargleresultidx", 0);
			brushteeth = Network.parseIntValue(eventInfo._event, "brushteeth", 0);
			brushtrainidx = Network.parseJSONArrayValue(eventInfo._event, "brushtrainidx");
			brushresultidx = Network.parseIntValue(eventInfo._event, "brushresultidx", 0);
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);

			cb_mouse_tool=view.findViewById(R.id.cb_mouse_tool);
			cb_train_gargle=view.findViewById(R.id.cb_train_gargle);
			cb_train_brushteeth=view.findViewById(R.id.cb_train_brushteeth);

			mouse_tool= (LinearLayout) view.findViewById(R.id.mouse_tool);
			// Each training panel holds its own multi-check group and its own segmentState group.
			// The gargle and brushteeth panels share those ids, so each lookup is scoped to its
			// panel to get the right instance.
			mcbg_tool=mouse_tool.findViewById(R.id.mcbg_tool);
			train_gargle=view.findViewById(R.id.train_gargle);
			mcbg_gargle=train_gargle.findViewById(R.id.mcbg_train_state);
			rg_gargle=train_gargle.findViewById(R.id.segmentState);

			train_brushteeth=view.findViewById(R.id.train_brushteeth);
			mcbg_brushteeth=train_brushteeth.findViewById(R.id.mcbg_train_state);
			rg_brushteeth=train_brushteeth.findViewById(R.id.segmentState);

			cb_mouse_tool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Shows or hides the tool panel, then recomputes every panel and checkbox
					// through onCheckBoxStatusChanged. This has no mReseting check, so the
					// setChecked calls in flush also run it.
					if(isChecked){
						mouse_tool.setVisibility(View.VISIBLE);
					}else{
						mouse_tool.setVisibility(View.GONE);
					}

					onCheckBoxStatusChanged();
				}
			});

			cb_train_gargle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						train_gargle.setVisibility(View.VISIBLE);
					}else{
						train_gargle.setVisibility(View.GONE);
					}

					onCheckBoxStatusChanged();
				}
			});

			rg_gargle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A selection made during a reset is ignored, so flush can select the stored
					// item without writing it back.
					if(mReseting)
						return;

					gargleresultidx=getSegmentCheckedIdIndex(group,checkedId);
				}
			});

			cb_train_brushteeth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						train_brushteeth.setVisibility(View.VISIBLE);
					}else{
						train_brushteeth.setVisibility(View.GONE);
					}

					onCheckBoxStatusChanged();
				}
			});

			rg_brushteeth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(mReseting)
						return;

					brushresultidx=getSegmentCheckedIdIndex(group,checkedId);
				}
			});
		}

		@Override
		public void flush() {
			super.flush();

			// Any nonzero flag counts as set: the box is checked and the panel shown. A zero flag
			// hides the panel.
			if(cleaning_tool==0){
				cb_mouse_tool.setChecked(false);
				mouse_tool.setVisibility(View.GONE);
			}else{
				cb_mouse_tool.setChecked(true);
				mouse_tool.setVisibility(View.VISIBLE);
			}

			if(gargle==0){
				cb_train_gargle.setChecked(false);
				train_gargle.setVisibility(View.GONE);
			}else{
				cb_train_gargle.setChecked(true);
				train_gargle.setVisibility(View.VISIBLE);
			}

			if(brushteeth==0){
				cb_train_brushteeth.setChecked(false);
				train_brushteeth.setVisibility(View.GONE);
			}else{
				cb_train_brushteeth.setChecked(true);
				train_brushteeth.setVisibility(View.VISIBLE);
			}

			// A missing or empty index list checks the first child as a default. Otherwise each
			// stored position is checked, and positions with no child are skipped. For example,
			// [0,2] in a group of three checks the first and third items.
			if(cleaning_tool_idx == null || cleaning_tool_idx.length() == 0) {
				((GroupCheckBox)mcbg_tool.getChildAt(0)).setChecked(true);
			}
			else {
				for(int i = 0; i < cleaning_tool_idx.length(); i++) {
					int idx = cleaning_tool_idx.optInt(i);
					GroupCheckBox cb = (GroupCheckBox)mcbg_tool.getChildAt(idx);
					if(cb != null) {
						cb.setChecked(true);
					}
				}
			}

			if(gargletrainidx == null || gargletrainidx.length() == 0) {
				((GroupCheckBox)mcbg_gargle.getChildAt(0)).setChecked(true);
			}
			else {
				for(int i = 0; i < gargletrainidx.length(); i++) {
					int idx = gargletrainidx.optInt(i);
					GroupCheckBox cb = (GroupCheckBox)mcbg_gargle.getChildAt(idx);
					if(cb != null) {
						cb.setChecked(true);
					}
				}
			}

			if(brushtrainidx == null || brushtrainidx.length() == 0) {
				((GroupCheckBox)mcbg_brushteeth.getChildAt(0)).setChecked(true);
			}
			else {
				for(int i = 0; i < brushtrainidx.length(); i++) {
					int idx = brushtrainidx.optInt(i);
					GroupCheckBox cb = (GroupCheckBox)mcbg_brushteeth.getChildAt(idx);
					if(cb != null) {
						cb.setChecked(true);
					}
				}
			}

			segmentSelectItem(rg_gargle,gargleresultidx);
			segmentSelectItem(rg_brushteeth,brushresultidx);
		}

		private void onCheckBoxStatusChanged(){
			// Keeps the cleaning tool and the two training options mutually exclusive. For
			// example, with gargle checked and tool unchecked, the tool box is hidden while both
			// training boxes stay visible, and checking the tool instead hides both training
			// boxes.
			boolean isChecktool=cb_mouse_tool.isChecked();
			mouse_tool.setVisibility(isChecktool?View.VISIBLE:View.GONE);

			boolean isCheckgargle=cb_train_gargle.isChecked();
			train_gargle.setVisibility(isCheckgargle?View.VISIBLE:View.GONE);

			boolean isCheckbrushteeth=cb_train_brushteeth.isChecked();
			train_brushteeth.setVisibility(isCheckbrushteeth?View.VISIBLE:View.GONE);

			cb_mouse_tool.setVisibility((!isCheckgargle&&!isCheckbrushteeth)?View.VISIBLE:View.GONE);
			cb_train_gargle.setVisibility(isChecktool?View.GONE:View.VISIBLE);
			cb_train_brushteeth.setVisibility(isChecktool?View.GONE:View.VISIBLE);
		}

		@Override
		public void updateRelationShip() {
			super.updateRelationShip();
			if(!mEventEditable) {
				// Read-only mode stops the section boxes from toggling and disables the groups
				// inside each panel.
				cb_mouse_tool.setClickable(false);
				cb_train_gargle.setClickable(false);
				cb_train_brushteeth.setClickable(false);
				mcbg_tool.setEnabled(false);
				mcbg_gargle.setEnabled(false);
				rg_gargle.setEnabled(false);
				mcbg_brushteeth.setEnabled(false);
				rg_brushteeth.setEnabled(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			if(isRecordTime) {
				eventInfo._time = dateTime;
			}
			else {
				eventInfo._time = EventBaseFragment.generateCalendarByEventDate(dateTime);
			}

			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				event.put("showtime", isRecordTime);

				// Each section writes its details only when its box is checked, and an unchecked
				// section writes just a 0 flag. The index arrays are rebuilt from the currently
				// checked children and also replace the parsed fields, with each child's text
				// stored alongside its index.
				if(cb_mouse_tool.isChecked()) {
					event.put("cleaningtool",1);
					cleaning_tool_idx=new JSONArray();
					JSONArray cleaningtoolresult=new JSONArray();
					for (CheckBox checkBox : mcbg_tool.getCheckedList()) {
						int idx=mcbg_tool.indexOfChild(checkBox);
						cleaning_tool_idx.put(idx);
						cleaningtoolresult.put(checkBox.getText());
					}
					event.put("cleaningtoolidx",cleaning_tool_idx);
					event.put("cleaningtoolresult",cleaningtoolresult);
				}else{
					event.put("cleaningtool",0);
				}

				if(cb_train_gargle.isChecked()) {
					event.put("gargle",1);
					event.put("gargleresultidx",gargleresultidx);
					gargletrainidx=new JSONArray();
					JSONArray gargletrainresult=new JSONArray();
					for (CheckBox checkBox : mcbg_gargle.getCheckedList()) {
						int idx=mcbg_gargle.indexOfChild(checkBox);
						gargletrainidx.put(idx);
						gargletrainresult.put(checkBox.getText());
					}
					event.put("gargletrainidx",gargletrainidx);
					event.put("gargleresult",gargletrainresult);
				}else{
					event.put("gargle",0);
				}

				if(cb_train_brushteeth.isChecked()) {
					event.put("brushteeth",1);
					event.put("brushresultidx",brushresultidx);
					brushtrainidx=new JSONArray();
					JSONArray brushtrainresult=new JSONArray();
					for (CheckBox checkBox : mcbg_brushteeth.getCheckedList()) {
						int idx=mcbg_brushteeth.indexOfChild(checkBox);
						brushtrainidx.put(idx);
						brushtrainresult.put(checkBox.getText());
					}
					event.put("brushtrainidx",brushtrainidx);
					event.put("brushresult",brushtrainresult);
				}else{
					event.put("brushteeth",0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}
	}

	public class WashhandUIData extends CleanUIData {
		/**
		 * Uses the same encoding as the brushing form: a 1 or 0 section flag, a list of checked
		 * child positions, and a segment position.
		 */
		int train = 0;
		JSONArray trainidx = null;
		int trainresultidx = 0;
		CheckBox cb_train_doself;
		LinearLayout train_doself;
		MultCheckBoxiGroup mcbg_doself;
		RadioGroup rg_doself;

		WashhandUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			if (eventInfo == null) {
				return ;
			}

			train = Network.parseIntValue(eventInfo._event, "train", 0);
			trainidx = Network.parseJSONArrayValue(eventInfo._event, "trainidx");
			trainresultidx = Network.parseIntValue(eventInfo._event, "trainresultidx", 0);
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);

			cb_train_doself=view.findViewById(R.id.cb_train_doself);
			train_doself=view.findViewById(R.id.train_doself);
			mcbg_doself=train_doself.findViewById(R.id.mcbg_train_state);
			rg_doself=train_doself.findViewById(R.id.segmentState);

			cb_train_doself.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only toggles the panel. This form has no other section to keep exclusive
					// with it.
					if(isChecked){
						train_doself.setVisibility(View.VISIBLE);
					}else{
						train_doself.setVisibility(View.GONE);
					}
				}
			});

			rg_doself.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(mReseting)
						return;

					// Ignored during a reset, so the stored position set by flush is not echoed
					// back.
					trainresultidx=getSegmentCheckedIdIndex(group,checkedId);
				}
			});
		}

		@Override
		public void flush() {
			super.flush();

			if(train==0){
				cb_train_doself.setChecked(false);
				train_doself.setVisibility(View.GONE);
			}else{
				cb_train_doself.setChecked(true);
				train_doself.setVisibility(View.VISIBLE);
			}

			// A missing or empty list checks the first child. Otherwise the stored positions are
			// checked, and any with no child are skipped.
			if(trainidx == null || trainidx.length() == 0) {
				((GroupCheckBox)mcbg_doself.getChildAt(0)).setChecked(true);
			}
			else {
				for(int i = 0; i < trainidx.length(); i++) {
					int idx = trainidx.optInt(i);
					GroupCheckBox cb = (GroupCheckBox)mcbg_doself.getChildAt(idx);
					if(cb != null) {
						cb.setChecked(true);
					}
				}
			}

			segmentSelectItem(rg_doself,trainresultidx);
		}

		@Override
		public void updateRelationShip() {
			super.updateRelationShip();
			if(!mEventEditable) {
				cb_train_doself.setClickable(false);
				mcbg_doself.setEnabled(false);
				rg_doself.setEnabled(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			if(isRecordTime) {
				eventInfo._time = dateTime;
			}
			else {
				eventInfo._time = EventBaseFragment.generateCalendarByEventDate(dateTime);
			}

			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				event.put("showtime", isRecordTime);

				// Stores only the checked positions and the result index, with no item text,
				// unlike the brushing form.
				if(cb_train_doself.isChecked()) {
					event.put("train",1);
					event.put("trainresultidx",trainresultidx);
					trainidx=new JSONArray();
					for (CheckBox checkBox : mcbg_doself.getCheckedList()) {
						int idx=mcbg_doself.indexOfChild(checkBox);
						trainidx.put(idx);
					}
					event.put("trainidx",trainidx);
				}else{
					event.put("train",0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}
	}

	/**
	 * Adds a free-text note to the hand-washing training form, which it inherits unchanged.
	 */
	public class WashFaceUIData extends WashhandUIData {
		/**
		 * The note's text lives in textContent. parse fills it directly, which is why
		 * initDataFromInformation does nothing.
		 */
		public EventModelBaseTemplate.Unit_EditText noteEditText = new EventModelBaseTemplate.Unit_EditText() {
			@Override
			public void modifyText(String text) {
				// Edits reported during a reset are dropped, so flush filling the field does not
				// overwrite textContent.
				if(WashFaceUIData.this.mReseting)
					return;
				this.textContent = text;
			}

			@Override
			public void initDataFromInformation(EventInformation eventInfo) {

			}
		};
		public TextView mDoubleTapTip;

		public WashFaceUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			if (eventInfo == null) {
				return ;
			}

			// A record without a note leaves textContent null.
			String note = Network.parseStringValue(eventInfo._event, "note", null);
			noteEditText.textContent = note;
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);
			noteEditText.initWidget(view, R.id.note);
			applyTextViewInScrollViewStyle(noteEditText.editText);

			mDoubleTapTip = view.findViewById(R.id.doubleTapTip);
		}

		@Override
		public void flush() {
			super.flush();
			noteEditText.flush();
		}

		@Override
		public void updateRelationShip() {
			// The tip is hidden only in editable mode. In read-only mode the note field is made
			// read-only after the base relationship runs.
			if(mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				super.updateRelationShip();
			}
			else {
				super.updateRelationShip();
				applyEditTextReadOnly(noteEditText.editText, mBabyId);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			super.writeTo(eventInfo);
			try {
				// This relies on super.writeTo having just set _event to a new JSONObject. An
				// empty or null note adds no "note" key.
				if(!TextUtils.isEmpty(noteEditText.textContent))
					eventInfo._event.put("note", noteEditText.textContent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void unInitWidget() {
			// Releases only the note field's widget binding.
			noteEditText.unInitWidget();
		}
	}
}
