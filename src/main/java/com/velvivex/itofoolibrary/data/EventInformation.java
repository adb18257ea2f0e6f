package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * One child event as the client keeps it. Events from the server have a positive _eventId and
 * state Remote; an event made on this device gets a negative local id when it is stored and
 * stays Local until the server confirms it (Posting while it is being sent).
 */
public class EventInformation implements Cloneable, Parcelable
{
	public enum EventState
	{
		Remote(0),
		Local(1),
		Posting(2);
		
		private final int mValue;
		
		EventState(int value)
		{
			mValue = value;
		}
		
		public int intValue()
		{
			return mValue;
		}
		
		public static EventState valueOf(int value)
		{
			for(EventState state : values())
			{
				if(state.mValue == value)
					return state;
			}
			return Remote;
		}
	}
	
	public int _eventId;
	public int _type;
	public GregorianCalendar _time;
	public JSONObject _event;
	public JSONObject _baby;
	public JSONObject _obj;
	/** Local files still to upload: "photo" (array or one path), "video", "file", "filename". */
	public JSONObject _attachments;
	public int _userId;
	public String _username;
	public int _communityId;
	public boolean _shared;
	public int _tag;
	public EventState _state = EventState.Remote;
	public int _errorCode;
	public GregorianCalendar _createTime;
	public GregorianCalendar _modifyTime;
	public String _uuid;
	
	public EventInformation()
	{
	}
	
	/** Editors get the event in their arguments (putParcelable); this is the inverse of writeToParcel. */
	protected EventInformation(Parcel in)
	{
		_eventId = in.readInt();
		_type = in.readInt();
		_time = readCalendar(in);
		_event = readJSON(in);
		_baby = readJSON(in);
		_obj = readJSON(in);
		_attachments = readJSON(in);
		_userId = in.readInt();
		_username = in.readString();
		_communityId = in.readInt();
		_shared = in.readInt() != 0;
		_tag = in.readInt();
		_state = EventState.valueOf(in.readInt());
		_errorCode = in.readInt();
		_createTime = readCalendar(in);
		_modifyTime = readCalendar(in);
		_uuid = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(_eventId);
		out.writeInt(_type);
		writeCalendar(out, _time);
		out.writeString(null != _event ? _event.toString() : null);
		out.writeString(null != _baby ? _baby.toString() : null);
		out.writeString(null != _obj ? _obj.toString() : null);
		out.writeString(null != _attachments ? _attachments.toString() : null);
		out.writeInt(_userId);
		out.writeString(_username);
		out.writeInt(_communityId);
		out.writeInt(_shared ? 1 : 0);
		out.writeInt(_tag);
		out.writeInt(_state.intValue());
		out.writeInt(_errorCode);
		writeCalendar(out, _createTime);
		writeCalendar(out, _modifyTime);
		out.writeString(_uuid);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static final Creator<EventInformation> CREATOR = new Creator<EventInformation>()
	{
		@Override
		public EventInformation createFromParcel(Parcel in)
		{
			return new EventInformation(in);
		}
		
		@Override
		public EventInformation[] newArray(int size)
		{
			return new EventInformation[size];
		}
	};
	
	private static void writeCalendar(Parcel out, GregorianCalendar time)
	{
		out.writeString(null != time ? time.getTimeZone().getID() : null);
		out.writeLong(null != time ? time.getTimeInMillis() : 0);
	}
	
	private static GregorianCalendar readCalendar(Parcel in)
	{
		String zone = in.readString();
		long millis = in.readLong();
		if(null == zone)
			return null;
		GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone(zone));
		time.setTimeInMillis(millis);
		return time;
	}
	
	private static JSONObject readJSON(Parcel in)
	{
		String json = in.readString();
		if(null == json)
			return null;
		try
		{
			return new JSONObject(json);
		}
		catch(JSONException e)
		{
			return null;
		}
	}
	
	/**
	 * Fills this event from a server entry:
	 * {"eventid", "type", "time", "shared", "userid", "username", "communityid", "tag",
	 *  "createtime", "modifytime", "uuid", "baby":{...}, "event":{"type", ...}}.
	 * A missing top-level type is taken from event.type.
	 */
	public void updateData(JSONObject entry)
	{
		if(null == entry)
			return;
		_event = Network.parseJSONObjectValue(entry, "event");
		_eventId = Network.parseIntValue(entry, "eventid", _eventId);
		int type = Network.parseIntValue(entry, "type", 0);
		if(type == 0 && null != _event)
			type = Network.parseIntValue(_event, "type", 0);
		if(type != 0)
			_type = type;
		GregorianCalendar time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(entry, "time"));
		if(null != time)
			_time = time;
		_shared = Network.parseBooleanExValue(entry, "shared", false);
		_userId = Network.parseIntValue(entry, "userid", _userId);
		_username = Network.parseStringValue(entry, "username", _username);
		_communityId = Network.parseIntValue(entry, "communityid", _communityId);
		_tag = Network.parseIntValue(entry, "tag", 0);
		_uuid = Network.parseStringValue(entry, "uuid", _uuid);
		_createTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(entry, "createtime"));
		_modifyTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(entry, "modifytime"));
		JSONObject baby = Network.parseJSONObjectValue(entry, "baby");
		if(null != baby)
			_baby = baby;
		_state = EventState.Remote;
		_errorCode = 0;
	}
	
	/**
	 * The entry this event is sent as; the inverse of updateData.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject entry = new JSONObject();
		try
		{
			if(_eventId > 0)
				entry.put("eventid", _eventId);
			entry.put("type", _type);
			if(null != _time)
				entry.put("time", BabyEvent.createJSONObject(_time));
			entry.put("shared", _shared ? 1 : 0);
			entry.put("tag", _tag);
			if(null != _uuid)
				entry.put("uuid", _uuid);
			if(null != _event)
				entry.put("event", _event);
			if(null != _obj)
				entry.put("obj", _obj);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return entry;
	}
	
	/**
	 * The day of the event, at 00:00:00.
	 */
	public GregorianCalendar getEventDate()
	{
		return (null != _time) ? BabyEvent.getIntDate(_time, true) : null;
	}
	
	public ArrayList<String> getAttachments()
	{
		ArrayList<String> paths = new ArrayList<String>();
		if(null != _attachments)
		{
			JSONArray photos = _attachments.optJSONArray("photo");
			if(null != photos)
			{
				for(int i = 0; i < photos.length(); i++)
				{
					String path = photos.optString(i, null);
					if(null != path)
						paths.add(path);
				}
			}
			else if(_attachments.has("photo"))
			{
				paths.add(_attachments.optString("photo"));
			}
		}
		return paths;
	}
	
	public void setAttachments(ArrayList<String> paths)
	{
		if(null == paths || paths.isEmpty())
		{
			_attachments = null;
			return;
		}
		_attachments = new JSONObject();
		try
		{
			_attachments.put("photo", new JSONArray(paths));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public Object clone()
	{
		EventInformation info;
		try
		{
			info = (EventInformation)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
		info._time = (null != _time) ? (GregorianCalendar)_time.clone() : null;
		info._createTime = (null != _createTime) ? (GregorianCalendar)_createTime.clone() : null;
		info._modifyTime = (null != _modifyTime) ? (GregorianCalendar)_modifyTime.clone() : null;
		info._event = copy(_event);
		info._baby = copy(_baby);
		info._obj = copy(_obj);
		info._attachments = copy(_attachments);
		return info;
	}
	
	private static JSONObject copy(JSONObject json)
	{
		if(null == json)
			return null;
		try
		{
			return new JSONObject(json.toString());
		}
		catch(JSONException e)
		{
			return null;
		}
	}
}
