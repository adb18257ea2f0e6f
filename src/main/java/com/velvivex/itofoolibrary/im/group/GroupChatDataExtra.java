/*
 * Looks up group chat members by user id in a teacher array and a child/guardian array. It serves
 * display names and logos, builds the sender's own entry for outgoing messages, and drops members
 * who left. Constructors and setters replace null with an empty array, so neither array is ever
 * null. Every lookup is a linear scan that returns the first match, and getSelfExtra tries
 * teachers before guardians.
 */
package com.velvivex.itofoolibrary.im.group;

import android.content.Context;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is in a group chat, as a group's basicinfo "data" and each message's "fromextra" carry it:
 * {"teachers":[{"userid","name","logo"}], "children":[{"babyid","name","guardians":[{"userid",
 * "name","relationship","logo"}]}]}. A message's fromextra holds only its sender.
 */
public class GroupChatDataExtra
{
	private JSONArray mTeachers = new JSONArray();
	private JSONArray mChildren = new JSONArray();

	public GroupChatDataExtra()
	{
	}

	/**
	 * A null extra, or one missing either key, leaves the matching array empty.
	 */
	public GroupChatDataExtra(JSONObject extra)
	{
		if (extra != null)
		{
			setTeachers(extra.optJSONArray("teachers"));
			setChildrenWithGuardians(extra.optJSONArray("children"));
		}
	}

	public void setTeachers(JSONArray teachers)
	{
		// The given array is stored as is, so removeMembers later edits the caller's JSON as well.
		mTeachers = (teachers != null) ? teachers : new JSONArray();
	}

	public void setChildrenWithGuardians(JSONArray children)
	{
		mChildren = (children != null) ? children : new JSONArray();
	}

	private JSONObject findTeacher(int userId)
	{
		for (int i = 0; i < mTeachers.length(); i++)
		{
			JSONObject teacher = mTeachers.optJSONObject(i);
			// optInt gives 0 for a missing userid, so a userId of 0 matches any teacher entry
			// without one.
			if (teacher != null && teacher.optInt("userid") == userId)
				return teacher;
		}
		return null;
	}

	/** The child and guardian entries of the guardian userId, or null. */
	private JSONObject[] findGuardian(int userId)
	{
		// Scans children in order, so a user who guards two children is always found under the
		// first one only.
		for (int i = 0; i < mChildren.length(); i++)
		{
			JSONObject child = mChildren.optJSONObject(i);
			JSONArray guardians = (child != null) ? child.optJSONArray("guardians") : null;
			for (int j = 0; guardians != null && j < guardians.length(); j++)
			{
				JSONObject guardian = guardians.optJSONObject(j);
				if (guardian != null && guardian.optInt("userid") == userId)
					return new JSONObject[] { child, guardian };
			}
		}
		return null;
	}

	public boolean isUserInTeacher(int userId)
	{
		return findTeacher(userId) != null;
	}

	public boolean isUserInGuardian(int userId)
	{
		return findGuardian(userId) != null;
	}

	public String getTeacherShowName(Context context, int userId)
	{
		JSONObject teacher = findTeacher(userId);
		return (teacher != null) ? teacher.optString("name") : "";
	}

	/** The guardian as the child's relation, e.g. "Mia's mother". */
	public String getGuardianShowName(Context context, int userId)
	{
		JSONObject[] found = findGuardian(userId);
		if (found == null)
			return "";
		// An empty relationship shows the guardian's own name; otherwise the child's name and the
		// relationship fill the format string, in that order.
		String relationship = found[1].optString("relationship");
		if (relationship.isEmpty())
			return found[1].optString("name");
		return String.format(context.getString(R.string.chat_relationship_format), found[0].optString("name"), relationship);
	}

	public String getTeacherLogoFromExtra(int userId)
	{
		JSONObject teacher = findTeacher(userId);
		// A missing logo yields null, not an empty string.
		return (teacher != null) ? teacher.optString("logo", null) : null;
	}

	public String getGuardianLogoFromExtra(int userId)
	{
		JSONObject[] found = findGuardian(userId);
		return (found != null) ? found[1].optString("logo", null) : null;
	}

	/** The logged-in user's own entry, in the same shape, to send as a message's fromextra. */
	public JSONObject getSelfExtra()
	{
		// Only the first role found goes in: the teacher entry under teachers, else a child
		// holding just this guardian, else an empty object.
		int userId = Network.getInstance().getUserId();
		JSONObject self = new JSONObject();
		try
		{
			JSONObject teacher = findTeacher(userId);
			if (teacher != null)
			{
				self.put("teachers", new JSONArray().put(teacher));
				return self;
			}
			JSONObject[] found = findGuardian(userId);
			if (found != null)
			{
				// The child is copied through its string form, so replacing guardians on the copy
				// leaves the group's own child entry intact.
				JSONObject child = new JSONObject(found[0].toString());
				child.put("guardians", new JSONArray().put(found[1]));
				self.put("children", new JSONArray().put(child));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return self;
	}

	/** Takes the members (user ids or entries with "userid") out of the group. */
	public void removeMembers(JSONArray members)
	{
		for (int m = 0; members != null && m < members.length(); m++)
		{
			JSONObject member = members.optJSONObject(m);
			// A member that is not a JSON object is read as a bare user id.
			int userId = (member != null) ? member.optInt("userid") : members.optInt(m);
			// Walks backwards so remove(i) never shifts an entry not yet checked; every matching
			// entry is removed, duplicates included.
			for (int i = mTeachers.length() - 1; i >= 0; i--)
			{
				JSONObject teacher = mTeachers.optJSONObject(i);
				if (teacher != null && teacher.optInt("userid") == userId)
					mTeachers.remove(i);
			}
			// A child stays in the array even after its last guardian is removed.
			for (int i = 0; i < mChildren.length(); i++)
			{
				JSONObject child = mChildren.optJSONObject(i);
				JSONArray guardians = (child != null) ? child.optJSONArray("guardians") : null;
				for (int j = (guardians != null) ? guardians.length() - 1 : -1; j >= 0; j--)
				{
					JSONObject guardian = guardians.optJSONObject(j);
					if (guardian != null && guardian.optInt("userid") == userId)
						guardians.remove(j);
				}
			}
		}
	}
}
