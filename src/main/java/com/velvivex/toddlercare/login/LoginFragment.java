/*
 * Login screen with account and password fields prefilled from Network, a region picker, an
 * agreement checkbox row shown for CN, and buttons for login, registration, trial and password
 * reset. updateButtonStatus enables login only for a non-blank account, a non-empty password and,
 * while the agreement row is visible, a checked box; every text change and checkbox change re-runs
 * it. A login click asks for permissions, then on resume validates the account format and calls
 * Network.login with a LoginResult that hides the progress and reports errors. Region picks come
 * back from LocationChooseFragment through ILocationChoose and are stored with Network.saveRegion.
 */
package com.velvivex.toddlercare.login;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.needhelp.ScoreDialogUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.TextViewExtKt;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.R;

import org.json.JSONObject;

public class LoginFragment extends ZFragment implements LocationChooseFragment.ILocationChoose {

    private Button mBtnLogin;

    private TextView mBtnRegister;

    private TextView mBtnTrial;

    private EditText mEditPassword;
    private EditText mEditUserName;

    private LinearLayout mChooseLocation;
    private ImageView mRegionImage;
    /**
     * Visible only when the stored country is CN; while visible, its checkbox must be checked for
     * login to be enabled.
     */
    private LinearLayout ll_agree;

    private CheckBox cb_agree;

    private TextView tv_agree;
    /**
     * Custom action-bar view installed by initView, compared in onDestroyView to decide whether
     * the title view must be restored.
     */
    private View mTitleView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 国内用户显示用户协议和隐私协议对话框
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            ScoreDialogUtils.showUseTermsDialog(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        setCustomTitle(R.string.logintitle);

        mChooseLocation = root.findViewById(R.id.chooseLocation);
        mRegionImage = root.findViewById(R.id.regionImage);
        mEditUserName = root.findViewById(R.id.username);
        mEditPassword = root.findViewById(R.id.password);
        ll_agree = root.findViewById(R.id.ll_agree);
        cb_agree = root.findViewById(R.id.cb_agree);
        tv_agree = root.findViewById(R.id.tv_agree);
        mBtnLogin = root.findViewById(R.id.login);
        mBtnRegister = root.findViewById(R.id.register);
        mBtnTrial = root.findViewById(R.id.trial);

        mEditPassword.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);
        TextUtility.applyPasswordShown(mEditPassword);

        mChooseLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing this fragment as target makes the picker call onRegionChoose here and
                // then pop itself.
                pushZFragment(LocationChooseFragment.newInstance(LoginFragment.this));
            }
        });

        // Each field gets its own watcher; both only call updateButtonStatus.
        mEditUserName.addTextChangedListener(new LoginTextWatcher());
        mEditPassword.addTextChangedListener(new LoginTextWatcher());

        // The helper is handed to LoginResult, which calls setEnable(true) on it once the result
        // is handled.
        mBtnLogin.setOnClickListener(new LoginClickListener(mBtnLogin).getOneClickListener());

        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonStatus();
            }
        });

        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushZFragment(new RegisterFragment());
            }
        });

        mBtnTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the trial dialog opens, and checked again when
                // the user confirms.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                trialNoRegister();
            }
        });

        final Button btnReset = root.findViewById(R.id.resetPassword);

        btnReset.setOnClickListener(new ResetPasswordClickListener());

        // Runs last because it uses the views looked up above and may trigger the text watchers
        // just added.
        initView();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only after recreation: if Network already reports a successful login, MainActivity is
        // told through onLoginOkChanged.
        if(savedInstanceState != null) {
            if(Network.getInstance().isLoginOK()) {
                ((MainActivity)getActionBarBaseActivity()).onLoginOkChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // initView replaces the action bar's custom view, so restore the title view before the
        // view goes away, unless the next screen (whose view comes first while this one's exit
        // animation runs) has set its own already.
        if (getActionBarBaseActivity().getActionBar().getCustomView() == mTitleView)
            getActionBarBaseActivity().restoreTitleCustomView();
        super.onDestroyView();
    }

    private void initView() {
        // Replacing the custom view and keeping the new instance lets onDestroyView tell whether a
        // later screen has replaced it.
        getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_login);
        mTitleView = getActionBarBaseActivity().getActionBar().getCustomView();
        String name = Network.getInstance().getUserName();
        // A null name means nothing is stored; setSelection places the cursor after the prefilled
        // text.
        if(name != null) {
            mEditUserName.setText(name);
            mEditUserName.setSelection(name.length());
        }

        String password = Network.getInstance().getPassword();
        if(password != null) {
            mEditPassword.setText(password);
        }
        updateButtonStatus();
        checkEditImm();

        mRegionImage.setImageResource(LocationChooseFragment.getLocationIcon(Network.getInstance().getCountry()));

        // The agreement row, and so the checkbox requirement in updateButtonStatus, applies only
        // for CN.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            ll_agree.setVisibility(View.VISIBLE);
        } else {
            ll_agree.setVisibility(View.GONE);
        }

        TextViewExtKt.setTermsPolicy(tv_agree);
    }

    /**
     * Focuses the account field and shows the keyboard for it. If the input method is not yet
     * active for the field, the request is posted to run later; the posted run is skipped when the
     * fragment is no longer visible.
     */
    private void checkEditImm() {
        if(!mEditUserName.isFocused()) {
            mEditUserName.requestFocus();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm == null) return;
        if(imm.isActive(mEditUserName)) {
            imm.showSoftInput(mEditUserName, 0);
        } else {
            mEditUserName.post(new Runnable() {
                @Override
                public void run() {
                    if(!isVisible()) {
                        return;
                    }

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditUserName, 0);
                }
            });
        }
    }

    /**
     * The account is trimmed but the password is not. For example, account "  " trims to empty and
     * disables login; account "x" with password "a" is still disabled while the agreement row is
     * visible and unchecked.
     */
    private void updateButtonStatus() {
        boolean disable = mEditUserName.getText().toString().trim().length() == 0
                || mEditPassword.getText().length() == 0;

        if (ll_agree.getVisibility() == View.VISIBLE && !cb_agree.isChecked()) {
            disable = true;
        }

        mBtnLogin.setEnabled(!disable);
    }

    @Override
    public void onRegionChoose(String country, String api) {
        Network.getInstance().saveRegion(country, api);
    }

    private class LoginClickListener extends ViewOneClickHelper {

        public LoginClickListener(View view) {
            super(view);
        }

        @Override
        public void onClick(View v) {
            // remove the nfc action when login
            Intent intent = getActivity().getIntent();

            // The activity intent is cleared only when it carries the NDEF-discovered action.
            if (intent != null
                    && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                getActivity().setIntent(null);
            }
            askLoginPermission();
        }

        private void askLoginPermission(){
            // onDenied and onGranted both run doLogin, so the login goes ahead whatever the
            // permission outcome; runOnResume defers it until the fragment is resumed.
            requestLoginPermission(new PermissionUtility.IPermissionCallback2() {
                @Override
                public void onDenied() {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            doLogin();
                        }
                    });
                }

                @Override
                public void onGranted() {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            doLogin();
                        }
                    });
                }
            });
        }

        private void doLogin(){
            final String account = mEditUserName.getText().toString().trim();
            boolean acctOK = !account.isEmpty() &&
                    account.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");

            // For CN an 11-digit number starting with 1 is also accepted, for example
            // "12345678901".
            if(Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
                acctOK |= !account.isEmpty() && account.matches("^1\\d{10}$");
            }

            // A rejected account shows a toast and re-runs updateButtonStatus instead of starting
            // a login.
            if (!acctOK) {
                Toast.makeText(getActivity(), R.string.input_account_error,
                        Toast.LENGTH_LONG).show();
                updateButtonStatus();
                return;
            }

            // Progress tag "zplogin" must match the tag LoginResult.doIt hides.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(LoginFragment.this,
                    "zplogin", false, 1000);

            // The password is sent untrimmed, matching the check in updateButtonStatus.
            Network.getInstance().login(account, mEditPassword.getText().toString(), new LoginResult(LoginFragment.this, this));
        }
    }

    private class ResetPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The trimmed account text is passed on to the reset screen.
            pushZFragment(ResetPasswordFragment.newInstance(mEditUserName.getText().toString().trim()));
        }
    }

    private class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonStatus();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void trialNoRegister() {
        // Reuses the score dialog layout; onGetView replaces its texts with the trial wording.
        final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_score_app);
        dlg.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View view) {
                ((TextView)view.findViewById(R.id.tv_score)).setText(R.string.trial_try_welcome);
                ((TextView)view.findViewById(R.id.tv_desc)).setText(R.string.trial_try_welcome_desc);
                ((Button)view.findViewById(R.id.btn_score_cancel)).setText(R.string.trial_try_btn_cancel);
                ((Button)view.findViewById(R.id.btn_score)).setText(R.string.trial_try_btn_ok);
            }
        });

        dlg.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_score_cancel:
                        dlg.dismiss();
                        break;
                    case R.id.btn_score:
                        dlg.dismiss();
                        // Connectivity is rechecked at confirm time; without it an alert is shown
                        // instead of starting the trial.
                        if (Network.isNetworkConnected()) {
                            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(
                                    LoginFragment.this, "trial", false, 1000);
                            // The callback only hides the "trial" progress; its command number,
                            // JSON and error are not used here.
                            Network.getInstance().trial(new Network.OnHttpResult() {
                                @Override
                                public void onHttpResult(long cmdNo, JSONObject jsn, int error) {
                                    ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
                                            getFragmentManager(),"trial" );
                                }
                            });
                        } else {
                            ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.network_error_not_connected, null)
                                    .show(getFragmentManager(), "tag_network_error");
                        }
                        break;
                }
            }
        });

        dlg.show(getFragmentManager(), "tag_trial_alert");
    }
}
