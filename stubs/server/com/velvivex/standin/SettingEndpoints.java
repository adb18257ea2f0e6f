/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The settings tab: account changes (EDITUSER: password, nickname, logo, signature), leaving the
 * community (DELKEEPER), the update check, the report PDF of an event and delete applications.
 * The update check is an app-store stand-in: it answers "no update" unless a test's own call to
 * publishVersion names a newer version.
 */
public class SettingEndpoints
{
	public static final int RC_NOT_IN_COMMUNITY = 1080;

	private static volatile String sPublishedVersion;

	/** For tests only: the version the update check offers (null: none). */
	public static void publishVersion(String version)
	{
		sPublishedVersion = version;
	}

	public static void register(Endpoints e)
	{
		e.command("EDITUSER", SettingEndpoints::editUser);
		e.command("DELKEEPER", SettingEndpoints::delKeeper);



		e.rest("GET", "/v1/app/update/", req -> {
			JSONObject body = new JSONObject();
			String published = sPublishedVersion;
			String version = req.query.get("version");
			Store.put(body, "update", published != null && version != null && compareVersions(published, version) > 0 ? 1 : 0);
			return Reply.json(200, body);
		});
		e.rest("GET", "/v1/event/stat/todayreport/", SettingEndpoints::todayReport);
		e.rest("POST", "/v1/kindergarten/{kindergarten}/negotiation/", req -> {
			JSONObject application = new JSONObject(req.params.toString());
			Store.put(application, "communityid", req.pathVarInt("kindergarten"));
			Store.put(application, "userid", req.userId());
			JSONObject body = new JSONObject();
			synchronized (req.store)
			{
				Store.put(application, "id", req.store.nextId());
				req.store.array("negotiations").put(application);
			}
			Store.put(body, "code", 0);
			Store.put(body, "id", application.optInt("id"));
			return Reply.json(200, body);
		});
	}

	static Reply editUser(Request req)
	{
		synchronized (req.store)
		{
			if (req.params.has("password"))
			{
				Store.put(req.account, "password", req.params.optString("password"));
			}
			if (req.params.has("nickname"))
			{
				Store.put(req.account, "nickname", req.params.optString("nickname"));
			}
			if (req.params.has("signature"))
			{
				Store.put(req.account, "signature", req.params.optString("signature"));
			}
			for (Request.Upload upload : req.uploads)
			{
				if ("logo".equals(upload.name) || "signature".equals(upload.name))
				{
					Store.put(req.account, upload.name, req.store.saveFile(upload));
				}
			}
			JSONObject result = new JSONObject();
			Store.put(result, "userid", req.account.optInt("userid"));
			Store.put(result, "nickname", req.account.optString("nickname"));
			Store.put(result, "logo", req.account.optString("logo"));
			return Reply.ok(result);
		}
	}

	/** The user leaves the community: 1080 when the user is not a member of it. */
	static Reply delKeeper(Request req)
	{
		synchronized (req.store)
		{
			int communityId = req.params.optInt("communityid");
			JSONObject user = req.store.findUser(req.params.optInt("userid", req.userId()));
			if (user == null || user.optInt("userid") != req.userId() || communityId == 0 || user.optInt("communityid") != communityId)
			{
				return Reply.rc(RC_NOT_IN_COMMUNITY, null);
			}
			Store.put(user, "communityid", 0);
			return Reply.ok(null);
		}
	}

	/** Makes the report of an event as a one-page PDF, keeps it, and answers its path. */
	static Reply todayReport(Request req)
	{
		String id = req.query.getOrDefault("id", "");
		byte[] pdf = pdf("Report of event " + id.replaceAll("[^0-9]", ""));
		String path = req.store.saveFile(new Request.Upload("report", "report-" + id.replaceAll("[^0-9]", "") + ".pdf", "application/pdf", pdf));
		JSONObject body = new JSONObject();
		Store.put(body, "url", "/" + path);
		return Reply.json(200, body);
	}

	/** A minimal one-page PDF showing one line of text (ASCII). */
	static byte[] pdf(String text)
	{
		String stream = "BT /F1 18 Tf 72 720 Td (" + text.replace("\\", "").replace("(", "").replace(")", "") + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
		{
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Compares dotted versions ("12.20.0") part by part as numbers. */
	static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			int x = i < pa.length ? parse(pa[i]) : 0;
			int y = i < pb.length ? parse(pb[i]) : 0;
			if (x != y)
			{
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static int parse(String part)
	{
		try
		{
			return Integer.parseInt(part.replaceAll("[^0-9]", ""));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
