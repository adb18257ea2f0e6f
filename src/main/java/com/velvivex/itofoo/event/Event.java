/*
 * Keeps one fixed table that maps each child event type to the Android resource ids of its icon,
 * colour and title. The private constructor builds the table once for the singleton sInstance, and
 * that singleton is itself the map. The static helpers all look types up through
 * getEventObjectByTypeNonNull, so a null or unlisted type falls back to the _xxEnd entry instead
 * of failing. A process-wide single-colour flag, read from preferences by loadSingleColorMode,
 * switches both the icon tint and the title colour to one shared colour. Titles also get an update
 * note when EventVersion reports the stored event as newer than this app.
 */
package com.velvivex.itofoo.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * How each child event type is shown: its icon, colour and title. Types of one group (attendance,
 * meals, care, health, authorizations, learning, notices, media) share an icon and a colour.
 * A type this app does not know is shown as _xxEnd ("update the app").
 */
public class Event extends HashMap<ItofooProtocol.BabyEvent, Event.EventObject>
{
	/**
	 * One immutable row of the table: all fields are final and set only by the constructor, so a
	 * row can be shared by every caller without copying.
	 */
	public static class EventObject
	{
		private final ItofooProtocol.BabyEvent mType;
		/**
		 * A drawable resource id, not a loaded drawable; getEventImageDrawable resolves it through
		 * ContextCompat on each call.
		 */
		private final int mIcon;
		/**
		 * A colour resource id, resolved with ContextCompat.getColor; it is ignored while
		 * isSingleColor is true.
		 */
		private final int mColor;
		/**
		 * A string resource id, resolved with context.getString in getAttributeDescriptionString.
		 */
		private final int mPrimaryTitle;

		public EventObject(ItofooProtocol.BabyEvent type, int icon, int color, int primaryTitle)
		{
			mType = type;
			mIcon = icon;
			mColor = color;
			mPrimaryTitle = primaryTitle;
		}

		public ItofooProtocol.BabyEvent getType()
		{
			return mType;
		}

		public int getIcon()
		{
			return mIcon;
		}

		public int getColor()
		{
			return mColor;
		}

		public int getPrimaryTitle()
		{
			return mPrimaryTitle;
		}
	}

	/** The setting that shows every event in one colour. */
	static final String KEY_SINGLE_COLOR = "event_single_color";

	/** Every event in one colour (the setting, as loadSingleColorMode last read it). */
	public static boolean isSingleColor;

	/**
	 * Created eagerly when the class loads, so the table is complete before any static helper
	 * reads it.
	 */
	public static final Event sInstance = new Event();

	/**
	 * Private, so sInstance is the only table; it is filled here and nothing in this class changes
	 * it afterwards.
	 */
	private Event()
	{
		// Each type appears exactly once, so no row overwrites another. A type added to BabyEvent
		// but not listed here gets the _xxEnd row, so a new type needs its own line. The _xxEnd
		// row must stay, because getEventObjectByTypeNonNull returns it as the fallback.
		final EventObject[] eos = {
				new EventObject(ItofooProtocol.BabyEvent.ARRIVAL, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_arrival),
				new EventObject(ItofooProtocol.BabyEvent.LEAVE, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_leave),
				new EventObject(ItofooProtocol.BabyEvent.ABSENCE, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_absence),
				new EventObject(ItofooProtocol.BabyEvent.ASK_FOR_LEAVE, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_ask_for_leave),
				new EventObject(ItofooProtocol.BabyEvent.ROLLCALL, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_rollcall),
				new EventObject(ItofooProtocol.BabyEvent.VEHICLE, R.drawable.protocol_event_attendance, R.color.protocol_event_color_attendance, R.string.protocol_event_vehicle),
				new EventObject(ItofooProtocol.BabyEvent.DRINKMILK, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_drinkmilk),
				new EventObject(ItofooProtocol.BabyEvent.BREAST, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_breast),
				new EventObject(ItofooProtocol.BabyEvent.DRINKWATER, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_drinkwater),
				new EventObject(ItofooProtocol.BabyEvent.BREAKFAST, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_breakfast),
				new EventObject(ItofooProtocol.BabyEvent.LUNCH, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_lunch),
				new EventObject(ItofooProtocol.BabyEvent.SUPPER, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_supper),
				new EventObject(ItofooProtocol.BabyEvent.SNACK, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_snack),
				new EventObject(ItofooProtocol.BabyEvent.SUBFOOD, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_subfood),
				new EventObject(ItofooProtocol.BabyEvent.EXTRAMEAL, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_extrameal),
				new EventObject(ItofooProtocol.BabyEvent.APPETITE, R.drawable.protocol_event_meal, R.color.protocol_event_color_meal, R.string.protocol_event_appetite),
				new EventObject(ItofooProtocol.BabyEvent.DIAPER, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_diaper),
				new EventObject(ItofooProtocol.BabyEvent.DEFECATE, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_defecate),
				new EventObject(ItofooProtocol.BabyEvent.DEFECATEV2, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_defecatev2),
				new EventObject(ItofooProtocol.BabyEvent.POTTYTRAINING, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_pottytraining),
				new EventObject(ItofooProtocol.BabyEvent.SLEEP, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_sleep),
				new EventObject(ItofooProtocol.BabyEvent.BATH, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_bath),
				new EventObject(ItofooProtocol.BabyEvent.CLEANNOSE, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_cleannose),
				new EventObject(ItofooProtocol.BabyEvent.CUTNAIL, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_cutnail),
				new EventObject(ItofooProtocol.BabyEvent.BRUSHTEETH, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_brushteeth),
				new EventObject(ItofooProtocol.BabyEvent.WASHHAND, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_washhand),
				new EventObject(ItofooProtocol.BabyEvent.WASHFACE, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_washface),
				new EventObject(ItofooProtocol.BabyEvent.CLEANHIP, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_cleanhip),
				new EventObject(ItofooProtocol.BabyEvent.CHANGEDRESSES, R.drawable.protocol_event_care, R.color.protocol_event_color_care, R.string.protocol_event_changedresses),
				new EventObject(ItofooProtocol.BabyEvent.TEMPERATURE, R.drawable.protocol_event_health, R.color.protocol_event_color_health, R.string.protocol_event_temperature),
				new EventObject(ItofooProtocol.BabyEvent.DRUG, R.drawable.protocol_event_health, R.color.protocol_event_color_health, R.string.protocol_event_drug),
				new EventObject(ItofooProtocol.BabyEvent.HEALTH, R.drawable.protocol_event_health, R.color.protocol_event_color_health, R.string.protocol_event_health),
				new EventObject(ItofooProtocol.BabyEvent.ACCIDENT, R.drawable.protocol_event_health, R.color.protocol_event_color_health, R.string.protocol_event_accident),
				new EventObject(ItofooProtocol.BabyEvent.NEWFOUND, R.drawable.protocol_event_health, R.color.protocol_event_color_health, R.string.protocol_event_newfound),
				new EventObject(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION, R.drawable.protocol_event_auth, R.color.protocol_event_color_auth, R.string.protocol_event_medicine_authorization),
				new EventObject(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2, R.drawable.protocol_event_auth, R.color.protocol_event_color_auth, R.string.protocol_event_medicine_authorization_v2),
				new EventObject(ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION, R.drawable.protocol_event_auth, R.color.protocol_event_color_auth, R.string.protocol_event_general_authorization),
				new EventObject(ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION, R.drawable.protocol_event_auth, R.color.protocol_event_color_auth, R.string.protocol_event_pickup_kids_authorization),
				new EventObject(ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND, R.drawable.protocol_event_auth, R.color.protocol_event_color_auth, R.string.protocol_event_pickup_kids_remind),
				new EventObject(ItofooProtocol.BabyEvent.ACTIVITY, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_activity),
				new EventObject(ItofooProtocol.BabyEvent.EMOTION, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_emotion),
				new EventObject(ItofooProtocol.BabyEvent.COURSE, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_course),
				new EventObject(ItofooProtocol.BabyEvent.LEARNINGZONE, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_learningzone),
				new EventObject(ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_individual_development),
				new EventObject(ItofooProtocol.BabyEvent.REPORT, R.drawable.protocol_event_learning, R.color.protocol_event_color_learning, R.string.protocol_event_report),
				new EventObject(ItofooProtocol.BabyEvent.REMARK, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_remark),
				new EventObject(ItofooProtocol.BabyEvent.NEEDS, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_needs),
				new EventObject(ItofooProtocol.BabyEvent.BROADCAST, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_broadcast),
				new EventObject(ItofooProtocol.BabyEvent.QUESTIONNAIRE, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_questionnaire),
				new EventObject(ItofooProtocol.BabyEvent.CHARGE, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_charge),
				new EventObject(ItofooProtocol.BabyEvent.REMINDER, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_reminder),
				new EventObject(ItofooProtocol.BabyEvent.EVENTS_SCHEDULED, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_events_scheduled),
				new EventObject(ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_parents_diary_sign),
				new EventObject(ItofooProtocol.BabyEvent.USERDEFINE, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_userdefine),
				new EventObject(ItofooProtocol.BabyEvent.OTHER, R.drawable.protocol_event_notice, R.color.protocol_event_color_notice, R.string.protocol_event_other),
				new EventObject(ItofooProtocol.BabyEvent.PHOTO, R.drawable.protocol_event_media, R.color.protocol_event_color_media, R.string.protocol_event_photo),
				new EventObject(ItofooProtocol.BabyEvent.VIDEO, R.drawable.protocol_event_media, R.color.protocol_event_color_media, R.string.protocol_event_video),
				new EventObject(ItofooProtocol.BabyEvent._xxEnd, R.drawable.protocol_event_unknown, R.color.protocol_event_color_unknown, R.string.protocol_event_xxend),
		};
		// Keys each row by its own type, so the map key and getType() always agree.
		for(EventObject eo : eos)
		{
			put(eo.getType(), eo);
		}
	}

	/**
	 * Copies the stored setting into the static flag. Until this is first called the flag keeps
	 * the Java default of false. A later change to the setting only takes effect after another
	 * call, because the drawing helpers read only the flag.
	 */
	public static void loadSingleColorMode()
	{
		isSingleColor = SPUtility.getBoolean(KEY_SINGLE_COLOR);
	}

	/**
	 * Never null: a null or unlisted type gets the _xxEnd object (unknown icon and the update
	 * title).
	 */
	public static EventObject getEventObjectByTypeNonNull(ItofooProtocol.BabyEvent type)
	{
		// A null type skips the lookup and goes straight to the fallback. For example, PHOTO
		// returns the media row, while null or a type missing from the table returns the _xxEnd
		// row.
		EventObject eo = (type != null) ? sInstance.get(type) : null;
		// Non-null only while the table holds an _xxEnd row, which the constructor always adds.
		return (eo != null) ? eo : sInstance.get(ItofooProtocol.BabyEvent._xxEnd);
	}

	/** The icon of the type; in single-colour mode tinted with the single colour. */
	public static Drawable getEventImageDrawable(Context context, ItofooProtocol.BabyEvent type)
	{
		// ContextCompat.getDrawable can return null, so the tint step below is guarded, and a null
		// drawable is returned to the caller as is.
		Drawable drawable = ContextCompat.getDrawable(context, getEventObjectByTypeNonNull(type).getIcon());
		if(drawable != null && isSingleColor)
		{
			// mutate() gives this drawable its own state, so the tint does not spread to other
			// drawables loaded from the same resource. wrap() lets DrawableCompat apply the tint
			// on older platform versions too.
			drawable = DrawableCompat.wrap(drawable.mutate());
			// Every type is tinted with the same colour resource, which hides the per-group colour
			// of the icon.
			DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.protocol_event_color_single));
		}
		return drawable;
	}

	/**
	 * The title of an event in its colour; an event stored by a newer app gets the update note.
	 */
	public static CharSequence getAttributeDescriptionString(Context context, ItofooProtocol.BabyEvent type,
			BabyInformation babyInfo, EventInformation info)
	{
		// Unknown and null types resolve here to the _xxEnd row, so its title is the one shown.
		EventObject eo = getEventObjectByTypeNonNull(type);
		String primaryTitle = context.getString(eo.getPrimaryTitle());
		SpannableStringBuilder builder = new SpannableStringBuilder(primaryTitle);
		// Only an event with its JSON attached (info._event) is checked; a null info never gets
		// the note.
		if(info != null && sInstance.isOldEventVersion(info._event))
		{
			// The note is appended after a space and stays outside the coloured span set below.
			builder.append(" ").append(context.getString(R.string.protocol_event_upgrade_app));
		}
		// Single-colour mode replaces the group colour of the title, matching the tint of the
		// icon.
		int color = isSingleColor ? R.color.protocol_event_color_single : eo.getColor();
		// The span covers only the title's characters. For example, a five-letter title followed
		// by " " and the note is coloured over 0..5, and the note keeps the view's default text
		// colour.
		builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), 0,
				primaryTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * True when the event was stored in a newer format than this app knows (see EventVersion).
	 */
	public boolean isOldEventVersion(JSONObject event)
	{
		// Reads no field of the table; it is an instance method only so callers reach it through
		// sInstance.
		return EventVersion.isNewerThanApp(event);
	}
}
