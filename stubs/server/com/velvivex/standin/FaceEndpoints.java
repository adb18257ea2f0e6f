/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 *
 * Face recognition is the stand-in's plain rule, not a recognizer: a child's standard photo is
 * taken whole as the child's face (its location is the whole picture), and an uploaded photo is
 * a child's when its bytes equal one of that child's standard photos; nothing is suggested.
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Standard photos (the data's "faces": {"id", "babyid", "communityid", "portrait", "face":{"info":
 * {"width","height","location":{"left","top","right","bottom"}}}}) and photo-distribution tasks
 * ("phototasks": {"id", "key", "userid", "communityid", "createtime", "modifytime", "status" 0 open,
 * 1 completed, "distribute", "babies", "photos", "uploads":{"photoN":{"path","babies","babies_suggest"}}}).
 * REST under /v1/facerecognize/: GET community/{cid}/enable/ (200 when the community has the
 * "facerecognize" app), POST babies/face/ {"babies"}, POST baby/{babyid}/ (a file part),
 * DELETE baby/{babyid}/face/{faceid}/ (404 {"code":-5} when gone), POST babies/photouploadtask/,
 * POST .../{taskid}/upload/ (form "filename" and a file part), GET .../{taskid}/, GET
 * babies/photouploadtask/ (the caller's open tasks), DELETE .../{taskid}/, POST
 * .../{taskid}/manualhandling/ ({"operation":[{"filename","babies"}]?, "completed", "distribute"?}).
 */
public class FaceEndpoints
{
	static final String BASE = "/v1/facerecognize/";

	public static void register(Endpoints e)
	{
		e.rest("GET", BASE + "community/{communityid}/enable/", FaceEndpoints::enabled);
		e.rest("POST", BASE + "babies/face/", FaceEndpoints::faces);
		e.rest("POST", BASE + "baby/{babyid}/", FaceEndpoints::addFace);
		e.rest("DELETE", BASE + "baby/{babyid}/face/{faceid}/", FaceEndpoints::deleteFace);
		e.rest("POST", BASE + "babies/photouploadtask/", FaceEndpoints::createTask);
		e.rest("GET", BASE + "babies/photouploadtask/", FaceEndpoints::openTasks);
		e.rest("POST", BASE + "babies/photouploadtask/{taskid}/upload/", FaceEndpoints::upload);
		e.rest("GET", BASE + "babies/photouploadtask/{taskid}/", req -> {
			synchronized (req.store)
			{
				JSONObject task = task(req);
				return task == null ? Reply.json(404, new JSONObject()) : Reply.json(200, task);
			}
		});
		e.rest("DELETE", BASE + "babies/photouploadtask/{taskid}/", req -> {
			synchronized (req.store)
			{
				JSONObject task = task(req);
				if (task == null)
				{
					return Reply.json(404, new JSONObject());
				}
				JSONArray tasks = req.store.array("phototasks");
				for (int i = tasks.length() - 1; i >= 0; i--)
				{
					if (tasks.optJSONObject(i) == task)
					{
						tasks.remove(i);
					}
				}
				return Reply.json(200, new JSONObject());
			}
		});
		e.rest("POST", BASE + "babies/photouploadtask/{taskid}/manualhandling/", FaceEndpoints::manualHandling);
	}

	private static JSONObject code(int code)
	{
		JSONObject body = new JSONObject();
		Store.put(body, "code", code);
		return body;
	}

	static Reply enabled(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject community = CommunityEndpoints.community(req, req.pathVarInt("communityid"));
			JSONArray apps = community == null ? null : community.optJSONArray("applications");
			for (int i = 0; apps != null && i < apps.length(); i++)
			{
				if ("facerecognize".equals(apps.optJSONObject(i).optString("appid")))
				{
					return Reply.json(200, code(0));
				}
			}
		}
		return Reply.json(403, new JSONObject());
	}

	static Reply faces(Request req) throws Exception
	{
		JSONArray babies = req.params.optJSONArray("babies");
		JSONArray data = new JSONArray();
		synchronized (req.store)
		{
			JSONArray faces = req.store.array("faces");
			for (int i = 0; i < faces.length(); i++)
			{
				for (int j = 0; babies != null && j < babies.length(); j++)
				{
					if (faces.optJSONObject(i).optInt("babyid") == babies.optInt(j))
					{
						data.put(faces.optJSONObject(i));
					}
				}
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "data", data);
		return Reply.json(200, answer);
	}

	static Reply addFace(Request req) throws Exception
	{
		Request.Upload file = fileOf(req);
		BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.bytes));
		if (image == null)
		{
			return Reply.json(400, new JSONObject());
		}
		synchronized (req.store)
		{
			if (req.store.findBy("babies", "babyid", req.pathVar("babyid")) == null)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONObject location = new JSONObject();
			Store.put(location, "left", 0);
			Store.put(location, "top", 0);
			Store.put(location, "right", image.getWidth());
			Store.put(location, "bottom", image.getHeight());
			JSONObject info = new JSONObject();
			Store.put(info, "width", image.getWidth());
			Store.put(info, "height", image.getHeight());
			Store.put(info, "location", location);
			JSONObject face = new JSONObject();
			Store.put(face, "id", req.store.nextId());
			Store.put(face, "babyid", req.pathVarInt("babyid"));
			Store.put(face, "communityid", req.communityId);
			Store.put(face, "portrait", req.store.saveFile(file));
			Store.put(face, "face", new JSONObject().put("info", info));
			req.store.array("faces").put(face);
			return Reply.json(200, face);
		}
	}

	static Reply deleteFace(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONArray faces = req.store.array("faces");
			for (int i = 0; i < faces.length(); i++)
			{
				JSONObject face = faces.optJSONObject(i);
				if (face.optInt("id") == req.pathVarInt("faceid") && face.optInt("babyid") == req.pathVarInt("babyid"))
				{
					faces.remove(i);
					return Reply.json(200, code(0));
				}
			}
		}
		return Reply.json(404, code(-5));
	}

	/** The form's file (the app names its part after the photo: "portrait", "photoN"). */
	private static Request.Upload fileOf(Request req)
	{
		return req.uploads.isEmpty() ? null : req.uploads.get(0);
	}

	/** The caller's task of the path's id, or null. */
	private static JSONObject task(Request req)
	{
		JSONObject task = req.store.findBy("phototasks", "id", req.pathVar("taskid"));
		return task == null || task.optInt("userid") != req.userId() ? null : task;
	}

	static Reply createTask(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject task = new JSONObject();
			Store.put(task, "id", req.store.nextId());
			Store.put(task, "key", req.params.optString("key"));
			Store.put(task, "userid", req.userId());
			Store.put(task, "communityid", req.params.optInt("communityid", req.communityId));
			Store.put(task, "createtime", BabyEventEndpoints.now());
			Store.put(task, "modifytime", BabyEventEndpoints.now());
			Store.put(task, "status", 0);
			Store.put(task, "babies", req.params.optJSONArray("babies") == null ? new JSONArray() : req.params.optJSONArray("babies"));
			Store.put(task, "photos", req.params.optJSONArray("photos") == null ? new JSONArray() : req.params.optJSONArray("photos"));
			Store.put(task, "uploads", new JSONObject());
			req.store.array("phototasks").put(task);
			return Reply.json(200, task);
		}
	}

	static Reply openTasks(Request req) throws Exception
	{
		JSONArray open = new JSONArray();
		synchronized (req.store)
		{
			JSONArray tasks = req.store.array("phototasks");
			for (int i = 0; i < tasks.length(); i++)
			{
				JSONObject task = tasks.optJSONObject(i);
				if (task.optInt("userid") == req.userId() && task.optInt("status") == 0)
				{
					open.put(task.optInt("id"));
				}
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "tasks", open);
		return Reply.json(200, answer);
	}

	static Reply upload(Request req) throws Exception
	{
		String name = req.fields.get("filename");
		Request.Upload file = fileOf(req);
		synchronized (req.store)
		{
			JSONObject task = task(req);
			if (task == null || task.optInt("status") != 0)
			{
				return Reply.json(404, new JSONObject());
			}
			if (file == null || name == null)
			{
				return Reply.json(400, new JSONObject());
			}
			JSONArray matched = new JSONArray();
			JSONArray babies = task.optJSONArray("babies");
			JSONArray faces = req.store.array("faces");
			for (int i = 0; i < faces.length(); i++)
			{
				JSONObject face = faces.optJSONObject(i);
				if (contains(babies, face.optInt("babyid")) && !contains(matched, face.optInt("babyid"))
						&& Arrays.equals(file.bytes, req.store.readFile(face.optString("portrait"))))
				{
					matched.put(face.optInt("babyid"));
				}
			}
			JSONObject upload = new JSONObject();
			Store.put(upload, "path", req.store.saveFile(file));
			Store.put(upload, "babies", matched);
			Store.put(upload, "babies_suggest", new JSONArray());
			Store.put(task.optJSONObject("uploads"), name, upload);
			Store.put(task, "modifytime", BabyEventEndpoints.now());
			return Reply.json(200, task);
		}
	}

	private static boolean contains(JSONArray array, int value)
	{
		for (int i = 0; array != null && i < array.length(); i++)
		{
			if (array.optInt(i) == value)
			{
				return true;
			}
		}
		return false;
	}

	static Reply manualHandling(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject task = task(req);
			if (task == null || task.optInt("status") != 0)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONArray operations = req.params.optJSONArray("operation");
			for (int i = 0; operations != null && i < operations.length(); i++)
			{
				JSONObject operation = operations.optJSONObject(i);
				JSONObject upload = task.optJSONObject("uploads").optJSONObject(operation.optString("filename"));
				if (upload != null)
				{
					Store.put(upload, "babies", operation.optJSONArray("babies") == null ? new JSONArray() : operation.optJSONArray("babies"));
				}
			}
			if (req.params.optBoolean("completed"))
			{
				Store.put(task, "status", 1);
				Store.put(task, "distribute", req.params.optBoolean("distribute"));
			}
			Store.put(task, "modifytime", BabyEventEndpoints.now());
			return Reply.json(200, task);
		}
	}
}
