/*
 * Builds and edits one health record as a scrolling list of rows, for either a toddler or a guest
 * visitor, and turns the rows back into event JSON. onViewCreated fills mItems once from mEvInfo
 * through initListItems. For guests it adds a signature, name, phone, visit time, reason,
 * measures, tocc, one temperature and a photo note; for toddlers, up to three timed temperatures
 * and a text note. Each row class draws itself, handles its own taps and stores edits in its own
 * fields, and callbacks such as onDetailSave, onTimeSave and onSigned write results from pushed
 * screens or activities into those fields. After each change that affects saving,
 * updateRightTextButton re-checks the rows, and getEventInformation walks mItems by row type to
 * build the payload.
 */
package com.velvivex.toddlercare.toddler.event;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.SingleImageSelector;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSwitchItem;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.ChoiceTemperatureDialog;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.ui.children.GuestToccFragemnt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthGuestFragment extends EventBaseFragment {
    /**
     * One SymptomListItem per symptom, keyed by its string resource ID. The same instances are put
     * back into mItems each time the symptom switch turns on, so a lookup here reaches the exact
     * row shown in the list. onDetailSave relies on this to find a row by its title.
     */
    protected final Map<Integer, ZListItem> mMap = new HashMap<Integer, ZListItem>();
    /**
     * Rows in display order. The list outlives the view, so returning to this fragment redraws the
     * existing rows and unsaved edits instead of rebuilding them from mEvInfo. Several methods
     * depend on its layout: temperature rows sit directly after the AddTemperatureItem, and the
     * note row is always last.
     */
    protected final ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();
    protected ZListView mZListView;

    /**
     * Symptom titles, index-aligned with symptomkeys: entry i here and entry i there describe the
     * same symptom. The two arrays must be changed together, or rows get the wrong JSON key.
     */
    private int[] symptoms = {
            R.string.toddler_event_health_fever,
            R.string.toddler_event_health_cough,
            R.string.toddler_event_health_throatproblem,
            R.string.toddler_event_health_tachypnea,
            R.string.toddler_event_health_runnynose,
            R.string.toddler_event_health_soremuscle,
            R.string.toddler_event_health_headache,
            R.string.toddler_event_health_tired,
            R.string.toddler_event_health_diarrhea,
            R.string.toddler_event_health_vomit,
            R.string.toddler_event_health_rash,
            R.string.toddler_event_health_eyesproblem,
            R.string.toddler_event_health_tastedisorder,
            R.string.toddler_event_health_else};


    /**
     * JSON keys under event.symptom, in the same order as symptoms. Every key except else maps to
     * an object; else maps to a plain string of free text.
     */
    private String[] symptomkeys = {
            "fever",
            "cough",
            "throatproblem",
            "tachypnea",
            "runnynose",
            "soremuscle",
            "headache",
            "tired",
            "diarrhea",
            "vomit",
            "rash",
            "eyesproblem",
            "tastedisorder",
            "else"};


    /**
     * Inflates the health layout without attaching it to the container; the list itself is wired
     * up in onViewCreated.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toddler_event_health, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.list);
        //防止ListView加入EditText時, focus會跑到最上方
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The ZListView draws mItems; code that changes the list later calls
        // mZListView.notifyDataSetChanged so the change is drawn.
        mZListView = new ZListView(listView, mItems, 20);

        // The symptom rows are built once per fragment instance and then reused. They must exist
        // before initListItems runs, because it and onSwitchSymptom cast mMap lookups straight to
        // SymptomListItem and would otherwise get null.
        if (mMap.isEmpty()) {
            for (int i = 0; i < symptoms.length; i++) {
                SymptomListItem item = new SymptomListItem(symptoms[i], symptomkeys[i], null);
                mMap.put(symptoms[i], item);
            }
        }

        // Only the first view creation reads mEvInfo; later ones keep the rows, and any unsaved
        // edits, already in mItems.
        if (mItems.isEmpty()) {
            initListItems();
        }

        // Sets the save button from the rows just built; for example, a new guest record without a
        // signature or name starts with the button disabled.
        updateRightTextButton();
    }

    @Override
    public void onDestroyView() {
        //showImageViewer是以Activity級別的layer, 在FM destroy時, 要關掉顯示
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }

        // PhotoNoteItem adds the image selector through this same fragment manager into the
        // single_image_selector container. Removing it here stops a stale selector from being
        // found when the view is rebuilt. Removal is skipped while the activity is finishing, and
        // commitAllowingStateLoss lets it go ahead after state has been saved.
        SingleImageSelector singleImageSelector = (SingleImageSelector) getFragmentManager().findFragmentById(R.id.single_image_selector);
        if (!getActivity().isFinishing() && singleImageSelector != null) {
            getFragmentManager().beginTransaction().remove(singleImageSelector).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    /**
     * Builds mItems from the stored event. When mEvInfo is null every parsed value is null, so a
     * new record gets the date row, the default rows for its mode, an off symptom switch and an
     * empty note. Row order is: date, then guest or toddler rows, then the switch, then any
     * symptom rows, then the note.
     */
    private void initListItems() {
        JSONObject eventInfoObj = mEvInfo != null ? mEvInfo.json : null;
        // Readings are stored under event.temperature as objects that each hold a temperature
        // string and a checktime object.
        JSONObject eventValueObj = Network.parseJSONObjectValue(eventInfoObj, "event");
        JSONArray temperaturObjArray = Network.parseJSONArrayValue(eventValueObj, "temperature");
        // The date row is always the first row.
        mItems.add(new ChoiceDateItem(mEventDate));

        if (mIsGuest) {
            String resource = Network.parseStringValue(eventInfoObj, "resource", null);
            // The resource row appears only when resource is exactly qr; getEventInformation
            // writes the same value back into the event object.
            if ("qr".equals(resource)) {
                mItems.add(new ResourceItem(R.string.guest_barcode_resource_qr_desc, resource));
            }

            String signature = Network.parseStringValue(eventInfoObj, "signature", null);
            mItems.add(new GuestSignItem(R.string.toddler_event_health_guest_sign, signature));

            // Name and phone are rewrapped into one-key objects so every guest row can be handled
            // through GuestInfoItem. An empty value leaves the object null, which
            // updateRightTextButton reads as a missing name.
            String name = Network.parseStringValue(eventInfoObj, "name", null);
            JSONObject nameObj = null;
            if (!TextUtils.isEmpty(name)) {
                nameObj = new JSONObject();
                Network.jsonObjectPut(nameObj, "name", name);
            }
            mItems.add(new GuestInfoItem(R.string.event_babyfile_name, nameObj));

            // The phone is read from inside the event object, while the name is read from the top
            // level; getEventInformation writes each back to the same place it came from.
            name = Network.parseStringValue(eventValueObj, "tel", "");
            nameObj = null;
            if (!TextUtils.isEmpty(name)) {
                nameObj = new JSONObject();
                Network.jsonObjectPut(nameObj, "tel", name);
            }
            mItems.add(new GuestInfoItem(R.string.toddler_event_health_guest_tel, nameObj));


            JSONObject arriveObj = Network.parseJSONObjectValue(eventInfoObj, "arrive");
            JSONObject departObj = Network.parseJSONObjectValue(eventInfoObj, "depart");

            // Arrival and departure share one row, so both are packed into one object. Either may
            // be null, and the row stays blank until arrive is set.
            JSONObject obj = new JSONObject();
            Network.jsonObjectPut(obj, "arrive", arriveObj);
            Network.jsonObjectPut(obj, "depart", departObj);
            mItems.add(new GuestInfoItem(R.string.toddler_event_health_guest_time, obj));

            JSONObject reasonObj = Network.parseJSONObjectValue(eventInfoObj, "reason");
            mItems.add(new GuestInfoItem(R.string.toddler_event_health_guest_reason, reasonObj));

            JSONObject measureObj = Network.parseJSONObjectValue(eventInfoObj, "measure");
            mItems.add(new GuestInfoItem(R.string.toddler_event_health_management_measures, measureObj));

            JSONObject toccObj = Network.parseJSONObjectValue(eventValueObj, "tocc");
            mItems.add(new GuestInfoItem(R.string.toddler_event_health_guest_tocc, toccObj));

            // Guests keep a single temperature: only the first stored reading is shown. A null
            // object lets the row and the save path fall back to 36.5.
            JSONObject temp = null;
            if (temperaturObjArray != null && temperaturObjArray.length() > 0) {
                temp = temperaturObjArray.optJSONObject(0);
            }
            mItems.add(new GuestInfoItem(R.string.event_temp, temp));
        } else {
            // Toddler records get an add button, followed directly by their timed readings.
            AddTemperatureItem addTemperatureItem = new AddTemperatureItem(R.string.event_temp);
            mItems.add(addTemperatureItem);

            if (temperaturObjArray != null && temperaturObjArray.length() != 0) {
                // Three readings is the limit, so the add button starts disabled when exactly
                // three are stored. onClickAddTemperature enforces the same limit.
                if (temperaturObjArray.length() == 3) {
                    addTemperatureItem.setAddEnable(false);
                }

                List<TemperatureListItem> items = new ArrayList<>();
                for (int i = 0; i < temperaturObjArray.length(); i++) {
                    JSONObject obj = temperaturObjArray.optJSONObject(i);
                    // A reading with no temperature text shows as 36.5. A missing or unparsable
                    // checktime becomes the current time inside TemperatureListItem.
                    String tem = Network.parseStringValue(obj, "temperature", "36.5");
                    JSONObject checktime = Network.parseJSONObjectValue(obj, "checktime");
                    GregorianCalendar calendar = BabyEvent.parseDateTimeValue(checktime);

                    items.add(new TemperatureListItem(tem, calendar));
                }

                // Readings may be stored in any order but are shown earliest first, directly after
                // the add row.
                sortTemperature(items);
                mItems.addAll(items);
            } else {
                // A record with no readings starts with one 36.5 reading at the current time.
                // showDeleteMenu will not let the last reading be removed.
                mItems.add(new TemperatureListItem("36.5", new GregorianCalendar()));
            }
        }

        // getEventInformation writes hassymptom as 1 or 0. The switch row holds this value, and
        // when it is on the symptom rows follow the switch.
        boolean hasymptom = Network.parseBooleanExValue(eventValueObj, "hassymptom", false);
        mItems.add(new SymptomSwitchItem(R.string.toddler_event_health_symptom, hasymptom));

        if (hasymptom) {
            JSONObject symptomValueObj = Network.parseJSONObjectValue(eventValueObj, "symptom");
            // Symptom rows are added in the fixed order of symptoms. A key with no stored object
            // leaves its row unchecked.
            for (int i = 0; i < symptoms.length; i++) {
                if (!symptomkeys[i].equals("else")) {
                    JSONObject obj = Network.parseJSONObjectValue(symptomValueObj, symptomkeys[i]);
                    SymptomListItem item = (SymptomListItem) mMap.get(symptoms[i]);
                    item.symptomObj = obj;

                    mItems.add(item);
                } else {
                    // else is stored as plain text, so it is wrapped in an elseText object to
                    // match the other rows, and empty text leaves the row unchecked. For example,
                    // a stored else of ear pain becomes an object with elseText ear pain, shows as
                    // the row's detail, and is turned back into a plain string on save.
                    String elseText = Network.parseStringValue(symptomValueObj, symptomkeys[i], null);
                    SymptomListItem elseItem = (SymptomListItem) mMap.get(symptoms[i]);
                    if (TextUtils.isEmpty(elseText)) {
                        elseItem.symptomObj = null;
                    } else {
                        elseItem.symptomObj = new JSONObject();
                        try {
                            elseItem.symptomObj.put("elseText", elseText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mItems.add(elseItem);
                }
            }
        }

        String specialnote = Network.parseStringValue(eventValueObj, "specialnote", null);
        // Guests get a note row with a photo picker; toddlers get a text note only. Both write
        // specialnote into the event object, and this row is added last, which onSwitchSymptom
        // depends on.
        if(mIsGuest) {
            String photo = Network.parseStringValue(eventInfoObj, "photo", null);//臨時訪客的特殊情況
            mItems.add(new PhotoNoteItem(photo, specialnote));
        } else {
            mItems.add(new SpecialNoteItem(specialnote));
        }
    }


    /**
     * Starts from the base class payload and adds this form's fields. Each row type writes its own
     * part, so the output follows mItems; temperature rows are appended in list order, which is
     * their sorted check-time order.
     */
    @Override
    protected ToddlerEvInfo getEventInformation() {
        ToddlerEvInfo info = super.getEventInformation();
        try {
            // user_id is set only when a toddler record is being created. Guests and existing
            // records keep whatever the base class put there.
            int id = Network.parseIntValue(mEvInfo.json, "id", 0);
            if (id == 0 && !mIsGuest) {
                info.json.put("user_id", mToddlerId);
            }

            info.json.put("event_version", 1);
            info.json.put("time", BabyEvent.createJSONObject(mEventDate));
            // identify marks the record as a guest record (1) or a toddler record (0).
            info.json.put("identify", mIsGuest ? 1 : 0);
            info.json.put("community_id", BabyData.getInstance().getCommunityId());

            JSONObject eventObj = new JSONObject();
            JSONArray temperatureArray = new JSONArray();
            JSONObject symptomsObj = new JSONObject();

            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i) instanceof TemperatureListItem) {
                    TemperatureListItem item = (TemperatureListItem) mItems.get(i);
                    JSONObject obj = new JSONObject();
                    // The temperature text is sent as stored, one decimal with a dot, for example
                    // 37.2.
                    obj.put("temperature", item.title);
                    obj.put("checktime", BabyEvent.createJSONObject(item.checktime));
                    temperatureArray.put(obj);
                } else if (mItems.get(i) instanceof SymptomSwitchItem) {
                    boolean hassymptom = ((SymptomSwitchItem) mItems.get(i)).hasymptom;
                    // Sent as 1 or 0 rather than a JSON boolean, matching how initListItems reads
                    // it.
                    eventObj.put("hassymptom", hassymptom ? 1 : 0);
                } else if (mItems.get(i) instanceof SymptomListItem) {
                    SymptomListItem item = (SymptomListItem) mItems.get(i);
                    // Only checked symptoms are sent. When the switch is off, onSwitchSymptom has
                    // already removed these rows from mItems, so symptom is sent as an empty
                    // object.
                    if (item.symptomObj != null) {
                        if (!item.key.equals("else")) {
                            symptomsObj.put(item.key, item.symptomObj);
                        } else {
                            // else is unwrapped back to its plain text, the same shape
                            // initListItems reads.
                            String str = Network.parseStringValue(item.symptomObj, "elseText", null);
                            symptomsObj.put(item.key, str);
                        }
                    }
                } else if (mItems.get(i) instanceof SpecialNoteItem) {
                    String specialnote = ((SpecialNoteItem) mItems.get(i)).specialnote;
                    eventObj.put("specialnote", specialnote);
                } else if (mItems.get(i) instanceof ResourceItem) {
                    eventObj.put("resource", ((ResourceItem) mItems.get(i)).resource);
                } else if (mItems.get(i) instanceof GuestInfoItem) {
                    GuestInfoItem guestItem = (GuestInfoItem) mItems.get(i);
                    // Guest rows are told apart by title resource ID. Each writes to the place
                    // initListItems read it from: name, arrive, depart, reason and measure at the
                    // top level; tel and tocc in the event object.
                    if (guestItem.titleId == R.string.event_babyfile_name) {
                        String name = Network.parseStringValue(guestItem.object, "name", null);
                        info.json.put("name", name);
                    } else if (guestItem.titleId == R.string.toddler_event_health_guest_tel) {
                        String tel = Network.parseStringValue(guestItem.object, "tel", null);
                        eventObj.put("tel", tel);
                    } else if (guestItem.titleId == R.string.toddler_event_health_guest_time) {
                        JSONObject arriveObj = Network.parseJSONObjectValue(guestItem.object, "arrive");
                        if (arriveObj != null) {
                            info.json.put("arrive", arriveObj);
                        }

                        JSONObject departObj = Network.parseJSONObjectValue(guestItem.object, "depart");
                        if (departObj != null) {
                            info.json.put("depart", departObj);
                        } else {
                            // Removing depart when it is unset clears any departure already in the
                            // payload, so an empty departure is not sent.
                            info.json.remove("depart");
                        }
                    } else if (guestItem.titleId == R.string.toddler_event_health_guest_reason) {
                        if (guestItem.object != null) {
                            info.json.put("reason", guestItem.object);
                        }
                    } else if (guestItem.titleId == R.string.toddler_event_health_management_measures) {
                        if (guestItem.object != null) {
                            info.json.put("measure", guestItem.object);
                        }
                    } else if (guestItem.titleId == R.string.toddler_event_health_guest_tocc) {
                        if (guestItem.object != null) {
                            eventObj.put("tocc", guestItem.object);
                        }
                    } else if (guestItem.titleId == R.string.event_temp) {
                        // A guest temperature that was never set gets 36.5, the same default the
                        // row displays. The default is also saved into the row, and guests always
                        // send exactly one reading.
                        if (guestItem.object == null) {
                            guestItem.object = new JSONObject();
                            guestItem.object.put("temperature", "36.5");
                        }
                        temperatureArray.put(guestItem.object);
                    }
                } else if (mItems.get(i) instanceof GuestSignItem) {
                    GuestSignItem guestSignItem = (GuestSignItem) mItems.get(i);
                    // The server image of an existing signature and the file of a newly drawn
                    // signature are sent under separate keys; either one, both or neither may be
                    // present.
                    if (!TextUtils.isEmpty(guestSignItem.targetPhoto)) {
                        info.json.put("signature", guestSignItem.targetPhoto);
                    }

                    if (!TextUtils.isEmpty(guestSignItem.targetLocalFile)) {
                        info.json.put("sign_local_file", guestSignItem.targetLocalFile);
                    }
                } else if (mItems.get(i) instanceof PhotoNoteItem) {
                    PhotoNoteItem photoNoteItem = (PhotoNoteItem) mItems.get(i);
                    eventObj.put("specialnote", photoNoteItem.specialnote);

                    // The selector exists only after PhotoNoteItem.getView has run. A missing
                    // image URL is sent as an empty string, and a newly picked local image adds
                    // photo_local_file.
                    if (photoNoteItem.mSingleImageSelector != null) {
                        if (!TextUtils.isEmpty(photoNoteItem.mSingleImageSelector.getImageUrl())) {
                            info.json.put("photo", photoNoteItem.mSingleImageSelector.getImageUrl());
                        } else {
                            info.json.put("photo", "");
                        }
                        if(!TextUtils.isEmpty(photoNoteItem.mSingleImageSelector.getImageLocalPath())) {
                            info.json.put("photo_local_file", photoNoteItem.mSingleImageSelector.getImageLocalPath());
                        }
                    }
                }
            }

            // The temperature array and the symptom object are attached last, after every row has
            // added its part.
            eventObj.put("temperature", temperatureArray);
            eventObj.put("symptom", symptomsObj);
            info.json.put("event", eventObj);

        } catch (JSONException e) {
            // A JSON failure is only logged, and the partly filled info is still returned.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Handles two responses specific to this form and passes all others to the base class. A 409
     * shows a dedicated alert and re-checks the save button. A 400 whose JSON body has code 1112
     * shows a short toast. For example, a 400 with code 1112 gives the toast, while a 400 with
     * code 5 or an empty body goes to super.
     */
    @Override
    protected void showEventError(int responseCode, String responseString) {
        if (responseCode == 409) {
            ZDialogFragment.showAlert(this, R.string.toddler_event_health_modify_409,
                    "show_toddler_event_health_error_409");
            updateRightTextButton();
        } else if (responseCode == 400 && !TextUtils.isEmpty(responseString)) {
            JSONObject obj = Network.parseJSONObject(responseString);
            int errorCode = Network.parseIntValue(obj, "code", 0);
            if (errorCode == 1112) {
                Toast.makeText(getActivity(), R.string.toddler_event_health_addfail_day, Toast.LENGTH_SHORT).show();
            } else {
                super.showEventError(responseCode, responseString);
            }
        } else {
            super.showEventError(responseCode, responseString);
        }
    }

    /**
     * Sorts in place by checktime, earliest first. Equal times compare as 1, and a null time
     * compares as -1. Example: readings at 14:00, 08:00 and 11:30 come out as 08:00, 11:30, 14:00.
     */
    private void sortTemperature(List<TemperatureListItem> items) {
        Collections.sort(items, new Comparator<TemperatureListItem>() {
            @Override
            public int compare(TemperatureListItem lhs, TemperatureListItem rhs) {
                if (lhs.checktime == null || rhs.checktime == null) {
                    return -1;
                }
                return lhs.checktime.before(rhs.checktime) ? -1 : 1;
            }
        });
    }

    /**
     * Decides whether the save button can be used. It is off when editing is not allowed or the
     * community authorisation has expired. Otherwise a toddler record needs the symptom switch off
     * or at least one checked symptom. A guest record additionally needs a signature, from the
     * server or drawn locally, and a name. Example: a guest with a signature and a name, switch on
     * and nothing checked, gives false; checking fever stores an empty object and gives true.
     */
    private void updateRightTextButton() {
        if (!mEventEditable ||
                CommunityAuthHelper.getInstance().isAuthExpired()) {
            enableRightTextButton(false);
            return;
        }

        boolean hasymptom = false;
        boolean hasDetail = false;
        boolean hasSignature = false;
        boolean hasName = false;

        // Symptom rows appear in this loop only while the switch is on, because onSwitchSymptom
        // removes them when it turns off.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof SymptomSwitchItem) {
                hasymptom = ((SymptomSwitchItem) mItems.get(i)).hasymptom;
            } else if (mItems.get(i) instanceof SymptomListItem) {
                if (((SymptomListItem) mItems.get(i)).symptomObj != null)
                    hasDetail = true;
            } else if (mItems.get(i) instanceof GuestSignItem) {
                GuestSignItem item = (GuestSignItem) mItems.get(i);
                if (!TextUtils.isEmpty(item.targetPhoto) ||
                        !TextUtils.isEmpty(item.targetLocalFile)) {
                    hasSignature = true;
                }
            } else if (mItems.get(i) instanceof GuestInfoItem) {
                GuestInfoItem infoItem = (GuestInfoItem) mItems.get(i);
                if (infoItem.titleId == R.string.event_babyfile_name) {
                    hasName = infoItem.object != null;
                }
            }
        }
        if (mIsGuest) {
            enableRightTextButton(hasSignature && hasName && (!hasymptom || hasDetail));
        } else {
            enableRightTextButton(!hasymptom || hasDetail);
        }
    }

    /**
     * A record counts as new when it has no id, which includes a null mEvInfo. Several rows use
     * this to lock fields on existing records.
     */
    private boolean isNewCreate() {
        int id = Network.parseIntValue(mEvInfo != null ? mEvInfo.json : null, "id", 0);
        return id == 0;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Event handle
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only signature results are handled here, and they never reach the base class; every
        // other request code falls through to super. A cancelled signature is ignored and the row
        // stays as it was.
        switch (requestCode) {
            case GuestSignItem.REQUEST_SIGN: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = null;
                    String memo = null;
                    if (data != null) {
                        // The signature screen returns an args bundle with the image Uri under
                        // signature and a note under note; onSigned receives both but stores only
                        // the Uri.
                        Bundle args = data.getBundleExtra("args");
                        imageUri = args.getParcelable("signature");
                        memo = args.getString("note");
                    }
                    onSigned(imageUri, memo);
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the new signature's Uri string as the sign row's local file, which the row's
     * refillView and onClick prefer over the server image. The button is re-checked because guests
     * need a signature.
     */
    private void onSigned(Uri imageUri, String memo) {
        for (ZListItem zListItem : mItems) {
            if (zListItem instanceof GuestSignItem) {
                GuestSignItem item = (GuestSignItem) zListItem;
                item.targetLocalFile = imageUri.toString();
                updateRightTextButton();
                mZListView.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Keeps mEventDate and the date row pointing at the same calendar, so getEventInformation
     * sends the date the picker shows.
     */
    private void onModifyDate(GregorianCalendar date) {
        mEventDate = date;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof ChoiceDateItem) {
                ((ChoiceDateItem) mItems.get(i)).date = mEventDate;
                break;
            }
        }
    }

    /**
     * Adds a 36.5 reading at the current time, then re-sorts all readings and reinserts them
     * directly after the add row. Existing readings are counted first: with two, the new one
     * reaches the limit of three and the button is disabled; with three, nothing is added.
     * Example: readings at 08:00 and 20:00 plus one added at 12:00 give 08:00, 12:00, 20:00, with
     * the add button off.
     */
    private void onClickAddTemperature() {
        int pos = 0;
        AddTemperatureItem addItem = null;
        List<TemperatureListItem> items = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof AddTemperatureItem) {
                addItem = (AddTemperatureItem) mItems.get(i);
                pos = i;
            } else if (mItems.get(i) instanceof TemperatureListItem) {
                size++;
                items.add((TemperatureListItem) mItems.get(i));
            }
        }

        if (size >= 2 && addItem != null) {
            addItem.setAddEnable(false);
        }

        if (size < 3) {
            items.add(new TemperatureListItem("36.5", new GregorianCalendar()));
            sortTemperature(items);
            // Removing the readings and inserting them at pos + 1 moves them as one block. pos
            // stays correct after the removal because every reading sits after the add row.
            mItems.removeAll(items);
            mItems.addAll(pos + 1, items);
        }
        mZListView.notifyDataSetChanged();
    }

    /**
     * Re-sorts after a reading's time changes, so both the list and the order sent to the server
     * follow check time; the block goes back directly after the add row.
     */
    private void onEditTemperatureTime() {
        int pos = 0;
        List<TemperatureListItem> items = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof AddTemperatureItem) {
                pos = i;
            } else if (mItems.get(i) instanceof TemperatureListItem) {
                items.add((TemperatureListItem) mItems.get(i));
            }
        }

        sortTemperature(items);
        mItems.removeAll(items);
        mItems.addAll(pos + 1, items);

        mZListView.notifyDataSetChanged();
    }

    /**
     * Turning the switch on adds every symptom row just before the note row and reloads each row's
     * value from the stored event, so checks made before switching off are replaced by the saved
     * values. It returns early if symptom rows are already present, so a repeated on does not
     * duplicate them. Turning the switch off removes all symptom rows, which also leaves them out
     * of the payload.
     */
    private void onSwitchSymptom(boolean isOn) {
        if (isOn) {
            for (ZListItem item : mItems) {
                if (item instanceof SymptomListItem) {
                    return;
                }
            }

            List<SymptomListItem> items = new ArrayList<>();
            JSONObject eventInfoObj = mEvInfo != null ? mEvInfo.json : null;
            JSONObject eventValueObj = Network.parseJSONObjectValue(eventInfoObj, "event");
            JSONObject symptomObj = Network.parseJSONObjectValue(eventValueObj, "symptom");
            for (int i = 0; i < symptoms.length; i++) {
                JSONObject obj = Network.parseJSONObjectValue(symptomObj, symptomkeys[i]);
                SymptomListItem item = (SymptomListItem) mMap.get(symptoms[i]);
                item.symptomObj = obj;
                items.add(item);
            }

            // size() - 1 is the index of the note row, which initListItems always adds last.
            mItems.addAll(mItems.size() - 1, items);
        } else {
            Iterator<ZListItem> iterator = mItems.iterator();
            while (iterator.hasNext()) {
                ZListItem item = iterator.next();
                if (item instanceof SymptomListItem) {
                    iterator.remove();
                }
            }
        }
        updateRightTextButton();
        mZListView.notifyDataSetChanged();
    }

    /**
     * Receives the result of the detail screen for cough, diarrhea or runny nose. title is the
     * same resource ID used as the mMap key, and a null result leaves the row unchecked. The
     * button is re-checked because one checked symptom is enough to save with the switch on.
     */
    public void onDetailSave(int title, JSONObject symptomDetailObj) {
        SymptomListItem item = (SymptomListItem) mMap.get(title);
        item.symptomObj = symptomDetailObj;
        updateRightTextButton();
    }

    /**
     * Writes the arrive/depart object from the guest time screen into the time row. The first
     * matching row is updated, and getEventInformation later splits the object into arrive and
     * depart.
     */
    public void onTimeSave(JSONObject obj) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof GuestInfoItem) {
                GuestInfoItem item = (GuestInfoItem) mItems.get(i);
                if (item.titleId == R.string.toddler_event_health_guest_time) {
                    item.object = obj;
                    break;
                }
            }
        }
    }

    /**
     * Writes the reason object from the reason screen into the reason row; getEventInformation
     * sends it only when it is not null.
     */
    public void onReasonSave(JSONObject obj) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof GuestInfoItem) {
                GuestInfoItem item = (GuestInfoItem) mItems.get(i);
                if (item.titleId == R.string.toddler_event_health_guest_reason) {
                    item.object = obj;
                    break;
                }
            }
        }
    }

    /**
     * Writes the measures object from the measures screen into the measures row; a null object is
     * not sent.
     */
    public void onMeasureSave(JSONObject obj) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof GuestInfoItem) {
                GuestInfoItem item = (GuestInfoItem) mItems.get(i);
                if (item.titleId == R.string.toddler_event_health_management_measures) {
                    item.object = obj;
                    break;
                }
            }
        }
    }

    /**
     * Writes the tocc object into the tocc row; it is sent inside the event object, and the row
     * stays unrecorded until the object has a travel entry.
     */
    public void onToccSave(JSONObject obj) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof GuestInfoItem) {
                GuestInfoItem item = (GuestInfoItem) mItems.get(i);
                if (item.titleId == R.string.toddler_event_health_guest_tocc) {
                    item.object = obj;
                    break;
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          InnerClass
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    private class ChoiceDateItem extends ZListItem {
        /**
         * The same calendar object as mEventDate, kept in step by onModifyDate.
         */
        private GregorianCalendar date;

        public ChoiceDateItem(GregorianCalendar date) {
            this.date = date;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            // Inflates the date row once and caches its ChoiceDateView in a holder; refillView
            // does the setup for each draw.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_choicedate, null);
            ViewHolder holder = new ViewHolder();
            holder.choiceDateView = (ChoiceDateView) layout.findViewById(R.id.choiceDateView);
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The picker cannot move past the current moment, and every change reaches mEventDate
            // through onModifyDate.
            holder.choiceDateView.initDateView(getActivity())
                    .setDate(date)
                    .setMaxDate(new GregorianCalendar())
                    .setListener(new ChoiceDateView.OnDatePickerListener() {
                        @Override
                        public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
                            HealthGuestFragment.this.onModifyDate(holder.choiceDateView.getCalendar());
                        }
                    });

            //修改已存在的資料, 需鎖住日期時間
            if (!mEventEditable || mIsGuest || !isNewCreate()) {
                // Guest records are locked as well as existing ones, and the picker button is
                // hidden as well as disabled.
                holder.choiceDateView.setEnabled(false);
                holder.choiceDateView.getImageButton().setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType() {
            // Each row class in this file returns a different view type number, from 0 to 9, so a
            // reused row view only comes from a row of the same class.
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        private class ViewHolder {
            ChoiceDateView choiceDateView;
        }
    }

    /**
     * The header of the toddler temperature section. Its icon adds a reading, and the temperature
     * rows always follow it directly.
     */
    private class AddTemperatureItem extends ZListItem {
        private int titleId;
        /**
         * Cleared once three readings exist and set again when a reading is deleted.
         */
        private boolean isAddEnable = true;

        public AddTemperatureItem(int titleId) {
            this.titleId = titleId;
        }

        public void setAddEnable(boolean isAddEnable) {
            this.isAddEnable = isAddEnable;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_detail, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.icon = (ImageView) layout.findViewById(R.id.arrow);
            layout.setTag(holder);
            // The group background sets this header apart from the readings below it.
            layout.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(titleId);
            holder.detail.setText(null);
            // The arrow icon is the add button. Its enabled state reflects the three-reading limit
            // and whether the record can be edited.
            holder.icon.setImageResource(R.drawable.btn_listadd);
            holder.icon.setEnabled(isAddEnable);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HealthGuestFragment.this.onClickAddTemperature();
                }
            });

            // Checked after isAddEnable is applied, so a read-only record never allows adding.
            if (!mEventEditable) {
                holder.icon.setEnabled(false);
            }
        }

        @Override
        public int getItemViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {

        }

        private class ViewHolder {
            TextView title;
            TextView detail;
            ImageView icon;
        }
    }

    /**
     * One timed reading. The value and the time are tapped separately to edit them, and a long
     * press offers deletion.
     */
    private class TemperatureListItem extends ZListItem {
        /**
         * The temperature as text with a dot decimal, for example 37.2; this exact text is sent on
         * save.
         */
        private String title;
        /**
         * Only the hour and minute are edited; the date part stays as it was created or loaded.
         */
        private GregorianCalendar checktime;

        public TemperatureListItem(String title, GregorianCalendar calendar) {
            this.title = title;

            checktime = calendar;
            // A missing time becomes the current time, so sorting and formatting always have a
            // calendar.
            if (checktime == null) {
                checktime = new GregorianCalendar();
            }
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_small, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.icon = (ImageView) layout.findViewById(R.id.arrow);
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            //顯示小數點後第一位
            double temperature = Double.valueOf(title);
            holder.title.setText(String.format("%.1f℃", temperature));
            // Readings above 37.5 are shown in red: 37.5 stays black and 37.6 turns red.
            if (temperature > 37.5f) {
                holder.title.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.title.setTextColor(getResources().getColor(R.color.black));
            }

            // Times follow the device's 12- or 24-hour setting.
            java.text.DateFormat sdf = DateFormat.getTimeFormat(getActivity());
            holder.detail.setText(sdf.format(checktime.getTime()));

            holder.icon.setVisibility(View.GONE);

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the temperature picker at the current value. The result is stored with
                    // Locale.US so Double.valueOf can read it back on any device locale, while the
                    // label uses the default locale format.
                    ChoiceTemperatureDialog.newInstance(Float.valueOf(title))
                            .setOnChangeListener(new ChoiceTemperatureDialog.OnChangedListener() {
                                @Override
                                public void onChanged(double newTemp) {
                                    TemperatureListItem.this.title = String.format(Locale.US, "%.1f", newTemp);
                                    double temperature = Double.valueOf(title);

                                    //顯示小數點後第一位
                                    holder.title.setText(String.format("%.1f℃", temperature));
                                    if (temperature > 37.5f) {
                                        holder.title.setTextColor(getResources().getColor(R.color.red));
                                    } else {
                                        holder.title.setTextColor(getResources().getColor(R.color.black));
                                    }
                                }
                            })
                            .show(HealthGuestFragment.this.getFragmentManager(), "tempPicker");
                }
            });

            holder.detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a time picker seeded with checktime. Setting it changes only the hour
                    // and minute, updates the label, then re-sorts every reading through
                    // onEditTemperatureTime.
                    ZDialogFragment.TimePickerFragment timeFragment = ZDialogFragment.TimePickerFragment.newInstance(checktime, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            checktime.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
                            checktime.set(GregorianCalendar.MINUTE, minute);

                            java.text.DateFormat sdf = DateFormat.getTimeFormat(getActivity());
                            holder.detail.setText(sdf.format(checktime.getTime()));
                            HealthGuestFragment.this.onEditTemperatureTime();
                        }
                    });

                    timeFragment.show(HealthGuestFragment.this.getFragmentManager(), "timePicker");
                }
            });

            // A long press on either the value or the time offers deletion.
            holder.title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TemperatureListItem.this.onLongClick();
                    return true;
                }
            });

            holder.detail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TemperatureListItem.this.onLongClick();
                    return true;
                }
            });

            // Read-only records disable taps on both texts; onLongClick also checks editability
            // itself.
            if (!mEventEditable) {
                holder.title.setEnabled(false);
                holder.detail.setEnabled(false);
            }
        }

        @Override
        public int getItemViewType() {
            return 2;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {

        }

        @Override
        public boolean onLongClick() {
            // Returns false when the record is read-only, so a long press on the row does nothing.
            if (!mEventEditable) {
                return false;
            }

            showDeleteMenu();
            return true;
        }

        private void showDeleteMenu() {
            //至少要有一筆
            int count = 0;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i) instanceof TemperatureListItem) {
                    count++;
                }
            }
            // With one reading left no menu appears, so a toddler record keeps at least one
            // temperature.
            if (count <= 1) {
                return;
            }

            ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment
                    .MenuDialogFragment.newInstance(null, R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int position) {
                            // Deleting this row leaves fewer than three readings, so the add
                            // button is enabled again.
                            mItems.remove(TemperatureListItem.this);
                            for (int i = 0; i < mItems.size(); i++) {
                                if (mItems.get(i) instanceof AddTemperatureItem) {
                                    ((AddTemperatureItem) mItems.get(i)).setAddEnable(true);
                                }
                            }
                            mZListView.notifyDataSetChanged();
                        }
                    });

            fragment.show(getFragmentManager(), "temp_delete_menu");
        }

        private class ViewHolder {
            TextView title;
            TextView detail;
            ImageView icon;
        }
    }

    /**
     * The has/none switch that controls whether symptom rows are listed.
     */
    private class SymptomSwitchItem extends ZListSwitchItem {
        /**
         * Mirrors the switch for updateRightTextButton and getEventInformation.
         */
        private boolean hasymptom;

        public SymptomSwitchItem(int titleId, boolean isOn) {
            super(titleId);
            this.hasymptom = isOn;
            setSwitchInitValue(hasymptom);
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = super.getView(inflater);
            view.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
            return view;
        }

        @Override
        public void refillView(View view) {
            super.refillView(view);
            ZListSwitchItem.ViewHolder holder = (ZListSwitchItem.ViewHolder) view.getTag();
            // Replaces the default switch labels with have/none texts.
            holder.switchBtn.setTextOn(getString(R.string.switch_have));
            holder.switchBtn.setTextOff(getString(R.string.switch_none));
            if (!mEventEditable) {
                holder.switchBtn.setEnabled(false);
            }
        }

        @Override
        public void onSwitchChange(boolean isOn) {
            // The field is set before onSwitchSymptom so that the button check inside it reads the
            // new state.
            this.hasymptom = isOn;
            HealthGuestFragment.this.onSwitchSymptom(isOn);
        }

        @Override
        public int getItemViewType() {
            return 3;
        }
    }

    /**
     * Shows the guest signature. Tapping the row either starts or redoes a signature, or opens the
     * saved signature full size.
     */
    private class GuestSignItem extends ZListItem {
        /**
         * The request code passed to SignatureActivity and matched in onActivityResult.
         */
        public static final int REQUEST_SIGN = 4001;

        private int titleId;
        /**
         * The server image of an already saved signature; targetLocalFile holds the Uri string of
         * a signature just drawn and takes priority when shown.
         */
        private String targetPhoto;
        private String targetLocalFile;

        public GuestSignItem(int titleId, String targetPhoto) {
            this.titleId = titleId;
            this.targetPhoto = targetPhoto;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_sign_small, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.signPhoto = (WebImageView) layout.findViewById(R.id.signPhoto);
            holder.icon = (ImageView) layout.findViewById(R.id.arrow);
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(titleId);

            // The arrow shows only on new records, where a tap can start a new signature.
            holder.icon.setVisibility(isNewCreate() ? View.VISIBLE : View.INVISIBLE);

            // A signature just drawn is shown instead of the server image when both exist.
            if (!TextUtils.isEmpty(targetLocalFile)) {
                BabyUtility.displayPhotoFile(targetLocalFile, holder.signPhoto);
                return;
            }

            if (!TextUtils.isEmpty(targetPhoto)) {
                BabyUtility.displayPhotoImage(targetPhoto, holder.signPhoto);
            }
        }

        @Override
        public int getItemViewType() {
            return 7;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * With no server image, a local signature reopens the signature screen on top of it;
         * otherwise an editable record starts a blank one. With a server image, an editable new
         * record reopens the screen with the cached image as its base. Otherwise the image opens
         * full size over the activity, once it has loaded and no viewer is already showing.
         */
        @Override
        public void onClick() {
            // getItemView is null while the row is not drawn, and the holder is needed below.
            if (getItemView() == null) {
                return;
            }

            final ViewHolder holder = (ViewHolder) getItemView().getTag();
            if (TextUtils.isEmpty(targetPhoto)) {
                if (!TextUtils.isEmpty(targetLocalFile)) {
                    Uri defUri = Uri.parse(targetLocalFile);
                    startSignatureActivity(defUri);
                } else if (mEventEditable) {
                    SignatureActivity.startForResult(HealthGuestFragment.this, null, false);
                }
            } else {
                if (mEventEditable && isNewCreate()) {
                    //使用其url為key去取得cache檔案, 作為簽名的底圖
                    String key = BabyUtility.formatPhotoUrl(targetPhoto);
                    File file = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication())
                            .getDiskCache().get(key);

                    // If the image is not in the disk cache, the signature screen opens without a
                    // base image.
                    Uri defUri = null;
                    if (file != null && file.exists()) {
                        defUri = FileProviderUtility.fixUri(getActivity(), file, null);
                    }
                    startSignatureActivity(defUri);
                    return;
                }

                final WebImageView signPhoto = holder.signPhoto;
                if (signPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                    Drawable drawable = signPhoto.getDrawable().mutate();

                    //因為顯示圖片的動作是非同步, 所以有可能發生載入中cache空值
                    //即使ui顯示為一個Draw 但其實是沒圖, 所以這邊直接再取一次用此url的key拿圖
                    String key = BabyUtility.formatPhotoUrl(targetPhoto);
                    File file = signPhoto.getCacheFile(key);
                    if (file != null && file.exists() && file.length() > 0) {
                        signPhoto.setImageBitmap(signPhoto.getImageLoader().loadImageSync(key));
                        drawable = signPhoto.getDrawable().mutate();
                    }

                    // The viewer is laid over the activity frame, starting from the thumbnail's
                    // rectangle converted into that frame's coordinates.
                    FrameLayout baseView = getActionBarBaseActivity().getFrameLayout();
                    float[] result = new float[]{0, 0};
                    ChatMessageImageViewer.descendantLocationToLocal(signPhoto, baseView, result);
                    float left = result[0];
                    float top = result[1];

                    RectF rectF = new RectF(left,
                            top,
                            left + signPhoto.getWidth(),
                            top + signPhoto.getHeight());
                    ChatMessageImageViewer.showImageViewer(baseView,
                            drawable,
                            rectF);
                }
            }
        }

        /**
         * path may be null, in which case the signature screen gets no base image.
         */
        public void startSignatureActivity(Uri path) {
            SignatureActivity.startForResultWithUri(HealthGuestFragment.this,
                    path, null, false, false);
        }

        private class ViewHolder {
            TextView title;
            WebImageView signPhoto;
            ImageView icon;
        }
    }

    /**
     * One guest field, shown as a title and a one-line summary. The same class serves name, phone,
     * time, reason, measures, tocc and temperature, chosen by titleId.
     */
    private class GuestInfoItem extends ZListItem {
        private int titleId;
        /**
         * The field's JSON, null until it is set. Its shape depends on titleId; for example, the
         * name row holds an object with a single name key.
         */
        private JSONObject object;

        public GuestInfoItem(int titleId, JSONObject obj) {
            this.titleId = titleId;
            this.object = obj;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_singleline_small, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.icon = (ImageView) layout.findViewById(R.id.arrow);
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(titleId);
            // All guest info rows share one view type, so a reused view may still carry another
            // title's icon, colour or line limit; these are reset before each branch.
            holder.icon.setVisibility(View.VISIBLE);
            holder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
            holder.detail.setMaxLines(1);
            if (titleId == R.string.event_temp) {
                //顯示小數點後第一位
                String tempStr = Network.parseStringValue(object, "temperature", "36.5");
                double temperature = Double.valueOf(tempStr);
                holder.detail.setText(String.format("%.1f℃", temperature));
                // Above 37.5 the value is shown in red, matching the toddler readings.
                if (temperature > 37.5f) {
                    holder.detail.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
                }
            } else if (titleId == R.string.event_babyfile_name) {
                // The name can be changed only on new records, so the arrow shows only then.
                holder.icon.setVisibility(isNewCreate() ? View.VISIBLE : View.INVISIBLE);
                String name = Network.parseStringValue(object, "name", null);
                holder.detail.setText(name);
            } else if (titleId == R.string.toddler_event_health_guest_tel) {
                final String tel = Network.parseStringValue(object, "tel", null);
                holder.detail.setText(tel);
                // The number is shown in link colour, and tapping it dials it.
                holder.detail.setTextColor(getResources().getColor(R.color.btn_text_blue));
                holder.detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(tel)) {
                            WebAppUtility.telPhoneNumber(getActivity(), tel);
                        }
                    }
                });
            } else if (titleId == R.string.toddler_event_health_guest_time) {
                // Without an arrive time the row stays blank, even when depart is set. With only
                // arrive it uses the arrive format string; with both it shows the two times joined
                // by a tilde, for example 09:00~10:30.
                JSONObject arriveJson = Network.parseJSONObjectValue(object, "arrive");
                GregorianCalendar arriveTime = BabyEvent.parseDateTimeValue(arriveJson);
                if (arriveTime == null) {
                    holder.detail.setText(null);
                } else {
                    JSONObject departJson = Network.parseJSONObjectValue(object, "depart");
                    GregorianCalendar departTime = BabyEvent.parseDateTimeValue(departJson);
                    if (departTime == null) {
                        java.text.DateFormat sdf1 = DateFormat.getTimeFormat(getActivity());
                        String arrive = sdf1.format(arriveTime.getTime());
                        holder.detail.setText(String.format(getString(R.string.toddler_event_health_arrive), arrive));
                    } else {
                        java.text.DateFormat sdf = DateFormat.getTimeFormat(getActivity());
                        String arrive = sdf.format(arriveTime.getTime());
                        String depart = sdf.format(departTime.getTime());
                        holder.detail.setText(arrive + "~" + depart);
                    }
                }
            } else if (titleId == R.string.toddler_event_health_guest_reason) {
                // Each reason stored as an object adds its label, in a fixed order, and the
                // free-text else entry is appended last. Labels are joined with commas; for
                // example, visit and business plus else text give three comma-separated parts.
                List<String> checksList = new ArrayList<>();
                JSONObject obj = Network.parseJSONObjectValue(object, "visit");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_visit));
                }

                obj = Network.parseJSONObjectValue(object, "activity");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_activity));
                }

                obj = Network.parseJSONObjectValue(object, "business");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_business));
                }

                obj = Network.parseJSONObjectValue(object, "deliver");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_deliver));
                }

                obj = Network.parseJSONObjectValue(object, "recondition");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_recondition));
                }

                obj = Network.parseJSONObjectValue(object, "recruited");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_recruited));
                }

                obj = Network.parseJSONObjectValue(object, "check");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_guest_check));
                }

                String value = Network.parseStringValue(object, "else", null);
                if (!TextUtils.isEmpty(value)) {
                    checksList.add(value);
                }

                holder.detail.setText(TextUtils.join(",", checksList));
            } else if (titleId == R.string.toddler_event_health_management_measures) {
                // Each measure stored as an object adds its label in a fixed order, then any else
                // text, joined with commas just like the reason row.
                List<String> checksList = new ArrayList<>();
                JSONObject obj = Network.parseJSONObjectValue(object, "wearmask");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_wearmask));
                }

                obj = Network.parseJSONObjectValue(object, "washhands");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_washhands));
                }

                obj = Network.parseJSONObjectValue(object, "sterilize");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_sterilize));
                }

                obj = Network.parseJSONObjectValue(object, "changeshoes");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_changeshoes));
                }

                obj = Network.parseJSONObjectValue(object, "overshoes");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_overshoes));
                }

                obj = Network.parseJSONObjectValue(object, "gowns");
                if (obj != null) {
                    checksList.add(getString(R.string.toddler_event_health_measures_gowns));
                }

                String value = Network.parseStringValue(object, "else", null);
                if (!TextUtils.isEmpty(value)) {
                    checksList.add(value);
                }

                holder.detail.setText(TextUtils.join(",", checksList));
            } else if (titleId == R.string.toddler_event_health_guest_tocc) {
                holder.detail.setMaxLines(2);//因為內容較大所以設為2
                // Without a travel entry the row reads as unrecorded. Otherwise each of the four
                // keys gives its have text when its index is non-zero, and its no text when the
                // index is 0 or missing. For example, travel index 1 and the other three at 0 give
                // the travel-have text followed by three no texts.
                if (object == null || !object.has("travel")) {
                    holder.detail.setText(getString(R.string.unrecord));
                } else {
                    String[] needJudgeStrings = new String[]{"travel", "occupation", "contact", "gathering"};
                    int[] toolTips = new int[]{
                            R.string.toddler_event_health_guest_tocc_travel_have,
                            R.string.toddler_event_health_guest_tocc_occupation_have,
                            R.string.toddler_event_health_guest_tocc_contact_have,
                            R.string.toddler_event_health_guest_tocc_gathering_have
                    };

                    int[] noToolTips = new int[]{
                            R.string.toddler_event_health_guest_tocc_travel_no,
                            R.string.toddler_event_health_guest_tocc_occupation_no,
                            R.string.toddler_event_health_guest_tocc_contact_no,
                            R.string.toddler_event_health_guest_tocc_gathering_no
                    };

                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < needJudgeStrings.length; i++) {
                        // This local object hides the field; this.object is the whole tocc object,
                        // and object here is one key's entry.
                        JSONObject object = Network.parseJSONObjectValue(this.object, needJudgeStrings[i]);
                        int index = Network.parseIntValue(object, "index", 0);
                        if (index == 0) {
                            list.add(getString(noToolTips[i]));
                        } else {
                            list.add(getString(toolTips[i]));
                        }
                    }
                    holder.detail.setText(TextUtils.join(",", list));
                }
            }

            // Read-only records grey out both texts, but onClick still opens the pushed screens so
            // their contents can be viewed.
            if (!mEventEditable) {
                holder.title.setEnabled(false);
                holder.detail.setEnabled(false);
            }
        }

        @Override
        public int getItemViewType() {
            return 6;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * The name can be edited only on new editable records, and the temperature only when the
         * record is editable. The phone opens its dialog in any state. Time, reason, measures and
         * tocc push their own screens with the editable flag; all except tocc pass this fragment
         * to receive results through the matching save callback.
         */
        @Override
        public void onClick() {
            switch (titleId) {
                case R.string.event_babyfile_name: {
                    //修改已存在的資料, 需鎖住此欄位
                    if (!mEventEditable || !isNewCreate()) {
                        return;
                    }

                    String name = Network.parseStringValue(object, "name", null);
                    showTextDialog(titleId, name);
                }
                return;
                case R.string.event_temp: {
                    if (!mEventEditable) {
                        return;
                    }

                    String tempStr = Network.parseStringValue(object, "temperature", "36.5");
                    showTempDialog(tempStr);
                }
                return;
                case R.string.toddler_event_health_guest_tel: {
                    final String tel = Network.parseStringValue(object, "tel", null);
                    showTelphoneDialog(titleId, tel);
                }
                return;
                case R.string.toddler_event_health_guest_time: {
                    pushZFragment(GuestTimeFragemnt.newInstance(object, mEventEditable, HealthGuestFragment.this));
                }
                return;
                case R.string.toddler_event_health_guest_reason: {
                    pushZFragment(GuestReasonFragemnt.newInstance(object, mEventEditable, HealthGuestFragment.this));
                }
                return;
                case R.string.toddler_event_health_management_measures: {
                    pushZFragment(GuestMeasureFragemnt.newInstance(object, mEventEditable, HealthGuestFragment.this));
                }
                return;
                case R.string.toddler_event_health_guest_tocc: {
                    pushZFragment(GuestToccFragemnt.newInstance(object, mEventEditable));
                }
                return;
            }
        }

        /**
         * Used for the name. Input that is empty or only spaces is ignored and the old name kept.
         * Otherwise the name is stored and the button re-checked, because guests need a name to
         * save.
         */
        public void showTextDialog(int title, String text) {
            ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment
                    .newInstance(title, text);
            fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                @Override
                public void doPositiveClick(String text) {
                    if (!TextUtils.isEmpty(text.replace(" ", ""))) {
                        if (object == null) {
                            object = new JSONObject();
                        }

                        try {
                            object.put("name", text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateRightTextButton();
                    }

                    // The list is redrawn and scrolled to the top whether or not the text was
                    // accepted.
                    mZListView.notifyDataSetChanged();
                    mZListView.getListView().smoothScrollToPosition(0);
                }

                @Override
                public void doNegativeClick() {
                    mZListView.getListView().smoothScrollToPosition(0);
                }
            });
            fragment.show(getFragmentManager(), "Unit_TextDialog");
        }

        /**
         * Works like the name dialog but with a phone keypad and a character filter; blank input
         * keeps the old number. The phone is not needed to save, so the button is not re-checked.
         */
        public void showTelphoneDialog(int title, String text) {
            ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment
                    .newInstance(title, text, InputType.TYPE_CLASS_PHONE);
            fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                @Override
                public void doPositiveClick(String text) {
                    if (!TextUtils.isEmpty(text.replace(" ", ""))) {
                        if (object == null) {
                            object = new JSONObject();
                        }

                        try {
                            object.put("tel", text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mZListView.notifyDataSetChanged();
                    mZListView.getListView().smoothScrollToPosition(0);
                }

                @Override
                public void doNegativeClick() {
                    mZListView.getListView().smoothScrollToPosition(0);
                }
            });

            // Input is accepted only when it appears as a run inside the allowed characters, so a
            // typed 5 or minus sign passes and a typed letter is dropped with a toast. Returning
            // null keeps the input unchanged; returning an empty string drops it.
            fragment.setInputFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    //只允許 空串, 0~9, +-
                    final String available = "+-" + "0123456789";
                    if (!available.contains(source)) {
                        Toast.makeText(getActivity(), R.string.toddler_event_health_guest_tel_input_error, Toast.LENGTH_SHORT).show();
                        return "";
                    }

                    return null;
                }
            }}
            );
            fragment.show(getFragmentManager(), "Unit_TextDialog");
        }

        /**
         * Stores the chosen value in the row's object as one-decimal text in US format, creating
         * the object on first use, then redraws the list.
         */
        public void showTempDialog(String tempStr) {
            ChoiceTemperatureDialog.newInstance(Float.valueOf(tempStr))
                    .setOnChangeListener(new ChoiceTemperatureDialog.OnChangedListener() {
                        @Override
                        public void onChanged(double newTemp) {
                            if (object == null) {
                                object = new JSONObject();
                            }

                            try {
                                object.put("temperature", String.format(Locale.US, "%.1f", newTemp));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mZListView.notifyDataSetChanged();
                        }
                    })
                    .show(HealthGuestFragment.this.getFragmentManager(), "tempPicker");
        }

        private class ViewHolder {
            TextView title;
            TextView detail;
            ImageView icon;
        }
    }

    /**
     * One symptom with a checkbox. Its data says whether the symptom is checked and holds any
     * detail answers.
     */
    private class SymptomListItem extends ZListItem {
        private int titleId;
        /**
         * Non-null means the symptom is checked. It holds detail answers for cough, diarrhea and
         * runny nose, elseText for else, and an empty object for every other symptom.
         */
        private JSONObject symptomObj;
        private String key;

        public SymptomListItem(int titleId, String key, JSONObject obj) {
            this.titleId = titleId;
            this.key = key;
            this.symptomObj = obj;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_checkbox_detail, null);
            ViewHolder holder = new ViewHolder();
            holder.checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.detail = (TextView) layout.findViewById(R.id.detail);
            holder.arrow = (ImageView) layout.findViewById(R.id.arrow);
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(titleId);
            holder.title.setVisibility(View.VISIBLE);

            // The checked state comes from symptomObj alone; the detail text is null when
            // unchecked.
            holder.checkbox.setChecked(symptomObj != null);
            String detail = getDetail(titleId, symptomObj);
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(detail);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking runs the row's click action, which either marks the symptom present
                    // or opens its detail screen. Unchecking clears the data, blanks the detail
                    // text and re-checks the button.
                    if (holder.checkbox.isChecked()) {
                        SymptomListItem.this.onClick();
                    } else {
                        symptomObj = null;
                        holder.detail.setText(null);
                        updateRightTextButton();
                    }
                }
            });

            // Cough, diarrhea and runny nose show both the box and the arrow. else shows only the
            // arrow and is checked by entering text. Every other symptom shows only the box.
            switch (titleId) {
                case R.string.toddler_event_health_cough:
                case R.string.toddler_event_health_diarrhea:
                case R.string.toddler_event_health_runnynose:
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.checkbox.setVisibility(View.VISIBLE);
                    break;
                case R.string.toddler_event_health_else:
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.checkbox.setVisibility(View.INVISIBLE);
                    break;

                default:
                    holder.arrow.setVisibility(View.GONE);
                    holder.checkbox.setVisibility(View.VISIBLE);
                    break;
            }

            if (!mEventEditable) {
                holder.checkbox.setEnabled(false);
            }
        }

        @Override
        public int getItemViewType() {
            return 4;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Detail symptoms open HealthDetailFragment, even on read-only records when there is a
         * value to view. else opens a text dialog when the record is editable. Any other symptom
         * is marked present with an empty object.
         */
        @Override
        public void onClick() {
            switch (titleId) {
                case R.string.toddler_event_health_cough:
                case R.string.toddler_event_health_diarrhea:
                case R.string.toddler_event_health_runnynose:
                    if (!mEventEditable && symptomObj == null) {
                        return;
                    }
                    pushZFragment(HealthDetailFragment.newInstance(titleId, symptomObj, mEventEditable, HealthGuestFragment.this));
                    return;
                case R.string.toddler_event_health_else: {
                    if (!mEventEditable) {
                        return;
                    }
                    String text = null;
                    if (symptomObj != null) {
                        text = Network.parseStringValue(symptomObj, "elseText", null);
                    }
                    //只有else可以寫字
                    showTextDialog(titleId, text);
                }
                return;
                default:
                    symptomObj = new JSONObject();
                    updateRightTextButton();
                    return;
            }
        }


        /**
         * Builds the detail text from stored indexes; null data, or a symptom with no detail,
         * gives null. Cough: severityindex 0 is light, otherwise heavy, then durativeindex 0 is
         * occasional, otherwise frequent, joined by a comma. Diarrhea: frequencyindex 0 to 2 picks
         * one of three labels. Runny nose: the colour, state and volume indexes each pick a label
         * when in range; for example, 2, 0, 1 give transparent, thick and normal, joined by
         * commas.
         */
        public String getDetail(int title, JSONObject dataObj) {
            String txt = null;
            if (dataObj == null) {
                return null;
            }

            switch (title) {
                case R.string.toddler_event_health_cough: {
                    int severityindex = Network.parseIntValue(dataObj, "severityindex", 0);
                    int durativeindex = Network.parseIntValue(dataObj, "durativeindex", 0);
                    txt = severityindex == 0 ? getString(R.string.event_health_cough_light) : getString(R.string.event_health_cough_heavy);
                    txt += ",";
                    txt += durativeindex == 0 ? getString(R.string.event_health_cough_ocasual) : getString(R.string.event_health_cough_freq);
                }
                break;
                case R.string.toddler_event_health_diarrhea: {
                    int[] names = new int[]{R.string.toddler_event_health_frequency_one,
                            R.string.toddler_event_health_frequency_two,
                            R.string.toddler_event_health_frequency_three};

                    int frequencyindex = Network.parseIntValue(dataObj, "frequencyindex", 0);
                    // The index check keeps values outside the three labels from reading past the
                    // array; such values leave the text null.
                    if (frequencyindex < 3) {
                        txt = getString(names[frequencyindex]);
                    }
                }
                break;
                case R.string.toddler_event_health_runnynose: {
                    int[] colornames = new int[]{R.string.event_sniver_yellow,
                            R.string.event_sniver_green,
                            R.string.event_sniver_transparent,
                            R.string.event_sniver_white};

                    int[] statenames = new int[]{R.string.event_sniver_thick,
                            R.string.event_sniver_common,
                            R.string.event_sniver_thin};

                    int[] volnames = new int[]{R.string.event_sniver_much,
                            R.string.event_sniver_normal,
                            R.string.event_sniver_little};

                    int colorindex = Network.parseIntValue(dataObj, "colorindex", 0);
                    int stateindex = Network.parseIntValue(dataObj, "stateindex", 0);
                    int volindex = Network.parseIntValue(dataObj, "volindex", 0);

                    if (colorindex < 4) {
                        txt = getString(colornames[colorindex]);
                    }
                    if (stateindex < 3) {
                        txt += "," + getString(statenames[stateindex]);
                    }
                    if (volindex < 3) {
                        txt += "," + getString(volnames[volindex]);
                    }
                }
                break;
                case R.string.toddler_event_health_else: {
                    txt = Network.parseStringValue(dataObj, "elseText", null);
                }
                break;
            }
            return txt;
        }

        /**
         * Blank or space-only text unchecks else; any other text is stored as elseText. Cancel
         * leaves the row unchanged.
         */
        public void showTextDialog(int title, String text) {
            ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment
                    .newInstance(title, text);
            fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
                @Override
                public void doPositiveClick(String text) {
                    if (TextUtils.isEmpty(text.replace(" ", ""))) {
                        symptomObj = null;
                    } else {
                        symptomObj = new JSONObject();
                        try {
                            symptomObj.put("elseText", text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    updateRightTextButton();
                    mZListView.notifyDataSetChanged();
                }

                @Override
                public void doNegativeClick() {

                }
            });
            fragment.show(getFragmentManager(), "Unit_TextDialog");
        }

        private class ViewHolder {
            CheckBox checkbox;
            TextView title;
            TextView detail;
            ImageView arrow;
        }
    }

    /**
     * The toddler text note, a double-tap edit field that is always the last row.
     */
    private class SpecialNoteItem extends ZListItem {
        /**
         * Updated by the text watcher on every keystroke; getEventInformation reads it directly.
         */
        private String specialnote;


        public SpecialNoteItem(String specialnote) {
            this.specialnote = specialnote;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_edittext_doubletap, null);
            ViewHolder holder = new ViewHolder();
            holder.editText = (EditText) layout.findViewById(R.id.editText);
            holder.editText.setHint(R.string.event_health_detail);
            holder.doubleTapTip = (TextView) layout.findViewById(R.id.doubleTapTip);
            holder.editText.setOnClickListener(new TextUtility.DoubleClickListener(holder.editText, 0));
            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.editText.setText(specialnote);
            // The watcher writes each change straight into specialnote, so no separate save step
            // is needed.
            holder.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    specialnote = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            TextUtility.applyTextSizeSetting(holder.editText);
            // The double-tap tip shows only on read-only records, which also make the text
            // read-only.
            holder.doubleTapTip.setVisibility(mEventEditable ? View.GONE : View.VISIBLE);
            if (!mEventEditable) {
                applyEditTextReadOnly(holder.editText, 0);
            }
            applyTextViewInListViewStyle(holder.editText, mZListView.getListView());
        }

        @Override
        public int getItemViewType() {
            return 5;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        private class ViewHolder {
            EditText editText;
            TextView doubleTapTip;
        }
    }

    /**
     * The guest note: a text field with a photo picker, hosted by a SingleImageSelector fragment
     * added for this row.
     */
    private class PhotoNoteItem extends ZListItem {
        private String photo;
        private String specialnote;
        /**
         * The selector currently shown in this row; getEventInformation reads the chosen URL and
         * local path from it.
         */
        private SingleImageSelector mSingleImageSelector;

        public PhotoNoteItem(String photo, String specialnote) {
            this.photo = photo;
            this.specialnote = specialnote;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            FragmentManager fm = getFragmentManager();

            //清除舊的fragment, 並保留已選擇的本機圖片路徑
            String localFile = null;
            if (mSingleImageSelector != null) {
                localFile = mSingleImageSelector.getImageLocalPath();
            }
            mSingleImageSelector = (SingleImageSelector) fm.findFragmentById(R.id.single_image_selector);
            if (mSingleImageSelector != null) {
                // commitNow removes the old selector at once, so its container is free before the
                // new selector is added.
                fm.beginTransaction().remove(mSingleImageSelector).commitNowAllowingStateLoss();
                mSingleImageSelector = null;
            }

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_edittext_photo, null);
            mSingleImageSelector = new SingleImageSelector();
            // commit only schedules the add, so the new selector attaches after getView returns.
            fm.beginTransaction().add(R.id.single_image_selector, mSingleImageSelector).commit();

            ViewHolder holder = new ViewHolder();
            holder.editText = (EditText) layout.findViewById(R.id.editText);
            holder.editText.setOnClickListener(new TextUtility.DoubleClickListener(holder.editText, 0));
            holder.doubleTapTip = (TextView) layout.findViewById(R.id.doubleTapTip);
            layout.setTag(holder);

            // A local image picked earlier is carried over to the new selector; otherwise it shows
            // the visitor placeholder.
            if (!TextUtils.isEmpty(localFile)) {
                mSingleImageSelector.setImageLocalPath(localFile);
            } else {
                mSingleImageSelector.setAddphotoId(R.drawable.ic_visitor);
            }
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.editText.setText(specialnote);
            holder.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    specialnote = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            TextUtility.applyTextSizeSetting(holder.editText);
            holder.doubleTapTip.setVisibility(mEventEditable ? View.GONE : View.VISIBLE);
            if (!mEventEditable) {
                applyEditTextReadOnly(holder.editText, 0);
            }
            applyTextViewInListViewStyle(holder.editText, mZListView.getListView());

            // Editability is passed on to the selector, and a stored server photo is loaded when
            // there is one.
            if (mSingleImageSelector != null) {
                mSingleImageSelector.setEditable(mEventEditable);

                if (!TextUtils.isEmpty(photo)) {
                    mSingleImageSelector.setImageUrl(photo);
                }
            }
        }

        @Override
        public int getItemViewType() {
            return 8;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        private class ViewHolder {
            EditText editText;
            TextView doubleTapTip;
        }

    }

    /**
     * A read-only line shown when a guest record came from a QR code.
     */
    private class ResourceItem extends ZListItem {
        private int titleId;
        /**
         * Only the value qr ever reaches this row, and it is written back as event.resource on
         * save.
         */
        private String resource;

        public ResourceItem(int titleId, String resource) {
            this.titleId = titleId;
            this.resource = resource;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listitem_textview_small, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) layout.findViewById(R.id.title);
            holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.listitem_detail));

            layout.setTag(holder);
            return layout;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(titleId);
        }

        @Override
        public int getItemViewType() {
            return 9;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {
        }

        private class ViewHolder {
            TextView title;
        }

    }


}
