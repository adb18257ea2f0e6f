/*
 * Shows children grouped by class in a pull-to-refresh list, lets the user pick a set of child
 * ids, and hands that set to a listener when the action-bar done button is pressed. Arguments read
 * in onCreate seed the selection and can add a suggested group, which the inner adapter puts at
 * group 0 ahead of the BabyData classes, shifting each BabyData header index by one. The fragment
 * and both inner adapters read and change the same mSelectedList, and each click path redraws the
 * list, syncs the select-all/deselect segment and updates the count on the done button. Delegates
 * are registered in onViewCreated and removed in onDestroyView, and the view fields are only valid
 * between those two calls.
 */
package com.velvivex.toddlercare.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyCollectionFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;

public class SelectMoreBabyFragment extends BabyCollectionFragment
    implements BabyData.ToddlerCareContextDelegate
{
	/**
	 * Bundle keys read in onCreate; a missing boolean key reads as false and a missing list key as
	 * null.
	 */
	public static final String ARGS_KEY_SELECT_ALL = "selectAll";
	public static final String ARGS_KEY_ALWAYS_ENABLED_OK = "alwaysEnabledOk";
	public static final String ARGS_KEY_FORCE_NO_SELECT = "forceNoSelect";
	public static final String ARGS_KEY_ALREADY_SELECT = "alreadySelectList";
	public static final String ARGS_KEY_SUGGEST_SELECT = "suggestSelectList";

	private boolean argSelectAll;
	private boolean argAlwaysEnabledOk;
	private boolean argForceNoSelect;
	/**
	 * Ids of the selected children; click paths add an id only when indexOf finds none, so those
	 * paths add no duplicates.
	 */
	protected ArrayList<Integer> mSelectedList = new ArrayList<>();
	private ArrayList<Integer> alreadySelectList;
	/**
	 * The suggested group is built only when this list is non-empty, and the adapter uses a
	 * non-null suggestDepartment as its signal to insert that group.
	 */
	public ArrayList<Integer> suggestSelectList;
	public Department suggestDepartment;
	public ArrayList<BabyInformation> suggestBabyInfoList;

	private PullToRefreshListView mPullToRefreshListView;
	private SegmentControl mSegControl;
	private Button btnOk;
	/**
	 * Last segment id handled by the change listener, so a repeated callback for the same id is
	 * ignored.
	 */
	private int mCheckedId;
	/**
	 * Gates every selection handler; it starts true.
	 */
	private boolean mbSelectionMode = true;

	// region Objects initialization
	public static SelectMoreBabyFragment newInstance(Bundle argsSelectAll, OnSelectedBabyListener onSelectedBabyListener)
	{
		// The bundle must be non-null, because onCreate reads getArguments() without a null check.
		SelectMoreBabyFragment fragment = new SelectMoreBabyFragment();
		fragment.setArguments(argsSelectAll);
		fragment.setOnSelectedBabyListener(onSelectedBabyListener);
		return fragment;
	}

	/**
	 * Held only in a field and not in the arguments, so onClickSave checks it for null.
	 */
	protected OnSelectedBabyListener mOnSelectedBabyListener;

	public void setOnSelectedBabyListener(OnSelectedBabyListener onSelectedBabyListener) {
		mOnSelectedBabyListener = onSelectedBabyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		argSelectAll = getArguments().getBoolean(ARGS_KEY_SELECT_ALL, false);
		argAlwaysEnabledOk = getArguments().getBoolean(ARGS_KEY_ALWAYS_ENABLED_OK, false);
		argForceNoSelect = getArguments().getBoolean(ARGS_KEY_FORCE_NO_SELECT, false);
		alreadySelectList = getArguments().getIntegerArrayList(ARGS_KEY_ALREADY_SELECT);
		suggestSelectList = getArguments().getIntegerArrayList(ARGS_KEY_SUGGEST_SELECT);

		// Preselected ids are copied first so that the force-no-select flag below can wipe them;
		// that flag wins over any preselection.
		if(alreadySelectList != null && !alreadySelectList.isEmpty()) {
			mSelectedList.addAll(alreadySelectList);
		}
		if(argForceNoSelect) {
			mSelectedList.clear();
		}

		// Ids that getBabyById cannot resolve are dropped, so suggestBabyInfoList can be shorter
		// than suggestSelectList. A non-null but empty list leaves suggestDepartment and
		// suggestBabyInfoList null.
		if(suggestSelectList != null) {
			if(!suggestSelectList.isEmpty()) {
				suggestDepartment = new Department();
				// A class id of -1 is what setGroupHeaderItem checks to give this group the
				// suggested-class title.
				suggestDepartment._classId = -1;
				suggestDepartment._toggleFlag = 0;
				suggestBabyInfoList = new ArrayList<>();
				for(Integer babyId : suggestSelectList) {
					BabyInformation baby = BabyData.getInstance().getBabyById(babyId);
					if(baby != null) {
						suggestBabyInfoList.add(baby);
					}
				}
			}
		} else {
			// A null argument becomes empty lists, but suggestDepartment stays null, so no
			// suggested group is shown.
			suggestSelectList = new ArrayList<>();
			suggestBabyInfoList = new ArrayList<>();
		}
	}
	// endregion

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.baby_all, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Runs before the adapter exists: selecting all here goes through the segment listener to
		// doSelectAll while mAdapter is still null, which is why that method null-checks it.
		setActionBarSelection();

		BabyData.getInstance().resortClasses();

		mPullToRefreshListView =  (PullToRefreshListView) view.findViewById(R.id.listView);
		mListView = mPullToRefreshListView.getRefreshableView();

		// Only the pull-down (start) header gets these labels; pulling up does nothing.
		ILoadingLayout headLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		headLayout.setPullLabel(getString(R.string.main_dragforupdating));
		headLayout.setReleaseLabel(getString(R.string.main_droptoloading));
		headLayout.setRefreshingLabel(getString(R.string.main_loading));

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Starts a data reload; the spinner is only stopped by setRefreshComplete, reached
				// from onQueryCommunity, or by onViewStateRestored.
				BabyData.getInstance().update();
				KeeperList.getInstance();
				KeeperList.queryPermission(Network.getInstance().getUserId());
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}});


		mAdapter = new BabyAllAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setRecyclerListener(new BabyCollectionAdapter.CollectionRecyclerListener());

		// Paired with the removals at the start of onDestroyView.
		BabyData.getInstance().addDelegate(this);
		BabyPushMessage.sIntance.addDelegate(this);
	}

	/**
	 * Passes the live mSelectedList rather than a copy, so the receiver sees any later change to
	 * the selection.
	 */
	protected void onClickSave(){
		if(mOnSelectedBabyListener != null){
			mOnSelectedBabyListener.onSelectedBabyList(this, mSelectedList);
		}
	}

	/**
	 * Shown only while added and resumed; both methods use the same tag so hideProgress finds the
	 * dialog.
	 */
	public void showProgress()
	{
		if (isAdded() && isResumed()) {
			ZDialogFragment.ZProgressDialogFragment
					.showProgress(getFragmentManager(), "SelectMoreBabyFragment", false);
		}
	}
	public void hideProgress()
	{
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "SelectMoreBabyFragment");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Ends any refresh that is still marked as running when the view state is restored.
		if(mPullToRefreshListView.isRefreshing())
			mPullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onDestroyView()
	{
		// Delegates are removed before the view fields are nulled, so later data callbacks cannot
		// reach a dead list.
		BabyPushMessage.sIntance.delDelegate(this);
		BabyData.getInstance().delDelegate(this);

		// The cast picks the OnRefreshListener2 overload for the null argument.
		mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mPullToRefreshListView = null;

		mListView.setAdapter(null);
		mListView.setRecyclerListener(null);
		mListView = null;
		mAdapter = null;

		super.restoreTitleCustomView();

		super.onDestroyView();
	}

	@Override
	public void onQueryCommunity(int state)
	{
		// Guards against a callback arriving after onDestroyView cleared mListView.
		if(mListView == null)
			return;
		mAdapter.notifyDataSetChanged();
		setRefreshComplete(state);
	}

	/**
	 * State 0 and -5 both show the end label; any other value shows the failure label. The label
	 * stays up for 800 ms before the header closes.
	 */
	private void setRefreshComplete(int state)
	{
		String info;
		switch(state)
		{
			case 0:
				info = getString(R.string.main_refreshend);
				break;
			case -5:
				info = getString(R.string.main_refreshend);
				break;
			default:
				info = getString(R.string.main_refresh_failed);
		}

		ILoadingLayout headLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		headLayout.setImmediateLabel(info);

		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The view may be destroyed during the 800 ms delay, so the field is checked
				// again.
				if(mPullToRefreshListView == null)
					return;
				mPullToRefreshListView.onRefreshComplete();
			}}, 800);
	}

	public void setFilter(CharSequence charSequence)
	{
		// The filter is set on BabyData, not on this adapter; the list is only redrawn when the
		// view exists.
		BabyData.getInstance().setDataFilter(charSequence);
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	// region BabyCollectionFragment Override

	@Override
	protected boolean isSelectionEnabled()
	{
		// Read by both adapters to show or hide each child's selector icon.
		return !argForceNoSelect;
	}

	@Override
	protected void onClickBaby(BabyInformation baby)
	{
		// Toggles one id: adding checks the select-all segment only if every id is now selected,
		// otherwise it clears the segment; removing does the same for deselect.
		if(isSelectionMode() && !argForceNoSelect) {
			int index = mSelectedList.indexOf(baby._babyid);
			if(index == -1) {
				mSelectedList.add(baby._babyid);
				mAdapter.notifyDataSetChanged();
				onSelectionAdd(isAllSelected());
			} else {
				// remove(int) deletes by position, which is why the index from indexOf is passed
				// rather than the id.
				mSelectedList.remove(index);
				mAdapter.notifyDataSetChanged();
				onSelectionRemove(isAllDeSelected());
			}
			showSelectedCount();
		}
	}

	/**
	 * Same toggle as onClickBaby; returns true only when the selection was changed, and false in
	 * force-no-select or outside selection mode.
	 */
	@Override
	protected boolean onUpBabyImage(BabyInformation baby)
	{
		if(isSelectionMode() ) {
			if(argForceNoSelect) return false;
			int index = mSelectedList.indexOf(baby._babyid);
			if(index == -1) {
				mSelectedList.add(baby._babyid);
				mAdapter.notifyDataSetChanged();
				onSelectionAdd(isAllSelected());
			} else {
				mSelectedList.remove(index);
				mAdapter.notifyDataSetChanged();
				onSelectionRemove(isAllDeSelected());
			}

			showSelectedCount();
			return true;
		} else {
			return false;
		}
	}

	// endregion

	// region Selection

	private boolean isSelectionMode(){
		return mbSelectionMode;
	}

	private void setSelectionMode(boolean selectionMode){
		mbSelectionMode = selectionMode;
	}

	private void setActionBarSelection()
	{
		// Replaces the action-bar custom view with the selection bar each time the view is
		// created; the back button pops this fragment.
		getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
		View customView = getActionBarBaseActivity().getActionBar().getCustomView();

		FrameLayout leftContainer = (FrameLayout) customView.findViewById(R.id.leftContainer);
		ImageButton imageButton = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.btn_back, null, false);
		if(imageButton != null)
		{
			leftContainer.removeAllViews();
			leftContainer.addView(imageButton);

			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popSelfFragment();
				}
			});
		}

		customView.findViewById(R.id.rightContainer);
		btnOk = (Button) customView.findViewById(R.id.button);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSave();
			}
		});

		mSegControl = (SegmentControl) customView.findViewById(R.id.segmentControl);
		// With nothing checked, getCheckedRadioButtonId gives -1, so the first real check always
		// passes the guard in the listener.
		mSegControl.clearCheck();
		mCheckedId = mSegControl.getCheckedRadioButtonId();
		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck also fires this with -1, which resets mCheckedId. For example, after
				// select-all a single deselect clears the segment, so tapping select-all again
				// runs doSelectAll once more.
				if(argForceNoSelect) return;
				if (mCheckedId == checkedId) return;
				mCheckedId = checkedId;
				switch(checkedId)
				{
					case R.id.seg_selection_all:
						doSelectAll();
						break;
					case R.id.seg_selection_deselect:
						doDeselect();
						break;
					default:
						break;
				}
				showSelectedCount();
			}
		};
		mSegControl.setOnCheckedChangeListener(onCheckedChangeListener);

		showSelectedCount();
		// argSelectAll is reset so that a recreated view does not select everything again over the
		// user's changes. In force-no-select the listener returns at once, so checking deselect
		// only changes the look before the control is disabled.
		if(argSelectAll) {
			mSegControl.check(R.id.seg_selection_all);
			argSelectAll = false;
		} else if(argForceNoSelect) {
			mSegControl.check(R.id.seg_selection_deselect);
			mSegControl.setEnabled(false);
		} else if(isAllSelected()) {
			onSelectionAdd(true);
		} else if(isAllDeSelected()) {
			onSelectionRemove(true);
		} else {
			if(mSegControl !=null)
				mSegControl.clearCheck();
		}
	}

	private void showSelectedCount()
	{
		if(btnOk != null) {
			// With 3 ids selected the text is the done label followed by "(3)"; unless
			// always-enabled-ok is set, the button is disabled at 0.
			btnOk.setText(getString(R.string.done) + "(" + mSelectedList.size() + ")");
			if (!argAlwaysEnabledOk) {
				btnOk.setEnabled(mSelectedList.size() > 0);
			}
		}

	}

	public void doDeselect()
	{
		if(isSelectionMode())
		{
			mSelectedList.clear();
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the selection with the ids from getAllBabyIds; a null or empty result leaves it
	 * empty.
	 */
	public void doSelectAll()
	{
		if(isSelectionMode())
		{
			mSelectedList.clear();

			int[] ids = BabyData.getInstance().getAllBabyIds();
			if(ids != null && ids.length > 0)
			{
				for(int id : ids)
				{
					mSelectedList.add(id);
	            }
	        }
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True when every id from getAllBabyIds is in mSelectedList, and also when there are no ids at
	 * all. Each id is a linear indexOf scan.
	 */
	public boolean isAllSelected()
	{
		int[] ids = BabyData.getInstance().getAllBabyIds();
		if(ids != null && ids.length > 0)
		{
			for(int id : ids)
			{
				if(mSelectedList.indexOf(id) == -1)
					return false;
            }
        }

		return true;
	}

	public boolean isAllDeSelected()
	{
		return mSelectedList.isEmpty();
	}

	/**
	 * Called after additions: checks select-all when complete, otherwise clears the segment;
	 * skipped before the action bar is set up.
	 */
	public void onSelectionAdd(boolean allSelected)
	{
		if(mSegControl == null)
			return;
		if(allSelected)
			mSegControl.check(R.id.seg_selection_all);
		else
			mSegControl.clearCheck();
	}

	public void onSelectionRemove(boolean allDeSelected)
	{
		if(mSegControl == null)
			return;
		if(allDeSelected)
			mSegControl.check(R.id.seg_selection_deselect);
		else
			mSegControl.clearCheck();
	}

	// endregion

	private class BabyAllAdapter extends BabyCollectionAdapter
	{
		/**
		 * Group adapter that places the suggested group in front of the BabyData groups by
		 * offsetting positions and header indexes.
		 */
		public BabyAllAdapter(SelectMoreBabyFragment fragment)
		{
			super(fragment);
		}

		@Override @SuppressWarnings("unchecked")
		public SelectMoreBabyFragment getReference()
		{
			return (SelectMoreBabyFragment) super.getReference();
		}

		@Override
		public int getCount()
		{
			// List mode adds the suggested header plus one row per child when expanded, e.g. 3
			// children add 4; tile mode adds a header and one grid row, so 2, or 1 when collapsed.
			int count = 0;
			switch(getReference().getViewMode())
			{
				case VIEW_MODE_LIST:
					count = BabyData.getInstance().getClassBabiesCount();
					if(getReference().suggestDepartment != null) {
						if(getReference().suggestDepartment.isExpand()) {
							count += getReference().suggestBabyInfoList.size() + 1;
						} else {
							count += 1;
						}
					}
					break;
				case VIEW_MODE_TILE:
					count = BabyData.getInstance().getGroupCount();
					if(getReference().suggestDepartment != null) {
						if(getReference().suggestDepartment.isExpand()) {
							count += 2;
						} else {
							count += 1;
						}
					}
					break;
			}
			return count;
		}

		@Override
		public GroupIndex getGroupIndexByPosition(int groupPosition)
		{
			switch(getReference().getViewMode())
			{
				case VIEW_MODE_LIST:
					if(getReference().suggestDepartment == null) {
						return BabyData.getInstance().getClassIndexByPosition(groupPosition);
					}
					// Worked example with 3 expanded suggested children: position 0 is the header
					// (0,-1), 1 to 3 are (0,0) to (0,2), and position 4 maps to BabyData position
					// 0 with its header raised by one. When collapsed, position 1 maps to BabyData
					// position 0.
					if(groupPosition == 0) {
						return new GroupIndex(0, -1);
					}
					if( getReference().suggestDepartment.isExpand()
							&& groupPosition < getReference().suggestBabyInfoList.size() + 1 ) {
						return new GroupIndex(0, groupPosition - 1);
					}
					int newGroupPosition = getReference().suggestDepartment.isExpand() ?
							groupPosition - getReference().suggestBabyInfoList.size() - 1 : groupPosition - 1;
					GroupIndex index = BabyData.getInstance().getClassIndexByPosition(newGroupPosition);
					return new GroupIndex(index.header + 1, index.index);
				case VIEW_MODE_TILE:
					if(getReference().suggestDepartment == null) {
						return BabyData.getInstance().getGroupIndexByPosition(groupPosition);
					}
					if(groupPosition == 0) {
						return new GroupIndex(0, -1);
					}
					// In tile mode position 1 is the suggested grid (0,0) when expanded; when
					// collapsed it is returned directly as header (1,-1).
					if(groupPosition == 1) {
						if(getReference().suggestDepartment.isExpand()) {
							return new GroupIndex(0, 0);
						} else {
							return new GroupIndex(1, -1);
						}
					}
					int newGroupPo = getReference().suggestDepartment.isExpand() ?
							groupPosition - 2 : groupPosition - 1;
					GroupIndex gIndex = BabyData.getInstance().getGroupIndexByPosition(newGroupPo);
					return new GroupIndex(gIndex.header + 1, gIndex.index);

				// View modes other than list and tile give no index.
				default:
					return null;
			}
		}

		@Override
		public void setGroupHeaderItem(GroupHeaderHolder item, GroupIndex index)
		{
			super.setGroupHeaderItem(item, index);
			Department department;
			if(getReference().suggestDepartment != null) {
				// Header 0 is the suggested group; other headers are lowered by one before
				// BabyData looks them up.
				if(index.header == 0) {
					department = getReference().suggestDepartment;
				} else {
					GroupIndex newIndex = new GroupIndex(index.header - 1, index.index);
					department = BabyData.getInstance().getClassByGroupIndex(newIndex);
				}
			} else {
				department = BabyData.getInstance().getClassByGroupIndex(index);
			}

			// The suggested department has class id -1 and no name set here, so it reaches the
			// suggested-title branch. The no-class group (id 0) gets its label written into _name,
			// so later binds take the first branch.
			if(department != null && department._name != null) {
				item.title.setText(formatClassTitle(department));
			} else if(department != null && department._classId == -1) {
				String text = getReference().getResources().getString(R.string.babylist_suggest_class);
				item.title.setText(text);
			} else if(department != null && department._classId == 0) {
				String text = getReference().getResources().getString(R.string.babylist_no_class);
				department._name = text;
				item.title.setText(formatClassTitle(department));
			} else {
				item.title.setText("");
			}

			item.btnAdd.setVisibility(View.GONE);
			item.btnModeList.setVisibility(View.GONE);
			item.btnModeTile.setVisibility(View.GONE);

			item.imgToggleFlag.setImageResource(department != null && department.isExpand() ? R.drawable.exdown : R.drawable.exright);

			item.classSelector.setVisibility(argForceNoSelect ? View.GONE : View.VISIBLE);

			ArrayList<BabyInformation> list = BabyData.getInstance().getClassBabies(department);
			// The class box is checked only when every child in the group is selected. An empty or
			// null list keeps it true but hides the box.
			boolean isChecked = true;
			if(list != null && list.size() > 0) {
				for (BabyInformation baby : list) {
					if (getReference().mSelectedList.indexOf(baby._babyid) == -1) {
						isChecked = false;
					}
				}
			} else {
				item.classSelector.setVisibility(View.GONE);
			}
			item.classSelector.setChecked(isChecked);

			final Department selectedDepartment = department;
			item.classSelector.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if(argForceNoSelect) return;
					final CheckBox checkBox = (CheckBox) v;
					// CompoundButton toggles its state before calling the click listener, so this
					// is already the new state: checked adds missing ids, unchecked removes
					// present ones.
					boolean isChecked = checkBox.isChecked();
					ArrayList<BabyInformation> babies = BabyData.getInstance().getClassBabies(selectedDepartment);
					if(babies != null && babies.size() > 0) {
						for(BabyInformation baby : babies) {
							int index = getReference().mSelectedList.indexOf(baby._babyid);
							if (isChecked && index == -1) {
								getReference().mSelectedList.add(baby._babyid);
							} else if (!isChecked && index != -1) {
								getReference().mSelectedList.remove(index);
							}
						}
					}
					getReference().mAdapter.notifyDataSetChanged();

					if(isChecked) {
						getReference().onSelectionAdd(SelectMoreBabyFragment.this.isAllSelected());
					} else {
						getReference().onSelectionRemove(SelectMoreBabyFragment.this.isAllDeSelected());
					}

					getReference().showSelectedCount();
				}
			});
		}

		@Override
		public void onClickSee(Object data)
		{
		}

		@Override
		public boolean toggleGroup(int groupPosition)
		{
			// groupPosition is used as a header index here; with a suggested group, 0 is that
			// group and the rest are lowered by one. Returns the new expanded state, or false when
			// no department is found.
			Department department = null;
			if(getReference().suggestDepartment != null) {
				if(groupPosition == 0) {
					department = getReference().suggestDepartment;
				} else {
					GroupIndex newIndex = new GroupIndex(groupPosition - 1, -1);
					department = BabyData.getInstance().getClassByGroupIndex(newIndex);
				}
			} else {
				department = BabyData.getInstance().getClassByGroupIndex(new GroupIndex(groupPosition, -1));
			}
			if(department != null)
			{
				department.toggle();
				return department.isExpand();
			}
			return false;
		}

		public CharSequence formatClassTitle(Department department)
		{
			return getReference().formatTitle(department._name, getDepartmentChildrenCount(department));
		}

		/**
		 * Class id 0 always counts as 0, and an empty or null list also gives 0.
		 */
		public int getDepartmentChildrenCount(Department department)
		{
			int count = 0;
			if(department != null && department._classId != 0)
			{
				ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(department._classId);
				if(list != null && !list.isEmpty())
					count = list.size();
			}
			return count;
		}

		@Override
		public void setGroupGridViewItem(ViewHolderGridView item, GroupIndex indexItem)
		{
			// A new grid adapter is built on every bind, using the suggested list for header 0 and
			// the offset BabyData list for all others.
			if(getReference().suggestDepartment != null) {
				if(indexItem.header == 0) {
					ArrayList<BabyInformation> list = getReference().suggestBabyInfoList;
					item.gridView.setAdapter(new SelectBabyListAdapter(list, getReference()));
				} else {
					GroupIndex newIndex = new GroupIndex(indexItem.header - 1, indexItem.index);
					ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByGroupIndex(newIndex);
					item.gridView.setAdapter(new SelectBabyListAdapter(list, getReference()));
				}
			} else {
				ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByGroupIndex(indexItem);
				item.gridView.setAdapter(new SelectBabyListAdapter(list, getReference()));
			}
		}

		@Override
		public void setGroupListViewItem(BabyItemViewHolder item, GroupIndex indexItem)
		{
			ArrayList<BabyInformation> list = null;
			if(getReference().suggestDepartment != null) {
				if(indexItem.header == 0) {
					list = getReference().suggestBabyInfoList;
				} else {
					GroupIndex newIndex = new GroupIndex(indexItem.header - 1, indexItem.index);
					list = BabyData.getInstance().getBabyListByGroupIndex(newIndex);
				}
				// Both bounds are checked so that a stale index binds nothing; the selector is
				// only updated in selection mode.
				if(list != null && indexItem.index < list.size() && indexItem.index >= 0)
				{
					BabyInformation baby = list.get(indexItem.index);
					getReference().setBabyItemViewHolder(item, baby);

					if(getReference().isSelectionMode())
					{
						boolean selected = getReference().mSelectedList.indexOf(baby._babyid) > -1;
						item.selector.setVisibility(getReference().isSelectionEnabled() ? View.VISIBLE : View.GONE);
						item.selector.setImageResource(selected ? R.drawable.selector_checked : R.drawable.selector_unchecked);
					}
				}
			} else {
				list = BabyData.getInstance().getBabyListByGroupIndex(indexItem);
				if(list != null && indexItem.index < list.size() && indexItem.index >= 0)
				{
					BabyInformation baby = list.get(indexItem.index);
					getReference().setBabyItemViewHolder(item, baby);

					if(getReference().isSelectionMode())
					{
						boolean selected = getReference().mSelectedList.indexOf(baby._babyid) > -1;
						item.selector.setVisibility(getReference().isSelectionEnabled() ? View.VISIBLE : View.GONE);
						item.selector.setImageResource(selected ? R.drawable.selector_checked : R.drawable.selector_unchecked);
					}
				}
			}
		}
	}

	/**
	 * Adapter for the children of one tile-mode grid; it marks each cell's selector from the
	 * owning fragment's mSelectedList.
	 */
	private static class SelectBabyListAdapter extends BabyListAdapter
	{
		public SelectBabyListAdapter(ArrayList<BabyInformation> list, SelectMoreBabyFragment fragment)
		{
			super(list, fragment);
		}

		@Override @SuppressWarnings("unchecked")
		public SelectMoreBabyFragment getReference()
		{
			return (SelectMoreBabyFragment) super.getReference();
		}

		@Override
		public void setViewHolder(BabyItemViewHolder item, BabyInformation baby)
		{
			super.setViewHolder(item, baby);

			if(getReference().isSelectionMode())
			{
				boolean selected = getReference().mSelectedList.indexOf(baby._babyid) > -1;
				item.selector.setVisibility(getReference().isSelectionEnabled() ? View.VISIBLE : View.GONE);
				item.selector.setImageResource(selected ? R.drawable.selector_checked : R.drawable.selector_unchecked);
			}
		}
	}

	/**
	 * Receives the source fragment and the live selection list when done is pressed.
	 */
	public interface OnSelectedBabyListener {
		public void onSelectedBabyList(SelectMoreBabyFragment sourceFragment, ArrayList<Integer> selectedList);
	}
}
