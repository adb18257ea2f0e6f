/*
 * Holds one child's record as the server sends it, with fields filled from JSON by updateBabyInfo
 * or copied from another instance by update. Dates are turned into GregorianCalendar values
 * through BabyEvent's parsers, and the birth date then drives the age text that
 * getAgeByTimeNoBracket builds and getTitle appends to the name. The static comparator orders
 * lists of children by name, then by id.
 */
package com.velvivex.itofoolibrary.data;

import java.text.Collator;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.res.Resources;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;

/**
 * One child of the community, as QUERYBABY returns it:
 * {"babyid", "name", "born", "expectedborn", "sex" ("girl"/"boy"), "photo", "height", "weight",
 *  "head", "measuredtime", "heightmeasuredtime", "weightmeasuredtime", "headmeasuredtime",
 *  "primaryguardian", "primaryrelation", "relation", "communityid", "communityname",
 *  "departmentid", "departmentname", "address", "link", "permission", "forbidden", "applications"}.
 */
public class BabyInformation
{
	/** Children by name in the locale's order, then by id, so that equal names keep one order. */
	public static final Comparator<BabyInformation> _comparatorBabies = new Comparator<BabyInformation>()
	{
		@Override
		public int compare(BabyInformation lhs, BabyInformation rhs)
		{
			// The default locale's collator is taken on every comparison. PRIMARY strength makes
			// names that differ only in case or accents compare equal, so the id decides their
			// order.
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			int ret = collator.compare(lhs._name, rhs._name);
			if(0 != ret)
				return ret;
			return lhs._babyid - rhs._babyid;
		}
	};
	
	public int _babyid;
	public String _name;
	public GregorianCalendar _born;
	public GregorianCalendar _expectedborn;
	public String _sex;
	public String _photo;
	public double _height;
	public double _weight;
	public double _head;
	public GregorianCalendar _measuredTime;
	public GregorianCalendar _heightMeasuredDate;
	public GregorianCalendar _weightMeasuredDate;
	public GregorianCalendar _headMeasuredDate;
	public String _primaryGuardian;
	public String _primaryRelation;
	public String _relation;
	public int _communityId;
	public String _communityName;
	public int _departmentId;
	public String _departmentName;
	public String _address;
	public JSONObject _link;
	public JSONObject _permission;
	public JSONObject _forbidden;
	public JSONArray _applications;
	
	public BabyInformation()
	{
	}
	
	public BabyInformation(int babyId)
	{
		_babyid = babyId;
	}
	
	/**
	 * A birth date: the date part of a date written by BabyEvent.createJSONObject.
	 */
	public static GregorianCalendar parseDateValue(Object value)
	{
		GregorianCalendar date = BabyEvent.parseDateTimeValue(value);
		// A value that does not parse gives null, and that null is returned as it is rather than
		// passed to getIntDate.
		return (null != date) ? BabyEvent.getIntDate(date, true) : null;
	}
	
	public boolean isGirl()
	{
		return "girl".equalsIgnoreCase(_sex);
	}
	
	/**
	 * The relation of the user to this child; the primary guardian's own relation when the user
	 * is the primary guardian.
	 */
	public String getRelation()
	{
		// The user is matched to the primary guardian by name, ignoring case, against the name
		// Network currently holds.
		if(null != _primaryGuardian && _primaryGuardian.equalsIgnoreCase(Network.getInstance().getUserName()))
			return _primaryRelation;
		return _relation;
	}
	
	public void updateBabyInfo(JSONObject json)
	{
		if(null == json)
			return;
		// Each scalar passes its current value as the fallback, so a partial JSON object updates
		// only the keys it carries.
		_babyid = Network.parseIntValue(json, "babyid", _babyid);
		_name = Network.parseStringValue(json, "name", _name);
		// A missing or unparseable birth date keeps the old one, because the age text needs _born.
		// The expected birth date, by contrast, is always overwritten, even with null.
		GregorianCalendar born = parseDateValue(Network.parseJSONObjectValue(json, "born"));
		if(null != born)
			_born = born;
		_expectedborn = parseDateValue(Network.parseJSONObjectValue(json, "expectedborn"));
		// "girl" is the fallback only while no sex has been set yet; after that the current value
		// is kept.
		_sex = Network.parseStringValue(json, "sex", (null != _sex) ? _sex : "girl");
		_photo = Network.parseStringValue(json, "photo", _photo);
		_height = Network.parseDoubleValue(json, "height", _height);
		_weight = Network.parseDoubleValue(json, "weight", _weight);
		_head = Network.parseDoubleValue(json, "head", _head);
		// The measurement times and the JSON members below take whatever the parse returns, so
		// they do not keep earlier values the way the strings and numbers do.
		_measuredTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "measuredtime"));
		_heightMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "heightmeasuredtime"));
		_weightMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "weightmeasuredtime"));
		_headMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "headmeasuredtime"));
		_primaryGuardian = Network.parseStringValue(json, "primaryguardian", _primaryGuardian);
		_primaryRelation = Network.parseStringValue(json, "primaryrelation", _primaryRelation);
		_relation = Network.parseStringValue(json, "relation", _relation);
		_communityId = Network.parseIntValue(json, "communityid", _communityId);
		_communityName = Network.parseStringValue(json, "communityname", _communityName);
		_departmentId = Network.parseIntValue(json, "departmentid", _departmentId);
		_departmentName = Network.parseStringValue(json, "departmentname", _departmentName);
		_address = Network.parseStringValue(json, "address", _address);
		_link = Network.parseJSONObjectValue(json, "link");
		_permission = Network.parseJSONObjectValue(json, "permission");
		_forbidden = Network.parseJSONObjectValue(json, "forbidden");
		_applications = Network.parseJSONArrayValue(json, "applications");
	}
	
	/**
	 * Takes every value of another copy of this child.
	 */
	public void update(BabyInformation baby)
	{
		// _babyid is not copied. The calendars and JSON objects are assigned by reference, so both
		// instances share and see changes to the same objects.
		_name = baby._name;
		_born = baby._born;
		_expectedborn = baby._expectedborn;
		_sex = baby._sex;
		_photo = baby._photo;
		_height = baby._height;
		_weight = baby._weight;
		_head = baby._head;
		_measuredTime = baby._measuredTime;
		_heightMeasuredDate = baby._heightMeasuredDate;
		_weightMeasuredDate = baby._weightMeasuredDate;
		_headMeasuredDate = baby._headMeasuredDate;
		_primaryGuardian = baby._primaryGuardian;
		_primaryRelation = baby._primaryRelation;
		_relation = baby._relation;
		_communityId = baby._communityId;
		_communityName = baby._communityName;
		_departmentId = baby._departmentId;
		_departmentName = baby._departmentName;
		_address = baby._address;
		_link = baby._link;
		_permission = baby._permission;
		_forbidden = baby._forbidden;
		_applications = baby._applications;
	}
	
	/**
	 * The age at the given time: years and months, or months and days under one year.
	 */
	public String getAgeByTimeNoBracket(Resources resources, GregorianCalendar time)
	{
		if(null == _born || null == time)
			return "";
		// This is a whole-month difference first, corrected below when the day of the month has
		// not yet been reached.
		int months = (time.get(Calendar.YEAR) - _born.get(Calendar.YEAR)) * 12
				+ time.get(Calendar.MONTH) - _born.get(Calendar.MONTH);
		int days = time.get(Calendar.DAY_OF_MONTH) - _born.get(Calendar.DAY_OF_MONTH);
		// For example, born on Jan 20 and asked about Mar 5 of a leap year: months is 2 and days
		// is -15. Then months becomes 1 and days becomes 5 + (29 - 20) = 14. Born on Jan 31 gives
		// 29 - 31, which is clamped to 0, so days is 5.
		if(days < 0)
		{
			months--;
			GregorianCalendar previous = (GregorianCalendar)time.clone();
			previous.add(Calendar.MONTH, -1);
			days = time.get(Calendar.DAY_OF_MONTH) + Math.max(0, previous.getActualMaximum(Calendar.DAY_OF_MONTH) - _born.get(Calendar.DAY_OF_MONTH));
		}
		// A time before the birth date gives no age.
		if(months < 0)
			return "";
		// Fourteen months is passed as 1 and 2; under a year, the months and days are passed
		// instead.
		if(months >= 12)
			return resources.getString(R.string.data_age_year_month, months / 12, months % 12);
		return resources.getString(R.string.data_age_month_day, months, days);
	}
	
	/**
	 * The name with today's age in brackets.
	 */
	public String getTitle(Context context)
	{
		String name = (null != _name) ? _name : "";
		// The age is taken at the current time in the default time zone.
		String age = getAgeByTimeNoBracket(context.getResources(), new GregorianCalendar());
		// The brackets are added only when there is an age, so a missing birth date shows the bare
		// name.
		return age.isEmpty() ? name : name + "(" + age + ")";
	}
}
