/*
 * Shows the community's activity groups in a pull-to-refresh grid and opens a group's roll call
 * when a tile is tapped. On creation and on each pull-down, the group list is fetched and the
 * keeper permission cache is re-queried. The response is parsed into the shared RollCallData map,
 * which the adapter reads directly. Tapping a tile checks the roll-call permission and that the
 * group has children before pushing DepartmentRollCallFragment.
 */
package com.velvivex.toddlercare.ui.toolbox

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.common.WebImageView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.KeeperList
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.BabyUtility
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.children.BabyData
import com.velvivex.toddlercare.data.RollCallData
import com.velvivex.toddlercare.ui.children.DepartmentRollCallFragment
import java.util.TreeMap

class ActivityGroupListFragment : ZFragment() {
    lateinit var pullToRefreshGridView: PullToRefreshGridView
    lateinit var gridView: GridView
    lateinit var emptyText: TextView
    lateinit var adapter: ActivityGroupListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_activity_group_list, null)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setCustomTitle(R.string.group_roll_call_title)
        super.setBackButton(View.OnClickListener {
            // When hosted inside another ZFragment, back closes that parent, not only this child.
            if (parentFragment != null && parentFragment is ZFragment) {
                (parentFragment as ZFragment).popSelfFragment()
            } else {
                popSelfFragment()
            }
        })
        emptyText = view.findViewById(R.id.emptyText)
        emptyText.setText(R.string.group_roll_call_no_group)

        pullToRefreshGridView = view.findViewById(R.id.gridView)
        gridView = pullToRefreshGridView.refreshableView
        // The first flag selects the pull-down (start) loading layout only, so these labels apply
        // to the header and not the footer.
        val label = pullToRefreshGridView.getLoadingLayoutProxy(true, false)
        label.setPullLabel(getString(R.string.main_dragforupdating))
        label.setReleaseLabel(getString(R.string.main_droptoloading))
        label.setRefreshingLabel(getString(R.string.main_loading))

        pullToRefreshGridView.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<GridView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<GridView>) {
                queryActivityGroupList()
                KeeperList.queryPermission(Network.getInstance().getUserId())
            }

            // Pulling up does nothing; the list is never paged.
            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<GridView>) {}
        })
        adapter = ActivityGroupListAdapter()
        gridView.setAdapter(adapter)
        queryActivityGroupList()
        // The permission query runs alongside the list fetch; the tap handler reads its cached
        // result later.
        KeeperList.queryPermission(Network.getInstance().getUserId())
    }
    private fun queryActivityGroupList() {
        val communityId = BabyData.getInstance().getCommunityId()
        val url = Network.getInstance().getDomainSSLService() + "/app/activitygroup/path/list/"
        val list = ArrayList<Pair<String, Any>>()
        list.add(Pair<String, Any>("communityid", communityId))
        Network.getInstance().jsonCommunityAppGet(
            communityId,
            url,
            list
        ) { result, jobj, errorNo ->
            runOnResume(Runnable {
                // On failure the adapter keeps the map it already had, and the empty text is not
                // touched.
                if (errorNo == 0) {
                    RollCallData.INSTANCE.parseActivityGroup(jobj)
                    // The adapter is pointed at the map again after every parse, so it always
                    // shows whatever map RollCallData holds now.
                    adapter.activityGroupMap = RollCallData.INSTANCE.mActivityGroupMap
                    if (adapter.isEmpty()) {
                        emptyText.visibility = View.VISIBLE
                    } else {
                        emptyText.visibility = View.GONE
                    }
                    adapter.notifyDataSetChanged()
                }
                // The initial load is not a pull gesture, so only a user-started refresh is closed
                // here.
                if (pullToRefreshGridView != null && pullToRefreshGridView.isRefreshing) {
                    onRefreshComplete(errorNo)
                }
            })
        }
    }
    /**
     * Returns early when detached because getString needs a host. The result label is set first,
     * and the header closes 800 ms later, so the user can read "completed" or "failed".
     */
    private fun onRefreshComplete(errorNo: Int) {
        if (!isAdded) {
            return
        }
        val loading = getString(R.string.pull_to_refresh_loading)
        val label = if (errorNo == 0) getString(R.string.pull_to_refresh_completed)
        else getString(R.string.pull_to_refresh_refresh_failed)
        pullToRefreshGridView.getLoadingLayoutProxy(true, false).setImmediateLabel(label)
        pullToRefreshGridView.postDelayed({ pullToRefreshGridView.onRefreshComplete() }, 800)
    }
    inner class ActivityGroupListAdapter : BaseAdapter() {
        /**
         * A TreeMap keeps the group ids in ascending order, so grid positions follow the key
         * order. For example, with keys {3, 7, 12}, position 1 shows group 7.
         */
        var activityGroupMap: TreeMap<Int, RollCallData.ActivityGroupVo> = RollCallData.INSTANCE.mActivityGroupMap

        override fun getCount(): Int {
            return activityGroupMap.size
        }

        override fun getItem(position: Int): Any? {
            // Returns the position itself, not the group object.
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val holder: ViewHolder
            if (convertView == null) {
                convertView = (requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.toddlerlist_item, null)
                holder = ViewHolder()
                holder.image = convertView.findViewById(R.id.image)
                holder.title = convertView.findViewById(R.id.title)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            // The key list is rebuilt on every bind, which costs O(n) per row.
            val activityGroupId = activityGroupMap.keys.toList()[position]
            val activityGroupVo = activityGroupMap[activityGroupId]
            holder.title.text = activityGroupVo?.name
            holder.image.setBackgroundResource(R.drawable.activity_group_bg)
            holder.image.setImageURL(
                BabyUtility.formatPhotoUrl(activityGroupVo?.logo),
                R.drawable.ic_activity_group,
                R.drawable.ic_activity_group
            )

            // The listener is reassigned on every bind, so a recycled view captures the group of
            // its current position.
            convertView?.setOnClickListener {
                val keeper = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId())
                // A missing permission record does not block the tap; only an existing record with
                // roll call disabled does.
                if (keeper != null && !keeper.isEventEntryEnable(ItofooProtocol.BabyEvent.ROLLCALL.event)) {
                    ZDialogFragment.ZAlertViewFragment.newInstance(R.string.group_roll_call_no_open)
                        .show(requireFragmentManager(), "show_no_open_alert")
                    return@setOnClickListener
                }
                val list = activityGroupVo?.children
                // The check covers both a null group and a group whose children list is null or
                // empty.
                if (list.isNullOrEmpty()) {
                    ZDialogFragment.ZAlertViewFragment.newInstance(R.string.group_roll_call_no_baby)
                        .show(requireFragmentManager(), "show_no_baby_alert")
                    return@setOnClickListener
                }
                // The group is non-null past the children check, so these defaults only satisfy
                // the nullable types.
                val activityGroupId = activityGroupVo?.id ?: 0
                val activityGroupName = activityGroupVo?.name ?: ""
                pushZFragment(DepartmentRollCallFragment.newInstance(activityGroupId, activityGroupName, 1, null))
            }
            return convertView
        }
        inner class ViewHolder {
            lateinit var image: WebImageView

            lateinit var title: TextView
        }
    }
}
