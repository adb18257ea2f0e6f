/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import static com.velvivex.standin.Store.with;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes (the data's "departments", whose "owner" lists staff accounts) and what is kept about them:
 * the class log ("departmentlogs"), the records of children moved from one class to another
 * ("transfers", one made whenever a child is added to a class while in another), the calendar ("calendars").
 * Commands (forms posted to kidsrun/service, the logo as file part "file1"): ADDDEPARTMENT
 * {"communityid","name","slogan"} -> {"departmentid","logo"} (1025 for a name already used), EDITDEPARTMENT
 * {"departmentid", "name","slogan","logo" | "owner":[{"account","op":"add"|"delete"}] |
 * "baby":[{"babyid","op"}]}, DELDEPARTMENT {"communityid","departmentid"} (1024 while it has children).
 * REST under /v1/kindergarten/{k}/: departmentlog/deplist/?history&needlast (history 1: classes gone that
 * have logs), departmentlog/{depid}/ (GET; DELETE ?ids), departmentlog/{depid}/add/ and edit/ (POST the log,
 * answered {"obj":log}); calendar/ (GET ?department&start&end; POST a form "community","department","time",
 * "data","id"? with photos at "$.data[i].list[j].photo[0]", answered {"id":[id],"data":{"id":data}}; DELETE ?id).
 * Under /app/webappclasstransfer/{k}/: countlist/, loglist/ (GET ?isedit&depid&babyid; DELETE ?ids), edit/
 * (a form whose "parameters" is the record, signatures at "$.content.oldsign"/"newsign"; the record then counts as
 * filled in, "isedit" 1), bodies with "code":0.
 */
public class DepartmentEndpoints
{
	static final int RC_HAS_CHILDREN = 1024;
	static final int RC_DEPARTMENT_FAILED = 1025;

	public static void register(Endpoints e)
	{
		e.command("ADDDEPARTMENT", DepartmentEndpoints::add);
		e.command("EDITDEPARTMENT", DepartmentEndpoints::edit);
		e.command("DELDEPARTMENT", DepartmentEndpoints::delete);
		e.rest("GET", "/v1/kindergarten/{k}/departmentlog/deplist/", DepartmentEndpoints::logDepartments);
		e.rest("GET", "/v1/kindergarten/{k}/departmentlog/{depid}/", DepartmentEndpoints::logList);
		e.rest("DELETE", "/v1/kindergarten/{k}/departmentlog/{depid}/", DepartmentEndpoints::logDelete);
		e.rest("POST", "/v1/kindergarten/{k}/departmentlog/{depid}/add/", req -> logSave(req, true));
		e.rest("POST", "/v1/kindergarten/{k}/departmentlog/{depid}/edit/", req -> logSave(req, false));
		e.rest("GET", "/v1/kindergarten/{k}/calendar/", DepartmentEndpoints::calendars);
		e.rest("POST", "/v1/kindergarten/{k}/calendar/", DepartmentEndpoints::calendarSave);
		e.rest("DELETE", "/v1/kindergarten/{k}/calendar/", DepartmentEndpoints::calendarDelete);
		e.rest("GET", "/app/webappclasstransfer/{k}/countlist/", DepartmentEndpoints::transferCounts);
		e.rest("GET", "/app/webappclasstransfer/{k}/loglist/", DepartmentEndpoints::transferList);
		e.rest("DELETE", "/app/webappclasstransfer/{k}/loglist/", DepartmentEndpoints::transferDelete);
		e.rest("POST", "/app/webappclasstransfer/{k}/edit/", DepartmentEndpoints::transferEdit);
	}

	static JSONObject department(Store store, int departmentId)
	{
		return store.findBy("departments", "departmentid", String.valueOf(departmentId));
	}

	private static int indexOf(JSONArray array, String field, int value)
	{
		for (int i = 0; i < array.length(); i++)
		{
			if (array.optJSONObject(i).optInt(field) == value)
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean nameUsed(Store store, String name, int exceptId)
	{
		JSONArray departments = store.array("departments");
		for (int i = 0; i < departments.length(); i++)
		{
			JSONObject d = departments.optJSONObject(i);
			if (d.optInt("departmentid") != exceptId && d.optString("name").equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	private static Request.Upload upload(Request req, String name)
	{
		for (Request.Upload upload : req.uploads)
		{
			if (name.equals(upload.name))
			{
				return upload;
			}
		}
		return null;
	}

	private static Reply departmentReply(JSONObject department)
	{
		JSONObject answer = with("departmentid", department.optInt("departmentid"));
		Store.put(answer, "logo", department.optString("logo"));
		return Reply.ok(answer);
	}

	static Reply add(Request req) throws Exception
	{
		String name = req.params.optString("name").trim();
		synchronized (req.store)
		{
			if (name.isEmpty() || nameUsed(req.store, name, 0))
			{
				return Reply.rc(RC_DEPARTMENT_FAILED, null);
			}
			JSONObject department = with("departmentid", req.store.nextId());
			Store.put(department, "name", name);
			Store.put(department, "owner", new JSONArray());
			Request.Upload logo = upload(req, "file1");
			Store.put(department, "logo", logo == null ? "" : req.store.saveFile(logo));
			Store.put(department, "slogan", req.params.optString("slogan"));
			req.store.array("departments").put(department);
			return departmentReply(department);
		}
	}

	static Reply edit(Request req) throws Exception
	{
		JSONObject p = req.params;
		synchronized (req.store)
		{
			JSONObject department = department(req.store, p.optInt("departmentid"));
			if (department == null)
			{
				return Reply.rc(RC_DEPARTMENT_FAILED, null);
			}
			if (p.has("owner"))
			{
				JSONArray owners = department.optJSONArray("owner");
				JSONArray ops = p.optJSONArray("owner");
				for (int i = 0; ops != null && i < ops.length(); i++)
				{
					String account = ops.optJSONObject(i).optString("account");
					boolean add = "add".equals(ops.optJSONObject(i).optString("op"));
					for (int j = owners.length() - 1; j >= 0; j--)
					{
						if (owners.optString(j).equalsIgnoreCase(account))
						{
							owners.remove(j);
						}
					}
					if (add && req.store.findAccount(account) != null)
					{
						owners.put(account);
					}
				}
			}
			else if (p.has("baby"))
			{
				JSONArray ops = p.optJSONArray("baby");
				for (int i = 0; ops != null && i < ops.length(); i++)
				{
					JSONObject baby = RollCallEndpoints.baby(req.store, ops.optJSONObject(i).optInt("babyid"));
					boolean add = "add".equals(ops.optJSONObject(i).optString("op"));
					if (baby == null || (!add && baby.optInt("departmentid") != department.optInt("departmentid")))
					{
						continue;
					}
					JSONObject old = department(req.store, baby.optInt("departmentid"));
					if (add && old != null && old != department)
					{
						keepTransfer(req, baby, old, department);
					}
					Store.put(baby, "departmentid", add ? department.optInt("departmentid") : 0);
				}
			}
			else
			{
				String name = p.optString("name").trim();
				if (name.isEmpty() || nameUsed(req.store, name, department.optInt("departmentid")))
				{
					return Reply.rc(RC_DEPARTMENT_FAILED, null);
				}
				Store.put(department, "name", name);
				Store.put(department, "slogan", p.optString("slogan"));
				Request.Upload logo = upload(req, "file1");
				Store.put(department, "logo", logo != null ? req.store.saveFile(logo) : p.optString("logo", department.optString("logo")));
			}
			return departmentReply(department);
		}
	}

	static Reply delete(Request req) throws Exception
	{
		int departmentId = req.params.optInt("departmentid");
		synchronized (req.store)
		{
			JSONArray departments = req.store.array("departments");
			int index = indexOf(departments, "departmentid", departmentId);
			if (index < 0)
			{
				return Reply.rc(RC_DEPARTMENT_FAILED, null);
			}
			if (req.store.findBy("babies", "departmentid", String.valueOf(departmentId)) != null)
			{
				return Reply.rc(RC_HAS_CHILDREN, null);
			}
			departments.remove(index);
			return Reply.ok(null);
		}
	}

	// ------------------------------------------------------------------ class log

	/** The latest start time of the logs of a class, or null. */
	private static Object lastTime(Store store, int departmentId)
	{
		Object last = null;
		JSONArray logs = store.array("departmentlogs");
		for (int i = 0; i < logs.length(); i++)
		{
			JSONObject log = logs.optJSONObject(i);
			if (log.optInt("depid") == departmentId
					&& (last == null || BabyEventEndpoints.dateKey(log.opt("starttime")) > BabyEventEndpoints.dateKey(last)))
			{
				last = log.opt("starttime");
			}
		}
		return last;
	}

	static Reply logDepartments(Request req) throws Exception
	{
		boolean history = "1".equals(req.query.get("history"));
		boolean needLast = "1".equals(req.query.get("needlast"));
		JSONArray list = new JSONArray();
		synchronized (req.store)
		{
			List<Integer> seen = new ArrayList<>();
			JSONArray source = history ? req.store.array("departmentlogs") : req.store.array("departments");
			for (int i = 0; i < source.length(); i++)
			{
				JSONObject item = source.optJSONObject(i);
				int id = item.optInt(history ? "depid" : "departmentid");
				if (seen.contains(id) || (history && department(req.store, id) != null))
				{
					continue;
				}
				seen.add(id);
				JSONObject entry = with("depid", id);
				Store.put(entry, "depname", item.optString(history ? "depname" : "name"));
				Object last = lastTime(req.store, id);
				if (needLast && last != null)
				{
					Store.put(entry, "lasttime", last);
				}
				list.put(entry);
			}
		}
		return Reply.json(200, with("deplist", list));
	}

	static Reply logList(Request req) throws Exception
	{
		int departmentId = req.pathVarInt("depid");
		List<JSONObject> found = new ArrayList<>();
		synchronized (req.store)
		{
			JSONArray logs = req.store.array("departmentlogs");
			for (int i = 0; i < logs.length(); i++)
			{
				if (logs.optJSONObject(i).optInt("depid") == departmentId)
				{
					found.add(logs.optJSONObject(i));
				}
			}
		}
		found.sort((a, b) -> Long.compare(BabyEventEndpoints.dateKey(b.opt("starttime")), BabyEventEndpoints.dateKey(a.opt("starttime"))));
		return Reply.json(200, with("loglist", new JSONArray(found)));
	}

	static Reply logDelete(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray logs = req.store.array("departmentlogs");
			int index = indexOf(logs, "id", Integer.parseInt(req.query.getOrDefault("ids", "0")));
			if (index < 0 || logs.optJSONObject(index).optInt("depid") != req.pathVarInt("depid"))
			{
				return Reply.json(404, new JSONObject());
			}
			logs.remove(index);
			return Reply.json(200, new JSONObject());
		}
	}

	static Reply logSave(Request req, boolean add) throws Exception
	{
		int departmentId = req.pathVarInt("depid");
		JSONObject log = new JSONObject(req.params.toString());
		synchronized (req.store)
		{
			JSONArray logs = req.store.array("departmentlogs");
			int index = indexOf(logs, "id", log.optInt("id"));
			JSONObject department = department(req.store, departmentId);
			if (add ? department == null : index < 0 || logs.optJSONObject(index).optInt("depid") != departmentId)
			{
				return Reply.json(404, new JSONObject());
			}
			if (add)
			{
				Store.put(log, "id", req.store.nextId());
				Store.put(log, "depid", departmentId);
				Store.put(log, "depname", department.optString("name"));
				Store.put(log, "recorderid", req.userId());
				Store.put(log, "recordername", req.account.optString("nickname"));
				logs.put(log);
			}
			else
			{
				JSONObject old = logs.optJSONObject(index);
				for (String key : new String[] {"id", "depid", "depname", "recorderid", "recordername"})
				{
					Store.put(log, key, old.opt(key));
				}
				logs.put(index, log);
			}
			return Reply.json(200, with("obj", log));
		}
	}

	// ------------------------------------------------------------------ calendar

	static Reply calendars(Request req) throws Exception
	{
		String department = req.query.get("department");
		long from = BabyEventEndpoints.dateKey(RollCallEndpoints.date(Long.parseLong(req.query.getOrDefault("start", "0"))));
		long to = req.query.containsKey("end") ? BabyEventEndpoints.dateKey(RollCallEndpoints.date(Long.parseLong(req.query.get("end"))))
				: Long.MAX_VALUE;
		int communityId = Integer.parseInt(req.pathVar("k"));
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONArray calendars = req.store.array("calendars");
			for (int i = 0; i < calendars.length(); i++)
			{
				JSONObject record = calendars.optJSONObject(i);
				long time = BabyEventEndpoints.dateKey(record.opt("time"));
				if (record.optInt("community") == communityId && time >= from && time <= to
						&& (department == null || record.optInt("department") == Integer.parseInt(department)))
				{
					result.put(record);
				}
			}
		}
		return Reply.json(200, with("calendars", result));
	}

	static Reply calendarSave(Request req) throws Exception
	{
		JSONObject record = new JSONObject();
		Store.put(record, "community", Integer.parseInt(req.pathVar("k")));
		Store.put(record, "department", Integer.parseInt(req.fields.getOrDefault("department", "0")));
		Store.put(record, "time", new JSONObject(req.fields.getOrDefault("time", "{}")));
		Store.put(record, "data", new JSONArray(req.fields.getOrDefault("data", "[]")));
		if (BabyEventEndpoints.dateKey(record.opt("time")) == 0)
		{
			return Reply.json(400, new JSONObject());
		}
		synchronized (req.store)
		{
			for (Request.Upload upload : req.uploads)
			{
				if (upload.name != null && upload.name.startsWith("$.data"))
				{
					BabyEventEndpoints.putAt(record, upload.name, req.store.saveFile(upload));
				}
			}
			JSONArray calendars = req.store.array("calendars");
			int id = Integer.parseInt(req.fields.getOrDefault("id", "0"));
			int index = indexOf(calendars, "id", id);
			if (id > 0 && index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			Store.put(record, "id", id > 0 ? id : req.store.nextId());
			if (index < 0)
			{
				calendars.put(record);
			}
			else
			{
				calendars.put(index, record);
			}
			JSONObject answer = with("id", new JSONArray().put(record.optInt("id")));
			Store.put(answer, "data", with(String.valueOf(record.optInt("id")), record.opt("data")));
			return Reply.json(200, answer);
		}
	}

	static Reply calendarDelete(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray calendars = req.store.array("calendars");
			int index = indexOf(calendars, "id", Integer.parseInt(req.query.getOrDefault("id", "0")));
			if (index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			calendars.remove(index);
			return Reply.json(200, new JSONObject());
		}
	}

	// ------------------------------------------------------------------ class transfers

	private static String teacherName(Store store, JSONObject department)
	{
		JSONArray owners = department.optJSONArray("owner");
		JSONObject staff = owners == null ? null : store.findAccount(owners.optString(0));
		return staff == null ? "" : staff.optString("nickname");
	}

	/** The record of a child moved from one class to another, to be completed by the teachers. */
	private static void keepTransfer(Request req, JSONObject baby, JSONObject from, JSONObject to)
	{
		JSONObject record = with("id", req.store.nextId());
		Store.put(record, "depid", to.optInt("departmentid"));
		Store.put(record, "babyid", baby.optInt("babyid"));
		Store.put(record, "babyname", baby.optString("name"));
		Store.put(record, "time", BabyEventEndpoints.now());
		Store.put(record, "isedit", 0);
		JSONObject content = with("olddep", from.optString("name"));
		Store.put(content, "oldteacher", teacherName(req.store, from));
		Store.put(content, "oldsign", "");
		Store.put(content, "newdep", to.optString("name"));
		Store.put(content, "newteacher", teacherName(req.store, to));
		Store.put(content, "newsign", "");
		Store.put(record, "content", content);
		req.store.array("transfers").put(record);
	}

	private static JSONObject coded(String key, Object value)
	{
		JSONObject body = with("code", 0);
		Store.put(body, key, value);
		return body;
	}

	static Reply transferCounts(Request req) throws Exception
	{
		int unedited = 0;
		JSONArray counts = new JSONArray();
		synchronized (req.store)
		{
			JSONArray records = req.store.array("transfers");
			for (int i = 0; i < records.length(); i++)
			{
				JSONObject record = records.optJSONObject(i);
				unedited += record.optInt("isedit") == 0 ? 1 : 0;
				int d = indexOf(counts, "depid", record.optInt("depid"));
				if (d < 0)
				{
					JSONObject department = department(req.store, record.optInt("depid"));
					JSONObject entry = with("depid", record.optInt("depid"));
					Store.put(entry, "name", department != null ? department.optString("name")
							: record.optJSONObject("content").optString("newdep"));
					Store.put(entry, "count", 0);
					Store.put(entry, "babies", new JSONArray());
					counts.put(entry);
					d = counts.length() - 1;
				}
				JSONObject entry = counts.optJSONObject(d);
				Store.put(entry, "count", entry.optInt("count") + 1);
				JSONArray babies = entry.optJSONArray("babies");
				int b = indexOf(babies, "babyid", record.optInt("babyid"));
				if (b < 0)
				{
					JSONObject baby = with("babyid", record.optInt("babyid"));
					Store.put(baby, "name", record.optString("babyname"));
					Store.put(baby, "count", 0);
					babies.put(baby);
					b = babies.length() - 1;
				}
				Store.put(babies.optJSONObject(b), "count", babies.optJSONObject(b).optInt("count") + 1);
			}
		}
		JSONObject summary = with("unedit_count", unedited);
		Store.put(summary, "department_count", counts);
		return Reply.json(200, coded("records", summary));
	}

	static Reply transferList(Request req) throws Exception
	{
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONArray records = req.store.array("transfers");
			for (int i = 0; i < records.length(); i++)
			{
				JSONObject record = records.optJSONObject(i);
				boolean wanted = true;
				for (String key : new String[] {"isedit", "depid", "babyid"})
				{
					wanted &= !req.query.containsKey(key) || record.optInt(key) == Integer.parseInt(req.query.get(key));
				}
				if (wanted)
				{
					result.put(record);
				}
			}
		}
		return Reply.json(200, coded("records", result));
	}

	static Reply transferDelete(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray records = req.store.array("transfers");
			int index = indexOf(records, "id", Integer.parseInt(req.query.getOrDefault("ids", "0")));
			if (index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			records.remove(index);
			return Reply.json(200, with("code", 0));
		}
	}

	static Reply transferEdit(Request req) throws Exception
	{
		JSONObject record = new JSONObject(req.params.toString());
		synchronized (req.store)
		{
			JSONArray records = req.store.array("transfers");
			int index = indexOf(records, "id", record.optInt("id"));
			if (index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			for (Request.Upload upload : req.uploads)
			{
				if (upload.name != null && upload.name.startsWith("$.content"))
				{
					BabyEventEndpoints.putAt(record, upload.name, req.store.saveFile(upload));
				}
			}
			Store.put(record, "depid", records.optJSONObject(index).optInt("depid"));
			Store.put(record, "isedit", 1);
			records.put(index, record);
			return Reply.json(200, coded("records", new JSONArray().put(record)));
		}
	}
}
