/*
 * Defines the row types of the transfer lists, each tagged with an ItemType and given a title, a
 * detail text and a badge flag when built. The Json variants read their values straight from
 * response objects and keep those objects for use on click; all variants are abstract, so each
 * list supplies its own subclass.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListItem {
    public static enum ItemType {
        IT_Not_Yet,
        IT_Baby,
        IT_Department,
        IT_Log,
    }

    public static abstract class AbsItem extends ZListView.ZListSingleLineBadgeDetailItem {
        public ItemType itemType;
        /**
         * Starts at zero; BabyItem, DepartmentItem and NotYetItem.setCount assign it.
         */
        public int count = 0;
    }

    public static abstract class BabyItem extends AbsItem{
        final int babyId; final String babyName;
        public BabyItem(int babyId, String babyName, int count) {
            super();
            itemType = ItemType.IT_Baby;

            this.babyId = babyId; this.babyName = babyName;

            this.count = count;
            setTitle(babyName);
            setDetail(String.valueOf(count));
            setBadge(false);
        }
    }

    public static abstract class DepartmentItem extends AbsItem{
        final int depId; final String depName;
        public DepartmentItem(int depId, String depName, int count, JSONArray babies) {
            super();
            itemType = ItemType.IT_Department;

            this.depId = depId; this.depName = depName;

            this.count = count;
            setTitle(depName);
            // The detail shows the number of entries in babies, not count: for count 7 with a
            // three-element babies array the row reads 3, and a null array reads 0.
            setDetail(String.valueOf(babies != null? babies.length() : 0));
            setBadge(false);
        }
    }

    public static abstract class LogItem extends AbsItem{
        public LogItem(String title, String dep) {
            super();
            itemType = ItemType.IT_Log;

            setTitle(title);
            setDetail(dep);
            setBadge(false);
        }

    }

    public static abstract class NotYetItem extends AbsItem{
        public NotYetItem() {
            super();
            itemType = ItemType.IT_Not_Yet;

            // The title comes from a string resource id instead of setTitle, and the detail stays
            // unset until setCount is called.
            mTitleId = R.string.department_transfer_unedit;
        }

        public void setCount(int count) {
            this.count = count;
            setDetail(String.valueOf(count));
            // The badge appears only for a positive count and a user who is not a unit manager; a
            // count of 0 or a unit manager shows none.
            setBadge(count > 0 && !EventOperation.isUnitManager());
        }
    }

    public static abstract class JsonBabyItem extends BabyItem{
        public JSONObject jsonDep;
        public JSONObject jsonBaby;

        public JsonBabyItem(JSONObject jsonDep, JSONObject jsonBaby){
            super(jsonBaby.optInt("babyid"), jsonBaby.optString("name"), jsonBaby.optInt("count"));
            this.jsonDep = jsonDep; this.jsonBaby = jsonBaby;
        }
    }

    public static abstract class JsonDepItem extends DepartmentItem{
        public JSONObject jsonDep;

        public JsonDepItem(JSONObject jsonDep){
            super(jsonDep.optInt("depid"), jsonDep.optString("name"), jsonDep.optInt("count"), jsonDep.optJSONArray("babies"));
            this.jsonDep = jsonDep;
        }
    }

    public static abstract class JsonLogItem extends LogItem{
        public JSONObject jsonLog;

        public JsonLogItem(JSONObject jsonLog){
            // The detail is the olddep value inside content, with null passed as the default.
            super(jsonLog.optString("babyname"), Network.parseStringValue(jsonLog.optJSONObject("content"), "olddep", null));
            this.jsonLog = jsonLog;
        }
    }


}
