/*
 * Shows children grouped by class in a pull-to-refresh list, with each child row saying how many
 * standard photos are set, and opens a per-child fragment when a row is tapped. onViewCreated
 * builds the list and calls getAllStandardPhoto, which sends every baby id to StandardPhoto. When
 * the result arrives, the UI work goes through runOnResume: it hides the progress dialog, redraws
 * the adapter and, after a pull-down, ends the refresh indicator. The adapter maps each list
 * position to a GroupIndex through BabyData. It reads photo counts per baby from the map taken
 * from StandardPhoto when the view was created.
 */
package com.velvivex.toddlercare.toolbox;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.StandardPhoto;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class StandardPhotoSettingsFragment extends ZFragment {

    private ListView mListView;
    private PullToRefreshListView mPullToRefreshListView;
    private StandardPhotoAdapter mAdapter;
    /**
     * Keyed by baby id; each list holds that child's photo entries, and its size is shown as a
     * count out of 3.
     */
    private Map<Integer, ArrayList<JSONObject>> mBaByPhotoMap;
    /**
     * Set in onCreate and cleared by the first onViewCreated, so only the first view after
     * creation shows the progress dialog; a view rebuilt later, such as after returning from a
     * pushed fragment, reloads silently.
     */
    private boolean isFirst = false;

    public StandardPhotoSettingsFragment() {

    }

    public static StandardPhotoSettingsFragment newInstance() {
        Bundle args = new Bundle();

        StandardPhotoSettingsFragment fragment = new StandardPhotoSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // container.
        return inflater.inflate(R.layout.baby_all, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.standard_photo_settings_title);
        super.setImageButton(R.layout.btn_info, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInfoDialog();
            }

        });

        // Held by reference; each notifyDataSetChanged rebinds rows from whatever this map holds
        // at that moment.
        mBaByPhotoMap = StandardPhoto.getInstance().getBaByPhotoMap();

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        mListView = mPullToRefreshListView.getRefreshableView();
        // The (true, false) arguments select only the pull-down header labels, since only
        // pull-down triggers a reload.
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
        startLabels.setRefreshingLabel(getString(R.string.main_loading));

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down reload shows no progress dialog because the header indicator already
                // shows loading.
                getAllStandardPhoto(false);
            }

            // Pull-up is not used; this list never loads more pages.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

        });

        mAdapter = new StandardPhotoAdapter(this);
        mListView.setAdapter(mAdapter);

        boolean showProgress = false;
        if (isFirst) {
            isFirst = false;
            showProgress = true;
        }
        getAllStandardPhoto(showProgress);
    }

    private void showInfoDialog() {
        // The dialog shows a custom layout, and only a click on tv_confirm dismisses it.
        final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_standard_photo_info);

        dlg.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_confirm:
                        dlg.dismiss();
                        break;
                }
            }
        });
        dlg.show(getFragmentManager(), "showInfoDialog");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A refreshing state restored with the view is ended here, so the header does not stay
        // stuck on the loading label.
        if (mPullToRefreshListView.isRefreshing()) {
            mPullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onDestroyView() {
        // Listener, adapter and views are released; delayed runnables and network results that
        // come in later must therefore check for null views.
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        mPullToRefreshListView = null;
        mListView.setAdapter(null);
        mListView.setRecyclerListener(null);
        mListView = null;
        mAdapter = null;
        super.onDestroyView();
    }

    /**
     * errCode 0 and -5 both show the finished label; every other code shows the failure label.
     */
    private void setRefreshComplete(int errCode) {
        String text;
        switch (errCode) {
            case 0:
            case -5:
                text = getString(R.string.main_refreshend);
                break;
            default:
                text = getString(R.string.main_refresh_failed);
                break;
        }
        ILoadingLayout layout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        layout.setImmediateLabel(text);
        // The result label stays visible for 800 ms before the header collapses.
        mPullToRefreshListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The view may have been destroyed during the 800 ms delay, which sets this field
                // to null.
                if (mPullToRefreshListView == null) return;
                mPullToRefreshListView.onRefreshComplete();
            }

        }, 800);
    }

    /**
     * Flattens classes and their children into one list of header rows and child rows. BabyData
     * turns each position into a GroupIndex: index -1 marks a class header, and any other index is
     * the child's position in that class's baby list. The adapter reaches the fragment through
     * getReference() for inflation, resources and tap handling.
     */
    private class StandardPhotoAdapter extends WeakReferenceBaseAdapter<StandardPhotoSettingsFragment> {

        public final int ITEM_TYPE_GROUP = 0;
        public final int ITEM_TYPE_CHILD_LIST = 1;
        public final int ITEM_TYPE_COUNT = 2;

        public StandardPhotoAdapter(StandardPhotoSettingsFragment f) {
            super(f);
        }

        public GroupIndex getGroupIndexByPosition(int position) {
            GroupIndex groupIndex = BabyData.getInstance().getClassIndexByPosition(position);
            return groupIndex;
        }

        @Override
        public int getItemViewType(int position) {
            GroupIndex groupIndex = getGroupIndexByPosition(position);
            // A null GroupIndex is also reported as a header type, so recycled views for such
            // positions come from the header pool.
            if (groupIndex == null || groupIndex.index == -1) {
                return ITEM_TYPE_GROUP;
            } else {
                return ITEM_TYPE_CHILD_LIST;
            }
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public int getCount() {
            // The row total, headers and children together, comes entirely from BabyData, so
            // expanding or collapsing a class changes it only through BabyData.
            return BabyData.getInstance().getClassBabiesCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound straight from BabyData by position, so no item objects or ids are
            // exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            GroupIndex groupIndex = getGroupIndexByPosition(position);
            if (groupIndex != null) {
                if (groupIndex.index == -1) {
                    v = getGroupTitleItem(convertView, groupIndex);
                } else {
                    v = getListViewItem(convertView, groupIndex);
                }
            } else {
                v = convertView;
            }

            return v;
        }

        private View getGroupTitleItem(View convertView, GroupIndex groupIndex) {
            View v = convertView;
            GroupHeaderHolder holder;
            if (v == null) {
                v = getReference().getActionBarBaseActivity().getLayoutInflater().inflate(
                        R.layout.babycollectionlist_item_header, null);
                holder = new GroupHeaderHolder();
                holder.groupTitleView = v.findViewById(R.id.group_title);
                holder.title = (TextView) v.findViewById(R.id.title);
                holder.imgToggleFlag = (ImageView) v.findViewById(R.id.toggle_flag);
                holder.btnAdd = (ImageButton) v.findViewById(R.id.add);
                holder.btnModeList = (ImageButton) v.findViewById(R.id.view_mode_list);
                holder.btnModeTile = (ImageButton) v.findViewById(R.id.view_mode_tile);
                holder.btnSee = (ImageButton) v.findViewById(R.id.see);
                holder.badgeView = (ImageView) v.findViewById(R.id.badgeView);

                // Set only once, when the view is inflated; the class header it toggles is read
                // from the tag that setGroupHeaderItem rewrites on every bind, so a recycled
                // header toggles the class it now shows.
                holder.groupTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer index = (Integer) view.getTag();
                        if (index != null) {
                            boolean isExpanded = toggleGroup(index);
                            ImageView v = (ImageView) view.findViewById(R.id.toggle_flag);
                            // The arrow is changed at once; notifyDataSetChanged then makes the
                            // list ask BabyData again for counts and positions after the state
                            // change.
                            v.setImageResource(isExpanded ? R.drawable.exdown : R.drawable.exright);
                            notifyDataSetChanged();
                        }
                    }
                });

                v.setTag(holder);
            } else {
                holder = (GroupHeaderHolder) v.getTag();
            }

            setGroupHeaderItem(holder, groupIndex);

            return v;
        }

        public void setGroupHeaderItem(GroupHeaderHolder holder, GroupIndex groupIndex) {
            // This tag is the header number that the click listener passes to toggleGroup.
            holder.groupTitleView.setTag(groupIndex.header);

            Department myClass = BabyData.getInstance().getClassByGroupIndex(groupIndex);
            // Three cases: a named class shows its name and child count; an unnamed class with id
            // 0 shows the "no class" text and its count; anything else shows a blank title.
            if (myClass != null && myClass._name != null) {
                CharSequence titleText = formatClassTitle(myClass);
                holder.title.setText(titleText);
            } else if (myClass != null && myClass._classId == 0) {
                String noClassString = getReference().getResources().getString(R.string.babylist_no_class);
                CharSequence titleText = formatTitle(noClassString, getDepartmentChildrenCount(myClass));
                // toString() drops the span, so this title shows no separate styling for the
                // count.
                holder.title.setText(titleText.toString());
            } else {
                holder.title.setText("");
            }
            // Header action buttons and the badge are hidden in this screen; btnSee keeps its
            // layout default.
            holder.btnAdd.setVisibility(View.GONE);
            holder.btnModeList.setVisibility(View.GONE);
            holder.btnModeTile.setVisibility(View.GONE);
            holder.badgeView.setVisibility(View.GONE);
            // A class that is not found is shown with the collapsed arrow.
            holder.imgToggleFlag.setImageResource(myClass != null && myClass.isExpand() ? R.drawable.exdown : R.drawable.exright);

        }

        public CharSequence formatClassTitle(Department myClass) {
            return formatTitle(myClass._name, getDepartmentChildrenCount(myClass));
        }

        /**
         * A null class, a missing list or an empty list all give 0, which formatTitle shows as the
         * "no babies" text.
         */
        public int getDepartmentChildrenCount(Department myClass) {
            if (myClass == null) return 0;
            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(myClass._classId);
            if (list == null || list.isEmpty()) {
                return 0;
            } else {
                return list.size();
            }

        }

        /**
         * Builds "name count-text" and styles everything after the name. For example, a
         * 3-character name with an 8-character count text gives a length of 12, and the span
         * covers [3, 12), the space and the count.
         */
        public CharSequence formatTitle(CharSequence name, int childrenCount) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(name);
            sb.append(" ");

            String numOfChildren;
            if (childrenCount == 0) {
                numOfChildren = getString(R.string.main_nobabies);
            } else {
                // main_numofbabies is a format string that takes the child count.
                numOfChildren = String.format(getString(R.string.main_numofbabies), childrenCount);
            }
            sb.append(numOfChildren);
            sb.setSpan(new TextAppearanceSpan(getActivity(),
                            R.style.BabyListHeader_TextAppearance),
                    name.length(),
                    sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        public final class GroupHeaderHolder {
            public View groupTitleView;
            public TextView title;
            public ImageView imgToggleFlag;
            public ImageButton btnAdd;
            public ImageButton btnModeList;
            public ImageButton btnModeTile;
            public ImageButton btnSee;
            public ImageView badgeView;

            public GroupHeaderHolder() {

            }
        }

        public final class BabyItemViewHolder {
            public WebImageView image;
            public TextView name;
            public TextView desc;

            public BabyItemViewHolder() {

            }
        }

        private View getListViewItem(View convertView, GroupIndex groupIndex) {
            BabyItemViewHolder holder;
            View v = convertView;

            if (v == null) {
                v = getReference().getActionBarBaseActivity().getLayoutInflater().inflate(
                        R.layout.babylist_item_standard_photo, null);
                holder = new BabyItemViewHolder();
                holder.image = (WebImageView) v.findViewById(R.id.image);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.desc = (TextView) v.findViewById(R.id.desc);
                v.setTag(holder);
            } else {
                holder = (BabyItemViewHolder) v.getTag();
            }
            // Replaced on every bind; the baby id is read from the image tag at click time, so a
            // recycled row always opens the child it currently shows.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int babyid;
                    BabyItemViewHolder holder = (BabyItemViewHolder) v.getTag();
                    if (holder != null) {
                        Integer tag = (Integer) holder.image.getTag();
                        if (tag != null) {
                            babyid = tag;
                            BabyInformation information = BabyData.getInstance().getBabyById(babyid);
                            if (information != null) {
                                getReference().onClickBaby(information);
                            }
                        }
                    }
                }

            });
            setGroupListViewItem(holder, groupIndex);
            return v;
        }

        public void setGroupListViewItem(BabyItemViewHolder holder, GroupIndex groupIndex) {
            ArrayList<BabyInformation> myClassBabyList;
            myClassBabyList = BabyData.getInstance().getBabyListByGroupIndex(groupIndex);

            BabyInformation mBabyInfo;
            // Binds only when the child index falls inside the class's baby list.
            if (myClassBabyList != null && groupIndex.index < myClassBabyList.size() && groupIndex.index >= 0) {
                mBabyInfo = myClassBabyList.get(groupIndex.index);
                setBabyItemViewHolder(holder, mBabyInfo);
            }
        }

        /**
         * Looks up the class through a header-type GroupIndex (index -1), flips its expanded state
         * and returns the new state; if no class is found, it changes nothing and returns false.
         */
        public boolean toggleGroup(int groupHeader) {
            boolean ret = false;
            GroupIndex groupIndex = new GroupIndex(groupHeader, -1);
            Department myClass = BabyData.getInstance().getClassByGroupIndex(groupIndex);
            if (myClass != null) {
                myClass.toggle();
                ret = myClass.isExpand();
            }
            return ret;

        }

        public void setBabyItemViewHolder(BabyItemViewHolder childHolder, BabyInformation babyInfo) {

            String photoUrl;
            // The gender drawable is passed for both drawable arguments of setImageURL.
            int drawableId = babyInfo.isGirl() ? R.drawable.girl : R.drawable.boy;

            if (babyInfo._photo != null && !babyInfo._photo.isEmpty()) {
                // The photo path is joined to the SSL domain with a slash; a missing or empty path
                // gives an empty URL.
                photoUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), babyInfo._photo);
            } else {
                photoUrl = "";
            }
            childHolder.image.setImageURL(photoUrl, drawableId, drawableId);
            childHolder.image.setVisibility(View.VISIBLE);
            // The baby id stored here is what the row click listener uses to find the child.
            childHolder.image.setTag(babyInfo._babyid);
            childHolder.name.setText(babyInfo._name);

            ArrayList<JSONObject> bbArray = mBaByPhotoMap.get(babyInfo._babyid);


            // An empty photo map clears the description instead of marking every child as not set;
            // otherwise a child with 2 photos shows "(2/3)" plus the "been set" text in light
            // gray, and a child with none shows the "not set" text in red.
            if (mBaByPhotoMap.isEmpty()) {
                childHolder.desc.setText(null);
            } else {
                if (bbArray != null && !bbArray.isEmpty()) {
                    childHolder.desc.setText("(" + bbArray.size() + "/3)" + getString(R.string.standard_photo_been_set));
                    childHolder.desc.setTextColor(getResources().getColor(R.color.lightgray));
                } else {
                    childHolder.desc.setText(R.string.standard_photo_not_set);
                    childHolder.desc.setTextColor(getResources().getColor(R.color.red));
                }
            }

        }

    }

    protected void onClickBaby(BabyInformation mBabyInfo) {
        // Opens the per-child standard photo screen using only the baby id.
        pushZFragment(StandardPhotoBabyFragment.newInstance(mBabyInfo._babyid));
    }

    /**
     * Asks StandardPhoto for the standard photos of all known babies and refreshes the list when
     * the answer comes. The progress dialog, when requested, goes through a 1000 ms delay under a
     * tag that the result handler uses to hide it. The hide is called even when no dialog was
     * shown. The refresh indicator is completed only when a pull-down started this load.
     */
    private void getAllStandardPhoto(boolean showProgress) {
        if (showProgress) {
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "tag_progress_babies_face", false, 1000);
        }
        // 取得家長所有寶寶
        int[] babyIds = BabyData.getInstance().getAllBabyIds();
        StandardPhoto.getInstance().getBabiesStandardPhoto(babyIds, new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestid, final String command, final JSONObject jsondata, final int errCode) {
                runOnResume(new BaseFragment.DoItOnResume() {

                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "tag_progress_babies_face");
                        // Redrawing the adapter rebinds every visible row from mBaByPhotoMap,
                        // whatever errCode says.
                        mAdapter.notifyDataSetChanged();
                        if (mPullToRefreshListView.isRefreshing()) {
                            setRefreshComplete(errCode);
                        }
                    }

                });
            }

        });
    }

}
