/*
 * A two-tab screen that switches between a group roll-call list and a roll-call record list, both
 * shown as child fragments inside content_layout. onViewCreated restores the selected tab index,
 * creates each child fragment if it does not exist yet, binds the tab views and wires their
 * clicks. Every selection goes through showTab, which recolours both labels, swaps both icons and
 * replaces the visible child. The index is written in onSaveInstanceState so a recreated screen
 * reopens on the same tab. onDestroy clears the shared RollCallData unless the activity is only
 * being recreated for a configuration change.
 */
package com.velvivex.toddlercare.ui.toolbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.data.RollCallData
import com.velvivex.toddlercare.ui.children.RollCallRecordFragment

class ActivityGroupTabFragment : ZFragment() {

    //group_rollcall icon
    lateinit var ll_group_rollcall: LinearLayout
    lateinit var iv_group_rollcall: ImageView
    lateinit var tv_group_rollcall: TextView

    //rollcall_record icon
    lateinit var ll_rollcall_record: LinearLayout
    lateinit var iv_rollcall_record: ImageView
    lateinit var tv_rollcall_record: TextView

    /**
     * Kept as fields so repeated tab switches reuse the same child instances; each is null only
     * until onViewCreated first runs.
     */
    var mActivityGroupListFragment : ActivityGroupListFragment? = null
    var mRollCallRecordFragment : RollCallRecordFragment? = null

    companion object {
        /**
         * These values must match the when branches in showTab; any other index resets the label
         * texts but changes no colour, icon or child fragment.
         */
        const val INDEX_FRAGMENT_GROUP_ROLLCALL = 0
        const val INDEX_FRAGMENT_ROLLCALL_RECORD = 1
        const val ARG_KEY_INDEX_FRAGMENT = "index_fragment"
        @JvmStatic
        fun newInstance(): ActivityGroupTabFragment {
            return ActivityGroupTabFragment()
        }
    }

    /**
     * Starts at 0, so a fresh screen opens on the group roll-call tab; both click listeners update
     * it before calling showTab, so it is what gets saved.
     */
    var index_fragment = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_activity_group_tab, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring runs before the showTab call at the end of this method, so the saved tab is
        // the first one shown; getInt gives 0 if the key is missing.
        if (savedInstanceState != null) {
            index_fragment =
                savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT)
        }
        // The null checks keep existing children when the view is rebuilt while this fragment
        // object survives, for example after returning from a back stack.
        if(mActivityGroupListFragment == null) {
            mActivityGroupListFragment = ActivityGroupListFragment()
        }
        if(mRollCallRecordFragment == null) {
            mRollCallRecordFragment = RollCallRecordFragment.newInstance(1)
        }

        // All six views must be bound before showTab runs, since it touches every one of them;
        // calling it earlier would throw UninitializedPropertyAccessException.
        ll_group_rollcall = view.findViewById(R.id.ll_group_rollcall)
        iv_group_rollcall = view.findViewById(R.id.iv_group_rollcall)
        tv_group_rollcall = view.findViewById(R.id.tv_group_rollcall)
        ll_rollcall_record = view.findViewById(R.id.ll_rollcall_record)
        iv_rollcall_record = view.findViewById(R.id.iv_rollcall_record)
        tv_rollcall_record = view.findViewById(R.id.tv_rollcall_record)
        ll_group_rollcall.setOnClickListener {
            index_fragment = INDEX_FRAGMENT_GROUP_ROLLCALL
            showTab(index_fragment)
        }
        ll_rollcall_record.setOnClickListener {
            index_fragment = INDEX_FRAGMENT_ROLLCALL_RECORD
            showTab(index_fragment)
        }
        showTab(index_fragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_KEY_INDEX_FRAGMENT, index_fragment)
    }

    private fun showTab(index: Int) {
        // Both labels are reset on every call, so only colour and icon mark which tab is selected.
        tv_group_rollcall.setText(R.string.roll_call_title)
        tv_rollcall_record.setText(R.string.roll_call_records)
        when (index) {
            INDEX_FRAGMENT_GROUP_ROLLCALL -> {
                tv_group_rollcall.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.actionbar_bg
                    )
                )
                tv_rollcall_record.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.lightgray
                    )
                )
                val group_rollcall = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.group_rollcall_selected
                )
                val rollcall_record = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.rollcall_record
                )
                iv_group_rollcall.setImageDrawable(group_rollcall)
                iv_rollcall_record.setImageDrawable(rollcall_record)
                // replace removes whatever is in content_layout and shows this child under its
                // class-name tag; addToBackStack records each switch, including reselecting the
                // current tab, on the child back stack.
                if(mActivityGroupListFragment != null) {
                    val fragmentTransaction =
                        childFragmentManager.beginTransaction()
                    fragmentTransaction.replace(
                        R.id.content_layout,
                        mActivityGroupListFragment!!, mActivityGroupListFragment!!.javaClass.name
                    )
                    fragmentTransaction.addToBackStack(mActivityGroupListFragment!!.javaClass.name)
                    fragmentTransaction.commit()
                }
            }
            // Mirrors the group branch with the highlight colours and selected icon swapped to the
            // record tab.
            INDEX_FRAGMENT_ROLLCALL_RECORD -> {
                tv_rollcall_record.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.actionbar_bg
                    )
                )
                tv_group_rollcall.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.lightgray
                    )
                )
                val group_rollcall = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.group_rollcall
                )
                val rollcall_record = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.rollcall_record_selected
                )
                iv_group_rollcall.setImageDrawable(group_rollcall)
                iv_rollcall_record.setImageDrawable(rollcall_record)
                if(mRollCallRecordFragment != null) {
                    val fragmentTransaction =
                        childFragmentManager.beginTransaction()
                    fragmentTransaction.replace(
                        R.id.content_layout,
                        mRollCallRecordFragment!!, mRollCallRecordFragment!!.javaClass.name
                    )
                    fragmentTransaction.addToBackStack(mRollCallRecordFragment!!.javaClass.name)
                    fragmentTransaction.commit()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear the shared roll call data when this screen goes away
        if (activity?.isChangingConfigurations != true) {
            RollCallData.INSTANCE.clear()
        }
    }

}
