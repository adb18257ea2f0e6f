/*
 * Extends the library's SchoolBus singleton with the calls this app makes for school bus vehicles
 * in the current community. The static request methods build each URL from the SSL domain and the
 * community id, send it through Network, and update the shared instance's state from the reply
 * before calling any caller callback. Delegates registered on the base class that also implement
 * IVehicleListDelegate are told when the vehicle list changes and of every list query result.
 */
package com.velvivex.toddlercare.data;

import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.children.BabyData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolBus extends com.velvivex.itofoolibrary.schoolbus.SchoolBus {

    /**
     * Creates this subclass in the inherited static field on first use; later calls cast and
     * return the same object.
     */
    public static SchoolBus getInstance() {
        if (sInstance == null) {
            sInstance = new SchoolBus();
        }
        return (SchoolBus) sInstance;
    }

    /**
     * Asks for the vehicle list with the community id and user id as parameters, and returns the
     * request id from Network. On success it stores the parsed array and signals a list change;
     * the query result is reported for every code.
     */
    public static long queryBusList() {
        String uri = Network.getInstance().getDomainSSLService() + "/app/vehicle/path/list/";
        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        param.add(new Pair<String, Object>("cid", BabyData.getInstance().getCommunityId()));
        param.add(new Pair<String, Object>("uid", Network.getInstance().getUserId()));
        return Network.getInstance().jsonCommunityAppGet(BabyData.getInstance().getCommunityId(), uri, param, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long opId, String response, int resultCode) {
                if (resultCode == 0) {
                    JSONArray json = Network.parseJSONArray(response);
                    getInstance().onBusList(json);
                    getInstance().notifyVehicleListChanged();
                }

                getInstance().notifyQueryResult(resultCode);
            }
        });
    }

    /**
     * Posts the baby ids for a vehicle and direction. On transport success, a body code of 0 or
     * 1080 that comes with a "group" object starts the bus group locally. The caller's callback
     * always gets the raw reply.
     */
    public static long startBusVehicle(final int vehicleid, final int direction, final List<Integer> babyids, final Network.OnJsonResult result) {
        String uri = Network.getInstance().getDomainSSLService() + "/app/vehicle" + "/path/group/{vehicleid}/";
        // vehicleid 7 gives ".../app/vehicle/path/group/7/".
        uri = uri.replace("{vehicleid}", String.valueOf(vehicleid));
        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        param.add(new Pair<String, Object>("vehicleid", vehicleid));
        param.add(new Pair<String, Object>("direction", direction));

        JSONObject object = new JSONObject();
        try {
            JSONArray jarray = new JSONArray();
            for (Integer id : babyids) {
                jarray.put(id.intValue());
            }
            object.put("babyids", jarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Network.getInstance().jsonCommunityAppPost(BabyData.getInstance().getCommunityId(),
                null, uri, param, object, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long opId, String response, int resultCode) {
                if (resultCode == 0) {
                    JSONObject root = Network.parseJSONObject(response);
                    int code = root.optInt("code");
                    if (code == 0 || code == 1080) {
                        if (root.has("group")) {
                            getInstance().startBusGroup(root);
                        }
                    }
                }

                if (result != null) {
                    result.onJsonResult(opId, response, resultCode);
                }
            }
        });
    }

    /**
     * Sends a PUT with no body to the same group path as startBusVehicle.
     */
    public static long closeBusVehicle(final int vehicleid, final String groupid, final Network.OnJsonResult result) {
        String uri = Network.getInstance().getDomainSSLService() + "/app/vehicle" + "/path/group/{vehicleid}/";
        uri = uri.replace("{vehicleid}", String.valueOf(vehicleid));
        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        param.add(new Pair<String, Object>("vehicleid", vehicleid));
        return Network.getInstance().jsonCommunityAppPut(BabyData.getInstance().getCommunityId(), null, uri, param, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long opId, String response, int resultCode) {
                // A 404 also stops the local group, so a group the server no longer has is still
                // closed on this device.
                if (resultCode == 0 || resultCode == 404) {
                    getInstance().stopBusGroup(vehicleid, groupid);
                }

                if (result != null) {
                    result.onJsonResult(opId, response, resultCode);
                }
            }
        });
    }

    /**
     * Posts the baby ids for the current community and passes the raw reply to the callback; it
     * changes no local state and keeps no request id.
     */
    public static void queryChildInOtherBus(final List<Integer> babyids, final Network.OnJsonResult result) {
        int communityId = BabyData.getInstance().getCommunityId();
        String uri = Network.getInstance().getDomainSSLService() + "/app/vehicle/path/group/baby/list/";
        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        param.add(new Pair<String, Object>("cid", communityId));

        JSONObject object = new JSONObject();
        try {
            JSONArray jarray = new JSONArray();
            for (Integer id : babyids) {
                jarray.put(id.intValue());
            }
            object.put("babyids", jarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().jsonCommunityAppPost(communityId, null, uri, param, object, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long opId, String response, int resultCode) {
                if (result != null) {
                    result.onJsonResult(opId, response, resultCode);
                }
            }
        });
    }

    private void notifyVehicleListChanged() {
        // Iterates a copy so delegates may unregister during the callback; only delegates that
        // implement IVehicleListDelegate are called.
        ArrayList<ISchoolBusDelegate> tmpDelegates = new ArrayList<>(mDelegates);
        for (ISchoolBusDelegate delegate : tmpDelegates) {
            if (delegate instanceof IVehicleListDelegate) {
                ((IVehicleListDelegate) delegate).onVehicleListChanged();
            }
        }
    }

    private void notifyQueryResult(int resultCode) {
        ArrayList<ISchoolBusDelegate> tmpDelegates = new ArrayList<>(mDelegates);
        for (ISchoolBusDelegate delegate : tmpDelegates) {
            if (delegate instanceof IVehicleListDelegate) {
                ((IVehicleListDelegate) delegate).onQueryResult(resultCode);
            }
        }
    }

    @Override
    public void onLogout() {
        // The base state is cleared first, then the vehicle list is dropped so the next query
        // starts empty.
        super.onLogout();
        mVehicleList = null;
    }

    /**
     * Listener type that notifyVehicleListChanged and notifyQueryResult pick out from the base
     * class's delegates.
     */
    public interface IVehicleListDelegate extends ISchoolBusDelegate {
        void onVehicleListChanged();

        void onQueryResult(int resultCode);
    }
}
