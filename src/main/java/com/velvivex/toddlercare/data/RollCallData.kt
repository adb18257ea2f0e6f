/*
 * Caches roll-call events fetched from the server and activity groups parsed from JSON, and tells
 * listeners when a roll-call query finishes. queryRollCall builds the request, and its callback
 * passes a successful response to parseJson. parseJson rebuilds the entry for that day, which is
 * grouped by class id and then by event time, newest first. Every registered delegate is then told
 * the error code and the day, whether or not parsing ran. parseActivityGroup replaces the group
 * map that getActivityGroupBabys reads, and clear empties both caches but keeps the delegates.
 */
package com.velvivex.toddlercare.data

import android.util.Pair
import android.util.SparseArray
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.data.BabyInformation
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.toddlercare.children.BabyData
import com.velvivex.toddlercare.data.event.EventOperation
import java.io.Serializable
import java.util.GregorianCalendar
import java.util.TreeMap

class RollCallData {

    /**
     * Receives the result of queryRollCall: error is the network error code, where 0 means the
     * response was parsed, and cal is the same object passed to the query, which is also the key
     * into mDateMap.
     */
    interface RollCallDelegate {
        fun onQueryRollCall(error:Int, cal:GregorianCalendar)
    }

    companion object {
        /**
         * Created on first access under a lock, so every caller shares one instance and one set of
         * caches.
         */
        @JvmStatic
        val INSTANCE: RollCallData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RollCallData()
        }
    }

    /**
     * One group built by parseActivityGroup; children is null, not empty, when the group's child
     * array is missing or has no entries.
     */
    data class ActivityGroupVo(var id:Int, var name:String?, var logo:String?, var community:Int, var children:ArrayList<BabyInformation>?) : Serializable

    /**
     * One roll-call event flattened by parseJson; fields are nullable because each optional JSON
     * lookup through a missing object yields null, and both baby lists stay null when their arrays
     * are absent.
     */
    data class RollCallVo (
        var key: String?,
        var eventid: Int?,
        var type: Int?,
        var time: GregorianCalendar?,
        var classid: Int?,
        var classname: String?,
        var clsaalogo: String?,
        var classtype: Int?,
        var userid: Int?,
        var nickname: String?,
        var actualarrivals: ArrayList<BabyInformation>?,
        var totalbabies: ArrayList<BabyInformation>?
    ) : Serializable


    /**
     * queryRollCall replaces {kindergarten} with the community id and prefixes the service domain
     * and "/v1".
     */
    private val keyeventUrl = "/event/{kindergarten}/stat/keyevent/"
    /**
     * addDelegate keeps this list free of duplicates, as judged by equals.
     */
    private val mDelegates = ArrayList<RollCallDelegate>()

    /**
     * Keyed by the calendar given to queryRollCall, then by class id, then by event time.
     * GregorianCalendar is mutable and hashes on its state, so changing a key after insertion
     * breaks later lookups of that entry.
     */
    var mDateMap = HashMap<GregorianCalendar, SparseArray<TreeMap<GregorianCalendar, RollCallVo>>>()
    /**
     * Keyed by group id; as a TreeMap it iterates in ascending id order.
     */
    var mActivityGroupMap = TreeMap<Int, ActivityGroupVo>()

    fun addDelegate(delegate:RollCallDelegate) {
        if (!mDelegates.contains(delegate))
            mDelegates.add(delegate)
    }

    fun delDelegate(delegate:RollCallDelegate) {
        if (mDelegates.contains(delegate))
            mDelegates.remove(delegate)
    }

    private fun notifyDelegate(error:Int, cal:GregorianCalendar) {
        // Iterates over a copy, so a delegate may add or remove delegates inside its callback
        // without disturbing this loop.
        val delegates = mDelegates.clone() as ArrayList<RollCallDelegate>
        for (delegate in delegates) {
            delegate.onQueryRollCall(error, cal)
        }
    }

    fun clear() {
        mDateMap.clear()
        mActivityGroupMap.clear()
    }

    /**
     * True when the given user is the current network user, or when EventOperation reports the
     * current user as a unit manager.
     */
    fun canEdit(userid: Int): Boolean {
        if (userid == Network.getInstance().userId)
            return true

        if (EventOperation.isUnitManager())
            return true

        return false
    }

    fun queryRollCall(cal:GregorianCalendar, rollcallType:Int) {
        val communityId = BabyData.getInstance().communityId
        val url = Network.getInstance().domainSSLService +
                "/v1" + keyeventUrl.replace("{kindergarten}",communityId.toString())

        val params = ArrayList<Pair<String, Any>>()
        params.add(Pair("type", ItofooProtocol.BabyEvent.ROLLCALL.event))
        // Milliseconds are divided down to whole seconds, e.g. 1,700,000,000,123 ms is sent as
        // 1,700,000,000.
        params.add(Pair("start", BabyEvent.getIntDate(cal, true).timeInMillis / 1000))
        params.add(Pair("end", BabyEvent.getIntDate(cal, false).timeInMillis / 1000))
        params.add(Pair("subtype", rollcallType))

        // Parsing happens only when error is 0, but delegates are notified in both cases, so
        // listeners also learn of failures.
        Network.getInstance().jsonCommunityAppGet(communityId, url, params) { _, response, error ->
            if (error == 0) {
                parseJson(response!!, cal)
            }

            notifyDelegate(error, cal)
        }
    }

    /**
     * Reuses the day's SparseArray and clears it first, so a new response replaces rather than
     * merges with earlier results for an equal calendar.
     */
    fun parseJson(json:String, cal:GregorianCalendar) {
        var dataMap = mDateMap.get(cal)
        if (dataMap != null)
            dataMap.clear()
        else {
            dataMap = SparseArray<TreeMap<GregorianCalendar, RollCallVo>>()
            mDateMap.put(cal, dataMap)
        }

        val root = Network.parseJSONObject(json)
        val eventsArray = root?.optJSONArray("events")
        if (eventsArray != null) {
            val count = eventsArray.length()
            // When count is 0 the range is empty and the day's cleared map stays empty.
            for (i in 0..count-1) {
                val eventObj = eventsArray.optJSONObject(i)

                val time = BabyEvent.parseDateTimeValue(eventObj?.optJSONObject("time"))
                val eventid = eventObj?.optInt("eventid")
                val userid = eventObj?.optInt("userid")
                val nickname = eventObj?.optString("nickname")

                val eventDataObj = eventObj?.optJSONObject("event")
                val key = eventDataObj?.optString("key")
                val type = eventDataObj?.optInt("type")

                val classObj = eventDataObj?.optJSONObject("class")
                // Events without a "class" object are grouped together under class id -1.
                val classid = classObj?.optInt("classid") ?: -1
                val classname = classObj?.optString("classname")
                val clsaalogo = classObj?.optString("clsaalogo")
                val classtype = classObj?.optInt("classtype")

                val babyObj = eventDataObj?.optJSONObject("baby")
                val actualArray = babyObj?.optJSONArray("actualarrivals")
                var actualbabies: ArrayList<BabyInformation>? = null
                if (actualArray != null) {
                    actualbabies = ArrayList<BabyInformation>()
                    val babyCount = actualArray.length()
                    for (j in 0..babyCount-1) {
                        val obj = actualArray.optJSONObject(j)

                        val babyid = obj?.optInt("babyid")
                        val babyname = obj?.optString("babyname")
                        val babyphoto = obj?.optString("babyphoto")
                        val babysex = obj?.optString("babysex")
                        val babyborn = BabyEvent.parseDateTimeValue(obj?.optJSONObject("babyborn"))

                        // babyid is null only when the array element is not a JSON object, so such
                        // elements are skipped; a missing "babyid" key gives 0 instead.
                        if (babyid != null) {
                            val baby = BabyInformation(babyid)
                            baby._name = babyname
                            baby._photo = babyphoto
                            baby._sex = babysex
                            baby._born = babyborn
                            actualbabies.add(baby)
                        }
                    }
                }
                // The full class list is read from "totalbabies" with the same per-child fields as
                // the arrivals above.
                val totalArray = babyObj?.optJSONArray("totalbabies")
                var totalbabies: ArrayList<BabyInformation>? = null
                if (totalArray != null) {
                    totalbabies = ArrayList<BabyInformation>()
                    val babyCount = totalArray.length()
                    for (j in 0..babyCount-1) {
                        val obj = totalArray.optJSONObject(j)

                        val babyid = obj.optInt("babyid")
                        val babyname = obj.optString("babyname")
                        val babyphoto = obj.optString("babyphoto")
                        val babysex = obj?.optString("babysex")
                        val babyborn = BabyEvent.parseDateTimeValue(obj?.optJSONObject("babyborn"))

                        val baby = BabyInformation(babyid)
                        baby._name = babyname
                        baby._photo = babyphoto
                        baby._sex = babysex
                        baby._born = babyborn
                        totalbabies.add(baby)
                    }
                }

                var timeMap = dataMap.get(classid)
                // The comparator reverses natural order: with events at 9:00 and 10:00, 10:00
                // compares as smaller and is iterated first. Equal instants compare as 0, so they
                // share one key.
                if (timeMap == null) {
                    // Latest time first
                    timeMap = TreeMap<GregorianCalendar, RollCallVo>(Comparator<GregorianCalendar> { o1, o2 ->
                        if (o1 != null && o1.before(o2)) {
                            1
                        } else if (o1 != null && o1.after(o2)) {
                            -1
                        } else {
                            0
                        }
                    })
                    dataMap.put(classid, timeMap)

                }

                // The first event seen at a given instant for a class is kept, and later events at
                // the same instant are dropped.
                if (timeMap.get(time) == null) {
                    val vo = RollCallVo(key, eventid, type, time, classid, classname,
                        clsaalogo, classtype, userid, nickname, actualbabies, totalbabies)
                    timeMap.put(time, vo)
                }
            }
        }
    }

    /**
     * Returns null both for an unknown id and for a group stored without children.
     */
    fun getActivityGroupBabys(id:Int): ArrayList<BabyInformation>? {
        val vo = mActivityGroupMap.get(id)

        if (vo != null)
            return vo.children

        return null
    }

    /**
     * Clears the map first, so it reflects only the latest response; groups without an
     * "activitygroup" object are stored under id 0.
     */
    fun parseActivityGroup(json:String) {
        mActivityGroupMap.clear()

        val root = Network.parseJSONObject(json)
        val jDataArray = Network.parseJSONArrayValue(root, "data")
        if (jDataArray != null) {
            val count = jDataArray.length()
            if (count > 0) {
                for (i in 0..count-1) {
                    val jActivityObj = jDataArray.optJSONObject(i)
                    val jGroupObj = jActivityObj.optJSONObject("activitygroup")
                    val id = jGroupObj?.optInt("id") ?: 0
                    val name = jGroupObj?.optString("name")
                    val logo = jGroupObj?.optString("logo")
                    val community = jGroupObj?.optInt("community") ?: 0
                    val jObj = jGroupObj?.optJSONObject("data")
                    val jChildrens = jObj?.optJSONArray("children")
                    var children : ArrayList<BabyInformation>? = null
                    // An empty child array leaves children null, matching the missing-array case.
                    if (jChildrens != null && jChildrens.length() > 0) {
                        children = ArrayList<BabyInformation>()

                        val childCount = jChildrens.length()
                        for (j in 0..childCount-1) {
                            val jObj = jChildrens.optJSONObject(j)
                            // Child entries use the keys "baby", "name", "logo", "sex" and "born",
                            // not the babyid-style keys that parseJson reads.
                            val babyid = jObj.optInt("baby")
                            val babyname = jObj.optString("name")
                            val babyphoto = jObj.optString("logo")
                            val babysex = jObj?.optString("sex")
                            val babyborn = BabyEvent.parseDateTimeValue(jObj?.optJSONObject("born"))
                            val baby = BabyInformation(babyid)
                            baby._name = babyname
                            baby._photo = babyphoto
                            baby._sex = babysex
                            baby._born = babyborn
                            children.add(baby)
                        }
                    }
                    // When ids repeat in one response, the first group wins; the entries that
                    // follow with the same id are ignored.
                    if (mActivityGroupMap.get(id) == null) {
                        val groupVo = ActivityGroupVo(id, name, logo, community, children)
                        mActivityGroupMap.put(id, groupVo)
                    }
                }
            }
        }
    }
}
