/*
 * Shows the roll-call sessions recorded for one department on one date, reading them from the
 * shared RollCallData singleton. The date, department and roll-call type arrive through
 * newInstance's arguments and are read in onCreate. onViewCreated then registers the fragment as a
 * delegate and builds a pull-to-refresh list. A pull calls queryRollCall, and the answer comes
 * back through onQueryRollCall, which rereads the cached map for this date and department. A long
 * press may open a delete menu; deleteRollCall posts the record back with an empty arrivals list
 * and drops the row when the server returns 0. Registration in onViewCreated is paired with
 * removal in onDestroyView.
 */
package com.velvivex.toddlercare.ui.children

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velvivex.itofoo.event.EventOperation
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.data.BabyList
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.ToastUtil
import com.velvivex.itofoolibrary.util.setSuffixEllipsize
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.data.RollCallData
import com.velvivex.toddlercare.data.RollCallData.RollCallVo
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as a RollCallData delegate, so query results for any date reach onQueryRollCall and are
 * filtered there.
 */
class RollCallTimeListFragment : ZFragment(), RollCallData.RollCallDelegate {
    companion object {
        const val ARG_KEY_ROLLCALL_DATE = "rollcall_date"
        const val ARG_KEY_ROLLCALL_DEPARTMENTID = "departmentId"
        const val ARG_KEY_ROLLCALL_DEPARTMENTNAME = "departmentName"
        const val ARG_KEY_ROLLCALLTYPE = "rollcallType"

        @JvmStatic
        fun newInstance(date: GregorianCalendar, departmentId: Int, departmentName: String?, rollcallType: Int): RollCallTimeListFragment {
            val args = Bundle()
            args.putSerializable(ARG_KEY_ROLLCALL_DATE, date)
            args.putInt(ARG_KEY_ROLLCALL_DEPARTMENTID, departmentId)
            args.putString(ARG_KEY_ROLLCALL_DEPARTMENTNAME, departmentName)
            args.putInt(ARG_KEY_ROLLCALLTYPE, rollcallType)
            val fragment = RollCallTimeListFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Set only when arguments exist, so the fragment must be built through newInstance; otherwise
     * the first read in onViewCreated throws.
     */
    lateinit var mCalendar: GregorianCalendar
    /**
     * Stays -1 without arguments, which matches no department, so the list stays empty.
     */
    var departmentId = -1
    var departmentName = ""
    var rollcallType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            mCalendar = arguments.getSerializable(ARG_KEY_ROLLCALL_DATE) as GregorianCalendar
            departmentId = arguments.getInt(ARG_KEY_ROLLCALL_DEPARTMENTID)
            // The "" default covers a missing key.
            departmentName = arguments.getString(ARG_KEY_ROLLCALL_DEPARTMENTNAME, "")
            rollcallType = arguments.getInt(ARG_KEY_ROLLCALLTYPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rollcall_timelist, null)
    }

    lateinit var tv_time: TextView
    lateinit var mPullToRefreshListView: PullToRefreshListView
    lateinit var listView: ListView
    lateinit var adapter: RollCallTimeListAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setBackButton()
        setCustomTitle(departmentName + " - " + getString(R.string.roll_call_records))
        // The ellipsized title is set after the view has been laid out. This keeps the " - "
        // suffix visible when the department name is long; not once the screen has closed.
        titleBarTitle.post {
            departmentName?.takeIf { isAdded }?.let {
                titleBarTitle.setSuffixEllipsize(it, " - " + getString(R.string.roll_call_records))
            }
        }
        // Registered here and removed in onDestroyView, so callbacks only arrive while the list
        // views exist.
        RollCallData.INSTANCE.addDelegate(this)
        tv_time = view.findViewById<View>(R.id.tv_time) as TextView
        // FULL style spells out the weekday and month in the device locale.
        tv_time.text = (DateFormat.getDateInstance(DateFormat.FULL)).format(mCalendar.time)

        mPullToRefreshListView = view.findViewById<View>(R.id.pullToRefreshListView) as PullToRefreshListView
        // Only pulling down from the top triggers a refresh.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START)
        // (true, false) selects the header labels only, matching the pull-from-start mode.
        val mLoadingLayoutProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false)
        mLoadingLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating))
        mLoadingLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading))
        mLoadingLayoutProxy.setRefreshingLabel(getString(R.string.main_loading))
        mPullToRefreshListView.setOnRefreshListener { refreshView ->
            // Do work to refresh the list here.
            if (!Network.isNetworkConnected()) {
                Toast.makeText(activity, R.string.network_error_not_connected, Toast.LENGTH_SHORT).show()
                mPullToRefreshListView.onRefreshComplete()
            } else {
                // Completion is reported through onQueryRollCall.
                RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
            }
        }
        listView = mPullToRefreshListView.getRefreshableView()

        // The adapter's init reads mCalendar and departmentId, so it must be built after onCreate
        // has set them.
        adapter = RollCallTimeListAdapter()
        listView.setAdapter(adapter)
    }


    /**
     * GregorianCalendar equality compares the instant and calendar settings, so results for any
     * other date are ignored.
     */
    override fun onQueryRollCall(error: Int, cal: GregorianCalendar) {
        if (mCalendar == cal) {
            adapter?.apply {
                // The map is keyed by date and then by department; a missing level yields null and
                // getCount returns 0.
                val map = RollCallData.INSTANCE.mDateMap.get(mCalendar)
                timeMap = map?.get(departmentId)
                notifyDataSetChanged()
            }

            // A query started elsewhere refreshes the rows silently; the header is reset only when
            // a pull is in progress.
            if (mPullToRefreshListView.isRefreshing) {
                onRefreshComplete(error)
            }
        }
    }


    private fun onRefreshComplete(errorCode: Int) {
        // getString needs an attached context, so a late callback after detach is dropped.
        if (!this.isAdded()) {
            return
        }
        var label = getString(R.string.pull_to_refresh_loading)
        label = if (errorCode == 0) getString(R.string.pull_to_refresh_completed) else getString(R.string.pull_to_refresh_refresh_failed)
        val loadingLayoutProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false)
        loadingLayoutProxy.setImmediateLabel(label)
        // The 800 ms delay keeps the completed or failed label visible before the header
        // collapses.
        mPullToRefreshListView.postDelayed({ mPullToRefreshListView.onRefreshComplete() }, 800L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RollCallData.INSTANCE.delDelegate(this)
    }


    fun onItemLongClick(rollCallVo: RollCallVo) {
        // The menu appears only when checkOver72Hour is false for the record time and canEdit
        // accepts the user id, with null read as 0; otherwise the long press does nothing.
        if (!EventOperation.checkOver72Hour(rollCallVo.time) && RollCallData.INSTANCE.canEdit(rollCallVo.userid ?: 0)) {
            val buttons = intArrayOf(R.string.delete)
            // which is the index of the tapped button, so it maps back through buttons.
            ZDialogFragment.MenuDialogFragment.newInstance(0, buttons, DialogInterface.OnClickListener { dialog, which ->
                if (buttons[which] == R.string.delete) {
                    deleteRollCall(rollCallVo)
                }
            }
            ).show(requireFragmentManager(), "deleteEventMenu")
        }
    }

    fun deleteRollCall(rollCallVo: RollCallVo) {
        val actualarrivals = rollCallVo.actualarrivals
        // A record with no arrivals, or a null list, is left as is and gets no request or message.
        if (actualarrivals != null && actualarrivals.size > 0) {
            // The progress dialog appears only if the request takes longer than 1000 ms; the tag
            // is used to hide it later.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "rollcall_time_progress", false, 1000L)

            // The event is rebuilt from the record itself, keeping key, class and all babies but
            // sending an empty actualarrivals array.
            val eventObj = JSONObject()
            eventObj.put("type", rollCallVo.type)
            eventObj.put("key", rollCallVo.key)
            val classObj = JSONObject()
            classObj.put("classid", rollCallVo.classid)
            classObj.put("classname", rollCallVo.classname)
            classObj.put("clsaalogo", rollCallVo.clsaalogo)
            classObj.put("classtype", rollCallVo.classtype)
            eventObj.put("class", classObj)
            val babyObj = JSONObject()
            babyObj.put("actualarrivals", JSONArray())
            val totalbabies = JSONArray()
            val babies = rollCallVo.totalbabies
            if (babies != null) {
                for (babyInfo in babies) {
                    val obj = JSONObject()
                    obj.put("babyid", babyInfo._babyid)
                    obj.put("babyname", babyInfo._name)
                    obj.put("babyphoto", babyInfo._photo)
                    obj.put("babysex", babyInfo._sex)
                    // babyborn is written only when a birth date is present.
                    if (babyInfo._born != null) {
                        obj.put("babyborn", BabyEvent.createJSONObject(babyInfo._born))
                    }
                    totalbabies.put(obj)
                }
            }
            babyObj.put("totalbabies", totalbabies)
            eventObj.put("baby", babyObj)

            val data = JSONObject()
            // The outer envelope repeats key and time beside the event type, and time is encoded
            // the same way as birth dates.
            data.put("type", ItofooProtocol.BabyEvent.ROLLCALL.getEvent())
            data.put("event", eventObj)
            data.put("key", rollCallVo.key)
            data.put("time", BabyEvent.createJSONObject(rollCallVo.time))

            Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.EDITBABYROLLCALLEVENT.getCommand(), "kidsrun/service", data, BabyList.getInstance().getCommunityId()) { requestId, msg, result, errorCode ->
                runOnResume {
                    ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(this.fragmentManager, "rollcall_time_progress")
                    // 0 removes the row by its time key; 1076 gets its own message; any other code
                    // reports a failed delete.
                    when (errorCode) {
                        0 -> {
                            adapter?.apply {
                                timeMap?.remove(rollCallVo.time)
                                notifyDataSetChanged()
                            }

                        }
                        1076 -> {
                            ToastUtil.show(R.string.event_modify_1076)
                        }
                        else -> {
                            ToastUtil.show(R.string.delete_fail)
                        }
                    }
                }
            }
        }
    }


    inner class RollCallTimeListAdapter : BaseAdapter() {
        /**
         * TreeMap keeps the rows sorted by calendar key, earliest first, and that order becomes
         * the row positions.
         */
        var timeMap: TreeMap<GregorianCalendar, RollCallVo>? = null

        /**
         * Filled from the cache at once, so rows show before any pull.
         */
        init {
            val map = RollCallData.INSTANCE.mDateMap.get(mCalendar)
            timeMap = map?.get(departmentId)
        }


        override fun getCount(): Int {
            return timeMap?.size ?: 0
        }

        /**
         * Returns the position, not the record; getView looks the record up itself.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: ViewHolder
            var view = convertView
            if (view == null) {
                holder = ViewHolder()
                view = requireActivity().getLayoutInflater().inflate(R.layout.listitem_rollcall_timelist, null)
                holder.time = (view.findViewById<View>(R.id.title) as TextView)
                holder.count = (view.findViewById<View>(R.id.detail) as TextView)
                if (view != null) {
                    view.tag = holder
                }
            } else {
                holder = view.tag as ViewHolder
            }

            // The position indexes the sorted keys. For keys 08:30 and 09:15, position 1 gives
            // 09:15. The key set is copied to a list on every call.
            val keySet = timeMap?.keys
            val key = keySet?.toList()
            val calendar = key?.get(position)
            val rollCallVo = calendar?.let { timeMap?.get(it) }
            // HH gives 24-hour time, so 2:05 pm shows as 14:05.
            val format = SimpleDateFormat("HH:mm")
            val time = format.format(calendar?.time)
            val tipsColor = Color.rgb(130, 130, 130)
            val builder = SpannableStringBuilder()
            builder.append(time).append(" ").append("(").append(rollCallVo?.nickname).append(")")
            // The span starts at time.length + 1 to skip the space. For "09:15 (nick)", it covers
            // indexes 6 to the end, greying "(nick)" and leaving the time in the default colour.
            builder.setSpan(ForegroundColorSpan(tipsColor), (time.length + 1), builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.time!!.text = builder


            val detailColor = Color.rgb(51, 190, 209)
            val builder2 = SpannableStringBuilder()
            val arrivalsCount = rollCallVo?.actualarrivals?.size
            // Shows arrivals over total, such as "12/15"; the span colours only the first count,
            // here indexes 0 to 2. A null list prints as "null".
            builder2.append(arrivalsCount.toString()).append("/").append(rollCallVo?.totalbabies?.size.toString())
            builder2.setSpan(ForegroundColorSpan(detailColor), 0, arrivalsCount.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.count!!.text = builder2

            // Listeners are set again on every bind, so a recycled row always opens the record it
            // now shows.
            view?.setOnClickListener {
                pushZFragment(DepartmentRollCallFragment.newInstance(departmentId, departmentName, rollcallType, rollCallVo))
            }

            // Returning true consumes the long press, so the click listener does not also fire.
            view?.setOnLongClickListener {
                rollCallVo?.let { it1 -> onItemLongClick(it1) }
                true
            }

            return view!!
        }

        /**
         * Kept in the row's tag, so recycled rows skip the findViewById lookups.
         */
        inner class ViewHolder {
            lateinit var time: TextView
            lateinit var count: TextView
        }
    }
}
