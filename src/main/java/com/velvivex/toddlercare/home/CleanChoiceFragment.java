/*
 * Lets the user tick one or more cleaning event types and save them, either for one baby or for a
 * batch of babies. onCreate reads the arguments and filters the event types by the current
 * keeper's permissions. Each row's checkbox creates a default local event in mResultArray, keyed
 * by row position. Tapping a row opens an editor whose result returns through
 * onEventInformationSaved. Save sends each event whose _eventId is 0, plus any diaper or clothes
 * events derived from a bath, and then pops the fragment.
 */
package com.velvivex.toddlercare.home;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.event.EventPermission;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanChoiceFragment extends ZFragment {
	
	/**
	 * A fragment built with babyId gets no babies array and vice versa, so mBabies == null means
	 * single-baby mode.
	 */
	public static final String ARG_KEY_BABYID = "babyId";
	public static final String ARG_KEY_BABIES = "babies";
	public static final String ARG_KEY_BABIES_TITLE = "babiesTitle";

	/**
	 * getInt yields 0 when the key is absent (batch mode); a nonzero value turns on per-event
	 * permission checks in the rows.
	 */
	int mBabyId;
	int[] mBabies;
	String mBabiesTitle;

	/**
	 * Row positions in the adapter and keys in mResultArray both index this array, so it must stay
	 * fixed once onCreate sets it.
	 */
	EventTypeData[] mEventTypes;

	ListView mListView;
	CleanChoiceAdapter mAdapter;
	
	/**
	 * A row counts as selected exactly when its position has a value here; the value is the event
	 * that will be saved for that row.
	 */
	SparseArray<EventInformation> mResultArray;
	
	/**
	 * Table used when mBabies is null (single baby); it is the only table with CLEANNOSE.
	 */
	static final EventTypeData[] mEventTypes1 = {
		new EventTypeData(ItofooProtocol.BabyEvent.WASHHAND, R.string.event_clean_hands),
		new EventTypeData(ItofooProtocol.BabyEvent.WASHFACE, R.string.event_clean_face),
		new EventTypeData(ItofooProtocol.BabyEvent.BRUSHTEETH, R.string.event_clean_brushteeth),
		new EventTypeData(ItofooProtocol.BabyEvent.CLEANNOSE, R.string.event_clean_nose),
		new EventTypeData(ItofooProtocol.BabyEvent.CUTNAIL, R.string.event_clean_cutnail),
		new EventTypeData(ItofooProtocol.BabyEvent.BATH, R.string.event_clean_bath),
		new EventTypeData(ItofooProtocol.BabyEvent.CLEANHIP, R.string.event_wash_hip)
	};
	
	static final EventTypeData[] mEventTypes2 = {
		new EventTypeData(ItofooProtocol.BabyEvent.WASHHAND, R.string.event_clean_hands),
		new EventTypeData(ItofooProtocol.BabyEvent.WASHFACE, R.string.event_clean_face),
		new EventTypeData(ItofooProtocol.BabyEvent.BRUSHTEETH, R.string.event_clean_brushteeth),
		new EventTypeData(ItofooProtocol.BabyEvent.CUTNAIL, R.string.event_clean_cutnail),
		new EventTypeData(ItofooProtocol.BabyEvent.BATH, R.string.event_clean_bath),
		new EventTypeData(ItofooProtocol.BabyEvent.CLEANHIP, R.string.event_wash_hip)
	};
	
	public CleanChoiceFragment(){
	}

	/**
	 * The target fragment is the one told about each saved event in single-baby mode.
	 */
	public static CleanChoiceFragment newInstance(int babyId, BabyEventListFragment fragment){
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);

		CleanChoiceFragment frag = new CleanChoiceFragment();
		frag.setArguments(args);
		frag.setTargetFragment(fragment, 0);
		return frag;
	}
	
	/**
	 * Batch mode sets no target fragment and no babyId, so mBabyId reads 0 in onCreate.
	 */
	public static CleanChoiceFragment newInstance(String babiesTitle, int[] babies){
		Bundle args = new Bundle();
		args.putIntArray(ARG_KEY_BABIES, babies);
		args.putString(ARG_KEY_BABIES_TITLE, babiesTitle);

		CleanChoiceFragment frag = new CleanChoiceFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		mBabyId = args.getInt(ARG_KEY_BABYID);
		mBabies = args.getIntArray(ARG_KEY_BABIES);
		mBabiesTitle = args.getString(ARG_KEY_BABIES_TITLE);
		
		mResultArray = new SparseArray<EventInformation>();
		
		// Computed once, so permission changes after creation do not add or remove rows.
		mEventTypes = getValidEventTypes();
	}
	
	/**
	 * Keeps table order and drops types the permission rejects; a null permission keeps all of
	 * them. Example: in batch mode with only WASHHAND and BATH allowed, the result is {WASHHAND,
	 * BATH} at positions 0 and 1.
	 */
	private EventTypeData[] getValidEventTypes(){
		EventTypeData[] table = (mBabies == null) ? mEventTypes1 : mEventTypes2;
		ArrayList<EventTypeData> list = new ArrayList<EventTypeData>();
		KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
		
		for(int i = 0; i < table.length; i++){
			if(permission == null || permission.isEventEntryEnable(table[i].eventType.getEvent()))
				list.add(table[i]);
		}
		
		EventTypeData[] array = new EventTypeData[list.size()];
		
		for(int i = 0; i < list.size(); i++)
			array[i] = list.get(i);
		
		return array;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.clean_choice, null);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.event_title_clean);
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		// Stays disabled until a checkbox adds an entry to mResultArray.
		super.enableRightTextButton(false);
		
		// A baby title opens that baby's profile when tapped; batch mode shows a formatted batch
		// title; otherwise the generic title set above remains.
		if(mBabyId != 0){
			BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
			if(babyInfo != null){
				super.setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						com.velvivex.itofoolibrary.home.BabyProfileFragment frag = BaseApplication.sharedApplication().createBabyProfileFragment(mBabyId);
						pushZFragment(frag);
					}
				});
			}
		}else if(mBabies != null && !TextUtils.isEmpty(mBabiesTitle)){
			// batch event
			super.setCustomTitle(getString(R.string.batch_event_title, mBabiesTitle, getString(R.string.event_title_clean)));
		}
		
		mListView = (ListView)view.findViewById(R.id.listView);
		mAdapter = new CleanChoiceAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * An empty selection just pops the fragment. A failed login check returns early, leaving the
	 * screen open. Entries with a nonzero _eventId are skipped.
	 */
	private void onClickSave(){
		if(mResultArray.size() > 0){
			if(mBabyId > 0){
				if(!Network.getInstance().isLoginOK())
					return;
				
				for(int i = 0; i < mResultArray.size(); i++){
					EventInformation event = mResultArray.valueAt(i);
					if(event._eventId != 0)
						continue;
					
					// The bath (or other event) is added before the events derived from it.
					BabyEvent.sInstance.addEvent(mBabyId, event);
					
					ArrayList<EventInformation> others = getOtherEvents(event);
					if(!others.isEmpty()){
						for(EventInformation other : others)
							BabyEvent.sInstance.addEvent(mBabyId, other);
					}
					
					// Only the main event is reported to the target, not the derived diaper or
					// clothes events.
					onEventModifyed(mBabyId, event);	
					
				}
			}else if(mBabies != null){
				if(!Network.getInstance().isLoginOK())
					return;
				
				for(int i = 0; i < mResultArray.size(); i++){
					EventInformation event = mResultArray.valueAt(i);
					if(event._eventId != 0)
						continue;
					
					sendBabiesEvent(event);
					
					ArrayList<EventInformation> others = getOtherEvents(event);
					if(!others.isEmpty()){
						for(EventInformation other : others)
							sendBabiesEvent(other);
					}
				}
			}
		}
		
		// pop events fragment
		popSelfFragment();
	}
	
	/**
	 * Each baby gets its own clone, so every entry in the array is a separate object. When
	 * getTrial() is 1, the send is deferred by 500 ms on a Handler bound to the calling thread's
	 * looper; infoArray is final so the Runnable can capture it.
	 */
	protected void sendBabiesEvent(EventInformation event){
		final EventInformation[] infoArray = new EventInformation[mBabies.length];
		for(int i = 0; i < mBabies.length; i++){
			infoArray[i] = (EventInformation)event.clone();
		}
		
		if(Network.getInstance().getTrial() != 1)
			BabyEvent.sInstance.addMultiEvent(mBabies, infoArray);
		else{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					BabyEvent.sInstance.addMultiEvent(mBabies, infoArray);
				}
			}, 500);
		}
	}
	
	// A bath may also record a diaper change and a change of clothes as separate events.
	private ArrayList<EventInformation> getOtherEvents(EventInformation bath){
		// Returns an empty list for any non-bath event. The diaper and changedresses flags come
		// from bath._obj, default to 0, and count only when they equal 1. Example: diaper=1 and
		// changedresses=0 yields one DIAPER event at the bath's time.
		ArrayList<EventInformation> list = new ArrayList<EventInformation>();
		
		if(bath._type != ItofooProtocol.BabyEvent.BATH.getEvent())
			return list;
		
		List<Integer> otherTypes = new ArrayList<Integer>();
		int hasDiaper = Network.parseIntValue(bath._obj, "diaper", 0);
		int hasDresses = Network.parseIntValue(bath._obj, "changedresses", 0);
		
		if(hasDiaper == 1 || hasDresses == 1){
			if(hasDiaper == 1)
				otherTypes.add(ItofooProtocol.BabyEvent.DIAPER.getEvent());
			
			if(hasDresses == 1)
				otherTypes.add(ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent());
			
			for(int type : otherTypes){
				EventInformation event = new EventInformation();
				event._eventId = 0;
				event._type = type;
				// The clone keeps the derived event from sharing the bath's calendar object.
				event._time = (GregorianCalendar)bath._time.clone();
				event._modifyTime = null;
				event._createTime = null;
				event._state = EventInformation.EventState.Local;
				event._userId = bath._userId;
				event._communityId = bath._communityId;
				event._shared = false;

				JSONObject json = new JSONObject();
				
				try {
					json.put("type", event._type);
					// A diaper event gets the event_diaper_normal text at index 0; a clothes
					// change stores the bath label under "else".
					if(type == ItofooProtocol.BabyEvent.DIAPER.getEvent()){
						json.put("detail", getString(R.string.event_diaper_normal));
						json.put("index", 0);
					}else if(type == ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent()){
						json.put("else", getString(R.string.event_clean_bath));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				event._event = json;
				
				list.add(event);
			}
		}
		
		return list;
	}
	
	/**
	 * Batch fragments have no target, so nothing is forwarded; the instanceof test also rejects
	 * null.
	 */
	void onEventModifyed(int babyId, EventInformation event){
		// for baby event.
		Fragment babyEventListFragment = getTargetFragment();
		if(babyEventListFragment != null && babyEventListFragment instanceof BabyEventListFragment){
			BabyEventListFragment babyEventListFrag = (BabyEventListFragment)babyEventListFragment;
			babyEventListFrag.onEventModifyed(babyId, event);
		}
	}
	
	/**
	 * Matches the saved event to the first row with the same type and ignores unknown types. The
	 * saved event replaces any default created by the checkbox. The rebind then checks the row.
	 */
	public void onEventInformationSaved(EventInformation event){
		int pos = -1;
		for(int i = 0; i < mEventTypes.length; i++){
			if(mEventTypes[i].eventType.getEvent() == event._type){
				pos = i;
				break;
			}
		}
		
		if(pos == -1)
			return;
		
		mResultArray.put(pos, event);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * getItem and getItemId carry nothing; rows are identified only by the position tag on the
	 * checkbox.
	 */
	private class CleanChoiceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mEventTypes.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Listeners are attached once per new row view and read the position from tags, so
			// they stay correct when the view is recycled.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_checkbox_detail, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Object obj = view.getTag();
						if(obj != null && obj instanceof ViewHolder){
							// The position lives on the checkbox tag because the row's own tag
							// holds the ViewHolder.
							Integer pos = (Integer)((ViewHolder)obj).checkBox.getTag();
							EventInformation event = mResultArray.get(pos);
							// The permission check applies only in single-baby mode.
							if(mBabyId != 0){
								if(!EventOperation.checkEventPermission(mEventTypes[pos].eventType.getEvent())){
									EventPermission.showPermissionAlert(getFragmentManager());
									return;
								}
							}
							// Passes the row's current event, or null if the row is unchecked,
							// together with this fragment to the editor.
							pushZFragment(EventBaseFragment.newInstanceForResult(mBabyId, mBabiesTitle, mBabies, mEventTypes[pos].eventType, event, CleanChoiceFragment.this));
						}
					}
				});
				
				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean b) {
						Object obj = v.getTag();
						if(obj != null && obj instanceof Integer){
							Integer pos = (Integer)obj;
							if(mBabyId != 0){
								if(!EventOperation.checkEventPermission(mEventTypes[pos].eventType.getEvent())){
									EventPermission.showPermissionAlert(getFragmentManager());
									return;
								}
							}
							// Checking creates a default only when none exists, so an event edited
							// earlier is not overwritten. Unchecking discards the event, edits
							// included.
							if(b){
								if(mResultArray.get(pos) == null)
									mResultArray.put(pos, createEventByPosition(pos));
							}else{
								if(mResultArray.get(pos) != null)
									mResultArray.remove(pos);
							}
							
							// Recomputed on every change, so Save is enabled exactly when some row
							// is selected.
							enableRightTextButton(mResultArray.size() > 0);
						}
					}
				});
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.checkBox.setText(mEventTypes[position].eventTextResId);
			// The tag must be set before setChecked. A state change fires the listener, which
			// reads this tag; because mResultArray already matches, the listener then only
			// refreshes the Save button.
			holder.checkBox.setTag(position);
			holder.checkBox.setChecked(mResultArray.get(position) != null);
			
			return convertView;
		}
		
		private final class ViewHolder{
			CheckBox checkBox;
		}
		
	}
	
	/**
	 * Pairs a protocol event type with the label resource shown on its checkbox.
	 */
	static class EventTypeData {
		ItofooProtocol.BabyEvent eventType;
		int eventTextResId;
		
		public EventTypeData(ItofooProtocol.BabyEvent eventType, int eventTextResId){
			this.eventType = eventType;
			this.eventTextResId = eventTextResId;
		}
	}
	
	/**
	 * Builds a local event stamped with the current time, user and community. CLEANNOSE is
	 * pre-filled with the first option (index 0) of colour, state and volume.
	 */
	private EventInformation createEventByPosition(int position){
		EventInformation event = new EventInformation();
		event._type = mEventTypes[position].eventType.getEvent();
		event._state = EventInformation.EventState.Local;
		event._userId = Network.getInstance().getUserId();
		event._communityId = BabyList.getInstance().getCommunityId();
		event._time = new GregorianCalendar();
		
		JSONObject json = new JSONObject();

		try {
			json.put("type", event._type);
			// Whether the time is shown comes from the per-type setting below.
			json.put("showtime", getRecordTimeSettingByEvent(mBabyId, mEventTypes[position].eventType));
			if(mEventTypes[position].eventType.equals(ItofooProtocol.BabyEvent.CLEANNOSE)){
				json.put("color", getString(R.string.event_sniver_yellow));
				json.put("state", getString(R.string.event_sniver_thick));
				json.put("vol", getString(R.string.event_sniver_much));
				json.put("colorindex", 0);
				json.put("stateindex", 0);
				json.put("volindex", 0);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

		event._event = json;

		return event;
	}
	
	/**
	 * All seven types share one settings key and differ only by field name, defaulting to false.
	 * babyId is not consulted, and any other type returns false.
	 */
	public static boolean getRecordTimeSettingByEvent(int babyId, ItofooProtocol.BabyEvent event){
		switch(event){
		case BATH:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "BATH", false);
		case CLEANNOSE:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CLEANNOSE", false);
		case CUTNAIL:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CUTNAIL", false);
		case BRUSHTEETH:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "BRUSHTEETH", false);
		case WASHHAND:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "WASHHAND", false);
		case WASHFACE:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "WASHFACE", false);
		case CLEANHIP:
			return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CLEANHIP", false);
		}
		
		return false;
	}
	
	/**
	 * Mirrors the getter: it writes the same key and field for each type and ignores any other
	 * type.
	 */
	public static void setRecordTimeSettingByEvent(int babyId, ItofooProtocol.BabyEvent event, boolean showTime){
		switch(event){
		case BATH:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "BATH", showTime);
			break;
		case CLEANNOSE:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CLEANNOSE", showTime);
			break;
		case CUTNAIL:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CUTNAIL", showTime);
			break;
		case BRUSHTEETH:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "BRUSHTEETH", showTime);
			break;
		case WASHHAND:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "WASHHAND", showTime);
			break;
		case WASHFACE:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "WASHFACE", showTime);
			break;
		case CLEANHIP:
			Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_CLEAN_RECORDTIME_BATH", "CLEANHIP", showTime);
			break;
		}
	}

}
