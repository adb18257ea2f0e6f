/*
 * Shows the community's departments in a list and lets the user add or edit one, open a
 * department's teacher or children list from its row icons, or long-press a row to delete it. The
 * list is a filtered copy of the classes held by the BabyData singleton. It is rebuilt in onCreate
 * and again whenever BabyData calls back through the registered delegate. Add and edit are blocked
 * while community authorization has expired, and the authorization dialog is shown instead.
 * Deletion checks local children and network state, sends the request through DepartmentUtils, and
 * shows a progress dialog and then a result toast.
 */
package com.velvivex.toddlercare.management;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.management.department.ChildrenListFragment;
import com.velvivex.toddlercare.management.department.TeacherListFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class DepartmentMgrFragment extends ZFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BabyData.ToddlerCareContextDelegate {
  /**
   * Shared by startProgress and stopProgress so the hide call targets the same dialog the show
   * call created.
   */
  static final String TAG_DELETE_DEPARTMENT_PROGRESS = "delete_department_progress_tag";

  /**
   * The argument bundle stays empty; nothing in this fragment reads arguments.
   */
  public static DepartmentMgrFragment newInstance() {
    Bundle args = new Bundle();
    DepartmentMgrFragment fragment = new DepartmentMgrFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * The adapter, the click handlers and the position tags all index into this list. It is final,
   * and resetDepartments refills it in place so the adapter keeps reading the same instance.
   */
  final ArrayList<Department> mDepartments = new ArrayList<>();
  ListView mListView;
  DepartmentAdapter mAdapter;
  View mEmptyView;

  /**
   * Rebuilds mDepartments from BabyData's classes and skips any entry whose _classId is 0. A null
   * or empty source leaves the list empty, and the empty view then shows. Example: classes with
   * ids [0, 12, 15] give a two-item list holding 12 and 15.
   */
  private void resetDepartments() {
    mDepartments.clear();
    ArrayList<Department> departments = BabyData.getInstance().getClasses();
    if (departments != null && !departments.isEmpty()) {
      for (Department department : departments) {
        if (department._classId == 0)
          continue;
        mDepartments.add(department);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fills the list before any view exists, so the adapter has data on its first layout.
    resetDepartments();

    // Paired with delDelegate in onDestroy so the singleton stops calling back into this fragment
    // once it is destroyed.
    BabyData.getInstance().addDelegate(this);
  }

  @Override
  public void onDestroy() {
    BabyData.getInstance().delDelegate(this);
    mDepartments.clear();

    super.onDestroy();
  }

  @Override
  public void onQueryCommunity(int communityId) {
    // The list and adapter are created only in onViewCreated, so callbacks arriving before then
    // return without refreshing.
    if (mListView == null)
      return;

    resetDepartments();
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.list_with_empty, null);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setBackButton();
    setCustomTitle(R.string.community_department_management);
    // Opens an empty DepartmentAddFragment through onClickAdd, which applies the authorization
    // check.
    setAddButton(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickAdd();
      }
    });

    mListView = (ListView) view.findViewById(R.id.list);
    mAdapter = new DepartmentAdapter();
    mListView.setAdapter(mAdapter);

    mEmptyView = view.findViewById(R.id.emptyView);
    TextView tv = (TextView) mEmptyView.findViewById(R.id.emptyText);
    tv.setText(R.string.community_department_empty_tip);
    // With an empty view set, the ListView shows the empty tip whenever the adapter count is 0.
    mListView.setEmptyView(mEmptyView);

    mListView.setOnItemClickListener(this);
    mListView.setOnItemLongClickListener(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void onClickAdd() {
    // While authorization is expired the dialog replaces the editor; onItemClick applies the same
    // gate.
    if (CommunityAuthHelper.getInstance().isAuthExpired()) {
      CommunityAuthDialogUtils.showCommunityAuthDialog(getActionBarBaseActivity());
    } else {
      // Passing null asks for a new department, whereas onItemClick passes the tapped one so it
      // can be edited.
      pushZFragment(DepartmentAddFragment.newInstance(null));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // Bounds check against the current list, so positions with no department do nothing.
    if (position >= 0 && position < mDepartments.size()) {
      if (CommunityAuthHelper.getInstance().isAuthExpired()) {
        CommunityAuthDialogUtils.showCommunityAuthDialog(getActionBarBaseActivity());
      } else {
        pushZFragment(DepartmentAddFragment.newInstance(mDepartments.get(position)));
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view,
      int position, long id) {
    // Returns true only when a department exists at the position, which consumes the long press;
    // otherwise false lets it pass on.
    if (position >= 0 && position < mDepartments.size()) {
      showDeleteMenu(mDepartments.get(position));
      return true;
    }
    return false;
  }

  private void showDeleteMenu(final Department department) {
    // The handler ignores which, so any item chosen from the delete menu calls removeDepartment.
    ZDialogFragment.MenuDialogFragment menuDialog = ZDialogFragment.MenuDialogFragment.newInstance(
        "",
        R.array.menu_delete,
        new ZDialogFragment.OnMenuClickListener() {
          @Override
          public void onClickItem(DialogInterface dialog, int which) {
            removeDepartment(department);
          }
        });
    menuDialog.show(requireFragmentManager(), "delete_department_menu");
  }

  private void startProgress() {
    ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_DELETE_DEPARTMENT_PROGRESS, true, 1000L);
  }

  private void stopProgress() {
    ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_DELETE_DEPARTMENT_PROGRESS);
  }

  /**
   * Runs two local checks first: the department must have no children in BabyData, and the network
   * must be connected. Each failure shows a toast and returns before the progress dialog starts,
   * so stopProgress is only ever reached after startProgress.
   */
  private void removeDepartment(final Department department) {
    int count = DepartmentUtils.getDepartmentBabiesCount(department);
    if (count > 0) {
      ToastUtil.INSTANCE.show(R.string.community_department_delete_with_children);
      return;
    }
    if (!Network.isNetworkConnected()) {
      ToastUtil.INSTANCE.show(R.string.network_error_not_connected);
      return;
    }
    startProgress();
    DepartmentUtils.deleteDepartment(department, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, final JSONObject data, final int error) {
        // Stopping the progress dialog and showing the toast are wrapped in runOnResume rather
        // than run directly inside the network callback.
        runOnResume(new BaseFragment.DoItOnResume() {
          @Override
          public void doIt() {
            stopProgress();
            int messageId;
            // Error 0 is success; DepartmentUtils has already removed the department from BabyData
            // before this callback runs.
            if (error == 0) {
              messageId = R.string.community_department_delete_success;
            } else if (error == 1024) {
              // the department still has children assigned
              messageId = R.string.community_department_delete_with_children;
            } else {
              messageId = R.string.community_department_delete_failed;
            }
            ToastUtil.INSTANCE.show(messageId);
          }
        });
      }
    });
  }

  /**
   * Reached from the teacher icon or teacher count in a row.
   */
  private void onClickTeacher(Department department) {
    pushZFragment(TeacherListFragment.newInstance(department));
  }

  /**
   * Reached from the baby icon or baby count in a row.
   */
  private void onClickBaby(Department department) {
    pushZFragment(ChildrenListFragment.newInstance(department));
  }

  /**
   * Caches the row's subviews so recycled rows skip the findViewById lookups.
   */
  static class ViewHolder {
    WebImageView image;
    TextView tv_departmentName;
    TextView tv_teachersCount;
    TextView tv_babiesCount;
    ImageView imageTeacher;
    ImageView imageBaby;
  }

  class DepartmentAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return mDepartments.size();
    }

    @Override
    public Object getItem(int position) {
      return mDepartments.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; the click handlers work from position instead.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Positions outside mDepartments produce no row view.
      if (position >= 0 && position < mDepartments.size()) {
        ViewHolder holder = null;
        if (convertView == null) {
          convertView = getLayoutInflater().inflate(R.layout.listitem_department, null);
          holder = new ViewHolder();
          holder.image = (WebImageView) convertView.findViewById(R.id.image);
          holder.tv_departmentName = (TextView) convertView.findViewById(R.id.tv_departmentName);
          holder.tv_teachersCount = (TextView) convertView.findViewById(R.id.tv_teachersCount);
          holder.tv_babiesCount = (TextView) convertView.findViewById(R.id.tv_babiesCount);
          holder.imageTeacher = (ImageView) convertView.findViewById(R.id.image_teacher);
          holder.imageBaby = (ImageView) convertView.findViewById(R.id.image_baby);
          // Built once per inflated row and shared by the icon and the count. It reads the
          // position from the clicked view's tag, not from a captured variable, so it stays
          // correct after recycling. Example: a row first shown at position 2 and reused at 7 is
          // re-tagged 7 below, so a tap opens department 7.
          View.OnClickListener teacherListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Department department = null;
              Object object = v.getTag();
              if (object instanceof Integer) {
                int pos = (Integer) object;
                if (pos >= 0 && pos < mDepartments.size()) {
                  department = mDepartments.get(pos);
                }
                if (department != null) {
                  onClickTeacher(department);
                }
              }
            }
          };
          holder.imageTeacher.setOnClickListener(teacherListener);
          holder.tv_teachersCount.setOnClickListener(teacherListener);
          // Same tag-based lookup as the teacher listener, but it opens the children list.
          View.OnClickListener babyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Department department = null;
              Object object = v.getTag();
              if (object instanceof Integer) {
                int pos = (Integer) object;
                if (pos >= 0 && pos < mDepartments.size()) {
                  department = mDepartments.get(pos);
                }
                if (department != null) {
                  onClickBaby(department);
                }
              }
            }
          };
          holder.imageBaby.setOnClickListener(babyListener);
          holder.tv_babiesCount.setOnClickListener(babyListener);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        Department department = mDepartments.get(position);

        // A named department shows its name, and an unnamed one with _classId 0 shows the no-class
        // string. Any other unnamed department gets null text, which a TextView displays as empty.
        String name = null;
        if (department._name != null) {
          name = department._name;
        } else if (department._classId == 0) {
          name = getString(R.string.babylist_no_class);
        }

        int teacherCount = DepartmentUtils.getDepartmentTeachersCount(department);
        int babyCount = DepartmentUtils.getDepartmentBabiesCount(department);

        // With no remote logo the default drawable is set directly; otherwise the formatted URL is
        // loaded with the default drawable passed for both extra image arguments.
        if (TextUtils.isEmpty(department._logo)) {
          holder.image.setImageResource(R.drawable.department_default);
        } else {
          holder.image.setImageURL(BabyUtility.formatPhotoUrl(department._logo), R.drawable.department_default, R.drawable.department_default);
        }
        holder.tv_departmentName.setText(name);
        holder.tv_teachersCount.setText(String.valueOf(teacherCount));
        holder.tv_teachersCount.setTextColor(getCountColor(teacherCount));
        // Each clickable view carries the current position for the shared listeners above.
        holder.tv_teachersCount.setTag(position);
        holder.tv_babiesCount.setText(String.valueOf(babyCount));
        holder.tv_babiesCount.setTextColor(getCountColor(babyCount));
        holder.tv_babiesCount.setTag(position);

        holder.imageTeacher.setTag(position);
        holder.imageBaby.setTag(position);

        return convertView;
      }
      return null;
    }

    /**
     * Red for a zero count and the action bar color for any other count, so departments with no
     * teachers or children stand out.
     */
    private int getCountColor(int count) {
      return getResources().getColor(count == 0 ? R.color.red : R.color.actionbar_bg);
    }
  }
}
