/*
 * Binds one block of an editor form (a title, department and teacher text fields, a sign button
 * and a signature thumbnail) to an EditorData.DepInfo record. initWithData must run before the
 * other data methods, because getSignUrl, getSignFile and the click handlers read depInfo. It
 * attaches watchers that copy trimmed input back into the record, and it chooses the button and
 * thumbnail behavior from the fragment's edit and save modes. A signature is either a URL
 * (teacherSign or localSign.url) or a local URI string (localSign.file). Adopting the user's
 * stored signature, or receiving a result in onSigned, replaces teacherSign with a new localSign.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.toddlercare.R;

import java.io.File;

public class EditorSignItem {
    LinearLayout mLayer;
    
    TextView tv_title;
    EditText edit_department;
    EditText edit_teacher;
    TextView btn_sign;
    LinearLayout ll_sign_layer;
    WebImageView sign_photo;
    
    /**
     * Null until initWithData assigns it. Only the text watchers check for null; getSignUrl,
     * getSignFile and the sign click handlers dereference it directly.
     */
    EditorData.DepInfo depInfo;
    
    LogEditorFragment mLogEditorFragment;
    /**
     * One of these values is passed in as type, kept in mSignatureType, and handed to the fragment
     * each time a signature edit starts.
     */
    public static final String SIGNATURE_TYPE_OLD = "signature_type_old";
    public static final String SIGNATURE_TYPE_NEW = "signature_type_new";
    String mSignatureType = null;

    
    public EditorSignItem(LogEditorFragment fragment, View parent, int layerId, String type) {
        mLogEditorFragment = fragment;

        mLayer = (LinearLayout) parent.findViewById(layerId);
        tv_title = (TextView) mLayer.findViewById(R.id.title);
        edit_department = (EditText) mLayer.findViewById(R.id.edit_department);
        // setFilters replaces any filters declared in the layout, so department input is capped at
        // 30 characters and teacher input at 256.
        edit_department.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        edit_teacher = (EditText) mLayer.findViewById(R.id.edit_teacher);
        edit_teacher.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
        btn_sign = (TextView) mLayer.findViewById(R.id.btn_sign);
        ll_sign_layer = (LinearLayout) mLayer.findViewById(R.id.ll_sign_layer);
        sign_photo = (WebImageView) mLayer.findViewById(R.id.sign_photo);

        mSignatureType = type;
    }
    
    public void setTitle(int strResId) {
        tv_title.setText(strResId);
    }
    
    public void setDepHint(int strResId) {
        edit_department.setHint(strResId);
    }
    
    public void setTeacherHint(int strResId) {
        edit_teacher.setHint(strResId);
    }
    
    public void setDepartmentName(String depName) {
        edit_department.setText(depName);
    }
    
    public void setTeacherName(String teacherName) {
        edit_teacher.setText(teacherName);
    }
    
    /**
     * A non-empty local URL takes priority over the stored teacherSign. For example, localSign.url
     * "a" with teacherSign "b" returns "a", while a null localSign returns teacherSign, which may
     * itself be null.
     */
    public String getSignUrl() {
        if (depInfo.localSign == null || TextUtils.isEmpty(depInfo.localSign.url)) {
            return depInfo.teacherSign;
        } else {
            return depInfo.localSign.url;
        }
    }
    
    /**
     * An empty localSign.file is reported as null, so callers only need TextUtils.isEmpty or a
     * null check.
     */
    public String getSignFile() {
        if (depInfo.localSign == null || TextUtils.isEmpty(depInfo.localSign.file)) {
            return null;
        } else {
            return depInfo.localSign.file;
        }
    }
    
    public void initWithData(EditorData.DepInfo data) {
        depInfo = data;

        // Removing each watcher before adding it keeps repeated initWithData calls from
        // registering it twice, which would write the record and call updateRelationships twice
        // per keystroke.
        edit_department.removeTextChangedListener(department_textwatcher);
        edit_department.addTextChangedListener(department_textwatcher);
        edit_teacher.removeTextChangedListener(teacher_textwatcher);
        edit_teacher.addTextChangedListener(teacher_textwatcher);

        // Each branch below tests the URL before the file, so when both exist the URL is what gets
        // shown and edited.
        final String sign_url = getSignUrl();
        final String sign_file = getSignFile();
        final boolean editMode = mLogEditorFragment.isEditMode();
        final boolean canEditSignature = mLogEditorFragment.isSaveMode();
        // Edit mode is checked before save mode, so when both are true the button is shown but
        // disabled, and the thumbnail opens the image viewer instead of the editor.
        if (editMode) {
            btn_sign.setVisibility(View.VISIBLE);
            btn_sign.setEnabled(false);
            if (!TextUtils.isEmpty(sign_url)) {
                ll_sign_layer.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(sign_url, sign_photo);
                sign_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignPhoto();
                    }
                });
            } else {
                ll_sign_layer.setVisibility(View.GONE);
            }
        } else if (canEditSignature) {
            btn_sign.setVisibility(View.VISIBLE);
            btn_sign.setEnabled(true);
            if (!TextUtils.isEmpty(sign_url)) {
                btn_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(sign_url, null);
                    }
                });
                ll_sign_layer.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(sign_url, sign_photo);
                sign_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(sign_url, null);
                    }
                });
            } else if (!TextUtils.isEmpty(sign_file)) {
                btn_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(null, sign_file);
                    }
                });
                ll_sign_layer.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoFile(sign_file, sign_photo);
                sign_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(null, sign_file);
                    }
                });
            } else {
                
                btn_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickBtnSign();
                    }
                });
                
                ll_sign_layer.setVisibility(View.GONE);
            }
        } else {
            // With neither mode active, the button is hidden and the signature can only be viewed.
            btn_sign.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(sign_url)) {
                ll_sign_layer.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(sign_url, sign_photo);
                sign_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignPhoto();
                    }
                });
            } else {
                ll_sign_layer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Only clickability is toggled here; the enabled state that initWithData set on btn_sign is
     * left as it was.
     */
    public void setEnableStatus(boolean enable) {
        mLogEditorFragment.applyEditTextEnabled(edit_department, enable);
        mLogEditorFragment.applyEditTextEnabled(edit_teacher, enable);
        btn_sign.setClickable(enable);
    }

    /**
     * Repeats initWithData's save-mode branch without rebinding the watchers or consulting the
     * fragment's modes. It still requires depInfo to be set.
     */
    public void updateToSaveMode() {
        
        final String sign_url = getSignUrl();
        final String sign_file = getSignFile();
        
        btn_sign.setVisibility(View.VISIBLE);
        btn_sign.setEnabled(true);
        if (!TextUtils.isEmpty(sign_url)) {
            btn_sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSignEdit(sign_url, null);
                }
            });
            
            ll_sign_layer.setVisibility(View.VISIBLE);
            BabyUtility.displayPhotoImage(sign_url, sign_photo);
            sign_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSignEdit(sign_url, null);
                }
            });
        } else {
            if (!TextUtils.isEmpty(sign_file)) {
                btn_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(null, sign_file);
                    }
                });
                
                ll_sign_layer.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoFile(sign_file, sign_photo);
                sign_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterSignEdit(null, sign_file);
                    }
                });
            } else {
                btn_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickBtnSign();
                    }
                });
                
                ll_sign_layer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Does nothing until the thumbnail has finished loading and no viewer is already open, so taps
     * cannot stack viewers.
     */
    private void showSignPhoto() {
        final WebImageView tmpView = sign_photo;

        if (tmpView.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
            Drawable drawable = tmpView.getDrawable().mutate();

            String imageURL = getSignUrl();

            // An empty URL returns before a viewer opens, even though the thumbnail may hold a
            // drawable.
            if (!TextUtils.isEmpty(imageURL)) {
                imageURL = BabyUtility.formatPhotoUrl(imageURL);

                // When the formatted URL has a non-empty cached file, the bitmap is reloaded
                // synchronously on the calling thread, and the viewer gets the drawable built from
                // that bitmap.
                File file = tmpView.getCacheFile(imageURL);
                if (file != null && file.exists() && file.length() > 0) {
                    Bitmap bmp = tmpView.getImageLoader().loadImageSync(imageURL);
                    tmpView.setImageBitmap(bmp);
                    drawable = tmpView.getDrawable().mutate();
                }
            } else {
                return;
            }

            FrameLayout root = mLogEditorFragment.getActionBarBaseActivity().getFrameLayout();

            // The thumbnail's offset is converted into the root layout's coordinates, so the
            // rectangle passed to the viewer matches where the thumbnail sits inside root.
            float[] location = new float[] { 0, 0 };
            ChatMessageImageViewer.descendantLocationToLocal(tmpView, root, location);

            ChatMessageImageViewer.showImageViewer(root, drawable, new RectF(location[0], location[1],
                    location[0] + tmpView.getWidth(), location[1] + tmpView.getHeight()));
        }
    }

    private void enterSignEdit(String url, String file) {
        
        // The type is recorded before any activity starts, in every branch, including the blank
        // one.
        mLogEditorFragment.setCurrentSignatureType(mSignatureType);
        
        if (!TextUtils.isEmpty(url)) {
            
            url = BabyUtility.formatPhotoUrl(url);
            
            Uri uri = null;
            
            // The formatted URL is looked up in the photo loader's disk cache. If it was never
            // cached, uri stays null and the signature screen starts without an image.
            File imageFile = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(url);
            if (imageFile != null && imageFile.exists()) {
                uri = FileProviderUtility.fixUri(mLogEditorFragment.requireContext(), imageFile, null);
            }
            
            startSignatureActivity(uri);
        } else if (!TextUtils.isEmpty(file)) {
            // The file string is the Uri text stored by onSigned or by the initial data, so it is
            // parsed back into a Uri.
            startSignatureActivity(Uri.parse(file));
        } else {
            // With neither a URL nor a file, the signature screen opens with no image to edit.
            SignatureActivity.startForResult(mLogEditorFragment, null, false);
        }
    }
    
    /**
     * When the user already has a stored signature URL, that URL is adopted directly without
     * opening the editor; otherwise the blank signature screen opens.
     */
    private void onClickBtnSign() {
        String signatureFileUrl = mLogEditorFragment.getCurrentUserSignatureURL();
        if (!TextUtils.isEmpty(signatureFileUrl)) {
            // have user's own signature file url
            depInfo.teacherSign = null;
            depInfo.localSign = new EditorData.DepInfo.LocalSign();
            depInfo.localSign.url = signatureFileUrl;

            // These listeners read depInfo.localSign.url when clicked rather than capturing a
            // copy, so they follow any later replacement of localSign.
            btn_sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSignEdit(depInfo.localSign.url, null);
                }
            });

            ll_sign_layer.setVisibility(View.VISIBLE);
            BabyUtility.displayPhotoImage(signatureFileUrl, sign_photo);
            sign_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSignEdit(depInfo.localSign.url, null);
                }
            });
        } else {
            enterSignEdit(null, null);
        }
    }

    public void startSignatureActivity(Uri uri) {
        SignatureActivity.startForResultWithUri(mLogEditorFragment, uri, null, false, false);
    }

    public void onSigned(Uri uri, String type) {
        // A null uri leaves both the record and the views unchanged.
        if (uri == null) {
            return;
        }

        // After this step getSignUrl returns null, because teacherSign is cleared and
        // localSign.url is empty, and getSignFile returns the new URI string. Later initWithData
        // or updateToSaveMode calls therefore take the file branch.
        depInfo.teacherSign = null;
        depInfo.localSign = new EditorData.DepInfo.LocalSign();
        depInfo.localSign.file = uri.toString();

        btn_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSignEdit(null, depInfo.localSign.file);
            }
        });

        ll_sign_layer.setVisibility(View.VISIBLE);
        BabyUtility.displayPhotoFile(depInfo.localSign.file, sign_photo);
        sign_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSignEdit(null, depInfo.localSign.file);
            }
        });

    }
    

    /**
     * Runs on every change, including text set through setDepartmentName once initWithData has
     * attached it. Input "  Room A " is stored as "Room A" before the fragment is told to update
     * its relationships.
     */
    TextWatcher department_textwatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (depInfo == null) return;
            depInfo.depName = s.toString().trim();
            mLogEditorFragment.updateRelationships();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Mirrors the department watcher for the teacher field: each change stores the trimmed text in
     * teacherName and then calls updateRelationships.
     */
    TextWatcher teacher_textwatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (depInfo == null) return;
            depInfo.teacherName = s.toString().trim();
            mLogEditorFragment.updateRelationships();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
