/*
 * Singleton cache of each baby's standard face photos, keyed by baby id, kept in step with three
 * server calls. getBabiesStandardPhoto rebuilds the whole map from a fetch. uploadStandardPhoto
 * copies the local file under the returned photo name, then appends the server response for that
 * baby. deleteStandardPhoto removes entries whose "id" matches. Each callback changes the map only
 * when flag is 0, and always passes the original result on to the caller's callback. The same
 * HashMap is shared by these callbacks without locking and is handed out directly by
 * getBaByPhotoMap.
 */
package com.velvivex.toddlercare.data;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.children.BabyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardPhoto {
    /**
     * volatile is what makes double-checked locking sound: other threads cannot see a partly
     * constructed instance through this field.
     */
    private volatile static StandardPhoto instance = null;

    private Map<Integer, ArrayList<JSONObject>> mBaByPhotoMap;

    private StandardPhoto(){
        mBaByPhotoMap = new HashMap<>();
    };

    public static StandardPhoto getInstance(){
        // 双重检查锁定
        if(instance == null) {
            synchronized (StandardPhoto.class) {
                // Checking again under the lock means two threads that both passed the first check
                // still create only one instance.
                if(instance == null) {
                    instance = new StandardPhoto();
                }
            }
        }
        return instance;
    }


    /**
     * Returns the live map, not a copy, so a caller's changes alter the cache.
     */
    public Map<Integer, ArrayList<JSONObject>> getBaByPhotoMap() {
        return mBaByPhotoMap;
    }

    /**
     * The ids are sent as a JSON array under "babies"; for example {1, 2} becomes
     * {"babies":[1,2]}. The community id is taken from BabyData.
     */
    public void getBabiesStandardPhoto(int babies[], final Network.OnOpResult onOpResult)
    {
        JSONObject object = null;
        int communityId = BabyData.getInstance().getCommunityId();
        object = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            for(int baby : babies)
                array.put(baby);
            object.put("babies",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Network.getInstance().postCommunityTask(null, "/v1" + "/facerecognize/babies/face/", object, communityId, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String failLocMessage, JSONObject response, int flag) {

                if(flag==0)
                {
                    // Clearing happens only on success and empties the whole map, so babies
                    // missing from this request lose their entries. On failure the old cache
                    // stays.
                    mBaByPhotoMap.clear();
                    JSONArray photoJsonArray = Network.parseJSONArrayValue(response, "data");
                    if(photoJsonArray != null && photoJsonArray.length() > 0)
                    {
                        for(int i = 0 ; i < photoJsonArray.length() ; ++i)
                        {
                            JSONObject photoJsonObject = photoJsonArray.optJSONObject(i);
                            // optInt returns 0 when "babyid" is missing, so such photos are
                            // grouped under key 0.
                            int babyId = photoJsonObject.optInt("babyid");

                            // Groups the photos by baby. For example, data
                            // [{babyid:5},{babyid:5},{babyid:7}] gives key 5 two entries and key 7
                            // one.
                            ArrayList<JSONObject> photoList = mBaByPhotoMap.get(babyId);
                            if(photoList == null)
                            {
                                photoList = new ArrayList<>();
                                mBaByPhotoMap.put(babyId, photoList);
                            }
                            photoList.add(photoJsonObject);
                        }
                    }
                }

                // The caller is called back on both success and failure, after any map update.
                if (onOpResult != null)
                    onOpResult.onOpResult(requestId, failLocMessage, response, flag);
            }
        });
    }

    public void uploadStandardPhoto(final int babyid, final Uri f, final Network.OnOpResult opresult) {

        // The part is always named "portrait", with file name portrait.jpg and the JPEG MIME type,
        // whatever the source Uri holds.
        Network.FormPhotoObject portrait = new Network.FormPhotoObject(f.toString()) {
            @Override
            public String getName() {
                return "portrait";
            }

            @Override
            public String getFileName() {
                return "portrait.jpg";
            }

            @Override
            public String getMimeType() {
                return Mime.MIME_IMAGE_JPEG.getMimeType();
            }
        };
        // The JsonPath "$.portrait" is used after the upload to read the stored photo name from
        // the response.
        final Pair<String, Network.FormInputStreamObject> formResponsePair = new Pair<>("$.portrait", portrait);
        // For example, babyid 12 gives "/v1/facerecognize/baby/12/".
        final String apipath = "/v1" + "/facerecognize/baby/{babyid}/".replace("{babyid}", String.valueOf(babyid));

        Map<String, Object> formData = new HashMap();
        formData.put("portrait", "portrait");
        formData.put("file", portrait);

        Network.getInstance().submitFormData(apipath, formData, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String failLocMessage, JSONObject response, int flag) {
                if(flag==0)
                {
                    // The local file is handled through onFormResponse before the response is
                    // cached.
                    onFormResponse(formResponsePair, response);

                    ArrayList<JSONObject> photoList = mBaByPhotoMap.get(babyid);
                    if(photoList == null)
                    {
                        photoList = new ArrayList<>();
                        mBaByPhotoMap.put(babyid, photoList);
                    }
                    // The whole response object is cached as the photo entry, so
                    // deleteStandardPhoto can later match it by its "id" field.
                    photoList.add(response);
                }

                if(opresult!=null)
                    opresult.onOpResult(requestId, failLocMessage,response,flag);
            }
        });
    }

    private void onFormResponse(Pair<String, Network.FormInputStreamObject> formResponsePair, JSONObject response) {
        // Nothing happens unless the response has a "portrait" field.
        if (response.has("portrait") && formResponsePair != null) {
            DocumentContext documentContext = JsonPath.parse(response.toString());
            /* 取 portrait 字段 */
            String target = formResponsePair.first;
            // The value at "$.portrait" is read as the server-side photo name.
            String input_name = documentContext.read(target);

            Network.FormInputStreamObject f = formResponsePair.second;

            // If the name is empty, the form object's copyTo is skipped.
            if (f != null && !TextUtils.isEmpty(input_name)) {
                String remote_fn = input_name;
                remote_fn = BabyUtility.formatPhotoUrl(remote_fn);
                f.copyTo(remote_fn);
            }
        }
    }

    public void deleteStandardPhoto(final int babyid, final int faceid, final Network.OnJsonResult onJsonResult) {
        // Unlike the other two calls, this path is built with the SSL service domain in front. For
        // example, babyid 3 and faceid 9 end in "/v1/facerecognize/baby/3/face/9/".
        String fmt = Network.getInstance().getDomainSSLService() + "/v1" + "/facerecognize/baby/{babyid}/face/{faceid}/";
        String apipath = fmt.replace("{babyid}", String.valueOf(babyid)).replace("{faceid}", String.valueOf(faceid));
        // The community id here comes from BabyList, while the fetch takes it from BabyData.
        Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId(), apipath, null, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, int flag) {
                if(flag==0)
                {
                    ArrayList<JSONObject> photoList = mBaByPhotoMap.get(babyid);
                    if(photoList!=null && photoList.size()>0)
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // Every entry whose "id" equals faceid is removed, and an entry without
                        // "id" is read as 0.
                        for(Iterator<JSONObject> i = photoList.iterator(); i.hasNext(); ) {
                            int id = i.next().optInt("id");
                            if(faceid==id)
                                i.remove();
                        }
                    }
                }

                if(onJsonResult!=null)
                    onJsonResult.onJsonResult(requestId, response, flag);
            }
        });
    }
}
