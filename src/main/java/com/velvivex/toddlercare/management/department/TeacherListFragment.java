/*
 * Shows a department's teachers and lets the user switch to a selection mode to choose which
 * keepers belong to the department, then sends the additions and removals to the server. In normal
 * mode the list follows the department's _teachers JSON array. In selection mode it lists every
 * keeper from KeeperList except the unit manager and ticks those in mSelectedAccounts. The action
 * bar switches between a title with an edit button and a selection bar with cancel, a counting
 * done button and an all/none segment control, whose state is mirrored in mSegmentSelection.
 * Selection mode and segment index go into the arguments on pause and are read back when the view
 * is created; selected accounts are restored from the saved state in onCreate.
 */
package com.velvivex.toddlercare.management.department;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.management.DepartmentUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// 老師名單
public class TeacherListFragment extends ZFragment
{
    /**
     * Decoded from the arguments in onCreate; its _teachers array holds the saved membership as
     * account strings and is never null after onCreate.
     */
    Department mDepartment;
    /**
     * Holds whichever adapter is current, list or selector, so selection changes can call
     * notifyDataSetChanged on it.
     */
    BaseAdapter mAdapter;
    View mEmptyView;
    ListView mListView;

    /**
     * Candidate keepers for selection mode, filled in onCreate; row positions of the selector
     * adapter index straight into this list.
     */
    final ArrayList<Keeper> mAllKeepers = new ArrayList<>();
    /**
     * Accounts (userName) ticked in selection mode; compared with _teachers to work out which
     * accounts to add and which to remove.
     */
    final ArrayList<String> mSelectedAccounts = new ArrayList<>();
    SegmentControl mSegmentControl;
    /**
     * Kept so onSelectionInit, onSelectionAdd and onSelectionRemove can detach it while checking
     * the control in code and attach it again afterwards.
     */
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListenerSelection;
    /**
     * Done button of the selection bar; null until setActionBarSelection runs, which is why
     * setBtnCount checks it.
     */
    Button btnCount;
    boolean mbSelectionMode;
    /**
     * Segment state: 0 means select-all is checked, 1 means deselect is checked, -1 means neither.
     */
    int mSegmentSelection = -1;
    ViewGroup mActionbarLeftContainer;
    ViewGroup mActionbarRightContainer;
    // 單位權限過期時設定, 可查看名單, 但不能新增/移除
    boolean mNoSelection;

    public static final String ARG_KEY_ACTIONBAR_SELECTIONINDEX = "ARG_KEY_ACTIONBAR_SELECTIONINDEX";
    public static final String ARG_KEY_ACTIONBAR_SELECTIONMODE = "ARG_KEY_ACTIONBAR_SELECTIONMODE";
    private static final String ARG_KEY_DEPARTMENT_JSON = "department_json";
    private static final String ARG_KEY_SELECTED_ACCOUNTS = "selected_accounts";
    /**
     * Shared by startProgress and stopProgress so the hide call finds the same dialog the show
     * call created.
     */
    static final String TAG_PROGRESS_EDIT_DEPARTMENT = "modify_department_teachers";

    /**
     * Stores the department as an encoded string argument that onCreate decodes; the department
     * must not be null.
     */
    public static TeacherListFragment newInstance(Department department)
    {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_DEPARTMENT_JSON, department.encodeToString());
        TeacherListFragment fragment = new TeacherListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TeacherListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must come from newInstance. A missing _teachers array is replaced by an empty
        // one so later length and optString calls need no null checks.
        mDepartment = Department.decodeByString(getArguments().getString(ARG_KEY_DEPARTMENT_JSON));
        if (mDepartment._teachers == null)
        {
            mDepartment._teachers = new JSONArray();
        }

        mAllKeepers.clear();
        // Copies each keeper except the unit manager; the test compares references, so only that
        // same object instance is skipped.
        for (int i = 0; i < KeeperList.getInstance().getToddlerCount(); ++i)
        {
            Keeper keeper = KeeperList.getInstance().getToddlerByIndex(i);
            if (KeeperList.unitManager != null && KeeperList.unitManager == keeper)
            {
                continue;
            }

            mAllKeepers.add(keeper);
        }

        mSelectedAccounts.clear();
        // A selection saved by onSaveInstanceState survives recreation; an empty or absent list
        // leaves the selection empty.
        if (null != savedInstanceState)
        {
            ArrayList<String> selected = savedInstanceState.getStringArrayList(ARG_KEY_SELECTED_ACCOUNTS);
            if (selected != null && !selected.isEmpty())
            {
                mSelectedAccounts.addAll(selected);
            }
        }

        // With expired authorization any restored selection is dropped, and the flag later
        // disables the segment control, hides row selectors and ignores row clicks.
        mNoSelection = CommunityAuthHelper.getInstance().isAuthExpired();
        if (mNoSelection)
        {
            mSelectedAccounts.clear();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_with_empty, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The normal bar is set first; readArg at the end may replace it with the selection bar if
        // the arguments say selection mode was active.
        setActionBarNormal();

        mListView = view.findViewById(R.id.list);

        setNormalAdapter();

        mEmptyView = view.findViewById(R.id.emptyView);
        TextView emptyText = mEmptyView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.community_department_teacher_list_empty_tip);
        mListView.setEmptyView(mEmptyView);

        // Must run after the list is set up, since restoring selection mode builds the selection
        // bar and shows the selected count.
        readArg();
    }

    @Override
    public void onDestroyView()
    {
        // Drops references to views that belong to the activity's action bar before the default
        // title view is restored.
        mActionbarLeftContainer = null;
        mActionbarRightContainer = null;

        super.restoreTitleCustomView();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveToArg(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Writing into the arguments on pause lets readArg bring back the selection mode and
        // segment when this view is created again.
        saveToArg(getArguments());
    }

    @Override
    public boolean onBackPressed()
    {
        // Back leaves selection mode and is consumed; in normal mode it is passed on.
        if (checkStatus())
        {
            return true;
        }

        return false;
    }

    private void setActionBarNormal()
    {
        getActionBarBaseActivity().restoreTitleCustomView();

        super.setBackButton();
        // The count is the length of _teachers at the time this runs, for example 3 entries give
        // 3; it is refreshed only when the normal bar is rebuilt.
        super.setCustomTitle(String.format(getString(R.string.community_department_teacher_list_title), mDepartment._name, mDepartment._teachers.length()));
        super.setRightTextButton(R.string.edit, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Edit only acts outside selection mode.
                if (!isSelectionMode())
                {
                    // Must come first: setSelectionMode builds the selection bar, which assigns
                    // mSegmentControl used just below.
                    setSelectionMode(true);
                    // Preselects the department's current teachers, so pressing done without
                    // touching a row yields no additions or removals.
                    setupSelectedAccounts();
                    if (mNoSelection)
                    {
                        // The listener returns early while mNoSelection is set, so this check only
                        // shows the deselect state; the selection is then emptied by hand.
                        mSegmentControl.check(R.id.seg_selection_deselect);
                        mSegmentControl.setEnabled(false);
                        mSelectedAccounts.clear();
                    }
                    else
                    {
                        mSegmentControl.setEnabled(true);
                    }

                    setSelectionAdapter();
                }
            }
        });
    }

    /**
     * Copies every entry of _teachers into mSelectedAccounts, replacing what was there.
     */
    private void setupSelectedAccounts()
    {
        mSelectedAccounts.clear();
        for (int i = 0; i < mDepartment._teachers.length(); ++i)
        {
            String account = mDepartment._teachers.optString(i);
            mSelectedAccounts.add(account);
        }
    }

    private void setSelectionAdapter()
    {
        mAdapter = new TeacherSelectorAdapter();
        mListView.setAdapter((TeacherSelectorAdapter)mAdapter);
    }

    private void setNormalAdapter()
    {
        mAdapter = new TeacherListAdapter();
        mListView.setAdapter((TeacherListAdapter)mAdapter);
    }

    private void setActionBarSelection()
    {
        // Replaces the action bar's custom view; onDestroyView and setActionBarNormal restore the
        // default title view.
        getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
        View actionbarView = getActionBarBaseActivity().getActionBar().getCustomView();

        mActionbarLeftContainer = actionbarView.findViewById(R.id.leftContainer);
        mActionbarRightContainer = actionbarView.findViewById(R.id.rightContainer);

        // The cancel button replaces whatever the left container held and leaves selection mode
        // without sending anything.
        Button button = (Button)LayoutInflater.from(getActivity()).inflate(R.layout.btn_text, null);
        button.setText(R.string.cancel);

        mActionbarLeftContainer.removeAllViews();
        mActionbarLeftContainer.addView(button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitSelectionMode();
            }
        });

        // The done button sits in the right container and sends the selection with
        // modifyDepartmentTeachers.
        btnCount = mActionbarRightContainer.findViewById(R.id.button);
        btnCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                modifyDepartmentTeachers();
            }
        });

        mSegmentControl = actionbarView.findViewById(R.id.segmentControl);
        mOnCheckedChangeListenerSelection = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Without edit permission segment taps change nothing.
                if (mNoSelection)
                    return;

                if (checkedId == R.id.seg_selection_all)
                {
                    mSegmentSelection = 0;
                    doSelectAll();
                }
                else if (checkedId == R.id.seg_selection_deselect)
                {
                    mSegmentSelection = 1;
                    doDeselect();
                }
            }
        };
        mSegmentControl.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Label is the done string followed by the count in brackets; count 4 gives the done text plus
     * "(4)".
     */
    public void setBtnCount(int count)
    {
        if (btnCount != null)
        {
            btnCount.setText(getString(R.string.done) + "(" + count + ")");
        }
    }

    public boolean isSelectionMode()
    {
        return mbSelectionMode;
    }

    /**
     * Entering resets the segment to -1 so the control shows neither option; leaving only rebuilds
     * the normal bar, while exitSelectionMode also clears the selection and adapter.
     */
    public void setSelectionMode(boolean enabled)
    {
        mbSelectionMode = enabled;
        if (mbSelectionMode)
        {
            setActionBarSelection();

            mSegmentSelection = -1;
            onSelectionInit();
            showSelectedCount();
        }
        else
        {
            setActionBarNormal();
        }
    }

    /**
     * The listener is detached while the control is set from mSegmentSelection, otherwise check
     * would run doSelectAll or doDeselect and overwrite the current selection. Index 0 checks all,
     * 1 checks deselect, anything else clears the check.
     */
    public void onSelectionInit()
    {
        SegmentControl control = getActionBarBaseActivity().getActionBar().getCustomView().findViewById(R.id.segmentControl);
        control.setOnCheckedChangeListener(null);

        int index = mSegmentSelection;
        if (index == 0)
        {
            control.check(R.id.seg_selection_all);
        }
        else if (index == 1)
        {
            control.check(R.id.seg_selection_deselect);
        }
        else
        {
            control.clearCheck();
        }

        control.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Called after a row is ticked: if that completed the selection the segment shows all,
     * otherwise it is cleared. The listener is detached so the check does not rerun doSelectAll.
     */
    public void onSelectionAdd(boolean selectAll)
    {
        SegmentControl control = getActionBarBaseActivity().getActionBar().getCustomView().findViewById(R.id.segmentControl);
        control.setOnCheckedChangeListener(null);

        if (selectAll)
        {
            control.check(R.id.seg_selection_all);
            mSegmentSelection = 0;
        }
        else
        {
            control.clearCheck();
            mSegmentSelection = -1;
        }

        control.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    /**
     * Mirror of onSelectionAdd for unticking: the segment shows deselect only when nothing is left
     * selected.
     */
    public void onSelectionRemove(boolean deselectAll)
    {
        SegmentControl control = getActionBarBaseActivity().getActionBar().getCustomView().findViewById(R.id.segmentControl);
        control.setOnCheckedChangeListener(null);

        if (deselectAll)
        {
            control.check(R.id.seg_selection_deselect);
            mSegmentSelection = 1;
        }
        else
        {
            control.clearCheck();
            mSegmentSelection = -1;
        }

        control.setOnCheckedChangeListener(mOnCheckedChangeListenerSelection);
    }

    private void readArg()
    {
        // getBoolean yields false when the key is absent, so a fresh fragment starts in normal
        // mode; the index is read only when saveToArg has written both keys.
        mbSelectionMode = getArguments().getBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE);
        if (mbSelectionMode)
        {
            setActionBarSelection();

            mSegmentSelection = getArguments().getInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX);
            onSelectionInit();
            showSelectedCount();
        }
    }

    /**
     * A copy of the selection is stored, so later changes to mSelectedAccounts do not alter the
     * bundle.
     */
    private void saveToArg(Bundle bundle)
    {
        bundle.putBoolean(ARG_KEY_ACTIONBAR_SELECTIONMODE, mbSelectionMode);
        bundle.putInt(ARG_KEY_ACTIONBAR_SELECTIONINDEX, mSegmentSelection);
        bundle.putStringArrayList(ARG_KEY_SELECTED_ACCOUNTS, new ArrayList<>(mSelectedAccounts));
    }

    private boolean checkStatus()
    {
        if (mbSelectionMode)
        {
            exitSelectionMode();
            return true;
        }

        return false;
    }

    /**
     * Does nothing outside selection mode; otherwise restores the normal bar, empties the
     * selection and shows the department list again.
     */
    public void exitSelectionMode()
    {
        if (!isSelectionMode())
        {
            return;
        }

        setSelectionMode(false);

        mSelectedAccounts.clear();
        setNormalAdapter();
    }

    /**
     * Selects the userName of every candidate keeper, replacing the previous selection; ignored
     * outside selection mode.
     */
    public void doSelectAll()
    {
        if (isSelectionMode())
        {
            mSelectedAccounts.clear();

            for (int i = 0; i < mAllKeepers.size(); ++i)
            {
                Keeper k = mAllKeepers.get(i);
                mSelectedAccounts.add(k.userName);
            }

            showSelectedCount();
            if (mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void doDeselect()
    {
        if (isSelectionMode())
        {
            mSelectedAccounts.clear();
            showSelectedCount();
            if (mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares counts only, so it is true whenever both lists have the same size.
     */
    public boolean isAllSelected()
    {
        return mSelectedAccounts.size() == mAllKeepers.size();
    }

    public boolean isAllDeSelected()
    {
        return mSelectedAccounts.isEmpty();
    }

    private void showSelectedCount()
    {
        setBtnCount(mSelectedAccounts.size());
    }

    private void startProgress()
    {
        // Shown with a 1000 ms delay.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_EDIT_DEPARTMENT, true, 1000L);
    }

    private void stopProgress()
    {
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_PROGRESS_EDIT_DEPARTMENT);
    }

    /**
     * Works out the difference between saved and selected accounts. Example: _teachers [a, b] and
     * selection [b, c] give deleteIds [a] and teachers [c]. The full new list is built from
     * mAllKeepers in their order, so a selected account with no matching keeper is left out of it.
     */
    private void modifyDepartmentTeachers()
    {
        ArrayList<String> currAccounts = new ArrayList<>();
        ArrayList<String> teachers = new ArrayList<>();
        ArrayList<String> deleteIds = new ArrayList<>();

        // 目前部門的老師名單
        for (int i = 0; i < mDepartment._teachers.length(); ++i)
        {
            String userName = mDepartment._teachers.optString(i);
            currAccounts.add(userName);
            if (!mSelectedAccounts.contains(userName))
            {
                // 欲刪除的名單
                deleteIds.add(userName);
            }
        }

        for(String userName : mSelectedAccounts) {
            if (!currAccounts.contains(userName))
            {
                teachers.add(userName);
            }
        }

        // With nothing added or removed no request is sent and selection mode simply ends.
        if (teachers.isEmpty() && deleteIds.isEmpty())
        {
            // 無改變
            exitSelectionMode();
            return;
        }

        // Offline, a toast is shown and selection mode stays open with the selection kept, so done
        // can be pressed again.
        if (!Network.isNetworkConnected())
        {
            ToastUtil.INSTANCE.show(R.string.network_error_not_connected);
            return;
        }

        JSONArray newTeachers = new JSONArray();
        for (Keeper k : mAllKeepers)
        {
            if (mSelectedAccounts.contains(k.userName))
            {
                newTeachers.put(k.userName);
            }
        }

        startProgress();

        Network.OnOpResult result = new Network.OnOpResult()
        {
            @Override
            public void onOpResult(long opId, String apiName, JSONObject jsonObject, int errcode)
            {
                // The UI work is handed to runOnResume instead of running in the network callback
                // directly.
                runOnResume(new BaseFragment.DoItOnResume()
                {
                    @Override
                    public void doIt()
                    {
                        stopProgress();

                        // errcode 0 means success; only then does selection mode end, while a
                        // failure keeps the selection for another try.
                        int msgId = errcode == 0 ? R.string.saved : R.string.savefailed;
                        if (errcode == 0)
                        {
                            exitSelectionMode();
                        }
                        ToastUtil.INSTANCE.show(msgId);
                    }
                });
            }
        };

        // Receives the full new list together with the accounts to add and to remove.
        DepartmentUtils.modifyDepartmentTeachers(mDepartment, newTeachers, teachers, deleteIds, result);
    }

    // 選老師
    class TeacherSelectorAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mAllKeepers.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Rows read mAllKeepers directly, so no item object or stable id is provided.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        public final class ViewHolder
        {
            public WebImageView image;
            public ImageView badgeView;
            public ImageView selector;
            public TextView title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (null == convertView)
            {
                // One listener per inflated row. It reads the position from the image's tag, which
                // getView rewrites on every bind, so a recycled row maps to its current keeper.
                final View.OnClickListener onClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Object holder = v.getTag();
                        if (holder instanceof ViewHolder)
                        {
                            Object index = ((ViewHolder)holder).image.getTag();
                            if (index instanceof Integer)
                            {
                                int pos = (Integer)index;
                                Keeper keeper = mAllKeepers.get(pos);
                                onClickKeeper(keeper);
                            }
                        }
                    }
                };

                View item = getLayoutInflater().inflate(R.layout.babylist_item, null);
                item.setOnClickListener(onClickListener);

                holder = new ViewHolder();
                holder.image = item.findViewById(R.id.image);
                holder.badgeView = item.findViewById(R.id.badgeView);
                holder.selector = item.findViewById(R.id.selector);
                holder.title = item.findViewById(R.id.title);

                convertView = item;

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.image.setTag(position);

            Keeper keeper = mAllKeepers.get(position);

            int resId = R.drawable.toddler;
            if (keeper != null)
            {
                // The URL joins the SSL domain and the logo path; with no logo it is empty and the
                // placeholder resource is shown.
                String url = keeper.logo != null && !keeper.logo.isEmpty() ? String.format("%s/%s", Network.getInstance().getDomainSSL(), keeper.logo) : "";
                // Row 0 keeps the toddler drawable as placeholder; every other row uses the male
                // icon when sex is "male" and the female icon otherwise.
                if (position != 0)
                {
                    resId = "male".equals(keeper.sex) ? R.drawable.ic_maleteacher : R.drawable.ic_femaleteacher;
                }

                holder.image.setImageURL(url, resId, resId);
                holder.image.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);

                holder.title.setText(BabyUtility.getToddlerUserString(getContext(), keeper.userId));

                boolean selected = mSelectedAccounts.contains(keeper.userName);
                holder.selector.setVisibility(View.VISIBLE);
                holder.selector.setImageResource(selected ? R.drawable.selector_checked : R.drawable.selector_unchecked);
            }
            else
            {
                holder.image.setImageResource(R.drawable.toddler);
                holder.image.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.selector.setVisibility(View.INVISIBLE);
                holder.title.setText(null);
            }

            // Selectors stay hidden without edit permission, even for rows that are selected.
            if (mNoSelection)
            {
                // 無編輯權限
                holder.selector.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Toggles one account and syncs the segment. With 3 candidates and 2 selected, adding the
         * third makes isAllSelected true and the segment shows all; removing the last one makes
         * the segment show deselect.
         */
        private void onClickKeeper(Keeper keeper)
        {
            if (mNoSelection)
                return;

            final String userName = keeper.userName;
            if (mSelectedAccounts.contains(userName))
            {
                mSelectedAccounts.remove(userName);
                onSelectionRemove(isAllDeSelected());
            }
            else
            {
                mSelectedAccounts.add(userName);
                onSelectionAdd(isAllSelected());
            }

            showSelectedCount();
            mAdapter.notifyDataSetChanged();
        }
    }

    // 部門的老師名單
    class TeacherListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mDepartment._teachers.length();
        }

        @Override
        public Object getItem(int position)
        {
            return mDepartment._teachers.opt(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        final class ViewHolder
        {
            WebImageView photo;
            TextView title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (null == convertView)
            {
                convertView = getLayoutInflater().inflate(R.layout.listitem_webimage_title, null);
                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.photo);
                holder.title = convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            String userName = mDepartment._teachers.optString(position);
            // An account with no matching keeper shows the raw userName with the female icon.
            Keeper keeper = KeeperList.getInstance().getKeeperByAccount(userName);

            int resId = R.drawable.ic_femaleteacher;
            if (keeper != null)
            {
                String url = keeper.logo != null && !keeper.logo.isEmpty() ? String.format("%s/%s", Network.getInstance().getDomainSSL(), keeper.logo) : "";
                resId = "male".equals(keeper.sex) ? R.drawable.ic_maleteacher : R.drawable.ic_femaleteacher;
                holder.photo.setImageURL(url, resId, resId);

                holder.title.setText(BabyUtility.getToddlerUserString(requireContext(), keeper.userId));
            }
            else
            {
                holder.photo.setImageResource(R.drawable.ic_femaleteacher);
                holder.title.setText(userName);
            }

            // Applied on every bind, for both the known and unknown keeper branches.
            holder.photo.setRound(true);

            return convertView;
        }
    }
}
