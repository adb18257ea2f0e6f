/*
 * Subclass of the library's option store that creates its own singleton and sends an option query
 * for one event type in the current community. The response goes to the library's QueryOptionsRes
 * handler.
 */
package com.velvivex.toddlercare.data;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.children.BabyData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Options extends com.velvivex.itofoolibrary.data.Options{
	
	/**
	 * Creates this subclass lazily when the shared sInstance is null. If sInstance already holds
	 * another Options type, the cast throws ClassCastException.
	 */
	public static Options getInstance()
	{
		if(null == sInstance)
		{
			sInstance = new Options();
		}
		
		return (Options)sInstance;
	}
	
	@Override
	public void queryOptions(ItofooProtocol.BabyEvent event){
    	JSONArray mainTypes = new JSONArray();
    	mainTypes.put(event.getEvent());
    	JSONObject request = new JSONObject();
		try {
			request.put("communityid", BabyData.getInstance().getCommunityId());
			// "optypeids" is an array with the single event type given.
			request.put("optypeids", mainTypes);
		} catch (JSONException e) {
			e.printStackTrace();
			// If the request cannot be built, it is not sent at all.
			return;
		}
		
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYOPTION.getCommand(), "kidsrun/webservices", request, new com.velvivex.itofoolibrary.data.Options.QueryOptionsRes(event));
    }

}
