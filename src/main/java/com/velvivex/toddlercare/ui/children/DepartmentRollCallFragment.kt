/*
 * Shows a roll-call screen for one department, either a class or an activity group, and lets staff
 * mark which babies have arrived and send the result. newInstance packs the arguments. onCreate
 * reads them into fields. onViewCreated fills `list` (every baby) and `selectlist` (babies marked
 * arrived), either from an existing record in `rollcallVo` or from class or activity-group data,
 * then wires the adapter and the select-all toggle. It also fires two queries whose parsed events
 * fill two maps keyed by baby id, and the adapter reads those maps. onClickSend turns both lists
 * into one JSON event: a new roll call goes to BabyEvent.sInstance.addMultiEvent, and an existing
 * one is posted as an edit request. canEdit gates every selection change.
 */
package com.velvivex.toddlercare.ui.children

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velvivex.itofoo.event.EventOperation
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.common.WebImageView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.data.BabyInformation
import com.velvivex.itofoolibrary.data.BabyList
import com.velvivex.itofoolibrary.data.EventInformation
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.CalendarUtility
import com.velvivex.itofoolibrary.util.ToastUtil
import com.velvivex.itofoolibrary.util.setSuffixEllipsize
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.children.BabyData
import com.velvivex.toddlercare.data.RollCallData
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in fields so that row click listeners, the select-all toggle and the send
 * path all read and change the same two lists.
 */
class DepartmentRollCallFragment : ZFragment() {
    /**
     * Stays -1 when no argument is given. It is used as a class id when rollcallType is 0 and as
     * an activity-group id for any other value.
     */
    var departmentId = -1
    var departmentName: String? = null
    var rollcallType = 0
    /**
     * Non-null means an existing roll-call record is shown or edited. Null means a new roll call
     * is being taken.
     */
    var rollcallVo: RollCallData.RollCallVo? = null
    /**
     * Every baby on the roll. The adapter is built on this same instance, so changes here show up
     * after notifyDataSetChanged.
     */
    var list = ArrayList<BabyInformation>()
    /**
     * The subset of `list` marked as arrived. It holds the same object instances as `list`, so
     * contains and containsAll checks against `list` line up.
     */
    var selectlist = ArrayList<BabyInformation>()
    lateinit var adapter: DepartmentRollCallAdapter
    lateinit var tv_date: TextView
    lateinit var iv_info: ImageView
    lateinit var iv_select_all: ImageView
    lateinit var tv_time: TextView
    lateinit var tv_count: TextView
    lateinit var listView: ListView
    /**
     * Holds at most one absence event per baby id, the one with the earliest _time (see
     * addEventMap). The adapter shows the absence icon from this map and from the leave map.
     */
    val mAbsenceMap: HashMap<Int, EventInformation> = HashMap()
    val mAskforleaveMap: HashMap<Int, EventInformation> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields keep their defaults: id -1, no name, type 0 and no record,
        // which is the new-roll-call path.
        arguments?.let { args ->
            departmentId = args.getInt(ARG_KEY_DEPARTMENTID)
            departmentName = args.getString(ARG_KEY_DEPARTMENTNAME)
            rollcallType = args.getInt(ARG_KEY_ROLLCALLTYPE)
            // The cast is to a nullable type, so a missing or null value becomes null rather than
            // throwing.
            rollcallVo = args.getSerializable(ARG_KEY_ROLLCALLVO) as RollCallData.RollCallVo?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the layout's root parameters are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_department_roll_call, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setBackButton()
        setCustomTitle(departmentName + " - " + getString(R.string.roll_call_title))
        // Posted so the ellipsizing runs after the title view has been laid out, keeping the " - "
        // suffix visible while the department name is shortened; not once the screen has closed.
        titleBarTitle.post {
            val departmentName = departmentName
            if (departmentName != null && isAdded) {
                val textView = titleBarTitle
                textView.setSuffixEllipsize(departmentName, " - " + getString(R.string.roll_call_title))
            }
        }

        // When editing is not allowed, the right button gets empty text and no listener, so there
        // is nothing to send.
        if (this.canEdit()) {
            setRightTextButton(R.string.send) { onClickSend() }
        } else {
            setRightTextButton("", null)
        }

        tv_date = view.findViewById<View>(R.id.tv_date) as TextView
        iv_info = view.findViewById<View>(R.id.iv_info) as ImageView
        iv_select_all = view.findViewById<View>(R.id.iv_select_all) as ImageView
        tv_time = view.findViewById<View>(R.id.tv_time) as TextView
        tv_count = view.findViewById<View>(R.id.tv_count) as TextView
        listView = view.findViewById<View>(R.id.listView) as ListView

        // The fields outlive the view. If the view is created again, for example when coming back
        // from the back stack, the lists would otherwise receive the babies a second time.
        list.clear()
        selectlist.clear()

        if (rollcallVo != null) {
            if (rollcallVo != null && rollcallVo!!.totalbabies != null) {
                list.addAll(rollcallVo!!.totalbabies!!)
            }
            if (rollcallVo != null && rollcallVo!!.actualarrivals != null) {
                for (babyInformation in rollcallVo!!.actualarrivals!!) {
                    // Each arrival is matched to the entry in `list` by _babyid, and the `list`
                    // instance is stored. An arrival with no match in totalbabies is dropped.
                    val findItem = list.firstOrNull { it._babyid == babyInformation._babyid }
                    findItem?.let { selectlist.add(it) }
                }
            }
            val format = DateFormat.getDateInstance(DateFormat.FULL)
            tv_date.text = format.format(rollcallVo?.time?.time)
            val simpleDateFormat = SimpleDateFormat("HH:mm")
            tv_time.text = simpleDateFormat.format(rollcallVo?.time?.time)

            if (EventOperation.checkOver72Hour(rollcallVo?.time)){
                enableRightTextButton(false)
            }
        } else {
            // New roll call: type 0 loads the class's babies from BabyData. Any other type loads
            // the activity group's babies, and a null result leaves the list empty.
            if (rollcallType == 0) {
                list.addAll(BabyData.getInstance().getBabyListByClassId(departmentId))
            } else {
                RollCallData.INSTANCE.getActivityGroupBabys(departmentId)?.run {
                    list.addAll(this)
                }
            }
            tv_date.text = DateFormat.getDateInstance(DateFormat.FULL).format(GregorianCalendar().getTime())
            // A new roll call shows today's date but no time, since its time is only set when it
            // is sent.
            tv_time.text = null
        }

        adapter = DepartmentRollCallAdapter(list)
        listView.adapter = adapter
        iv_info.setOnClickListener { showAlertDialog() }

        // containsAll on an empty `list` is true, so a department with no babies starts with
        // select-all shown as on.
        if (selectlist.containsAll(list)) {
            iv_select_all.setImageResource(R.drawable.rollcall_all_on)
        } else {
            iv_select_all.setImageResource(R.drawable.rollcall_all_off)
        }
        // This works as a toggle. When every baby is selected it clears the selection, otherwise
        // it selects all. Clearing before addAll keeps entries from being duplicated.
        iv_select_all.setOnClickListener {
            if (!canEdit()) {
                return@setOnClickListener
            }
            if (selectlist.containsAll(list)) {
                selectlist.clear()
                iv_select_all.setImageResource(R.drawable.rollcall_all_off)
            } else {
                selectlist.clear()
                selectlist.addAll(list)
                iv_select_all.setImageResource(R.drawable.rollcall_all_on)
            }
            updateCount()
            // Sending is only enabled while at least one baby is selected.
            enableRightTextButton(!selectlist.isEmpty())
            adapter.notifyDataSetChanged()
        }

        enableRightTextButton(!selectlist.isEmpty())
        updateCount()

        // Both lookups use the record's time when a record is shown, otherwise the current time.
        val time = rollcallVo?.time ?: GregorianCalendar()
        queryAbsence(time)
        queryAskforleave(time)
    }
    
    /**
     * A new roll call is always editable. An existing record is editable only when checkOver72Hour
     * is false for its time and RollCallData.canEdit accepts its userid; a null userid is passed
     * as 0.
     */
    fun canEdit(): Boolean{
        if (rollcallVo == null) {
            return true
        } else {
            if (EventOperation.checkOver72Hour(rollcallVo?.time)) {
                return false
            }
            if (RollCallData.INSTANCE.canEdit(rollcallVo?.userid ?: 0)){
                return true
            }
            return false
        }
    }

    /**
     * Shows the selection as a fraction. For example, 3 of 20 selected gives "<label> : 3/20",
     * where the label string differs between a stored record and a new roll call.
     */
    fun updateCount() {
        if (rollcallVo != null) {
            tv_count.text = getString(R.string.roll_call_baby_record_count) + " : " + selectlist.size + "/" + list.size
        } else {
            tv_count.text = getString(R.string.roll_call_baby_count) + " : " + selectlist.size + "/" + list.size
        }
    }

    /**
     * Both button callbacks are empty, so the dialog only shows the tips text.
     */
    fun showAlertDialog() {
        val dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.roll_call_info_tips, object : ZDialogFragment.OnDialogButtonClickListener {
            override fun doPositiveClick() {}
            override fun doNegativeClick() {}
        })
        dialog.show(requireFragmentManager(), "roll_book_info_tips")
    }

    /**
     * A new template is built on each read. onClickSend clones it once per selected baby for a new
     * roll call.
     */
    val eventInformation: EventInformation
        get() {
            val eventInfo = EventInformation()
            eventInfo._type = ItofooProtocol.BabyEvent.ROLLCALL.event
            if (rollcallVo != null) {
                eventInfo._eventId = rollcallVo?.eventid ?: 0
                eventInfo._time = rollcallVo?.time
            } else {
                eventInfo._eventId = 0
                // A new roll call is stamped with the current time converted by
                // CalendarUtility.getUtcTime. Its event id is 0 and its state is Local until it is
                // synced.
                eventInfo._time = CalendarUtility.getUtcTime(GregorianCalendar())
            }
            eventInfo._state = EventInformation.EventState.Local
            eventInfo._userId = Network.getInstance().userId
            eventInfo._communityId = BabyList.getInstance().communityId
            eventInfo._shared = false
            eventInfo._tag = 0
            return eventInfo
        }

    /**
     * The send button is disabled first so that repeated taps do not send twice. Only the
     * failed-edit branch turns it back on.
     */
    fun onClickSend() {
        enableRightTextButton(false)
        val event = JSONObject()
        try {
            // The payload carries type, key, an optional "class" object, and a "baby" object with
            // the "actualarrivals" and "totalbabies" arrays.
            event.put("type", ItofooProtocol.BabyEvent.ROLLCALL.event)
            if (rollcallVo != null) {
                event.put("key", rollcallVo!!.key)
                val `object` = JSONObject()
                `object`.put("classid", rollcallVo!!.classid)
                `object`.put("classname", rollcallVo!!.classname)
                `object`.put("clsaalogo", rollcallVo!!.clsaalogo)
                `object`.put("classtype", rollcallVo!!.classtype)
                event.put("class", `object`)
            } else {
                // Each new roll call gets a fresh random UUID as its key. An edit reuses the
                // record's key.
                val key = UUID.randomUUID().toString()
                event.put("key", key)
                event.put("checkpermission", 0)

                if (rollcallType == 0) {
                    val classInformation = BabyData.getInstance().getClassById(departmentId)
                    // If the class or activity group is not found, the "class" object is left out
                    // and the rest of the event is still built.
                    if (classInformation != null) {
                        val `object` = JSONObject()
                        `object`.put("classid", departmentId)
                        `object`.put("classname", classInformation._name)
                        `object`.put("clsaalogo", classInformation._logo)
                        `object`.put("classtype", rollcallType)
                        event.put("class", `object`)
                    }
                } else {
                    val activityGroupVo = RollCallData.INSTANCE.mActivityGroupMap[departmentId]
                    if (activityGroupVo != null) {
                        val `object` = JSONObject()
                        `object`.put("classid", departmentId)
                        `object`.put("classname", activityGroupVo.name)
                        `object`.put("clsaalogo", activityGroupVo.logo)
                        `object`.put("classtype", rollcallType)
                        event.put("class", `object`)
                    }
                }
            }

            // Arrived and total babies are written with the same fields. "babyborn" is added only
            // when _born is set.
            val babyObject = JSONObject()
            val array1 = JSONArray()
            for (baby in selectlist) {
                val `object` = JSONObject()
                `object`.put("babyid", baby._babyid)
                `object`.put("babyname", baby._name)
                `object`.put("babyphoto", baby._photo)
                `object`.put("babysex", baby._sex)
                if (baby._born != null) {
                    `object`.put("babyborn", BabyEvent.createJSONObject(baby._born))
                }
                array1.put(`object`)
            }
            babyObject.put("actualarrivals", array1)

            val array2 = JSONArray()
            for (baby in list) {
                val `object` = JSONObject()
                `object`.put("babyid", baby._babyid)
                `object`.put("babyname", baby._name)
                `object`.put("babyphoto", baby._photo)
                `object`.put("babysex", baby._sex)
                if (baby._born != null) {
                    `object`.put("babyborn", BabyEvent.createJSONObject(baby._born))
                }
                array2.put(`object`)
            }
            babyObject.put("totalbabies", array2)

            event.put("baby", babyObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // New roll call: the same event JSON goes out once per selected baby. For example, 3
        // selected babies give a babys array of their 3 ids and 3 clones of the template.
        if (rollcallVo == null) {
            val info = eventInformation
            info._event = event

            val babys = IntArray(selectlist.size)
            val infos = Array(selectlist.size) { info.clone() as EventInformation }
            for (i in babys.indices) {
                babys[i] = 0
            }
            for (i in selectlist.indices) {
                babys[i] = selectlist[i]._babyid
            }

            BabyEvent.sInstance.addMultiEvent(babys, infos)
            // The screen closes right after the events are handed over, without waiting for a
            // network reply.
            popSelfFragment()
        } else {
            // If the selection has the same size as the stored arrivals and all of it is contained
            // in them, nothing changed. For example, stored [A, B] and selected [B, A] closes the
            // screen without a request.
            if (rollcallVo!!.actualarrivals != null && rollcallVo!!.actualarrivals!!.size == selectlist.size) {
                if (rollcallVo != null) {
                    if (rollcallVo!!.actualarrivals != null &&
                            rollcallVo!!.actualarrivals!!.containsAll(selectlist)) {
                        popSelfFragment()
                        return
                    }
                }
            }
            // The time limit is checked again at send time. On refusal the toast is shown and the
            // send button stays disabled.
            if (EventOperation.checkOver72Hour(rollcallVo?.time)) {
                ToastUtil.show(R.string.event_modify_1076)
                return
            }
            // A progress dialog is requested with a 500 ms delay argument. The reply handler hides
            // it under the same tag.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "rollcall_edit_progress", false, 500L)

            // The edit request wraps the built event together with the record's type, key and
            // time.
            val rootObject = JSONObject()
            rootObject.put("type", ItofooProtocol.BabyEvent.ROLLCALL.event)
            rootObject.put("event", event)
            rootObject.put("key", rollcallVo?.key)
            rootObject.put("time", BabyEvent.createJSONObject(rollcallVo?.time))

            Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.EDITBABYROLLCALLEVENT.command,
                    "kidsrun/service", rootObject, BabyList.getInstance().communityId) { _, _, _, retCode ->
                runOnResume {
                    ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(fragmentManager, "rollcall_edit_progress")
                    when (retCode) {
                        0 -> {
                            // On success the held record's arrivals are replaced by the current
                            // selection before the screen closes.
                            rollcallVo?.actualarrivals?.let{it.clear()}
                            rollcallVo?.actualarrivals?.let{it.addAll(selectlist)}
                            popSelfFragment()
                        }
                        // Code 1076 shows the same message as the local time-limit check and
                        // leaves the send button disabled. Any other non-zero code re-enables it
                        // so the user can retry.
                        1076 ->
                            ToastUtil.show(R.string.event_modify_1076)
                        else ->{
                            ToastUtil.show(R.string.event_send_fail_tips)
                            enableRightTextButton(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds babies to rows. Selection state comes from the fragment's `selectlist`, and the
     * absence icon comes from the two event maps.
     */
    inner class DepartmentRollCallAdapter(var list: ArrayList<BabyInformation>) : BaseAdapter() {
        override fun getCount() = list.size

        override fun getItem(position: Int): Any = list[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled. A new row gets a ViewHolder stored in its tag, and a reused row
            // takes the holder back from the tag.
            var convertView = convertView
            val holder: ViewHolder
            if (convertView == null) {
                holder = ViewHolder()
                convertView = requireActivity().layoutInflater.inflate(R.layout.listitem_department_rollcall, null)
                holder.image = convertView!!.findViewById<View>(R.id.image) as WebImageView
                holder.name = convertView.findViewById<View>(R.id.title) as TextView
                holder.absence = convertView.findViewById<View>(R.id.absence) as ImageView
                holder.selector = convertView.findViewById<View>(R.id.selector) as ImageView
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val information = list[position]
            // The sex-based drawable serves as both the placeholder and the error image.
            val defaultPhoto = if (information.isGirl) R.drawable.girl else R.drawable.boy
            // A non-empty relative photo path is joined to domainSSL, so "p/x.jpg" becomes
            // "<domainSSL>/p/x.jpg". No photo gives an empty URL, which leaves the image to the
            // default drawable.
            val photoURL = if (information._photo != null && information._photo!!.isNotEmpty()) {
                String.format("%s/%s", Network.getInstance().domainSSL, information._photo)
            } else {
                ""
            }
            holder.image.setImageURL(photoURL, defaultPhoto, defaultPhoto)
            holder.name.text = information._name

            if (selectlist.contains(information)) {
                holder.selector.setImageResource(R.drawable.rollcall_select_on)
            } else {
                holder.selector.setImageResource(R.drawable.rollcall_select_off)
            }

            // The listener is set again on every bind because a recycled row must act on the baby
            // now bound to it and on this holder.
            convertView.setOnClickListener {
                if (!canEdit()) {
                    return@setOnClickListener
                }
                if (selectlist.contains(information)) {
                    selectlist.remove(information)
                    holder.selector.setImageResource(R.drawable.rollcall_select_off)
                    // Removing any baby always turns select-all off. Adding a baby turns it on
                    // only once every baby in the list is selected.
                    iv_select_all.setImageResource(R.drawable.rollcall_all_off)
                } else {
                    selectlist.add(information)
                    holder.selector.setImageResource(R.drawable.rollcall_select_on)
                    if (selectlist.containsAll(list)) {
                        iv_select_all.setImageResource(R.drawable.rollcall_all_on)
                    }
                }
                updateCount()
                enableRightTextButton(!selectlist.isEmpty())
            }

            // The absence icon is shown if either map has an entry for the baby, and both entries
            // are passed to the click handler.
            val absence = mAbsenceMap[information._babyid]
            val askforleave = mAskforleaveMap[information._babyid]
            if (absence == null && askforleave == null) {
                holder.absence.visibility = View.INVISIBLE
            } else {
                holder.absence.visibility = View.VISIBLE
            }
            holder.absence.setOnClickListener { onAbsenceClick(information._babyid, absence, askforleave) }
            return convertView
        }

        inner class ViewHolder {
            lateinit var image: WebImageView
            lateinit var name: TextView
            lateinit var absence: ImageView
            lateinit var selector: ImageView
        }
    }

    /**
     * Asks the server for absence events for every listed baby. The range bounds come from
     * BabyEvent.getIntDate called with true and then false on the given date.
     */
    private fun queryAbsence(date: GregorianCalendar) {
        val body = JSONObject()
        try {
            val array = JSONArray()
            for (baby in list) {
                array.put(baby._babyid)
            }
            body.put("babyid", array)
            val range = JSONObject()
            range.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, true)))
            range.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, false)))
            body.put("range", range)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYABSENCE.command,
                "kidsrun/service", body, BabyList.getInstance().communityId) {
            _, _, response, retCode ->
            runOnResume {
                // Only this map is cleared before parsing. parseEvents sorts entries into either
                // map by each event's type. The adapter is refreshed even when the request failed.
                if (retCode == 0) {
                    mAbsenceMap.clear()
                    parseEvents(response!!)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Same request shape as queryAbsence but with the ask-for-leave command. Its reply goes
     * through the same parseEvents.
     */
    private fun queryAskforleave(date: GregorianCalendar) {
        val body = JSONObject()
        try {
            val array = JSONArray()
            for (baby in list) {
                array.put(baby._babyid)
            }
            body.put("babyid", array)
            val range = JSONObject()
            range.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, true)))
            range.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, false)))
            body.put("range", range)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.command,
                "kidsrun/service", body, BabyList.getInstance().communityId) {
            _, _, response, retCode ->
            runOnResume {
                if (retCode == 0) {
                    mAskforleaveMap.clear()
                    parseEvents(response!!)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Walks the "events" array and turns each usable entry into an EventInformation filed under
     * its baby id.
     */
    private fun parseEvents(jsonObj: JSONObject) {
        val events = Network.parseJSONArrayValue(jsonObj, "events")
        if (events != null && events.length() > 0) {
            val length = events.length()
            for (i in 0 until length) {
                val object2 = events.optJSONObject(i) ?: continue

                val baby = Network.parseJSONObjectValue(object2, "baby")
                val eventid = Network.parseIntValue(object2, "eventid", 0)
                val event = Network.parseJSONObjectValue(object2, "event")
                // -2 marks a missing type. The nested event's type is tried next, and the entry is
                // skipped if both are missing. A type found this way is written back onto the
                // entry before updateData reads it.
                var type = object2.optInt("type", -2)
                if (-2 == type) {
                    type = event?.optInt("type", -2) ?: -2
                    if (-2 == type) {
                        continue
                    }
                    try {
                        object2.put("type", type)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                if (event != null) {
                    // An event whose "canceled" object has an "id" is skipped.
                    val cancelObj = event.optJSONObject("canceled")
                    if (cancelObj != null && cancelObj.has("id")) {
                        continue
                    }
                }
                val shared = object2.optBoolean("shared")
                // Entries need a baby object and a non-zero eventid, and must not be shared, or
                // they are skipped.
                if (baby != null && eventid != 0 && !shared) {
                    val babyId = baby.optInt("babyid")
                    val graduated = baby.optInt("graduated", 0)
                    val info = EventInformation()
                    info._eventId = eventid
                    info.updateData(object2)
                    addEventMap(babyId, type, info)
                }
            }
        }
    }

    /**
     * Keeps only the earliest event per baby for each type. For example, absences stamped 09:00
     * and then 08:00 leave the 08:00 one. Types other than absence and ask-for-leave are ignored.
     */
    private fun addEventMap(babyid: Int, type: Int, info: EventInformation) {
        val map: HashMap<Int, EventInformation>
        if (type == ItofooProtocol.BabyEvent.ABSENCE.event) {
            map = mAbsenceMap
            val mapInfo = map[babyid]
            if (mapInfo == null) {
                map[babyid] = info
            } else if (info._time.before(mapInfo._time)) {
                map[babyid] = info
            }
        } else if (type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.event) {
            map = mAskforleaveMap
            val mapInfo = map[babyid]
            if (mapInfo != null) {
                if (info._time.before(mapInfo._time)) {
                    map[babyid] = info
                }
            } else {
                map[babyid] = info
            }
        }
    }

    /**
     * An absence takes precedence over a leave request. The message reads "name（department） :
     * text", and the department part is omitted when empty.
     */
    fun onAbsenceClick(babyid: Int, absence: EventInformation?, askforleave: EventInformation?) {
        var message = ""
        if (absence != null) {
            message += Network.parseStringValue(absence._baby, "babyname", "")
            val depname = Network.parseStringValue(absence._baby, "depname", "")
            if (!TextUtils.isEmpty(depname)) {
                message = "$message（$depname）"
            }
            // An absence needs a "time" array of exactly two entries. Otherwise the method returns
            // without showing a dialog.
            val array = Network.parseJSONArrayValue(absence._event, "time")
            array ?: return
            if (array.length() != 2) return
            val date1 = BabyEvent.parseDateTimeValue(array.optJSONObject(0))
            val date2 = BabyEvent.parseDateTimeValue(array.optJSONObject(1))
            val timeFormat = getTimeRange(date1!!, date2!!)
            message += " : " + getString(R.string.roll_call_absence_text, timeFormat)
        } else if (askforleave != null) {
            message += Network.parseStringValue(askforleave._baby, "babyname", "")
            val depname = Network.parseStringValue(askforleave._baby, "depname", "")
            if (!TextUtils.isEmpty(depname)) {
                message = "$message（$depname）"
            }
            // A whole-day leave shows the whole-day string. Otherwise the range is built from
            // "time1" and "time2".
            val wholeday = Network.parseBooleanExValue(askforleave._event, "wholeday", false)
            if (wholeday) {
                message += " : " + getString(R.string.roll_call_askforleave_text, getString(R.string.askforleave_wholeday))
            } else {
                val time1 = Network.parseJSONObjectValue(askforleave._event, "time1")
                val time2 = Network.parseJSONObjectValue(askforleave._event, "time2")
                val date1 = BabyEvent.parseDateTimeValue(time1)
                val date2 = BabyEvent.parseDateTimeValue(time2)
                val timeFormat = getTimeRange(date1!!, date2!!)
                message += " : " + getString(R.string.roll_call_askforleave_text, timeFormat)
            }
        }
        val dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(message, object : ZDialogFragment.OnDialogButtonClickListener {
            override fun doPositiveClick() {}
            override fun doNegativeClick() {}
        })
        dialog.show(fragmentManager!!, "absence_time_dialog")
    }

    /**
     * Picks a format by how far apart the two times are. The same day 09:00 to 11:30 gives "09:00
     * ~ 11:30". Different days in one year add "MM-dd", and different years add "yyyy-MM-dd".
     */
    fun getTimeRange(start: GregorianCalendar, end: GregorianCalendar): String {
        val dateFormatBuilder: SimpleDateFormat
        if (start[Calendar.YEAR] == end[Calendar.YEAR]) {
            if (start[Calendar.MONTH] == end[Calendar.MONTH]) {
                if (start[Calendar.DAY_OF_MONTH] == end[Calendar.DAY_OF_MONTH]) {
                    dateFormatBuilder = SimpleDateFormat("HH:mm")
                } else {
                    dateFormatBuilder = SimpleDateFormat("MM-dd HH:mm")
                }
            } else {
                dateFormatBuilder = SimpleDateFormat("MM-dd HH:mm")
            }
        } else {
            dateFormatBuilder = SimpleDateFormat("yyyy-MM-dd HH:mm")
        }
        return dateFormatBuilder.format(start.time) + " ~ " + dateFormatBuilder.format(end.time)
    }

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        const val ARG_KEY_DEPARTMENTID = "departmentId"
        const val ARG_KEY_DEPARTMENTNAME = "departmentName"
        const val ARG_KEY_ROLLCALLTYPE = "rollcallType"
        const val ARG_KEY_ROLLCALLVO = "rollcallVo"

        /**
         * Passes the values as fragment arguments, which the system restores when the fragment is
         * recreated. A null rollcallVo starts a new roll call.
         */
        @JvmStatic
        fun newInstance(departmentId: Int, departmentName: String, rollcallType: Int,
                        rollcallVo: RollCallData.RollCallVo?): DepartmentRollCallFragment {
            val args = Bundle()
            args.putInt(ARG_KEY_DEPARTMENTID, departmentId)
            args.putString(ARG_KEY_DEPARTMENTNAME, departmentName)
            args.putInt(ARG_KEY_ROLLCALLTYPE, rollcallType)
            args.putSerializable(ARG_KEY_ROLLCALLVO, rollcallVo)
            val fragment = DepartmentRollCallFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
