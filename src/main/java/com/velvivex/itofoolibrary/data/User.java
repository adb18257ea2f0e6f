/*
 * Sends edits of the logged-in user's account and reports each outcome to the registered
 * observers. Password and nickname go as a JSON request through postDataTask, and the logo goes as
 * a multipart form through submitFormData. All three use a result handler from notifier().
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * Changes to the user's own account, sent with EDITUSER {"password"} / {"nickname"} / a logo
 * file part "logo"; each observer hears onResult(EDITUSER, rc). A change the server takes is
 * kept in Network and asked for again in UserInfoList, whose delegates hear of it.
 */
public class User
{
	public interface UserChangeObserver
	{
		void onResult(ItofooProtocol.RequestCommand command, int errorCode);
	}
	
	private final ArrayList<UserChangeObserver> mObservers = new ArrayList<UserChangeObserver>();
	
	public void addObserver(UserChangeObserver observer)
	{
		if(null != observer && !mObservers.contains(observer))
			mObservers.add(observer);
	}
	
	public void removeObserver(UserChangeObserver observer)
	{
		mObservers.remove(observer);
	}
	
	private Network.OnOpResult notifier()
	{
		// A fresh handler is made per request, and all of them read the same observer list.
		return new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A success with no body is still reported to observers but updates nothing.
				if(rc == 0 && null != result)
				{
					Network.getInstance().updateUser(result);
					// Asks again for the user's info so that UserInfoList's delegates learn of the
					// change; the id is read after updateUser.
					UserInfoList.queryUserInfo(Network.getInstance().getUserId());
				}
				// Observers always hear EDITUSER, whichever field changed. A copy is iterated so
				// that one observer may remove itself.
				for(UserChangeObserver observer : new ArrayList<UserChangeObserver>(mObservers))
					observer.onResult(ItofooProtocol.RequestCommand.EDITUSER, rc);
			}
		};
	}
	
	private void edit(String key, String value)
	{
		JSONObject params = new JSONObject();
		try
		{
			// A failed put only prints the trace; the request is still sent.
			params.put(key, value);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EDITUSER.getCommand(), "auth/service", params, notifier());
	}
	
	public void changePassword(String password)
	{
		edit("password", password);
	}
	
	public void editNickname(String nickname)
	{
		edit("nickname", nickname);
	}
	
	public void editLogo(Uri uri)
	{
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("request", ItofooProtocol.RequestCommand.EDITUSER.getCommand());
		// The command and an empty parameter object travel as form fields next to the file part.
		form.put("parameters", new JSONObject().toString());
		// uri must not be null, because its string is taken here. The part is always named "logo"
		// and sent as "logo.jpg" with the JPEG type, whatever the file holds.
		form.put("logo", new Network.FormPhotoObject(uri.toString())
		{
			@Override
			public String getName()
			{
				return "logo";
			}
			
			@Override
			public String getFileName()
			{
				return "logo.jpg";
			}
			
			@Override
			public String getMimeType()
			{
				return Mime.MIME_IMAGE_JPEG.getMimeType();
			}
		});
		Network.getInstance().submitFormData("auth/service", form, notifier());
	}
}
