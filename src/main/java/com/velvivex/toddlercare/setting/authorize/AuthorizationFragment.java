/*
 * Shows the community's authorization status: the name and logo from BabyData, a colored status
 * label, an optional date range, and a description whose phone number can be tapped to dial.
 * onViewCreated first paints from the object cached in CommunityAuthHelper, then getCommunityAuth
 * fetches it again from the server and repaints through showExpireStatus, which picks texts by the
 * "has_expired" code. mJSONObject is the shared state that onClick reads to decide whether the
 * record list opens. The button pushes AuthorizationGetMoreFragment with this fragment as target,
 * which can call setBtnGone after a successful application so the button stays hidden when this
 * view is rebuilt.
 */
package com.velvivex.toddlercare.setting.authorize;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizationFragment extends ZFragment implements View.OnClickListener{

    private WebImageView photo;

    private TextView tv_name;

    private TextView tv_expire;

    private TextView tv_time;

    private TextView tv_expire_desc;

    private Button button;
    private LinearLayout ll_item;

    /**
     * Formats only the date part, as yyyy-MM-dd, for both the period range and the expiry or start
     * day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Latest authorization response; null until the cached copy or a server reply arrives, and
     * overwritten by whatever a reply holds, including null.
     */
    private JSONObject mJSONObject;

    /**
     * Set by setBtnGone and checked at the end of onViewCreated, so it wins over the visibility
     * that showExpireStatus chose.
     */
    private boolean isGoneBtn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_authorization, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.setting_authorization);
        // Opening this screen clears the helper's expiry-tips flag.
        CommunityAuthHelper.getInstance().setAuthExpireTips(false);

        photo = (WebImageView) view.findViewById(R.id.photo);

        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_expire = (TextView) view.findViewById(R.id.tv_expire);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_expire_desc = (TextView) view.findViewById(R.id.tv_expire_desc);

        ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
        ll_item.setOnClickListener(this);

        button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(this);

        Community community = BabyData.getInstance().getCommunity();
        if (community != null) {
            String name = community._name;
            tv_name.setText(name);
            String logo = community._logo;
            // An empty logo is passed unchanged; a non-empty one is prefixed with the SSL domain
            // and a slash, e.g. "img/a.png" becomes "<domain>/img/a.png".
            if (!TextUtils.isEmpty(logo)) {
                logo = String.format("%s/%s", Network.getInstance().getDomainSSL(), logo);
            }
            photo.setImageURL(logo, R.drawable.nursery, R.drawable.nursery);
        }

        // On the first view creation the field is null, so the cached helper copy is shown at once
        // and a fresh request starts; when the same instance builds its view again with data
        // already held, neither happens.
        if (mJSONObject == null) {
            mJSONObject = CommunityAuthHelper.getInstance().getAuthJSONObject();
            getCommunityAuth();
        }

        if (mJSONObject != null) {
            // optInt yields 0 when "has_expired" is missing, so such an object takes the code-0
            // branch.
            showExpireStatus(mJSONObject.optInt("has_expired"), mJSONObject);
        }
        // Runs after showExpireStatus so a pending hide from setBtnGone is not undone by a branch
        // that shows the button.
        if (isGoneBtn) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the button and the item row use this fragment as listener, so clicks are told apart
        // by view id.
        switch (v.getId()){
            case R.id.button:
                // Passes this fragment as the target so the next screen can reach back through
                // setBtnGone.
                ZFragment fragment = AuthorizationGetMoreFragment.newInstance(this);
                pushZFragment(fragment);
                break;
            case R.id.ll_item:
                // The record screen opens only when the held response has a non-empty
                // "authorizations" array; a null response or an empty or missing array shows the
                // no-record toast instead.
                if (mJSONObject != null) {
                    JSONArray detailArray = Network.parseJSONArrayValue(mJSONObject, "authorizations");
                    if (detailArray != null && detailArray.length() > 0) {
                        pushZFragment(new AuthorizationRecordFragment());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.authorization_no_record_tip), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.authorization_no_record_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * While offline this only shows a toast and keeps whatever is already on screen.
     */
    private void getCommunityAuth() {
        if (Network.isNetworkConnected()) {
            // The same key shows the progress here, hides it in the callback and again in
            // onDestroyView, so all three must stay equal.
            String key = "getCommunityAuth";
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, key, true, 1000);
            CommunityAuthHelper.getInstance().getCommunityAuth(new Network.OnHttpResult() {
                @Override
                public void onHttpResult(long requestTime, final JSONObject jsonObj, int httpResponseCode) {
                    // UI work goes through runOnResume rather than running directly in the network
                    // callback.
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), key);
                            // Assigned before the null check, so a failed reply clears the held
                            // data and later taps on the item row show the no-record toast.
                            mJSONObject = jsonObj;
                            if (jsonObj != null) {
                                int expire = jsonObj.optInt("has_expired");
                                // Stores the fresh code in the helper before repainting.
                                CommunityAuthHelper.getInstance().setAuthExpired(expire);
                                showExpireStatus(expire, jsonObj);
                            }
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the support phone number by region, hides the time row, then fills the label,
     * description and button per expire code; a code outside 0 to 4 changes nothing but the time
     * row. Afterwards a recent application hides the button whatever the branch chose.
     */
    private void showExpireStatus(int expire, JSONObject jsonObj) {
        String strTel = "";
        // The CN number is used when the country matches DOMAIN_REGION_CN ignoring case; every
        // other country gets the default number.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            strTel = getString(R.string.value_tel_cn);
        } else {
            strTel = getString(R.string.value_tel);
        }
        String desc = null;
        // Hidden up front; only code 0 with a fully parsable period shows it again.
        tv_time.setVisibility(View.GONE);
        switch (expire) {
            // Code 0 shows the label in the actionbar_bg color, plain description text with no
            // phone link, hides the button, and fills the time row as "begin~end".
            case 0:
                if (jsonObj != null) {
                    JSONObject period = Network.parseJSONObjectValue(jsonObj, "period");
                    if (period != null) {
                        GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(period, "starttime"));
                        GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(period, "endtime"));
                        if (beginTime != null && endTime != null) {
                            String strBeginTime =  dateFormat.format(beginTime.getTime());
                            String strEndTime =  dateFormat.format(endTime.getTime());
                            tv_time.setVisibility(View.VISIBLE);
                            tv_time.setText(strBeginTime + "~" + strEndTime);
                        }
                    }
                }
                tv_expire.setText(R.string.authorization_authoring);
                tv_expire.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionbar_bg));
                tv_expire_desc.setText(getString(R.string.authorization_expired_thanks));
                button.setVisibility(View.GONE);
                break;
            // Code 2 shows a red expiring label; with a parsable "expire_day" the text carries
            // that date and the phone, its variant chosen by whether any authorizations exist,
            // otherwise the not-authorized text is used. The button is shown.
            case 2:
                if (jsonObj != null) {
                    GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "expire_day"));
                    if (beginTime != null) {
                        String strTime =  dateFormat.format(beginTime.getTime());
                        JSONArray detailArray = Network.parseJSONArrayValue(jsonObj, "authorizations");
                        if (detailArray != null && detailArray.length() > 0 ){
                            desc = String.format(getString(R.string.authorization_expiring_desc), strTime, strTel);
                        } else {
                            desc = String.format(getString(R.string.authorization_not_auth_desc_expiring), strTime, strTel);
                        }
                    } else {
                        desc = String.format(getString(R.string.authorization_not_auth_desc), strTel);
                    }
                }
                tv_expire.setText(getString(R.string.authorization_expiring));
                tv_expire.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                setClickSpan(desc,strTel);
                button.setVisibility(View.VISIBLE);
                break;
            // Code 1 follows the pattern of code 2, but the label itself also switches between
            // expired and not authorized depending on whether "expire_day" parses.
            case 1:
                if (jsonObj != null) {
                    GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "expire_day"));
                    if (beginTime != null) {
                        String strTime =  dateFormat.format(beginTime.getTime());
                        JSONArray detailArray = Network.parseJSONArrayValue(jsonObj, "authorizations");
                        if (detailArray != null && detailArray.length() > 0 ){
                            desc = String.format(getString(R.string.authorization_expired_desc), strTime, strTel);
                        } else {
                            desc = String.format(getString(R.string.authorization_not_auth_desc_expired), strTime, strTel);
                        }
                        tv_expire.setText(R.string.authorization_expired);
                    } else {
                        desc = String.format(getString(R.string.authorization_not_auth_desc), strTel);
                        tv_expire.setText(R.string.authorization_not_auth);
                    }
                }
                tv_expire.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                setClickSpan(desc,strTel);
                button.setVisibility(View.VISIBLE);
                break;
            // Code 3 ignores the JSON and always shows the not-authorized label and text.
            case 3:
                tv_expire.setText(R.string.authorization_not_auth);
                tv_expire.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                desc = String.format(getString(R.string.authorization_not_auth_desc), strTel);
                setClickSpan(desc,strTel);
                button.setVisibility(View.VISIBLE);
                break;
            // Code 4 takes its date from "start_day", shows the expired label and hides the
            // button.
            case 4:
                if (jsonObj != null) {
                    GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "start_day"));
                    if (beginTime != null) {
                        String strTime =  dateFormat.format(beginTime.getTime());
                        desc = String.format(getString(R.string.authorization_not_range), strTime, strTel);
                    } else {
                        desc = String.format(getString(R.string.authorization_not_auth_desc), strTel);
                    }
                }
                tv_expire.setText(getString(R.string.authorization_expired));
                tv_expire.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                setClickSpan(desc,strTel);
                button.setVisibility(View.GONE);
                break;
        }

        // The button is hidden when "last_auth_apply.createtime" is less than 259200000 ms ago,
        // which is 3 × 24 × 3600 × 1000; a missing or unparsable time leaves the button as the
        // branch set it.
        if (jsonObj != null) {
            JSONObject latestJSONDetail = Network.parseJSONObjectValue(jsonObj, "last_auth_apply");
            if (latestJSONDetail != null) {
                GregorianCalendar createTime = BabyEvent.parseDateTimeValue(
                        Network.parseJSONObjectValue(latestJSONDetail, "createtime"));
                // hide the button for three days after the last application
                if(createTime != null
                        && new GregorianCalendar().getTimeInMillis() - createTime.getTimeInMillis() < 259200000L){
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Makes the first occurrence of strTel inside desc a tappable span that dials it, e.g. desc
     * "Call 400 now" with strTel "400" spans indices 5 to 8, so the description must contain the
     * number.
     */
    private void setClickSpan(String desc,String strTel) {
        final String phoneNumber = strTel;
        SpannableString spannableString = new SpannableString(desc);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebAppUtility.telPhoneNumber(getActivity(), phoneNumber);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colors the link and drops the default underline.
                ds.setColor(ContextCompat.getColor(getContext(), R.color.send_arrow_color));
                ds.setUnderlineText(false);
            }
        };
        // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it, while text at
        // its end does not.
        spannableString.setSpan(clickableSpan, desc.indexOf(strTel), desc.indexOf(strTel) + strTel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_expire_desc.setText(spannableString);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is drawn but
        // does nothing.
        tv_expire_desc.setMovementMethod(LinkMovementMethod.getInstance());
        // A fully transparent highlight keeps the tapped span from flashing a background.
        tv_expire_desc.setHighlightColor(Color.parseColor("#00000000"));
    }

    /**
     * Only sets the flag; it takes effect at the next onViewCreated of this instance.
     */
    public void setBtnGone() {
        this.isGoneBtn = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the progress if the view goes away before the reply arrives.
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "getCommunityAuth");
    }
}
