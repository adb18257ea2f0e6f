/*
 * Screen for creating a new department or editing an existing one, covering its name, photo and
 * note. The department arrives as an encoded string in the arguments and is decoded into a working
 * copy. Dialogs, a text watcher and photo-crop callbacks change that copy in place, and each
 * change re-checks whether Save may be enabled. Save first checks for a duplicate name locally,
 * then checks connectivity, then sends an add or an edit request; the reply is handled through
 * runOnResume. The photo comes from the camera or the gallery through CropHelper, which works with
 * this fragment as its CropHandler.
 */
package com.velvivex.toddlercare.management;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements CropHandler so that CropHelper can read this fragment's crop params and report the
 * chosen photo back to it.
 */
public class DepartmentAddFragment extends ZFragment implements CropHandler {

    /**
     * Argument key holding the department encoded by Department.encodeToString.
     */
    private static final String ARG_KEY_DEPARTMENT_JSON = "department_json";
    /**
     * Saved-state key for the crop target uri, so that it survives recreation of the fragment.
     */
    private static final String ARG_KEY_CROP_PARAM_URI  = "crop_param_uri";

    /**
     * Fragment tags for the progress dialog; each tag is passed to both startProgress and
     * stopProgress so the same dialog is shown and hidden.
     */
    static final String TAG_ADD_DEPARTMENT = "add_department_tag";
    static final String TAG_EDIT_DEPARTMENT = "edit_department_tag";

    /**
     * A null department puts nothing under the key, which leads onCreate to build a blank
     * Department for the add flow.
     */
    public static DepartmentAddFragment newInstance(Department department) {

        Bundle args = new Bundle();
        if (department != null)
            args.putString(ARG_KEY_DEPARTMENT_JSON, department.encodeToString());

        DepartmentAddFragment fragment = new DepartmentAddFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Working copy that every editor writes into; it is compared against the cached copy in
     * BabyData but is never written back to it here.
     */
    Department      mDepartment;
    CropParams      mCropParams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments Bundle that newInstance always sets.
        String deptJson = getArguments().getString(ARG_KEY_DEPARTMENT_JSON);
        if (deptJson == null)
            mDepartment = new Department();
        else
            mDepartment = Department.decodeByString(deptJson);

        // Allows only one photo to be picked, which matches onPhotoCropped(Uri[]) using just the
        // first entry.
        mCropParams = new CropParams();
        mCropParams.multipleLimited = 1;
        // Restores the crop uri saved by onSaveInstanceState, so a photo result that arrives after
        // recreation still finds its target.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCropParams.uri != null)
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
    }

    private boolean isNewDepartment() {
        // A class id of 0 marks a department not yet stored; checkNameAlreadyExists skips such
        // entries for the same reason.
        return mDepartment._classId == 0;
    }

    private boolean isDepartmentInfoChanged() {
        // Looks up the cached department with the same id and compares name, logo, local logo and
        // slogan as text.
        Department localDep = BabyData.getInstance().getClassById(mDepartment._classId);
        if (localDep != null) {

            return !TextUtility.isTextTheSame(mDepartment._name, localDep._name)
                    || !TextUtility.isTextTheSame(mDepartment._logo, localDep._logo)
                    || !TextUtility.isTextTheSame(mDepartment._local_logo, localDep._local_logo)
                    || !TextUtility.isTextTheSame(mDepartment._slogan, localDep._slogan);

        }

        // If no cached copy is found the result is false, so an edit can never enable Save in that
        // case.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.department_edit, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        if (isNewDepartment()) {
            super.setCustomTitle(R.string.community_department_add);
        } else {
            super.setCustomTitle(R.string.community_department_edit);
        }

        // Both the add and the edit flow go through onClickSave.
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSave();
            }
        });

        // Save starts disabled; only updateSaveButtonStatus enables it after a real change.
        super.enableRightTextButton(false);

        // Must be assigned before setupLayoutTeacher and setupLayoutChildren, because both remove
        // their rows from this layout.
        mLayer = view.findViewById(R.id.list);

        setupLayoutPhoto(view.findViewById(R.id.layoutPhoto));
        setupLayoutName(view.findViewById(R.id.layoutName));
        setupLayoutTeacher(view.findViewById(R.id.layoutTeacher));
        setupLayoutChildren(view.findViewById(R.id.layoutChildren));
        setupLayoutNote(view.findViewById(R.id.layoutNote));
    }

    @Override
    public void onDestroyView() {

        // Detaches the watcher so that teardown of the editor cannot write into mDepartment or
        // touch the Save button.
        mNoteEditor.removeTextChangedListener(mNoteWatcher);

        super.onDestroyView();
    }

    LinearLayout    mLayer;
    WebImageView    mPhotoView;
    TextView        mNameDetail;
    TextView        mTeacherDetail;
    TextView        mChildrenDetail;

    private void setupLayoutPhoto(@NonNull View view) {
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.community_department_photo);

        mPhotoView = view.findViewById(R.id.photo);
        // The default drawable shows first; showPhoto replaces it only when a server or local logo
        // is set.
        mPhotoView.setImageResource(R.drawable.department_default);
        showPhoto();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePhotoMenu();
            }
        });
    }

    private void setupLayoutName(@NonNull View view) {
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.community_department_name);

        mNameDetail = view.findViewById(R.id.detail);
        mNameDetail.setText(mDepartment._name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog opens with the current name, and the input filter removes forbidden
                // characters before the text reaches doPositiveClick.
                ZDialogFragment.ZEditTextDialogFragment dlg = ZDialogFragment.ZEditTextDialogFragment.newInstance(R.string.community_department_name, mDepartment._name);
                InputFilter[] filters = new InputFilter[] { TextUtility.sFilterForbiddenCharacters };
                dlg.setInputFilters(filters);

                dlg.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick(String text) {
                        // An empty confirmed name is accepted here, but updateSaveButtonStatus
                        // then keeps Save disabled.
                        mDepartment._name = text;
                        mNameDetail.setText(mDepartment._name);
                        updateSaveButtonStatus();

                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });
                dlg.show(requireFragmentManager(),  "classname");
            }
        });
    }

    private void setupLayoutTeacher(@NonNull View view) {
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.community_department_teacher);

        mTeacherDetail = view.findViewById(R.id.detail);
        // The row is filled and then removed from mLayer, so it never appears, although
        // mTeacherDetail still refers to it.
        mTeacherDetail.setText(String.valueOf(0));

        // 删除这个Layout。
        mLayer.removeView(view);
    }

    private void setupLayoutChildren(@NonNull View view) {
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.community_department_children);

        mChildrenDetail = view.findViewById(R.id.detail);
        // The children row is handled the same way: set to 0, then removed from the list.
        mChildrenDetail.setText(String.valueOf(0));

        // 删除这个Layout。
        mLayer.removeView(view);
    }

    EditText        mNoteEditor;
    TextWatcher     mNoteWatcher;

    private void setupLayoutNote(@NonNull View view) {
        mNoteEditor = view.findViewById(R.id.editText);
        mNoteEditor.setHint(R.string.community_department_note);
        // The text is set before the watcher is attached, so loading the existing slogan does not
        // count as an edit.
        mNoteEditor.setText(mDepartment._slogan);
        mNoteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke updates the slogan directly, so the note needs no separate
                // confirm step.
                mDepartment._slogan = charSequence.toString();
                updateSaveButtonStatus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mNoteEditor.addTextChangedListener(mNoteWatcher);
        mNoteEditor.setOnClickListener(new TextUtility.DoubleClickListener(mNoteEditor, 0));
        TextUtility.applyTextSizeSetting(mNoteEditor);
    }

    /**
     * A department needs a non-empty name. An existing one also needs some difference from the
     * cached copy.
     */
    private void updateSaveButtonStatus() {
        // Example: a new department named "Room A" enables Save. An existing one whose name and
        // slogan still match the cache gives isDepartmentInfoChanged false, so Save stays
        // disabled.
        if (isNewDepartment()) {
            super.enableRightTextButton(!TextUtils.isEmpty(mDepartment._name));

        } else {
            super.enableRightTextButton(!TextUtils.isEmpty(mDepartment._name) && isDepartmentInfoChanged());
        }
    }

    private void startProgress(final String tag) {
        ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), tag, true);
    }

    private void stopProgress(final String tag) {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(requireFragmentManager(), tag);
    }

    /**
     * 检查部门名字是否已经存在了。
     */
    private boolean checkNameAlreadyExists() {
        // Matching ignores case and skips stored entries with id 0 as well as the department being
        // edited. Example: cached "Sunflower" with id 5, and id 7 renamed to "sunflower", gives
        // true; renaming id 5 itself gives false.
        ArrayList<Department> departments = BabyData.getInstance().getClasses();
        if (departments != null && !departments.isEmpty()) {
            int count = departments.size();
            for (int i = 0; i < count; ++i) {
                Department dept = departments.get(i);
                if (dept._classId != 0 && dept._classId != mDepartment._classId) {
                    if (dept._name.equalsIgnoreCase(mDepartment._name)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void onClickSave() {

        // The local duplicate check runs first, so a known clash shows its message without a
        // network request.
        if (checkNameAlreadyExists()) {
            ToastUtil.INSTANCE.show(R.string.community_department_moidfy_failed_1025);
            return;
        }

        // A missing connection stops here, before any progress dialog is shown.
        if (!Network.isNetworkConnected()) {
            ToastUtil.INSTANCE.show(R.string.network_error_not_connected);
            return;
        }

        if (isNewDepartment()) {
            startProgress(TAG_ADD_DEPARTMENT);
            // The reply may arrive while the fragment is not resumed, so the progress dismissal,
            // navigation and toast all go through runOnResume.
            DepartmentUtils.addDepartment(mDepartment, new Network.OnOpResult() {
                @Override
                public void onOpResult(long id, String operation, JSONObject result, int errorCode) {
                    DepartmentAddFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            stopProgress(TAG_ADD_DEPARTMENT);

                            // Starts as the success message. errorCode 0 pops this screen and
                            // shows success, 1025 shows the same message as the local duplicate
                            // check, and any other code shows the add-failed message.
                            int resId = R.string.community_department_add_success;
                            if (errorCode == 0) {
                                popSelfFragment();

                            } else if (errorCode == 1025) {
                                resId = R.string.community_department_moidfy_failed_1025;

                            } else {
                                resId = R.string.community_department_add_failed;
                            }
                            ToastUtil.INSTANCE.show(resId);
                        }
                    });
                }
            });
        } else {
            startProgress(TAG_EDIT_DEPARTMENT);
            // Mirrors the add branch but sends an edit request and uses the edit messages.
            DepartmentUtils.editDepartment(mDepartment, new Network.OnOpResult() {
                @Override
                public void onOpResult(long id, String operation, JSONObject result, int errorCode) {
                    DepartmentAddFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            stopProgress(TAG_EDIT_DEPARTMENT);

                            int resId = R.string.community_department_edit_success;
                            if (errorCode == 0) {
                                popSelfFragment();

                            } else if (errorCode == 1025) {
                                resId = R.string.community_department_moidfy_failed_1025;

                            } else {
                                resId = R.string.community_department_edit_failed;
                            }
                            ToastUtil.INSTANCE.show(resId);
                        }
                    });
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    // Photo
    //---------------------------------------------------------------------------------------------
    private void showPhoto() {
        // A server logo takes priority over a local file; with neither, the default drawable
        // stays.
        if (mDepartment != null) {
            if (!TextUtils.isEmpty(mDepartment._logo))
                mPhotoView.setImageURL(BabyUtility.formatPhotoUrl(mDepartment._logo), R.drawable.department_default, R.drawable.department_default);

            else if (!TextUtils.isEmpty(mDepartment._local_logo))
                mPhotoView.setImageURL(BabyUtility.formatLocalFile(mDepartment._local_logo), R.drawable.department_default, R.drawable.department_default);
        }
    }

    private void changePhoto(@NonNull Uri uri) {
        // Clearing the server logo makes showPhoto use the new local uri, and the difference from
        // the cache lets an existing department enable Save.
        mDepartment._logo = null;
        mDepartment._local_logo = uri.toString();

        showPhoto();
        updateSaveButtonStatus();
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri != null)
            changePhoto(uri);
    }

    /**
     * Only the first uri is used, matching multipleLimited = 1.
     */
    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris != null && uris.length > 0) {
            changePhoto(uris[0]);
        }
    }

    /**
     * A cancelled crop leaves the current photo and Save state unchanged.
     */
    @Override
    public void onCropCancel() {

    }

    /**
     * A failed crop is ignored in the same way; no message is shown.
     */
    @Override
    public void onCropFailed(String message) {

    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";
    private void choosePhotoMenu() {
        // Item 0 opens the camera and item 1 opens the gallery. Both hide the keyboard and wait
        // for the matching permission before starting.
        ZDialogFragment.MenuDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        hideSoftInput();
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                DepartmentAddFragment.this.startActivityForResult(intent, 128);
                            }
                        });

                        break;

                    case 1:
                        hideSoftInput();
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // From API level 33 the system image picker intent is used with
                                // isMatisse false; older versions use CropHelper.startImagePicker
                                // with isMatisse true. Both use request code 127.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    DepartmentAddFragment.this.startActivityForResult(intent, 127);

                                } else {
                                    getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(DepartmentAddFragment.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });

                        break;
                }
            }
        });

        dlg.show(requireFragmentManager(),CHOOSE_MENU_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to CropHelper along with this fragment, which is the CropHandler
        // the photo callbacks belong to.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    private void closeMenu() {
        // Finds the photo menu by the tag used in choosePhotoMenu; dismissAllowingStateLoss still
        // works after the state has been saved.
        DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
        if (dlg != null)
            dlg.dismissAllowingStateLoss();
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }
}
