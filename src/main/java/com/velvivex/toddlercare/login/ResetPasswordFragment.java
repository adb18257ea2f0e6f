/*
 * Asks the server to reset an account's password. The account comes from newInstance's argument
 * into the edit field, and the send button trims it and passes it to sendReset. sendReset rejects
 * an empty account, disables the button and sends RESETPASSWORD through Network.authDataTask. The
 * reply goes through runOnResume before it touches the views; since onDestroyView nulls the view
 * fields, the callback checks mBtnSend before using it.
 */
package com.velvivex.toddlercare.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resets the password of an account: the server sends the account's e-mail a way to set a new
 * one (command RESETPASSWORD to auth/service). Opened from the login screen and from account
 * security, with the account filled in.
 */
public class ResetPasswordFragment extends ZFragment {
    static final String COMMAND_RESET_PASSWORD = "RESETPASSWORD";
    private static final String ARG_KEY_ACCOUNT = "arg_key_account";

    private EditText mEditAccount;
    private Button mBtnSend;

    public static ResetPasswordFragment newInstance(String account) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_ACCOUNT, account);
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reset_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreTitleCustomView();
        setCustomTitle(R.string.setting_reset_password_settings);
        setBackButton();

        mEditAccount = view.findViewById(R.id.username);
        mBtnSend = view.findViewById(R.id.reset_send);
        // Filled only on first creation: after a restore, the field keeps what the user typed
        // instead of the argument.
        if (savedInstanceState == null) {
            mEditAccount.setText(getArguments().getString(ARG_KEY_ACCOUNT));
        }
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so an account of spaces alone counts as empty.
                sendReset(mEditAccount.getText().toString().trim());
            }
        });
    }

    @Override
    public void onDestroyView() {
        mEditAccount = null;
        mBtnSend = null;
        super.onDestroyView();
    }

    private void sendReset(String account) {
        // Example: "  " typed in the field arrives here as "" and shows the account error without
        // sending any request.
        if (account.isEmpty()) {
            ZDialogFragment.showAlert(this, R.string.input_account_error, "reset_password_alert");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Disabled until the reply, so repeated taps do not send several requests.
        mBtnSend.setEnabled(false);
        Network.getInstance().authDataTask(COMMAND_RESET_PASSWORD, "auth/service", params, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String command, JSONObject json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // The view may be gone by now, so the button is enabled again only if it
                        // still exists.
                        if (mBtnSend != null) {
                            mBtnSend.setEnabled(true);
                        }
                        // 1010 and 1108: no such account (as at login).
                        int msgId;
                        // Error 0 means success; any code not listed below shows the generic
                        // failure.
                        if (error == 0) {
                            msgId = R.string.reset_password_sent;
                        } else if (error == 1010 || error == 1108) {
                            msgId = R.string.loginerr_noaccount;
                        } else {
                            msgId = R.string.reset_password_failed;
                        }
                        // Uses the same dialog tag as the empty-account alert.
                        ZDialogFragment.showAlert(ResetPasswordFragment.this, msgId, "reset_password_alert");
                    }
                });
            }
        });
    }
}
