/*
 * Keeps the list of toolbox applications the server authorizes for a community, along with two
 * flags taken from the same answer. queryApp posts the authorized-applications command to
 * "appcenter/service/". On errCode 0 it rebuilds the list and flags, then forwards the raw result
 * to the caller's callback. onLogout resets all of this state, and readers get the list and flags
 * through the getters after a query.
 */
package com.velvivex.toddlercare.toolbox;

import android.text.TextUtils;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolboxApp {

    /**
     * One shared instance is created when the class loads; the private constructor prevents any
     * other.
     */
    public static final ToolboxApp sInstance = new ToolboxApp();

    private boolean mVehicleEnabled;
    private boolean mHasSelfDelete;
    private ArrayList<JSONObject> mApplications;

    private ToolboxApp() {
        mApplications = new ArrayList<JSONObject>();
    }

    public void onLogout() {
        mVehicleEnabled = false;
        mHasSelfDelete = false;
        mApplications.clear();
    }

    public boolean isVehicleEnabled() {
        return mVehicleEnabled;
    }

    public boolean hasSelfDelete() {
        return mHasSelfDelete;
    }

    public ArrayList<JSONObject> getApplications() {
        // This is the live list, not a copy; every query clears and refills this same object.
        return mApplications;
    }

    public JSONObject getApplicationByAppId(String appid) {
        // Compares ids ignoring case and returns the first match, or null when none match;
        // optString gives "" rather than null for a missing id.
        for (JSONObject app : mApplications) {
            String appid_ = app.optString("appid");
            if (appid_ != null && appid_.equalsIgnoreCase(appid)) {
                return app;
            }
        }

        return null;
    }

    private static void queryAuthApps(int communityid, final Network.OnOpResult callback) {
        String command = ItofooProtocol.RequestCommand.AUTHORIZEDAPPLICATIONS.getCommand();
        String script = "appcenter/service/";
        JSONObject param = Network.createJSONObject("communityid", communityid);
        Network.getInstance().postDataTask(command, script, param, new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestId, String command, JSONObject jobj, int errCode) {
                // Results pass through unchanged; the callback here is not null-checked, and
                // queryApp always passes one.
                callback.onOpResult(requestId, command, jobj, errCode);
            }

        });
    }

    public void queryApp(int communityid, final Network.OnOpResult callback) {
        queryAuthApps(communityid, new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestId, String command, JSONObject jobj, int errcod) {
                // Only a successful answer replaces the list and flags; on failure the previous
                // state stays. The state is updated before the caller's callback runs, so the
                // callback already sees the new data.
                if (errcod == 0) {
                    onQueryResult(jobj);
                }
                if (callback != null) {
                    callback.onOpResult(requestId, command, jobj, errcod);
                }
            }

        });
    }

    private void onQueryResult(JSONObject jobj) {
        boolean hasSelfDelete = false;
        boolean vehicleEnabled = false;
        // Cleared first, so a successful answer without an "applications" array leaves an empty
        // list and both flags false.
        mApplications.clear();
        TreeMap<String, JSONObject> map = new TreeMap<String, JSONObject>();
        ArrayList<String> appidList = new ArrayList<String>();
        JSONArray jarray = Network.parseJSONArrayValue(jobj, "applications");
        if (jarray != null && jarray.length() > 0) {
            for (int i = 0; i < jarray.length(); ++i) {
                JSONObject jsonApp = jarray.optJSONObject(i);
                if (jsonApp != null) {
                    String appid = jsonApp.optString("appid");
                    String uri = jsonApp.optString("uri");
                    String logo = jsonApp.optString("logo");
                    // web apps need both uri and logo; otherwise only enabled native apps are kept
                    if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(logo)) {
                        map.put(appid, jsonApp);
                        appidList.add(appid);
                    } else if (ToolboxFragment.sMapNativeApp.containsKey(appid)) {
                        ToolboxFragment.NativeApp appTemp = ToolboxFragment.sMapNativeApp.get(appid);
                        if (appTemp != null && appTemp.enabled()) {
                            map.put(appid, jsonApp);
                            appidList.add(appid);
                        }
                    }
                    // Both flags depend only on a case-insensitive match of the appid, even when
                    // the entry itself was not kept.
                    if (appid.equalsIgnoreCase("webapptodeletedlist")) {
                        hasSelfDelete = true;
                    }
                    if (appid.equalsIgnoreCase("vehicle")) {
                        vehicleEnabled = true;
                    }
                }
            }
        }
        // Output order follows the response order in appidList; for each appid the map supplies
        // the object stored last under that key.
        for (String appid : appidList) {
            if (map.containsKey(appid)) {
                mApplications.add(map.get(appid));
            }
        }
        mHasSelfDelete = hasSelfDelete;
        mVehicleEnabled = vehicleEnabled;
    }
}
