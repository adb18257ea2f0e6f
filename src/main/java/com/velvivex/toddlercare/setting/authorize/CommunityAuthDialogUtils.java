/*
 * Shows one shared authorization dialog whose button text and click result depend on whether the
 * user is a unit manager. The dialog object lives in a static field and is reused; each call
 * rebinds its view setup and click listener to the given activity, then shows it unless it is
 * already added. A manager's click opens AuthorizationFragment, pushed directly in MainActivity or
 * started through BaseReflectActivity elsewhere; for others the click only dismisses.
 */
package com.velvivex.toddlercare.setting.authorize;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;

public class CommunityAuthDialogUtils{
    /**
     * Created on the first call and kept for all later ones; only this class assigns it.
     */
    private static ZDialogFragment.CustomViewDialog communityAuthDialog = null;

    public static void showCommunityAuthDialog(final FragmentActivity activity) {
        if (communityAuthDialog == null) {
            communityAuthDialog = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_community_auth);
        }
        // Rebound on each call so the callbacks capture the current activity.
        communityAuthDialog.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View view) {
                Button btn = (Button)view.findViewById(R.id.btn_desc);
                // Managers get the check label, everyone else the acknowledge label.
                if(EventOperation.isUnitManager()){
                    btn.setText(R.string.community_auth_dialog_btn_check);
                }else{
                    btn.setText(R.string.community_auth_dialog_btn_know);
                }
            }
        });
        communityAuthDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btn_desc:
                        communityAuthDialog.dismiss();
                        if(EventOperation.isUnitManager()){
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).pushZFragment(new AuthorizationFragment());
                            } else {
                                // Outside MainActivity the fragment is started through a reflect
                                // activity, identified by its class and tagged with the class
                                // name.
                                BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
                                rd.clz = AuthorizationFragment.class;
                                rd.tag = rd.clz.getName();
                                BaseReflectActivity.startReflectActivity(activity, rd);
                            }
                        }
                        break;
                }
            }
        });

        // Skips show while the dialog is already added, so repeated calls do not show it twice;
        // showNow adds it at once, so a call that follows at once sees it added.
        if(!communityAuthDialog.isAdded()){
            communityAuthDialog.showNow(activity.getSupportFragmentManager(), "showCommunityAuthDialog");
        }
    }

}
