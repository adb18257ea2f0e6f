/*
 * Carries Network login callbacks back to the fragment that started the login. It holds that
 * fragment weakly; when a result arrives it stores the error and JSON, then either handles them at
 * once through doIt if the fragment is resumed, or queues itself with addDoItOnResumeJob so doIt
 * runs on resume. doIt re-enables the optional one-click helper, hides the "zplogin" progress, and
 * on success opens the online screen only when the result had been deferred. On failure
 * onLoginError turns the code into an alert message.
 */
package com.velvivex.toddlercare.login;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginResult implements Network.OnLoginResult, BaseFragment.DoItOnResume {

    /**
     * Weak so a pending login does not keep the fragment alive; if it has been collected,
     * onLoginResult drops the result.
     */
    private WeakReference<ZFragment> reference;
    private long mCmdNo;
    private int mError;
    private JSONObject mJsonObj;
    /**
     * True when the result was queued for resume rather than handled at once.
     */
    private boolean mOnResume;
    private ViewOneClickHelper mOneClickHelper;

    public LoginResult(ZFragment tag) {
        reference = new WeakReference<>(tag);
    }

    public LoginResult(ZFragment tag, ViewOneClickHelper helper) {
        reference = new WeakReference<>(tag);
        mOneClickHelper = helper;
    }

    @Override
    public void onLoginGet(long taskNo, int loginStatus) {
        // A status of 0 is ignored here; any other value is handled as an error with no JSON.
        if(loginStatus != 0) {
            onLoginResult(loginStatus, null);
        }
    }

    @Override
    public void onLoginTask(long taskNo, long cmdNo) {
        mCmdNo = cmdNo;
    }

    @Override
    public void onLoginResult(long cmdNo, JSONObject jsn, int error) {
        onLoginResult(error, jsn);
    }

    private void onLoginResult(int error, JSONObject jsn) {
        ZFragment fragment = reference.get();
        if (fragment == null) {
            return;
        }
        if (!fragment.isResumed()) {
            mOnResume = true;
            // must save data first
            mError = error;
            mJsonObj = jsn;

            // The stored error and JSON are read by doIt when the fragment resumes.
            fragment.addDoItOnResumeJob(this);
        } else {
            mOnResume = false;
            // must save data first
            mError = error;
            mJsonObj = jsn;

            doIt();
        }
    }

    @Override
    public void doIt() {
        if (mOneClickHelper != null) {
            mOneClickHelper.setEnable(true);
        }

        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(reference.get().getFragmentManager(),"zplogin" );

        // read login data
        int error = mError;

        if (error == 0) {
            // Navigation happens only for a deferred success; a success handled while resumed
            // stops after hiding the progress.
            if (mOnResume) {
                ((MainActivity) reference.get().getActionBarBaseActivity()).showOnlineFragment(true);
            }
        } else {
            onLoginError(error, mJsonObj);
        }
    }

    private void onLoginError(int error, JSONObject jsn) {
        String message;
        ZFragment ref = reference.get();

        // Each known code picks a detail string wrapped in login_fail; for example 1011 gives the
        // loginerr_password detail, and any unlisted code gets loginerr_unknown.
        switch (error) {
            case 9:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.main_protocol_version));
                break;
            case 1015:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_refused));
                break;
            case 1018:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_forbidden));
                break;
            case 1111:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_refused_web));
                break;
            case 1010:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_noaccount));
                break;
            case 1011:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_password));
                break;
            default:
                message = ref.getString(R.string.login_fail,
                        ref.getString(R.string.loginerr_unknown));
                break;
        }
        // Code 1108 goes through the default case but is shown as the bare loginerr_noaccount
        // text, without the login_fail wrapper.
        ZDialogFragment.ZAlertDialogFragment.newInstance(error == 1108
                        ? ref.getString(R.string.loginerr_noaccount)
                        : message, null)
        .show(ref.getFragmentManager(), "login_fail");
    }
}
