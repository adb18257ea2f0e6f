/*
 * Extends the library charge screen with a summary over all children. When the event has a "key",
 * onCreate queries every baby event sharing that key. updateChargeEventArray stores the results,
 * counts them and sums their charges, and resetUI shows the count and total. The member button
 * passes the stored array to PayBabyListFragment.
 */
package com.velvivex.toddlercare.event;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//收账
public class ChargeFragment extends com.velvivex.itofoolibrary.event.ChargeFragment {
	/**
	 * Starts as an empty array, so the member button has something to pass before the query
	 * returns.
	 */
	private JSONArray	mChargeEventArray = new JSONArray();
	private int babyCount = 0;
	private double allSum = 0.0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getChargeInfo();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setImageButton(R.layout.btn_member, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushZFragment(PayBabyListFragment.newInstance(mBabyId, mEventInfo._event.optString("key"), mChargeEventArray));
			}
		});
	}
	
	@Override
	protected void resetUI(){
		super.resetUI();
		// Count and total are shown only when at least one event came back. Otherwise the four
		// views are hidden.
		if(babyCount > 0){
			tv_baby_count.setText(babyCount + "");
			tv_charge_total.setText(formatMoneyString(allSum));
		}
		tv_total_amount.setTypeface(Typeface.DEFAULT_BOLD);
		int countVisibility = babyCount > 0 ? View.VISIBLE : View.GONE;
		baby_count.setVisibility(countVisibility);
		tv_baby_count.setVisibility(countVisibility);
		charge_total.setVisibility(countVisibility);
		tv_charge_total.setVisibility(countVisibility);
	}
	
	private void getChargeInfo(){
		// Without an event key no request is sent, babyCount stays 0 and the summary stays hidden.
		if(mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("key")){
			JSONObject requestBody = new JSONObject();
			try {
				//附加上参数
				requestBody.put("key", mEventInfo._event.opt("key"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
					"charge_progress_with_key", false);
			Network.getInstance()
			.postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENTWITHKEY.getCommand(), 
					"kidsrun/service",
					requestBody, BabyData.getInstance().getCommunityId(),
			new Network.OnOpResult() {
				
				@Override
				public void onOpResult(long opId, String des, final JSONObject jsonObj,
						final int errorCode) {
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
									"charge_progress_with_key");
							// On a failed query the whole screen is popped rather than showing a
							// partial summary.
							if(errorCode == 0){
								//成功
								JSONArray array = Network.parseJSONArrayValue(jsonObj, "events");
								updateChargeEventArray(array);
							}else{
								popSelfFragment();
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Public so the result can be pushed in from outside the query. A null array is ignored.
	 */
	public void updateChargeEventArray(final JSONArray events){
		if(events != null){
			runOnResume(new BaseFragment.DoItOnResume() {
				
				@Override
				public void doIt() {
					mChargeEventArray = events;
					babyCount = events.length();
					// The sum is reset on every call, so repeated updates do not add up. For
					// example, two events with sums 100 and 50 give allSum 150.
					allSum = 0.0;
					for(int i =0;i<events .length();i++){
						JSONObject jsonObject = events.optJSONObject(i);
						if(jsonObject != null){
							JSONObject jsonEvent = jsonObject.optJSONObject("event");
							allSum += com.velvivex.itofoolibrary.event.ChargeFragment.getChargesSumByEvent(jsonEvent);
						}
					}
					resetUI();
				}
			});
		}
	}
	
}
