/*
 * Explains how to get more authorization and sends an application for the current community. The
 * button posts an empty JSON body to the community's apply endpoint; a reply with code 0 brings up
 * a non-cancelable alert whose confirm button pops this screen and, when the target is an
 * AuthorizationFragment, tells it to hide its own apply button.
 */
package com.velvivex.toddlercare.setting.authorize;

import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import org.json.JSONObject;

public class AuthorizationGetMoreFragment extends ZFragment{

    private Button button;
    private TextView  tv_auth_info;

    /**
     * The arguments are an empty bundle; the target fragment, set with request code 100, is what
     * showSuccessAlert reads back.
     */
    public static ZFragment newInstance(ZFragment targetFragment){
        AuthorizationGetMoreFragment fragment = new AuthorizationGetMoreFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 100);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_authorization_get_more, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.authorization_get_more);

        tv_auth_info = (TextView) view.findViewById(R.id.tv_auth_info);

        button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactItofoo();
            }
        });

        showGetMoreInfo();
    }


    /**
     * The info string must contain "\n\n": all of it is centered and the part from the last "\n\n"
     * to the end is bold, e.g. "ab\n\ncd" of length 6 bolds indices 2 to 6; without a blank line
     * lastIndexOf returns -1 and setSpan throws.
     */
    private void showGetMoreInfo() {
        String strAuth = getString(R.string.authorization_get_more_info);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(strAuth);
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        //居中标志
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, strAuth.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //加粗标志
        builder.setSpan(styleSpan, strAuth.lastIndexOf("\n\n"), strAuth.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_auth_info.setText(builder);
    }


    /**
     * 请求续费申请试用
     */
    private void contactItofoo() {
        // Offline taps only show a toast and send no request.
        if (Network.isNetworkConnected()) {
            String key = "ApplyCommunityAuth";
            // The key pairs this progress with the hide in the callback.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, key, false, 1000);
            String apiVersion = "v1";
            Network network = Network.getInstance();
            String function = "/kindergarten/{kindergarten}/communityauth/apply/";
            // The placeholder becomes BabyData's community id, e.g. id 42 gives
            // "/kindergarten/42/communityauth/apply/", and the full URL is the SSL service domain,
            // then "/v1", then that path.
            String apiUrl = function.replace("{kindergarten}", "" + BabyData.getInstance().getCommunityId());
            String urlStr = network.getDomainSSLService() + "/" + apiVersion + apiUrl;
            JSONObject jsonRequest = new JSONObject();
            // The id handed to the post comes from BabyList, while the path uses BabyData's id.
            network.jsonCommunityAppPost(BabyList.getInstance().getCommunityId(), null, urlStr, null, jsonRequest, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long requestId, final String json,final int error) {
                    // Default for a missing "code", so a reply without it counts as failure.
                    final int status = -1;
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), key);
                            // A transport error and a non-zero code both end in the same failure
                            // toast.
                            if (error == 0) {
                                JSONObject jsonObj = Network.parseJSONObject(json);
                                int resultStatus = jsonObj.optInt("code", status);
                                if (resultStatus == 0) {
                                    showSuccessAlert();
                                } else {
                                    Toast.makeText(getActivity(), R.string.event_review_send_fail, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.event_review_send_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            });

        } else {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSuccessAlert() {
        ZDialogFragment.ZAlertDialogFragment alertString = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.authorization_apply_success_tip, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                // Pops first, then marks the target so its rebuilt view keeps the button hidden.
                popSelfFragment();
                if(getTargetFragment()!= null && getTargetFragment() instanceof AuthorizationFragment){
                    ((AuthorizationFragment)getTargetFragment()).setBtnGone();
                }
            }
            @Override
            public void doNegativeClick() {
            }
        });
        // Back presses and outside taps do not close the alert, so the user must confirm it.
        alertString.setCancelable(false);
        alertString.show(getFragmentManager(), "apply_success_tip");

    }
}
