/*
 * Builds and refreshes one row of an event list. createCellView either inflates a new row or
 * reuses a recycled one through its ViewHolderCell. It then fills the icon, the title and a detail
 * line, and the detail line is built in stages: a time range that depends on the event type,
 * optional blanking, daily totals when the list shows a single day, reply, confirmation or
 * authorization status labels, a shared marker, and a final clear for old event versions. After
 * that it picks a thumbnail and a video duration, sets the tag strip and the template icon, and
 * hands the visibility of the photo, save button and progress bar to the holder according to the
 * event's _state. Later stages read the text that earlier stages wrote into the detail view, so
 * the order of the stages decides what the row shows.
 */
package com.velvivex.toddlercare.children;

import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.event.AbsenceFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyEventListCell 
{
	/**
	 * Callback for a click on a row's tag strip. createCellView passes it to the row's click
	 * listener, and a null callback turns the click into a no-op.
	 */
	public static interface IEventTag
	{
		public void onClickEventTag(View v);
	}
	
	/**
	 * The date part comes from Utility.getStanderDateFormatString, which takes no Context, while
	 * the time part uses the device's locale time format. The result is an empty string when
	 * either argument is null.
	 */
	public static String getStanderDateTimeFormatString(Context context, GregorianCalendar calendar) {
		if(context != null && calendar != null) {
			String date = Utility.getStanderDateFormatString(calendar);
			String time = DateFormat.getTimeFormat(context).format(calendar.getTime());
			return date + " " + time;
		}else {
			return "";
		}
	}
	
	/**
	 * Formats only the date, using the device's short locale date format, and returns an empty
	 * string when either argument is null.
	 */
	public static String getStanderDateFormatString(Context context, GregorianCalendar calendar) {
		if(context != null && calendar != null) {
			return DateFormat.getDateFormat(context).format(calendar.getTime());
		}else {
			return "";
		}
	}
	
	/**
	 * Formats only the time, following the device's 12- or 24-hour setting. It returns an empty
	 * string when either argument is null, which keeps the SLEEP and BREAST ranges from throwing
	 * on a missing time.
	 */
	public static String getStanderTimeFormatString(Context context, GregorianCalendar calendar) {
		if(context != null && calendar != null) {
			return DateFormat.getTimeFormat(context).format(calendar.getTime());
		}else {
			return "";
		}
	}
	
	/**
	 * Uses the medium date format, which includes the year. Callers use it for the end of a range
	 * whose year differs from the start, where month and day alone would be ambiguous.
	 */
	public static String getDurationDateTimeFormatString(Context context, GregorianCalendar calendar) {
		if(context != null && calendar != null) {
			String date = DateFormat.getMediumDateFormat(context).format(calendar.getTime());
			String time = DateFormat.getTimeFormat(context).format(calendar.getTime());
			return date + " " + time;
		}else
			return "";
	}
	
	/**
	 * Binds one event to a row and returns the row view. A null convertView inflates a new row.
	 * showDate true shows the full date and time and skips the daily totals and the background
	 * selection. With showDate false, coverList is scanned for the totals of DRINKMILK, BREAST,
	 * DEFECATEV2 and DIAPER rows, so it must be non-null for those types. eie._type must map to an
	 * ItofooProtocol.BabyEvent through valueOf.
	 */
	public static View createCellView(View convertView, final Activity act,
			BabyInformation babyInfo, EventInformation eie, boolean showDate,
			IEventTag et, ArrayList<EventInformation> coverList) {

		ViewHolderCell vh;
		// A new row caches its child views in a holder stored as the view's tag, so a recycled row
		// skips findViewById. A recycled convertView must therefore have been built by this
		// method, or the cast from getTag fails.
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(
					R.layout.babyeventlist_item_cell, null);
			vh = new ViewHolderCell();
			vh.backgroundLayer = (LinearLayout) convertView
					.findViewById(R.id.backgroundLayer);
			vh.image = (ImageView) convertView.findViewById(R.id.image);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.detail = (TextView) convertView.findViewById(R.id.detail);
			vh.videoDuration = (TextView) convertView
					.findViewById(R.id.video_duration);
			vh.framePhoto = (FrameLayout) convertView
					.findViewById(R.id.framePhoto);
			vh.photo = (RoundCornerImageView) convertView
					.findViewById(R.id.photo);
			vh.localSave = (ImageView) convertView.findViewById(R.id.localSave);
			vh.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			vh.tagLayer = (LinearLayout) convertView.findViewById(R.id.tagLayer);
			vh.v_data_babyId = convertView.findViewById(R.id.data_babyid);
			vh.v_data_event_info = convertView.findViewById(R.id.data_event_info);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderCell) convertView.getTag();
		}

		vh.image.setImageDrawable(Event.getEventImageDrawable(act, ItofooProtocol.BabyEvent.valueOf(eie._type)));
		vh.title.setText(Event.getAttributeDescriptionString(act, ItofooProtocol.BabyEvent.valueOf(eie._type), babyInfo, eie));
		if(showDate) {
			vh.detail.setText(getStanderDateTimeFormatString(act, eie._time));
		}else {
			vh.detail.setText(getStanderTimeFormatString(act, eie._time));
		}
		// A recycled row may still show the previous event's photo, save button or progress bar,
		// so these are hidden first. updateEventState at the end decides what becomes visible
		// again.
		vh.framePhoto.setVisibility(View.GONE);
		vh.photo.setVisibility(View.GONE);
		vh.localSave.setVisibility(View.GONE);
		vh.progressBar.setVisibility(View.GONE);
		// These tags record which baby and event the row currently shows.
		// ViewHolderCell.onTemplateChanged reads the event back from here.
		vh.v_data_babyId.setTag(babyInfo);
		vh.v_data_event_info.setTag(eie);

		// For SLEEP, the detail line becomes start~end followed by the duration in parentheses.
		// The duration string comes from SleepFragment, and the time1 and time2 values are read
		// from the event JSON.
		if (eie._type == ItofooProtocol.BabyEvent.SLEEP.getEvent()) {
			if (eie._event != null) {
				GregorianCalendar time1 = BabyEvent
						.parseDateTimeValue(Network
								.parseJSONObjectValue(eie._event, "time1"));
				GregorianCalendar time2 =BabyEvent
						.parseDateTimeValue(Network
								.parseJSONObjectValue(eie._event, "time2"));
				String timeStart = getStanderTimeFormatString(act, time1);
				String timeEnd = getStanderTimeFormatString(act, time2);
				String text = timeStart + "~" + timeEnd;
				String sleepDuration = SleepFragment.formatSleepDurationBetween(act, time1, time2);
				text += "(" + sleepDuration + ")";
				vh.detail.setText(text);
			}
		} else if (eie._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
			if (eie._event != null) {
				GregorianCalendar time1 = BabyEvent
						.parseDateTimeValue(Network
								.parseJSONObjectValue(eie._event, "time1"));
				GregorianCalendar time2 =BabyEvent
						.parseDateTimeValue(Network
								.parseJSONObjectValue(eie._event, "time2"));
				int version = Network.parseIntValue(eie._event,	"version", 1);
				boolean isWholeDate = Network.parseBooleanExValue(eie._event,
						"wholeday", false);
				// Older versions show dates only. Each date drops its year when it falls in the
				// current year, so a leave running into the next year reads MM/dd~yyyy/MM/dd.
				if (version < EventVersion.EV_ASK_FOR_LEAVE_V2) {
					GregorianCalendar today = new GregorianCalendar();
					boolean sameYear1 = time1.get(YEAR) == today.get(YEAR);
					boolean sameYear2 = time2.get(YEAR) == today.get(YEAR);
				
					String text = "";
					if(sameYear1){
						text += formatMonthDay(act, time1);
					}else{
						text += formatYearMonthDay(act, time1);
					}
					text += "~";
					if(sameYear2){
						text += formatMonthDay(act, time2);
					}else{
						text += formatYearMonthDay(act, time2);
					}
					vh.detail.setText(text);
				} else {
					// Newer versions compare the end's year with the start's year, not with today.
					// A whole-day leave that starts and ends on the same day shows a single MM/dd.
					// Otherwise each end is shown with the time, and a change of year switches the
					// end to the locale medium date and time.
					GregorianCalendar[] timeArray = new GregorianCalendar[] { time1, time2 };
					
					String text;
					if (isWholeDate) {
						text = formatMonthDay(act, time1);
						
						if(!CalendarUtility.isSameDay(timeArray[0], timeArray[1])) {
							text += "~";
							if(timeArray[0].get(YEAR) == timeArray[1].get(YEAR)) {
								text += formatMonthDay(act, timeArray[1]);
							}else {
								text += DateFormat.getMediumDateFormat(act).format(timeArray[1].getTime());
							}
						}
					} else {
						text = formatMonthDayTime(act, time1);
						
						text += "~";
						if(timeArray[0].get(YEAR) == timeArray[1].get(YEAR)) {
							text += formatMonthDayTime(act, timeArray[1]);
						}else {
							text += getDurationDateTimeFormatString(act, timeArray[1]);
						}
					}
					vh.detail.setText(text);
				}
			}
		} else if(eie._type == ItofooProtocol.BabyEvent.ABSENCE.getEvent()){
			if(eie._event != null){
				String text = "";
				// ABSENCE reads its range from the "time" value. Both times[0] and times[1] are
				// used without checks, so the parsed array must hold two calendars.
				GregorianCalendar[] times = AbsenceFragment.parseTimeArray2(eie._event, "time");
				text += formatMonthDayTime(act, times[0]) + "~";
				if(times[0].get(YEAR) == times[1].get(YEAR)){
					text += formatMonthDayTime(act, times[1]);
				}else{
					text += getDurationDateTimeFormatString(act, times[1]);
				}
				vh.detail.setText(text);
			}
		} else if(eie._type == ItofooProtocol.BabyEvent.BREAST.getEvent()){
			if(eie._event != null){
				// The event time is cloned and the start is derived from the clone. Adding to
				// eie._time directly would shift the stored event time every time the row is
				// rebound.
				GregorianCalendar time = (GregorianCalendar) eie._time.clone();
				JSONObject duration = Network.parseJSONObjectValue(eie._event, "duration");
				if(duration != null){
					long durationValue = 0;
					// Only one side's seconds are used: "left" when present, otherwise "right".
					// For an event at 10:30 with left = 900, the range reads 10:15~10:30.
					if(duration.has("left")){
						durationValue = Network.parseLongValue(duration, "left", 0);
					}else if(duration.has("right")){
						durationValue = Network.parseLongValue(duration, "right", 0);
					}
					GregorianCalendar leftTime = (GregorianCalendar) time.clone();
					leftTime.add(SECOND, (int) (-durationValue));
					String text = "";
					text += getStanderTimeFormatString(act, leftTime) +"~";
					text += getStanderTimeFormatString(act, time);
					vh.detail.setText(text);
				}
			}
		} else if(eie._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
			// A broadcast shows a date range only when it has a parseable "endtime". Otherwise the
			// default time set earlier stays.
			if(eie._event != null && eie._event.has("endtime")) {
				GregorianCalendar endTime = BabyEvent.parseDateTimeValue(
						Network.parseJSONObjectValue(eie._event, "endtime"));
				if(endTime != null) {
					String text = "";
					GregorianCalendar[] timeArray = new GregorianCalendar[] { eie._time, endTime };
					text += formatMonthDay(act, timeArray[0]) + "~";
					if(timeArray[0].get(YEAR) == timeArray[1].get(YEAR)) {
						text += formatMonthDay(act, timeArray[1]);
					}else {
						text += formatYearMonthDay(act, timeArray[1]);
					}
					vh.detail.setText(text);
				}
			}
		} else if(eie._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
			if(eie._event != null) {
				// The questionnaire's end comes from the parsed survey model. A survey that fails
				// to parse, or that has no end time, keeps the default text.
				Survey survey = Survey.parse(eie._event);
				if(survey != null && survey.qModel.endTime != null){
					String text = "";
					GregorianCalendar[] timeArray = new GregorianCalendar[] { 
							eie._time, survey.qModel.endTime };
					text += formatMonthDay(act, timeArray[0]) + "~";
					if(timeArray[0].get(YEAR) == timeArray[1].get(YEAR)) {
						text += formatMonthDay(act, timeArray[1]);
					}else {
						text += formatYearMonthDay(act, timeArray[1]);
					}
					vh.detail.setText(text);
				}
			}
		} else if(eie._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
			// A charge shows a date range only when both times exist and parse. The year is added
			// to the end only when it differs from the start's year.
			if(eie._event != null && eie._event.has("time1") && eie._event.has("time2")) {
				GregorianCalendar time1 = BabyEvent.parseDateTimeValue(Network
						.parseJSONObjectValue(eie._event, "time1"));
				GregorianCalendar time2 = BabyEvent.parseDateTimeValue(Network
						.parseJSONObjectValue(eie._event, "time2"));
				if(time1 != null && time2 != null) {
					String text = "";
					GregorianCalendar[] timeArray = new GregorianCalendar[] { time1, time2 };
					text += formatMonthDay(act, timeArray[0]) + "~";
					if(timeArray[0].get(YEAR) == timeArray[1].get(YEAR)) {
						text += formatMonthDay(act, timeArray[1]);
					}else {
						text += formatYearMonthDay(act, timeArray[1]);
					}
					vh.detail.setText(text);
				}
			}
			
			// This check runs even when the range above was skipped, so the label can follow the
			// default time text. The span starts at text.length() + 1, past the space, so only the
			// appended label is colored.
			if (eie._event != null && Network.parseIntValue(eie._event,	"stateindex", 0) == 2) {
				int finishViewColor = Color.rgb(0x52, 0xbd, 0xcd);
				String text = vh.detail.getText().toString();
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
				spanBuilder.append(text);
				spanBuilder.append(" ")
						.append(convertView.getContext().getString(R.string.event_charge_pay_finish));
				spanBuilder.setSpan(new ForegroundColorSpan(finishViewColor),
						text.length() + 1, spanBuilder.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				vh.detail.setText(spanBuilder);
			}
			
		} else if(eie._type == ItofooProtocol.BabyEvent.REMINDER.getEvent()) {
			// Reminders and the three authorization types start from an empty detail line. The
			// status labels added later then stand alone.
			vh.detail.setText(null);
		} else if(eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()
				|| eie._type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent()
				|| eie._type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()) {
			vh.detail.setText(null);
		}
	
        // For these types, an explicit "showtime" of false blanks the detail line, and this
        // includes the sleep range built above. When the key is absent the text is kept.
        if(eie._type == ItofooProtocol.BabyEvent.BATH.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.CLEANNOSE.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.CUTNAIL.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.BRUSHTEETH.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.WASHHAND.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.WASHFACE.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.CLEANHIP.getEvent() || 
        		eie._type == ItofooProtocol.BabyEvent.DEFECATEV2.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.POTTYTRAINING.getEvent() ||
        		eie._type == ItofooProtocol.BabyEvent.SLEEP.getEvent()) {
        	if (eie._event != null && eie._event.has("showtime")) {
        		boolean isShowtime = Network.parseBooleanExValue(eie._event, "showtime", false);
        		if (!isShowtime) {
        			vh.detail.setText("");
        		}
        	}
        }
		
		// daily totals are appended to the first event of each kind in the list
		if(!showDate) {
			// The milk volume is summed from "vol" over every coverList entry of the same type.
			// Only the row whose event is the first such entry, compared by reference, shows the
			// total. For volumes 120 and 90 it shows 210. Each matching entry must have a non-null
			// _event.
			if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.DRINKMILK) {
				EventInformation head = null;
				int totalMilk = 0;
				for(EventInformation tmpEie:coverList){
					if(tmpEie._type != eie._type)
						continue;
					if(head == null) {
						head = tmpEie;
					}
					totalMilk += tmpEie._event.optInt("vol");
				}
				if(eie == head) {
					String text = vh.detail.getText().toString();
					String milkTotal = String.format(convertView.getResources().getString(R.string.event_statistic_milk), totalMilk);
					StringBuilder spanBuilder = new StringBuilder();
					spanBuilder.append(text)
							.append(" ")
							.append(milkTotal);
					vh.detail.setText(spanBuilder.toString());
				}
			}else if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.BREAST) {
				EventInformation head = null;
				int totalDuration = 0;
				// This flag stays true only when every session with a duration is shorter than 60
				// seconds. In that case a fixed "less than one minute" string replaces the number.
				boolean isAllLessOneMinute = true;
				for(EventInformation tmpEie:coverList){
					if(tmpEie._type != eie._type)
						continue;
					if(head == null) {
						head = tmpEie;
					}
					JSONObject duration = tmpEie._event.optJSONObject("duration");
					if(duration == null)
						continue;
					// Each session's left and right seconds are summed and truncated to whole
					// minutes before being added. Sessions of 90 s and 150 s therefore give 1 + 2
					// = 3 minutes, not 4. An entry without "duration" adds nothing, but it can
					// still be the head row.
					int tmpDuration = duration.optInt("left") + duration.optInt("right");
					if(tmpDuration >= 60) {
						isAllLessOneMinute = false;
					}
					totalDuration += tmpDuration/(60);
				}
				if(eie == head) {
					Resources res = convertView.getResources();
					String text = vh.detail.getText().toString();
					String durationHour = res.getString(R.string.event_nurse_hour);
					String durationMin = res.getString(R.string.event_nurse_min);
					String durationString = "";
					if(isAllLessOneMinute){
						durationString = res.getString(R.string.event_nurse_less_then_one_minute);
					}else{
						// Minutes are split into hours and minutes, so 135 gives 2 hours and 15
						// minutes. The hour part appears only when it is above zero. The minute
						// part is appended whenever xMin is at least zero, so 120 gives 2 hours
						// followed by 0 minutes.
						long xHour = totalDuration / 60;
			            long xMin = totalDuration % 60;
			            if (xHour > 0)
			                durationString = String.format("%d", xHour) + durationHour;
			            if (xMin >= 0)
			                durationString += String.format("%d", xMin) + durationMin;
					}
					String breastTotal = String.format(res.getString(R.string.event_statistic_breast), durationString);
					StringBuilder spanBuilder = new StringBuilder();
					spanBuilder.append(text)
							.append(" ")
							.append(breastTotal);
					vh.detail.setText(spanBuilder.toString());
				}
			}else if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.DEFECATEV2) {
				// Both DEFECATE and DEFECATEV2 entries are counted, but the head is the first
				// DEFECATEV2 entry. Older-format records are therefore included in the count shown
				// on the first V2 row.
				EventInformation head = null;
				int totalDefecate = 0;
				for(EventInformation tmpEie:coverList){
					if(tmpEie._type != ItofooProtocol.BabyEvent.DEFECATE.getEvent()
							&& tmpEie._type != ItofooProtocol.BabyEvent.DEFECATEV2.getEvent())
						continue;
					if(head == null && tmpEie._type == ItofooProtocol.BabyEvent.DEFECATEV2.getEvent()) {
						head = tmpEie;
					}
					totalDefecate++;
				}
				if(eie == head) {
					String text = vh.detail.getText().toString();
					String defecateTotal = String.format(convertView.getResources().getString(R.string.event_statistic_defecate), totalDefecate);
					StringBuilder spanBuilder = new StringBuilder();
					spanBuilder.append(text)
							.append(" ")
							.append(defecateTotal);
					vh.detail.setText(spanBuilder.toString());
				}
			}else if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.DIAPER){
				// Every diaper entry adds to totalDiaper. Those with a non-zero "onlycheck" also
				// add to totalCheckDiaper, and both counts are passed to the format string.
				EventInformation head = null;
				int totalDiaper = 0;
				int totalCheckDiaper = 0;
				for(EventInformation tmpEie:coverList){
					if(tmpEie._type != eie._type)
						continue;
					if(head == null)
						head = tmpEie;
					int onlyCheck = Network.parseIntValue(tmpEie._event, "onlycheck", 0);
					if(onlyCheck != 0)
						totalCheckDiaper++;
					totalDiaper++;
				}
				if(eie == head){
					String text = vh.detail.getText().toString();
					String diaperTotal = String.format(convertView.getResources().getString(R.string.event_statistic_diaper), totalDiaper, totalCheckDiaper);
					StringBuilder spanBuilder = new StringBuilder();
					spanBuilder.append(text)
							.append(" ")
							.append(diaperTotal);
					vh.detail.setText(spanBuilder.toString());
				}
			}
		}
		
		// The colored reply label needs both keys, "needreply" true and a non-empty
		// "replyrelation". Any of these missing leaves the text unchanged.
		if(eie._type == ItofooProtocol.BabyEvent.NEEDS.getEvent()
				|| eie._type == ItofooProtocol.BabyEvent.REPORT.getEvent()
				|| eie._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
			
			if(eie._event != null && eie._event.has("needreply") && eie._event.has("replyrelation")) {
				boolean needreply = Network.parseBooleanExValue(eie._event, "needreply", false);
				String replyrelation = Network.parseStringValue(eie._event,	"replyrelation", null);
				if (needreply && !TextUtils.isEmpty(replyrelation)) {
					int finishViewColor = Color.rgb(0x52, 0xbd, 0xcd);
					String text = vh.detail.getText().toString();
					SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
					spanBuilder.append(text);
					spanBuilder.append(" ")
							.append(convertView.getContext().getString(R.string.event_need_replied));
					spanBuilder.setSpan(new ForegroundColorSpan(finishViewColor),
							text.length() + 1, spanBuilder.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					vh.detail.setText(spanBuilder);
				}
			}
			
		}else if(EventOperation.isGuardianAuthType(eie._type)
				&& eie._event != null) {
			// An event counts as cancelled only when "canceled" is an object that holds an "id".
			JSONObject canceled = eie._event.optJSONObject("canceled");
			boolean isCancelled = canceled != null && canceled.has("id");

			// A confirmer on an event that is not cancelled appends a colored label.
			// MEDICINE_AUTHORIZATION_V2 gets the need-confirm text. ASK_FOR_LEAVE gets the edited
			// text when a "modifier" exists and the replied text otherwise. Every other
			// guardian-auth type gets the replied text.
			if (eie._event.has("confirmer") && !isCancelled) {
				int finishViewColor = Color.rgb(0x52, 0xbd, 0xcd);
				String text = vh.detail.getText().toString();
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
				spanBuilder.append(text);
				if(eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
					spanBuilder.append(" ")
							.append(convertView.getContext().getString(R.string.event_need_confirm));
				} else if(eie._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
					if(eie._event.has("modifier")){
						spanBuilder.append(" ")
							.append(convertView.getContext().getString(R.string.event_state_edit));
					}else{
						spanBuilder.append(" ")
							.append(convertView.getContext().getString(R.string.event_need_replied));
					}
				} else {
					spanBuilder.append(" ")
							.append(convertView.getContext().getString(R.string.event_need_replied));
				}
				spanBuilder.setSpan(new ForegroundColorSpan(finishViewColor),
						text.length() + 1, spanBuilder.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				vh.detail.setText(spanBuilder);
				
				// Only the two medicine authorization types go on to compute a finished or
				// unfinished status. That label is appended after the confirmer label already in
				// spanBuilder.
				if(eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()
						|| eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()){
					
					// count teacher tasks and guardian instructions, and how many of them are done
					JSONArray explain = eie._event.optJSONArray("explain");
	                int task = 0;
	                int teacher = 0;
	                int welcomes = 0;
	                int finished = 0;
	                int edited = 0;
	                if (explain != null && explain.length() > 0) {
		                for (int j = 0; j < explain.length(); j++) {
		                    JSONObject explainItem = explain.optJSONObject(j);
		                    if (explainItem == null)
		                        continue;
		                    // An item is normalized to feedParent = 1 when it is teacher-added or
		                    // has no instructions. Otherwise it is 0 and counts as a task, meaning
		                    // one with instructions that was not added by a teacher.
		                    int feedParent = explainItem.optInt("teacheradded");
		                    JSONArray instruction = explainItem.optJSONArray("instruction");
		                    if (feedParent != 0 || 
		                    		instruction == null || instruction.length() == 0)
		                    	feedParent = 1;
		                    else 
		                    	feedParent = 0;
		                    if (feedParent == 0)
		                    	task++;
		                    
		                    int currentRequirement = 0;
		                    int currentFinished = 0;
		                    // Every instruction counts as a requirement. It counts as finished
		                    // when "nofeed" is true or a "signer" exists, so a null item counts as
		                    // a requirement that is never finished.
		                    if (instruction != null && instruction.length() > 0) {
			                    for (int i = 0;	i < instruction.length(); i++) {
			                    	currentRequirement++;
			                        JSONObject instructionItem = instruction.optJSONObject(i);
			                        if (instructionItem == null)
			                            continue;
			                        if (Network.parseBooleanExValue(instructionItem, "nofeed", false)
			                                || instructionItem.has("signer")) {
			                        	currentFinished++;
			                        }
			                    }
		                    }
		                    
		                    // A feedParent item with no instructions adds to welcomes. One with
		                    // instructions adds to edited, and also to finished when all of its
		                    // instructions are done. A task adds to teacher only when all of its
		                    // instructions are done.
		                    if (feedParent != 0) {
		                    	if (currentRequirement == 0)
		                            welcomes ++;
		                        else {
		                        	edited++;
		                            if (currentRequirement == currentFinished)
		                            	finished++;
		                        }
		                    } else {
		                        if (currentRequirement == currentFinished)
		                        	teacher++;
		                    }
		                }
	                }
	                // The baseline is whether the current time is after the calendar that
	                // BabyEvent.getIntDate derives from the event time. With only tasks, the
	                // result is task == teacher and the baseline is ignored. With only feedParent
	                // items, it needs the baseline, no welcomes, and all edited items done. With
	                // both kinds, it fails if any task is undone, and otherwise also needs the
	                // edited items done when there are any. With neither kind, it is true. For
	                // example, task = 2, teacher = 2, edited = 0 and welcomes = 0 gives true.
	                boolean allFinished = (new GregorianCalendar()).after(BabyEvent.getIntDate(eie._time, false));
	                if (task > 0 && (edited + welcomes == 0)) {
	                	allFinished = (task == teacher);
	                } else if (task == 0 && (edited + welcomes > 0)) {
	                	allFinished = allFinished && (edited != 0 && welcomes == 0 && edited == finished);
	                } else if (task > 0 && (welcomes + edited > 0)) {
	                	if (task <= teacher) {
	                		if (edited > 0)
	                			allFinished = allFinished && (edited == finished);
	                	} else {
	                		allFinished = false;
	                	}
	                } else {
	                	allFinished = true;
	                }
	                
	                int authStatusTextColor;
	                int authStatusTextStringID;
	                if(allFinished) {
	                	authStatusTextColor = convertView.getContext().getResources().getColor(R.color.black);
	                	authStatusTextStringID = R.string.event_medicine_authorization_finish;
	                }else {
	                	authStatusTextColor = convertView.getContext().getResources().getColor(R.color.event_color_medicine_auth);
	                	authStatusTextStringID = R.string.event_medicine_authorization_unfinish;
	                }
	                // The detail view already holds the spanBuilder content, so text now ends
	                // where the status label will begin. This keeps the second span off the
	                // confirmer label.
	                text = vh.detail.getText().toString();
					spanBuilder.append(" ")
							.append(convertView.getContext().getString(authStatusTextStringID));
					spanBuilder.setSpan(new ForegroundColorSpan(authStatusTextColor),
							text.length() + 1, spanBuilder.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					vh.detail.setText(spanBuilder);
				}
			} else if (isCancelled) {
				if(eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()
						|| eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()
						|| eie._type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()) {
					vh.detail.setText(R.string.event_medicine_canceled_status);
				}else if(eie._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
					String text = vh.detail.getText().toString() + " "
							+ convertView.getContext().getString(R.string.event_state_cancel);
					vh.detail.setText(text);
				}
			}
		}
		
		// Backgrounds are chosen only for single-day lists. When showDate is true the row keeps
		// whatever background it already had. Event.isSingleColor swaps each type-specific
		// drawable for one shared drawable.
		if(!showDate) {
			if (eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()){
				if(!Event.isSingleColor)
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_medicine_auth);
				else
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
			} else if (eie._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()){
				if(!Event.isSingleColor)
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_medicine_auth);
				else
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
			} else if (eie._type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()) {
				if(!Event.isSingleColor)
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_pickup_kids_auth);
				else
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
			}else if (eie._type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent()) {
				if(!Event.isSingleColor)
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_general_auth);
				else
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
			}else if (eie._type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
				if(!Event.isSingleColor)
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_ask_leave);
				else
					vh.backgroundLayer
						.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
			}else if(eie._type == ItofooProtocol.BabyEvent.REMINDER.getEvent()){
				if(!Event.isSingleColor){
					vh.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_reminder);
				}else{
					vh.backgroundLayer.setBackgroundResource(R.drawable.event_list_item_bg_single_color);
				}
			} else {
				vh.backgroundLayer
						.setBackgroundResource(R.drawable.listitem_background);
			}
		}
		
		// The shared-by-guardian label is appended after every status label. It is added only when
		// the event is flagged shared and EventOperation.canShowShared allows it.
		if(eie._shared && EventOperation.canShowShared(eie)) {
			int finishViewColor = Color.rgb(0x52, 0xbd, 0xcd);
			String text = vh.detail.getText().toString();
			SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
			spanBuilder.append(text);
			spanBuilder.append(" ")
					.append(convertView.getContext().getString(R.string.event_shared_by_guardian));
			spanBuilder.setSpan(new ForegroundColorSpan(finishViewColor),
					text.length() + 1, spanBuilder.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			vh.detail.setText(spanBuilder);
		}

		// An old event version clears the detail line, and this overrides every text stage above.
		if(Event.sInstance.isOldEventVersion(eie._event)){
			vh.detail.setText(null);
		}
		
		// This flag is collected from the media branches below. updateEventState uses it to decide
		// whether the photo frame is shown.
		boolean hasImage = false;

		// PHOTO and VIDEO first load the first string of the "photo" array through the network
		// path. Without that array they fall back to local attachments. A PHOTO uses its first
		// attachment path, and a VIDEO uses the attachments' "photo" string.
		if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.PHOTO
				|| ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.VIDEO){
			JSONArray photoArray = Network.parseJSONArrayValue(eie._event,
					"photo");
			String photo = null;
			if (photoArray != null && photoArray.length() > 0) {
				try {
					photo = photoArray.getString(0);
				} catch (JSONException e) {
					// On a JSONException, photo stays null, so no image is loaded and hasImage
					// stays false.
					e.printStackTrace();
				}
				if(photo != null) {
					hasImage = true;
					BabyUtility.displayPhotoImage(photo, vh.photo);
				}
			}else if(eie._attachments != null){
				if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.PHOTO) {
					ArrayList<String> attachments = eie.getAttachments();
					if(attachments != null && !attachments.isEmpty()) {
						hasImage = true;
						String thumbPath = attachments.get(0);
						BabyUtility.displayPhotoFile(thumbPath, vh.photo);
					}
				}else {
					photo = eie._attachments.optString("photo");
					if(!TextUtils.isEmpty(photo)){
						hasImage = true;
						BabyUtility.displayPhotoFile(photo, vh.photo);
					}
				}
			}
		}
		
		// show the first media found; only online media marks the cell as having an image
		if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.ACTIVITY){
			JSONArray activities = Network.parseJSONArrayValue(eie._event,
					"activities");
			String displayItem = null;
			boolean isOnline = false;
			if (activities != null && activities.length() > 0) {
				// Activities and their media are scanned in order, and the scan stops at the first
				// usable entry. Within one media object a "mediaurl" key takes precedence over
				// "medialocalpath". An object whose chosen key holds an empty value is skipped.
				for(int i=0; i<activities.length(); i++) {
					JSONObject activity = activities.optJSONObject(i);
					if(activity != null) {
						JSONArray media = activity.optJSONArray("media");
						if(media != null && media.length() > 0) {
							for(int j=0; j<media.length(); j++) {
								JSONObject mediaOne = media.optJSONObject(j);
								if(mediaOne != null) {
									if(mediaOne.has("mediaurl")) {
										String url = mediaOne.optString("mediaurl");
										if(!TextUtils.isEmpty(url)) {
											displayItem = url;
											isOnline = true;
										}
									}else if(mediaOne.has("medialocalpath")) {
										String url = mediaOne.optString("medialocalpath");
										if(!TextUtils.isEmpty(url)) {
											displayItem = url;
											isOnline = false;
										}
									}
								}
								if(displayItem != null)
									break;
							}
						}
					}
					if(displayItem != null)
						break;
				}
				if(displayItem != null) {
					if(isOnline) {
						hasImage = true;
						BabyUtility.displayPhotoImage(displayItem, vh.photo);
					}else {
						BabyUtility.displayPhotoFile(displayItem, vh.photo);
					}
				}
			}
		}else if(ItofooProtocol.BabyEvent.valueOf(eie._type) ==
				ItofooProtocol.BabyEvent.COURSE
				|| ItofooProtocol.BabyEvent.valueOf(eie._type) ==
				ItofooProtocol.BabyEvent.LEARNINGZONE){
			// COURSE and LEARNINGZONE use the same first-media scan, but read their list from
			// "items" instead of "activities".
			JSONArray activities = Network.parseJSONArrayValue(eie._event,
					"items");
			String displayItem = null;
			boolean isOnline = false;
			if (activities != null && activities.length() > 0) {
				for(int i=0; i<activities.length(); i++) {
					JSONObject activity = activities.optJSONObject(i);
					if(activity != null) {
						JSONArray media = activity.optJSONArray("media");
						if(media != null && media.length() > 0) {
							for(int j=0; j<media.length(); j++) {
								JSONObject mediaOne = media.optJSONObject(j);
								if(mediaOne != null) {
									if(mediaOne.has("mediaurl")) {
										String url = mediaOne.optString("mediaurl");
										if(!TextUtils.isEmpty(url)) {
											displayItem = url;
											isOnline = true;
										}
									}else if(mediaOne.has("medialocalpath")) {
										String url = mediaOne.optString("medialocalpath");
										if(!TextUtils.isEmpty(url)) {
											displayItem = url;
											isOnline = false;
										}
									}
								}
								if(displayItem != null)
									break;
							}
						}
					}
					if(displayItem != null)
						break;
				}
				
				if(displayItem != null) {
					if(isOnline) {
						hasImage = true;
						BabyUtility.displayPhotoImage(displayItem, vh.photo);
					}else {
						BabyUtility.displayPhotoFile(displayItem, vh.photo);
					}
				}
			}
		}
		
		// A null value hides the duration label. A VIDEO always gets a number, defaulting to 0, so
		// it shows 00:00 when "duration" is missing.
		Integer videoDuration = null;
		if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.VIDEO){
			videoDuration = Network.parseIntValue(eie._event, "duration", 0);
		}
		
		// A REPORT uses only its first attachment. An image loads "src". A video loads "thumb" and
		// also supplies the duration shown on the row.
		if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.REPORT){
			JSONArray attachments = Network.parseJSONArrayValue(eie._event, "attachments");
			if(attachments != null && attachments.length() > 0){
				JSONObject attachment = attachments.optJSONObject(0);
				Mime mime = Media.getMimeTypeByMediaObject(attachment);
				if(Media.isMimeImage(mime)){
					Media.displayToWebImageView(attachment.optString("src"), vh.photo);
					hasImage = true;
				}else if(Media.isMimeVideo(mime)){
					Media.displayToWebImageView(attachment.optString("thumb"), vh.photo);
					videoDuration = attachment.optInt("duration");
					hasImage = true;
				}
			}
		}
		
		if (videoDuration != null) {
			vh.videoDuration.setVisibility(View.VISIBLE);
			// Seconds are shown as minutes:seconds, so 125 shows 02:05. The minutes field only
			// pads to two digits, so 6000 s shows 100:00.
			vh.videoDuration.setText(String.format("%02d:%02d", videoDuration / 60, videoDuration % 60));
		} else
			vh.videoDuration.setVisibility(View.GONE);
		
		// The tag strip is shown only when the event's _tag equals -2.
		vh.tagLayer.setVisibility(eie._tag == -2 ? View.VISIBLE : View.GONE);
		
		// A new listener is set on every binding, which replaces the one left by the row's
		// previous event.
		vh.tagLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(et != null)
					et.onClickEventTag(v);
			}
		});
		
		// A user-defined event shows its template's icon in place of the type icon. When the
		// template is not cached yet, a query is started, and the icon appears on a later binding
		// or through onTemplateChanged.
		if(ItofooProtocol.BabyEvent.valueOf(eie._type) == ItofooProtocol.BabyEvent.USERDEFINE) {
			final String templateName = eie._event.optString("template");
			String eventTemplate = EventTemplate.sInstance.getTemplateByName(templateName);
			if(TextUtils.isEmpty(eventTemplate)) {
				EventTemplate.sInstance.startQuery(templateName);
			}else {
				vh.displayTemplateIcon(eventTemplate);
			}
		}

		// This call runs last because it needs hasImage from every media branch above.
		vh.updateEventState(babyInfo, eie, hasImage);
	
		return convertView;
	}
	
	/**
	 * Fixed 24-hour month/day pattern, formatted in the default locale. The context argument is
	 * not used, and a new SimpleDateFormat is created on each call.
	 */
	public static String formatMonthDayTime(Context context,GregorianCalendar calendar){
		return new SimpleDateFormat("MM/dd HH:mm").format(calendar.getTime());
	}
	
	/**
	 * Fixed year/month/day pattern, used for range ends that fall in a different year. The context
	 * argument is not used.
	 */
	public static String formatYearMonthDay(Context context, GregorianCalendar calendar){
		return new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
	}
	
	/**
	 * Fixed month/day pattern without the year. The context argument is not used.
	 */
	public static String formatMonthDay(Context context, GregorianCalendar calendar){
		return new SimpleDateFormat("MM/dd").format(calendar.getTime());
	}
	
	/**
	 * Caches one row's child views so a recycled row can be rebound without lookups. As a template
	 * delegate, it can update the icon once a queried template arrives.
	 */
	public final static class ViewHolderCell implements EventTemplate.ITemplateDelegate{
		LinearLayout backgroundLayer;
		ImageView image;
		TextView title;
		TextView detail;
		TextView videoDuration;
		FrameLayout framePhoto;
		RoundCornerImageView photo;
		ImageView  localSave;
		ProgressBar progressBar;
		LinearLayout tagLayer;
		/**
		 * These two views carry only tags: the bound BabyInformation and EventInformation.
		 * onTemplateChanged reads the event from v_data_event_info.
		 */
		View v_data_babyId;
		View v_data_event_info;

		/**
		 * Sets the photo frame, photo, save button and progress bar from the event's _state. In
		 * Normal the photo is shown only with an image. In Local the frame shows a save button. In
		 * Posting a progress bar appears over the optional photo. Any other state keeps the hidden
		 * state set at the start of createCellView.
		 */
		void updateEventState(final BabyInformation babyInfo, final EventInformation eventInfo, boolean hasImage) {
			switch (eventInfo._state) {
			case Normal:
			{
				if(hasImage) {
					framePhoto.setVisibility(View.VISIBLE);
					photo.setVisibility(View.VISIBLE);
				}else {
					framePhoto.setVisibility(View.GONE);
					photo.setVisibility(View.GONE);
				}
				localSave.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			}
			case Local:
				framePhoto.setVisibility(View.VISIBLE);
				photo.setVisibility(View.GONE);
				localSave.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				// The listener captures this binding's baby and event. A click shows a toast and
				// passes the event to BabyEvent.checkAndSubmitEvent under the baby's id.
				localSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(BaseApplication.sharedApplication(), R.string.send_failture_local_save_resend_tips, Toast.LENGTH_SHORT).show();
						BabyEvent.sInstance.checkAndSubmitEvent(babyInfo._babyid, eventInfo);
					}
				});
				break;
			case Posting:
				framePhoto.setVisibility(View.VISIBLE);
				photo.setVisibility((hasImage ? View.VISIBLE : View.GONE));
				localSave.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Resets the photo to an empty URL with placeholder and broken-image drawables. It leaves
		 * the photo INVISIBLE rather than GONE, so the layout keeps its space.
		 */
		void onRecycle() {
			photo.setImageURL("", R.drawable.photos, R.drawable.photos_broken);
			photo.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Parses the template JSON and loads its "icon", after passing it through
		 * BabyUtility.formatPhotoUrl, into the type icon view. A template with no icon or an empty
		 * one leaves the current icon unchanged.
		 */
		void displayTemplateIcon(String eventTemplate) {
			JSONObject template = Network.parseJSONObject(eventTemplate);
			if(template != null && template.has("icon")) {
				String icon = template.optString("icon");
				if(!TextUtils.isEmpty(icon)) {
					ImageUtility.getPhotoCacheImageLoader(image.getContext())
							.displayImage(BabyUtility.formatPhotoUrl(icon), image);
				}
			}
		}
		
		/**
		 * Reads the event the row currently shows from its tag. It shows the icon only when that
		 * event is still user-defined and its template name matches, ignoring case, so a recycled
		 * row never gets another event's icon.
		 */
		@Override
		public void onTemplateChanged(String name) {
			Object obj = v_data_event_info.getTag();
			if(obj != null && obj instanceof EventInformation) {
				EventInformation eie = (EventInformation)obj;
				if(eie._type == ItofooProtocol.BabyEvent.USERDEFINE.getEvent()) {
					String templateName = eie._event.optString("template");
					if(name.equalsIgnoreCase(templateName)) {
						String eventTemplate = EventTemplate.sInstance.getTemplateByName(name);
						if(!TextUtils.isEmpty(eventTemplate)) {
							displayTemplateIcon(eventTemplate);
						}
					}
				}
			}
		}
	}
}
