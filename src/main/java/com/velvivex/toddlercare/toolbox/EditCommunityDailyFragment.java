/*
 * Edits one community's daily calendar record for a chosen date. The arguments supply the
 * community id, the date and an optional JSON record; onCreate parses that record into mJSONObject
 * and copies it into mMap, which holds one DailyItem per row key of DailyList's community
 * sections. The adapter draws "activePlan" rows as checkboxes with a detail dialog and "workPlan"
 * rows as a multi-line editor, and both write straight into the shared DailyItem objects. Picking
 * a date or getting a query result replaces mJSONObject, reruns updateData and refreshes the list.
 * Saving rebuilds the record from mMap, then submits it, deletes the stored record, or only shows
 * a toast.
 */
package com.velvivex.toddlercare.toolbox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCommunityDailyFragment extends ZFragment {

	/**
	 * Argument keys. The record travels as its JSON string under ARG_KEY_DATA and is read back
	 * with getString.
	 */
	private static final String ARG_KEY_COMMUNITYID = "communityId";
	private static final String ARG_KEY_CALENDAR = "calendar";
	private static final String ARG_KEY_DATA = "data";

	private ImageView btn_edit;
	private TextView tv_calendar;

	/**
	 * Used both as the kindergarten path segment of the save URL and as the "community" parameter;
	 * it defaults to 0 when the argument is absent.
	 */
	private int communityId;
	/**
	 * The date picker sets fields on this object in place, and both the query and the "time" sent
	 * on save read it.
	 */
	private GregorianCalendar mCalendar;
	/**
	 * The loaded record. Its "id" decides between update, create and delete on save, and
	 * getRequestParameters overwrites its "data".
	 */
	private JSONObject mJSONObject;

	private ListView listView;
	private EditCommunityDailyAdapter mAdapter;
	/**
	 * Keyed by row indexkey and filled once by initData. Adapter rows, updateData and
	 * getRequestParameters all mutate or read these same instances, so the map itself is never
	 * replaced.
	 */
	private Map<String, DailyItem> mMap = new HashMap<String, DailyItem>();

	/**
	 * isticked holds 1 for ticked and 0 for unticked; key holds the server's "key" string, while
	 * indexkey holds the map key.
	 */
	private static class DailyItem {
		String indexkey;
		String key;
		String value;
		int isticked;
	}

	public static EditCommunityDailyFragment newInstance(int communityId,
			GregorianCalendar mCalendar, JSONObject mJSONObject) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_KEY_COMMUNITYID, communityId);
		bundle.putSerializable(ARG_KEY_CALENDAR, mCalendar);
		// A null record stores no data key, so onCreate starts from an empty JSONObject.
		if (mJSONObject != null) {
			bundle.putSerializable(ARG_KEY_DATA, mJSONObject.toString());
		}
		EditCommunityDailyFragment fragment = new EditCommunityDailyFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		communityId = getArguments().getInt(ARG_KEY_COMMUNITYID, 0);
		mCalendar = (GregorianCalendar) getArguments().getSerializable(
				ARG_KEY_CALENDAR);
		String data = getArguments().getString(ARG_KEY_DATA);
		try {
			if (!TextUtils.isEmpty(data)) {
				mJSONObject = new JSONObject(data);
			} else {
				mJSONObject = new JSONObject();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// initData must run first, because updateData only fills entries that already exist in
		// mMap. The query then replaces the record from the argument once it returns.
		initData();
		updateData();
		queryCalendarDaily(mCalendar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_edit_community_daily, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setCustomTitle(R.string.community_daily_tab_community);
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		tv_calendar = (TextView) view.findViewById(R.id.tv_calendar);
		btn_edit = (ImageView) view.findViewById(R.id.btn_edit);
		// Calendar months are zero-based, hence the +1; for example, a MONTH of 2 is shown as 3.
		String time = String.format(
				getString(R.string.calendar_year_month_day),
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH) + 1,
				mCalendar.get(Calendar.DATE));
		tv_calendar.setText(time);

		listView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new EditCommunityDailyAdapter();
		listView.setAdapter(mAdapter);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuCalendar();
			}
		});
	}

	/**
	 * Opens a date picker seeded with mCalendar. Cancelling changes nothing; a chosen date updates
	 * mCalendar and the label, then reloads that day's record.
	 */
	private void onMenuCalendar() {
		ZDialogFragment.ZDatePickerFragment.newInstance(
				mCalendar,
				null,
				null,
				new ZDialogFragment.OnDatePickerFinishListener() {
					@Override
					public void onDateSet(int year, int month, int dayOfMonth) {
						// The picker's month is passed unchanged into Calendar.MONTH, so it is
						// treated as zero-based.
						mCalendar.set(Calendar.YEAR, year);
						mCalendar.set(Calendar.MONTH, month);
						mCalendar.set(Calendar.DATE, dayOfMonth);
						String time = String.format(
								getString(R.string.calendar_year_month_day),
								mCalendar.get(Calendar.YEAR),
								mCalendar.get(Calendar.MONTH) + 1,
								mCalendar.get(Calendar.DATE));
						tv_calendar.setText(time);
						queryCalendarDaily(mCalendar);
					}

					@Override
					public void onCancel() {
					}
				}).show(getFragmentManager(), "onMenuCalendar");
	}

	/**
	 * Sections and rows come only from DailyList's community arrays. The row state is read from
	 * mMap rather than from getItem, which returns null.
	 */
	class EditCommunityDailyAdapter extends GroupListAdapter {

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public int numOfSections() {
			return DailyList.communitySectionArray.length;
		}

		@Override
		public int numOfRowsInSection(int section) {
			return DailyList.mCommunityRows[section].length;
		}

		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
			View view = null;
			view = getActivity()
					.getLayoutInflater().inflate(R.layout.listitem_separator, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(DailyList.communitySectionArray[section].second);
			return view;
		}

		@Override
		public View getSectionRowView(final GroupIndex index, View convertView, ViewGroup parent) {
			View view = null;
			// In each section pair, first is the section key compared below and second is the
			// string resource id of the title.
			Pair<String, Integer> usec = DailyList.communitySectionArray[index.header];
			if (usec == null)
				return view;
			if (usec.first.equals("activePlan")
					&& index.index >= 0
					&& index.index < DailyList.mCommunityRows[index.header].length) {
				String indexkey = DailyList.mCommunityRows[index.header][index.index].first;
				// This is a string resource id, so setText shows the localized row title.
				int keyId = DailyList.mCommunityRows[index.header][index.index].second;
				final DailyItem item = mMap.get(indexkey);
				view = getActivity()
						.getLayoutInflater().inflate(R.layout.listitem_checkbox_daily, null);
				final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				TextView title = (TextView) view.findViewById(R.id.title);
				final TextView detail = (TextView) view.findViewById(R.id.detail);
				// The checked state is set before the listener is attached, so binding a row
				// neither opens the dialog nor clears its value.
				checkbox.setChecked(item.isticked == 1);
				title.setText(keyId);
				detail.setText(item.value);
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking a row opens the editor. Unticking it clears the value, and
						// unticked rows are left out of the saved record.
						item.isticked = isChecked ? 1 : 0;
						if (isChecked) {
							showEditDailog(item);
						} else {
							item.value = null;
							detail.setText(item.value);
						}
					}
				});
				// Tapping the row opens the editor without changing the tick; the dialog's
				// positive button ticks the row only for non-empty text.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditDailog(item);
					}
				});
			} else if (usec.first.equals("workPlan")
					&& index.index >= 0
					&& index.index < DailyList.mCommunityRows[index.header].length) {
				String indexkey = DailyList.mCommunityRows[index.header][index.index].first;
				final DailyItem item = mMap.get(indexkey);

				view = getActivity()
						.getLayoutInflater().inflate(R.layout.listitem_edittext_doubletap, null);
				final EditText editText = (EditText) view.findViewById(R.id.editText);
				TextView doubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);
				doubleTapTip.setVisibility(View.GONE);
				editText.setMinLines(5);
				editText.setMaxLines(Integer.MAX_VALUE);
				editText.setText(item.value);
				editText.setHint(R.string.department_daily_edittext_hint);
				editText.setOnClickListener(new TextUtility.DoubleClickListener(editText, 0));
				TextUtility.applyTextSizeSetting(editText);

				// Keeps the item in step with each keystroke. Emptying the field nulls the value,
				// which makes getRequestParameters leave out the whole workPlan section.
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (TextUtils.isEmpty(s)) {
							item.value = null;
							item.isticked = 0;
						} else {
							item.value = s.toString();
							item.isticked = 1;
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			return view;
		}
		
		/**
		 * The dialog is prefilled with the current value. Empty text confirmed on a row that is
		 * already ticked keeps the tick, so that row is sent with value "".
		 */
		private void showEditDailog(final DailyItem item) {
			ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment.newInstance(
					R.string.event_health_detail, // title
					item.value // edittext
					);
			fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
				@Override
				public void doPositiveClick(String text) {
					item.value = text;
					if (!TextUtils.isEmpty(text)) {
						item.isticked = 1;
					}
					// Rebuilds every row so the checkbox and detail text show the edited item.
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void doNegativeClick() {
				}
			});
			fragment.show(getFragmentManager(), "Unit_TextDialog");
		}
	}

	/**
	 * Creates one blank DailyItem per row key across all sections. A key repeated in two sections
	 * would leave a single shared item, because put replaces the earlier one.
	 */
	public void initData() {
		for (int i = 0; i < DailyList.communitySectionArray.length; i++) {
			for (Pair<String, Integer> sp : DailyList.mCommunityRows[i]) {
				DailyItem item = new DailyItem();
				item.indexkey = sp.first;
				mMap.put(sp.first, item);
			}
		}
	}

	public void updateData() {
		if (mJSONObject == null)
			return;
		// reset data
		for (DailyItem item : mMap.values()) {
			item.key = null;
			item.value = null;
			item.isticked = 0;
		}
		// parse data
		JSONArray data = mJSONObject.optJSONArray("data");
		// With a missing or empty "data" array, every row stays cleared.
		if(data == null || data.length() <= 0){
			return;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject object = data.optJSONObject(i);
			String indexkey = object.optString("indexkey");
			// activePlan entries carry a "list" array of rows matched by their own "indexkey";
			// keys not found in mMap are ignored.
			if (indexkey.equals("activePlan")) {
				JSONArray list = object.optJSONArray("list");
				for (int j = 0; j < list.length(); j++) {
					JSONObject one = list.optJSONObject(j);
					String key = one.optString("indexkey");
					String value = one.optString("value");
					String key2 = one.optString("key");
					int isticked = one.optInt("isticked");
					DailyItem dailyItem = mMap.get(key);
					if (dailyItem != null) {
						dailyItem.key = key2;
						dailyItem.value = value;
						dailyItem.isticked = isticked;
					}
				}
			} else if (indexkey.equals("workPlan")) {
				// A workPlan entry holds a single "item" object; its row is marked ticked on load,
				// because the entry is only written when the text is non-empty.
				JSONObject one = object.optJSONObject("item");
				String key = one.optString("indexkey");
				String value = one.optString("value");
				String key2 = one.optString("key");
				DailyItem dailyItem = mMap.get(key);
				if (dailyItem != null) {
					dailyItem.key = key2;
					dailyItem.value = value;
					dailyItem.isticked = 1;
				}
			}
		}
	}

	public void queryCalendarDaily(final GregorianCalendar calendar) {
		// Shows a progress dialog after a 1000 ms delay; it is hidden by tag inside the result
		// handler. The day's begin and end come from BabyEvent.getIntDate with true and false.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "queryCalendarDaily", false, 1000L);

		GregorianCalendar beginTime = BabyEvent.getIntDate(calendar, true);
		GregorianCalendar endTime = BabyEvent.getIntDate(calendar, false);
		DailyList.KindergartenDailyList.queryCalendar(
				communityId,
				"0",
				beginTime,
				endTime,
				new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long requestCode, final String response,
							final int error) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "queryCalendarDaily");
								if (error == 0) {
									JSONObject json = Network.parseJSONObject(response);
									// An unparsable response leaves the current data in place; the
									// progress dialog has already been hidden.
									if (json == null)
										return;
									JSONArray calendars = json.optJSONArray("calendars");
									// When several calendars come back, only the last one is used.
									// None at all gives an empty record, which clears every row
									// and drops any id, so the next save has no id to send.
									if (calendars != null && calendars.length() != 0) {
										mJSONObject = calendars.optJSONObject(calendars.length() - 1);
									} else {
										mJSONObject = new JSONObject();
									}
									updateData();
									mAdapter.notifyDataSetChanged();
								} else {
									// On a network error the form is cleared as well, not just
									// reported.
									Toast.makeText(getActivity(), R.string.webview_failload,
											Toast.LENGTH_SHORT).show();
									mJSONObject = new JSONObject();
									updateData();
									mAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				});
	}

	/**
	 * 送出的 json 的 format,請不要亂動 !!!
	 */
	private Map<String, Object> getRequestParameters() {
		// Writes community, department 0, time and the rebuilt data into mJSONObject itself, so
		// onClickSave can read "data" and "id" from it afterwards. The returned map never contains
		// "id"; the caller adds it.
		if (mJSONObject == null) {
			mJSONObject = new JSONObject();
		}
		try {
			mJSONObject.put("community", communityId);
			mJSONObject.put("department", 0);
			mJSONObject.put("time", BabyEvent.createJSONObject(BabyEvent.getIntDate(mCalendar, true)));

			JSONArray data = new JSONArray();
			if(mMap.size() > 0){
				for (int i = 0; i < DailyList.mCommunityRows.length; i++) {
					Pair<String, Integer>[] section = DailyList.mCommunityRows[i];
					// Only ticked rows are sent, and the section is dropped when none are ticked.
					// For example, three rows with one ticked give a list of one entry.
					if (DailyList.communitySectionArray[i].first.equals("activePlan")) {
						JSONObject dobj = new JSONObject();
						JSONArray list = new JSONArray();
						for (Pair<String, Integer> row : section) {
							DailyItem item = mMap.get(row.first);
							if (item.isticked == 1) {
								JSONObject uitem = new JSONObject();
								// The key sent is the localized row title, not the key read back
								// from the server.
								uitem.put("key", getString(row.second));
								uitem.put("indexkey", item.indexkey);
								uitem.put("value", item.value != null ? item.value : "");
								uitem.put("isticked", item.isticked);
								list.put(uitem);
							}
						}
						if (list.length() > 0) {
							dobj.put("title", getString(DailyList.communitySectionArray[i].second));
							dobj.put("indexkey", DailyList.communitySectionArray[i].first);
							dobj.put("list", list);
							data.put(dobj);
						}
					} else if (DailyList.communitySectionArray[i].first.equals("workPlan")) {
						JSONObject dobj = new JSONObject();
						DailyItem item = mMap.get(section[0].first);
						if (!TextUtils.isEmpty(item.value)) {
							dobj.put("title", getString(DailyList.communitySectionArray[i].second));
							dobj.put("indexkey", DailyList.communitySectionArray[i].first);
							JSONObject uitem = new JSONObject();
							uitem.put("key", getString(section[0].second));
							uitem.put("indexkey", item.indexkey);
							uitem.put("value", item.value);
							dobj.put("item", uitem);
							data.put(dobj);
						}
					}
				}
			}
			// "data" is replaced even when it is empty; an empty array is what tells onClickSave
			// that nothing is left to save.
			mJSONObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("community", communityId);
		parameters.put("department", 0);
		parameters.put("time", mJSONObject.optJSONObject("time"));
		parameters.put("data", mJSONObject.optJSONArray("data"));
		return parameters;
	}

	private void onClickSave() {
		// For example, communityId 12 gives "/v1/kindergarten/12/calendar/".
		String uri = "/v1" + "/kindergarten/{kindergarten}/calendar/";
		uri = uri.replace("{kindergarten}", String.valueOf(communityId));
		Map<String, Object> parameters = getRequestParameters();
		JSONArray data = mJSONObject.optJSONArray("data");
		int id = mJSONObject.optInt("id");
		// With no content left, a stored record (id > 0) is deleted, and an unsaved one only shows
		// a toast. With content, the id is added so the server updates that record instead of
		// creating a new one.
		if(data.length() == 0){
			if(id > 0){
				deleteCalendarDaily(uri, id);
			}else{
				Toast.makeText(getActivity(), R.string.daily_save_no_content, Toast.LENGTH_SHORT)
						.show();
			}
		}else{
			if (id > 0)
				parameters.put("id", id);
			saveCalendarDaily(uri, parameters);
		}
	}

	private void deleteCalendarDaily(String url, final int id) {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "deleteCalendarDaily", false, 1000L);
		// The relative path is prefixed with Network's SSL domain here; saveCalendarDaily passes
		// its path to submitFormData without a prefix.
		url = Network.getInstance().getDomainSSLService() + url;
		List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();
		parameters.add(new Pair<String, Object>("kindergarten", communityId));
		parameters.add(new Pair<String, Object>("id", id));
		Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId(),url, parameters,
				null, new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long requestCode, final String response, final int error) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "deleteCalendarDaily");
								if (error == 0) {
									Toast.makeText(getActivity(), R.string.saved,
											Toast.LENGTH_SHORT).show();
									// After a delete the local record, including its id, is
									// cleared, so the next save sends no id.
									mJSONObject = new JSONObject();
									updateData();
									mAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getActivity(), R.string.savefailed,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
	}
	
	private void saveCalendarDaily(String url, Map<String, Object> parameters) {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "saveCalendarDaily", false, 1000L);
		Network.getInstance().submitFormData(url, parameters, new Network.OnOpResult() {
					@Override
					public void onOpResult(long requestCode, String response, final JSONObject jsonObj, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "saveCalendarDaily");
						if (error == 0) {
							Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
							// An existing id is kept. Otherwise the last value of the response's
							// "id" array is used; for example, [40, 57] gives 57.
							int id = mJSONObject.optInt("id");
							JSONArray idArray = jsonObj.optJSONArray("id");
							if (id == 0) {
								if (idArray != null && idArray.length() > 0)
									id = idArray.optInt(idArray.length() - 1);
							}
							if (id > 0) {
								JSONObject data = jsonObj.optJSONObject("data");
								// The saved rows are looked up in the response's "data" object
								// under the id as a string, such as "57", and then replace the
								// local record's data.
								JSONArray objData = data.optJSONArray("" + id);
								Network.jsonObjectPut(mJSONObject, "id", id);
								Network.jsonObjectPut(mJSONObject, "data", objData);
								updateData();
								mAdapter.notifyDataSetChanged();
							}
						} else {
							// Error -6 gets its own busy message; any other error shows the
							// generic save failure.
							if (error == -6) {
								Toast.makeText(getActivity(),
										R.string.send_failure_system_busy, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), R.string.savefailed,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}
}
