/*
 * Keeps the face-recognition photo distribution flow for one community as a singleton:
 * createPhotoTask saves a local record of the chosen photos, asks the server for an upload task,
 * then queues one PhotouploadTask per photo. submitEvent sends the queue head, and each task's
 * callback calls submitEvent again, so photos go up one at a time in label order. Each server
 * reply is merged into the CoreDataPhotoDistribute table, with the local label-to-URI map carried
 * over by key. Registered FaceRecognizeDelegate listeners get every reply. Other requests read the
 * feature switch, out-of-range state and task details.
 */
package com.velvivex.toddlercare.data;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDistribute {
    /**
     * Created eagerly; PhotouploadTask callbacks reach the shared queue and listeners through this
     * instance.
     */
    public static final PhotoDistribute sInstance = new PhotoDistribute();
    /**
     * Listeners in registration order; addDelegate skips duplicates, so each one is called once
     * per event.
     */
    private ArrayList<FaceRecognizeDelegate> mDelegates = new ArrayList<>();

    /**
     * Cleared after getPhotouploadTaskInfo succeeds; set elsewhere.
     */
    public boolean isNeedUpdate = false;
    /**
     * Starts true and changes only when getPhotoupDistributeEnable gets a definite answer.
     */
    private boolean isDistributeEnable = true;
    private boolean isOutRange = false;
    /**
     * False only while a create-task request is in flight; isUploadFinish reads it.
     */
    private boolean isCreateFinish = true;
    /**
     * Uploads still to send, in label order. The head is removed when it is submitted, so an
     * upload that is in flight is no longer listed.
     */
    private ArrayList<PhotouploadTask> mPhotouploadQueuedTasks = new ArrayList<>();

    public void addDelegate(FaceRecognizeDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void delDelegate(FaceRecognizeDelegate delegate) {
        if (mDelegates.contains(delegate)) {
            mDelegates.remove(delegate);
        }
    }

    private void notifyFaceRecognizeUpdates(JSONObject response) {
        ArrayList<FaceRecognizeDelegate> tmpDelegates;
        // Loops over a copy so a delegate may add or remove listeners from inside its callback
        // without breaking the loop.
        tmpDelegates = (ArrayList<FaceRecognizeDelegate>) mDelegates.clone();
        for (FaceRecognizeDelegate delegate : tmpDelegates) {
            delegate.onDistributePhoto(response);
        }
    }

    private void notifyFaceRecognizezError(JSONObject response, int resultCode) {
        ArrayList<FaceRecognizeDelegate> tmpDelegates;
        tmpDelegates = (ArrayList<FaceRecognizeDelegate>) mDelegates.clone();
        for (FaceRecognizeDelegate delegate : tmpDelegates) {
            delegate.onFaceRecognizezError(response, resultCode);
        }
    }

    public boolean isDistributeEnable() {
        return isDistributeEnable;
    }

    public boolean isOutRange() {
        return isOutRange;
    }

    /**
     * Returns the value it was given, not the old one.
     */
    public boolean setOutRange(boolean isOutRange) {
        this.isOutRange = isOutRange;
        return isOutRange;
    }

    /**
     * Labels are the photo's array index, "photo" + i. The local record, the request body and the
     * queued tasks all use the same labels, which is how uploads are matched back to local URIs
     * later.
     */
    public void createPhotoTask(final int communityid, final int[] babyids, final Uri[] photos) {
        isCreateFinish = false;

        // The random key ties the local record to the server task, because
        // createCoreDataPhotoDistribute(JSONObject) looks up the local paths by this key.
        String key = UUID.randomUUID().toString();

        // The local copy is written before the request, so the URIs are stored even if the request
        // fails.
        PhotoDistribute.addLoacalPathToDb(key, communityid, babyids, photos);

        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("communityid", communityid);

            // For babyids {3, 5} and two photos, the body holds "babies": [3, 5] and "photos":
            // ["photo0", "photo1"].
            JSONArray babyids_jarry = new JSONArray();
            for (int i = 0; i < babyids.length; ++i) {
                babyids_jarry.put(babyids[i]);
            }
            object.put("babies", babyids_jarry);

            JSONArray photolabels = new JSONArray();
            for (int i = 0; i < photos.length; ++i) {
                photolabels.put("photo" + i);
            }
            object.put("photos", photolabels);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(null, "v1/facerecognize/babies/photouploadtask/", object, communityid,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long opId, String path, JSONObject response, int resultCode) {
                        // Set for every result code, so a failed create also counts as finished.
                        isCreateFinish = true;
                        if (resultCode == 0) {
                            // Stores the server's version of the task, which picks up localpaths
                            // from the record saved under the same key.
                            updateToDb(createCoreDataPhotoDistribute(response));
                            int taskid = response.optInt("id");
                            String key = response.optString("key");
                            // Any tasks left from an earlier create are dropped; only this task's
                            // photos are queued.
                            mPhotouploadQueuedTasks.clear();
                            for (int i = 0; i < photos.length; ++i) {
                                PhotouploadTask task = new PhotouploadTask(taskid, key, "photo" + i, photos[i].toString());
                                mPhotouploadQueuedTasks.add(task);
                            }
                            notifyFaceRecognizeUpdates(response);
                            // Starts the chain; each finished upload submits the next one.
                            submitEvent();
                        } else if (resultCode == Network.ERROR_LOGGED_OUT) {
                            // A logged-out result wipes the table and tells no listener.
                            clearTable();
                        } else if (resultCode == 1100) {
                            // Result code 1100 wipes the table and goes to the error callback
                            // instead of the update callback.
                            clearTable();
                            notifyFaceRecognizezError(response, resultCode);
                        } else {
                            notifyFaceRecognizeUpdates(response);
                        }
                    }
                }
        );
    }

    public boolean isUploadFinish() {
        // True when no create request is pending and no upload is waiting to be sent.
        return isCreateFinish && mPhotouploadQueuedTasks.isEmpty();
    }

    public void submitEvent() {
        // With no login the queue is kept, so a later call can resume it.
        if (!Network.getInstance().isLoginOK()) return;
        if(mPhotouploadQueuedTasks.isEmpty()) return;
        // Removing the task before submitting it means each task is sent at most once.
        PhotouploadTask task = mPhotouploadQueuedTasks.remove(0);
        task.submit();
    }

    public void onLogout() {
        mPhotouploadQueuedTasks.clear();
    }

    /**
     * One multipart upload of a single photo to a server task. It also acts as its own result
     * callback.
     */
    private class PhotouploadTask implements Network.OnOpResult {

        private final int taskid;
        private final String key;
        private final String filename;
        private final String path;
        /**
         * Set in submit and read in onOpResult. It pairs the JsonPath of this label's server path
         * with the photo object that was sent.
         */
        private Pair<String, Network.FormInputStreamObject> pair;

        PhotouploadTask(int taskid, String key, String filename, String path) {
            this.taskid = taskid;
            this.key = key;
            this.filename = filename;
            this.path = path;
        }

        public void submit() {
            final String photolabel = filename;
            // Names the form part after the label, with a ".jpg" file name and the JPEG MIME type,
            // whatever the file at path really is.
            final Network.FormPhotoObject photoObject = new Network.FormPhotoObject(path) {
                @Override
                public String getName() {
                    return photolabel;
                }

                @Override
                public String getFileName() {
                    return photolabel + ".jpg";
                }

                @Override
                public String getMimeType() {
                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                }
            };

            // Builds the JsonPath used to read the server path for this label from the response.
            // For example "photo1" gives "$.uploads.['photo1'].path".
            String checkpath = String.format("$.uploads.['%s'].path", filename);
            pair = new Pair<String, Network.FormInputStreamObject>(checkpath, photoObject);

            // The replace binds to the right-hand literal, which holds the placeholder. taskid 42
            // gives "v1/facerecognize/babies/photouploadtask/42/upload/".
            String uri = "v1" + "/facerecognize/babies/photouploadtask/{taskid}/upload/"
                    .replace("{taskid}", String.valueOf(taskid));

            Map<String, Object> props = new HashMap<>();
            props.put("filename", filename);
            props.put("file", photoObject);

            Network.getInstance().submitFormData(uri, props, this);
        }

        @Override
        public void onOpResult(long opId, String path, JSONObject response, int resultCode) {
            // Only a successful reply updates the stored record; listeners are told either way.
            if (resultCode == 0) {
                onFormResponse(pair, response);
                updateToDb(createCoreDataPhotoDistribute(response));
            }
            PhotoDistribute.sInstance.notifyFaceRecognizeUpdates(response);
            // Runs even after a failure, so one failed photo does not stop the rest of the queue.
            PhotoDistribute.sInstance.submitEvent();
        }

    }

    /**
     * Finds the server path given for this label and hands the formatted URL of that path to the
     * photo object's copyTo. It does nothing when the reply has no "uploads", when no pair is set,
     * or when the path is empty.
     */
    private void onFormResponse(Pair<String, Network.FormInputStreamObject> pair, JSONObject response) {
        if (!response.has("uploads") || pair == null) return;
        String checkpath = pair.first;
        DocumentContext path_jp = JsonPath.parse(response.toString());
        String upload_path = (String) path_jp.read(checkpath);

        Network.FormInputStreamObject inputStream = pair.second;
        if (inputStream != null && !TextUtils.isEmpty(upload_path)) {
            inputStream.copyTo(BabyUtility.formatPhotoUrl(upload_path));
        }
    }

    public void getPhotoupDistributeEnable(int communityid) {
        String path = "/v1" + "/facerecognize/community/{communityid}/enable/";
        path = path.replace("{communityid}", String.valueOf(communityid));
        String uri = Network.getInstance().getDomainSSLService() + path;

        // A 0 result enables the feature and any other result disables it, except a not-connected
        // result.
        Network.getInstance().httpMethodGet(uri, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long opId, JSONObject json, int resultcode) {
                if (resultcode == 0) {
                    isDistributeEnable = true;
                } else if (resultcode == Network.ERROR_NOT_CONNECTED) {
                    // leave the current state unchanged
                    return;
                } else {
                    isDistributeEnable = false;
                }
            }
        });
    }

    public void getPhotouploadTaskInfo(int taskid) {
        getPhotouploadTaskInfo(taskid, null);
    }

    /**
     * Does nothing without a login or for a negative taskid, and then the callback is never
     * called. Otherwise it saves a successful reply locally and then passes every reply on to the
     * optional callback.
     */
    public void getPhotouploadTaskInfo(int taskid, Network.OnHttpResult result) {
        if (!Network.getInstance().isLoginOK()) return;
        if (taskid < 0) return;

        String path = "/v1" + "/facerecognize/babies/photouploadtask/{taskid}/";
        path = path.replace("{taskid}", String.valueOf(taskid));
        String uri = Network.getInstance().getDomainSSLService() + path;

        final Network.OnHttpResult callback = result;
        Network.getInstance().httpMethodGet(uri, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long opId, JSONObject response, int resultcode) {
                if (resultcode == 0) {
                    isNeedUpdate = false;
                    updateToDb(createCoreDataPhotoDistribute(response));
                }
                if (callback != null) {
                    callback.onHttpResult(opId, response, resultcode);
                }
            }
        });
    }

    public void getPhotouploadOutRange(Network.OnHttpResult result) {
        if (!Network.getInstance().isLoginOK()) return;

        String path = "/v1" + "/facerecognize/babies/photouploadtask/";
        String uri = Network.getInstance().getDomainSSLService() + path;

        final Network.OnHttpResult callback = result;
        // Result 0 clears the out-of-range flag and 1100 sets it. Other codes leave it as it was,
        // and the callback always gets the raw result.
        Network.getInstance().httpMethodGet(uri, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long opId, JSONObject response, int resultcode) {
                if (resultcode == 0) {
                    setOutRange(false);
                } else if (resultcode == 1100) {
                    setOutRange(true);
                }
                if (callback != null) {
                    callback.onHttpResult(opId, response, resultcode);
                }
            }
        });
    }

    /**
     * Returns true when each id in json also appears in indexs; duplicates do not matter. For
     * example [2, 5] against {5, 2, 9} leaves nothing after removeAll and gives true, while [2, 7]
     * leaves [7] and gives false. An empty json gives true.
     */
    public boolean isSubSet(JSONArray json, int[] indexs) {
        ArrayList<Integer> subSet = new ArrayList<>();
        for (int i = 0; i < json.length(); ++i) {
            subSet.add(Integer.valueOf(json.optInt(i)));
        }

        ArrayList<Integer> superSet = new ArrayList<>();
        for (int i = 0; i < indexs.length; ++i) {
            superSet.add(Integer.valueOf(indexs[i]));
        }

        subSet.removeAll(superSet);

        return subSet.size() == 0;
    }

    /**
     * Shows an OK/Cancel alert with the auth-change message. OK wipes the table, arranges for the
     * online fragment to show home when it next resumes, and pops every back-stack entry. Cancel
     * does nothing.
     */
    public void showInfoChangeDialog(Fragment fragment) {
        final Fragment f = fragment;
        final FragmentManager fm = f.getFragmentManager();
        ZDialogFragment.ZAlertOkCancelFragment dialog = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                f.getString(R.string.photo_distribute_dialog_error_authchange), new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        PhotoDistribute.clearTable();

                        // Casts the fragment's activity, so the fragment must be attached to a
                        // MainActivity.
                        MainActivity mainActivity = (MainActivity) f.getActivity();
                        final OnlineFragment onlineFragment = mainActivity.getOnlineFragment();
                        onlineFragment.runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                onlineFragment.showHome();
                            }
                        });

                        // The count is read once before the loop; popBackStack is asynchronous, so
                        // the live count would not go down during the loop.
                        for (int i = 0, cnt = fm.getBackStackEntryCount(); i < cnt; i++) {
                            fm.popBackStack();
                        }
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });
        dialog.show(fm, "tag_dialog_redistrribute_infochange");
    }

    //--------------Data Management---------------------
    private static void addLoacalPathToDb(String key, int communityid, int[] babyids, Uri[] photos) {
        // Stores the record with a newly generated local id, before the server has given the task
        // an id.
        CoreDataPhotoDistribute.DaoImpl dao = CoreDataPhotoDistribute.newDaoImpl();
        try {
            dao.createOrUpdate(createCoreDataPhotoDistribute(key, communityid, babyids, photos));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateToDb(CoreDataPhotoDistribute ddo) {
        CoreDataPhotoDistribute.DaoImpl dao = CoreDataPhotoDistribute.newDaoImpl();
        try {
            dao.createOrUpdate(ddo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose "id" matches, or null when the DAO is missing, nothing matches,
     * or the query throws.
     */
    public static CoreDataPhotoDistribute loadDataByTaskid(int taskid) {
        CoreDataPhotoDistribute.DaoImpl dao = CoreDataPhotoDistribute.newDaoImpl();
        if (dao == null) return null;

        CoreDataPhotoDistribute ddo = null;
        try {
            QueryBuilder<CoreDataPhotoDistribute, Integer> qb = dao.queryBuilder();
            Where<CoreDataPhotoDistribute, Integer> where = qb.where();
            where.eq("id", taskid);
            ddo = qb.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ddo;
    }

    /**
     * Same as loadDataByTaskid but matches the "key" column; the server-reply mapper relies on it.
     */
    public static CoreDataPhotoDistribute loadDataByKey(String key) {
        CoreDataPhotoDistribute.DaoImpl dao = CoreDataPhotoDistribute.newDaoImpl();
        if (dao == null) return null;

        CoreDataPhotoDistribute ddo = null;
        try {
            QueryBuilder<CoreDataPhotoDistribute, Integer> qb = dao.queryBuilder();
            Where<CoreDataPhotoDistribute, Integer> where = qb.where();
            where.eq("key", key);
            ddo = qb.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ddo;
    }

    /**
     * Matches "communityid" and returns only the first row, even if the community has several
     * tasks.
     */
    public static CoreDataPhotoDistribute loadDataByCommunityid(int communityid) {
        CoreDataPhotoDistribute.DaoImpl dao = CoreDataPhotoDistribute.newDaoImpl();
        if (dao == null) return null;

        CoreDataPhotoDistribute ddo = null;
        try {
            QueryBuilder<CoreDataPhotoDistribute, Integer> qb = dao.queryBuilder();
            Where<CoreDataPhotoDistribute, Integer> where = qb.where();
            where.eq("communityid", communityid);
            ddo = qb.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ddo;
    }

    /**
     * Returns the label-to-URI entries of photos the server has not listed in uploads. For example
     * localpaths {photo0, photo1, photo2} with uploads {photo0} gives {photo1, photo2}. An unknown
     * taskid gives an empty object, and a JSON parse error returns whatever had been built so far.
     */
    public static JSONObject getFailData(int taskid) {
        CoreDataPhotoDistribute ddo = loadDataByTaskid(taskid);
        JSONObject failData = new JSONObject();
        if (ddo == null) return failData;
        try {
            // set all to failed
            failData = new JSONObject(ddo.localpaths);

            // clean all uploaded
            JSONObject uploads = new JSONObject(ddo.uploads);
            Iterator<String> uploads_keys = uploads.keys();
            while(uploads_keys.hasNext()) {
                failData.remove(uploads_keys.next());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return failData;
    }

    public static void clearTable() {
        CoreDataPhotoDistribute.clearTable();
    }

    /**
     * Builds the record saved before the server replies: status 0, empty uploads, and for two
     * photos photos ["photo0", "photo1"] with localpaths {"photo0": uri0, "photo1": uri1}.
     */
    private static CoreDataPhotoDistribute createCoreDataPhotoDistribute(String key, int communityid, int[] babyids, Uri[] photos) {
        CoreDataPhotoDistribute ddo = new CoreDataPhotoDistribute();

        ddo.id = CoreDataPhotoDistribute.generateLocalId();
        ddo.key = key;
        ddo.communityid = communityid;
        ddo.status = 0;

        //babyids
        JSONArray babyids_jarry = new JSONArray();
        for (int i = 0; i < babyids.length; ++i) {
            babyids_jarry.put(babyids[i]);
        }
        ddo.babies = babyids_jarry.toString();

        //photos
        JSONObject localpaths = new JSONObject();
        JSONArray photolabels = new JSONArray();
        try {
            for (int i = 0; i < photos.length; ++i) {
                photolabels.put("photo" + i);
                localpaths.put("photo" + i, photos[i].toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ddo.photos = photolabels.toString();

        ddo.localpaths = localpaths.toString();

        //uploads
        ddo.uploads = new JSONObject().toString();

        return ddo;
    }

    /**
     * Maps a task reply to a record, or returns null for null input. Fields come from the reply,
     * and localpaths come from the stored row with the same key, or "{}" when there is none, so
     * the local URIs survive each server update.
     */
    public static CoreDataPhotoDistribute createCoreDataPhotoDistribute(JSONObject in) {
        if (in == null) return null;
        CoreDataPhotoDistribute ddo = new CoreDataPhotoDistribute();

        ddo.id = in.optInt("id");
        ddo.key = in.optString("key");
        ddo.userid = in.optInt("userid");
        ddo.communityid = in.optInt("communityid");
        ddo.createtime = BabyEvent.parseDateTimeValue(in.optJSONObject("createtime")).getTime();
        ddo.modifytime = BabyEvent.parseDateTimeValue(in.optJSONObject("modifytime")).getTime();
        ddo.status = in.optInt("status");
        ddo.babies = in.optJSONArray("babies").toString();
        ddo.photos = in.optJSONArray("photos").toString();
        ddo.uploads = in.optJSONObject("uploads").toString();

        CoreDataPhotoDistribute distribute = PhotoDistribute.loadDataByKey(ddo.key);
        ddo.localpaths = distribute != null ? distribute.localpaths : new JSONObject().toString();

        return ddo;
    }

    /**
     * Listeners for task replies; registration is through addDelegate and delDelegate.
     */
    public interface FaceRecognizeDelegate {
        void onDistributePhoto(JSONObject response);

        void onFaceRecognizezError(JSONObject response, int resultCode);
    }
}
