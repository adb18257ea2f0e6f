/*
 * Builds the department-log REST URLs, sends requests through the Network singleton and pulls
 * named members out of the JSON replies. Each request method puts the ids into a path template
 * under the SSL service base plus "/v1". It then passes the reply's requestId, result and error to
 * the caller's callback unchanged. The parse helpers return null when the reply is not a JSON
 * object or lacks the member, so callers query first and then parse the result.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogUtils {
    public static void queryLogs(int cid, boolean isHistory, boolean needLast, final Network.OnJsonResult callback) {
        // For example, cid 12 gives the base followed by
        // "/v1/kindergarten/12/departmentlog/deplist/".
        String url = Network.getInstance().getDomainSSLService() + "/v1";
        String function = "/kindergarten/{kindergarten}/departmentlog/deplist/";

        function = function.replace("{kindergarten}", String.valueOf(cid));
        url = url + function;

        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        // Boolean flags are sent as 1 or 0.
        params.add(new Pair<String, Object>("history", isHistory ? 1 : 0));
        params.add(new Pair<String, Object>("needlast", needLast ? 1 : 0));

        // The community id goes to the request as well as into the path.
        Network.getInstance().jsonCommunityAppGet(cid, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String result, int error) {
                callback.onJsonResult(requestID, result, error);
            }
        });
    }

    /**
     * optJSONArray gives null when "deplist" is missing or is not an array.
     */
    public static JSONArray parseDepListByJson(String result) {
        JSONObject jsonObject = Network.parseJSONObject(result);
        if (jsonObject != null) {
            return jsonObject.optJSONArray("deplist");
        }
        return null;
    }

    public static void queryLogList(int cid, int depid, boolean isHistory, final Network.OnJsonResult callback) {
        String function = "/kindergarten/{kindergarten}/departmentlog/{depid}/";
        function = function.replace("{kindergarten}", String.valueOf(cid));
        function = function.replace("{depid}", String.valueOf(depid));

        String url = Network.getInstance().getDomainSSLService() + "/v1";
        url = url + function;

        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("history", isHistory ? 1 : 0));
        // The count parameter is always sent as 0.
        params.add(new Pair<String, Object>("count", 0));

        Network.getInstance().jsonCommunityAppGet(cid, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String result, int error) {
                callback.onJsonResult(requestID, result, error);
            }
        });
    }

    public static JSONArray parseLogListByJson(String result) {
        JSONObject jsonObject = Network.parseJSONObject(result);
        if (jsonObject != null) {
            return jsonObject.optJSONArray("loglist");
        }
        return null;
    }

    public static void deleteLog(int cid, int depid, int ids, final Network.OnJsonResult callback) {
        String function = "/kindergarten/{kindergarten}/departmentlog/{depid}/";
        function = function.replace("{kindergarten}", String.valueOf(cid));
        function = function.replace("{depid}", String.valueOf(depid));

        String url = Network.getInstance().getDomainSSLService() + "/v1";
        url = url + function;

        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        // Only one id is sent per call, as a string under "ids".
        params.add(new Pair<String, Object>("ids", String.valueOf(ids)));

        // The request goes out with the parameters and null as its fourth argument.
        Network.getInstance().jsonCommunityAppDelete(cid, url, params, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String result, int error) {
                callback.onJsonResult(requestID, result, error);
            }
        });
    }

    public static void addLog(int cid, int depid, boolean isAdd, LogRecord logRecord, final Network.OnJsonResult callback) {
        // The flag picks the path segment; cid 5, depid 9 and isAdd false give
        // ".../kindergarten/5/departmentlog/9/edit/".
        String operator = (isAdd == true) ? "add" : "edit";
        String function = "/kindergarten/{kindergarten}/departmentlog/{depid}/{operator}/";
        function = function.replace("{kindergarten}", String.valueOf(cid));
        function = function.replace("{depid}", String.valueOf(depid));
        function = function.replace("{operator}", operator);

        String url = Network.getInstance().getDomainSSLService() + "/v1";
        url = url + function;

        // The request body is the record's protocol JSON; no query parameters are sent.
        JSONObject object = logRecord.encodeToProtocol();
        Network.getInstance().jsonCommunityAppPost(cid, null, url, null, object, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String result, int error) {
                callback.onJsonResult(requestID, result, error);
            }
        });
    }

    public static JSONObject parseLogObjectFromJson(String result) {
        JSONObject jsonObject = Network.parseJSONObject(result);
        if (jsonObject != null) {
            // The reply's "obj" member is returned, or null if it is missing or is not an object.
            return jsonObject.optJSONObject("obj");
        }
        return null;
    }
}
