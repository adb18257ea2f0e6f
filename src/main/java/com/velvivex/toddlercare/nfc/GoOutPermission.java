/*
 * Caches, per community id, whether the server grants permission on the teachergoout endpoint, in
 * one shared instance. queryPermission asks the server asynchronously and records the answer when
 * the reply arrives. isEnabled reads that cache, and onLogout empties it.
 */
package com.velvivex.toddlercare.nfc;

import android.util.SparseBooleanArray;

import com.velvivex.itofoolibrary.network.Network;

public class GoOutPermission {
    private static GoOutPermission sInstance = new GoOutPermission();

    /**
     * Unknown communities read as false, so isEnabled stays false until a reply has stored a
     * value.
     */
    private final SparseBooleanArray mMapPermission = new SparseBooleanArray(); // key:community, value:has-permission


    public static GoOutPermission getInstance() {
        return sInstance;
    }


    public boolean isEnabled(int community) {
        return mMapPermission.get(community, false);
    }

    public void onLogout() {
        mMapPermission.clear();
    }

    public void queryPermission(final int community) {
        // The placeholder is replaced by the community id, e.g. community 42 gives
        // .../v1/kindergarten/42/teachergoout/permission/.
        String out_url = Network.getInstance().getDomainSSLService() + "/v1"
                + "/kindergarten/{kindergarten}/teachergoout/permission/".replace("{kindergarten}", String.valueOf(community));
        Network.getInstance().jsonMethodGet(out_url, null, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long idRequest, String response, int rescode) {
                // Result code 0 grants and 404 denies; any other code leaves an earlier cached
                // value untouched, so a failed request does not revoke a permission already seen.
                if (rescode == 0) {
                    mMapPermission.put(community, true);
                } else if (rescode == 404) {
                    mMapPermission.put(community, false);
                }
            }
        });
    }
}
