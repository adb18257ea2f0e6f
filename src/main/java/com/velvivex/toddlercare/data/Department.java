/*
 * Represents a class that can be turned into JSON and read back from it, and that also acts as an
 * expandable group in a list. parse and encode use the same keys, so
 * decodeByString(encodeToString()) restores every field except the toggle state. toggle flips the
 * expanded or collapsed state and writes the department to the local database through a core-data
 * record.
 */
package com.velvivex.toddlercare.data;

import com.velvivex.itofoolibrary.grouplist.expand.Expandable;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.storage.CoreDataClass;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Department implements Expandable{
	public int _classId=0;//唯一标识，用来联系教师
	public String _name=null;//班级名称
	public JSONArray _teachers=null;//提交了 1 个到 N 个老师，数据结构为 [老师ID1，老师ID2] 教师作为管理员，向学生“推送消息”
	public String _logo=null;//班级标识
	public String _slogan=null;//班级口号 就是一句口号
	public String _local_logo=null;
	
	public static final int TOGGLE_FLAG_EXPAND = 0;
	public static final int TOGGLE_FLAG_COLLAPSE = 1;
	/**
	 * This state lives only in memory and in the stored record; encode does not write it, so a
	 * decoded department always starts expanded.
	 */
	public int _toggleFlag = TOGGLE_FLAG_EXPAND;
	
	public void parse(JSONObject cur){
		_classId=Network.parseIntValue(cur, "departmentid", 0);
		_name=Network.parseStringValue(cur, "name", null);
		_teachers=Network.parseJSONArrayValue(cur, "owner");
		_logo=Network.parseStringValue(cur, "logo", null);
		_slogan=Network.parseStringValue(cur, "slogan", null);
        _local_logo=Network.parseStringValue(cur, "_local_logo", null);
	}
	
	/**
	 * org.json drops a key when the value put for it is null, so unset fields are left out. A
	 * JSONException is only printed, and the object built so far is returned.
	 */
	public JSONObject encode(){
		JSONObject obj=new JSONObject();
		try {
			obj.put("departmentid", _classId);
			obj.put("name", _name);
			obj.put("owner", _teachers);
			obj.put("logo", _logo);
			obj.put("slogan", _slogan);
            obj.put("_local_logo", _local_logo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return obj;
    }
    
    public String encodeToString(){
        JSONObject cur=encode();
        
        return Network.encodeJSONObject(cur);
    }
    
    public static Department decodeByString(String json){
        Department ret=new Department();
        ret.parse(Network.parseJSONObject(json));
        
        return ret;
    }

	@Override
	public void toggle() {
		// The flag changes in memory before the save, so it stays flipped even if the database
		// write fails.
		_toggleFlag = (TOGGLE_FLAG_EXPAND == _toggleFlag) ? TOGGLE_FLAG_COLLAPSE: TOGGLE_FLAG_EXPAND;
		CoreDataClass.CoreDataClassDaoImpl coreDataClassDaoImpl = CoreDataClass.newDaoImpl();
		try{
			coreDataClassDaoImpl.createOrUpdate(BabyData.createCoreDataClassByDepartment(this));
		} catch(SQLException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean isExpand() {
		return TOGGLE_FLAG_EXPAND == _toggleFlag;
	}

}
