/*
 * Runs the children tab: it switches among three child pages under a segment control in a custom
 * action bar, and swaps that bar between a normal bar, a search bar and a multi-selection bar. A
 * segment check sets mSegmentIndex and calls showTab, which creates each page on first use and
 * afterwards only hides or shows it. Search text and select-all or deselect actions go from the
 * bar to a page, and pages report back through showSelectedCount, showSelectedNFC and the
 * onSelection methods. The shown page, search flag and text, and selection flag and choice are
 * written to the arguments on pause and to the saved state, which onCreate copies back into the
 * arguments. onViewCreated puts up the normal bar and then calls readArg, which reapplies that
 * state, and a back press closes search or selection before it leaves the tab.
 */
package com.velvivex.toddlercare.children;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.needhelp.ScoreDialogUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.setting.SItemCheckUpdate;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChildrenFragment extends TabItemFragment implements GroupList.IBabyCommunityDelegate {
    /**
     * Keys under which saveToArg writes and readArg reads the tab state. The same keys serve both
     * the fragment's arguments and the saved instance state, and onCreate copies the saved state
     * into the arguments.
     */
    public static final String ARG_KEY_SEGMENT_INDEX = "ARG_KEY_SEGMENT_INDEX";
    public static final String ARG_KEY_ACTIONBAR_SEARCH = "ARG_KEY_ACTIONBAR_SEARCH";
    public static final String ARG_KEY_ACTIONBAR_SEARCH_TEXT = "ARG_KEY_ACTIONBAR_SEARCH_TEXT";
    public static final String ARG_KEY_ACTIONBAR_SELECTIONMODE = "ARG_KEY_ACTIONBAR_SELECTIONMODE";
    public static final String ARG_KEY_ACTIONBAR_SELECTIONINDEX = "ARG_KEY_ACTIONBAR_SELECTIONINDEX";
    /**
     * Tags for adding and finding each page in the child fragment manager; mTabs pairs each tag
     * with a page class.
     */
    public static final String TAG_FRAGMENT_BABY_ALL = "TAG_FRAGMENT_BABY_ALL";
    public static final String TAG_FRAGMENT_BABY_FAV = "TAG_FRAGMENT_BABY_FAV";
    public static final String TAG_FRAGMENT_TODDLER = "TAG_FRAGMENT_TODDLER";

    /**
     * Pairs a page's tag with the class that showTab instantiates the first time that page is
     * shown.
     */
    static final class TabInfo {
        private final String tag;
        private final Class<?> clazz;

        TabInfo(String _tag, Class<?> _class) {
            tag = _tag;
            clazz = _class;
        }
    }

    /**
     * Positions of the pages in mTabs. onCreate adds the tabs in this order, so an index goes
     * straight to mTabs.get, and changeSegment also uses it as the button's child position in the
     * segment control.
     */
    public static final int INDEX_FRAGMENT_BABY_ALL = 0;
    public static final int INDEX_FRAGMENT_BABY_FAV = 1;
    public static final int INDEX_FRAGMENT_TODDLER = 2;
   
    /**
     * Filled in onCreate and cleared in onDestroy; every page lookup by tag reads it.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    /**
     * Page currently shown. It stays -1 until the segment listener first sets it, so
     * onActivityResult checks it before using it as an index.
     */
    int mSegmentIndex = -1;
    /**
     * Page that started the current selection. exitSelectionMode, doSelectAll and doDeselect send
     * their calls to this page, not to mSegmentIndex.
     */
    int mSelectionTabIndex = 0;
    /**
     * Checked button of the selection bar: 0 for select all, 1 for deselect, -1 for neither.
     */
    int mSegmentSelection = -1;
    /**
     * True while the search bar replaces the normal bar; mSearchText then holds the query, or null
     * before anything is typed.
     */
    boolean mbShowSearchTitle;
    CharSequence mSearchText;
    boolean mbSelectionMode;

    /** The bar this tab put in the action bar last. */
    View mOwnBar;
    /**
     * Parts of whichever bar is current. The left container is set only by the selection bar, and
     * all of these are cleared in onDestroyView.
     */
    ViewGroup mActionbarLeftContainer;
    ViewGroup mActionbarRightContainer;
    /**
     * Exist only once the selection bar has been built, so showSelectedCount and showSelectedNFC
     * check them for null first.
     */
    Button btnCount;
    ImageButton btnNFC;
    ImageButton mBtnSearch;
    ImageButton mBtnHealth;

    /**
     * Listener of the segment control in the current bar. It is kept so the onSelection methods
     * can detach it while they check buttons from code and then attach it again.
     */
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListenerSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these adds must match the INDEX_ constants and the segment buttons.
        mTabs.add(new TabInfo(TAG_FRAGMENT_BABY_ALL, BabyAllFragment.class));
        mTabs.add(new TabInfo(TAG_FRAGMENT_BABY_FAV, BabyFavFragment.class));
        mTabs.add(new TabInfo(TAG_FRAGMENT_TODDLER, ToddlerGridFragment.class));

        // Saved values are copied into the arguments, not into fields, because readArg in
        // onViewCreated reads the arguments. This means getArguments must not be null here.
        if (null != savedInstanceState) {
            int segIndex = savedInstanceState.getInt(ARG_KEY_SEGMENT_INDEX, -1);
            // -1 means no page was saved, and the arguments keep whatever index they already hold.
            if (-1 != segIndex)
                getArguments().putInt(ARG_KEY_SEGMENT_INDEX, segIndex);

            boolean bShowSearchTitle = savedInstanceState.getBoolean(ARG_KEY_ACTIONBAR_SEARCH, false);
            getArguments().putBoolean(ARG_KEY_ACTIONBAR_SEARCH, bShowSearchTitle);

            CharSequence searchText = savedInstanceState.getCharSequence(ARG_KEY_ACTIONBAR_SEARCH_TEXT);
            getArguments().putCharSequence(ARG_KEY_ACTIONBAR_SEARCH_TEXT, searchText);

            boolean bSelectionMode = savedInstanceState.getBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE, false);
            getArguments().putBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE, bSelectionMode);

            int selectionIndex = savedInstanceState.getInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX, -1);
            getArguments().putInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX, selectionIndex);
        }

        // The update check and all the network setup below run only for a logged-in user.
        if (Network.getInstance().isLoginOK()) {
            checkUpdate();
            // A trial value of 1 skips the rating timer, community authorisation, group refresh
            // and text-size load, which matches the apply-tips dialog the bar buttons show for
            // trial users.
            if(Network.getInstance().getTrial() != 1){
                // two weeks in milliseconds
                ScoreDialogUtils.timerScoreDialog(this , 1209600000L);
                getCommunityAuth();

                GroupList.sInstance.refreshGroupList();

                TextUtility.loadTextSizeMode();
            }
        }

        // Registered whether or not the user is logged in, and removed again in onDestroy.
        GroupList.sInstance.addDelegate(this);
    }

    /**
     * Asks the server whether a newer app version exists, then sets the shared hasNewVersion flag
     * and refreshes the setting tab when one does.
     */
    private void checkUpdate() {
        SItemCheckUpdate.checkUpdate(this, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(final long since, final JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // A non-zero error leaves hasNewVersion as it was. A missing "update"
                        // field reads as 0, so it counts as no update.
                        if (error == 0) {
                            if (jsonObj.optInt("update") == 1) {
                                Network.getInstance().hasNewVersion = true;
                                getOnlineFragment().refreshSettingTab();
                            } else {
                                Network.getInstance().hasNewVersion = false;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the community authorisation state and stores whether it has expired, which the
     * barcode button checks before it opens the scanner.
     */
    private void getCommunityAuth(){
        CommunityAuthHelper.getInstance().getCommunityAuth(new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long since, final JSONObject jsonObj, int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // A null reply changes nothing. A missing "has_expired" reads as 0, which
                        // is stored as not expired.
                        if(null != jsonObj){
                            int has_expired = jsonObj.optInt("has_expired");
                            // Only unit managers get the expiry tip and the setting-tab refresh,
                            // but every user gets the expired flag below.
                            if(EventOperation.isUnitManager()){
                                CommunityAuthHelper.getInstance().setAuthExpireTips(has_expired);
                                if(has_expired != 0){
                                    getOnlineFragment().refreshSettingTab();
                                }
                            }
                            CommunityAuthHelper.getInstance().setAuthExpired(has_expired);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the delegate balances the addDelegate in onCreate, so GroupList stops calling
        // onAttachCommunity and onDetachCommunity on this fragment.
        mTabs.clear();
        GroupList.sInstance.delDelegate(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tab_children, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode holds only while this view exists; onDestroyView puts resize mode back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The normal bar has to be up first, because readArg checks a button in its segment
        // control and may then replace it with the search or selection bar.
        setActionBarOnline();
        readArg();
    }

    @Override
    public void onDestroyView() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Cleared so the setters and counters that pages may still call find null and do nothing.
        mActionbarLeftContainer = null;
        mActionbarRightContainer = null;
        btnCount = null;
        btnNFC = null;
        mBtnSearch = null;
        mBtnHealth = null;
        mOnCheckedChangeListenerSelection = null;
        hideSoftInput();
        // A screen pushed over the home tabs (which go after their exit animation) may have set a
        // bar of its own by now: it keeps it.
        if (getActionBarBaseActivity().getActionBar().getCustomView() == mOwnBar) {
            super.restoreTitleCustomView();
        }
        // Forgotten so a later view compares against its own bar only.
        mOwnBar = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same state as onPause, into the bundle that onCreate reads back after the
        // fragment is recreated.
        saveToArg(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved into the arguments so a view rebuilt later, through readArg, returns to the same
        // page, search and selection.
        saveToArg(getArguments());
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when a search or a selection was closed, and the back press ends there.
        if (checkStatus()) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5001 is the request code used when the scanner is started from the barcode button. The
        // pages' pickers, started through the online fragment, hand their result to the page in
        // front.
        if (requestCode == 5001) {
            onBarcodeScanResult(resultCode, data);
        } else if (mSegmentIndex >= 0) {
            Fragment page = getChildFragmentManager().findFragmentByTag(mTabs.get(mSegmentIndex).tag);
            if (page != null)
                page.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBarcodeScanResult(int resultCode, Intent data) {
        // A cancelled scan, a missing intent or an empty result is ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        String text = data.getStringExtra("result");
        if (TextUtils.isEmpty(text)) return;
        // Text that fails the domain check is opened in the browser as it was scanned, with none
        // of the rewriting below.
        if (!Network.getInstance().verifyUrlDomain(text)) {
            WebAppUtility.startBrowser(getActivity(), text);
            return;
        }

        // Rewrite scanned links that use a deprecated CN host.
        Uri scanUri = Uri.parse(text);
        String host = scanUri.getHost();
        if (Network.isHostDeprecatedUrlCN(host)) {
            text = Network.fixDeprecatedUri(scanUri);
        }

        // verifyUrlHttps processes the text before the path checks and before it is opened.
        text = Network.getInstance().verifyUrlHttps(text);

        // Path pieces that mark an enter or exit code for a kindergarten; they are checked in this
        // order.
        final String[] QRCODE_KINDERGARTEN_ENTER = new String[] {
            "qrcode/kindergarten",
            "qrcode/exit",
        };

        // Only the first piece that the text contains is used. For example, a link holding
        // "qrcode/exit" skips the first entry, matches the second and then leaves the loop through
        // the break.
        for (String path : QRCODE_KINDERGARTEN_ENTER) {
            if (text.contains(path)) {
                int kindergartenId = HandleQRCode.getKindergartenId(text, path);
                // An id of 0 means none could be read, so the link falls through to the browser.
                if (kindergartenId != 0) {
                    // A code is verified only when its id equals the community currently loaded in
                    // BabyData, and verifyQRCode is passed this fragment and its tag.
                    if (kindergartenId == BabyData.getInstance().getCommunityId()) {
                        final String verifyQRPath = path;
                        final String verifyQRText = text;
                        final int verifyKindergartenId = kindergartenId;
                        final int userId = Network.getInstance().getUserId();
                        final ChildrenFragment parent = this;
                        final String tag = "ChildrenFragment";
                        HandleQRCode.verifyQRCode(parent, verifyQRText, verifyQRPath, verifyKindergartenId, userId, tag);
                        return;
                    } else {
                        Toast.makeText(getActivity(), R.string.scan_qrcode_not_match, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }

        // Every link not handed to verifyQRCode ends up here, including a kindergarten code whose
        // id was 0.
        WebAppUtility.startBrowser(getActivity(), text);
    }

    /**
     * Puts up the normal bar with search, barcode, health button and page segment control, and
     * rebinds every button field to the new views. Callers must check a segment afterwards,
     * because a new bar starts without one.
     */
    private void setActionBarOnline() {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        actionBar.setCustomView(R.layout.actionbar_online);
        View titleView = actionBar.getCustomView();
        // Recorded so onDestroyView restores the title only while this bar is still the one
        // showing.
        mOwnBar = titleView;
        mActionbarRightContainer = (ViewGroup) titleView.findViewById(R.id.rightContainer);

        // Setup search.  
        mBtnSearch = (ImageButton) titleView.findViewById(R.id.search);
        mBtnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating handles on both list pages are hidden before the search bar
                // appears; checkSearch shows the All page's handle again.
                if (mSegmentIndex == INDEX_FRAGMENT_BABY_ALL || mSegmentIndex == INDEX_FRAGMENT_BABY_FAV)
                    checkHideFloatHandler();
                showSearchActionbar();
            }
        });

        ImageView barcodeScan = (ImageView) titleView.findViewById(R.id.barcode_scan);
        // Managers never see the scanner button.
        if(EventOperation.isManager()){
            barcodeScan.setVisibility(View.GONE);
        }else {
            barcodeScan.setVisibility(View.VISIBLE);
        }
        barcodeScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked in this order: trial users get the apply tips, an expired authorisation
                // gets the auth dialog, and only after those does the camera permission request
                // run.
                if(Network.getInstance().getTrial() == 1){
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                }else {
                    if(CommunityAuthHelper.getInstance().isAuthExpired()){
                        CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                    } else {
                        requestCameraPermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), BarcodeScanActivity.class);
                                // 5001 is matched in onActivityResult, which sends the result to
                                // onBarcodeScanResult.
                                startActivityForResult(intent, 5001);
                            }
                        });
                    }
                }
            }
        });

        // The right container's "more" button is reused as the health button and given the health
        // icon.
        mBtnHealth = (ImageButton) mActionbarRightContainer.findViewById(R.id.ib_more);
        mBtnHealth.setImageResource(R.drawable.btn_healthy);
        mBtnHealth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Network.getInstance().getTrial() == 1){
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                }else {
                    // Unit managers open the health tab page and every other user opens the guest
                    // page.
                    if (EventOperation.isUnitManager()) {
                        pushZFragment(new ToddlerHealthTabFragment());
                    } else {
                        pushZFragment(new ToddlerGuestFragment());
                    }
                }
            }
        });

        // Load segment control.
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);

        // Maps each segment button to a page index, sets which bar buttons show, and then shows
        // that page. Search is offered on the two list pages, and the health button only on the
        // toddler page for guest managers.
        mOnCheckedChangeListenerSelection = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.seg_all:
                        mSegmentIndex = 0;
                        setSearchButtonHidden(false);
                        setHealthButtonHidden(true);
                        break;
                    case R.id.seg_fav:
                        mSegmentIndex = 1;
                        setSearchButtonHidden(false);
                        setHealthButtonHidden(true);
                        break;
                    case R.id.seg_toddler:
                        mSegmentIndex = 2;
                        setSearchButtonHidden(true);
                        // Visibility is first set from the cached permission, and
                        // updateGuestManager sets it again once a fresh permission query succeeds.
                        setHealthButtonHidden(!isGuestManager());
                        updateGuestManager();
                        break;

                }

                // Runs for every check, including those changeSegment makes from code, so
                // restoring a segment also brings its page to the front.
                showTab(mTabs.get(mSegmentIndex));
            }
        };
        segControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Puts up the selection bar, which has a cancel button, a selected-count button, an NFC button
     * and a select-all/deselect segment control. mOnCheckedChangeListenerSelection now points at
     * this bar's listener.
     */
    private void setActionBarSelection() {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        actionBar.setCustomView(R.layout.actionbar_selection_nfc);
        View titleView = actionBar.getCustomView();
        mOwnBar = titleView;

        mActionbarLeftContainer = (ViewGroup) titleView.findViewById(R.id.leftContainer);
        mActionbarRightContainer = (ViewGroup) titleView.findViewById(R.id.rightContainer);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Button btnCancel = (Button) inflater.inflate(R.layout.btn_text, null);
        btnCancel.setText(R.string.cancel);
        // Cleared first so a rebuilt bar never holds two cancel buttons.
        mActionbarLeftContainer.removeAllViews();
        mActionbarLeftContainer.addView(btnCancel);

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel collapses the floating lists, ends selection in the page, restores the
                // normal bar and checks the current segment again, since the new bar has none
                // checked.
                checkCollapseFloating();
                exitSelectionMode();
                setActionBarOnline();
                changeSegment(mSegmentIndex);
            }
        });

        btnCount = (Button) mActionbarRightContainer.findViewById(R.id.button);

        btnNFC = (ImageButton) mActionbarRightContainer.findViewById(R.id.nfc);

        // setup nfc linkage
        btnNFC.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The country is compared without case; a match with the CN region picks the CN
                // NFC page, and any other country gets the default one.
                if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry()))
                    url = getString(R.string.url_nfc_cn);
                else
                    url = getString(R.string.url_nfc);

                WebAppUtility.startBrowser(requireContext(), url);
            }
        });

        // Load segment control.
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);
        // Select all and deselect are sent to the page that started the selection, and the
        // floating lists collapse after either one.
        mOnCheckedChangeListenerSelection = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {                                                
                switch(checkedId) {
                    case R.id.seg_selection_all:
                        mSegmentSelection = 0;
                        doSelectAll();
                        break;
                    case R.id.seg_selection_deselect:
                        mSegmentSelection = 1;
                        doDeselect();
                        break;
                }                
                checkCollapseFloating();
            }
        };         
        segControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Shows the number in brackets, so a count of 3 reads "(3)"; it does nothing while no
     * selection bar exists.
     */
    public void showSelectedCount(int count) {
        if (null != btnCount) {
            btnCount.setText("(" + count + ")");
        }
    }

    /**
     * The NFC button shows only for a unit manager with nothing selected. For example, a count of
     * 0 shows it and a count of 2 hides it.
     */
    public void showSelectedNFC(int count) {
        if (null != btnNFC) {
            btnNFC.setVisibility((EventOperation.isUnitManager() && count == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the button at the given child position in whichever bar is current. In the normal bar
     * this fires the segment listener, which sets mSegmentIndex and shows the page.
     */
    private void changeSegment(int index) {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        View titleView = actionBar.getCustomView();
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);
        RadioButton rb = (RadioButton) segControl.getChildAt(index);
        rb.setChecked(true);
    }

    /**
     * Lets a page ask whether the open selection belongs to it and not to another page.
     */
    public boolean isSelectionMode(int tabIndex) {
        return mbSelectionMode && mSelectionTabIndex == tabIndex;
    }

    /**
     * Called by a page to enter or leave selection. Entering builds the selection bar with no
     * button checked; leaving puts back the normal bar on the same page.
     */
    public void setSelectionMode(boolean bSelectionMode, int tabIndex) {
        mbSelectionMode = bSelectionMode;
        mSelectionTabIndex = tabIndex;

        if (mbSelectionMode) {
            setActionBarSelection();
            // Reset before onSelectionInit so that method clears any check in the new bar.
            mSegmentSelection = -1;
            onSelectionInit();
        } else {
            setActionBarOnline();
            changeSegment(mSegmentIndex);
        }        
    }

    /**
     * Sets the selection bar's check from mSegmentSelection, with the listener detached, so that
     * showing the state does not call doSelectAll or doDeselect on the page again.
     */
    public void onSelectionInit() {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        View titleView = actionBar.getCustomView();
        // Load segment control.
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);
        segControl.setOnCheckedChangeListener(null);

        if (mSegmentSelection == 0) {
            segControl.check(R.id.seg_selection_all);
        } else if (mSegmentSelection == 1) {
            segControl.check(R.id.seg_selection_deselect);
        } else {
            segControl.clearCheck();
        }

        segControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Called when a page's selection grows. With bAll the select-all button is checked, and
     * otherwise both buttons are cleared; no listener fires, so the page's selection is left
     * alone.
     */
    public void onSelectionAdd(boolean bAll) {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        View titleView = actionBar.getCustomView();
        // Load segment control.
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);
        segControl.setOnCheckedChangeListener(null);

        if (bAll) {
            segControl.check(R.id.seg_selection_all);
            mSegmentSelection = 0;
        } else {
            segControl.clearCheck();
            mSegmentSelection = -1;
        }

        segControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Mirror of onSelectionAdd for a shrinking selection: with bNone the deselect button is
     * checked, and otherwise both are cleared.
     */
    public void onSelectionRemove(boolean bNone) {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        View titleView = actionBar.getCustomView();
        // Load segment control.
        SegmentControl segControl = (SegmentControl) titleView.findViewById(R.id.segmentControl);
        segControl.setOnCheckedChangeListener(null);

        if (bNone) {
            segControl.check(R.id.seg_selection_deselect);
            mSegmentSelection = 1;
        } else {
            segControl.clearCheck();
            mSegmentSelection = -1;
        }

        segControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Hides every other page that is showing, then shows the requested one, adding it first if the
     * child manager has no fragment with its tag. Pages are only ever hidden, never removed, so
     * each keeps its state between switches.
     */
    private void showTab(TabInfo tabInfo) {
        if (null == tabInfo) 
            return;
        
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int tabIndex = 0; tabIndex < mTabs.size(); tabIndex++) {
            String tag = mTabs.get(tabIndex).tag;
            if (!tag.equals(tabInfo.tag)) {
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment != null && !fragment.isHidden()) {
                    ft.hide(fragment);
                }
            }
        }

        // Find the Fragment that we want to switch to.  
        Fragment fragment = fm.findFragmentByTag(tabInfo.tag);
        // A new page gets this fragment's own argument bundle.
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(),
                    tabInfo.clazz.getName(), getArguments());
            ft.add(R.id.children_content_fragment, fragment, tabInfo.tag);
        }
        
        ft.show(fragment);
        ft.commit();

        // Run at once so the page can be found by tag right after this call, for example by
        // setFilter or the selection routing.
        fm.executePendingTransactions();
    }

    /**
     * Reapplies saved state to a fresh view. The page defaults to 0, and if both flags were saved,
     * the selection bar, set last, is the one that shows.
     */
    private void readArg() {
        changeSegment(getArguments().getInt(ARG_KEY_SEGMENT_INDEX, 0));

        mbShowSearchTitle = getArguments().getBoolean(ARG_KEY_ACTIONBAR_SEARCH);
        mSearchText = getArguments().getCharSequence(ARG_KEY_ACTIONBAR_SEARCH_TEXT);
        if (mbShowSearchTitle) {
            setActionBarSearch();
        }

        // A missing selection index reads as 0, the select-all state, since getInt without a
        // default returns 0.
        mbSelectionMode = getArguments().getBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE);
        if (mbSelectionMode) {
            setActionBarSelection();
            mSegmentSelection = getArguments().getInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX);
            onSelectionInit();
        }
    }

    /**
     * Writes into either the arguments (from onPause) or the saved state (from
     * onSaveInstanceState), under the keys readArg and onCreate read.
     */
    private void saveToArg(Bundle outState) {
        outState.putInt(ARG_KEY_SEGMENT_INDEX, mSegmentIndex);
        outState.putBoolean(ARG_KEY_ACTIONBAR_SEARCH, mbShowSearchTitle);
        outState.putCharSequence(ARG_KEY_ACTIONBAR_SEARCH_TEXT, mSearchText);
        outState.putBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE, mbSelectionMode);
        outState.putInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX, mSegmentSelection);
    }

    /**
     * Search is closed before selection. Returns false when neither is open so the back press
     * carries on.
     */
    private boolean checkStatus() {
        if (mbShowSearchTitle) {
            checkSearch();
        } else if (mbSelectionMode) {
            exitSelectionMode();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Does nothing if search is already open; otherwise a new search starts with no text.
     */
    private void showSearchActionbar() {
        if (mbShowSearchTitle)
            return;
        mbShowSearchTitle = true;
        mSearchText = null;
        setActionBarSearch();
    }

    public boolean isSearching() {
        return mbShowSearchTitle;
    }

    /**
     * Replaces the bar with a search field that filters the page in front as the user types.
     */
    private void setActionBarSearch() {
        ActionBar actionBar = getActionBarBaseActivity().getActionBar();
        actionBar.setCustomView(R.layout.actionbar_search);
        View titleView = actionBar.getCustomView();
        mOwnBar = titleView;
        SearchView mSearchView = (SearchView) titleView.findViewById(R.id.searchView_title);

        mSearchView.setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change is stored so it survives saveToArg, and it is sent to the current
                // list page; returning false leaves the search field's own handling in place.
                mSearchText = newText;
                setFilter(mSearchText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returns true when a search was closed, which consumes the close so the field
                // does not collapse by itself.
                return checkSearch();
            }
        });

        // Opens the field expanded.
        mSearchView.setIconified(false);

        if (null != mSearchText) {
            // A restored query is put back and submitted. Setting the text fires
            // onQueryTextChange, which applies the filter to the page again.
            mSearchView.setQuery(mSearchText, true);
        }
    }

    /**
     * Leaves search: it clears the text, hides the keyboard, restores the normal bar on the same
     * page and removes the filter. It returns false if no search was open.
     */
    private boolean checkSearch() {
        if (mbShowSearchTitle) {
            mbShowSearchTitle = false;
            mSearchText = null;
            hideSoftInput();
            setActionBarOnline();
            changeSegment(mSegmentIndex);
            setFilter(null);
            // Only the All page gets its floating handle back, matching checkShowFloatHandler.
            if (mSegmentIndex == INDEX_FRAGMENT_BABY_ALL)
                checkShowFloatHandler();
            return true;
        }

        return false;
    }

    /**
     * Only the two list pages filter, and on the toddler page, where search is hidden, nothing
     * happens. A null text removes the filter.
     */
    private void setFilter(CharSequence text) {
        switch (mSegmentIndex) {
            case INDEX_FRAGMENT_BABY_ALL:
                setAllFilter(text);
                break;
            case INDEX_FRAGMENT_BABY_FAV:
                setFavFilter(text);
                break;
        }
    }

    private void setAllFilter(CharSequence text) {
        FragmentManager fm = getChildFragmentManager();
        BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
        if (null != fragment)
            fragment.setFilter(text);
    }

    private void setFavFilter(CharSequence text) {
        FragmentManager fm = getChildFragmentManager();
        BabyFavFragment fragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
        if (null != fragment)
            fragment.setFilter(text);
    }

    /**
     * Sent to the page that started the selection, whatever page is in front now; a page never
     * created is skipped.
     */
    public void exitSelectionMode() {
        FragmentManager fm = getChildFragmentManager();
        if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_ALL) {
            BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
            if (null != fragment)
                fragment.exitSelectionMode();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_FAV) {
            BabyFavFragment fragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
            if (null != fragment)
                fragment.exitSelectionMode();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_TODDLER) {
            ToddlerGridFragment fragment = (ToddlerGridFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_TODDLER).tag);
            if (null != fragment)
                fragment.exitSelectionMode();
        }
    }

    /**
     * Same routing as exitSelectionMode; called from the selection bar's select-all button.
     */
    public void doSelectAll() {
        FragmentManager fm = getChildFragmentManager();
        if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_ALL) {
            BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
            if (null != fragment)
                fragment.doSelectAll();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_FAV) {
            BabyFavFragment fragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
            if (null != fragment)
                fragment.doSelectAll();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_TODDLER) {
            ToddlerGridFragment fragment = (ToddlerGridFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_TODDLER).tag);
            if (null != fragment)
                fragment.doSelectAll();
        }
    }

    /**
     * Same routing as exitSelectionMode; called from the selection bar's deselect button.
     */
    public void doDeselect() {
        FragmentManager fm = getChildFragmentManager();
        if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_ALL) {
            BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
            if (null != fragment)
                fragment.doDeselect();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_BABY_FAV) {
            BabyFavFragment fragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
            if (null != fragment)
                fragment.doDeselect();
        } else if (mSelectionTabIndex == INDEX_FRAGMENT_TODDLER) {
            ToddlerGridFragment fragment = (ToddlerGridFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_TODDLER).tag);
            if (null != fragment)
                fragment.doDeselect();
        }
    }

    /**
     * Collapses the floating part of both list pages, whichever is in front.
     */
    public void checkCollapseFloating() {
        FragmentManager fm = getChildFragmentManager();
        BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
        if (null != fragment)
            fragment.collapse();

        BabyFavFragment babyFavFragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
        if (null != babyFavFragment)
            babyFavFragment.collapse();
    }

    /**
     * Hides the floating handle on both list pages before the search bar opens.
     */
    public void checkHideFloatHandler() {
        FragmentManager fm = getChildFragmentManager();
        BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
        if (null != fragment)
            fragment.hideFloatHandler();

        BabyFavFragment babyFavFragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
        if (null != babyFavFragment)
            babyFavFragment.hideFloatHandler();
    }

    /**
     * Shows the handle only on the All page.
     */
    public void checkShowFloatHandler() {
        FragmentManager fm = getChildFragmentManager();
        BabyAllFragment fragment = (BabyAllFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_ALL).tag);
        if (null != fragment)
            fragment.showFloatHandler();
    }

    /**
     * No-op until the favourites page has been created.
     */
    public void setFavViewMode(BabyCollectionFragment.ViewMode mode) {
        FragmentManager fm = getChildFragmentManager();
        BabyFavFragment fragment = (BabyFavFragment) fm.findFragmentByTag(mTabs.get(INDEX_FRAGMENT_BABY_FAV).tag);
        if (null != fragment)
            fragment.setViewMode(mode);
    }

    /**
     * INVISIBLE, not GONE, so the button keeps its place in the bar's layout.
     */
    public void setSearchButtonHidden(boolean hidden) {
        if (null != mBtnSearch)
            mBtnSearch.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void setHealthButtonHidden(boolean hidden) {
        if (null != mBtnHealth)
            mBtnHealth.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A unit manager always counts as a guest manager. Any other user counts only if the cached
     * permission for the current user exists and enables it, so a missing entry gives false.
     */
    public boolean isGuestManager(){
        if(EventOperation.isUnitManager()) {
            return true;
        }else {
            KeeperPermission keeperPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
            if(keeperPermission != null){
                return keeperPermission.isGuestManagerEnable();
            }
        }

        return false;
    }

    /**
     * Refreshes the current user's permission from the server, then sets the health button from
     * it. Unit managers skip this because isGuestManager is already true for them.
     */
    public void updateGuestManager(){
        if (EventOperation.isUnitManager())
            return;

        KeeperList.getInstance().queryPermission(Network.getInstance().getUserId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long since, String op, JSONObject jsonObj, int error) {
                if (0 == error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            // Reads the permission through isGuestManager; a failed query leaves
                            // the button as it was.
                            setHealthButtonHidden(!isGuestManager());
                        }
                    });
                }
            }
        });
    }

    /**
     * GroupList calls this when a community is attached, and the shared baby data is updated.
     */
    @Override
    public void onAttachCommunity() {
        BabyData.getInstance().update();
    }

    @Override
    public void onDetachCommunity() {
        BabyData.getInstance().update();
    }

    /**
     * String resource used as this tab's title.
     */
    @Override
    public int getTitleId() {
        return R.string.main_tab_children;
    }
}
