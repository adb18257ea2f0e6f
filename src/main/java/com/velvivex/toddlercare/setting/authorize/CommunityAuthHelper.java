/*
 * Keeps the signed-in user's community authorization state in one shared instance: two flags
 * (expiry tip and expired) and the last JSON the server returned. getCommunityAuth fetches the
 * authorization record over HTTPS for the baby's community, or for a stored selection when the
 * baby has none. The response then updates the expired flag, is cached in memory and in Setting
 * under KEY_COMMUNITY_AUTH, and is passed on to the caller's callback. onLogout clears all three
 * pieces of state, and setAuthExpired(int) maps the status codes below onto the expired flag.
 */
package com.velvivex.toddlercare.setting.authorize;

import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.children.BabyData;

import org.json.JSONObject;

public class CommunityAuthHelper {
    /**
     * These five codes are the values setAuthExpired(int) recognises; the server's has_expired
     * field is fed in as one of them.
     */
    public static final int STATUS_NOT_EXPIRE = 0;      //未过期
    public static final int STATUS_EXPIRED = 1;         //过期
    public static final int STATUS_EXPIRING = 2;        //即将过期
    public static final int STATUS_NOT_AUTH = 3;        //未授权
    public static final int STATUS_NOT_RANGE = 4;       //不在范围

    protected static CommunityAuthHelper sInstance = new CommunityAuthHelper();
    public static CommunityAuthHelper getInstance() {
        return sInstance;
    }

    private boolean isAuthExpireTips = false;
    private boolean isAuthExpired = false;
    private JSONObject mAuthJSONObject;


    public boolean isAuthExpireTips() {
        return isAuthExpireTips;
    }

    public void setAuthExpireTips(boolean isAuthExpireTips) {
        this.isAuthExpireTips = isAuthExpireTips;
    }

    /**
     * Only status 0 clears the tip flag; any other value, including expiring, not authorized, out
     * of range or an unknown code, turns it on.
     */
    public void setAuthExpireTips(int nStatus) {
        isAuthExpireTips = nStatus != 0;
    }

    public boolean isAuthExpired() {
        return isAuthExpired;
    }

    public void setAuthExpired(boolean isAuthExpired) {
        this.isAuthExpired = isAuthExpired;
    }

    /**
     * Expired (1), not authorized (3) and out of range (4) count as expired. Not expired (0),
     * expiring (2) and any unknown code count as not expired, so status 2 still leaves access
     * open.
     */
    public void setAuthExpired(int nStatus) {
        switch (nStatus) {
        case STATUS_NOT_EXPIRE:
            isAuthExpired = false;
            break;
        case STATUS_EXPIRED:
            isAuthExpired = true;
            break;
        case STATUS_EXPIRING:
            isAuthExpired = false;
            break;
        case STATUS_NOT_AUTH:
            isAuthExpired = true;
            break;
        case STATUS_NOT_RANGE:
            isAuthExpired = true;
            break;
        default:
            isAuthExpired = false;
            break;
        }
    }

    public JSONObject getAuthJSONObject() {
        return mAuthJSONObject;
    }

    public void onLogout() {
        isAuthExpireTips = false;
        isAuthExpired = false;
        mAuthJSONObject = null;
    }

    public void getCommunityAuth(final Network.OnHttpResult callback) {
        // Returns without invoking the callback when not logged in, so a caller must not wait on
        // that callback.
        if(!Network.getInstance().isLoginOK()) {
            return;
        }

        // fall back to the stored community when the baby has none
        int communityId = BabyData.getInstance().getCommunityId();
        if (communityId == 0)
            communityId = SPUtility.getInt("selectedCommunityid");

        // Example: for community 12 the URL is the SSL service domain followed by
        // /v1/kindergarten/12/communityauth/.
        String endpoint = Network.getInstance().getDomainSSLService() + "/v1"
                + "/kindergarten/{kindergarten}/communityauth/".replace("{kindergarten}", String.valueOf(communityId));

        Network.getInstance().httpMethodGet(endpoint, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long id, JSONObject data, int code) {
                // A null body leaves the expired flag unchanged. A missing has_expired reads as 0
                // through optInt, which means not expired.
                if(data != null) {
                    int hasExpired = data.optInt("has_expired");
                    CommunityAuthHelper.getInstance().setAuthExpired(hasExpired);
                }
                // Runs even when data is null, so the cached JSON and the stored setting are
                // replaced by null in that case.
                mAuthJSONObject = data;
                Setting.sInstance.setJSONObjectSettingByKey("KEY_COMMUNITY_AUTH", mAuthJSONObject);
                // The callback fires only after the state above is updated, so it can read
                // getAuthJSONObject() and isAuthExpired() directly.
                if (callback != null)
                    callback.onHttpResult(id, data, code);
            }
        });
    }
}
