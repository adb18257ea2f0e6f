/*
 * Wraps the class-transfer web endpoints of one community and keeps the last known unedited count
 * in a process-wide singleton. Each request builds its URL by putting the community id into a path
 * template after the SSL domain, for example 42 giving /app/webappclasstransfer/42/countlist/, and
 * forwards the raw result to the caller's callback. Only queryTransferList changes shared state:
 * on success it stores unedit_count in sInstance and tells every registered delegate. editLog also
 * passes the saved record back into its EditorData before the caller hears of the result.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import android.util.Pair;

import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.toolbox.departmenttransfer.editor.EditorData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordUtils {
    public final static RecordUtils sInstance = new RecordUtils();
    /**
     * Last unedit_count from a successful transfer-list query; reset to 0 on logout.
     */
    private int mUnEditCount;

    public static interface IRecordUnEditCallback{
        void onUnEditCountChanged(int count);
    }

    private final ArrayList<IRecordUnEditCallback> mDelegates = new ArrayList<>();

    public int getUnEditCount() { return mUnEditCount; }
    public void onLogin(){}
    /**
     * Drops all delegates as well as the count, so listeners must register again after a new
     * login.
     */
    public void onLogout(){
        mDelegates.clear();
        mUnEditCount = 0;
    }

    public void addDelegate(IRecordUnEditCallback delegate){mDelegates.add(delegate);}
    public void delDelegate(IRecordUnEditCallback delegate){mDelegates.remove(delegate);}

    private void notifyUnEditCountChanged(int count){
        // Iterates over a copy so a delegate may add or remove delegates from inside its callback
        // without disturbing the loop.
        for(IRecordUnEditCallback delegate :new ArrayList<>(mDelegates)){
            delegate.onUnEditCountChanged(count);
        }
    }

    public static void queryTransferList(int communityId, final Network.OnJsonResult callback){
        String format = "/app/webappclasstransfer/{community}/countlist/";
        final String url = Network.getInstance().getDomainSSLService() + format.replace("{community}", String.valueOf(communityId));

        Network.getInstance().jsonCommunityAppGet(communityId, url, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, String json, int result) {
                if(NegotiationUtils.getErrorCode(json, result) == 0)
                {
                    JSONObject jsonObject = Network.parseJSONObject(json);
                    JSONObject recordsJSONObject = jsonObject != null? jsonObject.optJSONObject("records") : null;
                    // 0 is passed as the default for a missing records object or key, and that
                    // value reaches the delegates like any other count.
                    int unEditCount = Network.parseIntValue(recordsJSONObject, "unedit_count", 0);
                    sInstance.mUnEditCount = unEditCount;
                    sInstance.notifyUnEditCountChanged(unEditCount);
                }
                // The caller's callback runs after the shared count is updated, and runs on
                // failure as well.
                callback.onJsonResult(id, json, result);
            }
        });
    }

    public static void queryLogList(int communityId, Integer depId, Integer babyId, Boolean isEdit, final Network.OnJsonResult callback){
        String format = "/app/webappclasstransfer/{community}/loglist/";
        final String url = Network.getInstance().getDomainSSLService() + format.replace("{community}", String.valueOf(communityId));
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        // Each filter is sent only when non-null; isEdit true becomes isedit=1 and false isedit=0,
        // and with all three null the request carries no parameters.
        if (isEdit != null)
        {
            parameters.add(new Pair<>("isedit", String.valueOf(isEdit ? 1 : 0)));
        }

        if(depId != null)
        {
            parameters.add(new Pair<>("depid", String.valueOf(depId)));
        }

        if(babyId != null)
        {
            parameters.add(new Pair<>("babyid", String.valueOf(babyId)));
        }

        Network.getInstance().jsonCommunityAppGet(communityId, url, parameters, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, String json, int result) {
                callback.onJsonResult(id, json, result);
            }
        });
    }

    public static void deleteLog(int communityId, int logId, final Network.OnJsonResult callback){
        String format = "/app/webappclasstransfer/{community}/loglist/";
        final String url = Network.getInstance().getDomainSSLService() + format.replace("{community}", String.valueOf(communityId));
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        // The delete goes to the same loglist path as the list query, naming the single log
        // through the ids parameter.
        parameters.add(new Pair<>("ids", String.valueOf(logId)));
        Network.getInstance().jsonCommunityAppDelete(communityId, url, parameters, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, String json, int result) {
                callback.onJsonResult(id, json, result);
            }
        });
    }

    public static void editLog(int communityId, final EditorData data, final Network.OnJsonResult callback){
        String format = "/app/webappclasstransfer/{community}/edit/";
        final String url = Network.getInstance().getDomainSSLService() + format.replace("{community}", String.valueOf(communityId));
        EditorData.CommitFormData commitFormData = data.generateCommitFormData();

        Network.getInstance().jsonCommunityAppFormPost(communityId, url, null, null, commitFormData.parameters, commitFormData.attachments, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, String json, int result) {
                // Here success is judged by the transport result alone; the body's code is checked
                // inside getJsonLogByResponse.
                if(result == 0)
                {
                    JSONObject recordsJSONObject = RecordUtils.getJsonLogByResponse(json);
                    if(recordsJSONObject != null)
                    {
                        // The saved record is handed to the editor data before the caller's
                        // callback runs.
                        data.onFormResponse(recordsJSONObject);
                    }

                }
                callback.onJsonResult(id, json, result);
            }
        });
    }

    /**
     * Returns the record only when the body parses, its code is 0 and records is an array of
     * exactly one element; two records, an empty array or a non-zero code all give null.
     */
    public static JSONObject getJsonLogByResponse(String json){
        JSONObject jsonMessageWithRespone = Network.parseJSONObject(json);
        if(jsonMessageWithRespone != null)
        {
            int code = jsonMessageWithRespone.optInt("code");
            if (code == 0)
            {
                JSONObject recordsJSONObject;
                JSONArray jsonArray = jsonMessageWithRespone.optJSONArray("records");
                if (jsonArray != null && jsonArray.length() == 1)
                {
                    recordsJSONObject = jsonArray.optJSONObject(0);
                    return recordsJSONObject;
                }
            }
        }
        return null;
    }
}
