/*
 * Shows the babies that belong to one department as a list and lets the user change that
 * membership through a multi-select screen. The department arrives as an encoded string in the
 * fragment arguments. onCreate decodes it and copies that class's babies from BabyData into
 * mBabies, which the adapter reads directly. The edit button pushes SelectMoreBabyFragment with
 * the current ids preselected. On return, the selection is compared with mBabies to build lists of
 * added and removed ids, which go to DepartmentUtils.modifyDepartmentBabies. A successful result
 * replaces mBabies with the selected babies and refreshes the adapter.
 */
package com.velvivex.toddlercare.management.department;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.management.DepartmentUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChildrenListFragment extends ZFragment {
    /**
     * Bundle key under which newInstance stores the encoded department and onCreate reads it back.
     */
    private static final String ARG_KEY_DEPARTMENT_JSON = "department_json";

    /**
     * Decoded copy from the arguments; only its _classId is used to look up the department in
     * BabyData, while its _name goes into the title.
     */
    Department mDepartment;
    /**
     * Final so the adapter always reads the same list object; its contents are replaced in place,
     * both on creation and after a successful save.
     */
    final ArrayList<BabyInformation> mBabies = new ArrayList<BabyInformation>();

    /**
     * Use this factory to create the fragment; onCreate reads the argument bundle without a null
     * check, so an instance created without arguments fails there.
     */
    public static ChildrenListFragment newInstance(Department department) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_DEPARTMENT_JSON, department.encodeToString());

        ChildrenListFragment fragment = new ChildrenListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mDepartment = Department.decodeByString(args.getString(ARG_KEY_DEPARTMENT_JSON));

        // Runs before the view exists, so the baby count shown in the title in onViewCreated
        // already reflects this list.
        rebuildBabies();
    }

    /**
     * Leaves mBabies empty when BabyData has no class with this id or returns a null or empty
     * list; the list then shows its empty view.
     */
    private void rebuildBabies() {
        mBabies.clear();
        Department department = BabyData.getInstance().getClassById(mDepartment._classId);
        if (department != null) {
            ArrayList<BabyInformation> babyList = BabyData.getInstance().getClassBabies(department); // 根据班级获取小朋友列表
            if (babyList != null && !babyList.isEmpty()) {
                mBabies.addAll(babyList);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_with_empty, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        // The title is formatted once, from the department name and the size of mBabies at this
        // moment.
        super.setCustomTitle(String.format(getString(R.string.community_department_teacher_list_title), mDepartment._name, mBabies.size()));

        super.setRightTextButton(R.string.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids of the current babies become the picker's preselection.
                ArrayList<Integer> alreadySelectList = new ArrayList<Integer>();
                for (BabyInformation baby : mBabies) {
                    alreadySelectList.add(baby._babyid);
                }

                Bundle args = new Bundle();
                args.putBoolean("alwaysEnabledOk", true);
                // forceNoSelect is true whenever CommunityAuthHelper reports the authorization as
                // expired.
                args.putBoolean("forceNoSelect", CommunityAuthHelper.getInstance().isAuthExpired());
                args.putIntegerArrayList("alreadySelectList", alreadySelectList);
                pushZFragment(SelectMoreBabyFragment.newInstance(args, new SelectMoreBabyFragment.OnSelectedBabyListener() {
                    @Override
                    public void onSelectedBabyList(
                            final SelectMoreBabyFragment selectMoreBabyFragment,
                            final ArrayList<Integer> selectBabyIds) {
                        // Compares the old list with the selection. For example, current ids
                        // {1,2,3} and selected ids {2,3,4} give deletedChildrenIds [1] and
                        // addChildrenIds [4].
                        ArrayList<Integer> alreadyChildrenIds = new ArrayList<Integer>();
                        ArrayList<Integer> addChildrenIds = new ArrayList<Integer>();
                        ArrayList<Integer> deletedChildrenIds = new ArrayList<Integer>();
                        for (BabyInformation baby : mBabies) {
                            alreadyChildrenIds.add(baby._babyid);

                            if (!selectBabyIds.contains(baby._babyid)) {
                                deletedChildrenIds.add(baby._babyid);
                            }
                        }
                        for (Integer itemid : selectBabyIds) {
                            if (!alreadyChildrenIds.contains(itemid)) {
                                addChildrenIds.add(itemid);
                            }
                        }
                        // When nothing changed, the picker just closes and no request is sent.
                        if (addChildrenIds.isEmpty() && deletedChildrenIds.isEmpty()) {
                            selectMoreBabyFragment.popSelfFragment();
                        } else {
                            // Returning here leaves the picker open with its selection, so the
                            // user can try again once connected.
                            if (!Network.isNetworkConnected()) {
                                ToastUtil.INSTANCE.show(R.string.network_error_not_connected);
                                return;
                            }

                            // Builds the full new membership in selection order; this list is sent
                            // with the diff and becomes mBabies if the save succeeds.
                            final ArrayList<BabyInformation> selectedBabies = new ArrayList<BabyInformation>();
                            for (Integer itemid : selectBabyIds) {
                                selectedBabies.add(BabyData.getInstance().getBabyById(itemid));
                            }

                            selectMoreBabyFragment.showProgress();

                            DepartmentUtils.modifyDepartmentBabies(mDepartment, selectedBabies, addChildrenIds, deletedChildrenIds, new Network.OnOpResult() {
                                @Override
                                public void onOpResult(long id, String tag, JSONObject result, final int errorCode) {
                                    // The result arrives asynchronously, so the UI work is handed
                                    // to the picker's runOnResume instead of running directly in
                                    // this callback.
                                    selectMoreBabyFragment.runOnResume(new BaseFragment.DoItOnResume() {
                                        @Override
                                        public void doIt() {
                                            selectMoreBabyFragment.hideProgress();

                                            int msgId;
                                            if (errorCode == 0) {
                                                selectMoreBabyFragment.popSelfFragment();

                                                // The list is replaced in place rather than
                                                // reassigned, because the adapter keeps reading this
                                                // same list.
                                                mBabies.clear();
                                                mBabies.addAll(selectedBabies);

                                                mAdapter.notifyDataSetChanged();

                                                msgId = R.string.saved;
                                            } else {
                                                // On failure the picker stays open and mBabies keeps
                                                // its old contents.
                                                msgId = R.string.savefailed;
                                            }

                                            ToastUtil.INSTANCE.show(msgId);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }));
            }
        });

        // mAdapter is assigned only after the edit listener is registered; this works because the
        // listener touches it only inside a later save callback.
        mListView = (ListView) view.findViewById(R.id.list);
        mAdapter = new ChildrenListAdapter();
        mListView.setAdapter(mAdapter);

        mEmptyView = view.findViewById(R.id.emptyView);
        TextView emptyText = (TextView) mEmptyView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.community_department_children_list_empty_tip);
        // The list shows mEmptyView whenever the adapter's count is zero.
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    ListView mListView;
    ChildrenListAdapter mAdapter;
    View mEmptyView;

    /**
     * Reads mBabies directly, so any change to that list must be followed by notifyDataSetChanged.
     */
    class ChildrenListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBabies.size();
        }

        @Override
        public Object getItem(int index) {
            return mBabies.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Row ids are not meaningful here; every row returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their child views cached in a ViewHolder stored as the
            // tag; recycled rows fetch that holder instead of calling findViewById again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_webimage_title, null);

                holder = new ViewHolder();
                holder.photo = (WebImageView) convertView.findViewById(R.id.photo);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BabyInformation baby = mBabies.get(position);

            // The image and the title are set on every bind, because a recycled row may still show
            // a different baby.
            BabyUtility.displayBabyImageView(baby, holder.photo);

            holder.title.setText(baby._name);

            return convertView;
        }

        final class ViewHolder {
            WebImageView photo;
            TextView title;
        }
    }

}
