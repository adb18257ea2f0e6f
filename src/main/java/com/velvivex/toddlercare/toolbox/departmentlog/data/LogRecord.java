/*
 * Holds one department work log in memory and converts it both ways between the JSON protocol and
 * fields. parse reads the top-level keys, the nested content object with its six text parts and an
 * optional confirmer, and keeps the source object in originalLog; encodeToProtocol writes the same
 * keys back, so the two methods must stay in step when a key is added or renamed. LogContent is
 * created with every record, while LogConfirmer exists only when the input carried one or a caller
 * sets it.
 */
package com.velvivex.toddlercare.toolbox.departmentlog.data;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRecord {
    public String departmentName;
    public boolean isConfirmed;
    public GregorianCalendar startTime;
    public GregorianCalendar endTime;
    public int recordId;
    public String recordName;
    /**
     * The JSON object this record was parsed from, kept as passed in.
     */
    public JSONObject originalLog;

    public static class LogContent{
        public String description;    //工作描述
        public String descriptionRemark; //工作描述备注
        public String improve;    //工作改进
        public String improveRemark; //改进备注
        public String plan;    //工作计划
        public String planRemark; //计划备注
    }

    public static class LogConfirmer {
        public String name;
        public int userid;
        public GregorianCalendar time;
    }

    public LogContent logContent;
    public LogConfirmer logConfirmer;
    public int logId;
    /**
     * logContent is created up front so parse and encodeToProtocol can use its fields without a
     * null check; logConfirmer stays null until needed.
     */
    public LogRecord(){
        logContent = new LogContent();
    }
    public static LogRecord parse(JSONObject recordObject)
    {
        LogRecord record = new LogRecord();
        record.logId = recordObject.optInt("id");
        record.departmentName = recordObject.optString("depname");
        record.startTime = BabyEvent.parseDateTimeValue(recordObject.optJSONObject("starttime"));
        record.endTime = BabyEvent.parseDateTimeValue(recordObject.optJSONObject("endtime"));
        record.isConfirmed = recordObject.optBoolean("isconfirmed");
        JSONObject contentObject = recordObject.optJSONObject("content");
        // When the content object is absent the six text fields stay null and no confirmer is
        // built.
        if(contentObject != null)
        {
            record.logContent.description = contentObject.optString("work_description");
            record.logContent.descriptionRemark = contentObject.optString("work_description_remark");
            record.logContent.improve = contentObject.optString("work_improve");
            record.logContent.improveRemark = contentObject.optString("work_improve_remark");
            record.logContent.plan = contentObject.optString("work_plan");
            record.logContent.planRemark = contentObject.optString("work_plan_remark");
            JSONObject confirmerObject = contentObject.optJSONObject("confirmer");
            if (confirmerObject!= null)
            {
                record.logConfirmer = new LogConfirmer();
                record.logConfirmer.userid = confirmerObject.optInt("userid");
                record.logConfirmer.name = confirmerObject.optString("name");
                record.logConfirmer.time = BabyEvent.parseDateTimeValue(confirmerObject.optJSONObject("time"));
            }

        }
        // The recorder id and name sit at the top level, not inside content.
        record.recordId = recordObject.optInt("recorderid");
        record.recordName = recordObject.optString("recordername");
        record.originalLog = recordObject;
        return record;
    }

    public JSONObject encodeToProtocol()
    {
        JSONObject logObject = new JSONObject();
        try {
            logObject.put("id",logId);
            logObject.put("depname",departmentName);
            logObject.put("starttime", BabyEvent.createJSONObject(startTime));
            // A missing end time is written as JSONObject.NULL, so the endtime key is always
            // present in the output.
            if(endTime != null)
                logObject.put("endtime", BabyEvent.createJSONObject(endTime));
            else
                logObject.put("endtime", JSONObject.NULL);

            logObject.put("isconfirmed", isConfirmed);
            JSONObject contentObject = new JSONObject();
            contentObject.put("work_description", logContent.description);
            contentObject.put("work_description_remark", logContent.descriptionRemark);
            contentObject.put("work_improve", logContent.improve);
            contentObject.put("work_improve_remark", logContent.improveRemark);
            contentObject.put("work_plan", logContent.plan);
            contentObject.put("work_plan_remark", logContent.planRemark);

            // The confirmer is written only for confirmed records, and then logConfirmer must be
            // non-null; its time is left out when unset.
            if (isConfirmed)
            {
                JSONObject confirmerObject = new JSONObject();
                confirmerObject.put("userid", logConfirmer.userid);
                confirmerObject.put("name", logConfirmer.name);
                if (logConfirmer.time != null)
                    confirmerObject.put("time",BabyEvent.createJSONObject(logConfirmer.time));
                contentObject.put("confirmer",confirmerObject);
            }
            logObject.put("content",contentObject);
            logObject.put("recorderid",recordId);
            logObject.put("recordername",recordName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logObject;

    }


}
