/*
 * Lists the community's past authorization periods below a name and logo header. The list first
 * shows the "authorizations" array cached in CommunityAuthHelper, then getCommunityAuth fetches a
 * fresh reply, swaps mJSONArray and notifies the adapter. The inner adapter reads mJSONArray
 * directly, so that field is the only source the list draws from; each row shows "start~end" as
 * yyyy-MM-dd and a version label chosen by "authorisetimetype".
 */
package com.velvivex.toddlercare.setting.authorize;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizationRecordFragment extends ZFragment {

    private WebImageView photo;

    private TextView tv_name;

    private ListView listView;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private RecordAddapter mRecordAddapter;

    /**
     * Starts empty so the list has no rows before any data; later it holds whatever
     * parseJSONArrayValue returns, and getCount treats null as zero rows.
     */
    private JSONArray mJSONArray = new JSONArray();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_authorization_record, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.authorization_record);

        photo = (WebImageView) view.findViewById(R.id.photo);

        tv_name = (TextView) view.findViewById(R.id.tv_name);
        listView = (ListView) view.findViewById(R.id.listView);

        // The cached helper data fills the list at once, before the network reply.
        JSONObject jsonObject = CommunityAuthHelper.getInstance().getAuthJSONObject();
        if (jsonObject != null) {
            mJSONArray = Network.parseJSONArrayValue(jsonObject, "authorizations");
        }

        mRecordAddapter = new RecordAddapter();
        listView.setAdapter(mRecordAddapter);

        Community community = BabyData.getInstance().getCommunity();
        if (community != null) {
            String name = community._name;
            tv_name.setText(name);
            String logo = community._logo;
            if (!TextUtils.isEmpty(logo)) {
                logo = String.format("%s/%s", Network.getInstance().getDomainSSL(), community._logo);
            }
            photo.setImageURL(logo, R.drawable.nursery, R.drawable.nursery);
        }

        // Refreshes on every view creation, unlike AuthorizationFragment, which reuses data it
        // already holds.
        getCommunityAuth();
    }


    private void getCommunityAuth() {
        if (Network.isNetworkConnected()) {
            String key = "getCommunityAuth";
            // Same key string as AuthorizationFragment uses; here it pairs the show with the hide
            // in this fetch's callback.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, key, false, 1000);
            CommunityAuthHelper.getInstance().getCommunityAuth(new Network.OnHttpResult() {
                @Override
                public void onHttpResult(long requestTime, final JSONObject jsonObj, int httpResponseCode) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), key);
                            // A null reply leaves the cached rows in place.
                            if (jsonObj != null) {
                                mJSONArray = Network.parseJSONArrayValue(jsonObj, "authorizations");
                                // The adapter reads the field on each call, so replacing the array
                                // and notifying is enough to redraw.
                                mRecordAddapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
        }
    }




    private class RecordAddapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array counts as zero rows.
            return mJSONArray == null ? 0 : mJSONArray.length();
        }

        @Override
        public Object getItem(int i) {
            return mJSONArray.opt(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View curView;
            curView = convertView;
            // New rows are inflated and their two text views cached in a ViewHolder stored as the
            // tag; recycled rows reuse that holder.
            if (curView == null) { //相当于打开Xml文件
                holder = new ViewHolder();
                curView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_authorization_record, null, false);
                holder.time = (TextView) curView.findViewById(R.id.tv_time);
                holder.desc = (TextView) curView.findViewById(R.id.tv_desc);
                curView.setTag(holder);
            } else {
                holder = (ViewHolder)curView.getTag();
            }
            // Set on every bind, so recycled rows always get a white background.
            curView.setBackgroundColor(getResources().getColor(android.R.color.white));

            JSONObject jsonObject = mJSONArray.optJSONObject(position);

            // Each entry needs parsable "starttime" and "endtime"; the two are joined with "~" in
            // yyyy-MM-dd.
            GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObject, "starttime"));
            GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObject, "endtime"));

            String strBeginTime =  dateFormat.format(beginTime.getTime());
            String strEndTime =  dateFormat.format(endTime.getTime());

            holder.time.setText(strBeginTime + "~" + strEndTime);

            // Only the exact string "2" picks the test label; any other value, including a missing
            // field read by optString as "", gets the normal label.
            String type = jsonObject.optString("authorisetimetype");
            if (type.equals("2")) {
                holder.desc.setText(R.string.authorization_version_test);
            } else {
                holder.desc.setText(R.string.authorization_version_nomal);
            }
            return curView;
        }

        private class ViewHolder {
            TextView time;
            TextView desc;
        }

    }

}
