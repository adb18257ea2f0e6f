/*
 * Shows the roll call records for a single day, one list row per class with that class's recorded
 * times, and lets the user step back a day, forward up to today, or pick a date. The fragment
 * registers itself as a delegate of the shared RollCallData singleton, and every date change or
 * pull-to-refresh asks it to query mCalendar with rollcallType. The answer arrives in
 * onQueryRollCall, which takes that date's entry from RollCallData's date map into the adapter.
 * The delegate is added in onViewCreated before the first query and removed in onDestroyView. The
 * shared cache is cleared in onDestroy.
 */
package com.velvivex.toddlercare.ui.children

import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.CalendarUtility
import com.velvivex.itofoolibrary.util.setSuffixEllipsize
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.children.BabyData
import com.velvivex.toddlercare.data.RollCallData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeMap

/**
 * Receives query results through RollCallData.RollCallDelegate, so it only hears them while it is
 * registered.
 */
class RollCallRecordFragment : ZFragment(), RollCallData.RollCallDelegate {
    lateinit var mPullToRefreshListView: PullToRefreshListView
    lateinit var listView: ListView
    /**
     * Read from the arguments in onCreate and 0 when absent. A value of 0 gives the community
     * title and any other value gives the group title. The value is passed unchanged to every
     * query and to the detail fragment.
     */
    var rollcallType = 0
    lateinit var emptyView: LinearLayout
    lateinit var tv_last: TextView
    lateinit var tv_center: TextView
    lateinit var tv_next: TextView
    /**
     * The only date this screen shows. The day buttons and the date picker change this same object
     * in place, and it is both the query argument and the value that onQueryRollCall compares
     * against.
     */
    var mCalendar: GregorianCalendar = BabyEvent.getIntDate(GregorianCalendar(), true)
    /**
     * Created in onViewCreated. Until then onQueryRollCall skips the list update because of the
     * safe call.
     */
    var adapter: RollCallRecordAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { rollcallType = it.getInt(ARG_KEY_ROLLCALLTYPE) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rollcall_record, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When this fragment sits inside another ZFragment, back pops that parent, so the whole
        // container closes rather than just this child.
        super.setBackButton {
            if (parentFragment != null && parentFragment is ZFragment) {
                (parentFragment as ZFragment).popSelfFragment()
            } else {
                popSelfFragment()
            }
        }
        if (rollcallType == 0) {
            // 當前社區名稱+考勤紀錄
            val currentCommunityName = BabyData.getInstance().communityName
            super.setCustomTitle("$currentCommunityName - " + getString(R.string.roll_call_records))
            // Ellipsizing is posted so it runs after the title view has been laid out, while the
            // screen is still open.
            super.getTitleBarTitle().post {
                if (currentCommunityName != null && isAdded) {
                    super.getTitleBarTitle().setSuffixEllipsize(
                        currentCommunityName, " - " + getString(R.string.roll_call_records)
                    )
                }
            }
        } else {
            super.setCustomTitle(getString(R.string.group_roll_call_records))
        }
        super.setImageButton(R.layout.btn_calendar) {
            onClickCalendar()
        }
        // Registered before the first query below so the callback for it is not missed.
        // delDelegate in onDestroyView balances this.
        RollCallData.INSTANCE.addDelegate(this)

        mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView)
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START)
        mPullToRefreshListView.getLoadingLayoutProxy(true, false).run {
            setPullLabel(getString(R.string.main_dragforupdating))
            setReleaseLabel(getString(R.string.main_droptoloading))
            setRefreshingLabel(getString(R.string.main_loading))
        }
        mPullToRefreshListView.setOnRefreshListener(PullToRefreshBase.OnRefreshListener<ListView> {
            // With no connection no query is sent and no callback will come, so the refresh is
            // ended here to keep the spinner from staying forever.
            if (!Network.isNetworkConnected()) {
                Toast.makeText(activity, R.string.network_error_not_connected, Toast.LENGTH_SHORT)
                    .show()
                mPullToRefreshListView.onRefreshComplete()
                return@OnRefreshListener
            }
            RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
        })
        listView = mPullToRefreshListView.refreshableView

        tv_last = view.findViewById(R.id.tv_last)
        tv_center = view.findViewById(R.id.tv_center)
        tv_next = view.findViewById(R.id.tv_next)

        tv_center.text = CalendarUtility.getYearMonthDay(
            activity, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(
                Calendar.DATE
            )
        )
        tv_last.setOnClickListener {
            // Stepping back can never reach past today, so the next button is shown again unless
            // the new date is still today.
            mCalendar.add(Calendar.DATE, -1)
            tv_center.text = CalendarUtility.getYearMonthDay(
                activity, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(
                    Calendar.DATE
                )
            )
            tv_next.setVisibility(if (CalendarUtility.isToday(mCalendar)) View.INVISIBLE else View.VISIBLE)
            RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
        }
        tv_next.setOnClickListener {
            mCalendar.add(Calendar.DATE, 1)
            tv_center.text = CalendarUtility.getYearMonthDay(
                activity, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(
                    Calendar.DATE
                )
            )
            // Hides the next-day button once today is reached, so the buttons cannot move the date
            // into the future.
            it.visibility = if (CalendarUtility.isToday(mCalendar)) View.INVISIBLE else View.VISIBLE
            RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
        }
        // Sets the starting state of the next button for the initial date. With the default date
        // this hides it.
        tv_next.visibility = if (CalendarUtility.isToday(mCalendar)) View.INVISIBLE else View.VISIBLE

        adapter = RollCallRecordAdapter()
        listView.adapter = adapter

        // empty view
        val h_emptyHeader = RelativeLayout(activity)
        emptyView = View.inflate(activity, R.layout.list_empty_view_top, null) as LinearLayout
        emptyView.findViewById<TextView>(R.id.emptyText).setText(R.string.roll_call_no_data_tips)
        emptyView.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        h_emptyHeader.addView(emptyView)
        listView.addHeaderView(h_emptyHeader)
        emptyView.visibility = View.GONE

        // Initial load for the starting date.
        RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
    }

    private fun onClickCalendar() {
        ZDialogFragment.ZDatePickerFragment.newInstance(
            mCalendar,
            null,
            GregorianCalendar(),
            object : ZDialogFragment.OnDatePickerFinishListener {
                override fun onDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // monthOfYear is written straight into Calendar.MONTH, so it is taken as
                    // zero-based. The display below adds 1 for a human month.
                    mCalendar.set(Calendar.YEAR, year)
                    mCalendar.set(Calendar.MONTH, monthOfYear)
                    mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    tv_center.text = CalendarUtility.getYearMonthDay(
                        activity, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(
                            Calendar.DATE
                        )
                    )
                    tv_next.visibility = if (CalendarUtility.isToday(mCalendar)) View.INVISIBLE else View.VISIBLE
                    RollCallData.INSTANCE.queryRollCall(mCalendar, rollcallType)
                }

                override fun onCancel() {
                }
            }).show(this.requireFragmentManager(), "datePicker")
    }

    override fun onQueryRollCall(error: Int, cal: GregorianCalendar) {
        // Ignores results for any other date, for example a late answer for a day the user has
        // already stepped away from. Equality is GregorianCalendar.equals, so the time in millis
        // must match as well.
        if (mCalendar == cal) {
            adapter?.run {
                // A missing entry leaves classSparseArray null. getCount then returns 0, isEmpty
                // is true and the empty message is shown.
                classSparseArray = RollCallData.INSTANCE.mDateMap[mCalendar]
                if (isEmpty) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                }
                notifyDataSetChanged()
            }

            // Only a refresh started by pulling is finished here. Date-change queries leave the
            // list untouched.
            if (mPullToRefreshListView != null && mPullToRefreshListView.isRefreshing) {
                onRefreshComplete(error)
            }
        }
    }

    private fun onRefreshComplete(error: Int) {
        // getString needs an attached context, and the callback can arrive after the fragment has
        // been detached.
        if (!isAdded) {
            return
        }

        val label = if (error == 0) {
            getString(R.string.pull_to_refresh_completed)
        } else {
            getString(R.string.pull_to_refresh_refresh_failed)
        }

        mPullToRefreshListView.let {
            it.getLoadingLayoutProxy(true, false).apply {
                setImmediateLabel(label)
            }
            // Leaves the completed or failed label visible for 800 ms before the header collapses.
            it.postDelayed({ mPullToRefreshListView.onRefreshComplete() }, 800)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops callbacks once the views they touch are gone. A recreated view registers again in
        // onViewCreated.
        RollCallData.INSTANCE.delDelegate(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared roll call cache is emptied only when the fragment itself is destroyed, not
        // when its view goes or a configuration change recreates it.
        if (activity?.isChangingConfigurations != true) {
            RollCallData.INSTANCE.clear()
        }
    }

    inner class RollCallRecordAdapter : BaseAdapter() {
        inner class ViewHolder {
            lateinit var name: TextView
            lateinit var time: TextView
        }

        /**
         * Keyed by class id. Each value maps a roll call time to its record, and a TreeMap keeps
         * those times in ascending order.
         */
        var classSparseArray: SparseArray<TreeMap<GregorianCalendar, RollCallData.RollCallVo>>? =
            RollCallData.INSTANCE.mDateMap[mCalendar]

        override fun getCount(): Int {
            // One row per class. Null before any data gives an empty list.
            return classSparseArray?.size() ?: 0
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: ViewHolder
            var view = convertView
            // Standard view-holder reuse: a new row is inflated only when there is no recycled
            // view, and otherwise the holder is taken from its tag.
            if (view == null) {
                holder = ViewHolder()
                view = requireActivity().layoutInflater.inflate(R.layout.listitem_rollcall_record, null)
                holder.name = view?.findViewById<TextView>(R.id.title)!!
                holder.time = view?.findViewById<TextView>(R.id.detail)!!
                view?.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            // The position indexes the SparseArray in key order, so the key at that index is the
            // class id. -1 is used only when the array is null.
            val classId = classSparseArray?.keyAt(position) ?: -1
            val dataMap = classSparseArray?.get(classId)
            val dataList = dataMap?.keys?.toList()
            var data: RollCallData.RollCallVo? = null
            if (dataList != null && dataList.isNotEmpty()) {
                // The first key is the earliest time, and its record supplies the class name shown
                // in the row.
                data = dataMap?.get(dataList[0])
                holder.name.text = data?.classname
            } else {
                holder.name.text = null
            }

            val listData = ArrayList<String>()
            if (dataList != null) {
                // Walks the ascending keys backwards so the newest time comes first. For keys
                // 08:05, 12:30 and 16:45 the text is "16:45,12:30,08:05", in 24-hour format.
                for (i in dataList.lastIndex downTo 0) {
                    listData.add(SimpleDateFormat("HH:mm").format(dataList[i].time))
                }
            }
            holder.time.text = listData.joinToString(",")
            holder.time.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.actionbar_bg
                )
            )
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

            // The listener is set again on every bind, so a recycled row opens the class at its
            // current position and not the one it was first built for.
            view?.setOnClickListener {
                pushZFragment(
                    RollCallTimeListFragment.newInstance(
                        mCalendar, classId, data?.classname, rollcallType
                    )
                )
            }
            return view!!
        }
    }

    companion object {
        const val ARG_KEY_ROLLCALLTYPE = "rollcallType"

        @JvmStatic
        fun newInstance(rollcallType: Int): RollCallRecordFragment {
            val bundle = Bundle()
            bundle.putInt(ARG_KEY_ROLLCALLTYPE, rollcallType)
            return RollCallRecordFragment().apply { arguments = bundle }
        }
    }
}
