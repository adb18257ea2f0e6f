/*
 * Shows and edits a pickup authorization event for one child, and sends it, replies to it, signs
 * it or cancels it through BabyEvent. onViewCreated binds every view and listener, then calls
 * initialize, which builds the in-memory PickupKidData either from mEventInfo (an existing event)
 * or from defaults (a new one), then refreshes the views through the update and reset helpers.
 * User actions change PickupKidData fields. getEventInformation turns those fields into the event
 * JSON plus an attachments object of local URI strings, and onClickSave sends that result down one
 * of several submit paths. The add-photo type is kept in the fragment arguments. Every photo
 * action writes it before a picker or preview starts, and onPhotoCropped and onActivityResult read
 * it to choose which photo slot the result fills.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.BaseKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives picked images through CropHandler (onPhotoCropped) and owner signatures through
 * SignatureFragment.ISignatureCallback (onSigned). A reply signature arrives through
 * onActivityResult and goes to onReplySigned. When mIsSaveFromReplySign is set by onReplySigned,
 * onClickSave sends the reply signature instead of doing a normal save, and the preview and long
 * press on the pickup photo allow deletion.
 */
public class PickupKidFragment extends EventBaseFragment implements CropHandler, SignatureFragment.ISignatureCallback {
    /**
     * Gives CropHandler this fragment as its context.
     */
    @Override
    public BaseFragment getCropContext() {
        return this;
    }
    /**
     * Empty on purpose: a failed pick leaves the current photo slot and its view as they were.
     */
    @Override
    public void onCropFailed(String message) {}
    /**
     * Empty as well, so a cancelled pick leaves every photo field unchanged.
     */
    @Override
    public void onCropCancel() {}

    /**
     * Mutable form state for the event being shown. Each photo has two forms: a server name
     * (guardianphoto, guardiansignature, signaturephoto, pickupphoto) and a local URI string in
     * the matching LocalPath field. The display methods, the previews and getEventInformation
     * check the local form first. A null or empty value counts as absent in those checks. However,
     * getEventInformation only asks the server to delete an old photo when its server field is
     * exactly null, not empty.
     */
    private static class PickupKidData {
        //接送委托书代理的普通数据
        String pickupguardian;//接送人，使用字符串保存关系
        /**
         * Free text, kept in sync by the TextWatcher on mEditText. getEventInformation omits it
         * when it is empty.
         */
        String content;
        /**
         * Server name of the guardian photo. Clearing sets it to null so that getEventInformation
         * can emit delguardianphoto.
         */
        String guardianphoto;
        /**
         * Server name of the reply signature. It is shown by resetReplySign, and a non-empty value
         * hides the cancel checkbox for unit managers.
         */
        String guardiansignature;
        GregorianCalendar pickuptime;//	接送的时间
        String guardianrelation;	//用以保存填写接送委托书时的关系。该数据仅用于显示。
        int isdelegated;	//确认（认证）的勾选框。使用整数来保存。
                            //非0：已勾选，已认证，0：未勾选或未认证

        String signaturephoto;//委托人签名使用的图片
        /**
         * Server name of the extra pickup photo taken with the reply signature. Setting it to null
         * makes getEventInformation emit delpickupphoto.
         */
        String pickupphoto;

        //四个后续才可能添加的数据的本地用文件Uri（这里直接保存字符串形式）
        String guardianPhotoLocalPath;
        /**
         * The local URI strings come either from the attachments object of mEventInfo or from
         * picker and signature results. getEventInformation writes back each one that is not
         * empty, under the same key as its server field.
         */
        String guardianSignatureLocalPath;
        String signaturePhotoLocalPath;	//委托人签名使用的图片
        String pickupPhotoLocalPath;

        //Confirmer部分数据
        static class Confirmer {
            int userid;	//回复签名者的用户id。启动完成回复后更新这个数据。
            String name;	//回复签名者的名字。启动完成回复后更新这个数据。
        }
        /**
         * Null means nobody has replied yet. resetConfirmInfo, resetReplySign and resetCanceled
         * all branch on this. onClickSendReply sets the confirmer on the event it sends, and the
         * field itself is rebuilt by initialize from the accepted event.
         */
        Confirmer confirmer;	//这个对象的相关数据，启动完成回复后更新。
        //Canceled部分数据
        static class Canceled {
            int userid;
            String name;
            GregorianCalendar time;
        }
        /**
         * When this is non-null, resetCanceled shows the cancel checkbox as checked and disabled,
         * and hides the detail views. It is filled only by initialize from the event's canceled
         * object and is never written out by getEventInformation.
         */
        Canceled canceled;	//撤回操作的相关数据
    }

    /**
     * Generated once per fragment instance and not put into the saved state, so a recreated
     * fragment gets a new value. The guardian-care add path in onClickSave attaches it to every
     * add submission from this instance.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Null between resetEventInfo or a submit result and the initialize call that follows it. Any
     * code that reads it needs initialize to have run first.
     */
    PickupKidData mPickupKidData;

    /**
     * True for a new event (set at the end of onViewCreated) or after Edit is tapped. Together
     * with mEventEditable, it decides whether tapping the signature area opens the signature pad
     * or the image viewer, and whether the guardian photo preview gets a deletedPhotos list.
     */
    boolean isEditStatus = false;

    NumberTimePicker mNumberTimePicker;
    LinearLayout mLayerPersonDetail;
    EditText mEditText;
    TextView mDoubleTapTip;
    View mListItemPerson;
    ImageButton mBtnAddPhoto;
    WebImageView mViewGuardianPhoto;
    TextView mTxtPickupGuardian;
    CheckBox mChkDeclare;
    CheckBox mChkCanceled;
    TextView mTxtDeclare;//委托宣言

    //添加以下显示内容
    TextView mTxtConfirmTip;
    LinearLayout mSignBackgroundLayout;
    TextView mSignTip;
    LinearLayout mSignLayout;
    WebImageView mSignPhoto;
    LinearLayout mConfirmLayer;
    LinearLayout mConfirmReplayedLayer;
    TextView mReplayedTip;

    TextView mBtnReplySign;
    LinearLayout mReplySignLayer;
    WebImageView mReplySignPhoto;

    //补拍接送照片的按钮
    ImageButton mBtnSignPickupAddPhoto;
    WebImageView mViewSignPickupPhoto;


    //添加照片功能
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    /**
     * Picker settings shared with CropHelper: one image, no cropping. Its uri is saved and
     * restored across recreation by onSaveInstanceState and onCreate.
     */
    private CropParams mCropParams;

    /**
     * Kept in getArguments rather than in a field, so it stays with the fragment's arguments;
     * getArguments must therefore be non-null. getInt returns 0 when nothing was stored, which is
     * ADD_PHOTO_TYPE_NORMAL, so the guardian photo is the default target.
     */
    private static final String ARG_KEY_ADD_PHOTO_TYPE = "add_photo_type";
    private static final int ADD_PHOTO_TYPE_NORMAL = 0;
    private static final int ADD_PHOTO_TYPE_SIGNATURE = 1;

    //是否是回复签名发送的本次event的保存
    private boolean mIsSaveFromReplySign;

    /**
     * Sets up mCropParams before any view exists, because the photo listeners and onDestroy read
     * it. The uri restored here is the one that onSaveInstanceState stored for a capture in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = false;
        mCropParams.multipleLimited = 1;

        mNow = new GregorianCalendar();
        if (savedInstanceState != null) {
            Uri uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mCropParams.uri = uri;
        }
    }

    /**
     * Only a non-null uri is stored, so onCreate reads null back when no capture was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (mCropParams.uri != null) {
            state.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    /**
     * Inflates without attaching to the container. Every view lookup happens later, in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_pickup_kid, null);

        return view;
    }
    /**
     * Keeps the pickup time from going earlier than the current minute. For example, at 10:15:42
     * mNow becomes 10:15:00. A pick of 10:10 compares greater than zero, so the picker is pushed
     * back to 10:15 and mNow is stored. A pick of 10:30 is stored as it is.
     */
    private void  modifyDateTime(GregorianCalendar pickuptime) {
        mNow = new GregorianCalendar();
        mNow.set(Calendar.SECOND, 0);
        mNow.set(Calendar.MILLISECOND, 0);
        // compareTo is greater than zero only when the picked time is earlier than mNow. An equal
        // time falls to the else branch and is stored unchanged.
        if (mNow.compareTo(pickuptime) > 0) {
            mNumberTimePicker.setCalendar(mNow);
            mPickupKidData.pickuptime = mNow;
        } else {
            mPickupKidData.pickuptime = pickuptime;
        }
    }

    /**
     * Created in onCreate and replaced with a new instance on every modifyDateTime call. When a
     * past time is clamped, that instance becomes the stored pickup time.
     */
    GregorianCalendar mNow;
    /**
     * The order of steps matters. The Send button starts disabled, every view is looked up and
     * given its listeners, and initialize runs only once all fields it touches exist. The
     * listeners for the signature area and reply signature are attached after initialize, and the
     * edit-mode setup for an existing event runs last.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Send stays disabled until updateSaveStatus or a reply, cancel or edit action enables it.
        super.setRightTextButton(R.string.send, new View.OnClickListener() {
            public void onClick(View view) {
                onClickSave();
            }
        });
        super.enableRightTextButton(false);

        mNumberTimePicker = view.findViewById(R.id.numberTimePicker);
        // Every user change passes through modifyDateTime. updateNumberTimePickerTime removes this
        // listener while it sets a time in code.
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal) {
                modifyDateTime(newVal);
            }
        });
        mLayerPersonDetail = view.findViewById(R.id.layout_person_detail);

        mEditText = view.findViewById(R.id.detail);
        // Writes content on every change, including the setText in initialize, which stores the
        // same text back.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                mPickupKidData.content = arg0.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void afterTextChanged(Editable arg0) {}
        });
        mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
        TextUtility.applyTextSizeSetting(mEditText);

        mDoubleTapTip = view.findViewById(R.id.doubleTapTip);

        mListItemPerson = view.findViewById(R.id.layout_person);
        // Opens ChooseGuardian with the current relationship string preselected. On confirm it
        // stores the raw string, which getEventInformation sends, and shows the text from
        // BabyUtility.getGuardianRelation. Cancel changes nothing.
        mListItemPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                final ChooseGuardian chooseGuardian = ChooseGuardian.newInstance(mPickupKidData.pickupguardian, new ChooseGuardian.OnChooseGuardianFinishedListener() {
                    @Override
                    public void doNegativeClick() {
                    }

                    @Override
                    public void doPositiveClick(String relationship) {
                        mPickupKidData.pickupguardian = relationship;
                        mTxtPickupGuardian.setText(BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.pickupguardian));
                    }
                });
                chooseGuardian.show(getFragmentManager(), "chooseGuardian");
            }
        });

        mTxtPickupGuardian = view.findViewById(R.id.txt_person);

        mBtnAddPhoto = view.findViewById(R.id.imagebutton_addphoto);
        mViewGuardianPhoto = view.findViewById(R.id.view_photo);
        // The type must be written before choosePhotoMenu, because the picked image reaches
        // onPhotoCropped later and the type is the only thing that routes it.
        mBtnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getArguments().putInt(ARG_KEY_ADD_PHOTO_TYPE, ADD_PHOTO_TYPE_NORMAL);
                choosePhotoMenu();
            }
        });
        // Opens the preview for the guardian photo, preferring the local file. A server photo is
        // previewed only when its cache file exists; otherwise the tap returns without opening
        // anything. Both previews use request 1003, so the type written first decides which slot
        // onActivityResult clears.
        mViewGuardianPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getArguments().putInt(ARG_KEY_ADD_PHOTO_TYPE, ADD_PHOTO_TYPE_NORMAL);
                ArrayList<String> localPhotos = new ArrayList<String>();
                ArrayList<String> urlPhotos = new ArrayList<String>();
                ArrayList<Integer> deletedPhotos = null;
                // deletedPhotos stays null unless the event is editable and in edit mode.
                if (mEventEditable && isEditStatus) {
                    deletedPhotos = new ArrayList<>();
                }

                if (mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty()) {
                    localPhotos.add(mPickupKidData.guardianPhotoLocalPath);
                } else {
                    if (mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto.isEmpty()) {
                        if (mViewGuardianPhoto.getCacheFile(BabyUtility.formatPhotoUrl(mPickupKidData.guardianphoto)) == null) {
                            return;
                        }
                        urlPhotos.add(mPickupKidData.guardianphoto);
                    }
                }

                Intent it = new Intent();
                it.setClass(getActivity(), PreviewPhotoActivity.class);
                Bundle bundle = PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0);
                it.putExtra("args", bundle);
                startActivityForResult(it, 1003);
            }
        });
        // Only acts when mEventEditable is true. Confirming sets both forms to null, and that null
        // server name later makes getEventInformation send delguardianphoto with the name from the
        // original event. Both branches return false, so the long press is reported as not
        // consumed.
        mViewGuardianPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mEventEditable) {
                    return false;
                }
                ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doNegativeClick() {
                    }

                    @Override
                    public void doPositiveClick() {
                        mPickupKidData.guardianPhotoLocalPath = null;
                        mPickupKidData.guardianphoto = null;
                        updateGuardianPhotoView();
                    }
                }).show(getFragmentManager(), "confirmdialog");
                return false;
            }
        });

        // Stores the checkbox as 1 or 0 and rechecks whether Send may be enabled. The listener is
        // attached before initialize, so a setChecked there that changes the state also runs this
        // code.
        mChkDeclare = view.findViewById(R.id.checkBox_declare);
        mChkDeclare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideSoftInput();
                mPickupKidData.isdelegated = isChecked ? 1 : 0;
                updateSaveStatus();
            }
        });

        mTxtDeclare = view.findViewById(R.id.txt_declare);

        mChkCanceled = view.findViewById(R.id.checkBox_canceled);
        // No listener at first; resetCanceled attaches one only for a unit manager viewing an
        // event that is not cancelled.
        mChkCanceled.setOnCheckedChangeListener(null);

        //更改或显示新增的显示内容
        mTxtConfirmTip = view.findViewById(R.id.confirmerTip);
        mSignBackgroundLayout = view.findViewById(R.id.signBackgroundLayout);
        mSignTip = view.findViewById(R.id.signTip);
        mSignLayout = view.findViewById(R.id.signLayout);
        mSignPhoto = view.findViewById(R.id.signPhoto);

        mConfirmLayer = view.findViewById(R.id.confirmerLayer);
        mConfirmReplayedLayer = view.findViewById(R.id.confirmerReplyedLayer);
        mReplayedTip = view.findViewById(R.id.replyedTip);
        mBtnReplySign = view.findViewById(R.id.btnReplySign);
        // Outside guardian care, an expired auth shows the community auth dialog and stops.
        // Otherwise it opens the signature pad for a reply signature.
        mBtnReplySign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }
                onClickReplySign();
            }
        });
        mReplySignLayer = view.findViewById(R.id.replySignLayer);
        mReplySignPhoto = view.findViewById(R.id.replySignPhoto);

        //添加补拍接送照片
        mBtnSignPickupAddPhoto = view.findViewById(R.id.sign_pickup_addphoto);
        // Same as the guardian photo button, but tags the result for the pickup photo slot, which
        // onPhotoCropped sends to onSignPhotoChanged.
        mBtnSignPickupAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getArguments().putInt(ARG_KEY_ADD_PHOTO_TYPE, ADD_PHOTO_TYPE_SIGNATURE);
                choosePhotoMenu();
            }
        });
        mViewSignPickupPhoto = view.findViewById(R.id.view_sign_pickup_photo);
        mViewSignPickupPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getArguments().putInt(ARG_KEY_ADD_PHOTO_TYPE, ADD_PHOTO_TYPE_SIGNATURE);
                ArrayList<String> localPhotos = new ArrayList<String>();
                ArrayList<String> urlPhotos = new ArrayList<String>();
                ArrayList<Integer> deletedPhotos = null;
                // Deletion from the pickup photo preview is offered only while a reply signature
                // is waiting to be sent.
                if (mIsSaveFromReplySign) {
                    deletedPhotos = new ArrayList<>();
                }

                if (mPickupKidData.pickupPhotoLocalPath != null && !mPickupKidData.pickupPhotoLocalPath.isEmpty()) {
                    localPhotos.add(mPickupKidData.pickupPhotoLocalPath);
                } else {
                    if (mPickupKidData.pickupphoto != null && !mPickupKidData.pickupphoto.isEmpty()) {
                        if (mViewSignPickupPhoto.getCacheFile(BabyUtility.formatPhotoUrl(mPickupKidData.pickupphoto)) == null) {
                            return;
                        }
                        urlPhotos.add(mPickupKidData.pickupphoto);
                    }
                }

                Intent it = new Intent();
                it.setClass(getActivity(), PreviewPhotoActivity.class);
                Bundle bundle = PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0);
                it.putExtra("args", bundle);
                startActivityForResult(it, 1003);
            }
        });
        mViewSignPickupPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long-press delete is allowed only while a reply signature is waiting,
                // mirroring the preview rule above. Confirming clears both forms of the pickup
                // photo.
                if (!mIsSaveFromReplySign) {
                    return false;
                }
                ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doNegativeClick() {
                    }

                    @Override
                    public void doPositiveClick() {
                        mPickupKidData.pickupPhotoLocalPath = null;
                        mPickupKidData.pickupphoto = null;
                        updateSignPickupPhotoView();
                    }
                }).show(getFragmentManager(), "confirmdialog");
                return false;
            }
        });

        TextView btnSend = view.findViewById(R.id.btnSend);
        // Wrapped in ViewOneClickHelper. onClickSendReply calls helper.setEnable(true) on each
        // early return and on failure, but not after error 0 or 1070.
        btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
            @Override
            public void onClick(View v) {
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }
                onClickSendReply(this);
            }
        }.getOneClickListener());

        // Must run after every view field above is assigned, because it writes text, visibility
        // and clickability on them.
        initialize();

        // While editing, opens the signature pad; the result comes back through onSigned.
        // Otherwise, once a server signature has loaded, it opens the full-screen viewer unless
        // one is already showing, passing the view's bounds in frame-layout coordinates.
        mSignBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventEditable && isEditStatus) {
                    SignatureActivity.startForResult(PickupKidFragment.this, null,!BaseApplication.sharedApplication().isApplicationGuardianCare());
                } else {
                    if (!TextUtils.isEmpty(mPickupKidData.signaturephoto) && mSignPhoto.isLoadingCompleted()) {
                        if (!ChatMessageImageViewer.isShowing()) {
                            Drawable drawable = mSignPhoto.getDrawable().mutate();
                            String photoUrl = BabyUtility.formatPhotoUrl(mPickupKidData.signaturephoto);
                            File cacheFile = mSignPhoto.getCacheFile(photoUrl);
                            // When a non-empty cache file exists, the image is decoded again
                            // synchronously from it and the viewer gets that drawable instead of
                            // the one already shown.
                            if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                                mSignPhoto.setImageBitmap(mSignPhoto.getImageLoader().loadImageSync(photoUrl));
                                drawable = mSignPhoto.getDrawable().mutate();
                            }
                            FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
                            float[] topLeft = {0, 0};

                            ChatMessageImageViewer.descendantLocationToLocal(mSignPhoto, frameLayout, topLeft);
                            RectF rectF = new RectF(topLeft[0], topLeft[1], topLeft[0] + mSignPhoto.getWidth(), topLeft[1] + mSignPhoto.getHeight());
                            ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rectF);
                        }
                    }
                }
            }
        });

        // Opens the same viewer for the reply signature. It works in any edit state, but only for
        // a server signature that has finished loading; a local reply signature does nothing here.
        mReplySignLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(mPickupKidData.guardiansignature) && mReplySignPhoto.isLoadingCompleted()) {
                    if (!ChatMessageImageViewer.isShowing()) {
                        Drawable drawable = mReplySignPhoto.getDrawable().mutate();
                        String photoUrl = BabyUtility.formatPhotoUrl(mPickupKidData.guardiansignature);
                        File cacheFile = mReplySignPhoto.getCacheFile(photoUrl);
                        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                            mReplySignPhoto.setImageBitmap(mReplySignPhoto.getImageLoader().loadImageSync(photoUrl));
                            drawable = mReplySignPhoto.getDrawable().mutate();
                        }
                        FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
                        float[] topLeft = {0, 0};

                        ChatMessageImageViewer.descendantLocationToLocal(mReplySignPhoto, frameLayout, topLeft);
                        RectF rectF = new RectF(topLeft[0], topLeft[1], topLeft[0] + mReplySignPhoto.getWidth(), topLeft[1] + mReplySignPhoto.getHeight());
                        ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rectF);
                    }
                }
            }
        });

        // An existing event opens read-only. Edit switches to edit mode and turns the button into
        // Send bound to onClickSave, and updateSaveStatus sets the starting enabled state. A new
        // event is in edit mode at once.
        if (mEventInfo != null) {//表示编辑状态
            changeEditState(false);
            setRightTextButton(R.string.edit, new View.OnClickListener() {
                public void onClick(View view) {
                    changeEditState(true);
                    setRightTextButton(R.string.send, new View.OnClickListener() {
                        public void onClick(View view) {
                            onClickSave();
                        }
                    });
                }
            });
            updateSaveStatus();
        } else {
            isEditStatus = true;
        }
    }

    /**
     * Send is enabled only when the event is editable, the declaration is checked, and an owner
     * signature exists in local or server form. For example, editable with isdelegated 1 but
     * signaturephoto "" and no local path gives false.
     */
    private void updateSaveStatus() {

        boolean saveEnable = mEventEditable && mPickupKidData.isdelegated != 0 && (
                (mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty()) ||
                        (mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto.isEmpty())
        );
        super.enableRightTextButton(saveEnable);
    }

    /**
     * Removes the listener while the time is set in code, so that the set cannot reach
     * modifyDateTime. That method would replace an existing event's past pickup time with the
     * current minute. The listener is put back afterwards.
     */
    private void updateNumberTimePickerTime(GregorianCalendar pickuptime) {
        NumberTimePicker.OnValueChangeListener _listener = mNumberTimePicker.getOnValueChangeListener();
        mNumberTimePicker.setOnValueChangeListener(null);
        mNumberTimePicker.setCalendar(pickuptime);
        mNumberTimePicker.setOnValueChangeListener(_listener);
    }


    /**
     * Turns the time, person, guardian photo and declaration inputs on or off. The signature area
     * and the pickup photo controls are left alone. Enabling also places the cursor at the end of
     * the text and shows the keyboard.
     */
    public void changeEditState(boolean enable) {
        EditText editText = mEditText;
        isEditStatus = enable;
        mNumberTimePicker.setEnabled(isEditStatus);
        mListItemPerson.setEnabled(isEditStatus);
        mBtnAddPhoto.setEnabled(isEditStatus);
        mChkDeclare.setEnabled(isEditStatus);

        if (enable) {
            applyEditTextFromReadOnlyToEditable(editText, new BaseKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT;
                }
            });
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
            showSoftInput(editText);
        } else {
            applyEditTextReadOnly(editText, mBabyId);
        }
    }

	@Override
	public void onDestroyView() {
        // Dismisses a photo menu that may still be showing, with state loss allowed, and hides the
        // image viewer before the views go away.
        closeMenu();

        ChatMessageImageViewer.hideImageViewer(false);

        super.onDestroyView();
	}

    @Override
    public void onDestroy() {
        // Deletes the cached file that CropHelper keeps for the pending crop uri when the fragment
        // is destroyed.
        if (getCropParams() != null) {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
        super.onDestroy();
    }

    /**
     * Adopts the event the server accepted and rebuilds everything from it. mPickupKidData must be
     * set to null first, because initialize only builds new data when the field is null.
     */
    private void resetEventInfo(EventInformation value) {
        mEventInfo = value;
        mPickupKidData = null;
        initialize();
    }

    /**
     * Builds PickupKidData only when none exists, so repeated calls just refresh the views. For an
     * existing event, every field is read from mEventInfo._event and mEventInfo._attachments. For
     * a new event, defaults are used, and server photo names start as "" rather than null, so no
     * del keys are produced.
     */
    private void initialize() {
        if (mPickupKidData == null) {
            mPickupKidData = new PickupKidData();
            if (mEventInfo != null) {
                // When pickuptime is missing or cannot be parsed, a clone of the event time is
                // used, so later time edits do not change mEventInfo._time.
                mPickupKidData.pickuptime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEventInfo._event, "pickuptime"));
                if (mPickupKidData.pickuptime == null) {
                    mPickupKidData.pickuptime = (GregorianCalendar) mEventInfo._time.clone();
                }
                mPickupKidData.pickupguardian = Network.parseStringValue(mEventInfo._event, "pickupguardian", "");
                mPickupKidData.content = Network.parseStringValue(mEventInfo._event, "content", "");
                mPickupKidData.guardianphoto = Network.parseStringValue(mEventInfo._event, "guardianphoto", "");
                mPickupKidData.guardiansignature = Network.parseStringValue(mEventInfo._event, "guardiansignature", "");

                mPickupKidData.guardianrelation = Network.parseStringValue(mEventInfo._event, "guardianrelation", "");
                mPickupKidData.isdelegated = Network.parseIntValue(mEventInfo._event, "isdelegated", 0);
                mPickupKidData.signaturephoto = Network.parseStringValue(mEventInfo._event, "signaturephoto", "");
                mPickupKidData.pickupphoto = Network.parseStringValue(mEventInfo._event, "pickupphoto", "");

                // Reads back the local URI strings that getEventInformation stored in attachments.
                // Without attachments, all four local paths are null.
                if (mEventInfo._attachments != null) {
                    mPickupKidData.guardianPhotoLocalPath = Network.parseStringValue(mEventInfo._attachments, "guardianphoto", null);
                    mPickupKidData.guardianSignatureLocalPath = Network.parseStringValue(mEventInfo._attachments, "guardiansignature", null);
                    mPickupKidData.signaturePhotoLocalPath = Network.parseStringValue(mEventInfo._attachments, "signaturephoto", null);
                    mPickupKidData.pickupPhotoLocalPath = Network.parseStringValue(mEventInfo._attachments, "pickupphoto", null);
                } else {
                    mPickupKidData.guardianPhotoLocalPath = null;
                    mPickupKidData.guardianSignatureLocalPath = null;
                    mPickupKidData.signaturePhotoLocalPath = null;
                    mPickupKidData.pickupPhotoLocalPath = null;
                }

                // confirmer and canceled are created only when their objects are present. When
                // either is absent, the field stays null, which the reset methods read as not
                // replied or not cancelled.
                JSONObject confirmer_obj = mEventInfo._event.optJSONObject("confirmer");
                if (confirmer_obj != null) {
                    mPickupKidData.confirmer = new PickupKidData.Confirmer();
                    mPickupKidData.confirmer.userid = Network.parseIntegerValue(confirmer_obj, "id", 0);
                    mPickupKidData.confirmer.name = Network.parseStringValue(confirmer_obj, "name", "");
                }
                JSONObject canceled_obj = mEventInfo._event.optJSONObject("canceled");
                if (canceled_obj != null) {
                    mPickupKidData.canceled = new PickupKidData.Canceled();
                    mPickupKidData.canceled.userid = Network.parseIntegerValue(canceled_obj, "id", 0);
                    mPickupKidData.canceled.name = Network.parseStringValue(canceled_obj, "name", "");
                    mPickupKidData.canceled.time = BabyEvent.parseDateTimeValue(canceled_obj.optJSONObject("time"));
                }
            } else {
                // For a new event, the time comes from mEventDate and is then raised to at least
                // the value built from the current time (below). The relationship starts as the
                // first entry of ChooseGuardian.RelationShipNames.
                mPickupKidData.pickuptime = generateCalendarByEventDate(mEventDate);
                mPickupKidData.pickupguardian = ChooseGuardian.RelationShipNames[0];
                mPickupKidData.content = "";
                mPickupKidData.guardianphoto = "";
                mPickupKidData.guardiansignature = "";

                mPickupKidData.guardianrelation = null;
                // The relation shown in the declaration comes from the child's BabyInformation,
                // through getRelation in guardian care and through _relation otherwise. It stays
                // null when the child is not found.
                BabyInformation babyInformation = BabyList.getInstance().getBabyById(mBabyId);
                if (babyInformation != null) {
                    if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        mPickupKidData.guardianrelation = babyInformation.getRelation();
                    } else {
                        mPickupKidData.guardianrelation = babyInformation._relation;
                    }
                }
                mPickupKidData.isdelegated = 0;

                mPickupKidData.signaturephoto = "";
                mPickupKidData.pickupphoto = "";

                mPickupKidData.guardianPhotoLocalPath = null;
                mPickupKidData.guardianSignatureLocalPath = null;
                mPickupKidData.signaturePhotoLocalPath = null;
                mPickupKidData.pickupPhotoLocalPath = null;

                // The confirmer tip is hidden only for a new event. For an existing event its
                // visibility is left as the layout sets it.
                mTxtConfirmTip.setVisibility(View.GONE);

                GregorianCalendar now = generateCalendarByEventDate(new GregorianCalendar());
                // A new event never starts in the past. For example, if mEventDate is yesterday,
                // the pickup time is replaced by the value built from now.
                if (mPickupKidData.pickuptime.compareTo(now) < 0) {
                    mPickupKidData.pickuptime = now;
                }
            }
        }

        // The views are refreshed only after the data is complete. The setText below also triggers
        // the TextWatcher, which writes the same content back.
        updateGuardianPhotoView();

        //更新图片印章
        updateSignPhotoView();

        //更新補拍接送照片
        updateSignPickupPhotoView();

        updateNumberTimePickerTime(mPickupKidData.pickuptime);
        mEditText.setText(mPickupKidData.content);
        mTxtPickupGuardian.setText(BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.pickupguardian));

        String babyNameNotNull = getBabyNameNotNull();

        // Guardian care shows a checkbox for the user's own event and a third-person text for
        // someone else's event, then syncs the checkbox with isdelegated. The other app shows the
        // teacher-facing text only when the event is delegated. Nothing here changes when the
        // child's name is empty.
        if (!TextUtils.isEmpty(babyNameNotNull)) {
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                if (BabyEvent.isEventSelf(mEventInfo)) {
                    mTxtDeclare.setVisibility(View.GONE);
                    mChkDeclare.setVisibility(View.VISIBLE);
                    mChkDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare), babyNameNotNull));
                } else {
                    mTxtDeclare.setVisibility(View.VISIBLE);
                    mChkDeclare.setVisibility(View.GONE);
                    mTxtDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare_thirdperson), babyNameNotNull, BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.guardianrelation), babyNameNotNull));
                }
                mChkDeclare.setChecked(mPickupKidData.isdelegated != 0);
            } else {
                mChkDeclare.setVisibility(View.GONE);
                if (mPickupKidData.isdelegated != 0) {
                    mTxtDeclare.setVisibility(View.VISIBLE);
                    mTxtDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare_teacher), babyNameNotNull, BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.guardianrelation), babyNameNotNull));
                } else {
                    mTxtDeclare.setVisibility(View.GONE);
                }
            }
        }

        // The order matters. resetCanceled runs last, so on a cancelled event its INVISIBLE and
        // GONE settings override the reply views that resetReplySign just set.
        resetConfirmInfo();
        resetReplySign();
        resetCanceled();

        // A read-only event disables Send through updateSaveStatus and locks every input,
        // including the signature area. Only an editable event hides the double-tap tip.
        if (!mEventEditable) {
            updateSaveStatus();
            mNumberTimePicker.setEnabled(false);
            applyEditTextReadOnly(mEditText, mBabyId);
            mListItemPerson.setClickable(false);
            mBtnAddPhoto.setClickable(false);
            mChkDeclare.setClickable(false);

            //签名区域也不可点击
            mSignBackgroundLayout.setClickable(false);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    /**
     * No confirm layer for a new event. The replied layer with the confirmer's name appears once
     * someone has replied. In guardian care, an event nobody has replied to shows the replied
     * layer with a no-reply message. Otherwise the confirm layer with its reply controls is shown.
     */
    private void resetConfirmInfo() {
        if (mEventInfo != null) {
            if (mPickupKidData.confirmer != null) {
                showConfirmLayer(SHOW_CONFIRM_LAYER_TYPE_REPLAYED);
                mReplayedTip.setText(String.format(getString(R.string.event_pickup_kids_replyinfo), mPickupKidData.confirmer.name));
                mReplayedTip.setTextColor(getResources().getColor(R.color.receipt_sent));
            } else {
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    showConfirmLayer(SHOW_CONFIRM_LAYER_TYPE_REPLAYED);
                    mReplayedTip.setText(R.string.event_pickup_kids_noreply_suc);
                    mReplayedTip.setTextColor(getResources().getColor(R.color.receipt_not_send));
                } else {
                    showConfirmLayer(SHOW_CONFIRM_LAYER_TYPE_CONFIRM);
                }
            }
        } else {
            showConfirmLayer(SHOW_CONFIRM_LAYER_TYPE_NONE);
        }
    }

    private void resetReplySign() {
        if (mEventInfo != null) {
            // In guardian care the reply button is never shown. The reply signature and the server
            // pickup photo appear only when their server names are present, and the pickup add
            // button stays hidden.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                mBtnReplySign.setVisibility(View.GONE);
                if (TextUtils.isEmpty(mPickupKidData.guardiansignature)) {
                    mReplySignLayer.setVisibility(View.GONE);
                } else {
                    mReplySignLayer.setVisibility(View.VISIBLE);
                    BabyUtility.displayPhotoImage(mPickupKidData.guardiansignature, mReplySignPhoto);

                    if (!TextUtils.isEmpty(mPickupKidData.pickupphoto)) {
                        mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                        mViewSignPickupPhoto.setVisibility(View.VISIBLE);
                        BabyUtility.displayPhotoImage(mPickupKidData.pickupphoto, mViewSignPickupPhoto);
                    } else {
                        mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                        mViewSignPickupPhoto.setVisibility(View.GONE);
                    }

                }
            } else {

                // In the other app, a server signature is shown read-only. A local, unsent
                // signature keeps the reply button and shows the file. With no signature, only the
                // reply button shows. The pickup add button appears only when
                // canShowSignPickupAddPhoto allows it and no local pickup photo exists. Without a
                // confirmer, all reply views are hidden.
                if (mPickupKidData.confirmer != null) {
                    if (!TextUtils.isEmpty(mPickupKidData.guardiansignature)) {
                        mBtnReplySign.setVisibility(View.GONE);
                        mReplySignLayer.setVisibility(View.VISIBLE);
                        BabyUtility.displayPhotoImage(mPickupKidData.guardiansignature, mReplySignPhoto);

                        if (!TextUtils.isEmpty(mPickupKidData.pickupphoto)) {
                            mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                            mViewSignPickupPhoto.setVisibility(View.VISIBLE);
                            BabyUtility.displayPhotoImage(mPickupKidData.pickupphoto, mViewSignPickupPhoto);
                        } else {
                            mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                            mViewSignPickupPhoto.setVisibility(View.GONE);
                        }

                    } else if (!TextUtils.isEmpty(mPickupKidData.guardianSignatureLocalPath)){
                        mBtnReplySign.setVisibility(View.VISIBLE);
                        mReplySignLayer.setVisibility(View.VISIBLE);
                        BabyUtility.displayPhotoFile(mPickupKidData.guardianSignatureLocalPath, mReplySignPhoto);

                        if (!TextUtils.isEmpty(mPickupKidData.pickupPhotoLocalPath)) {
                            mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                            mViewSignPickupPhoto.setVisibility(View.VISIBLE);
                            BabyUtility.displayPhotoFile(mPickupKidData.pickupPhotoLocalPath, mViewSignPickupPhoto);
                        } else {
                            mBtnSignPickupAddPhoto.setVisibility(canShowSignPickupAddPhoto() ? View.VISIBLE : View.GONE);
                            mViewSignPickupPhoto.setVisibility(View.GONE);
                        }
                    } else {
                        mBtnReplySign.setVisibility(View.VISIBLE);
                        mReplySignLayer.setVisibility(View.GONE);

                        mBtnSignPickupAddPhoto.setVisibility(canShowSignPickupAddPhoto() ? View.VISIBLE : View.GONE);
                        mViewSignPickupPhoto.setVisibility(View.GONE);
                    }
                } else {
                    mBtnReplySign.setVisibility(View.GONE);
                    mReplySignLayer.setVisibility(View.GONE);
                }

            }

        } else {
            mReplySignLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks ToddlerCareService whether the current user is a unit manager; resetCanceled uses this
     * to decide who may cancel.
     */
    protected boolean isUnitManager() {
        return AppRouter.get().service(ToddlerCareService.class).isUnitManager();
    }

    /**
     * Runs only for an existing event. Apart from the unit-manager branch that is not cancelled,
     * the cancel checkbox is display-only. Hidden views use INVISIBLE, so their space in the
     * layout is kept.
     */
    private void resetCanceled() {
        if (mEventInfo != null) {
            boolean hasCanceled = mPickupKidData.canceled != null;

            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                mChkCanceled.setChecked(hasCanceled);
                mChkCanceled.setEnabled(false);
                mChkCanceled.setVisibility(hasCanceled ? View.VISIBLE : View.INVISIBLE);
                mChkDeclare.setVisibility(hasCanceled ? View.INVISIBLE : View.VISIBLE);//注意，此处为已有canceled数据时，设置其他的view的invisible，但不是gone
                if (hasCanceled) {
                    mLayerPersonDetail.setVisibility(View.INVISIBLE);
                    mTxtDeclare.setVisibility(View.INVISIBLE);
                    mBtnReplySign.setVisibility(View.INVISIBLE);
                    mReplySignLayer.setVisibility(View.GONE);
                }
            } else {
                if (isUnitManager()) {
                    if (hasCanceled) {
                        mChkCanceled.setChecked(true);
                        mChkCanceled.setEnabled(false);
                        mChkCanceled.setVisibility(View.VISIBLE);
                        mLayerPersonDetail.setVisibility(View.INVISIBLE);
                        mTxtDeclare.setVisibility(View.INVISIBLE);
                        mBtnReplySign.setVisibility(View.INVISIBLE);
                        mReplySignLayer.setVisibility(View.GONE);
                    } else {
                        mChkCanceled.setChecked(false);
                        mChkCanceled.setEnabled(true);
                        // A unit manager can cancel only after a reply and before any reply
                        // signature. For example, a confirmer with an empty guardiansignature
                        // shows the checkbox, while a confirmer with a signature hides it.
                        boolean isReplied = mPickupKidData.confirmer != null;
                        if (isReplied) {//已回复但尚未签名时才显示取消
                            if (!TextUtils.isEmpty(mPickupKidData.guardiansignature)) {
                                isReplied = false;
                            }
                        }
                        mChkCanceled.setVisibility(isReplied ? View.VISIBLE : View.INVISIBLE);
                        // Checking hides the details and enables Send, so that onClickSave asks
                        // for confirmation and then calls onClickSendCanceled. Unchecking restores
                        // the views and wipes the reply signature and the pickup photo in both
                        // forms, which makes getEventInformation emit delpickupphoto. It also
                        // disables Send.
                        mChkCanceled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                hideSoftInput();
                                if (isChecked) {
                                    mLayerPersonDetail.setVisibility(View.INVISIBLE);
                                    mTxtDeclare.setVisibility(View.INVISIBLE);
                                    mBtnReplySign.setVisibility(View.INVISIBLE);
                                    mReplySignLayer.setVisibility(View.GONE);
                                    enableRightTextButton(true);
                                    setRightTextButton(R.string.send, new View.OnClickListener() {
                                        public void onClick(View view) {
                                            onClickSave();
                                        }
                                    });
                                } else {
                                    mLayerPersonDetail.setVisibility(View.VISIBLE);
                                    mTxtDeclare.setVisibility(View.VISIBLE);
                                    mBtnReplySign.setVisibility(View.VISIBLE);

                                    //完整的清空老师的签名图片
                                    mPickupKidData.guardianSignatureLocalPath = null;
                                    mPickupKidData.guardiansignature = null;
                                    //也清空补拍接送照片
                                    mPickupKidData.pickupPhotoLocalPath = null;
                                    mPickupKidData.pickupphoto = null;
                                    updateSignPickupPhotoView();
                                    //再刷新图片印章等的显示
                                    resetReplySign();

                                    enableRightTextButton(false);
                                }
                            }
                        });
                    }
                } else {
                    mChkCanceled.setChecked(hasCanceled);
                    mChkCanceled.setEnabled(false);
                    mChkCanceled.setVisibility(hasCanceled ? View.VISIBLE : View.INVISIBLE);
                    if (hasCanceled) {
                        mLayerPersonDetail.setVisibility(View.INVISIBLE);
                        mTxtDeclare.setVisibility(View.INVISIBLE);
                        mBtnReplySign.setVisibility(View.INVISIBLE);
                        mReplySignLayer.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * Builds a new event object from PickupKidData on top of the base class's EventInformation.
     * type, event_version, pickuptime and isdelegated are always written; the optional strings are
     * written only when they are not empty. confirmer is copied when present, but canceled is not
     * written here. If a put throws, the exception is printed and the partly built object is still
     * used.
     */
    @Override
    public EventInformation getEventInformation() {
        EventInformation ei = super.getEventInformation();

        JSONObject event = new JSONObject();
        try {
            event.put("type", mEventType.getEvent());
            event.put("event_version", EventVersion.EV_PICKUP_AUTH);
            if (mPickupKidData.pickupguardian != null && !mPickupKidData.pickupguardian.isEmpty()) event.put("pickupguardian", mPickupKidData.pickupguardian);
            if (mPickupKidData.content != null && !mPickupKidData.content.isEmpty()) event.put("content", mPickupKidData.content);
            if (mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto.isEmpty()) event.put("guardianphoto", mPickupKidData.guardianphoto);
            if (mPickupKidData.guardiansignature != null && !mPickupKidData.guardiansignature.isEmpty()) event.put("guardiansignature", mPickupKidData.guardiansignature); //回复签名

            event.put("pickuptime", BabyEvent.createJSONObject(mPickupKidData.pickuptime));
            if (mPickupKidData.guardianrelation != null && !mPickupKidData.guardianrelation.isEmpty()) event.put("guardianrelation", mPickupKidData.guardianrelation);
            event.put("isdelegated", mPickupKidData.isdelegated);
            if (mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto.isEmpty()) event.put("signaturephoto", mPickupKidData.signaturephoto); //所有者的印章
            if (mPickupKidData.pickupphoto != null && !mPickupKidData.pickupphoto.isEmpty()) event.put("pickupphoto", mPickupKidData.pickupphoto);//接送时补拍照片
            if (mPickupKidData.confirmer != null) {
                JSONObject confirmer_obj = new JSONObject();
                confirmer_obj.put("id", mPickupKidData.confirmer.userid);
                confirmer_obj.put("name", mPickupKidData.confirmer.name);
                event.put("confirmer", confirmer_obj);
            }

            // Each non-empty local path is written into ei._attachments under its server key, and
            // the object is created only when first needed. initialize reads these keys back.
            if (mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty()) {
                if (ei._attachments == null)
                    ei._attachments = new JSONObject();

                ei._attachments.put("guardianphoto", mPickupKidData.guardianPhotoLocalPath);
            }
            if (mPickupKidData.guardianSignatureLocalPath != null && !mPickupKidData.guardianSignatureLocalPath.isEmpty()) {
                if (ei._attachments == null)
                    ei._attachments = new JSONObject();

                ei._attachments.put("guardiansignature", mPickupKidData.guardianSignatureLocalPath);
            }
            if (mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty()) {
                if (ei._attachments == null)
                    ei._attachments = new JSONObject();

                ei._attachments.put("signaturephoto", mPickupKidData.signaturePhotoLocalPath);
            }
            if (mPickupKidData.pickupPhotoLocalPath != null && !mPickupKidData.pickupPhotoLocalPath.isEmpty()) {
                if (ei._attachments == null)
                    ei._attachments = new JSONObject();

                ei._attachments.put("pickupphoto", mPickupKidData.pickupPhotoLocalPath);
            }

            // For an existing event, a server name set to exactly null asks the server to delete
            // the old one. For example, with an original guardianphoto "a.jpg" deleted through a
            // long press, the event gets delguardianphoto "a.jpg". guardiansignature has no del
            // key.
            if (mEventInfo != null) {
                if (mPickupKidData.guardianphoto == null) {
                    String old_guardianphoto = Network.parseStringValue(mEventInfo._event, "guardianphoto","");
                    if (!old_guardianphoto.isEmpty())   event.put("delguardianphoto", old_guardianphoto);
                }
                if (mPickupKidData.signaturephoto == null) {
                    String old_signaturephoto = Network.parseStringValue(mEventInfo._event, "signaturephoto","");
                    if (!old_signaturephoto.isEmpty())  event.put("delsignaturephoto", old_signaturephoto);
                }
                if (mPickupKidData.pickupphoto == null) {
                    String old_pickupphoto = Network.parseStringValue(mEventInfo._event, "pickupphoto","");
                    if (!old_pickupphoto.isEmpty())  event.put("delpickupphoto", old_pickupphoto);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ei._event = event;
        // The event time follows the pickup time, so the event is placed at the pickup moment.
        ei._time = mPickupKidData.pickuptime;
        return ei;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the preview clears the tagged photo slot only when both returned lists
        // are empty. Any remaining photo leaves the slot as it is.
        if(requestCode == 1003){
            if(resultCode == Activity.RESULT_OK){
                Bundle args = data.getBundleExtra("args");
                ArrayList<String> localPhotos = args.getStringArrayList("localPhotos");
                ArrayList<String> urlPhotos = args.getStringArrayList("urlPhotos");
                args.getStringArrayList("deletedPhotos");
                if (localPhotos.isEmpty() && urlPhotos.isEmpty()) {
                    int a_type = getArguments().getInt(ARG_KEY_ADD_PHOTO_TYPE);
                    if (a_type == ADD_PHOTO_TYPE_NORMAL) {
                        onAddPhotoClear();
                    } else if (a_type == ADD_PHOTO_TYPE_SIGNATURE) {
                        onSignPhotoClear();
                    }
                }
            }
        } else if(requestCode == 4001) {
            // In guardian care, signature results go to onSigned (the owner's signature);
            // otherwise they go to onReplySigned. Missing data gives a null uri and note, which
            // clears the signature.
            if (resultCode == Activity.RESULT_OK) {
                if(BaseApplication.sharedApplication().isApplicationGuardianCare()){
                    Uri signature = null;
                    String note = null;
                    if (data != null) {
                        Bundle args = data.getBundleExtra("args");
                        signature = args.getParcelable("signature");
                        note = args.getString("note");
                    }
                    onSigned(signature, note);
                }else {
                    Uri signature = null;
                    String note = null;
                    if (data != null) {
                        Bundle args = data.getBundleExtra("args");
                        signature = args.getParcelable("signature");
                        note = args.getString("note");
                    }
                    onReplySigned(signature, note);
                }

            }
        } else {
            // All other requests, including the picker and capture codes 127 and 128, go to the
            // base class and then to CropHelper.handleResult, which brings the chosen image back
            // through this CropHandler.
            super.onActivityResult(requestCode, resultCode, data);
            //这里处理添加照片时的消息送出。并设置到相应的空间。
            CropHelper.handleResult(this, requestCode, resultCode, data);
        }
    }

    //向tag取得photo菜单
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";
    /**
     * Item 0 asks for the capture permission and starts the capture intent. Item 1 asks for the
     * storage permission and picks one image. Only the picker choice depends on the API level:
     * Android 13 (TIRAMISU) and later use the system picker intent, earlier versions use the
     * Matisse picker. isMatisse records which one was used.
     */
    protected void choosePhotoMenu() {
        final DialogFragment chooseMenu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialogInterface, int idx) {
                switch (idx) {
                    case 0:
                        hideSoftInput();
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                Intent captureIntent = CropHelper.buildCaptureIntent(getCropParams());
                                startActivityForResult(captureIntent, 128);
                            }
                        });
                        break;

                    case 1:
                        hideSoftInput();
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  //photo-picker 获取单个图片
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    startActivityForResult(intent, 127);
                                } else {  //matisse 选择图片
                                    getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(PickupKidFragment.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });
                        break;
                }
            }
        });
        chooseMenu.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    //为进行销毁菜单的关闭动作准备的函数。用以销毁tag
    protected void closeMenu() {
        // Looks the menu up by its tag, so a menu shown before recreation can still be found and
        // dismissed.
        DialogFragment close_f = (DialogFragment)getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
        if (close_f != null) {
            close_f.dismissAllowingStateLoss();
        }
    }

    //照片添加部分。这个是photo选定，并返回时的对应动作
    private void onAddPhotoClear() {
        // Sets the server name to null, not "", so that getEventInformation sends delguardianphoto
        // for an existing event.
        mPickupKidData.guardianPhotoLocalPath = null;
        mPickupKidData.guardianphoto = null;
        updateGuardianPhotoView();
    }
    private void onAddPhotoChanged(Uri selectUri) {
        // Only the local path changes. The old server name stays in the event, but the view and
        // the preview now show the local file.
        mPickupKidData.guardianPhotoLocalPath = selectUri.toString();
        updateGuardianPhotoView();
    }

    private void onSignPhotoClear() {
        // Same clearing for the pickup photo, leading to delpickupphoto on save.
        mPickupKidData.pickupPhotoLocalPath = null;
        mPickupKidData.pickupphoto = null;
        updateSignPickupPhotoView();
    }
    private void onSignPhotoChanged(Uri selectUri) {
        mPickupKidData.pickupPhotoLocalPath = selectUri.toString();
        updateSignPickupPhotoView();
    }


    /**
     * Returns the single CropParams built in onCreate, so any change made through it (such as
     * isMatisse) lasts for the fragment's lifetime.
     */
    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // Routes the image by the stored type. Any other value is ignored.
        int a_type = getArguments().getInt(ARG_KEY_ADD_PHOTO_TYPE);
        if (a_type == ADD_PHOTO_TYPE_NORMAL) {
            onAddPhotoChanged(uri);
        } else if (a_type == ADD_PHOTO_TYPE_SIGNATURE) {
            onSignPhotoChanged(uri);
        }
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        // Only the first uri is used. A null or empty array is ignored.
        if (uris != null && uris.length > 0) {
            //对应的处理为进行添加即可
            onPhotoCropped(uris[0]);
        }
    }


    //相关移动后的显示更新
    private void updateGuardianPhotoView() {
        // The local file takes precedence over the server photo, and with neither, the add button
        // shows. On a read-only event the add button gets the disabled image.
        if (mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty()) {
            mBtnAddPhoto.setVisibility(View.GONE);
            mViewGuardianPhoto.setVisibility(View.VISIBLE);
            BabyUtility.displayPhotoFile(mPickupKidData.guardianPhotoLocalPath, mViewGuardianPhoto);
        } else {
            if (mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto.isEmpty()) {
                mBtnAddPhoto.setVisibility(View.GONE);
                mViewGuardianPhoto.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(mPickupKidData.guardianphoto, mViewGuardianPhoto);
            } else {
                mBtnAddPhoto.setVisibility(View.VISIBLE);
                mViewGuardianPhoto.setVisibility(View.GONE);
                if (!mEventEditable) {
                    mBtnAddPhoto.setImageResource(R.drawable.addphoto_disable);
                }
            }
        }
    }

    private void updateSignPhotoView() {
        // A signature in either form shows signLayout and hides the hint. The hint uses INVISIBLE
        // rather than GONE, so the area keeps its size.
        if (mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty()) {
            BabyUtility.displayPhotoFile(mPickupKidData.signaturePhotoLocalPath, mSignPhoto);
            mSignTip.setVisibility(View.INVISIBLE);
            mSignLayout.setVisibility(View.VISIBLE);
        } else {
            if (mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto.isEmpty()) {
                BabyUtility.displayPhotoImage(mPickupKidData.signaturephoto, mSignPhoto);
                mSignTip.setVisibility(View.INVISIBLE);
                mSignLayout.setVisibility(View.VISIBLE);
            } else {
                mSignTip.setVisibility(View.VISIBLE);
                mSignLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean canShowSignPickupAddPhoto() {
        // Only when Network.getInstance().isCN() is true may the pickup photo add button appear.
        return Network.getInstance().isCN();
    }

    //補拍图像的刷新相关
    private void updateSignPickupPhotoView() {
        // Follows the same local-then-server precedence as the guardian photo. The add button also
        // depends on canShowSignPickupAddPhoto and gets the disabled image on a read-only event.
        if (mPickupKidData.pickupPhotoLocalPath != null && !mPickupKidData.pickupPhotoLocalPath.isEmpty()) {
            mBtnSignPickupAddPhoto.setVisibility(View.GONE);
            mViewSignPickupPhoto.setVisibility(View.VISIBLE);
            BabyUtility.displayPhotoFile(mPickupKidData.pickupPhotoLocalPath, mViewSignPickupPhoto);
        } else {
            if (mPickupKidData.pickupphoto != null && !mPickupKidData.pickupphoto.isEmpty()) {
                mBtnSignPickupAddPhoto.setVisibility(View.GONE);
                mViewSignPickupPhoto.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(mPickupKidData.pickupphoto, mViewSignPickupPhoto);
            } else {
                mBtnSignPickupAddPhoto.setVisibility(canShowSignPickupAddPhoto() ? View.VISIBLE : View.GONE);
                mViewSignPickupPhoto.setVisibility(View.GONE);
                if (!mEventEditable) {
                    mBtnSignPickupAddPhoto.setImageResource(R.drawable.addphoto_disable);
                }
            }
        }
    }

    @Override
    public void onSigned(Uri saved, String note) {
        // Both forms are cleared first, so that a null result removes the signature entirely. This
        // makes getEventInformation emit delsignaturephoto for an existing event and makes
        // updateSaveStatus disable Send.
        mPickupKidData.signaturePhotoLocalPath = null;
        mPickupKidData.signaturephoto = null;
        if (saved != null) {
            mPickupKidData.signaturePhotoLocalPath = saved.toString();
        }

        updateSignPhotoView();

        updateSaveStatus();

    }

    /**
     * Values for showConfirmLayer. Any other value leaves both layers as they are.
     */
    private final static int SHOW_CONFIRM_LAYER_TYPE_NONE = 0;
    private final static int SHOW_CONFIRM_LAYER_TYPE_CONFIRM = 1;
    private final static int SHOW_CONFIRM_LAYER_TYPE_REPLAYED = 2;
    private void showConfirmLayer(int type) {
        switch (type) {
            case SHOW_CONFIRM_LAYER_TYPE_NONE:
                mConfirmLayer.setVisibility(View.GONE);
                mConfirmReplayedLayer.setVisibility(View.GONE);
                break;
            case SHOW_CONFIRM_LAYER_TYPE_CONFIRM:
                mConfirmLayer.setVisibility(View.VISIBLE);
                mConfirmReplayedLayer.setVisibility(View.GONE);
                break;
            case SHOW_CONFIRM_LAYER_TYPE_REPLAYED:
                mConfirmLayer.setVisibility(View.GONE);
                mConfirmReplayedLayer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
    private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
    /**
     * Adds a confirmer made from the current user's id and nickname (the user name when the
     * nickname is empty), then submits the event as an edit. Error 0 or 1070 rebuilds the screen
     * from the sent event, and 1070 also shows an alert. Any other error removes confirmer from
     * mEventInfo._event, re-enables the button and shows a message chosen by the error code.
     */
    private void onClickSendReply(final ViewOneClickHelper helper) {

        if (!Network.getInstance().isLoginOK()) {
            helper.setEnable(true);
            return;
        }

        final EventInformation _new_event = getEventInformation();
        if (_new_event == null) {
            helper.setEnable(true);
            return; //基本不可能
        }

        String nickName = Network.getInstance().getNickName();
        String userName = Network.getInstance().getUserName();
        if (TextUtils.isEmpty(nickName)) {
            nickName = userName;
        }

        try {
            JSONObject send_confirmer = new JSONObject();
            send_confirmer.put("id", Network.getInstance().getUserId());
            send_confirmer.put("name", nickName);
            _new_event._event.put("confirmer", send_confirmer);
        } catch (JSONException e) {
            e.printStackTrace();
            helper.setEnable(true);
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);

        Network.OnOpResult cb = new Network.OnOpResult() {
            @Override
            public void onOpResult(long opId, String opMessage, JSONObject result, final int error) {
                final EventInformation ei = _new_event;
                // The UI work is wrapped in runOnResume rather than run directly in the network
                // callback.
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                        if (error == 0 || error == 1070) {
                            resetEventInfo(ei);
                            if (error == 1070) {
                                showAlert(R.string.event_pickup_kids_needreplyfail, TAG_SEND_REPLY_FAIL);
                            }
                        } else { //失败的情况时
                            //这里，并不清理一些已经替换的数据。只是删除confirmer数据
                            try {
                                // org.json's put with a null value removes the key.
                                mEventInfo._event.put("confirmer", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            helper.setEnable(true);

                            int fail_msg = R.string.event_need_reply_fail;
                            switch (error) {
                                // A logged-out error returns before showAlert, so it shows no
                                // message.
                                case Network.ERROR_LOGGED_OUT: //999时不弹出提示
                                    return;
                                case 1071:
                                    fail_msg = R.string.event_medicine_authorization_toddler_reply_deleted;
                                    break;
                                case Network.RC_AUTHENTICATION:
                                    fail_msg = R.string.event_modify_1075;
                                    break;
                            }
                            showAlert(fail_msg, TAG_SEND_REPLY_FAIL);
                        }
                    }

                });

            }
        };

        BabyEvent.sInstance.submitEditEvent(mBabyId, _new_event, cb);
    }

    /**
     * Same flow as onClickSendReply, but it writes a canceled object and disables Send while the
     * request runs. Success rebuilds from the sent event, so resetCanceled then shows the
     * cancelled state. Failure removes canceled and re-enables Send.
     */
    private void onClickSendCanceled() {

        if (!Network.getInstance().isLoginOK()) {
            return;
        }

        final EventInformation _new_event = getEventInformation();
        if (_new_event == null) {
            return; //基本不可能
        }

        String nickName = Network.getInstance().getNickName();
        String userName = Network.getInstance().getUserName();
        if (TextUtils.isEmpty(nickName)) {
            nickName = userName;
        }

        try {
            JSONObject send_canceled = new JSONObject();
            send_canceled.put("id", Network.getInstance().getUserId());
            send_canceled.put("name", nickName);
            _new_event._event.put("canceled", send_canceled);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        //这里先无效化保存编辑按钮
        enableRightTextButton(false);

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);

        Network.OnOpResult cb = new Network.OnOpResult() {
            @Override
            public void onOpResult(long opId, String opMessage, JSONObject result, final int error) {
                final EventInformation ei = _new_event;
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
                        if (error == 0) {
                            resetEventInfo(ei);
                        } else {
                            //这里，并不清理一些已经替换的数据。只是删除canceled数据
                            try {
                                mEventInfo._event.put("canceled", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            enableRightTextButton(true);

                            int fail_msg = R.string.operation_failure;
                            switch (error) {
                                case Network.ERROR_LOGGED_OUT: //999时不弹出提示
                                    return;
                                case 1071:
                                    fail_msg = R.string.event_medicine_authorization_toddler_reply_deleted;
                                    break;
                                case Network.RC_AUTHENTICATION:
                                    fail_msg = R.string.event_modify_1075;
                                    break;
                            }
                            showAlert(fail_msg, TAG_SEND_REPLY_FAIL);
                        }
                    }

                });

            }
        };

        BabyEvent.sInstance.submitEditEvent(mBabyId, _new_event, cb);

    }


    //接送委托书保存处理
    private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
    private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";

    /**
     * Routes Send in this order. Outside guardian care, an expired auth shows the community auth
     * dialog and stops. A checked cancel box asks for confirmation. A pending reply signature goes
     * to sendReplySign. Guardian care adds or edits the event itself. Everything else goes to the
     * base class save.
     */
    @Override
    public void onClickSave() {
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
            return;
        }

        if (mChkCanceled.isChecked()) {
            ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_pickup_kids_cancel_tip, new ZDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void doNegativeClick() {
                }

                @Override
                public void doPositiveClick() {
                    onClickSendCanceled();
                }
            }).show(requireFragmentManager(), "tag_event_pickup_kids_cancel_tip");
        } else {
            if (mIsSaveFromReplySign) {
                sendReplySign();
            } else if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                final EventInformation _new_event;
                // The event is treated as new when the child id is 0, there is no event, or its id
                // is not positive. Only that path attaches uuid and calls submitAddEvent.
                if (mBabyId == 0 || mEventInfo == null || mEventInfo._eventId <= 0) {//新建event
                    if (!Network.getInstance().isLoginOK()) {
                        return;
                    }
                    _new_event = getEventInformation();
                    if (_new_event != null) {
                        _new_event._uuid = uuid;
                        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                        BabyEvent.sInstance.submitAddEvent(mBabyId,
                                _new_event, new Network.OnOpResult() {
                                    @Override
                                    public void onOpResult(long opId, String opMessage, final JSONObject result,
                                                           final int error) {
                                        //保存成功后，关闭Progress对话框
                                        final EventInformation ei = _new_event;
                                        runOnResume(new DoItOnResume() {
                                            @Override
                                            public void doIt() {
                                                ZDialogFragment.ZProgressDialogFragment.hideProgress(
                                                        getFragmentManager(), TAG_SUBMIT_PROGRESS);
                                                // Error 0 reports the sent event to onEventModifyed
                                                // and closes the page.
                                                if (error == 0) {   //	保存成功
                                                    //结束本页的动作
                                                    onEventModifyed(mBabyId, ei);
                                                    popSelfFragment();
                                                } else if (error == 1070) {
                                                    //这里，使用错误重设的方法，进行Event的重设和重新显示，基本能够自动清除所有发生的不正确的东西
                                                    mEventInfo = ei;

                                                    // Error 1070 keeps the page open. It adopts the sent
                                                    // event, rebuilds the data and views, locks every
                                                    // input as read-only, shows an alert and still
                                                    // reports the event with onEventModifyed.
                                                    mPickupKidData = null;
                                                    initialize();

                                                    mEventEditable = false;
                                                    updateSaveStatus();
                                                    mNumberTimePicker.setEnabled(false);
                                                    applyEditTextReadOnly(mEditText, mBabyId);
                                                    getView().findViewById(R.id.layout_person).setClickable(false);
                                                    mBtnAddPhoto.setClickable(false);
                                                    mChkDeclare.setClickable(false);
                                                    mSignBackgroundLayout.setClickable(false);

                                                    showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);

                                                    onEventModifyed(mBabyId, mEventInfo);//更新图表显示
                                                } else if(error == 1089){
                                                    // Error 1089 calls onEventSuccess and closes the
                                                    // page without calling onEventModifyed.
                                                    onEventSuccess();
                                                    popSelfFragment();
                                                } else {
                                                    // Other errors keep the page editable and map -6,
                                                    // 1071, RC_AUTHENTICATION, 1079 and 1076 to their
                                                    // own messages. Any other code gets the generic
                                                    // send-failure text.
                                                    int fail_msg = R.string.event_send_fail_tips;
                                                    switch (error) {
                                                        case -6:    //系统繁忙
                                                            fail_msg = R.string.send_failure_system_busy;
                                                            break;
                                                        case 1071:
                                                            fail_msg = R.string.event_modify_1071;
                                                            break;
                                                        case Network.RC_AUTHENTICATION:
                                                            fail_msg = R.string.event_modify_1075;
                                                            break;
                                                        case 1079:
                                                            fail_msg = R.string.event_text_length_outrange;
                                                            break;
                                                        case 1076:
                                                            fail_msg = R.string.event_modify_1076;
                                                            break;
                                                    }
                                                    showAlert(fail_msg, TAG_SUBMIT_FAIL);
                                                }
                                            }

                                        });

                                    }
                                });
                    }
                }
                else {
                    // The edit path handles results like the add path, except that success reports
                    // mEventInfo (the event as opened) to onEventModifyed, and there is no 1089
                    // branch.
                    if (!Network.getInstance().isLoginOK()) {
                        return;
                    }
                    _new_event = getEventInformation();
                    if (_new_event != null) {
                        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                        BabyEvent.sInstance.submitEditEvent(mBabyId,
                                _new_event, new Network.OnOpResult() {
                                    @Override
                                    public void onOpResult(long opId, String opMessage, final JSONObject result,
                                                           final int error) {
                                        //保存成功后，关闭Progress对话框
                                        final EventInformation ei = _new_event;
                                        runOnResume(new DoItOnResume() {
                                            @Override
                                            public void doIt() {
                                                ZDialogFragment.ZProgressDialogFragment.hideProgress(
                                                        getFragmentManager(), TAG_SUBMIT_PROGRESS);
                                                if (error == 0) {   //	保存成功
                                                    //结束本页的动作
                                                    onEventModifyed(mBabyId, mEventInfo);
                                                    popSelfFragment();
                                                } else if (error == 1070) {
                                                    //这里，使用错误重设的方法，进行Event的重设和重新显示，基本能够自动清除所有发生的不正确的东西
                                                    mEventInfo = ei;

                                                    mPickupKidData = null;
                                                    initialize();

                                                    mEventEditable = false;
                                                    updateSaveStatus();
                                                    mNumberTimePicker.setEnabled(false);
                                                    applyEditTextReadOnly(mEditText, mBabyId);
                                                    getView().findViewById(R.id.layout_person).setClickable(false);
                                                    mBtnAddPhoto.setClickable(false);
                                                    mChkDeclare.setClickable(false);
                                                    mSignBackgroundLayout.setClickable(false);

                                                    showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);

                                                    onEventModifyed(mBabyId, mEventInfo);//更新图表显示
                                                } else {
                                                    int fail_msg = R.string.event_send_fail_tips;
                                                    switch (error) {
                                                        case -6:    //系统繁忙
                                                            fail_msg = R.string.send_failure_system_busy;
                                                            break;
                                                        case 1071:
                                                            fail_msg = R.string.event_modify_1071;
                                                            break;
                                                        case Network.RC_AUTHENTICATION:
                                                            fail_msg = R.string.event_modify_1075;
                                                            break;
                                                        case 1076:
                                                            fail_msg = R.string.event_modify_1076;
                                                            break;
                                                        case 1079:
                                                            fail_msg = R.string.event_text_length_outrange;
                                                            break;
                                                    }
                                                    showAlert(fail_msg, TAG_SUBMIT_FAIL);
                                                }
                                            }

                                        });

                                    }
                                });
                    }
                }
            } else {
                super.onClickSave();
            }
        }
    }

    private void showAlert(int error, String tag) {
        // The parameter is a string resource id for the message, not an error code.
        ZDialogFragment.ZAlertViewFragment.newInstance(error).show(getFragmentManager(), tag);
    }

    private void onClickReplySign() {
        // Passes the current reply signature, or null, to the signature pad. The false argument
        // differs from the owner-signature call in the signature area listener.
        SignatureActivity.startForResult(PickupKidFragment.this, getCurrentSignURI(), false);
    }

    private Uri getCurrentSignURI() {
        // A server signature is found only in the image loader's disk cache and wrapped with
        // FileProviderUtility.fixUri. If it is not cached, the result is null even when a local
        // path exists. With no server name, the local path is parsed instead, and with neither,
        // the result is null.
        ImageLoader imageLoader = mReplySignPhoto.getImageLoader();
        if (!TextUtils.isEmpty(mPickupKidData.guardiansignature)) {
            String image_url = BabyUtility.formatPhotoUrl(mPickupKidData.guardiansignature);
            File original_cache_file = imageLoader.getDiskCache().get(image_url);
            if (original_cache_file != null) {
                return FileProviderUtility.fixUri(getActivity(), original_cache_file, null);
            }
        } else if (!TextUtils.isEmpty(mPickupKidData.guardianSignatureLocalPath)) {
            return Uri.parse(mPickupKidData.guardianSignatureLocalPath);
        }
        return null;
    }

    public void onReplySigned(Uri saved, String note) {
        // Replaces the reply signature with the new local file, or with nothing when saved is
        // null. The layer is shown either way.
        mPickupKidData.guardianSignatureLocalPath = null;
        mPickupKidData.guardiansignature = null;
        if (saved != null) {
            mPickupKidData.guardianSignatureLocalPath = saved.toString();
        }
        if (!TextUtils.isEmpty(mPickupKidData.guardianSignatureLocalPath)) {
            BabyUtility.displayPhotoFile(mPickupKidData.guardianSignatureLocalPath, mReplySignPhoto);
        } else {
            mReplySignPhoto.setImageBitmap(null);
        }
        mReplySignLayer.setVisibility(View.VISIBLE);

        // From now on, onClickSave calls sendReplySign, and pickup photo deletion is allowed.
        mIsSaveFromReplySign = true;

        enableRightTextButton(true);
        setRightTextButton(R.string.send, new View.OnClickListener() {
            public void onClick(View view) {
                onClickSave();
            }
        });

    }

    private void sendReplySign() {
        // Returns when Send is already disabled, so a second tap during a send does nothing. Send
        // is then disabled for the duration of the request and re-enabled on each early return.
        if (!this.getActionBarBaseActivity().getTextButton().isEnabled()) {
            return;
        }

        enableRightTextButton(false);

        if(!Network.getInstance().isLoginOK()) {
            enableRightTextButton(true);
            return;
        }

        final EventInformation _new_event = getEventInformation();
        if(_new_event == null) {
            enableRightTextButton(true);
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
        Network.OnOpResult cb = new Network.OnOpResult() {
            @Override
            public void onOpResult(long opId, String opMessage, final JSONObject result, final int error) {
                final EventInformation ei = _new_event;
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);

                        // Send is re-enabled after every result, whether success or failure.
                        enableRightTextButton(true);

                        // Error 0 or 1070 adopts the sent event, rebuilds the data and views,
                        // leaves reply-sign mode and locks the inputs, including the pickup photo
                        // add button. Only 1070 shows an alert.
                        if (error == 0 || error == 1070) {
                            mEventInfo = ei;

                            mPickupKidData = null;
                            initialize();

                            mEventEditable = false;
                            mIsSaveFromReplySign = false;

                            updateSaveStatus();
                            mNumberTimePicker.setEnabled(false);
                            applyEditTextReadOnly(mEditText, mBabyId);
                            getView().findViewById(R.id.layout_person).setClickable(false);
                            mBtnAddPhoto.setClickable(false);
                            mChkDeclare.setClickable(false);
                            mSignBackgroundLayout.setClickable(false);
                            mBtnSignPickupAddPhoto.setClickable(false);

                            if (error == 1070) {
                                showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);
                            }

                            onEventModifyed(mBabyId, mEventInfo);

                        } else { //失败的情况时
                            // On failure the local reply signature and pickup photo are kept and
                            // mIsSaveFromReplySign stays true, so Send retries the same reply.
                            int fail_msg = R.string.savefailed;
                            switch (error) {
                                case -6:    //系统繁忙
                                    fail_msg = R.string.send_failure_system_busy;
                                    break;
                                case Network.RC_AUTHENTICATION:
                                    fail_msg = R.string.event_modify_1075;
                                    break;
                            }
                            showAlert(fail_msg, TAG_SUBMIT_FAIL);
                        }

                    }

                });

            }
        };

        BabyEvent.sInstance.submitEditEvent(mBabyId, _new_event, cb);
    }
}
