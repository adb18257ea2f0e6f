/*
 * Lets a user enter one temperature per child for a batch of children and submit them all in a
 * single network request. The id array from the arguments is grouped by department in onCreate,
 * and the adapter shows each department as a collapsible header over its children. Values picked
 * in the temperature dialog collect in mTempMap, which drives both the "filled in" counts in the
 * headers and the rows' display. On save, every entry becomes one event sharing the chosen time
 * and body part. The save button stays disabled while mTempMap is empty.
 */
package com.velvivex.toddlercare.event;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.ChoiceTemperatureDialog;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempBabyListFragment extends ZFragment {
	/**
	 * Bundle keys shared by newInstance and onCreate, so both must use the same constants.
	 */
	private static final String ARG_KEY_BABIESTITLE = "title";
	private static final String ARG_KEY_BABIES = "babies";

	private String mTitle;
	private int[] mBabies;
	
	private TempBabyListAdapter mAdapter;
	private ListView mListView;
	private ChoiceDateView choiceDateView;
	
	/**
	 * Department ids in section order: section N of the adapter is the department at index N here.
	 */
	private List<Integer> mDepIdList = new ArrayList<Integer>();
	/**
	 * Department id to the ids of its children in row order, with no duplicates within a list.
	 */
	private Map<Integer, List<Integer>> mMap = new HashMap<Integer, List<Integer>>();
	private TextView labelTime;
	/**
	 * Single timestamp applied to every event saved; the time picker changes only its hour and
	 * minute.
	 */
	private GregorianCalendar mTime;
	private Spinner spinner;
	/**
	 * Baby id to temperature text with one decimal. Only children present here are sent on save,
	 * and its size decides whether save is enabled.
	 */
	private Map<Integer, String> mTempMap = new HashMap<Integer, String>();

	/**
	 * The int array holds baby ids, which onCreate passes to initData to build the sections.
	 */
	public static TempBabyListFragment newInstance(String title, int[] events){
		Bundle args = new Bundle();
		args.putString(ARG_KEY_BABIESTITLE, title);
		args.putIntArray(ARG_KEY_BABIES, events);
		TempBabyListFragment instance = new TempBabyListFragment();
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null){
			mTitle = getArguments().getString(ARG_KEY_BABIESTITLE);
			mBabies = getArguments().getIntArray(ARG_KEY_BABIES);
			// Sections are built here, before any view exists, so the adapter created in
			// onViewCreated already sees them.
			initData(mBabies);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.layout_temp_baby_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(getString(R.string.batch_event_title, mTitle, getString(R.string.event_temp)));
		// Save is blocked with a tips dialog when the trial flag equals 1; otherwise the batch is
		// posted.
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Network.getInstance().getTrial() == 1) {
					CommunityTrailUtils.showApplyTipsDialog(getActivity());
					return;
				}
				onClickSave();
			}
		});
		// Starts disabled because nothing has been entered yet; the temperature dialog and the
		// delete icon toggle it afterwards.
		enableRightTextButton(false);
		
		choiceDateView = (ChoiceDateView)view.findViewById(R.id.choiceDateView);
		labelTime = (TextView) view.findViewById(R.id.labelTime);
		spinner = (Spinner) view.findViewById(R.id.spinner);
		mListView = (ListView)view.findViewById(R.id.list);
		mAdapter = new TempBabyListAdapter();
		mListView.setAdapter(mAdapter);
		
		// Defaults the event time to now; the date view shows it, and its image button is hidden.
		mTime = new GregorianCalendar();
		choiceDateView.initDateView(getActivity()).setDate(mTime);
		choiceDateView.getImageButton().setVisibility(View.GONE);
		labelTime.setText(DateFormat.getTimeFormat(getActivity()).format(mTime.getTime()));
		labelTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZDialogFragment.TimePickerFragment timePicker = ZDialogFragment.TimePickerFragment.newInstance(mTime,
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								mTime.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
								mTime.set(GregorianCalendar.MINUTE, minute);
								labelTime.setText(DateFormat.getTimeFormat(getActivity()).format(mTime.getTime()));
							}
						});
				timePicker.show(getFragmentManager(), "timePicker");
			}
		});
		
		// List positions matter: onClickSave treats position 0 as no body part and sends any other
		// position as bodypartindex.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getSpinnerList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * When the id count equals the count of all known babies, the input is treated as every child.
	 * Sections then follow getAllDepartments order with each class's children, and no sort is
	 * applied. Otherwise each id is looked up, unknown ids are skipped, and ids are grouped under
	 * their own department without duplicates, then the departments are sorted.
	 */
	private void initData(int[] event){
		ArrayList<BabyInformation> allBabyList = BabyData.getInstance().getAllBabies();
		if(event.length == allBabyList.size()){
			for (Department itemParent : BabyData.getInstance().getAllDepartments()) {
				mDepIdList.add(itemParent._classId);
				List<Integer> sectionlist = mMap.get(itemParent._classId);
				if(sectionlist == null){
					sectionlist = new ArrayList<Integer>();
					mMap.put(itemParent._classId, sectionlist);
				}
				int[] children = BabyData.getInstance().getBabiesByClassId(itemParent._classId);
				if(children != null){
					for (int child : children) {
						if(!sectionlist.contains(child)){
							sectionlist.add(child);
						}
					}
				}
			}
		} else {
			for(int id : event){
				BabyInformation childItem = BabyData.getInstance().getBabyById(id);
				if(childItem == null) continue;
				if(!mDepIdList.contains(childItem._departmentId)) {
					mDepIdList.add(childItem._departmentId);
				}
				
				List<Integer> sectionlist = mMap.get(childItem._departmentId);
				if(sectionlist == null){
					sectionlist = new ArrayList<Integer>();
					mMap.put(childItem._departmentId, sectionlist);
				}
				if(!sectionlist.contains(id)){
					sectionlist.add(id);
				}
			}
			sortDepIds();
		}
	}
	
	/**
	 * Order must stay aligned with the index meaning used on save: 0 records no body part, 1 to 5
	 * name one.
	 */
	List<String> getSpinnerList(){
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.event_temp_no_recordpart));
		list.add(getString(R.string.event_temp_head));
		list.add(getString(R.string.event_temp_ear));
		list.add(getString(R.string.event_temp_mouth));
		list.add(getString(R.string.event_temp_armpit));
		list.add(getString(R.string.event_temp_anus));
		return list;
	}
	
	
	/**
	 * Sorts departments by name for the partial-selection case, with department 0 always placed
	 * last.
	 */
	private void sortDepIds(){
		Collections.sort(mDepIdList, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				Department d1 = BabyData.getInstance().getClassById(o1);
				Department d2 = BabyData.getInstance().getClassById(o2);
				
				// Department 0 is the "no class" group, so it is pushed after every named one
				// whatever its name.
				if (o1 == 0 && o2 == 0) {
					return 0;
				} else if (o1 == 0) {
					return 1;
				} else if (o2 == 0) {
					return -1;
				}
				String name1 = d1._name;
				String name2 = d2._name;
				if (name1 == null) {
					name1 = "";
				}
				if (name2 == null) {
					name2 = "";
				}
				// A PRIMARY-strength collator ignores case and accent differences, so names like
				// "Apple" and "apple" tie here. compareToIgnoreCase is then tried, and the ids
				// break any remaining tie, which keeps the order stable.
				Collator fmt = Collator.getInstance();
				fmt.setStrength(Collator.PRIMARY);
				int result = fmt.compare(name1, name2);
				if (result != 0) {
					return result;
				}
				result = name1.compareToIgnoreCase(name2);
				if (result != 0) {
					return result;
				}
				return o1 - o2;
			}
		});
	}
	
	
	/**
	 * Builds {"events":[{babyid, type, items:[{time, event:{type, event_version, temp, record,
	 * ...}}]}]} with one element per mTempMap entry, then posts it.
	 */
	private void onClickSave() {
		// Disabled to stop repeat taps while the request is in flight; only a failed result turns
		// it back on.
		enableRightTextButton(false);
		// The progress dialog appears only if the request takes over 1000 ms, and the callback
		// hides it by the same tag.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this,
				"temperature_batch_progress", false, 1000);
		JSONObject jdata = new JSONObject();
		try {
			JSONArray events = new JSONArray();
			Set<Map.Entry<Integer, String>> entrySet = mTempMap.entrySet();
			for (Map.Entry<Integer, String> entry : entrySet) {
				JSONObject je = new JSONObject();
				int babyid = entry.getKey();
				String tem = entry.getValue();
				je.put("babyid", babyid);
				je.put("type", ItofooProtocol.BabyEvent.TEMPERATURE
						.getEvent());
				
				JSONArray items = new JSONArray();
				JSONObject je1 = new JSONObject();
				je1.put("time", BabyEvent.createJSONObject(mTime));
				
				JSONObject jea = new JSONObject();
				jea.put("type", ItofooProtocol.BabyEvent.TEMPERATURE
						.getEvent());
				jea.put("event_version", EventVersion.EV_TEMPERATURE);
				jea.put("temp", tem);
				// Every child gets the same body part. Index 0 writes record 0 alone, while any
				// other index also sends the index and its label text.
				int index = spinner.getSelectedItemPosition();
				if (index == 0) {
					jea.put("record", 0);
				} else {
					jea.put("record", 1);
					jea.put("bodypartindex", index);
					jea.put("bodypart", spinner.getSelectedItem().toString());
				}
				je1.put("event", jea);
				items.put(je1);
				je.put("items", items);
				events.put(je);
			}
			jdata.put("events", events);
		} catch (JSONException e) {

			// On a JSON error the stack trace is printed and whatever was built so far is still
			// posted.
			e.printStackTrace();
		}
		Network.getInstance()
				.postCommunityTask(
						ItofooProtocol.RequestCommand.VOLUMEADDBABYEVENTV3
								.getCommand(),
						"kidsrun/webservices",
						jdata,
						BabyList.getInstance().getCommunityId(),
						new Network.OnOpResult() {

							@Override
							public void onOpResult(long id, String resource,
									JSONObject res, final int error) {
								// The result is handled through runOnResume, so the dialog, pop
								// and toast run while the fragment is resumed rather than straight
								// from the network callback.
								runOnResume(new BaseFragment.DoItOnResume() {

									@Override
									public void doIt() {
										ZDialogFragment.ZProgressDialogFragment
												.hideDelayedProgress(
														getFragmentManager(),
														"temperature_batch_progress");
										if (error == 0) {
											popSelfFragment();
										} else {
											enableRightTextButton(true);
											Toast.makeText(
													getActivity(),
													R.string.event_medicine_canceled_failure_tip,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						});
	}
	
		
	/**
	 * Sections are departments from mDepIdList and rows are their children from mMap. getItem and
	 * getItemId return placeholders.
	 */
	class TempBabyListAdapter extends GroupListAdapter {

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int numOfSections() {
			return mDepIdList.size();
		}

		@Override
		public int numOfRowsInSection(int section) {
			// A collapsed department shows 0 rows. The expand flag lives on the Department object
			// from BabyData, not in this fragment.
			int depId = mDepIdList.get(section);
			Department dep = BabyData.getInstance().getClassById(depId);
			if (dep.isExpand()) {
				List<Integer> list = mMap.get(depId);
				if (list != null)
					return list.size();
			}
			return 0;
		}

		@Override
		public View getSectionView(int section, View v, ViewGroup parent) {
			ViewHolderSection holderSection;
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.charge_listitem_header, null);
				holderSection = new ViewHolderSection();
				holderSection.title = (TextView) v.findViewById(R.id.title);
				holderSection.detail = (TextView) v.findViewById(R.id.detail);
				holderSection.toggle_flag = (ImageView) v.findViewById(R.id.toggle_flag);

				v.setTag(holderSection);
			} else {
				holderSection = (ViewHolderSection) v.getTag();
			}
			final int depId = mDepIdList.get(section);
			final Department dep = BabyData.getInstance().getClassById(depId);
			String depName = null;
			if (dep._classId == 0) {
				depName = getString(R.string.babylist_no_class);
			} else {
				depName = dep._name;
			}
			holderSection.title.setText(depName);
			List<Integer> list = mMap.get(depId);
			// Counts filled entries by removing every id in mTempMap from a copy of the section
			// list. For example, 5 children with 2 temperatures leave 3, so the header shows 2/5.
			List<Integer> copyOfList = new ArrayList<Integer>(list);
			Set<Integer> keySet = mTempMap.keySet();
			copyOfList.removeAll(keySet);
			int size = list.size() - copyOfList.size();
			
			String title = getString(R.string.batch_temperature_fill_in_already) + " : "+ size+"/"+list.size();
			holderSection.detail.setText(title);
			holderSection.toggle_flag.setImageResource(dep.isExpand() ? R.drawable.exdown : R.drawable.exright);

			final ViewHolderSection finalHolderSection = holderSection;
			v.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Flips the shared Department's flag, which numOfRowsInSection reads, and then
					// redraws the whole list.
					dep.toggle();
					finalHolderSection.toggle_flag.setImageResource(dep.isExpand() ? R.drawable.exdown : R.drawable.exright);
					notifyDataSetChanged();
				}
			});
			return v;
			
		}

		@Override
		public View getSectionRowView(GroupIndex groupIndex, View v, ViewGroup parent) {
			ViewHolderRow holderRow;
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.listitem_baby_temp_info_add, null);
				holderRow = new ViewHolderRow();
				holderRow.photo = (RoundCornerImageView) v.findViewById(R.id.photo);
				holderRow.title = (TextView) v.findViewById(R.id.title);
				holderRow.fl_detail = (FrameLayout) v.findViewById(R.id.fl_detail);
				holderRow.detail = (TextView) v.findViewById(R.id.detail);
				holderRow.iv_delete = (ImageView) v.findViewById(R.id.iv_delete);
				v.setTag(holderRow);
			} else {
				holderRow = (ViewHolderRow) v.getTag();
			}
			// GroupIndex.header picks the department and index picks the child within that
			// department's list.
			int depId = mDepIdList.get(groupIndex.header);
			List<Integer> list = mMap.get(depId);
			final int babyid = list.get(groupIndex.index);
			BabyInformation child = BabyData.getInstance().getBabyById(babyid);
			holderRow.title.setText(child._name);
			int res;
			// Any sex value other than "boy" gets the girl placeholder image.
			if (child._sex.equals("boy")) {
				res = R.drawable.boy;
			} else {
				res = R.drawable.girl;
			}
			String photoURL = BabyUtility
					.formatPhotoUrl(child._photo);
			holderRow.photo.setRound(true);
			holderRow.photo.setImageURL(photoURL, res, res);
			
			final String temperature = mTempMap.get(babyid);
			if(!TextUtils.isEmpty(temperature)){
				// The value is shown with one decimal and a Celsius sign. Values strictly above
				// 37.5 get the temperature colour: "38.0" is highlighted, while "37.5" stays blue.
				holderRow.detail.setText(String.format("%.1f\u2103", Double.valueOf(temperature)));
				if(Double.valueOf(temperature)>37.5){
					holderRow.detail.setTextColor(getResources().getColor(R.color.event_color_temp));
				} else {
					holderRow.detail.setTextColor(getResources().getColor(R.color.btn_text_blue));
				}
				holderRow.iv_delete.setVisibility(View.VISIBLE);
			}else{
				holderRow.detail.setText(null);
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// delete icon shows.
				holderRow.iv_delete.setVisibility(View.INVISIBLE); 
			}
			holderRow.fl_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tem;
					if(!TextUtils.isEmpty(temperature)){
						tem = temperature;
					}else{
						// With no value entered, the dialog opens at 36.5.
						tem = "36.5";
					}
					showTempDialog(babyid, tem);
				}
			});
			
			holderRow.iv_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the last entry disables save again, so an empty batch can't be
					// posted.
					mTempMap.remove(babyid);
					if(mTempMap.isEmpty()) enableRightTextButton(false);
					notifyDataSetChanged();
				}
			});
			return v;
		}

		
		public final class ViewHolderSection {
			TextView title;
			TextView detail;
			ImageView toggle_flag;
		}
		
		public final class ViewHolderRow {
			RoundCornerImageView photo;
			TextView title;
			FrameLayout fl_detail;
			TextView detail;
			ImageView iv_delete;
		}
		
		/**
		 * The dialog starts at the given text parsed as a float. Each change is stored with one
		 * decimal, e.g. 38.04 becomes "38.0", then save is enabled and the list redrawn.
		 */
		public void showTempDialog(final int babyid, String temp) {
			ChoiceTemperatureDialog.newInstance(Float.valueOf(temp))
					.setOnChangeListener(new ChoiceTemperatureDialog.OnChangedListener() {
						@Override
						public void onChanged(double data) {
							try {
								// stored value is parsed back with Double/Float.valueOf, so it needs a '.' separator
								String temp = String.format(Locale.US, "%.1f", Double.valueOf(data));
								mTempMap.put(babyid, temp);
								enableRightTextButton(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							notifyDataSetChanged();
						}
					}).show(getFragmentManager(), "tempPicker");
		}
	}
}
