/*
 * Shows the babies of one charge event in a two-section grouped list, with unpaid babies first and
 * paid babies second. Tapping a section header collapses or expands that section. The event array
 * comes either from newInstance or from a keyed query to the community service. updateData splits
 * the array into two lists, and the inner adapter reads those lists directly along with two toggle
 * flags. A refresh replaces the array, splits it again, redraws the list and passes the new array
 * to a ChargeFragment found by its class-name tag.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayBabyListFragment extends ZFragment {

	public static final String ARGS_BABYID = "babyid";			//bundle key for babyid value
	public static final String ARGS_KEY = "key";				//bundle key for key value
	
	private PayBabyListAdapter mAdapter;
	private int mBabyid;
	private String mKey;
	/**
	 * Starts as an empty array so length() and the loop in updateData work before any data
	 * arrives.
	 */
	private JSONArray mChargeEventArray = new JSONArray();
	private List<JSONObject> mPayList = new ArrayList<JSONObject>();
	private List<JSONObject> mNoPayList = new ArrayList<JSONObject>();
	private ListView mListView;
	/**
	 * True means the paid section is expanded. When false, numOfRowsInSection returns 0 for that
	 * section but its header is still drawn.
	 */
	private boolean togglePay = true;
	/**
	 * Same rule for the unpaid section. updateData only ever clears this flag, and only the header
	 * click sets it back to true.
	 */
	private boolean toggleNoPay = true;
	/**
	 * Shared by every row to show dates only, such as 2020-03-05, without the time of day.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public static PayBabyListFragment newInstance(int babyid, String key, JSONArray chargeEventArray) { 
		
	    Bundle args = new Bundle();
	    args.putInt(ARGS_BABYID, babyid);
	    args.putString(ARGS_KEY, key);
	    
	    PayBabyListFragment fragment = new PayBabyListFragment();
	    // The array is stored on the instance and not in the Bundle. If the fragment is recreated,
	    // this field starts again as an empty array, and onViewCreated then queries for fresh
	    // data.
	    fragment.mChargeEventArray = chargeEventArray;
	    
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			mBabyid = getArguments().getInt(ARGS_BABYID);
			mKey = getArguments().getString(ARGS_KEY);
			// This runs before any view exists and mAdapter is still null, so it only fills the
			// two lists.
			updateData();
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.listview, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//set back button
		super.setBackButton();
		
		//set custom title
		super.setCustomTitle(
				getString(R.string.event_charge_pay_title_babycount, mChargeEventArray.length()));
		
		//set refresh button
		super.setImageButton(R.layout.btn_refresh,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickRefresh();
					}
				});
		
		mListView = (ListView) view.findViewById(R.id.list);
		mAdapter = new PayBabyListAdapter();
		mListView.setAdapter(mAdapter);
		
		// An empty array, either because nothing was passed in or because the fragment was
		// recreated, triggers an immediate query.
		if(mChargeEventArray.length() == 0)
			onClickRefresh();
	}

	private void updateData() {
		mPayList.clear();
		mNoPayList.clear();		
		
		for(int i = 0; i < mChargeEventArray.length(); i++) {
			JSONObject jsonItem = mChargeEventArray.optJSONObject(i);
			int babyid = jsonItem.optInt("babyid"); 
			JSONObject jsonEvent = jsonItem.optJSONObject("event");
			// A missing stateindex reads as 0. Values 0 and 1 count as unpaid and anything above 1
			// counts as paid.
			int stateindex = jsonEvent.optInt("stateindex");
			if(stateindex <= 1) {
				if(babyid == mBabyid) {
					// The fragment's own baby goes to the front of the unpaid list. For example,
					// items for babies 5, 7 and 9 with mBabyid 7 end up in the order 7, 5, 9.
					mNoPayList.add(0, jsonItem);
				}
				else
					mNoPayList.add(jsonItem);
			}
			else {
				if(babyid == mBabyid) {
					//已經付款過,則不需要再顯示 未付款項目
					toggleNoPay = false;
				}
				mPayList.add(jsonItem);
			}
		}
		// Puts the later charge time first. Items with no parseable charge time go last.
		Collections.sort(mPayList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject jObj1, JSONObject jObj2) {
				GregorianCalendar timer1 = getChargetime(jObj1);
				GregorianCalendar timer2 = getChargetime(jObj2);
				// Example: if timer1 is null and timer2 is set, this returns 1, so jObj1 sorts
				// after jObj2. Two null times compare as equal.
				if (timer1 == null || timer2 == null)
					return timer1 == timer2 ? 0 : (timer1 == null ? 1 : -1);
				return timer2.compareTo(timer1);
			}});
	}
	
	/**
	 * Reads event.chargetime through the library parsers. Callers treat a null result as having no
	 * charge time.
	 */
	private GregorianCalendar getChargetime(JSONObject jsonItem) {
		GregorianCalendar timer = null;
		JSONObject jsonEvent = Network.parseJSONObjectValue(jsonItem, "event");
		JSONObject jsonTime = Network.parseJSONObjectValue(jsonEvent, "chargetime");
		timer = BabyEvent.parseDateTimeValue(jsonTime);
		return timer;
	}
	
	class PayBabyListAdapter extends GroupListAdapter {

		@Override
		public int numOfSections() {
			// Section 0 holds the unpaid list and section 1 holds the paid list. getSectionView
			// and getSectionRowView also depend on this numbering.
			return 2;
		}

		@Override
		public int numOfRowsInSection(int section) {
			if (section == 0) {
				if(toggleNoPay)
					return mNoPayList.size();
			}
			else if(togglePay)
				return mPayList.size();
					
			return 0;
		}
	
		@Override
		public View getSectionView(final int section, View contentView, ViewGroup parent) {
			ViewHolderSection viewHolder;
			
			if(contentView == null) {
				contentView = getActivity().getLayoutInflater().inflate(
						R.layout.charge_listitem_header, null);
				
				viewHolder = new ViewHolderSection();
				viewHolder.title = (TextView) contentView
						.findViewById(R.id.title);
				viewHolder.toggle_flag = (ImageView) contentView.findViewById(R.id.toggle_flag);
				contentView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolderSection) contentView.getTag();
			}
			
			// A down arrow marks an expanded section and a right arrow a collapsed one. The count
			// in the title is the full list size even when the section is collapsed.
			int icon_resid = R.drawable.exdown;
			if (section == 0) {
				viewHolder.title.setText(getString(R.string.event_charge_pay_no_babylist) +
						": " +  mNoPayList.size());
				if(!toggleNoPay)
					icon_resid = R.drawable.exright;
				viewHolder.toggle_flag.setImageResource(icon_resid);
			}
			else {
				viewHolder.title.setText(getString(R.string.event_charge_pay_finish) +
						": " +  mPayList.size());
				if(!togglePay) 
					icon_resid = R.drawable.exright;
				viewHolder.toggle_flag.setImageResource(icon_resid);
			}
			// The listener is set on every bind because a recycled header view may have served the
			// other section before.
			contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(section == 0)
						toggleNoPay = !toggleNoPay;
					else
						togglePay = !togglePay;
					// Redrawing makes numOfRowsInSection read the flipped flag, so the section's
					// rows appear or disappear.
					notifyDataSetChanged();
				}
			});
			
			return contentView;
		}
		
		@Override
		public View getSectionRowView(GroupIndex index, View contentView,
				ViewGroup parent) {
			ViewHolderRow viewHolder;
			if(contentView == null) {
				contentView = getActivity().getLayoutInflater().inflate(
						R.layout.listitem_webimage_title_detail_arrow, null);
				
				viewHolder = new ViewHolderRow();
				viewHolder.photo = (RoundCornerImageView) contentView.findViewById(R.id.photo);
				viewHolder.title = (TextView) contentView.findViewById(R.id.title);
				viewHolder.detail = (TextView) contentView.findViewById(R.id.detail);
				viewHolder.arrow = (ImageView) contentView.findViewById(R.id.arrow);
				viewHolder.im_answer = (ImageButton) contentView.findViewById(R.id.im_answer);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderRow) contentView.getTag();
			}
			
			viewHolder.arrow.setVisibility(View.VISIBLE);
			
			final JSONObject jsonItem;
			// index.header chooses the list and index.index is the position inside it, following
			// the section numbering above.
			if(index.header == 0)
				jsonItem = mNoPayList.get(index.index);
			else
				jsonItem = mPayList.get(index.index);
			
			String name = jsonItem.optString("babyname");
			viewHolder.title.setText(name);
			
			int icon_resid;
			String sex = jsonItem.optString("babysex");
			// Any value other than "boy", including an empty or missing one, gets the girl icon.
			// That icon is used as both the placeholder and the error image.
			if(sex.equals("boy"))
				icon_resid = R.drawable.boy;
			else
				icon_resid = R.drawable.girl;
			String url = jsonItem.optString("babyphoto");
			url = BabyUtility.formatPhotoUrl(url);
			viewHolder.photo.setRound(true);
			viewHolder.photo.setImageURL(url, icon_resid, icon_resid);
			
			JSONObject jsonEvent = Network.parseJSONObjectValue(jsonItem, "event");
			int stateindex = Network.parseIntValue(jsonEvent, "stateindex", 0);
			// Unpaid rows use the normal detail colour. Stateindex 1 shows the pay date and
			// stateindex 0 hides the detail line.
			if(stateindex <= 1) {
				//未付款
				viewHolder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
				if(stateindex == 1) {
					//未取款
					viewHolder.detail.setVisibility(View.VISIBLE);
					JSONObject jsonTime = Network.parseJSONObjectValue(jsonEvent, "paytime");
					GregorianCalendar timer = BabyEvent.parseDateTimeValue(jsonTime);
					viewHolder.detail.setText(dateFormat.format(timer.getTime()));
				}				
				else {
					//還未填單
					viewHolder.detail.setVisibility(View.GONE);
				}	
			}
			else {
				//已付款
				viewHolder.detail.setVisibility(View.VISIBLE);
				// Paid rows get a different detail colour and show the charge date, or empty text
				// when it can't be parsed.
				viewHolder.detail.setTextColor(getResources().getColor(R.color.actionbar_bg));
				JSONObject jsonTime = Network.parseJSONObjectValue(jsonEvent, "chargetime");
				GregorianCalendar timer = BabyEvent.parseDateTimeValue(jsonTime);
				viewHolder.detail.setText(timer != null ? dateFormat.format(timer.getTime()) : "");
			}
			
			
			// The listener is bound again on each reuse so that the tap opens the item this row
			// currently shows.
			contentView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					pushZFragment(ChargeDetailFragment.newInstance(jsonItem));					
				}
			});
			return contentView;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up through GroupIndex and not by flat position, so these two methods
			// return placeholder values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public final class ViewHolderSection {
			TextView title;
			ImageView toggle_flag;
		}
		
		public final class ViewHolderRow {
			ImageButton im_answer;
			RoundCornerImageView photo;
			TextView title;
			TextView detail;
			ImageView arrow;
		}
	}
	
	/**
	 * Lets other code ask for a reload. It does the same as the refresh button.
	 */
	public void onEventUpdate() {
		onClickRefresh();
	}
	
	private void onClickRefresh() {
		//send query event
		JSONObject jsonParams = new JSONObject();
		try {
			// A JSONException is only logged, and the query is still sent.
			jsonParams.put("key", mKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This tag must match the one passed to hideProgress in the callback, or the dialog stays
		// on screen.
		ZDialogFragment.ZProgressDialogFragment.
		showProgress(getFragmentManager(), "charge_progress_with_key", false);
		
		Network.getInstance().postCommunityTask(
				ItofooProtocol.RequestCommand.QUERYBABYEVENTWITHKEY.getCommand(), 
				"kidsrun/service",  
				jsonParams, 
				BabyData.getInstance().getCommunityId(), 
				new Network.OnOpResult() {
					
			@Override
			public void onOpResult(long commandKey, String commandName,
					final JSONObject resultObj, final int error) {
				
				// The result is handled through runOnResume. The progress dialog is hidden there
				// whatever the error value is.
				runOnResume(new BaseFragment.DoItOnResume() {					
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.
						hideProgress(getFragmentManager(), "charge_progress_with_key");
						
						if(error == 0) {
							JSONArray jsonEvents = Network.parseJSONArrayValue(resultObj, "events");
							// An error or an empty events array leaves the current lists and the
							// view unchanged.
							if(jsonEvents != null && jsonEvents.length() > 0) {
								mChargeEventArray = jsonEvents;
								updateData();
								// updateData has to run first so that the adapter reads the newly
								// split lists.
								mAdapter.notifyDataSetChanged();
								
								// The sibling ChargeFragment is found by its class-name tag and,
								// if it exists, receives the same array so both screens show the
								// same data.
								ChargeFragment f = 
										(ChargeFragment) getFragmentManager().
										findFragmentByTag(ChargeFragment.class.getName());
								if(f != null)
									f.updateChargeEventArray(jsonEvents);
							}
						}
					}
				});
			}
			
		});
	}
}
