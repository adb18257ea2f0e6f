/*
 * Keeps the community's event templates in memory by name and mirrors them into the account
 * settings. checkLoadDb fills the map from settings once per session. Server answers then replace
 * the whole map or merge single templates into it. Each answer is saved back and reported to the
 * delegates. A name-level query runs at most once at a time, and onLogout resets everything so the
 * next session loads afresh.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The community's templates for user-defined events, kept with the account's settings.
 * QUERYEVENTTEMPLATE {"communityid", "name"?} answers {"templates":[{"name", "eventname",
 * "icon", ...}]}: all templates of the community, or the one named.
 */
public class EventTemplate
{
	private static final String SETTING_KEY = "EVENT_TEMPLATE";
	
	public static final EventTemplate sInstance = new EventTemplate();
	
	public interface ITemplateDelegate
	{
		/** name is the template that came in, null when the whole list changed. */
		void onTemplateChanged(String name);
	}
	
	/**
	 * Insertion order is kept, so templates list in the order they first arrived. A template that
	 * arrives again replaces its content but keeps its place.
	 */
	private final LinkedHashMap<String, JSONObject> mTemplates = new LinkedHashMap<String, JSONObject>();
	private final ArrayList<ITemplateDelegate> mDelegates = new ArrayList<ITemplateDelegate>();
	/**
	 * Names with a request in flight, so startQuery does not ask twice for the same one.
	 */
	private final ArrayList<String> mQuerying = new ArrayList<String>();
	private boolean mDbLoaded = false;
	
	public void addDelegate(ITemplateDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(ITemplateDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	private void notifyChanged(String name)
	{
		for(ITemplateDelegate delegate : new ArrayList<ITemplateDelegate>(mDelegates))
			delegate.onTemplateChanged(name);
	}
	
	/**
	 * The names of the community's templates.
	 */
	public ArrayList<String> getCommunityTemplates()
	{
		// Returns a copy, so changing it does not touch the map.
		return new ArrayList<String>(mTemplates.keySet());
	}
	
	/**
	 * The template as JSON text, null when it is not known here.
	 */
	public String getTemplateByName(String name)
	{
		JSONObject template = mTemplates.get(name);
		return (null != template) ? template.toString() : null;
	}
	
	/**
	 * The event name the template shows, or the template name itself.
	 */
	public String getEventNameByName(String name)
	{
		JSONObject template = mTemplates.get(name);
		// An unknown template, or one without eventname, shows its own name.
		return (null != template) ? template.optString("eventname", name) : name;
	}
	
	public void checkLoadDb()
	{
		if(mDbLoaded)
			return;
		// The flag is set before reading, so later calls do nothing even when nothing was saved.
		mDbLoaded = true;
		JSONObject saved = Setting.sInstance.getJSONObjectSettingByKey(SETTING_KEY);
		JSONArray templates = (null != saved) ? saved.optJSONArray("templates") : null;
		// Saved templates fill only an empty map, so templates already fetched this session are
		// not replaced by older saved ones.
		if(null != templates && mTemplates.isEmpty())
			putAll(templates);
	}
	
	private void putAll(JSONArray templates)
	{
		for(int i = 0; i < templates.length(); i++)
		{
			JSONObject template = templates.optJSONObject(i);
			// Templates without a name are skipped, since the name is their key.
			String name = (null != template) ? template.optString("name", "") : "";
			if(!name.isEmpty())
				mTemplates.put(name, template);
		}
	}
	
	private void saveToDb()
	{
		// The whole map is saved each time, so the stored copy matches memory after every answer.
		Setting.sInstance.setJSONObjectSettingByKey(SETTING_KEY,
				Network.createJSONObject("templates", new JSONArray(mTemplates.values())));
	}
	
	public static void queryCommunityTemplates(int communityId)
	{
		sInstance.query(communityId, null);
	}
	
	/**
	 * Asks once for a template that is not known yet.
	 */
	public void startQuery(String name)
	{
		if(null == name || name.isEmpty() || mQuerying.contains(name))
			return;
		mQuerying.add(name);
		query(BabyEvent.communityId(), name);
	}
	
	private void query(int communityId, final String name)
	{
		JSONObject params = Network.createJSONObject("communityid", communityId);
		try
		{
			if(null != name)
				params.put("name", name);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYEVENTTEMPLATE.getCommand(),
				BabyEvent.SCRIPT, params, communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// The name is released whatever the outcome, so a failed lookup can be asked for
				// again.
				if(null != name)
					mQuerying.remove(name);
				JSONArray templates = (rc == 0) ? Network.parseJSONArrayValue(result, "templates") : null;
				if(null == templates)
					return;
				// A full answer replaces the map, while a named one merges into it. A failed
				// answer changes nothing and notifies no one.
				if(null == name)
					mTemplates.clear();
				putAll(templates);
				saveToDb();
				notifyChanged(name);
			}
		});
	}
	
	public void onLogout()
	{
		mTemplates.clear();
		mQuerying.clear();
		// Resetting the flag lets the next session load its saved templates again.
		mDbLoaded = false;
	}
}
