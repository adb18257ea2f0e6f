/*
 * Keeps the upcoming medicine-reminder times for the current user in one shared instance and
 * schedules a timed worker for each. queryMedicineEvent checks a per-community local setting and,
 * if it is on, queryEvent fetches the medicine authorization events. Their unsigned instruction
 * times go into timeList, the workers under WORKER_TAG are replaced, and registered delegates are
 * told. Readers call getReMindTimeList or isMedicineReMind, which prune past times first.
 * cancelAllWork and onLogout clear the list and the workers.
 */
package com.velvivex.toddlercare.data;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.worker.TimeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 用药提醒时间列表
 */
public class MedicineRemind {

    public static final String WORKER_TAG = "MEDICINE_REMIND";
    /**
     * Holds no duplicates; notifyMedicineTimeChange walks a clone, so a delegate may add or remove
     * delegates inside its callback without a ConcurrentModificationException.
     */
    private ArrayList<MedicineTimeDelegate> mDelegates = new ArrayList<>();//监听者列表
    /**
     * Only a cached result, written by isMedicineReMind and cancelAllWork; read it through
     * isMedicineReMind so it is up to date.
     */
    private boolean isRemind = false;
    /**
     * Each entry is a time truncated to the minute, and equal times are stored once.
     */
    private ArrayList<GregorianCalendar> timeList = new ArrayList<GregorianCalendar>();

    public static final MedicineRemind sInstance = new MedicineRemind();

    public void addDelegate(MedicineTimeDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void delDelegate(MedicineTimeDelegate delegate) {
        if (mDelegates.contains(delegate)) {
            mDelegates.remove(delegate);
        }
    }

    public void notifyMedicineTimeChange() {
        for (MedicineTimeDelegate cur : (ArrayList<MedicineTimeDelegate>) mDelegates.clone()) {
            cur.onMedicineTimeChange();
        }
    }

    /**
     * True only if at least one reminder time is still in the future, since the list is pruned
     * first.
     */
    public boolean isMedicineReMind() {
        ArrayList<GregorianCalendar> arrayList = getReMindTimeList();
        if (null != arrayList && arrayList.size() > 0) {
            isRemind = true;
        } else {
            isRemind = false;
        }
        return isRemind;
    }

    /**
     * Changes timeList in place and returns that same list, not a copy. At 10:00, [09:30, 12:00,
     * 11:00] becomes [11:00, 12:00]. Removal goes through the iterator to avoid a
     * ConcurrentModificationException.
     */
    public ArrayList<GregorianCalendar> getReMindTimeList() {
        GregorianCalendar current = new GregorianCalendar();
        for(Iterator<GregorianCalendar> it = timeList.iterator();it.hasNext();){
            GregorianCalendar time = it.next();
            if(time.before(current)){
                it.remove();
            }
        }
        //删除已经过时的timelist 然后进行返回
        Collections.sort(timeList, new Comparator<GregorianCalendar>() {
            public int compare(GregorianCalendar times1, GregorianCalendar times2) {
                return times1.compareTo(times2);
            }
        });
        return timeList;
    }

    public void queryMedicineEvent() {
        // A community id of 0 means none is known here, so the id saved under
        // "selectedCommunityid" is used instead.
        int communityId = BabyData.getInstance().getCommunityId();

        if (0 == communityId) {
            communityId = SPUtility.getInt("selectedCommunityid");
        }

        GregorianCalendar cur=new GregorianCalendar();
        cur = BabyEvent.getIntDate(cur, true);
        // The setting is looked up by the community id and by the millisecond value of the date
        // from BabyEvent.getIntDate. It is false when absent, and then nothing is queried.
        boolean enable = Setting.sInstance.getBooleanSettingByKeyJSONObject(String.valueOf(communityId), String.valueOf(cur.getTimeInMillis()), false); //是否设置了事件关注，注意，这个关注是本地同步
        if (enable) {
            //相当于如果之前设置了本地相关推送-那就从之前界面开始请求了
            queryEvent(new GregorianCalendar());
        }
    }

    /**
     * 设置相关事件推送之后所要用到的方法
     * @param cur
     */
    public void queryEvent(final GregorianCalendar cur) {
        // The request asks for a single event type, medicine authorization. If building it throws,
        // the exception is printed and the request is still posted as far as it got.
        JSONObject request = new JSONObject();
        try {
            request.put("date", BabyEvent.createJSONObject(cur));
            JSONArray types = new JSONArray();
            types.put(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent());
            request.put("types", types);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This request takes its community id from BabyList, not the fallback worked out in
        // queryMedicineEvent.
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", request, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestId, String path, JSONObject response, int rescode) {
                // Any nonzero code leaves timeList and the scheduled workers as they were.
                if (rescode == 0) {
                    // The list is cleared first so that it reflects only this response.
                    timeList.clear();
                    JSONArray events = Network.parseJSONArrayValue(response, "events");
                    if (null != events && events.length() > 0) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject current = events.optJSONObject(i);
                            if (current != null) {
                                Network.parseIntValue(current, "eventid", 0);
                                GregorianCalendar time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(current, "time"));
                                JSONObject event = Network.parseJSONObjectValue(current, "event");
                                // Only events that have a confirmer and no "canceled" key give
                                // reminders.
                                if(event.has("confirmer")&&!event.has("canceled")){
                                    JSONArray explains = Network.parseJSONArrayValue(event, "explain");
                                    if(null != explains && explains.length() >0){
                                        for(int j=0;j< explains.length();j++){
                                            JSONObject curExplain = explains.optJSONObject(j);
                                            JSONArray instructions = Network.parseJSONArrayValue(curExplain,"instruction");
                                            if(null != instructions && instructions.length()>0){
                                                for(int k=0;k<instructions.length();k++){
                                                    JSONObject curInstructions = instructions.optJSONObject(k);
                                                    String teacherSign = Network.parseStringValue(curInstructions, "teachersign", null);
                                                    // TextUtils.isEmpty is true for both null and "", so
                                                    // a missing or blank teacher signature both count as
                                                    // not yet given.
                                                    if(TextUtils.isEmpty(teacherSign)){
                                                        // The time of day comes from the instruction and the
                                                        // date from the event, with seconds and milliseconds
                                                        // zeroed. An instruction at 08:30:45 on an event
                                                        // dated day D becomes D 08:30:00.
                                                        GregorianCalendar instructionTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(curInstructions, "time"));
                                                        instructionTime.set(Calendar.YEAR,time.get(Calendar.YEAR));
                                                        instructionTime.set(Calendar.MONTH,time.get(Calendar.MONTH));
                                                        instructionTime.set(Calendar.DAY_OF_MONTH,time.get(Calendar.DAY_OF_MONTH));
                                                        instructionTime.set(Calendar.SECOND,0);
                                                        instructionTime.set(Calendar.MILLISECOND,0);
                                                        // GregorianCalendar.equals compares the time, so two
                                                        // instructions at the same minute on the same day
                                                        // give one entry.
                                                        if(!timeList.contains(instructionTime)){
                                                            timeList.add(instructionTime);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Workers are replaced on every successful result, so an empty one cancels
                    // the reminders already scheduled.
                    addWorkList(timeList);//添加到本地Worker里面
                    notifyMedicineTimeChange();//告诉相关监听者更新了-虽然不需要显示
                }
            }
        });
    }

    /**
     * 跳转到用药界面
     */
    public void jump2DrugList(Context context) {
        // With a null context nothing happens, and delegates are not notified either.
        if (null != context) {
            notifyMedicineTimeChange();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This clears every notification the app is showing, not only medicine reminders.
            notificationManager.cancelAll();//清除通知
            // The web app registered as "webappeventstat" is opened with {"bToDrugList":true} as
            // its start data.
            JSONObject webappeventstat = Applications.getAppJSONObject(BabyList.getInstance().getValidApplications(), "webappeventstat");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("bToDrugList", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebAppUtility.startHybridAppByAppJSON(context, webappeventstat, jsonObject);
            // When called from a web activity, that activity is closed after the new one is
            // launched.
            if (context instanceof CordovaWebActivity) {
                CordovaWebActivity cordovaWebActivity = (CordovaWebActivity) context;
                cordovaWebActivity.finish();
            }
        }
    }

    /**
     * 将整个时间数组 创建对应的Worker
     *
     * @param timeList
     */
    public void addWorkList(final ArrayList<GregorianCalendar> timeList) {
        // New workers are created inside the callback passed to cancelByTag rather than before the
        // cancel. A null list therefore only cancels the existing workers.
        TimeManager.sInstance.cancelByTag(WORKER_TAG, new Runnable() {
            @Override
            public void run() {
                if (null != timeList) {
                    for (GregorianCalendar time : timeList) {
                        TimeManager.sInstance.addTimeWork(time, WORKER_TAG, MedicineRemindWorker.class);
                    }
                }

            }
        });
    }

    //取消所有workder
    public void cancelAllWork() {
        // The memory state is reset first, then workers are cancelled with no callback so none are
        // rescheduled, and delegates are told last.
        isRemind = false;
        timeList.clear();
        TimeManager.sInstance.cancelByTag(WORKER_TAG,null);
        notifyMedicineTimeChange();
    }

    //退出登录时
    public void onLogout() {
        cancelAllWork();
    }

    /**
     * Delegates get this call whenever the reminder list may have changed, including on dialog
     * dismissal and logout.
     */
    public interface MedicineTimeDelegate {
        void onMedicineTimeChange();//时间改变执行
    }
}
