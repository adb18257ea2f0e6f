/*
 * Holds one community's profile as read from a server JSON object, plus its list of usable
 * applications, which is set separately. parse fills the scalar fields and the raw phone object,
 * and getTelArray later turns that phone object into a list.
 */
package com.velvivex.toddlercare.data;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Community {

	public int _communityId=0; //校园ID
	public String _name=null; //校园名称
	public String _address=null; //地址
	public String _logo=null; //标识
	public String _comment=null; //园长留言，就是送给小朋友的留言（给家长看的地方）
    public String _manager = null; //管理员
	public JSONObject _tel=null; //{"telold":"学校固定电话，以后不用","tel":["园长电话","前台电话",...]}
	/**
	 * parse never touches this field; it stays null until setValidApplications is called.
	 */
	public JSONArray _applications=null; //表示可用的手机应用，[{功能项名称，URL，断点，图标，logo}]
    public String _country=null; //峇板地址，用于获得天气信息，例如newdelhi

	public void parse(JSONObject cur){
		_communityId=Network.parseIntValue(cur, "communityid", 0);
		_name=Network.parseStringValue(cur, "name", null);
		_address=Network.parseStringValue(cur, "address", null);
		_logo=Network.parseStringValue(cur, "logo", null);
		_comment=Network.parseStringValue(cur, "comment", null);
        _manager=Network.parseStringValue(cur, "manager", null);
		_tel=Network.parseJSONObjectValue(cur, "tel");
        _country=Network.parseStringValue(cur, "country", null);
	}

	public void setValidApplications(JSONArray cur){
		_applications=cur;
	}

	/**
	 * Returns null, not an empty list, when there is no phone object, no "tel" array, or an empty
	 * array; {"tel":["a","b"]} gives ["a","b"].
	 */
	public ArrayList<String> getTelArray(){
		ArrayList<String> tels=null;
		if(null!=_tel){
			JSONArray ts=_tel.optJSONArray("tel");
			if(null!=ts && ts.length()>0){
				tels=new ArrayList<String>();
				for(int i=0;i<ts.length();i++){
					tels.add(ts.optString(i));
				}
			}
		}

		return tels;
	}
}
