/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Staff ("teacher") events and the staff's own tools. The events the app sends are kept in the
 * data's "teacherevents" as {"kind":"attendance|broadcast|poll|remark|health","event":{...}}, the
 * event being the app's JSON with its "id", "creator_id", "created_time" added; attendance photos
 * in "teacherattachments".
 * REST: /v1/teacher/event/list/; /v1/teacher/{kind}/add/, /{id}/ (GET, POST = edit, DELETE),
 * broadcast/{id}/?op=read (the caller's read receipt), poll/vote/; attendance/add/{operator}/
 * (scan clock-in: arrival, departure; outing: out, enter), attendance/{id}/attach/,
 * attendance/summary/ (counted from the kept attendance); health/list/{cid}/{identify}/ (a guest's
 * record gets the "user_id" of the guest: one per name and phone in a community);
 * /v1/qrcode/create/ (a PNG QR code of "value"); /qrcode/{kindergarten|exit}/{cid}/{code}/?verify=1
 * (the community's current codes are its "qrcodes"; another code of it is an old one, 410);
 * /v1/kindergarten/{k}/teachergoout/permission/ (the community's permit "teachergoout").
 * Dates are {"year","month","day","hour","minute","second"}, as the app writes them.
 */
public class TeacherEndpoints
{
	static final String[] KINDS = {"attendance", "broadcast", "poll", "remark", "health"};
	static final String[] LIST_KEYS = {"attendances", "broadcasts", "polls", "remarks", "health"};
	static final int ARRIVAL = 1;
	static final int LEAVE = 2;
	static final int ASK_FOR_LEAVE = 3;
	static final int ABSENCE = 4;
	static final int OUTING_LEAVE = 5;
	static final int OUTING_ENTER = 6;

	public static void register(Endpoints e)
	{
		e.rest("GET", "/v1/teacher/event/list/", TeacherEndpoints::list);
		e.rest("GET", "/v1/teacher/attendance/summary/", TeacherEndpoints::summary);
		e.rest("GET", "/v1/teacher/attendance/add/{operator}/", TeacherEndpoints::scan);
		e.rest("GET", "/v1/teacher/attendance/{id}/attach/", TeacherEndpoints::attachGet);
		e.rest("POST", "/v1/teacher/attendance/{id}/attach/", TeacherEndpoints::attachPost);
		e.rest("DELETE", "/v1/teacher/attendance/{id}/attach/", TeacherEndpoints::attachDelete);
		e.rest("POST", "/v1/teacher/poll/vote/", TeacherEndpoints::vote);
		e.rest("GET", "/v1/teacher/health/list/{cid}/{identify}/", TeacherEndpoints::healthList);
		for (String kind : KINDS)
		{
			e.rest("POST", "/v1/teacher/" + kind + "/add/", req -> add(req, kind));
			e.rest("GET", "/v1/teacher/" + kind + "/{id}/", req -> get(req, kind));
			e.rest("POST", "/v1/teacher/" + kind + "/{id}/", req -> edit(req, kind));
			e.rest("DELETE", "/v1/teacher/" + kind + "/{id}/", req -> delete(req, kind));
		}
		e.rest("GET", "/v1/qrcode/create/", TeacherEndpoints::qrcode);
		e.rest("GET", "/qrcode/{kind}/{cid}/{code}/", TeacherEndpoints::verifyQRCode);
		e.rest("GET", "/v1/kindergarten/{k}/teachergoout/permission/", TeacherEndpoints::goOutPermission);
	}

	/** A date's time in ms (this machine's zone); 0 for none. */
	static long millis(Object value)
	{
		if (!(value instanceof JSONObject) || !((JSONObject) value).has("year"))
		{
			return 0;
		}
		JSONObject d = (JSONObject) value;
		return new GregorianCalendar(d.optInt("year"), d.optInt("month") - 1, d.optInt("day"), d.optInt("hour"),
				d.optInt("minute"), d.optInt("second")).getTimeInMillis();
	}

	private static LocalDate day(long millis)
	{
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(millis);
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** The time an event is listed by: "time", else "created_time". */
	static long sortTime(JSONObject event)
	{
		long time = millis(event.opt("time"));
		return time != 0 ? time : millis(event.opt("created_time"));
	}

	private static JSONObject copy(JSONObject obj) throws Exception
	{
		return new JSONObject(obj.toString());
	}

	private static int communityOf(Request req)
	{
		int communityId = req.params.optInt("community_id", req.communityId);
		return communityId != 0 ? communityId : req.account.optInt("communityid");
	}

	private static JSONObject entry(Store store, String kind, int id)
	{
		JSONArray events = store.array("teacherevents");
		for (int i = 0; i < events.length(); i++)
		{
			JSONObject entry = events.optJSONObject(i);
			if (kind.equals(entry.optString("kind")) && entry.optJSONObject("event").optInt("id") == id)
			{
				return entry;
			}
		}
		return null;
	}

	private static boolean hasUser(JSONArray users, int userId)
	{
		for (int i = 0; users != null && i < users.length(); i++)
		{
			JSONObject user = users.optJSONObject(i);
			if (user != null && user.optInt("user_id") == userId)
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the event is about this staff member (theirs, or sent to them). */
	private static boolean concerns(String kind, JSONObject event, int userId)
	{
		switch (kind)
		{
			case "broadcast":
				return event.optInt("creator_id") == userId || hasUser(event.optJSONArray("receivers"), userId);
			case "poll":
				return event.optInt("creator_id") == userId || hasUser(event.optJSONArray("participants"), userId);
			case "health":
				return event.optInt("identify") == 0 && event.optInt("user_id") == userId;
			default:
				return event.optInt("user_id") == userId;
		}
	}

	/** The event as the caller sees it: a broadcast carries the caller's own "read_flag". */
	private static JSONObject view(Request req, String kind, JSONObject event) throws Exception
	{
		JSONObject seen = copy(event);
		if ("broadcast".equals(kind))
		{
			JSONArray receivers = event.optJSONArray("receivers");
			for (int i = 0; receivers != null && i < receivers.length(); i++)
			{
				JSONObject receiver = receivers.optJSONObject(i);
				if (receiver != null && receiver.optInt("user_id") == req.userId())
				{
					Store.put(seen, "read_flag", receiver.optInt("read_flag"));
				}
			}
		}
		return seen;
	}

	private static Set<Integer> ids(String text)
	{
		Set<Integer> ids = new HashSet<>();
		for (String id : (text == null ? "" : text).split(","))
		{
			if (!id.trim().isEmpty())
			{
				ids.add(Integer.parseInt(id.trim()));
			}
		}
		return ids;
	}

	static Reply list(Request req) throws Exception
	{
		long start = Long.parseLong(req.query.getOrDefault("start_time", "0")) * 1000;
		long end = Long.parseLong(req.query.getOrDefault("end_time", String.valueOf(Long.MAX_VALUE / 1000))) * 1000 + 999;
		int communityId = Integer.parseInt(req.query.getOrDefault("community_id", "0"));
		Set<Integer> users = ids(req.query.get("user_ids"));
		JSONObject body = new JSONObject();
		for (String key : LIST_KEYS)
		{
			Store.put(body, key, new JSONArray());
		}
		synchronized (req.store)
		{
			JSONArray events = req.store.array("teacherevents");
			for (int i = 0; i < events.length(); i++)
			{
				JSONObject entry = events.optJSONObject(i);
				String kind = entry.optString("kind");
				JSONObject event = entry.optJSONObject("event");
				long time = sortTime(event);
				if (time < start || time > end || (communityId != 0 && event.optInt("community_id") != communityId))
				{
					continue;
				}
				for (int userId : users)
				{
					if (concerns(kind, event, userId))
					{
						body.optJSONArray(LIST_KEYS[Arrays.asList(KINDS).indexOf(kind)]).put(view(req, kind, event));
						break;
					}
				}
			}
		}
		return Reply.json(200, body);
	}

	/**
	 * Keeps the uploaded files and writes their paths where the parts' names point ("$.attachments[0].url");
	 * an empty part (no photo picked) leaves its field empty.
	 */
	private static void saveUploads(Request req, JSONObject target) throws Exception
	{
		for (Request.Upload upload : req.uploads)
		{
			if (upload.name == null || !upload.name.startsWith("$."))
			{
				continue;
			}
			BabyEventEndpoints.putAt(target, upload.name, upload.bytes.length == 0 ? "" : req.store.saveFile(upload));
		}
	}

	/** Whether the user already has an attendance of this type on the day of time. */
	private static boolean hasAttendance(Store store, int userId, int type, long time)
	{
		JSONArray events = store.array("teacherevents");
		for (int i = 0; i < events.length(); i++)
		{
			JSONObject entry = events.optJSONObject(i);
			JSONObject event = entry.optJSONObject("event");
			if ("attendance".equals(entry.optString("kind")) && event.optInt("user_id") == userId && event.optInt("type") == type
					&& day(millis(event.opt("time"))).equals(day(time)))
			{
				return true;
			}
		}
		return false;
	}

	/** Keeps a new event (the caller is its creator); arrival and leave once a day each (409). */
	private static Reply keep(Request req, String kind, JSONObject event) throws Exception
	{
		synchronized (req.store)
		{
			int type = event.optInt("type");
			if ("attendance".equals(kind) && (type == ARRIVAL || type == LEAVE)
					&& hasAttendance(req.store, event.optInt("user_id"), type, millis(event.opt("time"))))
			{
				return Reply.json(409, new JSONObject());
			}
			saveUploads(req, event);
			if ("health".equals(kind) && event.optInt("identify") == 1)
			{
				Store.put(event, "user_id", guestId(req.store, communityOf(req), event));
			}
			Store.put(event, "id", req.store.nextId());
			Store.put(event, "creator_id", req.userId());
			Store.put(event, "community_id", communityOf(req));
			Store.put(event, "created_time", BabyEventEndpoints.now());
			JSONArray choices = event.optJSONArray("choices");
			for (int i = 0; "poll".equals(kind) && choices != null && i < choices.length(); i++)
			{
				Store.put(choices.optJSONObject(i), "id", req.store.nextId());
			}
			if ("poll".equals(kind))
			{
				Store.put(event, "votes", new JSONArray());
			}
			JSONArray receivers = event.optJSONArray("receivers");
			for (int i = 0; "broadcast".equals(kind) && receivers != null && i < receivers.length(); i++)
			{
				Store.put(receivers.optJSONObject(i), "read_flag", 0);
			}
			JSONObject entry = new JSONObject();
			Store.put(entry, "kind", kind);
			Store.put(entry, "event", event);
			req.store.array("teacherevents").put(entry);
			return Reply.json(200, view(req, kind, event));
		}
	}

	/** A guest's user id: that of the community's earlier record of the same name and phone, else a new one. */
	private static int guestId(Store store, int communityId, JSONObject record)
	{
		JSONArray events = store.array("teacherevents");
		for (int i = 0; i < events.length(); i++)
		{
			JSONObject event = events.optJSONObject(i).optJSONObject("event");
			if ("health".equals(events.optJSONObject(i).optString("kind")) && event.optInt("identify") == 1
					&& event.optInt("community_id") == communityId && event.optString("name").equals(record.optString("name"))
					&& tel(event).equals(tel(record)))
			{
				return event.optInt("user_id");
			}
		}
		return store.nextId();
	}

	private static String tel(JSONObject record)
	{
		JSONObject event = record.optJSONObject("event");
		return event == null ? "" : event.optString("tel");
	}

	static Reply add(Request req, String kind) throws Exception
	{
		JSONObject event = copy(req.params);
		event.remove("id");
		return keep(req, kind, event);
	}

	static Reply get(Request req, String kind) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject entry = entry(req.store, kind, req.pathVarInt("id"));
			return entry == null ? Reply.json(404, new JSONObject()) : Reply.json(200, view(req, kind, entry.optJSONObject("event")));
		}
	}

	/** An edit replaces what the app sends; ?op=read marks the caller's receipt of a broadcast. */
	static Reply edit(Request req, String kind) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject entry = entry(req.store, kind, req.pathVarInt("id"));
			if (entry == null)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONObject old = entry.optJSONObject("event");
			if ("read".equals(req.query.get("op")))
			{
				JSONArray receivers = old.optJSONArray("receivers");
				for (int i = 0; receivers != null && i < receivers.length(); i++)
				{
					if (receivers.optJSONObject(i).optInt("user_id") == req.userId())
					{
						Store.put(receivers.optJSONObject(i), "read_flag", 1);
						Store.put(receivers.optJSONObject(i), "read_time", BabyEventEndpoints.now());
					}
				}
				return Reply.json(200, view(req, kind, old));
			}
			JSONObject event = copy(req.params);
			for (String key : new String[] {"id", "creator_id", "created_time", "community_id", "votes", "receivers"})
			{
				if (old.has(key) && (!key.equals("receivers") || !event.has(key)))
				{
					Store.put(event, key, old.opt(key));
				}
			}
			event.remove("read_flag");
			saveUploads(req, event);
			Store.put(event, "modified_time", BabyEventEndpoints.now());
			Store.put(entry, "event", event);
			return Reply.json(200, view(req, kind, event));
		}
	}

	static Reply delete(Request req, String kind) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray events = req.store.array("teacherevents");
			JSONObject entry = entry(req.store, kind, req.pathVarInt("id"));
			for (int i = 0; i < events.length(); i++)
			{
				if (events.opt(i) == entry)
				{
					events.remove(i);
					return Reply.json(200, new JSONObject());
				}
			}
			return Reply.json(404, new JSONObject());
		}
	}

	/** The caller's vote replaces their earlier one: one entry per chosen choice. */
	static Reply vote(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject entry = entry(req.store, "poll", req.params.optInt("poll_id"));
			if (entry == null)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONObject poll = entry.optJSONObject("event");
			JSONArray votes = new JSONArray();
			JSONArray old = poll.optJSONArray("votes");
			for (int i = 0; old != null && i < old.length(); i++)
			{
				if (old.optJSONObject(i).optInt("user_id") != req.userId())
				{
					votes.put(old.optJSONObject(i));
				}
			}
			JSONArray choices = req.params.optJSONArray("choice_ids");
			for (int i = 0; choices != null && i < choices.length(); i++)
			{
				JSONObject vote = new JSONObject();
				Store.put(vote, "user_id", req.userId());
				Store.put(vote, "choice_id", choices.optInt(i));
				votes.put(vote);
			}
			Store.put(poll, "votes", votes);
			return Reply.json(200, view(req, "poll", poll));
		}
	}

	/** Scan clock-in (arrival, departure) and outing (out, enter) of the caller, now. */
	static Reply scan(Request req) throws Exception
	{
		int type;
		switch (req.pathVar("operator"))
		{
			case "arrival": type = ARRIVAL; break;
			case "departure": type = LEAVE; break;
			case "out": type = OUTING_LEAVE; break;
			case "enter": type = OUTING_ENTER; break;
			default: return Reply.json(404, new JSONObject());
		}
		JSONObject event = new JSONObject();
		Store.put(event, "type", type);
		Store.put(event, "user_id", req.userId());
		Store.put(event, "time", BabyEventEndpoints.now());
		Store.put(event, "resource", "qr");
		return keep(req, "attendance", event);
	}

	private static JSONObject attach(Store store, int recordId)
	{
		JSONArray attachments = store.array("teacherattachments");
		for (int i = 0; i < attachments.length(); i++)
		{
			if (attachments.optJSONObject(i).optInt("record_id") == recordId)
			{
				return attachments.optJSONObject(i);
			}
		}
		return null;
	}

	static Reply attachGet(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject attach = attach(req.store, req.pathVarInt("id"));
			return attach == null ? Reply.json(404, new JSONObject()) : Reply.json(200, attach);
		}
	}

	static Reply attachPost(Request req) throws Exception
	{
		synchronized (req.store)
		{
			int recordId = req.pathVarInt("id");
			JSONObject record = entry(req.store, "attendance", recordId);
			if (record == null)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONObject content = copy(req.params);
			saveUploads(req, content);
			JSONObject attach = attach(req.store, recordId);
			if (attach == null)
			{
				attach = new JSONObject();
				Store.put(attach, "record_id", recordId);
				req.store.array("teacherattachments").put(attach);
			}
			Store.put(attach, "user_id", record.optJSONObject("event").optInt("user_id"));
			Store.put(attach, "content", content);
			return Reply.json(200, attach);
		}
	}

	static Reply attachDelete(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray attachments = req.store.array("teacherattachments");
			JSONObject attach = attach(req.store, req.pathVarInt("id"));
			for (int i = 0; i < attachments.length(); i++)
			{
				if (attachments.opt(i) == attach)
				{
					attachments.remove(i);
					return Reply.json(200, new JSONObject());
				}
			}
			return Reply.json(404, new JSONObject());
		}
	}

	/** The days of [from, to] (dates of events) that fall in [start, end]. */
	private static void addDays(Set<LocalDate> days, long from, long to, LocalDate start, LocalDate end)
	{
		for (LocalDate d = day(from); !d.isAfter(day(Math.max(from, to))); d = d.plusDays(1))
		{
			if (!d.isBefore(start) && !d.isAfter(end))
			{
				days.add(d);
			}
		}
	}

	/** A month's figures of the staff named, counted from their kept attendance. */
	static Reply summary(Request req) throws Exception
	{
		LocalDate start = LocalDate.parse(req.query.get("start"));
		LocalDate end = LocalDate.parse(req.query.get("end"));
		int communityId = Integer.parseInt(req.query.getOrDefault("community_id", "0"));
		Set<Integer> users = ids(req.query.get("user_ids"));
		TreeMap<Long, JSONObject> timeline = new TreeMap<>();
		synchronized (req.store)
		{
			JSONArray events = req.store.array("teacherevents");
			for (int i = 0; i < events.length(); i++)
			{
				JSONObject event = events.optJSONObject(i).optJSONObject("event");
				if ("attendance".equals(events.optJSONObject(i).optString("kind")) && users.contains(event.optInt("user_id"))
						&& (communityId == 0 || event.optInt("community_id") == communityId))
				{
					timeline.put(millis(event.opt("time")) * 1000 + i, copy(event));
				}
			}
		}
		TreeMap<LocalDate, long[]> workDays = new TreeMap<>();
		Set<LocalDate> leaveDays = new HashSet<>();
		Set<LocalDate> absenceDays = new HashSet<>();
		int[] absenceTypes = new int[6];
		int absences = 0;
		long outTime = 0;
		long outSince = 0;
		JSONArray attendances = new JSONArray();
		for (JSONObject event : timeline.values())
		{
			int type = event.optInt("type");
			long time = millis(event.opt("time"));
			boolean inMonth = !day(time).isBefore(start) && !day(time).isAfter(end);
			if ((type == ARRIVAL || type == LEAVE) && inMonth)
			{
				long[] work = workDays.computeIfAbsent(day(time), d -> new long[2]);
				if (type == ARRIVAL && work[0] == 0)
				{
					work[0] = time;
				}
				else if (type == LEAVE)
				{
					work[1] = time;
				}
				JSONObject attendance = new JSONObject();
				Store.put(attendance, "type", type);
				Store.put(attendance, "time", event.opt("time"));
				attendances.put(attendance);
			}
			else if (type == OUTING_LEAVE && inMonth)
			{
				outSince = time;
			}
			else if (type == OUTING_ENTER && inMonth && outSince != 0)
			{
				outTime += time - outSince;
				outSince = 0;
			}
			else if (type == ASK_FOR_LEAVE && !Boolean.TRUE.equals(event.opt("hascanceled")) && event.optInt("hascanceled") == 0)
			{
				addDays(leaveDays, time, millis(event.opt("end_time")), start, end);
			}
			else if (type == ABSENCE)
			{
				Set<LocalDate> days = new HashSet<>();
				addDays(days, time, millis(event.opt("end_time")), start, end);
				if (!days.isEmpty())
				{
					absenceDays.addAll(days);
					absences++;
					int subType = event.optInt("sub_type");
					absenceTypes[subType >= 1 && subType <= 5 ? subType : 0]++;
				}
			}
		}
		int attendanceDays = 0;
		long workTime = 0;
		for (long[] work : workDays.values())
		{
			attendanceDays += work[0] != 0 ? 1 : 0;
			workTime += work[0] != 0 && work[1] > work[0] ? work[1] - work[0] : 0;
		}
		JSONObject body = new JSONObject();
		Store.put(body, "attendance_days", attendanceDays);
		Store.put(body, "work_time", workTime / 60000);
		Store.put(body, "out_time", outTime / 60000);
		Store.put(body, "ask_for_leave_days", leaveDays.size());
		Store.put(body, "absence_days", absenceDays.size());
		Store.put(body, "absence_count", absences);
		Store.put(body, "absence_sick_count", absenceTypes[1]);
		Store.put(body, "absence_personal_count", absenceTypes[2]);
		Store.put(body, "absence_general_count", absenceTypes[3]);
		Store.put(body, "absence_special_count", absenceTypes[4]);
		Store.put(body, "absence_compensate_count", absenceTypes[5]);
		Store.put(body, "absence_other_count", absenceTypes[0]);
		Store.put(body, "attendances", attendances);
		return Reply.json(200, body);
	}

	/**
	 * A day's health records of a community: for staff (identify 0) a row for each staff member,
	 * holding their latest record of the day if any; for guests (1) every guest's record.
	 */
	static Reply healthList(Request req) throws Exception
	{
		int communityId = req.pathVarInt("cid");
		int identify = req.pathVarInt("identify");
		long start = Long.parseLong(req.query.getOrDefault("start", "0")) * 1000;
		long end = Long.parseLong(req.query.getOrDefault("end", String.valueOf(Long.MAX_VALUE / 1000))) * 1000 + 999;
		JSONArray rows = new JSONArray();
		synchronized (req.store)
		{
			List<JSONObject> records = new ArrayList<>();
			JSONArray events = req.store.array("teacherevents");
			for (int i = events.length() - 1; i >= 0; i--)
			{
				JSONObject event = events.optJSONObject(i).optJSONObject("event");
				long time = sortTime(event);
				if ("health".equals(events.optJSONObject(i).optString("kind")) && event.optInt("identify") == identify
						&& event.optInt("community_id") == communityId && time >= start && time <= end)
				{
					records.add(event);
				}
			}
			if (identify != 0)
			{
				for (JSONObject record : records)
				{
					rows.put(copy(record));
				}
				return Reply.json(200, res(rows));
			}
			JSONArray staff = req.store.array("staff");
			for (int i = 0; i < staff.length(); i++)
			{
				JSONObject member = staff.optJSONObject(i);
				if (member.optInt("communityid") != communityId)
				{
					continue;
				}
				JSONObject row = new JSONObject();
				for (JSONObject record : records)
				{
					if (record.optInt("user_id") == member.optInt("userid"))
					{
						row = copy(record);
						break;
					}
				}
				Store.put(row, "user_id", member.optInt("userid"));
				Store.put(row, "name", member.optString("nickname"));
				Store.put(row, "username", member.optString("account"));
				Store.put(row, "photo", member.optString("logo"));
				Store.put(row, "sex", member.optString("sex"));
				Store.put(row, "ismanager", member.optInt("identity") == 2 ? 0 : 1);
				rows.put(row);
			}
		}
		return Reply.json(200, res(rows));
	}

	private static JSONObject res(JSONArray rows)
	{
		JSONObject body = new JSONObject();
		Store.put(body, "res", rows);
		return body;
	}

	/** A PNG QR code of the query's "value". */
	static Reply qrcode(Request req) throws Exception
	{
		String value = req.query.get("value");
		if (value == null || value.isEmpty())
		{
			return Reply.json(400, new JSONObject());
		}
		BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++)
		{
			for (int y = 0; y < matrix.getHeight(); y++)
			{
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Reply.bytes(200, "image/png", png.toByteArray());
	}

	/** A kindergarten's arrival or exit code: 200 for its current code, 410 for an old one. */
	static Reply verifyQRCode(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONObject codes = community == null ? null : community.optJSONObject("qrcodes");
			String kind = req.pathVar("kind");
			if (codes == null || !codes.has(kind) || community.optInt("communityid") != req.pathVarInt("cid"))
			{
				return Reply.json(404, new JSONObject());
			}
			if (!codes.optString(kind).equals(req.pathVar("code")))
			{
				return Reply.json(410, new JSONObject());
			}
			JSONObject body = new JSONObject();
			Store.put(body, "communityid", community.optInt("communityid"));
			Store.put(body, "kind", kind);
			return Reply.json(200, body);
		}
	}

	/** 200 when the kindergarten lets its staff go out (permit "teachergoout"), else 404. */
	static Reply goOutPermission(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONObject permit = community == null ? null : community.optJSONObject("permit");
			boolean allowed = permit != null && community.optInt("communityid") == req.pathVarInt("k")
					&& permit.optInt("teachergoout") == 1;
			return Reply.json(allowed ? 200 : 404, new JSONObject());
		}
	}
}
