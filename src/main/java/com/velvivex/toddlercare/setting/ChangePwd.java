/*
 * A settings screen that changes the signed-in account's password. One shared watcher enables OK
 * only while all three fields hold text. A click checks, in order, the new password's length, that
 * the confirmation matches, and that the old password equals the one held by the Network
 * singleton; then it asks mUser to change the password and shows a progress dialog tagged
 * "changePwd". The answer comes back through onResult, because the fragment is registered as
 * mUser's observer from onViewCreated until onDestroyView. On success the new password is stored
 * in Network and the fragment pops itself.
 */
package com.velvivex.toddlercare.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

public class ChangePwd extends ZFragment implements User.UserChangeObserver
{
    private EditText mOldPwd = null;
    private EditText mNewPwd = null;
    private EditText mNewPwdAgain = null;
    private Button mBtnOk = null;
    /**
     * Created in onCreate; its changePassword starts the request and its observer list delivers
     * onResult.
     */
    private User mUser = null;
    /**
     * Read when OK is clicked and kept so onResult can store it in Network once the server reports
     * success.
     */
    private String mNewPassword = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        
        mUser = new User();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.setting_changepwd, container, false);

        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
		setCustomTitle(R.string.setting_chngpwd_title);
		setBackButton();
        
        mOldPwd = (EditText)view.findViewById(R.id.oldpwd);
        mNewPwd = (EditText)view.findViewById(R.id.newpwd);
        mNewPwdAgain = (EditText)view.findViewById(R.id.newpwdagain);
        
		EditTextWatcher textWatcher = new EditTextWatcher();
        
		mOldPwd.addTextChangedListener(textWatcher);
		mNewPwd.addTextChangedListener(textWatcher);
		mNewPwdAgain.addTextChangedListener(textWatcher);
        
		TextUtility.applyTextSizeSetting(mOldPwd);
		TextUtility.applyTextSizeSetting(mNewPwd);
		TextUtility.applyTextSizeSetting(mNewPwdAgain);
        
		TextUtility.applyPasswordShown(mOldPwd);
		TextUtility.applyPasswordShown(mNewPwd);
		TextUtility.applyPasswordShown(mNewPwdAgain);
        
		mBtnOk =(Button)view.findViewById(R.id.ok);
        // Stays disabled until EditTextWatcher sees at least one character in each of the three
        // fields.
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(new View.OnClickListener()
			{
                public void onClick(View v)
                {
                    mNewPassword = mNewPwd.getText().toString();
                    
                    // The checks run in order and the first failure shows a toast and returns, so
                    // no request is sent; e.g. "abc" (3 chars) or a 17-character password is
                    // rejected here, while "abcd" passes.
                    if (mNewPassword.length() < 4 || mNewPassword.length() > 16)
                    {
                        Toast.makeText(getActivity(), R.string.register_fail_pwd_lenwarning, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!mNewPassword.equals(mNewPwdAgain.getText().toString()))
                    {
						Toast.makeText(getActivity(), R.string.setting_chngpwd_notmatch, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String oldPassword = mOldPwd.getText().toString();
                    String password = Network.getInstance().getPassword();

                    // compareTo returns nonzero on any difference, so the typed old password must
                    // match the stored one exactly, including case.
                    if (oldPassword.compareTo(password) != 0)
                    {
                        Toast.makeText(getActivity(), R.string.setting_account_errpassword, Toast.LENGTH_LONG).show();
                        return;
                    }

                    mUser.changePassword(mNewPassword);
                    // The same "changePwd" tag is used by hideProgress in onResult to dismiss this
                    // dialog.
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "changePwd", true);
                }
            });
        
        mOldPwd.requestFocus();
        showSoftInput(mOldPwd);
        
		// Paired with removeObserver in onDestroyView, so results are received only while the view
		// exists.
		mUser.addObserver(this);
    }

    @Override
    public void onDestroyView()
    {
    	mUser.removeObserver(this);
    	
        super.onDestroyView();
    }

	@Override
	public void onResult(ItofooProtocol.RequestCommand command, int errCode)
    {
		// While not resumed, the dialog and toast work is deferred: the command and code are
		// queued, and ResOnError.doIt later calls onResult again with the same values.
		if (!isResumed())
        {
			ResOnError mResOnError = new ResOnError();
			mResOnError.command = command;
			mResOnError.errorCode = errCode;
			this.addDoItOnResumeJob(mResOnError);
            return;
        }
        
        // Other commands reported by the same User observer are ignored; only the EDITUSER answer
        // ends this flow.
        if (command != ItofooProtocol.RequestCommand.EDITUSER)
        {
            return;
        }
        
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "changePwd");
        
        // Code 0 means success. Storing the new password in Network makes the next old-password
        // check compare against it.
        if (errCode == 0)
        {
            Network.getInstance().setPassword(mNewPassword);
            Toast.makeText(getActivity(), R.string.setting_chngpwd_ok, Toast.LENGTH_LONG).show();
            popSelfFragment();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.setting_chngpwd_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds one result so that it can be replayed through onResult when the fragment resumes.
     */
    class ResOnError implements BaseFragment.DoItOnResume
	{
		ItofooProtocol.RequestCommand command;
		int errorCode;

		public void doIt()
		{
			onResult(command, errorCode);
		}
	}

    private class EditTextWatcher implements TextWatcher
	{

		public void afterTextChanged(Editable s)
		{
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// One watcher is shared by all three fields, so every change rechecks all of them, not
			// only the field that changed.
			if (mOldPwd.getText().length() >= 1
				&& mNewPwd.getText().length() >= 1
				&& mNewPwdAgain.getText().length() >= 1)
			{
				mBtnOk.setEnabled(true);
			}
			else
			{
				mBtnOk.setEnabled(false);
			}
		}
		
	}
}
