/*
 * Shows one child's charge event, passed in as JSON, and lets a unit manager confirm it. onCreate
 * parses the argument string into mChargeEvent. onViewCreated reads the nested "event" object to
 * fill in the amount, pay time, note, voucher photo, confirmation date, detail text and collector,
 * and uses stateindex and manager status to decide what may be edited. The Verify button goes
 * through onClickVerify to checkCharge, which marks a copy of the event confirmed, submits it,
 * refreshes PayBabyListFragment and closes. mAgentName is shared: onViewCreated and
 * onAgentModified set it, and checkCharge reads it.
 */
package com.velvivex.toddlercare.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//收账明细(未确认)界面
public class ChargeDetailFragment extends ZFragment{
	/**
	 * Bundle key for the charge event JSON, which is stored as a string because the Bundle does
	 * not hold JSONObject.
	 */
	public static final String ARGS_CHARGEEVENT = "chargeEvent";
	private JSONObject mChargeEvent;
	private TextView tv_charge_amount, tv_charge_date, tv_agent_name;
	private LinearLayout ll_agent, ll_extra;
	private ChoiceDateView choiceDateView;
	private EditText editText;
	private WebImageView image;
	private ImageButton im_answer;
	
	private CommunityPermission.ChargeRule mChargeRule;
	private String mAgentName;
	
	/**
	 * Serializes the JSON to a string that onCreate parses back. The json argument cannot be null
	 * because toString is called on it.
	 */
	public static ChargeDetailFragment newInstance(JSONObject json){
		ChargeDetailFragment fragment = new ChargeDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARGS_CHARGEEVENT, json.toString());
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or empty argument, or a JSONException, leaves mChargeEvent null; the exception
		// is only printed.
		if(getArguments() != null){
			try {
				String string = getArguments().getString(ARGS_CHARGEEVENT);
				if(!TextUtils.isEmpty(string)){
					mChargeEvent = new JSONObject(string);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.charge_detail, null);
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		// Only unit managers get the Verify button, so the later enableRightTextButton calls are
		// guarded by the same check.
		if(EventOperation.isUnitManager()){
			super.setRightTextButton(R.string.verify, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickVerify();
				}
			});
		}
		//因为参数的json中已经包含了所以信息，将孩子名字显示在标题栏
		super.setCustomTitle(mChargeEvent.optString("babyname"));
		
		tv_charge_amount = (TextView) view.findViewById(R.id.tv_charge_amount);
		
		//获取Event对象，额外数据全部存在该对象中
		JSONObject event = Network.parseJSONObjectValue(mChargeEvent, "event");
		
		//获取charges数组
		JSONArray charges = Network.parseJSONArrayValue(event, "charges");
		// Adds up every entry's "money". For example, charges [{"money":100},{"money":50.5}] gives
		// 150.5, which ChargeFragment.formatMoneyString formats. A missing money value gives NaN
		// through optDouble.
		if(charges != null){
			double money = 0.0f;
			//charges数组中包含了Event的各项收费明细，将其中的收费金额汇总
			for(int i = 0;i<charges.length();i++){
				JSONObject jsonObject = charges.optJSONObject(i);
				Double double1 = jsonObject.optDouble("money");
				money = money + double1;
			}
			tv_charge_amount.setText(ChargeFragment.formatMoneyString(money));
		}
		
		//缴费时间（未通知时显示提示）
		tv_charge_date = (TextView) view.findViewById(R.id.tv_charge_date);
		//获取paytime对象，该对象中包含本人缴费时间
		JSONObject object = Network.parseJSONObjectValue(event, "paytime");
		// Without a paytime object the charge has not been paid or notified, so the hint text is
		// shown instead of a date.
		if(object != null){
			GregorianCalendar parseDateTimeValue = BabyEvent.parseDateTimeValue(object);
			// dateFormat is an instance field declared further down; it is set at construction, so
			// it is ready here.
			tv_charge_date.setText(dateFormat.format(parseDateTimeValue.getTime()));
		}else{
			tv_charge_date.setText(R.string.event_charge_pay_no_notify);
		}
		
		im_answer = (ImageButton) view.findViewById(R.id.im_answer);
		final String note = Network.parseStringValue(event, "note", null);
		// The note button appears only when the note is non-empty. Clicking it opens an alert
		// whose text can be copied.
		if(!TextUtils.isEmpty(note)){
			im_answer.setVisibility(View.VISIBLE);
		}else{
			im_answer.setVisibility(View.GONE);
		}
		im_answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZDialogFragment.ZAlertCopyFragment.newInstance(getString(R.string.app_name), note)
				.show(getFragmentManager(), "alert_charge_note");
			}
		});
		
		image = (WebImageView) view.findViewById(R.id.image);
		JSONArray jsonvalue = Network.parseJSONArrayValue(event, "voucherphoto");
		// Only the first voucher photo URL is used. A null or empty URL hides the image.
		final String photoUrl = (jsonvalue != null) ? jsonvalue.optString(0) : null;
		if (!TextUtils.isEmpty(photoUrl)) {
			image.setVisibility(View.VISIBLE);
			BabyUtility.displayPhotoUrl(BabyUtility.formatPhotoUrl(photoUrl), image);
		} else {
			image.setVisibility(View.GONE);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the preview activity with a one-item list, starting at index 0.
				ArrayList<String> list = new ArrayList<String>();
				list.add(photoUrl);

				Intent intent = new Intent();
				intent.setClass(getActivity(), PreviewPhotoActivity.class);
				intent.putExtra("args",
						PreviewPhotoFragment.createBundleByArgs(null,
								list, null, 0));
				startActivity(intent);
			}
		});
		//确认时间对象
		GregorianCalendar calendar;
		//缴费时间可以为空
		JSONObject dateObject = Network.parseJSONObjectValue(event, "chargetime");
		// The date is chosen in this order: the confirmation time (chargetime), then the pay time,
		// then now. A null result from parseDateTimeValue counts as no confirmation time.
		calendar = BabyEvent.parseDateTimeValue(dateObject);
		if(null == calendar){
			//没有确认时间则使用缴费时间，再没有则使用当前时间
			if(null != object){
				calendar = BabyEvent.parseDateTimeValue(object);
			}else{
				calendar = new GregorianCalendar();
			}
		}
		
		//选择时间
		choiceDateView = (ChoiceDateView) view.findViewById(R.id.choiceDateView);
		// Dates after today are blocked and there is no minimum. The listener is empty because
		// checkCharge reads the picked date through getCalendar.
		choiceDateView.initDateView(getActivity())
		.setDate(calendar)
		.setMinDate(null)
		.setMaxDate(BabyEvent.getIntDate(new GregorianCalendar(), false))
		.setListener(new ChoiceDateView.OnDatePickerListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
			}
		});
		
		//明细输入框
		editText = (EditText) view.findViewById(R.id.editText);
		editText.setOnClickListener(new TextUtility.DoubleClickListener(editText, 0));
		
		//明细
		String detail = Network.parseStringValue(event, "detail", null);
		// Fills the detail box with the saved detail text; checkCharge sends its contents back as
		// "detail".
		editText.setText(detail);
		TextUtility.applyTextSizeSetting(editText);
		
		//是否通过该Event确认
		int stateindex = Network.parseIntValue(event, "stateindex", 0);
		// stateindex 2 is the confirmed state that checkCharge writes, so only unconfirmed events
		// (including the default 0) are editable.
		boolean canEditable = stateindex != 2;
		//通知确认的Layout
		ll_extra = (LinearLayout) view.findViewById(R.id.ll_extra);
		//代收人Layout
		ll_agent = (LinearLayout) view.findViewById(R.id.ll_agent);
		//显示代收人
		tv_agent_name = (TextView) view.findViewById(R.id.agent_name);
		
		//获取社区ID并获取其相应的缴费规则
		int communityid = BabyList.getInstance().getCommunityId();
		// Can be null when the community has no charge rule. Every later use checks for null
		// first.
		mChargeRule = CommunityPermission.getInstance().getCommunityChargeRule(communityid);
		
		//缴费编辑Event的undertaker字段
		String undertaker = event.optString("undertaker"); 
		//未确认、管理员且缴费规则需要代收人时可修改代收人
		boolean clickable = canEditable && EventOperation.isUnitManager() && mChargeRule != null && mChargeRule.check;
		//可修改或已有代收人时显示代收人
		boolean show_agent = clickable || !TextUtils.isEmpty(undertaker);
		if(show_agent){
			ll_agent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickAgent();
				}
			});
			ll_agent.setClickable(clickable);
			//代收人显示逻辑：优先使用undertaker
			if(!TextUtils.isEmpty(undertaker)){
				// An existing undertaker wins over the rule's default collector. If neither
				// exists, mAgentName stays null and the label is set to null.
				mAgentName = undertaker;
			}else if(mChargeRule != null && mChargeRule.check){//否则使用缴费规则中配置的代收人
				mAgentName = mChargeRule.underTaker;
			}
			tv_agent_name.setText(mAgentName);
		}else{
			ll_agent.setVisibility(View.GONE);
		}
		//是否显示编辑时间的按钮
		if (EventOperation.isUnitManager()) {
			choiceDateView.getImageButton().setVisibility(View.VISIBLE);
		}else{
			choiceDateView.getImageButton().setVisibility(View.GONE);
			editText.setFocusable(false);
			editText.setKeyListener(null);
		}
		//是否显示编辑时间按钮与明细框
		if(!canEditable){
			choiceDateView.getImageButton().setVisibility(View.GONE);
			editText.setFocusable(false);
			editText.setKeyListener(null);
			TextUtility.textDoubleTapShowLargeFont(editText, 0);
			ll_agent.setClickable(false);
			//已确认则不允许再次确认
			if(EventOperation.isUnitManager()){
				enableRightTextButton(false);
			}
		}else if (show_agent && (EventOperation.isUnitManager())) {
			//代收人为空时不允许确认
			enableRightTextButton(!TextUtils.isEmpty(mAgentName));
		}
		//是否显示通知信息
		if(canEditable && !EventOperation.isUnitManager()){
			ll_extra.setVisibility(View.INVISIBLE);
		}
		
	}
	
	//点击审核，将该缴费置为已确认状态
	private void onClickVerify() {
		// When community authorization has expired, the auth dialog replaces the confirmation
		// prompt, and nothing is submitted.
		if (CommunityAuthHelper.getInstance().isAuthExpired()) {
			CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
		} else {
			ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
					R.string.event_charge_check_tips, new ZDialogFragment.OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							checkCharge();
						}
						@Override
						public void doNegativeClick() {
						}
					}).show(getFragmentManager(), "charge_check_tips");
		}
	}
	
	//提交确认后的缴费信息
	private void checkCharge(){
		// When offline, the method returns before disabling Verify, so the button stays usable.
		if(!Network.isNetworkConnected()){
			showAlert(getString(R.string.event_send_fail_tips));
			return;
		}
		
		// Disabling Verify blocks duplicate submits. The result callback enables it again.
		enableRightTextButton(false);
		
		//初始化EventInformation
		EventInformation mInformation = new EventInformation();
		
		//获得EventId
		int eventid = mChargeEvent.optInt("eventid");
		mInformation._eventId = eventid;
		// Fills the EventInformation from the full event JSON, and the next lines then overwrite
		// the fields that confirmation changes.
		mInformation.updateData(mChargeEvent);
		
		//重新生成Event.event
		try {
			// Writes the confirmed state text and stateindex 2, which onViewCreated treats as
			// locked.
			mInformation._event.put("state", getString(R.string.event_charge_notify_state_confirmed));
			mInformation._event.put("stateindex", 2);
			mInformation._event.put("chargetime", BabyEvent.createJSONObject(choiceDateView.getCalendar()));
			mInformation._event.put("detail", editText.getText().toString());
			// The collector is sent only when the charge rule requires one.
			if(mChargeRule != null && mChargeRule.check){
				mInformation._event.put("undertaker", mAgentName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
				"charge_verify_progress", false);
		
		//向服务器发送数据
		int babyId = mChargeEvent.optInt("babyid");
		BabyEvent.sInstance.submitEditEvent(babyId, mInformation, true, new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long opId, String des, JSONObject object, final int errorCode) {
				
				// runOnResume holds the UI work until the fragment is resumed, so dialogs and
				// fragment transactions are not run while it is paused.
				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
						enableRightTextButton(true);
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
								"charge_verify_progress");
						if(errorCode == 0){
							Toast.makeText(getActivity(), getString(R.string.send_success), Toast.LENGTH_SHORT).show();
							
							// PayBabyListFragment is found by its class-name tag. When it is
							// present it reloads, so the list shows the confirmed state.
							PayBabyListFragment fragment = (PayBabyListFragment) getFragmentManager().findFragmentByTag(PayBabyListFragment.class.getName());
							if(fragment != null){
								fragment.onEventUpdate();
							}
							
							popSelfFragment();
						}else{
							// -6 shows the system-busy message. ERROR_LOGGED_OUT shows nothing,
							// and every other code shows the generic failure message.
							switch (errorCode) {
							case -6:
								showAlert(getString(R.string.send_failure_system_busy));
								break;
							case Network.ERROR_LOGGED_OUT:
								break;
							default:
								showAlert(getString(R.string.event_send_fail_tips));
								break;}
						}
					}
				});
				
				
			}
		});
	}
	
	/**
	 * A one-button notice whose button callbacks do nothing. Every alert uses the same tag.
	 */
	private void showAlert(String text) {
		ZDialogFragment.ZAlertDialogFragment.newInstance(text,
				new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
					}
					@Override
					public void doNegativeClick() {
					}
				}).show(getFragmentManager(), "charge_verify_alert");
	}
	
	/**
	 * SimpleDateFormat uses the default locale and time zone. It only formats the pay time for
	 * display.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	//弹出编辑代收人的对话框
	private void onClickAgent() {
		// The dialog starts with the current collector name and accepts up to 50 characters.
		ZDialogFragment.ZEditTextDialogFragment newInstance = ZDialogFragment.ZEditTextDialogFragment.newInstance(R.string.event_charge_public_agent, mAgentName);
		//最长50个字符
		newInstance.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		newInstance.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
			@Override
			public void doPositiveClick(String text) {
				onAgentModified(text);
			}
			@Override
			public void doNegativeClick() {}
		});
		newInstance.show(requireFragmentManager(), "charge_input_agent_name_dlg");
	}
	
	//更新代收人的信息
	private void onAgentModified(String name) {
		//去掉空格
		mAgentName = name.trim();
		
		boolean enable = !TextUtils.isEmpty(mAgentName);
		if(enable){
			tv_agent_name.setText(mAgentName);			
		}else{
			tv_agent_name.setText(R.string.event_charge_public_agent_required);
		}
		enableRightTextButton(enable);
	}
}
