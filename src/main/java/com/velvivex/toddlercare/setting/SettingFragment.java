/*
 * Builds and runs the settings tab. rebuildList fills mItems with row objects, a ZListView shows
 * them, and each inner row class handles its own click by pushing a fragment, opening a dialog or
 * calling Network, NotificationSettings or User. The three notification switch rows send subscribe
 * or cancel requests and show a progress state. The answers arrive in onSetRes and onQueryRes,
 * which clear that state and reset each switch from NotificationSettings. The avatar row starts a
 * camera or gallery pick whose result goes through onActivityResult to CropHelper.handleResult,
 * with this fragment as the CropHandler. onPhotoCropped then uploads the logo through mUser, and
 * onResult hides the delayed progress dialog. Every observer registered in onViewCreated is
 * removed in onDestroyView, so the two lists must be kept in step.
 */
package com.velvivex.toddlercare.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SItemPhotoCache;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnTextDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertOkCancelFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZTextDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListButtonItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSingleLineBadgeItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSingleLineItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSwitchItem;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.NotificationSettings;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.needhelp.SItemNeedHelp;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.setting.AudioPlaySetting;
import com.velvivex.itofoolibrary.setting.SItemDisplay;
import com.velvivex.itofoolibrary.signature.SignatureSettingFragment;
import com.velvivex.itofoolibrary.sysnotification.SItemSysNotification;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextViewExtKt;
import com.velvivex.toddlercare.ItofooApplication;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.setting.authorize.SItemAuthorization;
import com.velvivex.toddlercare.ui.setting.AccountFragment;

import java.io.File;
import java.util.ArrayList;

public class SettingFragment extends TabItemFragment
                             implements NotificationSettings.NotificationSettingObserver
                                      , CropHandler
                                      , User.UserChangeObserver
                                      , UserInfoList.IUserInfoListDelegate {

    /**
     * Bundle key for the pending crop URI. onSaveInstanceState writes it and onCreate reads it
     * back, so a recreated fragment still knows which file the camera or cropper is using.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    /**
     * Fragment tag of the photo source menu; closeMenu finds the dialog again by this tag.
     */
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    /**
     * Rows shown by the list. rebuildList clears and refills this one instance rather than
     * assigning a new list, and callers then call notifyDataSetChanged on the ZListView built over
     * it.
     */
    private ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();
    /**
     * Created in onViewCreated. The notification, crop and user callbacks all call
     * notifyDataSetChanged on it, so they depend on the view having been created first.
     */
    private ZListView mZListView;

    /**
     * Crop settings shared by the menu, the pickers and onSaveInstanceState; its uri is the file
     * the current pick or capture writes to.
     */
    private CropParams mCropParams;

    /**
     * These rows are kept in fields and reused by every rebuildList call, so switch and progress
     * state survives a rebuild. The other rows are created fresh each time and reread their text.
     */
    private SItemDisplay mItemDisplay;
    private SItemPhotoCache mItemPhotoCache;
    private SItemSysNotification mItemSysNotification;
    private InterlocutionNotificationSetting mInterlocutionSetting;
    private GuardianSharedNotificationSetting mGuardianSharedSetting;
    private GuardianEntrustNotificationSetting mGuardianEntrustSetting;

    /**
     * Used to upload a new avatar. This fragment observes it, so the EDITUSER answer reaches
     * onResult below.
     */
    private User mUser;

    /**
     * The argument bundle is empty; the fragment takes all its state from the shared singletons.
     */
    public static SettingFragment newInstance() {
        Bundle args = new Bundle();
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A multipleLimited of 1 limits the gallery to one image; onPhotoCropped(Uri[]) forwards
        // only the first element in any case.
        mCropParams = new CropParams();
        mCropParams.multipleLimited = 1;

        // Restores the URI saved by onSaveInstanceState, so a capture that finishes after
        // recreation still finds its file.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
        mUser = new User();

        // The rows must exist before onViewCreated, because rebuildList adds these same instances
        // to mItems.
        mItemPhotoCache = new SItemPhotoCache(this);
        mItemDisplay = new SItemDisplay(getOnlineFragment());
        mItemSysNotification = new SItemSysNotification(getOnlineFragment());
        
        mGuardianSharedSetting = new GuardianSharedNotificationSetting();
        mGuardianEntrustSetting = new GuardianEntrustNotificationSetting();
        mInterlocutionSetting = new InterlocutionNotificationSetting();

        // Asks for the current subscribe state of types 5, 6 and 1, which onQueryRes maps to the
        // guardian shared, guardian entrust and interlocution switches. The observer is only
        // registered in onViewCreated, so onViewCreated reads the stored values and queries again.
        NotificationSettings.sInstance.queryNotificationSettings(5, 0); //查一下当前subscribe 状态
        NotificationSettings.sInstance.queryNotificationSettings(6, 0); //查一下当前subscribe 状态
        NotificationSettings.sInstance.queryNotificationSettings(1, 0); //查一下当前subscribe 状态
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending URI is written; with none, onCreate leaves mCropParams.uri at its
        // default.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    @Override
    public void onDestroy() {
        // Deletes the cached crop file for the last URI before the photo cache row is stopped.
        if (getCropParams() != null) {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
        mItemPhotoCache.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置标题栏右侧按钮图标和按钮事件
        super.setImageButton(R.layout.btn_appshare, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushZFragment(ShareAppFragment.newInstance());
            }
        });

        ListView listView = view.findViewById(R.id.list);
        // mItems has to be filled before the ZListView is constructed over it.
        rebuildList();
        mZListView = new ZListView(listView, mItems, 23);

        // The observer is registered before the queries below are sent, so their answers reach
        // onQueryRes. Until then the switches show the values NotificationSettings already holds.
        NotificationSettings.sInstance.registerNotificationSettingObserver(this);
        mGuardianSharedSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianSharedNotification());
        mGuardianEntrustSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianEntrustNotification());
        mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());

        NotificationSettings.sInstance.queryNotificationSettings(5, 0); //查一下当前subscribe 状态
        NotificationSettings.sInstance.queryNotificationSettings(6, 0); //查一下当前subscribe 状态
        NotificationSettings.sInstance.queryNotificationSettings(1, 0); //查一下当前subscribe 状态

        // Each registration here has a matching removal in onDestroyView. The user info query lets
        // onUserInfoChanged rebuild the list once the current user's data arrives.
        mItemPhotoCache.checkResetAlertListener();
        mItemSysNotification.onCreateView();
        mUser.addObserver(this);
        UserInfoList.getInstance().addDelegate(this);
        UserInfoList.queryUserInfo(Network.getInstance().getUserId());
        KeeperList.queryPermission(Network.getInstance().getUserId());
    }

    @Override
    public void onDestroyView() {
        // Closes the full-screen avatar viewer first, because it is attached to the activity's
        // frame layout rather than to this fragment's view.
        if(ChatMessageImageViewer.isShowing())
            ChatMessageImageViewer.hideImageViewer(false);

        mItemPhotoCache.closeAlert();
        mItemSysNotification.onDestroyView();
        // Unregisters in the reverse of what onViewCreated added, so stale callbacks never touch a
        // ZListView whose view is gone.
        NotificationSettings.sInstance.unregisterNotificationSettingObserver(this);
        mUser.removeObserver(this);
        UserInfoList.getInstance().delDelegate(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // While the avatar viewer is open, Back only closes it and consumes the event.
        if(ChatMessageImageViewer.isShowing()){
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Rows appear in insertion order and depend on current state. For a trial user (getTrial() ==
     * 1) the account and authorization rows are left out. The community row appears only when
     * EventOperation.canSwitchCommunity() is true. The authorization row needs a non-trial user
     * who is a unit manager. For example, a trial user gets the avatar, nickname, password,
     * signature and menu rows in that order, then the field-backed rows. Rows created with new
     * reread their text from Network or BabyData on each rebuild.
     */
    private void rebuildList() {
        mItems.clear();
        mItems.add(new SItemEditIcon());
        if (Network.getInstance().getTrial() != 1)
            mItems.add(new SItemAccount());
        mItems.add(new SItemNickname());
        mItems.add(new SItemChangePwd());
        mItems.add(new SignatureSetting());
        mItems.add(new SItemMenuSetting());
        if(EventOperation.canSwitchCommunity())
            mItems.add(new SItemChangeCommunity());
        mItems.add(mItemDisplay);
        mItems.add(mInterlocutionSetting);
        mItems.add(mGuardianEntrustSetting);
        mItems.add(mGuardianSharedSetting);
        mItems.add(new AudioPlaySetting(R.string.setting_audio_sound_switch));
        mItems.add(mItemPhotoCache);
        mItems.add(mItemSysNotification);
        mItems.add(new SItemCheckUpdate(this));
        if (Network.getInstance().getTrial() != 1 && EventOperation.isUnitManager()) {
            mItems.add(new SItemAuthorization(this));
        }
        mItems.add(new SItemNeedHelp(getOnlineFragment()));
        mItems.add(new SItemLogout());
        mItems.add(new SItemCopyright());
    }

    @Override
    public void onSetRes(int _Type, int _requestID, int _errCode) {
        if(_Type == 1)
        {
            mInterlocutionSetting.setProgressing(false);
            mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());
            mZListView.notifyDataSetChanged();

            if(_errCode != 0 && _errCode != 1091)
                Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        }else if(_Type == 5){
            mGuardianSharedSetting.setProgressing(false);
            mGuardianSharedSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianSharedNotification());
            mZListView.notifyDataSetChanged();
            if(_errCode != 0 && _errCode != 1091)
                Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        }else if(_Type == 6){
            mGuardianEntrustSetting.setProgressing(false);
            mGuardianEntrustSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianEntrustNotification());
            mZListView.notifyDataSetChanged();
            if(_errCode != 0 && _errCode != 1091)
                Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onQueryRes(int _Type, int _requestID, int _errCode) {
        if(_Type == 1)
        {
            mInterlocutionSetting.setProgressing(false);
            mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());
            mZListView.notifyDataSetChanged();

        }else if(_Type == 5) {
            mGuardianSharedSetting.setProgressing(false);
            mGuardianSharedSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianSharedNotification());
            mZListView.notifyDataSetChanged();

        }else if(_Type == 6) {
            mGuardianEntrustSetting.setProgressing(false);
            mGuardianEntrustSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableGuardianEntrustNotification());
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * The dialog is tagged "editicon" and shown with a delay of 1000; stopProgress hides it by the
     * same tag, both through the library's delayed-progress helpers.
     */
    private void startProgress() {
        ZProgressDialogFragment.showProgressDelay(this, "editicon", false, 1000);
    }

    private void stopProgress() {
        ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "editicon");
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // A null URI uploads nothing and starts no progress, but the list is still refreshed.
        if (uri != null) {
            mUser.editLogo(uri);
            startProgress();
        }
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onPhotoCropped(Uri[] uri) {
        // Only the first URI is used; a null or empty array does nothing.
        if (uri != null && uri.length > 0) {
            onPhotoCropped(uri[0]);
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
        Toast.makeText(getActivity(), R.string.setting_edit_icon_failed,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return getOnlineFragment();
    }

    @Override
    public void onResult(RequestCommand rc, int result) {
        mZListView.notifyDataSetChanged();    
        if (RequestCommand.EDITUSER.compareTo(rc) == 0) {
            this.stopProgress();
            if (result != 0)
                Toast.makeText(getActivity(), R.string.setting_edit_icon_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Avatar row with its own view type. getView builds the layout once and stores a ViewHolder in
     * the view's tag, and refillView uses that holder to load the current user's logo.
     */
    private class SItemEditIcon extends ZListItem {

        private class ViewHolder {
            public WebImageView icon;
        }

        public SItemEditIcon() {
        }

        @Override
        public void refillView(View view) {
            // A view without this holder, or with no icon in it, is left untouched.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && holder.icon != null) {
                String logoUrl = null;
                UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
                if(userInfo != null)
                    logoUrl = userInfo.logo;

                // A missing or empty logo becomes an empty URL, and the toddler drawable is passed
                // as both fallbacks. Otherwise the relative path is joined to the SSL domain:
                // domain D and logo p give "D/p".
                if (logoUrl == null || logoUrl.isEmpty()) {
                    logoUrl = "";
                } else {
                    logoUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), logoUrl);
                }
                holder.icon.setImageURL(logoUrl, R.drawable.toddler, R.drawable.toddler);
            }
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.setting_icon, null);

            WebImageView icon = root.findViewById(R.id.picture);
            icon.setRound(true);
            icon.setClickable(true);
            icon.setImageResource(R.drawable.toddler);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebImageView webImageView = (WebImageView)v;
                    // Taps are ignored until the image has loaded or while the viewer is already
                    // open.
                    if(!webImageView.isLoadingCompleted() || ChatMessageImageViewer.isShowing())
                        return;

                    // mutate gives this drawable its own state, so changes the viewer makes to it
                    // are not shared with other drawables from the same resource.
                    Drawable fromDrawable = webImageView.getDrawable().mutate();
                    String photoUrl = BabyUtility.formatPhotoUrl(Network.getInstance().getUserLogo());
                    // If the file cached for the formatted logo URL exists and is not empty, that
                    // image is loaded synchronously into the view and becomes the viewer's
                    // drawable. Otherwise the drawable already on screen is used.
                    File fullPhotoCacheFile = webImageView.getCacheFile(photoUrl);
                    if(fullPhotoCacheFile != null && fullPhotoCacheFile.exists() && fullPhotoCacheFile.length() > 0) {
                        webImageView.setImageBitmap(webImageView.getImageLoader().loadImageSync(photoUrl));
                        fromDrawable = webImageView.getDrawable().mutate();
                    }

                    FrameLayout viewGroup = getActionBarBaseActivity().getFrameLayout();
                    // Converts the icon's position into coordinates of the activity's frame
                    // layout. The viewer receives the icon's bounds there as a rectangle of the
                    // icon's width and height.
                    float[] position = {0,0};
                    ChatMessageImageViewer.descendantLocationToLocal(webImageView, viewGroup, position);
                    ChatMessageImageViewer.showImageViewer(viewGroup, fromDrawable, new RectF(position[0], position[1], position[0]+webImageView.getWidth(), position[1] + webImageView.getHeight()));
                }
            });
            ViewHolder holder = new ViewHolder();
            holder.icon = icon;
            root.setTag(holder);
            return root;
        }

        @Override
        public int getItemViewType() {
            return 22;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
            // Trial users get the apply tips dialog instead of the photo menu. The nickname and
            // password rows follow the same pattern.
            if (Network.getInstance().getTrial() == 1)
                CommunityTrailUtils.showApplyTipsDialog(getActivity());
            else choosePhotoMenu();
        }
    }

    /**
     * Shows the account user name. The detail text is allowed to wrap, since setSingleLine(false)
     * is set on the holder's detail view. This row is only added for non-trial users.
     */
    private class SItemAccount extends ZListSingleLineItem {

        public SItemAccount() {
            super();
            this.mTitleId = R.string.setting_account;
            this.mDetail = Network.getInstance().getUserName();
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View parent = super.getView(inflater);
            ZListSingleLineItem.ViewHolder holder = (ZListSingleLineItem.ViewHolder) parent.getTag();
            holder.detail.setSingleLine(false);
            return parent;
        }

        @Override
        public void onClick() {
            pushZFragment(new AccountFragment());
        }
    }

    /**
     * Nickname row with its own User, which it observes. doPositiveClick sends the edit, and
     * onResult reads the new nickname back from Network when the EDITUSER result is 0.
     */
    private class SItemNickname extends ZListSingleLineItem
            implements OnTextDialogButtonClickListener
                    , User.UserChangeObserver {

        private User _user;

        public SItemNickname() {
            this.mTitleId = R.string.setting_nickname;
            this.mDetail = Network.getInstance().getNickName();
            _user = new User();
            _user.addObserver(this);
        }

        @Override
        public void onClick() {
            if (Network.getInstance().getTrial() == 1)
                CommunityTrailUtils.showApplyTipsDialog(getActivity());
            else {
                // The text dialog starts with the current nickname held in mDetail.
                ZTextDialogFragment.newInstance(R.string.app_name,
                        R.string.setting_changenickname, this.mDetail, true, this).show(
                        getFragmentManager(), "nickname");
            }
        }

        @Override
        public void doPositiveClick(String newValue) {
            _user.editNickname(newValue);
        }

        @Override
        public void doNegativeClick() {
        }

        @Override
        public void onResult(RequestCommand rc, int result) {
            if (RequestCommand.EDITUSER == rc) {
                if (result == 0) {
                    this.mTitleId = R.string.setting_nickname;
                    // The detail is read back from Network after success, so the row shows the
                    // stored nickname rather than the typed text.
                    this.mDetail = Network.getInstance().getNickName();
                    mZListView.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), R.string.setting_changenickname_failed,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class SItemChangePwd extends ZListSingleLineItem {

        public SItemChangePwd() {
            this.mTitleId = R.string.setting_changepwd;
        }

        @Override
        public void onClick() {
            if (Network.getInstance().getTrial() == 1)
                CommunityTrailUtils.showApplyTipsDialog(SettingFragment.this.getActivity());
            else {
                if (SettingFragment.this.getActionBarBaseActivity() == null)
                    return;
                pushZFragment(new ChangePwd());
            }
        }
    }

    /**
     * The badge shows while checkIfPreSignShown is false, meaning the user has no signature and
     * the stored flag is unset. A click stores the flag and refreshes the settings tab before
     * opening the signature screen.
     */
    private class SignatureSetting extends ZListSingleLineBadgeItem {

        public SignatureSetting() {
            super(R.string.setting_signature);
            this.setBadge(!checkIfPreSignShown());
        }

        @Override
        public void onClick() {
            setPreSignShown();
            this.setBadge(true);
            getOnlineFragment().refreshSettingTab();
            pushZFragment(SignatureSettingFragment.newInstance());
        }
    }

    private class SItemMenuSetting extends ZListSingleLineItem {

        public SItemMenuSetting() {
            this.mTitleId = R.string.setting_interface;
        }

        @Override
        public void onClick() {
            if (SettingFragment.this.getActionBarBaseActivity() == null)
                return;
            pushZFragment(MainMenuSettingFragment.newInstance());
        }
    }

    private class SItemChangeCommunity extends ZListSingleLineItem {
        public SItemChangeCommunity(){
            this.mTitleId = R.string.setting_change_community;
            // The detail stays empty when BabyData has no community.
            if(BabyData.getInstance().getCommunity() != null)
                this.mDetail = BabyData.getInstance().getCommunity()._name;
        }

        @Override
        public void onClick() {
            if (SettingFragment.this.getActionBarBaseActivity() == null)
                return;
            pushZFragment(ChangeCommunityFragment.newInstance(null));
        }
    }

    /**
     * Push is unregistered before Network.logout is called. Trial users also see a thank-you
     * toast.
     */
    private class SItemLogout extends ZListButtonItem {

        public SItemLogout() {
            super(R.string.setting_logout);
        }

        @Override
        public void onClick() {
            ItofooApplication.sharedApplication().unRegisterPush();
            if (Network.getInstance().getTrial() == 1)
                Toast.makeText(getActivity(), R.string.trial_try_thanks, Toast.LENGTH_SHORT).show();
            Network.getInstance().logout();
        }
    }

    /**
     * Footer row with the app version. It has its own view type and nothing to refill, so getView
     * fills the text once.
     */
    private class SItemCopyright extends ZListItem {

        public SItemCopyright() {
        }

        public void setTitle(String title) {
            // Writes the fragment's mTitle, not a field of this row.
            SettingFragment.this.mTitle = title;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.listitem_copyright, null);
            TextView version = (TextView) root.findViewById(R.id.text);
            version.setText(String.format(getResources().getString(R.string.version_copyright), getVersion()));

            // For the CN region the text is replaced by a two-line variant. The index of its first
            // newline is passed to setTermsPolicyString; with no newline, indexOf gives -1 and
            // that value is passed on unchanged.
            if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                String versionStr = String.format(getResources().getString(R.string.version_copyright_cn), getVersion());
                // create the span item
                int secondLineIndex = versionStr.indexOf('\n');
                TextViewExtKt.setTermsPolicyString(version, versionStr, secondLineIndex);
            }
            return root;
        }

        private String getVersion() {
            return Network.getSystemInfo().getAppVersion();
        }

        @Override
        public int getItemViewType() {
            return 21;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        @Override
        public void refillView(View view) {
        }
    }

    /**
     * Turning the switch on subscribes at once and shows progress until onSetRes type 5 arrives.
     * Turning it off first asks for confirmation. Declining sets the switch back on and redraws
     * only this row's view, since the widget may already show off.
     */
    private class GuardianSharedNotificationSetting extends ZListSwitchItem {

        public GuardianSharedNotificationSetting(){
            super(R.string.interlocution_notification_guardian_share);
        }

        @Override
        public void onSwitchChange(boolean value) {

            if(value){
                NotificationSettings.sInstance.subscribeGuardianSharedNotification();
                this.setProgressing(true);
                mZListView.notifyDataSetChanged();
            }else {
                ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.interlocution_notification_guardian_share_tip, new OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        NotificationSettings.sInstance.cancelGuardianSharedNotification();
                        setProgressing(true);
                        mZListView.notifyDataSetChanged();
                    }

                    @Override
                    public void doNegativeClick() {
                        setSwitchInitValue(true);
                        if(getItemView() != null)
                            refillView(getItemView());
                    }
                }).show(getFragmentManager(), "interlocution_notification_guardian_share_tip");
            }
        }
    }

    /**
     * Same flow as the guardian shared row, with its answer arriving as onSetRes type 6.
     */
    private class GuardianEntrustNotificationSetting extends ZListSwitchItem {
        public GuardianEntrustNotificationSetting(){
            super(R.string.interlocution_notification_guardian_entrust);
        }

        @Override
        public void onSwitchChange(boolean value) {
            if(value){
                NotificationSettings.sInstance.subscribeGuardianEntrustNotification();
                this.setProgressing(true);
                mZListView.notifyDataSetChanged();
            }else {
                ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.interlocution_notification_guardian_entrust_tip, new OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        NotificationSettings.sInstance.cancelGuardianEntrustNotification();
                        setProgressing(true);
                        mZListView.notifyDataSetChanged();
                    }

                    @Override
                    public void doNegativeClick() {
                        setSwitchInitValue(true);
                        if(getItemView() != null)
                            refillView(getItemView());
                    }
                }).show(getFragmentManager(), "interlocution_notification_guardian_entrust_tip");
            }
        }
    }

    /**
     * Same flow as the guardian rows, with its answer arriving as onSetRes type 1.
     */
    private class InterlocutionNotificationSetting extends ZListSwitchItem {

        public InterlocutionNotificationSetting(){
            super(R.string.interlocution_notification_toddler);
        }

        @Override
        public void onSwitchChange(boolean value) {
            if(value){
                NotificationSettings.sInstance.subscribeInterlocutionNotification();
                this.setProgressing(true);
                mZListView.notifyDataSetChanged();
            }else
            {
                ZAlertOkCancelFragment.newInstance(
                        R.string.app_name,
                        R.string.interlocution_notification_toddler_tip,
                        new OnDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick() {
                                NotificationSettings.sInstance.cancelInterlocutionNotification();
                                setProgressing(true);
                                mZListView.notifyDataSetChanged();
                            }

                            @Override
                            public void doNegativeClick() {
                                setSwitchInitValue(true);
                                if(getItemView() != null)
                                    refillView(getItemView());
                            }
                        }).show(getFragmentManager(), "interlocution_notification_toddler_tip");

            }
        }
    }
    @Override
    public int getTitleId() {
        return R.string.setting_title;
    }

    /**
     * Position 0 of the menu captures with the camera under request code 128, and position 1 picks
     * from the gallery under 127. Each position hides the soft keyboard and acts only once the
     * matching permission callback reports it granted.
     */
    private void choosePhotoMenu() {
        MenuDialogFragment menuDialogFragment = MenuDialogFragment.newInstance(null,
                R.array.menu_photo, new OnMenuClickListener() {

                    @Override
                    public void onClickItem(DialogInterface dialog, int position) {
                        switch (position) {
                            case 0:
                                hideSoftInput();

                                requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                        getOnlineFragment().startActivityForResult(intent, 128);
                                    }
                                });

                                break;
                            case 1:
                                hideSoftInput();
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        // On SDK 33 and later the platform image picker intent is
                                        // used; earlier versions use CropHelper.startImagePicker.
                                        // The shared crop params record which picker was used in
                                        // isMatisse.
                                        if (Build.VERSION.SDK_INT >= 33) {
                                            // Android 13 及以上直接启动图片选择 Intent
                                            getCropParams().isMatisse = false;
                                            Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                            getOnlineFragment().startActivityForResult(intent, 127);
                                        } else {
                                            getCropParams().isMatisse = true;
                                            CropHelper.startImagePicker(SettingFragment.this, getCropParams().multipleLimited, 127);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
        menuDialogFragment.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to CropHelper.handleResult with this fragment as the handler.
        super.onActivityResult(requestCode, resultCode, data);
        // override fragment's result here.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    private void closeMenu() {
        DialogFragment menu = (DialogFragment) getFragmentManager().findFragmentByTag(
                CHOOSE_MENU_TAG);
        if (menu != null) {
            // dismissAllowingStateLoss still dismisses after the fragment's state has been saved,
            // where a plain dismiss would throw.
            menu.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onUserInfoChanged(UserInfo node) { //onChange logo 设定
        // Only changes to the current user rebuild the list. The new rows then reread nickname,
        // account and community, and the avatar row reloads its logo on refill.
        if(node != null && node.userId == Network.getInstance().getUserId()){
            rebuildList();
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * Returns true if the user already has a non-empty signature or the stored flag is set; the
     * flag defaults to false when it was never written.
     */
    public static boolean checkIfPreSignShown() {
        UserInfo info = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        if(info != null && !TextUtils.isEmpty(info.signature))
            return true;

        return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_PRE_SIGN", "PRE_SIGN_SHOWN", false);
    }

    /**
     * Stores the flag read by checkIfPreSignShown, which keeps the signature badge off from then
     * on.
     */
    public static void setPreSignShown() {
        Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_PRE_SIGN", "PRE_SIGN_SHOWN", true);
    }
}
