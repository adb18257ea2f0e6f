/*
 * Collects an application to register a care unit and sends it to the server. The form takes the
 * manager's name, position and email, the unit's type, name, phone, address and child capacity, a
 * remark, the sources the applicant heard from, and agreement to the terms. onViewCreated builds
 * each labelled row through InputInfoModel and wires the unit-type menu, the source checkboxes,
 * the region toggle and the submit button. Submitting runs the connectivity check, verifyInputInfo
 * and a confirmation dialog, then submitApplyInfo, which posts the JSON from getRequestData and
 * turns the returned error code into an alert or toast. The three source checkboxes that take
 * detail text share their isChecked flags and text views with showEditTextDialog, so the checkbox
 * listeners and the dialog callbacks must keep those values in step.
 */
package com.velvivex.toddlercare.login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextViewExtKt;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the unit account application form; the widget and model fields below are only
 * usable after onViewCreated has run, since they are all looked up from the inflated layout there.
 */
public class RegisterUnitAccountFragment extends ZFragment {

    private TextView tv_region_tip;
    private ImageView change_region;
    private Button btn_submit;

    /**
     * Row models for the manager's details; each wraps one included row layout found by its
     * container id.
     */
    private InputInfoModel nameModel;
    private InputInfoModel positionModel;
    private InputInfoModel emailModel;

    /**
     * Row models for the unit's details; unittypeModel is a read-only picker row, the others are
     * typed into directly.
     */
    private InputInfoModel unittypeModel;
    private InputInfoModel unitnameModel;
    private InputInfoModel unitphoneModel;
    private InputInfoModel unitaddressModel;
    private InputInfoModel babycountModel;
    private View divider_babycount;

    private InputInfoModel remarkModel;

    /**
     * Source checkboxes; getRequestData sends one entry for each one checked, tagged "1" to "5" in
     * this order.
     */
    private CheckBox cb_dm;
    private CheckBox cb_facebook;
    private CheckBox cb_activity;
    private CheckBox cb_unitintro;
    private CheckBox cb_other;

    /**
     * Row holding the Facebook source option; it is shown or hidden by the region shown in the
     * header.
     */
    private LinearLayout ll_facebook;

    /**
     * True once a detail for the activity source has been confirmed in the edit dialog; it stops
     * the checkbox listener from reopening the dialog when showEditTextDialog itself checks the
     * box.
     */
    private boolean isCheckedActivity;
    private TextView tv_activity;
    private LinearLayout ll_activity;

    /**
     * Same role as isCheckedActivity, for the unit-introduction source and its detail text.
     */
    private boolean isCheckedUnitintro;
    private TextView tv_unitintro;
    private LinearLayout ll_unitintro;

    /**
     * Same role as isCheckedActivity, for the "other" source and its detail text.
     */
    private boolean isCheckedOther;
    private TextView tv_other;
    private LinearLayout ll_other;

    /**
     * Unit type sent as "type"; starts at 0 to match the babycare text pre-filled in the picker
     * row, and the menu sets it to 0, 1 or 2.
     */
    private int unitType = 0;

    /**
     * Agreement row; verifyInputInfo refuses to submit unless cb_agree is checked.
     */
    private TextView tv_agree;
    private CheckBox cb_agree;
    private LinearLayout ll_agree;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.register_unit_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title and back button come from the base fragment; the view has to exist before they are
        // set, hence they follow super.onViewCreated.
        super.setCustomTitle(R.string.community_regiser_account_apply);
        super.setBackButton();

        tv_region_tip = view.findViewById(R.id.tv_region_tip);
        change_region = view.findViewById(R.id.change_region);
        btn_submit = view.findViewById(R.id.btn_submit);

        ll_agree = view.findViewById(R.id.ll_agree);
        cb_agree = view.findViewById(R.id.cb_agree);
        tv_agree = view.findViewById(R.id.tv_agree);
        TextViewExtKt.setTermsPolicy(tv_agree);

        // Each required row gets a red asterisk through setName(res, true); name and position are
        // capped at 30 characters, while the email, phone and address rows keep no length filter.
        nameModel = new InputInfoModel(view, R.id.ll_name);
        nameModel.setName(R.string.community_regiser_info_name, true);
        nameModel.setMaxInputLenth(30);
        positionModel = new InputInfoModel(view, R.id.ll_position);
        positionModel.setName_EtHint(R.string.community_regiser_info_position, true, R.string.community_regiser_info_position_hint);
        positionModel.setMaxInputLenth(30);
        emailModel = new InputInfoModel(view, R.id.ll_email);
        emailModel.setName_EtHint(R.string.community_regiser_info_email, true, R.string.community_regiser_info_email_hint);

        unittypeModel = new InputInfoModel(view, R.id.ll_unittype);
        unittypeModel.setName(R.string.community_regiser_info_unittype, true);
        // The arrow marks this row as a picker rather than a text field.
        unittypeModel.setArrowVisible();

        unitnameModel = new InputInfoModel(view, R.id.ll_unitname);
        unitnameModel.setName_EtHint(R.string.community_regiser_info_unitname, true, R.string.community_regiser_info_unitname_hint);
        unitphoneModel = new InputInfoModel(view, R.id.ll_unitphone);
        unitphoneModel.setName(R.string.community_regiser_info_unitphone, true);
        unitaddressModel = new InputInfoModel(view, R.id.ll_unitaddress);
        unitaddressModel.setName_EtHint(R.string.community_regiser_info_unitaddress, true, R.string.community_regiser_info_unitaddress_hint);
        remarkModel = new InputInfoModel(view, R.id.ll_remark);
        remarkModel.setName(R.string.community_regiser_info_remark);
        babycountModel = new InputInfoModel(view, R.id.ll_babycount);
        babycountModel.setName(R.string.community_regiser_info_babycount, true);
        divider_babycount = view.findViewById(R.id.divider_babycount);

        // Pre-fill matches the initial unitType of 0, so a user who never opens the menu still
        // sends a consistent type.
        unittypeModel.et_content.setText(R.string.community_regiser_info_unittype_babycare);
        // Turning off focus keeps the keyboard from opening, so a tap reaches the click listener
        // that shows the type menu.
        unittypeModel.et_content.setFocusable(false);
        unittypeModel.et_content.setFocusableInTouchMode(false);
        unittypeModel.et_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZDialogFragment.BottomMenuDialog.newInstance().addSheetItem(getString(R.string.community_regiser_info_unittype_babycare), ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Each menu item sets unitType and the row text together so the sent value
                        // always matches what is displayed.
                        unitType = 0;
                        unittypeModel.et_content.setText(R.string.community_regiser_info_unittype_babycare);
                    }
                }).addSheetItem(getString(R.string.community_regiser_info_unittype_nursery), ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The nursery and childcare items both send type 1; only the shown text
                        // tells them apart.
                        unitType = 1;
                        unittypeModel.et_content.setText(R.string.community_regiser_info_unittype_nursery);
                    }
                }).addSheetItem(getString(R.string.community_regiser_info_unittype_childcare), ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        unitType = 1;
                        unittypeModel.et_content.setText(R.string.community_regiser_info_unittype_childcare);
                    }
                }).addSheetItem(getString(R.string.Other), ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // "Other" sends type 2.
                        unitType = 2;
                        unittypeModel.et_content.setText(R.string.Other);
                    }
                }).show(requireFragmentManager(), "unittypeMenu");
            }
        });

        ll_facebook = view.findViewById(R.id.ll_facebook);

        ll_activity = view.findViewById(R.id.ll_activity);
        ll_unitintro = view.findViewById(R.id.ll_unitintro);
        ll_other = view.findViewById(R.id.ll_other);
        cb_dm = view.findViewById(R.id.cb_dm);
        cb_facebook = view.findViewById(R.id.cb_facebook);
        cb_activity = view.findViewById(R.id.cb_activity);
        cb_unitintro = view.findViewById(R.id.cb_unitintro);
        cb_other = view.findViewById(R.id.cb_other);
        tv_activity = view.findViewById(R.id.tv_activity);
        tv_unitintro = view.findViewById(R.id.tv_unitintro);
        tv_other = view.findViewById(R.id.tv_other);

        // Checking the box asks for a detail only when none has been confirmed and the text is
        // empty; unchecking wipes the detail and the flag so a later check starts over.
        cb_activity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // When showEditTextDialog checks the box after a confirmed edit,
                    // isCheckedActivity is already true, so this branch is skipped and the dialog
                    // does not open twice.
                    if (!isCheckedActivity && TextUtils.isEmpty(tv_activity.getText().toString().trim())) {
                        showEditTextDialog(R.string.community_regiser_info_source_activity_tips, tv_activity.getText().toString().trim());
                    }
                } else {
                    // Clearing the text here means an unchecked source never keeps a stale detail
                    // that could be sent later.
                    tv_activity.setText(null);
                    isCheckedActivity = false;
                }
            }
        });

        // Same check and clear logic as the activity source, for the unit-introduction source.
        cb_unitintro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (!isCheckedUnitintro && TextUtils.isEmpty(tv_unitintro.getText().toString().trim())) {
                        showEditTextDialog(R.string.community_regiser_info_source_unitintro_tips, tv_unitintro.getText().toString().trim());
                    }
                } else {
                    tv_unitintro.setText(null);
                    isCheckedUnitintro = false;
                }
            }
        });

        // Same check and clear logic as the activity source, for the "other" source.
        cb_other.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (!isCheckedOther && TextUtils.isEmpty(tv_other.getText().toString().trim())) {
                        showEditTextDialog(R.string.community_regiser_info_source_other, tv_other.getText().toString().trim());
                    }
                } else {
                    tv_other.setText(null);
                    isCheckedOther = false;
                }
            }
        });


        // Tapping the detail row opens the dialog pre-filled with the current text, so an existing
        // detail can be edited; confirming also checks the box.
        ll_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTextDialog(R.string.community_regiser_info_source_activity_tips, tv_activity.getText().toString().trim());
            }
        });
        ll_unitintro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTextDialog(R.string.community_regiser_info_source_unitintro_tips, tv_unitintro.getText().toString().trim());
            }
        });
        ll_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTextDialog(R.string.community_regiser_info_source_other, tv_other.getText().toString().trim());
            }
        });

        // The header label, icon and Facebook row follow the region stored in Network; in the CN
        // region the Facebook source row is hidden.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            tv_region_tip.setText(R.string.community_regiser_region_cn);
            change_region.setImageResource(R.drawable.region_cn);

            ll_facebook.setVisibility(View.GONE);
        } else {
            tv_region_tip.setText(R.string.community_regiser_region_earth);
            change_region.setImageResource(R.drawable.region_earth);

            ll_facebook.setVisibility(View.VISIBLE);
        }
        // Each tap flips the stored region between CN and EARTH with saveRegion and updates the
        // label, icon and Facebook row to match.
        change_region.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                    Network.getInstance().saveRegion(Network.DOMAIN_REGION_EARTH, null);
                    tv_region_tip.setText(R.string.community_regiser_region_earth);
                    change_region.setImageResource(R.drawable.region_earth);

                    ll_facebook.setVisibility(View.VISIBLE);
                } else {
                    Network.getInstance().saveRegion(Network.DOMAIN_REGION_CN, null);
                    tv_region_tip.setText(R.string.community_regiser_region_cn);
                    change_region.setImageResource(R.drawable.region_cn);

                    ll_facebook.setVisibility(View.GONE);
                }
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline submits stop here with a toast, before any validation or dialog.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                // verifyInputInfo shows its own toast for the first failing field, so nothing more
                // is needed here.
                if (!verifyInputInfo()) {
                    return;
                }
                // The confirmation text is the submit-alert format string with the trimmed email
                // filled in, so the user can check the address before sending.
                Object []args = {emailModel.getContent()};
                // Only the positive button submits; the negative button leaves the form as it is.
                ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, String.format(getString(R.string.community_regiser_info_submit_alert), args), new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        submitApplyInfo();
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                }).show(getFragmentManager(), "community_register_alert");
            }
        });
    }

    /**
     * Checks the fields in the order shown on screen and stops at the first failure with a toast
     * naming it, returning true only when every required field and the agreement box pass.
     */
    private boolean verifyInputInfo() {
        //校验管理员
        if (TextUtils.isEmpty(nameModel.getContent().trim())) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_name_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(positionModel.getContent().trim())) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_poist_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        // getContent already trims, so leading or trailing spaces never reach the pattern check
        // below.
        String emailAdress = emailModel.getContent();
        if (TextUtils.isEmpty(emailAdress)) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_email_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!emailAdress.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_error_email_tip, Toast.LENGTH_SHORT).show();
            return false;
        }

        //校验机构
        if (TextUtils.isEmpty(unitnameModel.getContent().trim())) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_unitname_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(unitphoneModel.getContent().trim())) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_unitphone_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(unitaddressModel.getContent().trim())) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_unitaddress_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The count must parse as an int in 1..9999: "12" passes, "0" and "10000" fail the range,
        // and "1.5" or "abc" throw NumberFormatException; every failure shows the same toast.
        String babycountStr = babycountModel.getContent().trim();
        if (TextUtils.isEmpty(babycountStr)) {
            Toast.makeText(getActivity(), R.string.community_regiser_info_no_babycount_tip, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            try {
                int babycount = Integer.parseInt(babycountStr);
                if (babycount < 1 || babycount > 9999) {
                    Toast.makeText(getActivity(), R.string.community_regiser_info_no_babycount_tip, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.community_regiser_info_no_babycount_tip, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The agreement is checked last, so field errors are reported before the terms reminder.
        if (!cb_agree.isChecked()) {
            Toast.makeText(getActivity(), R.string.please_read_agree_use_terms_privacy_policy, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Shows a progress dialog, makes a GET to the auth service URL, and in that callback sends the
     * application built by getRequestData with the APPLYCOMMUNITY command to "kidsrun/service".
     */
    private void submitApplyInfo() {
        // The progress dialog appears only after a 100 ms delay; the tag given here is the one
        // hideDelayedProgress uses later to remove it.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(RegisterUnitAccountFragment.this, "ApplyCommunity_ProgressDialog", false, 100L);
        String url = String.format("%s/%s",Network.getInstance().getDomainSSL(), "auth/service");
        Network.getInstance().httpMethodGet(url, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long taskID, JSONObject obj, int httpError) {
                // The GET's taskID, obj and httpError are not read; its callback only starts this
                // second request, so the two always run in this order.
                Network.getInstance().authDataTask(ItofooProtocol.RequestCommand.APPLYCOMMUNITY.getCommand(), "kidsrun/service", getRequestData(), new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestID, String strData, JSONObject jsData, int error) {
                        // UI work is handed to runOnResume so the progress dialog is hidden and
                        // the alert shown through the fragment's resume handling rather than
                        // directly in the network callback.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "ApplyCommunity_ProgressDialog");
                                // Error 0 shows the success alert, whose OK button leaves the
                                // form; codes 1013, 1028 and 1032 each show a plain alert built
                                // from their own message strings.
                                if (error == 0) {
                                    showSuccessAlert(getString(R.string.community_regiser_info_submit_success), "submit_success");
                                } else if (error == 1013) {
                                    showAlert(getString(R.string.community_regiser_info_email_already_apply_tip), "email_already_apply");
                                } else if (error == 1028) {
                                    showAlert(getString(R.string.community_regiser_info_repeat_apply_tip), "repeat_apply");
                                } else if (error == 1032) {
                                    showAlert(getString(R.string.community_regiser_info_email_already_apply_toddler_tip), "already_apply_toddler");
                                } else if (1108 == error) {
                                    // For 1108 the date comes from the "limited" object in the
                                    // response and is shown as yyyy-MM-dd inside the cancel-alert
                                    // message.
                                    GregorianCalendar limitedTime = BabyEvent.parseDateTimeValue(jsData.optJSONObject("limited"));
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    showAlert(getString(R.string.register_account_cancel_alert, dateFormat.format(limitedTime.getTime())), "ApplyUnitAlert");
                                } else {
                                    // Any other error code gets a generic toast rather than an
                                    // alert.
                                    Toast.makeText(getActivity(), getString(R.string.school_bus_map_close_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Builds the application body from the current widget values; this relies on verifyInputInfo
     * having passed, because the child count is parsed again here without a range check.
     */
    private JSONObject getRequestData() {
        JSONObject jsUnitBody = new JSONObject();
        try {
            //机构名称
            jsUnitBody.put("name", unitnameModel.getContent());

            // Manager details are nested: the trimmed email is sent as the username, the name as
            // the nickname.
            JSONObject jsManager = new JSONObject();
            jsManager.put("username", emailModel.getContent());
            jsManager.put("nickname", nameModel.getContent());
            jsManager.put("positional", positionModel.getContent());
            jsUnitBody.put("manager", jsManager);

            jsUnitBody.put("address", unitaddressModel.getContent());

            JSONObject jsTel = new JSONObject();
            JSONArray jsTelArray = new JSONArray();

            // A full-width comma takes priority: "111，222" gives ["111","222"], but "111，222,333"
            // gives ["111","222,333"] since only the full-width comma is split then; with no comma
            // at all the whole text is one entry.
            String telContent = unitphoneModel.getContent();
            String []temp = null;
            if (telContent.contains("，")) {
                temp = telContent.split("，");
            } else {
                temp = telContent.split(",");
            }
            for (String tel : temp) {
                jsTelArray.put(tel);
            }
            // The "tel" object holds both the phone list and a one-item email list, both under the
            // body's "tel" key.
            jsTel.put("tel", jsTelArray);
            JSONArray jsEmailArray = new JSONArray();
            jsEmailArray.put(emailModel.getContent());
            jsTel.put("email", jsEmailArray);
            jsUnitBody.put("tel", jsTel);

            // verifyInputInfo has already confirmed this parses as an int in 1..9999, so it cannot
            // throw here after a normal submit.
            jsUnitBody.put("chdrcapacity", Integer.parseInt(babycountModel.getContent()));

            jsUnitBody.put("comment", remarkModel.getContent());

            // Each checked source becomes one object with a string type "1" to "5" and the
            // localized title; types 3 to 5 also carry the trimmed detail text, which may be
            // empty.
            JSONArray jsSourceArray = new JSONArray();
            if (cb_dm.isChecked()) {
                JSONObject jsSource = new JSONObject();
                jsSource.put("type", "1");
                jsSource.put("title", getString(R.string.community_regiser_info_source_dm));
                jsSourceArray.put(jsSource);
            }
            if (cb_facebook.isChecked()) {
                JSONObject jsSource = new JSONObject();
                jsSource.put("type", "2");
                jsSource.put("title", getString(R.string.community_regiser_info_source_facebook));
                jsSourceArray.put(jsSource);
            }
            if (cb_activity.isChecked()) {
                JSONObject jsSource = new JSONObject();
                jsSource.put("type", "3");
                jsSource.put("title", getString(R.string.community_regiser_info_source_activity));
                jsSource.put("detail", tv_activity.getText().toString().trim());
                jsSourceArray.put(jsSource);
            }
            if (cb_unitintro.isChecked()) {
                JSONObject jsSource = new JSONObject();
                jsSource.put("type", "4");
                jsSource.put("title", getString(R.string.community_regiser_info_source_unitintro));
                jsSource.put("detail", tv_unitintro.getText().toString().trim());
                jsSourceArray.put(jsSource);
            }
            if (cb_other.isChecked()) {
                JSONObject jsSource = new JSONObject();
                jsSource.put("type", "5");
                jsSource.put("title", getString(R.string.community_regiser_info_source_other));
                jsSource.put("detail", tv_other.getText().toString().trim());
                jsSourceArray.put(jsSource);
            }
            jsUnitBody.put("source", jsSourceArray);

            // unitType is sent as a number, unlike the source types, which are strings.
            jsUnitBody.put("type", unitType);

        }catch (JSONException e) {
            // On a JSONException the body built so far is still returned and sent.
            e.printStackTrace();
        }
        return jsUnitBody;
    }


    /**
     * Wraps one form row layout that must contain children with ids name, content and arrow; it is
     * an inner class, so each instance holds the fragment.
     */
    public class InputInfoModel {
        public ViewGroup itemView;
        public TextView tv_name;
        public EditText et_content;
        public ImageView arrow;

        public InputInfoModel(View view, int itemRes) {
            initWidget(view, itemRes);
        }

        /**
         * The row is found by its container id and its children inside it, so the same child ids
         * can repeat in every row of the layout.
         */
        public void initWidget(View view, int itemRes) {
            itemView = view.findViewById(itemRes);
            tv_name = itemView.findViewById(R.id.name);
            et_content = itemView.findViewById(R.id.content);
            arrow = itemView.findViewById(R.id.arrow);
        }

        public void setVisibility(int visibility) {
            itemView.setVisibility(visibility);
        }

        public void setName(int resName) {
            tv_name.setText(resName);
        }

        /**
         * When the field is required, the label gets a trailing asterisk coloured red by a span
         * over just that character.
         */
        public void setName(int resName, boolean isRequireInput) {
            if (isRequireInput) {
                //必填信息时，设置红*号

                String name = tv_name.getResources().getString(resName);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(name);
                spannableStringBuilder.append("*");
                // For a label "Name" of length 4 the span covers index 4 to 5, which is the
                // asterisk alone.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(255,0,0)), name.length(), name.length()+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                tv_name.setText(spannableStringBuilder);
            } else {
                tv_name.setText(resName);
            }
        }

        public void setEtHint(int resHint) {
            et_content.setHint(resHint);
        }
        public void setName_EtHint(int resName, int resEtHint) {
            setName(resName);
            setEtHint(resEtHint);
        }
        public void setName_EtHint(int resName, boolean isRequireInput, int resEtHint) {
            setName(resName, isRequireInput);
            setEtHint(resEtHint);
        }

        public void setArrowVisible() {
            arrow.setVisibility(View.VISIBLE);
        }

        /**
         * setFilters replaces any filters already on the field, so this leaves a single length
         * filter.
         */
        public void setMaxInputLenth(int max) {
            et_content.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
        }

        /**
         * Returns trimmed text, so a field holding only spaces counts as empty in verifyInputInfo
         * and in the request body.
         */
        public String getContent() {
            return et_content.getText().toString().trim();
        }
    }


    /**
     * Opens the detail editor for one source, picked by its tip string resource, which is also how
     * both callbacks know which checkbox, text view and flag to update.
     */
    private void showEditTextDialog(int textTipRes, String textContent) {
        ZDialogFragment.ZEditTextDialogFragment zEditTextDialogFragment = ZDialogFragment.ZEditTextDialogFragment.newInstance(textTipRes, textContent);
        zEditTextDialogFragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
            @Override
            public void doPositiveClick(String s) {
                // The flag is set before setChecked, so if checking changes the box state the
                // listener sees the detail as confirmed and does not open the dialog again.
                if (textTipRes == R.string.community_regiser_info_source_activity_tips) {
                    isCheckedActivity = true;
                    tv_activity.setText(s);
                    cb_activity.setChecked(true);
                } else if (textTipRes == R.string.community_regiser_info_source_unitintro_tips) {
                    isCheckedUnitintro = true;
                    tv_unitintro.setText(s);
                    cb_unitintro.setChecked(true);
                } else if (textTipRes == R.string.community_regiser_info_source_other) {
                    isCheckedOther = true;
                    tv_other.setText(s);
                    cb_other.setChecked(true);
                }
            }

            @Override
            public void doNegativeClick() {
                // Cancel unchecks the box only when there is no detail and none was confirmed, so
                // cancelling an edit of an existing detail keeps both the box and the text.
                if (textTipRes == R.string.community_regiser_info_source_activity_tips) {
                    if (TextUtils.isEmpty(tv_activity.getText().toString().trim()) && !isCheckedActivity) {
                        isCheckedActivity = false;
                        // Unchecking fires the checkbox listener, which clears the text and flag
                        // as well.
                        cb_activity.setChecked(false);
                    }
                } else if (textTipRes == R.string.community_regiser_info_source_unitintro_tips) {
                    if (TextUtils.isEmpty(tv_unitintro.getText().toString().trim()) && !isCheckedUnitintro) {
                        isCheckedUnitintro = false;
                        cb_unitintro.setChecked(false);
                    }
                } else if (textTipRes == R.string.community_regiser_info_source_other) {
                    if (TextUtils.isEmpty(tv_other.getText().toString().trim()) && !isCheckedOther) {
                        isCheckedOther = false;
                        cb_other.setChecked(false);
                    }
                }
            }
        });
        zEditTextDialogFragment.show(getFragmentManager(), "dlg_input_detail");
    }


    /**
     * Shows a one-button alert whose OK leaves the registration flow.
     */
    private void showSuccessAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment
                .newInstance(msg, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        // If a RegisterFragment is on the back stack under its class-name tag,
                        // popping inclusive removes it and every fragment above it, including this
                        // form; otherwise only this fragment is popped.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        RegisterFragment loginFragment = (RegisterFragment) fragmentManager.findFragmentByTag(RegisterFragment.class.getName());
                        if(loginFragment != null) {
                            fragmentManager.popBackStackImmediate(loginFragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            popSelfFragment();
                        }
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                }).show(getFragmentManager(), tag);
    }
    /**
     * Shows a plain alert with no button listener, so dismissing it leaves the form open for
     * another try.
     */
    private void showAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment
                .newInstance(msg, null)
                .show(getFragmentManager(), tag);
    }

}
