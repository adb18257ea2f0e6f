/*
 * getErrorCode folds a transport error and a JSON body into one int, with 0 meaning success, and
 * showErrorAlert turns that int into a "sent" or "failed" alert. addEventType builds the delete
 * application body and posts it to the community's negotiation path, leaving the reply to the
 * caller's callback.
 */
package com.velvivex.itofoolibrary.negotiation;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

/**
 * Applications to the unit about an event that may no longer be changed here (a "delete
 * application" for an event older than the edit window), and the error code of the app
 * services' replies: the transport error, else the body's "code" (0 success).
 */
public class NegotiationUtils
{
	public static final String TYPE_DELETE = "delete";

	/**
	 * The outcome of a reply: the transport error when there is one, else the body's "code". A
	 * body that cannot be read, or that has no "code", counts as a bad reply.
	 */
	public static int getErrorCode(String json, int error)
	{
		// A transport error takes precedence over any body that came back.
		if (error != 0)
			return error;
		JSONObject body = Network.parseJSONObject(json);
		if (body == null || !body.has("code"))
			return Network.ERROR_BAD_REPLY;
		// {"code":0} gives 0 and {"code":403} gives 403. Unreadable text, {"msg":"x"}, or a
		// non-numeric code give ERROR_BAD_REPLY.
		return body.optInt("code", Network.ERROR_BAD_REPLY);
	}

	/**
	 * Sends a delete application for the child's event to its community:
	 * POST S/v1/kindergarten/{communityId}/negotiation/ {"babyid","eventid","eventtype","type":"delete"}.
	 */
	public static void addEventType(int communityId, int babyId, EventInformation info, Network.OnJsonResult callback)
	{
		JSONObject body = new JSONObject();
		Network.jsonObjectPut(body, "babyid", babyId);
		Network.jsonObjectPut(body, "eventid", info._eventId);
		Network.jsonObjectPut(body, "eventtype", info._type);
		// The type is always "delete" here, whatever the event.
		Network.jsonObjectPut(body, "type", TYPE_DELETE);
		String url = Network.getInstance().getDomainSSLService() + "/v1/kindergarten/" + communityId + "/negotiation/";
		Network.getInstance().jsonCommunityAppPost(communityId, null, url, null, body, callback);
	}

	/** Tells the outcome of an application: sent (0) or failed (any other code). */
	public static void showErrorAlert(Fragment fragment, int errorCode)
	{
		// Nothing is shown once the fragment is detached, because its parent fragment manager is
		// needed.
		if (fragment == null || !fragment.isAdded())
			return;
		// Any non-zero code, including transport errors and ERROR_BAD_REPLY, shows the same
		// "failed" message.
		int msgId = errorCode == 0 ? R.string.negotiation_apply_sent_settings : R.string.negotiation_apply_failed_settings;
		ZDialogFragment.ZAlertViewFragment.newInstance(msgId).show(fragment.getParentFragmentManager(), "negotiation_alert");
	}
}
