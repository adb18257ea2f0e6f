/*
 * Edits a guest's four yes/no style answers, named in toccKeys, each made of a two-option segment
 * control and a note row. The parallel lists sgList, llList and editList hold these views in
 * toccKeys order, so index i refers to the same item in every loop. onViewCreated reads an
 * optional JSON string and an editable flag from the arguments, fills the lists, and wires
 * listeners that show or hide the note row and recompute the Done button. Done builds a JSON
 * object keyed by toccKeys, hands it to the HealthGuestFragment found by its class-name tag, and
 * pops this fragment.
 */
package com.velvivex.toddlercare.ui.children

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.get
import com.velvivex.itofoolibrary.common.SegmentControl
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.TextUtility
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.toddler.event.HealthGuestFragment
import org.json.JSONException
import org.json.JSONObject

class GuestToccFragemnt : ZFragment() {
    /**
     * This order must match the order in which views are added to the three lists below, because
     * every loop pairs them by position.
     */
    var toccKeys: Array<String> = arrayOf("travel", "occupation", "contact", "gathering")
    var sgList: MutableList<SegmentControl> = ArrayList()
    var llList: MutableList<LinearLayout> = ArrayList()
    var editList: MutableList<EditText> = ArrayList()

    private var sg_travel: SegmentControl? = null
    private var ll_travel: LinearLayout? = null
    private var travel_detail: EditText? = null
    private var sg_occupation: SegmentControl? = null
    private var ll_occupation: LinearLayout? = null
    private var occupation_detail: EditText? = null
    private var sg_contact: SegmentControl? = null
    private var ll_contact: LinearLayout? = null
    private var contact_detail: EditText? = null
    private var sg_gathering: SegmentControl? = null
    private var ll_gathering: LinearLayout? = null
    private var gathering_detail: EditText? = null
    private var mJsonObject: JSONObject? = null

    /**
     * Set from the isEnable argument; when it is false, Done stays disabled whatever the answers
     * are.
     */
    private var mEventEditable: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.toddler_health_tocc,null)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        super.setBackButton()
        super.setCustomTitle(R.string.toddler_event_health_guest_tocc)
        super.setRightTextButton(R.string.done, object : View.OnClickListener{
            override fun onClick(arg0: View) {
                // Example: travel on the first option and contact on the second with note "x" give
                // {"travel":{"index":0},"contact":{"index":1,"note":"x"},...}; a note is written
                // only for index 1.
                val jsonObject: JSONObject = JSONObject()

                for (i in 0..toccKeys.size -1) {
                    val temp: JSONObject = JSONObject()
                    val sgItem: SegmentControl = sgList.get(i);
                    // Only the first child is tested, so any other state, including nothing
                    // checked, is saved as index 1 together with its note.
                    val firstRadioButton: RadioButton = sgItem.get(0) as RadioButton
                    if (firstRadioButton.isChecked) {
                        temp.put("index", 0);
                    } else {
                        temp.put("index", 1);
                        temp.put("note", editList.get(i).getText());
                    }

                    jsonObject.put(toccKeys.get(i), temp);
                }

                // If no HealthGuestFragment is registered under its class name, the answers are
                // discarded but the screen still closes.
                val fragment: HealthGuestFragment? = fragmentManager?.findFragmentByTag(
                    HealthGuestFragment::class.java.getName()
                ) as? HealthGuestFragment
                if (fragment != null) {
                    fragment.onToccSave(jsonObject);
                }

                popSelfFragment();

            }

        })


        try {
            val args: Bundle? = getArguments()
            if (args != null){
                // A missing flag defaults to editable.
                mEventEditable = args.getBoolean(ARG_KEY_IS_ENABLE,true)
                val jsonStr: String? = args.getString(ARG_KEY_GUESTTOCC,null)
                // An absent or empty string leaves mJsonObject null.
                if (!TextUtils.isEmpty(jsonStr)) {
                    mJsonObject = JSONObject(jsonStr)
                }

            }
        } catch (e: JSONException) {
            // Malformed JSON is only logged, which leaves mJsonObject null, just as when no string
            // was passed.
            e.printStackTrace()
        }

        // Each view is looked up with !!, so every one of these ids must exist in the layout.
        sg_travel = view.findViewById(R.id.sg_travel);
        sgList.add(sg_travel!!);
        sg_occupation = view.findViewById(R.id.sg_occupation);
        sgList.add(sg_occupation!!);
        sg_contact = view.findViewById(R.id.sg_contact);
        sgList.add(sg_contact!!);
        sg_gathering = view.findViewById(R.id.sg_gathering);
        sgList.add(sg_gathering!!);

        ll_travel = view.findViewById(R.id.ll_travel);
        llList.add(ll_travel!!);
        ll_occupation = view.findViewById(R.id.ll_occupation);
        llList.add(ll_occupation!!);
        ll_contact = view.findViewById(R.id.ll_contact);
        llList.add(ll_contact!!);
        ll_gathering = view.findViewById(R.id.ll_gathering);
        llList.add(ll_gathering!!);

        travel_detail = view.findViewById(R.id.travel_detail);
        editList.add(travel_detail!!);
        occupation_detail = view.findViewById(R.id.occupation_detail);
        editList.add(occupation_detail!!);
        contact_detail = view.findViewById(R.id.contact_detail);
        editList.add(contact_detail!!);
        gathering_detail = view.findViewById(R.id.gathering_detail);
        editList.add(gathering_detail!!);

        for (i in 0..toccKeys.size-1){
            // The note field is only shown when the second option is checked
            sgList.get(i).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
                override fun onCheckedChanged(group: RadioGroup, checkId: Int) {
                    // The check compares against the first child's id, so any other id, including
                    // -1 after a clearCheck, shows the note row.
                    if (group.get(0).getId() == checkId){
                        llList.get(i).setVisibility(View.GONE);
                    }else{
                        llList.get(i).setVisibility(View.VISIBLE);
                    }
                    updateRightTextButton();
                }

            });

            editList.get(i).addTextChangedListener(object: TextWatcher{
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateRightTextButton();
                }

                override fun afterTextChanged(s: Editable) {
                }

            });

            editList.get(i).setOnClickListener(TextUtility.DoubleClickListener(editList.get(i),0));

            val jsObj: JSONObject? = Network.parseJSONObjectValue(mJsonObject, toccKeys.get(i));
            // A missing index falls back to the default 0; any value other than 0 selects the
            // second option.
            val index: Int = Network.parseIntValue(jsObj, "index", 0);
            val note: String? = Network.parseStringValue(jsObj, "note", null);
            if (index == 0){
                // Calling check fires the listener set above whenever it changes the selection, so
                // row visibility and the Done state follow the loaded data.
                sgList.get(i).check(sgList.get(i).get(0).getId());
            }else{
                sgList.get(i).check(sgList.get(i).get(1).getId())
            }
            // The note is restored even for index 0, so it is still there if the user switches to
            // the second option.
            editList.get(i).setText(note);


        }

        TextUtility.applyTextSizeSetting(travel_detail);
        TextUtility.applyTextSizeSetting(occupation_detail);
        TextUtility.applyTextSizeSetting(contact_detail);
        TextUtility.applyTextSizeSetting(gathering_detail);

        // This final pass covers items whose check call left the selection unchanged and so did
        // not run the listener.
        updateRightTextButton();
    }

    // Done is enabled only if every item with the second option checked has a non-blank note
    private fun updateRightTextButton(){
        // Example: contact on the second option with note "  " trims to empty, which sets enabled
        // to false and disables Done; with every item on the first option, enabled stays true.
        var enabled:Boolean = true;
        for (i in 0 .. sgList.size -1){
           val secondRaidoButn: RadioButton = sgList.get(i).get(1) as RadioButton;
           if (secondRaidoButn.isChecked()){
               val remarkText: String = editList.get(i).getText().toString();
               if (TextUtils.isEmpty(remarkText.trim())){
                   enabled = false;
                   break;
               }

           }

        }

        enableRightTextButton(mEventEditable && enabled);
    }

    companion object {
        const val ARG_KEY_IS_ENABLE: String = "isEnable";
        const val ARG_KEY_GUESTTOCC: String = "guest_tocc";

        @JvmStatic
        fun newInstance(guesttocc: JSONObject?, isEnable: Boolean) =
            GuestToccFragemnt().apply {
                arguments = Bundle().apply {
                    // The JSON is passed as a string and parsed again in onViewCreated; a null
                    // object stores a null string, which the isEmpty check there skips.
                    putString(ARG_KEY_GUESTTOCC, guesttocc?.toString())
                    putBoolean(ARG_KEY_IS_ENABLE, isEnable)
                }
            }
    }
}
