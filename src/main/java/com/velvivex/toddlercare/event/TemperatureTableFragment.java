/*
 * Shows one day's temperature readings for a chosen set of children as a list grouped by class,
 * with a header that counts children who have a fever. The creation arguments give the children;
 * initData groups them by department into mDepIdList and mMap, and those two structures drive the
 * adapter's sections and rows. queryEvent and queryAbsence each fetch that day's events, and both
 * responses go through parseEvents and addEventMap into mTemperatureMap and mAbsenceMap. Each
 * response handler then runs through runOnResume, updates the header count, and refreshes the
 * adapter. Readings above 37.5 count as fever, both in the header count and in the red row text.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Summary;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.summary.SummaryDetailFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureTableFragment extends ZFragment{

	private static final String ARG_KEY_BABIES = "babies";
	private static final String ARG_KEY_BABIESTITLE = "title";
	/**
	 * The title and id array go into the arguments bundle, so onCreate can read them back when the
	 * fragment is built.
	 */
	public static TemperatureTableFragment newInstance(String title,int[] babyids){
		Bundle bundle = new Bundle();
		bundle.putString(ARG_KEY_BABIESTITLE, title);
		bundle.putIntArray(ARG_KEY_BABIES, babyids);
		TemperatureTableFragment f =new TemperatureTableFragment();
		f.setArguments(bundle);
		return f;
	}
	private ListView listView;
	private String mTitle;
	/**
	 * Department ids in section order; the adapter's section index is a position in this list.
	 */
	private List<Integer> mDepIdList=new ArrayList<Integer>();
	/**
	 * Maps each department id to the ids of the children shown in that section; the adapter's row
	 * index is a position in that list.
	 */
	private Map<Integer,List<Integer>> mMap=new HashMap<Integer, List<Integer>>();
	/**
	 * One absence event per child, the earliest one received (see addEventMap).
	 */
	private Map<Integer,EventInformation> mAbsenceMap=new HashMap<Integer, EventInformation>();
	/**
	 * All temperature readings per child, in the order the response listed them.
	 */
	private Map<Integer,ArrayList<EventInformation>> mTemperatureMap=new HashMap<Integer, ArrayList<EventInformation>>();
	/**
	 * Every child id passed in; the header count uses its size as the total and only counts fevers
	 * among these ids.
	 */
	private ArrayList<Integer> mAllBabyidList=new ArrayList<Integer>();
	private GregorianCalendar mCalendar;
	private TextView tv_time;
	private TextView tv_count;
	private TemperatureTableAdapter mAdapter;
	/**
	 * Set when onViewCreated has just started the queries, so the next onResume doesn't send them
	 * a second time.
	 */
	private boolean isFirstQuery = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments there is no grouping, and the list shows no sections.
		if(getArguments()!=null){
			mTitle = getArguments().getString(ARG_KEY_BABIESTITLE);
			int[] babyids = getArguments().getIntArray(ARG_KEY_BABIES);		
			mAllBabyidList.clear();
			for(int babyid : babyids){
				mAllBabyidList.add(babyid);
			}
			initData();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.layout_baby_roll_book, container,false);
	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setCustomTitle(getString(R.string.batch_event_title,mTitle,getString(R.string.batch_temperature_menuitem_table)));
		super.setRefreshButton(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				queryEvent(mCalendar,true);
				queryAbsence(mCalendar);
			}
		});
		
		tv_time=(TextView)view.findViewById(R.id.tv_time);
		listView=(ListView)view.findViewById(R.id.listView);
		GregorianCalendar c = new GregorianCalendar();		
		// Data is fetched again only on the first view or when the stored day of year differs from
		// today's; a view rebuilt on the same day keeps the maps it already has.
		if(mCalendar==null || !(mCalendar.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR))){
			mAbsenceMap.clear();
			mTemperatureMap.clear();
			mCalendar=c;
			isFirstQuery = true;
			queryEvent(mCalendar,false);
			queryAbsence(mCalendar);
		}
		tv_time.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mCalendar.getTime()));			 	
		mAdapter = new TemperatureTableAdapter();
		listView.setAdapter(mAdapter);
	    LinearLayout headerLayout=new LinearLayout(getActivity());
	    headerLayout.setOrientation(LinearLayout.VERTICAL);
	    headerLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
	    tv_count=new TextView(getActivity());
	    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT, 
	    		ViewGroup.LayoutParams.WRAP_CONTENT);
	    params.gravity=Gravity.CENTER;
	    tv_count.setLayoutParams(params);
	    tv_count.setPadding(20, 16, 20, 16);
	    tv_count.setTextSize(18);
	    headerLayout.addView(tv_count);
	    // The count text sits in a list header, so it scrolls with the rows and takes no section
	    // or row index from the adapter.
	    listView.addHeaderView(headerLayout);
	    updateCount();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After the first resume, each later resume reloads both queries for the stored date,
		// picking up readings that may have changed on another screen.
		if(!isFirstQuery){
			queryEvent(mCalendar,false);
			queryAbsence(mCalendar);
		}
		else{
			isFirstQuery = false;
		}
	}
	private void initData(){
		ArrayList<BabyInformation> babylist = BabyData.getInstance().getAllBabies();
		// If the count of ids equals the number of known children, the selection is taken to be
		// everyone, and every department becomes a section filled from BabyData's class lookup,
		// even one with no children. Otherwise only the given children are placed, each under its
		// own department, and unknown ids are skipped.
		if(mAllBabyidList.size() == babylist.size()){
			for(Department d: BabyData.getInstance().getAllDepartments()){
				mDepIdList.add(d._classId);
				List<Integer> list = mMap.get(d._classId);
				if(list==null){
					list=new ArrayList<Integer>();
					mMap.put(d._classId, list);
				}
				int[] babyids = BabyData.getInstance().getBabiesByClassId(d._classId);
				if(babyids!=null)
					for(int babyid : babyids){
						// The contains checks keep each child in a section only once, even if the
						// source lists a child twice.
						if(!list.contains(babyid)){
							list.add(babyid);
							}					
						}
					
			}
		}
		else{
			for(int babyid:mAllBabyidList){
				BabyInformation baby=BabyData.getInstance().getBabyById(babyid);
				if(baby==null)continue;
				if(!mDepIdList.contains(baby._departmentId)){
					mDepIdList.add(baby._departmentId);
				}
				List<Integer> list = mMap.get(baby._departmentId);
				if(list==null){
					list=new ArrayList<Integer>();
					mMap.put(baby._departmentId, list);
				}
				if(!list.contains(babyid)){
					list.add(babyid);
				}
			}
		}			
	}
	
	private void queryEvent(GregorianCalendar c,boolean noDelay)
	{
		// Only the refresh button passes true; the dialog is asked to appear after 1000 ms, so a
		// fast reply may never show it.
		if(noDelay)
			ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "temperatureTable_queryevent_gialog", true, 1000);
		JSONObject json = new JSONObject();
		try {
			json.put("date", BabyEvent.createJSONObject(c));
			JSONArray types = new JSONArray();
			// Only temperature events are requested for the date in c.
			types.put(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
			json.put("types", types);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", json, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long op, String cmd, JSONObject json, int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
						// The dialog is hidden whether or not the request succeeded, and also when
						// it was never shown.
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "temperatureTable_queryevent_gialog");
						// The old readings are cleared only on success, so a failed refresh keeps
						// the previous values on screen and only shows a toast.
						if(error==0){
							mTemperatureMap.clear();
							parseEvents(json);									
						}
						else{
							Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_SHORT).show();					
						}	
						updateCount();
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});		
				
	}
	
	private void queryAbsence(GregorianCalendar c){
		JSONObject json=new JSONObject();
		try {
			json.put("communityid", BabyData.getInstance().getCommunityId());
			JSONObject range = new JSONObject();
			// The range bounds both come from the same calendar through getIntDate with true and
			// false, so the absence query covers the same day as the temperature query.
			range.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(c,true)));
			range.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(c,false)));
			json.put("range", range);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(), "kidsrun/service", json, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long op, String cmd, JSONObject json, int error) {				
				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
						// A failed absence query shows no message and keeps the current absence
						// map.
						if(error==0){
							mAbsenceMap.clear();
							parseEvents(json);												
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	
	/**
	 * Both query responses are parsed here; addEventMap routes each event by its type, so the map
	 * an event fills depends on its type, not on which request returned it.
	 */
	private void parseEvents(JSONObject json){
		JSONArray jsonEvents = Network.parseJSONArrayValue(json, "events");
		if(jsonEvents!=null && jsonEvents.length()>0){
			for(int index=0; index<jsonEvents.length(); ++index){
				JSONObject jsonEvent = jsonEvents.optJSONObject(index);
				
				if(jsonEvent==null)
					continue;
				
				JSONObject jsonBaby = Network.parseJSONObjectValue(jsonEvent, "baby");
				int eventID = Network.parseIntValue(jsonEvent, "eventid", 0);

				// A type of -2 means the field is missing; the code then reads it from the nested
				// "event" object, or skips the entry if that has none too.
				int eventType = jsonEvent.optInt("type", -2);
				if(-2==eventType){
					JSONObject e = Network.parseJSONObjectValue(jsonEvent, "event");
					if(e!=null){
						eventType = e.optInt("type",-2);
					}
					if(-2==eventType)
						continue;
					else{
						try {
							// The resolved type is written back into the event JSON before
							// updateData reads it.
							jsonEvent.put("type", eventType);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				}
				boolean shared = jsonEvent.optBoolean("shared"); 
				// Entries are skipped if they have no baby object, have an event id of 0, or are
				// marked shared.
				if(jsonBaby==null || eventID==0 || shared)
					continue;
				
				int babyid = jsonBaby.optInt("babyid");
				int graduated = jsonBaby.optInt("graduated", 0);
				// Only children whose graduated flag is absent or 0 are recorded.
				if(0==graduated){
					EventInformation e = new EventInformation();
					e._eventId = eventID;
					e.updateData(jsonEvent);
					addEventMap(babyid, eventType, e);
				}
			}
		}
	}

	/**
	 * Sections are departments and rows are children; the data comes from the fragment's maps,
	 * which is why getItem and getItemId return placeholders.
	 */
	class TemperatureTableAdapter extends GroupListAdapter{

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int numOfSections() {
			return mDepIdList.size();
		}

		@Override
		public int numOfRowsInSection(int section) {
			// A collapsed department shows its header with zero rows; the expanded flag lives on
			// the Department object kept by BabyData.
			int depId = mDepIdList.get(section);
			Department d = BabyData.getInstance().getClassById(depId);
			boolean isExpand = d.isExpand();
			if(isExpand){
				List<Integer> list = mMap.get(depId);
				if(list!=null)
					return list.size();
			}
			return 0;
		}
		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
			ViewHolderSection holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.babycollectionlist_item_header, null);
				holder = new ViewHolderSection();
				holder.groupTitleView = convertView.findViewById(R.id.group_title);				
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.imgToggleFlag = (ImageView)convertView.findViewById(R.id.toggle_flag);
				holder.btnAdd = (ImageButton)convertView.findViewById(R.id.add);
				holder.btnModeList = (ImageButton)convertView.findViewById(R.id.view_mode_list);
				holder.btnModeTile = (ImageButton)convertView.findViewById(R.id.view_mode_tile);
				holder.btnSee = (ImageButton)convertView.findViewById(R.id.see);
				holder.badgeView = (ImageView)convertView.findViewById(R.id.badgeView);
				// This listener is attached once for each inflated header and reused when the view
				// is recycled; it finds its section from the tag set on each bind below.
				holder.groupTitleView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer section = (Integer)v.getTag();
						if(section!=null){
							boolean isExpand = toggleGroup(section);
							
							ImageView imgFlag = (ImageView) v.findViewById(R.id.toggle_flag);
							imgFlag.setImageResource(isExpand?R.drawable.exdown:R.drawable.exright);		
							notifyDataSetChanged();
						}
					}
				});
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolderSection) convertView.getTag();
			}
			holder.groupTitleView.setTag(section);
			int depId = mDepIdList.get(section);
			Department d = BabyData.getInstance().getClassById(depId);
			// A department with a name shows its title and child count; an unnamed one with class
			// id 0 shows the no-class label instead.
			if(d!=null && d._name!=null){
				holder.title.setText(formatClassTitle(d));
			}
			else if(d!=null && d._classId==0){
				String noClass = getResources().getString(R.string.babylist_no_class);
				String title = formatTitle(noClass,getDepartmentChildrenCount(d)).toString();
				holder.title.setText(title);
			}
			else{
				holder.title.setText("");
			}
			// The shared header layout has add, view-mode and badge controls that this table
			// hides.
			holder.btnAdd.setVisibility(View.GONE);
			holder.btnModeList.setVisibility(View.GONE);
			holder.btnModeTile.setVisibility(View.GONE);
			holder.badgeView.setVisibility(View.GONE);
			holder.imgToggleFlag.setImageResource(d.isExpand()?R.drawable.exdown:R.drawable.exright);
			return convertView;
		}

		@Override
		public View getSectionRowView(GroupIndex groupIndex, View convertView,
				ViewGroup parent) {
			ViewHolderRow holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.babylist_item_temp_table, null);
				holder = new ViewHolderRow();
				holder.image = (WebImageView) convertView.findViewById(R.id.image);
				holder.temperature = (TextView) convertView.findViewById(R.id.temperature);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.absence = (ImageView)convertView.findViewById(R.id.absence);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderRow) convertView.getTag();
			}
			int depId = mDepIdList.get(groupIndex.header);
			// groupIndex.header picks the department and groupIndex.index picks the child within
			// that department's list in mMap.
			int babyid = mMap.get(depId).get(groupIndex.index);
			final BabyInformation babyInfo = BabyData.getInstance().getBabyById(babyid);
			convertView.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {	
					// The detail screen opens on the temperature summary for this child, using the
					// date from getIntDate(mCalendar, true).
					GregorianCalendar c = BabyEvent.getIntDate(mCalendar,true);
					Summary.SummaryItemObject sio = Summary.createSummaryItem(Summary.Summary_Type.Summary_Temp);
					pushZFragment(SummaryDetailFragment.newInstance(babyInfo._babyid, c, sio.getType().getType(), sio.getTitle(), true));			
				}
			});		
			int photoid = babyInfo.isGirl()?R.drawable.girl:R.drawable.boy;
			// A photo path is joined to the SSL domain, for example "pics/a.jpg" becomes
			// "<domain>/pics/a.jpg"; with no photo the url is empty and the gender drawable is
			// passed instead.
			String url =babyInfo._photo!=null && !babyInfo._photo.isEmpty() ? String.format("%s/%s", Network.getInstance().getDomainSSL(),babyInfo._photo):"";
			
			holder.image.setImageURL(url,photoid,photoid);
				
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setTag(babyInfo._babyid);
			holder.name.setText(babyInfo._name);
			final EventInformation absence=mAbsenceMap!=null?mAbsenceMap.get(babyInfo._babyid):null;
			if(absence!=null){
				holder.absence.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// child is absent.
				holder.absence.setVisibility(View.INVISIBLE);
			}
			holder.absence.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAbsenceClick(babyInfo._babyid,absence);
				}
			});
			ArrayList<EventInformation> tList = mTemperatureMap.get(babyInfo._babyid);
			if(tList!=null && !tList.isEmpty()){
				SpannableStringBuilder builder = new SpannableStringBuilder();
				for(int i=0; i<tList.size(); ++i){
    				// Each reading is shown with one decimal, so 36.84 appears as "36.8℃"; a
    				// missing "temp" value reads as 0.
    				String text = String.format("%.1f℃", Network.parseDoubleValue(tList.get(i)._event, "temp", 0));
    				int color;
    				double value = Network.parseDoubleValue(tList.get(i)._event, "temp", 0);
    				// Exactly 37.5 still counts as normal; for readings 36.8 and 38.2 the row
    				// shows "36.8℃,38.2℃" with only the second value in red.
    				if(value<=37.5)
    					color = getResources().getColor(R.color.actionbar_bg);
    				else
    					color = getResources().getColor(R.color.red);
    				builder.append(text);
    				// The span starts at the length before this text was appended, so it colours
    				// only the reading just added.
    				builder.setSpan(new ForegroundColorSpan(color), builder.length()-text.length(), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    				// A comma goes between readings but not after the last one.
    				if(i<tList.size()-1){
    					builder.append(",");
    					builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_bg)), builder.length()-1, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    				}    					
    				
    			}
				holder.temperature.setText(builder);
			}
			else{
				// Clearing the text stops a recycled row from showing another child's readings.
				holder.temperature.setText(null);
			}
			return convertView;
		}
		
		
	     /**
	     * Toggle Expand Or Narrow group
	     * @param section
	     * @return the state of the group after toggling
	     */
	    public boolean toggleGroup(int section)
	    {
	    	// Flips the expanded flag on the shared Department, so the state stays with that
	    	// department after this list is closed; it returns false if the department can't be
	    	// found.
	    	int depId = mDepIdList.get(section);
	    	Department d = BabyData.getInstance().getClassById(depId);
	    	if(d!=null){
	    		d.toggle();
	    		return d.isExpand();
	    	}
	    	return false;
	    }
		
		public CharSequence formatClassTitle(Department d){
			CharSequence title = formatTitle(d._name, getDepartmentChildrenCount(d));
			return title;
		}

	    /**
	     * Counts every child BabyData lists for the class, not only the ones selected on this
	     * screen.
	     */
	    public int getDepartmentChildrenCount(Department department){
			if(department==null)return 0;
			int count = 0;
			ArrayList<BabyInformation> childrens = BabyData.getInstance().getBabyListByClassId(department._classId);
			if(childrens!=null && !childrens.isEmpty()){
				count = childrens.size();
			}
			return count;
		}
		
		public CharSequence formatTitle(CharSequence title, int childrenCount){
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(title);
			builder.append(" ");
			if(childrenCount==0)
				builder.append(getString(R.string.main_nobabies));
			else
				builder.append(String.format(getString(R.string.main_numofbabies),childrenCount));
			// The style span starts at the title's length, so the title keeps its normal look and
			// the space and count text use the header style.
			builder.setSpan(new TextAppearanceSpan(getActivity(), R.style.BabyListHeader_TextAppearance), title.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return builder;
		}
	
		public final class ViewHolderSection {			
		    public View groupTitleView;
			public TextView title;
			public ImageView imgToggleFlag;
			public ImageButton btnSee;
			public ImageButton btnAdd;
			public ImageButton btnModeList;
			public ImageButton btnModeTile;
			public ImageView badgeView;
		}
		public final class ViewHolderRow {
			public WebImageView image;// 头像
			public TextView temperature;// 体温
			public TextView name;// 名字
			public ImageView absence;//缺勤
		}
	}
	/**
	 * A child counts as feverish once, however many readings above 37.5 they have: readings 38.0
	 * and 38.4 add 1 because the loop breaks at the first. Children outside the selection are not
	 * counted.
	 */
	private void updateCount(){
		String format = getString(R.string.batch_temperature_table_fever_count);
		int feverCount =0;
		for(Map.Entry<Integer, ArrayList<EventInformation>> entry : mTemperatureMap.entrySet()){
			if(mAllBabyidList.contains(entry.getKey())){
				for(EventInformation e:entry.getValue()){
    				if(Network.parseDoubleValue(e._event, "temp", 0)>37.5){
    					feverCount+=1;
    					break;
    				}
				}
			}
		}
		// The format gets the total number of selected children first and the fever count second.
		tv_count.setText(String.format(format,mAllBabyidList.size(),feverCount));
	}
	private void addEventMap(int babyid,int eventtype,EventInformation event){
		if(eventtype==ItofooProtocol.BabyEvent.ABSENCE.getEvent()){
			EventInformation e = mAbsenceMap.get(babyid);
			if(e==null){
				mAbsenceMap.put(babyid, event);
			}
			else if(event._time.before(e._time)){
					mAbsenceMap.put(babyid, event);
			}
		}
		else if(eventtype==ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()){
			ArrayList<EventInformation> list = mTemperatureMap.get(babyid);
			if(list==null){
				list=new ArrayList<EventInformation>();
				mTemperatureMap.put(babyid, list);
			}
			// Readings are only appended here; the list is emptied only by clearing the whole map
			// in the query handlers.
			list.add(event);						
		}
	}
	/**
	 * Opens the absence event in the shared event screen with editing turned off, using the
	 * event's own type and date.
	 */
	public void onAbsenceClick(int babyid,final EventInformation e1) {		
		EventInformation e = e1;
		int type = e._type;
		EventBaseFragment f = EventBaseFragment.newInstance(babyid, ItofooProtocol.BabyEvent.valueOf(type), e, e.getEventDate(), this);
		f.setUnableEdit();
		pushZFragment(f);		
	}
}
