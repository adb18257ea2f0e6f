/*
 * Shows and edits one department's daily record for a chosen date, as a list of section headers
 * and rows built from the parallel DailyList.departmentSectionArray and DailyList.mDepartmentRows
 * tables. On creation one DailyItem per row key goes into mMap, then queryCalendarDaily fetches
 * the record for mCalendar, and updateData copies its "data" into those shared items before the
 * adapter redraws. The Edit button sets isSaveMode, which enables the rows and swaps in a Save
 * button; onClickSave builds the request from mMap through getRequestParameters, then deletes,
 * creates or updates the stored record. Photo rows go through the crop flow or a preview activity,
 * and both results land on the item held in mItemPhoto.
 */
package com.velvivex.toddlercare.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.home.ProxyDailyCalendarDialog;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CropHandler: getCropParams and getCropContext give the base crop flow this
 * fragment's settings, and the picked picture comes back through onPhotoCropped.
 */
public class EditDepartmentDailyFragment extends BasePhotoCropFragment implements CropHandler {

    private static final String ARG_KEY_DEPARTMENT_ID = "department_id";
    private static final String ARG_KEY_DEPARTMENT_NAME = "department_name";
    /**
     * Bundle key under which the crop output uri is kept in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    /**
     * Set up in onCreate for a single picture with cropping off; its uri is restored from saved
     * state when the fragment is recreated.
     */
    CropParams mCropParams;

    private TextView tv_calendar;
    private ImageView btn_edit;
    private ListView listView;
    EditDepartmentDailyAdapter mAdapter;

    /**
     * The date shown in tv_calendar, passed to the query, and written as "time" when saving; the
     * calendar dialog changes only its year, month and day.
     */
    private GregorianCalendar mCalendar;
    /**
     * The currently loaded record: its "id" decides between delete, update and create on save, and
     * getRequestParameters overwrites its community, department, time and data keys in place.
     */
    private JSONObject mJSONObject;
    /**
     * The row whose photo was last tapped; the crop callbacks and the preview result write into
     * this item.
     */
    private DailyItem mItemPhoto;

    /**
     * Keyed by row indexkey from DailyList.mDepartmentRows; the items are created once in initData
     * and reused, so reloads clear their fields instead of replacing the entries.
     */
    private Map<String,DailyItem> mMap = new HashMap<String,DailyItem>();

    int communityId;
    int departmentId;
    String departName;
    /**
     * False shows the record read-only with Calendar and Edit buttons; true enables every row and
     * shows Save.
     */
    boolean isSaveMode = false;

    /**
     * Only the department id and name travel in the arguments; onCreate reads them back.
     */
    public static EditDepartmentDailyFragment newInstance(int departmentId, String departmentName) {
        EditDepartmentDailyFragment fragment = new EditDepartmentDailyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_DEPARTMENT_ID, departmentId);
        args.putString(ARG_KEY_DEPARTMENT_NAME, departmentName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = false;
        mCropParams.multipleLimited = 1;
        // Restores the output uri written by onSaveInstanceState, so the crop flow still has it
        // after the fragment is recreated.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }

        // Both fields start null on a fresh fragment; the checks keep any values already present.
        if (mJSONObject == null)
            mJSONObject = new JSONObject();
        if (mCalendar == null)
            mCalendar = new GregorianCalendar();
        // The community id is read once here and used for the query, the save path and the delete
        // parameters.
        communityId = BabyData.getInstance().getCommunityId();
        Bundle bundle = getArguments();
        departmentId = bundle.getInt(ARG_KEY_DEPARTMENT_ID);
        departName = bundle.getString(ARG_KEY_DEPARTMENT_NAME);
        // initData must run before the query so that updateData finds the row items in mMap; keys
        // from the server with no item are skipped.
        initData();
        queryCalendarDaily(mCalendar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no crop uri exists yet, so a later restore reads back null.
        if(mCropParams.uri!=null) outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the container argument is not used.
        View view = inflater.inflate(R.layout.layout_edit_community_daily, null);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        // The department name from the arguments becomes the screen title.
        super.setCustomTitle(departName);

        setRightBar();

        tv_calendar = (TextView) view.findViewById(R.id.tv_calendar);
        btn_edit = (ImageView) view.findViewById(R.id.btn_edit);
        // The edit icon in the layout stays hidden; editing is started from the action bar button
        // built in setRightBar.
        btn_edit.setVisibility(View.GONE);

        // GregorianCalendar months are zero-based, hence the +1; for example MONTH 0 is shown as 1
        // for January.
        String date = String.format(getString(R.string.calendar_year_month_day),
                mCalendar.get(GregorianCalendar.YEAR),
                mCalendar.get(GregorianCalendar.MONTH) + 1,
                mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
        tv_calendar.setText(date);

        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter is created after onCreate has already started the query; the query callback
        // redraws it with notifyDataSetChanged.
        mAdapter = new EditDepartmentDailyAdapter();
        listView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the right side of the action bar to match isSaveMode; it is called once on view
     * creation and again when Edit is pressed.
     */
    private void setRightBar(){
        if(isSaveMode) {
            super.setRightTextButton(R.string.save, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onClickSave();
                }
            });
        } else {
            // Clearing the container first keeps repeated calls from stacking duplicate buttons.
            getActionBarBaseActivity().getBarRightContainer().removeAllViews();
            ImageButton mCalendarBtn = (ImageButton) getLayoutInflater().inflate(R.layout.btn_calendar,null);
            mCalendarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuCalendar();
                }
            });

            Button mEditBtn = (Button) getLayoutInflater().inflate(R.layout.btn_text,null);
            mEditBtn.setText(R.string.edit);
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the community authorization is expired, the auth dialog is shown and
                    // the screen stays read-only.
                    if(CommunityAuthHelper.getInstance().isAuthExpired()){
                        CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                        return;
                    }

                    // Rebuilding the bar swaps in Save, and the redraw makes getView enable the
                    // EditTexts and photo views.
                    isSaveMode = true;
                    setRightBar();
                    mAdapter.notifyDataSetChanged();
                }
            });

            super.setRightLLView(R.layout.btn_right_llview);
            super.getRightLLView().addView(mCalendarBtn);
            // Unit managers always get Edit. Other users lose it only when a KeeperPermission
            // exists for the current user id and has calendar editing disabled; with no permission
            // record the button is still added. The early return leaves only the calendar button.
            boolean hasEditPermission = EventOperation.isUnitManager();
            if(!hasEditPermission) {
                KeeperList keeperList = KeeperList.getInstance();
                KeeperPermission permission = keeperList.getPermissionById(Network.getInstance().getUserId());
                if(permission != null && !permission.isEditCalendarEnable()) return;
            }
            super.getRightLLView().addView(mEditBtn);
        }
    }

    private void onMenuCalendar() {
        // The dialog opens on mCalendar; picking a day copies year, month and day into mCalendar,
        // updates the label and reloads the record.
        new ProxyDailyCalendarDialog(this, communityId, departmentId).showCalendar(mCalendar, new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar, boolean isClick) {
                    mCalendar.set(GregorianCalendar.YEAR,calendar.getYear());
                    // The picker's month is one-based while GregorianCalendar's is zero-based;
                    // March comes in as 3 and is stored as 2.
                    mCalendar.set(GregorianCalendar.MONTH,calendar.getMonth()-1);
                    mCalendar.set(GregorianCalendar.DAY_OF_MONTH,calendar.getDay());
                    String date = String.format(getString(R.string.calendar_year_month_day),
                        mCalendar.get(GregorianCalendar.YEAR),
                        mCalendar.get(GregorianCalendar.MONTH)+1,
                        mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
                    tv_calendar.setText(date);

                    // Reloading runs updateData, which clears every item, so unsaved edits for the
                    // previous date are dropped.
                    queryCalendarDaily(mCalendar);
            }
        });
    }

    /**
     * Walks the sections by index, relying on departmentSectionArray and mDepartmentRows being
     * parallel arrays of equal length, and creates one empty DailyItem per row key. A key repeated
     * across rows would map to a single item, since put keeps only the last one.
     */
    public void initData(){
        for(int i=0; i<DailyList.departmentSectionArray.length;i++) {
            Pair<String,Integer>[] rows = DailyList.mDepartmentRows[i];

            for(Pair<String,Integer> pair:rows) {
                DailyItem item = new DailyItem();
                item.indexkey = pair.first;
                mMap.put(pair.first, item);
            }
        }
    }

    /**
     * Clears value, photo and localPhoto on every item, keeping key and indexkey, then refills
     * them from mJSONObject's "data". Sections meal, study and other carry a "list" of rows, each
     * with indexkey, key, value and a photo array; sections lesson and remark carry one "item"
     * object with no photo.
     */
    public void updateData(){
        if(mJSONObject==null) return;
        for(DailyItem item:mMap.values()) {
            // Clearing first means a record with fewer rows, or the empty object set after a
            // failure or delete, leaves no text or photo from the previous date.
            item.value = null;
            item.photo = null;
            item.localPhoto = null;
        }
        JSONArray datas = mJSONObject.optJSONArray("data");
        // A missing or empty "data" array leaves every row cleared.
        if(datas==null || datas.length()==0) return;
        for(int i=0; i<datas.length(); i++) {
            JSONObject object = datas.optJSONObject(i);
            String indexkey = object.optString("indexkey");
            // The section indexkey selects the layout of its rows; sections with any other key are
            // ignored.
            if(indexkey.equals("meal") || indexkey.equals("study") || indexkey.equals("other")) {
                JSONArray list = object.optJSONArray("list");
                for(int j=0; j<list.length(); j++) {
                    JSONObject item = list.optJSONObject(j);
                    String indexkey2 = item.optString("indexkey");
                    String key = item.optString("key");
                    String value = item.optString("value");
                    JSONArray photos = item.optJSONArray("photo");
                    // Rows are matched by their own indexkey, not by position, so the server may
                    // send them in any order.
                    DailyItem dailyItem = mMap.get(indexkey2);
                    if(dailyItem!=null) {
                        dailyItem.key = key;
                        dailyItem.value = value;
                        // A row holds a single picture, so only the first photo entry is kept.
                        if(photos!=null && photos.length()>0){
                            dailyItem.photo = photos.optString(0);
                        }
                    }
                }
            }
            else if(indexkey.equals("lesson") || indexkey.equals("remark")) {
                // Single-row sections: value and key are copied, and photo stays cleared.
                JSONObject item = object.optJSONObject("item");
                if(item!=null) {
                    String indexkey2 = item.optString("indexkey");
                    String key = item.optString("key");
                    String value = item.optString("value");
                    DailyItem dailyItem = mMap.get(indexkey2);
                    if(dailyItem!=null) {
                        dailyItem.key = key;
                        dailyItem.value = value;
                    }
                }
            }
        }
    }

    /**
     * Shows a delayed progress dialog tagged "queryCalendarDaily" and requests the department's
     * calendar between two dates that BabyEvent.getIntDate derives from the same calendar with the
     * flags true and false. The callback hides the dialog by that tag and loads the result into
     * mJSONObject.
     */
    public void queryCalendarDaily(GregorianCalendar calendar) {
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "queryCalendarDaily", false, 1000);
        GregorianCalendar start = BabyEvent.getIntDate(calendar, true);
        GregorianCalendar end = BabyEvent.getIntDate(calendar, false);
        DailyList.KindergartenDailyList.queryCalendar(communityId, ""+departmentId, start, end,
                new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long taskId, final String jobj, final int error) {
                        // The UI work is wrapped in runOnResume instead of running directly inside
                        // the network callback.
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(),
                                        "queryCalendarDaily");

                                if (error == 0) {
                                    JSONObject parentobj = Network.parseJSONObject(jobj);
                                    // A body that fails to parse returns early, leaving
                                    // mJSONObject, the rows and the progress state as they were.
                                    if(parentobj==null) return;
                                    JSONArray calendars = parentobj.optJSONArray("calendars");
                                    // With several calendars the last one is used; with none a
                                    // fresh object without an "id" is set, so updateData clears
                                    // the rows and a later save creates a new record.
                                    if(calendars==null || calendars.length()==0){
                                        mJSONObject = new JSONObject();
                                    } else {
                                        mJSONObject = calendars.optJSONObject(calendars.length()-1);
                                    }
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // On a request error the screen is cleared as well, so any
                                    // edit afterwards is saved as a new record.
                                    Toast.makeText(getActivity(), R.string.webview_failload, Toast.LENGTH_SHORT).show();
                                    mJSONObject = new JSONObject();
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Rebuilds community, department, time and data on mJSONObject in place while keeping its
     * "id", then returns a map with those four values plus one multipart photo entry per row that
     * has a local photo. onClickSave reads the rebuilt "data" from mJSONObject afterwards, so this
     * must run first.
     */
    private Map<String, Object> getRequestParameters() {
        Map<String, Object> formdata = new HashMap<String, Object>();

        if (mJSONObject == null)
            mJSONObject = new JSONObject();
        if (mCalendar == null)
            mCalendar = new GregorianCalendar();

        try {
            mJSONObject.put("community", communityId);
            mJSONObject.put("department", departmentId);

            // "time" uses the same getIntDate(mCalendar, true) value that the query passes as its
            // start.
            mJSONObject.put("time", BabyEvent.createJSONObject(BabyEvent.getIntDate(mCalendar, true)));
            JSONArray list = new JSONArray();
            if(mMap.size()>0) {
                // The section loop indexes mDepartmentRows and departmentSectionArray together, in
                // the same order the adapter displays them.
                for(int i=0; i<DailyList.mDepartmentRows.length; i++){
                    JSONObject item = new JSONObject();
                    Pair<String,Integer>[] rows = DailyList.mDepartmentRows[i];
                    if(DailyList.departmentSectionArray[i].first.equals("meal")
                            || DailyList.departmentSectionArray[i].first.equals("study")
                            || DailyList.departmentSectionArray[i].first.equals("other")){
                        JSONArray listitems = new JSONArray();
                        for(int j=0; j<rows.length; j++) {
                            Pair<String,Integer> pair = rows[j];
                            DailyItem dailyItem = mMap.get(pair.first);
                            // A row with no text, no server photo and no local photo is left out
                            // of the request.
                            if(TextUtils.isEmpty(dailyItem.value)
                                    && TextUtils.isEmpty(dailyItem.photo)
                                    && TextUtils.isEmpty(dailyItem.localPhoto))
                                continue;
                            JSONObject listitem = new JSONObject();
                            listitem.put("key", getString(pair.second));
                            listitem.put("indexkey", dailyItem.indexkey);
                            // A row with only a photo is sent with an empty string value.
                            listitem.put("value", dailyItem.value!=null?dailyItem.value : "");
                            JSONArray photoArray = new JSONArray();
                            // An existing server photo is sent back as is, so it stays attached.
                            if(!TextUtils.isEmpty(dailyItem.photo)) {
                                photoArray.put(dailyItem.photo);
                                listitem.put("photo", photoArray);
                            }
                            if(!TextUtils.isEmpty(dailyItem.localPhoto)) {
                                // With only a local picture, the string "filename" fills slot 0 so
                                // the array has an entry at the path the upload entry below names.
                                if(photoArray.length()==0) photoArray.put("filename");
                                listitem.put("photo", photoArray);
                                // The path is built before listitem and item are appended, so the
                                // current lengths equal the indices they will take. For example,
                                // after two kept sections, the first kept row of this section
                                // gives $.data[2].list[0].photo[0]; skipped sections are never
                                // appended, so they do not shift the index.
                                final String jsonPath = String.format("$.data[%d].list[%d].photo[%d]", list.length(), listitems.length(),0);
                                // The form entry sends the local file under the JSON path name as
                                // filename.jpg with the JPEG mime type.
                                formdata.put(jsonPath, new Network.FormPhotoObject(dailyItem.localPhoto){
                                    public String getName() { return jsonPath; }
                                    public String getFileName() { return "filename.jpg"; }
                                    public String getMimeType() { return Mime.MIME_IMAGE_JPEG.getMimeType(); }
                                });
                            }
                            listitems.put(listitem);
                        }
                        // A section whose rows are all empty is left out entirely.
                        if(listitems.length()==0) continue;
                        item.put("title",getString(DailyList.departmentSectionArray[i].second));
                        item.put("indexkey", DailyList.departmentSectionArray[i].first);
                        item.put("list",listitems);
                    } else if(DailyList.departmentSectionArray[i].first.equals("lesson")
                            || DailyList.departmentSectionArray[i].first.equals("remark")){
                        // Single-row sections: only rows[0] is used, and it is sent only when its
                        // text is not empty.
                        Pair<String,Integer> pair = rows[0];
                        DailyItem dailyItem = mMap.get(pair.first);
                        if(TextUtils.isEmpty(dailyItem.value)) continue;
                        item.put("title",getString(DailyList.departmentSectionArray[i].second));
                        item.put("indexkey", DailyList.departmentSectionArray[i].first);
                        JSONObject listitem = new JSONObject();
                        listitem.put("key", getString(rows[0].second));
                        listitem.put("indexkey", dailyItem.indexkey);
                        listitem.put("value", dailyItem.value);
                        item.put("item", listitem);
                    } else {
                        // Sections with any other key are not sent.
                        continue;
                    }
                    list.put(item);
                }
            }

            mJSONObject.put("data", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("community", communityId);
        map.put("department", departmentId);
        map.put("time", mJSONObject.optJSONObject("time"));
        map.put("data", mJSONObject.optJSONArray("data"));

        // Photo entries sit in the same map as the JSON fields, keyed by their JSON path.
        if (!formdata.isEmpty())
            map.putAll(formdata);
        return map;
    }

    /**
     * Builds the path with the community id substituted, so communityId 12 gives
     * "/v1/kindergarten/12/calendar/". Empty data with a stored id deletes the record; empty data
     * without an id only shows a toast; any content is submitted, with "id" added when a record
     * exists so it is updated rather than created.
     */
    private void onClickSave() {
        final String path = "/v1" + "/kindergarten/{kindergarten}/calendar/".replace("{kindergarten}", String.valueOf(communityId));
        Map<String, Object> formdata = getRequestParameters();
        // Read after getRequestParameters, which has just replaced "data" with the rows built from
        // mMap.
        JSONArray list = mJSONObject.optJSONArray("data");
        int calendarId = mJSONObject.optInt("id");
        if(list.length()==0) {
            if(calendarId>0)
                deleteCalendarDaily(path, calendarId);
            else
                Toast.makeText(getActivity(), R.string.daily_save_no_content, Toast.LENGTH_SHORT).show();
        }else {
            if(calendarId>0) formdata.put("id", calendarId);
            saveCalendarDaily(path, formdata);
        }
    }

    /**
     * Sends a delete to the SSL service domain plus path, with kindergarten and id as uri
     * parameters. On success it shows the saved message and resets to an empty record and cleared
     * rows; on failure the local state stays unchanged.
     */
    private void deleteCalendarDaily(String path, int calendarId){
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "deleteCalendarDaily", false, 1000);
        String url = Network.getInstance().getDomainSSLService() + path;
        ArrayList<Pair<String,?>> uriparams = new ArrayList<Pair<String,?>>(2);
        uriparams.add(new Pair<String, Integer>("kindergarten", communityId));
        uriparams.add(new Pair<String, Integer>("id", calendarId));

        Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId()
                ,url, uriparams, null,
                new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long taskId, final String jobj, final int error) {
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(),
                                        "deleteCalendarDaily");

                                if (error == 0) {
                                    Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                                    mJSONObject = new JSONObject();
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                });
    }

    /**
     * Submits the form map built by getRequestParameters under a delayed progress dialog tagged
     * "saveCalendarDaily". On success the stored rows from the response replace mJSONObject's
     * data, which also drops local photo paths now that they are uploaded.
     */
    private void saveCalendarDaily(final String path, Map<String, Object> formdata){
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "saveCalendarDaily", false, 1000);
        Network.getInstance().submitFormData(path, formdata, new Network.OnOpResult() {
            @Override
            public void onOpResult(long taskId, String path, final JSONObject jsonObj, final int error) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(),
                                "saveCalendarDaily");

                        if (error == 0) {
                            Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();

                            // An existing id is kept. For a new record the id is the last entry of
                            // the response "id" array; for example, an id of 0 and a response id
                            // of [57] give afterId 57, and the rows are then read from data["57"].
                            int id = mJSONObject.optInt("id");

                            JSONArray idArray = jsonObj.optJSONArray("id");
                            int afterId = id;
                            if(id==0) {
                                afterId = (idArray==null || idArray.length()==0)?0:idArray.optInt(idArray.length()-1);
                            }

                            // Without a usable id nothing local is replaced, and the edited rows
                            // stay as typed.
                            if(afterId>0){
                                JSONObject dataObj = jsonObj.optJSONObject("data");
                                JSONArray dataArray = dataObj.optJSONArray(""+afterId);
                                Network.jsonObjectPut(mJSONObject, "id", afterId);
                                Network.jsonObjectPut(mJSONObject, "data", dataArray);
                                updateData();
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if (error == -6) {
                            Toast.makeText(getActivity(), R.string.send_failure_system_busy, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Remembers the row in mItemPhoto so the crop and preview results know where to go. An empty
     * row opens the photo chooser from the crop base class; otherwise the preview opens with
     * request code 1003. In save mode it gets the local and server lists plus a deleted list;
     * read-only mode passes only the server photo.
     */
    private void onClickPhoto(View view, DailyItem item) {
        mItemPhoto = item;
        if(TextUtils.isEmpty(item.photo) && TextUtils.isEmpty(item.localPhoto)) {
            choosePhotoMenu();
        } else {
            ArrayList<String> localPhotos = new ArrayList<String>();
            ArrayList<String> urlPhotos = new ArrayList<String>();
            ArrayList<String> deletedPhotos = new ArrayList<String>();
            if(!TextUtils.isEmpty(item.localPhoto))
                localPhotos.add(item.localPhoto);
            if(!TextUtils.isEmpty(item.photo))
                urlPhotos.add(item.photo);

            Intent intent = new Intent();
            intent.setClass(getActivity(), PreviewPhotoActivity.class);
            if(isSaveMode) {
                intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0));
            }else{
                intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(null, urlPhotos, null, 0));
            }
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * Handles only request 1003 with RESULT_OK and a remembered row. Each field is set only when
     * its list holds exactly one entry and becomes null otherwise, so removing the picture in the
     * preview clears the row's photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1003 && resultCode == Activity.RESULT_OK && mItemPhoto!=null) {
            Bundle args = data.getBundleExtra("args");
            ArrayList<String> localPhotos = args.getStringArrayList("localPhotos");
            ArrayList<String> urlPhotos = args.getStringArrayList("urlPhotos");
            ArrayList<String> deletedPhotos = args.getStringArrayList("deletedPhotos");

            mItemPhoto.localPhoto = (localPhotos!=null && localPhotos.size()==1)?localPhotos.get(0):null;
            mItemPhoto.photo = (urlPhotos!=null && urlPhotos.size()==1)?urlPhotos.get(0):null;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One row: key is the label text from the server, value the typed text, indexkey the row key
     * shared with mMap, photo the server path, and localPhoto a picked picture not yet uploaded.
     */
    private static class DailyItem{
        String key;
        String value;
        String indexkey;
        String photo;
        String localPhoto;
    }

    /**
     * A newly picked picture replaces any server photo, so the next save uploads it through the
     * form entry built in getRequestParameters.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if(mItemPhoto==null) return;
        mItemPhoto.localPhoto = uri.toString();
        mItemPhoto.photo = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only the first uri is used, matching allowMultiple false and multipleLimited 1 in
     * mCropParams.
     */
    @Override
    public void onPhotoCropped(Uri[] uris) {
        if(uris!=null && uris.length>0) {
            onPhotoCropped(uris[0]);
        }
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    /**
     * Failure and cancel leave the row unchanged.
     */
    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public void onCropCancel() {
    }

    /**
     * Flattens the sections into list positions: each section takes a title position followed by
     * its rows. With row counts [3,2], position 0 is a title, 1 to 3 are rows, 4 is a title, 5 and
     * 6 are rows, and the count is 7.
     */
    class EditDepartmentDailyAdapter extends BaseAdapter {
        private static final int TYPE_TITLE = 0;
        private static final int TYPE_PHOTO = 1;
        private static final int TYPE_EDIT = 2;
        private static final int TYPE_ITEM_COUNT = 3;
        /**
         * Positions of the last touched EditText in photo rows and in edit rows, or -1 for none.
         * They gate the text watchers and decide which row gets focus back after rebinding.
         */
        private int indexPhoto = -1, indexEdit = -1;

        /**
         * Subtracts each section's size plus one for its title until the index falls inside one.
         * With row counts [3,2], position 5 is not below 4, so it becomes 1 in section 1, which is
         * below 3, giving section 1.
         */
        private int getSection(int index){
            int sec = 0;
            for (int s = 0; s< DailyList.mDepartmentRows.length; s++) {
                int rows = DailyList.mDepartmentRows[s].length;
                if(index<rows+1) break;
                index -= rows + 1;
                sec++;
            }
            return sec;
        }

        /**
         * Removes the titles up to and including this section, then the rows of earlier sections.
         * Position 5 with [3,2] gives 5 - 2 - 3 = 0; a title position such as 4 gives -1, so this
         * is only called for row positions.
         */
        private int getRowIndex(int index){
            int sec = getSection(index);
            int row = index-(sec+1);
            for(int s=0; s<sec; s++) {
                row -= DailyList.mDepartmentRows[s].length;
            }
            return row;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_ITEM_COUNT;
        }

        @Override
        public int getCount() {
            // Starts at the section count, one per title, and adds every section's row count.
            int total = DailyList.mDepartmentRows.length;
            for(Pair<String, Integer>[] rows:DailyList.mDepartmentRows) {
                total += rows.length;
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Same walk as getSection: position 0 within a section is its title, rows of meal,
            // study and other get a photo and text, and rows of other sections get only a text
            // box. A position past the end falls back to a title.
            for (int s = 0; s < DailyList.mDepartmentRows.length; s++) {
                if(position == 0) return TYPE_TITLE;  // section
                Pair<String,Integer>[] rows = DailyList.mDepartmentRows[s];
                if(position<rows.length+1) {
                    if(DailyList.departmentSectionArray[s].first.equals("meal")
                            || DailyList.departmentSectionArray[s].first.equals("study")
                            || DailyList.departmentSectionArray[s].first.equals("other")){
                        return TYPE_PHOTO;
                    } else {
                        return TYPE_EDIT;
                    }
                }
                position -= rows.length + 1;
            }
            return TYPE_TITLE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Three view types match getViewTypeCount, so a recycled convertView always carries
            // the holder class for its type.
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_TITLE:
                    ViewHolderSection holderSection = null;
                    if (null == convertView) {
                        holderSection = new ViewHolderSection();
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.listitem_separator, null);
                        holderSection.title = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(holderSection);
                    } else {
                        holderSection = (ViewHolderSection) convertView.getTag();
                    }
                    // The section title is a string resource id taken from departmentSectionArray.
                    Pair<String,Integer> pair = DailyList.departmentSectionArray[getSection(position)];
                    holderSection.title.setText(pair.second);
                    break;
                case TYPE_PHOTO:
                    ViewHolderRowPhoto holderRow = null;
                    if (null == convertView) {
                        holderRow = new ViewHolderRowPhoto();
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.listitem_title_edittext_picture, null);
                        holderRow.title = (TextView) convertView.findViewById(R.id.title);
                        holderRow.editText = (EditText) convertView.findViewById(R.id.editText);
                        holderRow.photo = (RoundCornerImageView) convertView.findViewById(R.id.photo);
                        convertView.setTag(holderRow);
                    } else {
                        holderRow = (ViewHolderRowPhoto) convertView.getTag();
                    }
                    // photo and text are only editable in save mode
                    holderRow.photo.setEnabled(isSaveMode);
                    holderRow.editText.setEnabled(isSaveMode);
                    // Section and row are computed from the position, because the flat list has no
                    // per-position model object.
                    Pair<String,Integer>[] rolesPair = DailyList.mDepartmentRows[getSection(position)];
                    pair = rolesPair[getRowIndex(position)];
                    int id = pair.second;
                    holderRow.title.setText(id);
                    final DailyItem itemPhoto = mMap.get(pair.first);
                    // A server photo wins over a local one for display; with neither, the
                    // add-photo drawable is shown.
                    if (!TextUtils.isEmpty(itemPhoto.photo)) {
                        String purl = BabyUtility.formatPhotoUrl(itemPhoto.photo);
                        BabyUtility.displayPhotoUrl(purl, holderRow.photo);
                    } else if (!TextUtils.isEmpty(itemPhoto.localPhoto)) {
                        BabyUtility.displayPhotoFile(itemPhoto.localPhoto, holderRow.photo);
                    } else {
                        holderRow.photo.setImageDrawable(getResources().getDrawable(R.drawable.btn_addphoto));
                    }

                    if (holderRow.watcher != null) {
                        holderRow.editText.removeTextChangedListener(holderRow.watcher);
                    }
                    holderRow.editText.setText(itemPhoto.value);
                    holderRow.editText.setOnClickListener(new TextUtility.DoubleClickListener(holderRow.editText, 0));
                    TextUtility.applyTextSizeSetting(holderRow.editText);
                    // A new watcher is bound per call so that it captures this row's position.
                    holderRow.watcher = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Only the row last touched may write back to its item. The watcher
                            // from an earlier binding is removed before setText() on a recycled
                            // view, so rebinding cannot copy one row's text into another row's item.
                            if (indexPhoto < 0 || indexPhoto != position) {
                                return;
                            }
                            // The item is looked up again from the position; it is the same item
                            // as itemPhoto.
                            Pair<String,Integer> pair = DailyList.mDepartmentRows[getSection(position)][getRowIndex(position)];
                            DailyItem item = mMap.get(pair.first);
                            // Empty text is stored as null, which getRequestParameters treats as
                            // no content.
                            if (TextUtils.isEmpty(s)) item.value = null;
                            else item.value = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    holderRow.editText.addTextChangedListener(holderRow.watcher);
                    // Recording the position only on ACTION_UP and returning false lets the
                    // EditText still handle the touch itself (focus, cursor).
                    holderRow.editText.setOnTouchListener(new View.OnTouchListener() {
                                                              @Override
                                                              public boolean onTouch(View v, MotionEvent event) {
                                                                  if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                      indexPhoto = position;
                                                                  }
                                                                  return false;
                                                              }
                                                          }
                    );
                    // Focus is cleared on every rebind and given back only to the last touched
                    // row, so a recycled view does not keep focus for a different row.
                    holderRow.editText.clearFocus();
                    if (indexPhoto != -1 && indexPhoto == position) {
                        holderRow.editText.requestFocus();
                    }

                    holderRow.photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickPhoto(v, itemPhoto);
                        }
                    });
                    break;
                case TYPE_EDIT:
                    ViewHolderRowEdit holderEdit = null;
                    if (null == convertView) {
                        holderEdit = new ViewHolderRowEdit();
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.listitem_edittext_doubletap, null);
                        holderEdit.editText = (EditText) convertView.findViewById(R.id.editText);
                        holderEdit.doubleTapTip = (TextView) convertView.findViewById(R.id.doubleTapTip);
                        holderEdit.doubleTapTip.setVisibility(View.GONE);
                        holderEdit.editText.setHint(R.string.department_daily_edittext_hint);
                        convertView.setTag(holderEdit);
                    } else {
                        holderEdit = (ViewHolderRowEdit) convertView.getTag();
                    }
                    // Edit rows are enabled only in save mode and show at least five lines with no
                    // upper limit.
                    holderEdit.editText.setEnabled(isSaveMode);
                    holderEdit.editText.setMinLines(5);
                    holderEdit.editText.setMaxLines(Integer.MAX_VALUE);
                    pair = DailyList.mDepartmentRows[getSection(position)][getRowIndex(position)];
                    final DailyItem item = mMap.get(pair.first);
                    // Removed before setText so that the old watcher, bound to another position,
                    // does not react to the rebinding.
                    if (holderEdit.watcher != null) {
                        holderEdit.editText.removeTextChangedListener(holderEdit.watcher);
                    }
                    holderEdit.editText.setText(item.value);
                    holderEdit.editText.setOnClickListener(new TextUtility.DoubleClickListener(holderEdit.editText, 0));
                    TextUtility.applyTextSizeSetting(holderEdit.editText);
                    holderEdit.watcher = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // indexEdit is tracked apart from indexPhoto, so the two row kinds
                            // remember their last touched row independently.
                            if (indexEdit < 0 || indexEdit != position) {
                                return;
                            }
                            Pair<String,Integer> pair = DailyList.mDepartmentRows[getSection(position)][getRowIndex(position)];
                            DailyItem item = mMap.get(pair.first);
                            if (TextUtils.isEmpty(s)) item.value = null;
                            else item.value = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    holderEdit.editText.addTextChangedListener(holderEdit.watcher);
                    // Same touch and focus tracking as the photo rows, using indexEdit.
                    holderEdit.editText.setOnTouchListener(new View.OnTouchListener() {
                                                               @Override
                                                               public boolean onTouch(View v, MotionEvent event) {
                                                                   if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                       indexEdit = position;
                                                                   }
                                                                   return false;
                                                               }
                                                           }
                    );
                    holderEdit.editText.clearFocus();
                    if (indexEdit != -1 && indexEdit == position) {
                        holderEdit.editText.requestFocus();
                    }

                    break;
            }
            return convertView;
        }

        public final class ViewHolderSection {
            public TextView title;
        }

        /**
         * The watcher is kept on the holder so it can be removed when the view is recycled.
         */
        public final class ViewHolderRowPhoto {
            public TextView title;
            public EditText editText;
            public RoundCornerImageView photo;
            public TextWatcher watcher;
        }

        /**
         * doubleTapTip is hidden once when the view is inflated.
         */
        public final class ViewHolderRowEdit {
            public TextView doubleTapTip;
            public EditText editText;
            public TextWatcher watcher;
        }
    }

}
