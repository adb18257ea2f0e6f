/*
 * Edits the details of one health symptom and hands the updated JSON back to a
 * HealthGuestFragment. The title string resource chosen by the caller both labels the screen and
 * decides, in createUIData, which UIData subclass supplies the layout and binds widgets to fields
 * of the shared mJsonObject. The order of calls matters: onCreate builds mUIData before
 * onCreateView asks it for a layout, and onViewCreated has it find the widgets and fill them from
 * the JSON. Only the save click has it copy widget states back into mJsonObject, which is then
 * passed on with the title id.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthDetailFragment extends ZFragment {
	private static final String ARG_KEY_TITLE_ID = "arg_key_titleId";
	private static final String ARG_KEY_DATA = "arg_key_data";
	private static final String KEY_EDITABLE = "editable";
	int mTitleId;
	boolean mEditable;
	JSONObject mJsonObject;
	UIData mUIData;

	/**
	 * Data is stored as a JSON string because a Bundle can't hold a JSONObject; when data is null
	 * the key is absent and onCreate falls back to an empty string.
	 */
	public static final HealthDetailFragment newInstance(int titleId,JSONObject data,boolean editable,Fragment targetFragment) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_KEY_TITLE_ID, titleId);
		if(data != null){
			bundle.putString(ARG_KEY_DATA, data.toString());
		}
		bundle.putBoolean(KEY_EDITABLE, editable);
		HealthDetailFragment fragment = new HealthDetailFragment();
		fragment.setArguments(bundle);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mTitleId = args.getInt(ARG_KEY_TITLE_ID);
		mEditable = args.getBoolean(KEY_EDITABLE);
		// Whenever parseJSONObject yields null, an empty JSONObject takes its place, so the UIData
		// classes always have an object to read defaults from and to put values into.
		mJsonObject = Network.parseJSONObject(args.getString(ARG_KEY_DATA, ""));
		if (mJsonObject == null) {
			mJsonObject = new JSONObject();
		}
		// This must run here rather than in onViewCreated, because onCreateView already needs
		// mUIData for its layout id.
		mUIData = createUIData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(mUIData.getLayoutId(), null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = getTargetFragment();
				if (fragment != null && fragment instanceof HealthGuestFragment) {
					// updateData writes into mJsonObject in place, so the object handed to
					// onDetailSave already carries the new values; the title id tells the receiver
					// which symptom they belong to.
					mUIData.updateData();
					((HealthGuestFragment)fragment).onDetailSave(mTitleId,mJsonObject);
				}
				popSelfFragment();
			}
		});
		// Save is enabled only for editable events; each UIData also disables its own widgets when
		// mEditable is false.
		super.enableRightTextButton(mEditable);
		super.setCustomTitle(mTitleId);
		// The UIData widget fields are assigned only in initWidget, and updateData relies on them,
		// so this must run before any save click.
		mUIData.initWidget(view);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Maps the three symptom titles to their editors; the cough title uses FeverUIData, and any
	 * other title id yields null.
	 */
	private UIData createUIData() {
		if (mTitleId == R.string.toddler_event_health_cough) {
			return new FeverUIData();
		} else if (mTitleId == R.string.toddler_event_health_runnynose) {
			return new RunnynoseUIData();
		} else if (mTitleId == R.string.toddler_event_health_diarrhea) {
			return new DiarrheaUIData();
		}
		return null;
	}

	/**
	 * Declared as an inner (non-static) class so each subclass reads and writes the enclosing
	 * fragment's mJsonObject and mEditable directly.
	 */
	public abstract class UIData{
		abstract int getLayoutId();
		abstract void updateData();
		abstract void initWidget(View rootView);
	}
	
	//cough/fever
	public class FeverUIData extends UIData{
		RadioGroup mSegmentSeverity;
		RadioGroup mSegmentDurative;

		@Override
		int getLayoutId() {
			return R.layout.toddler_event_health_cough;
		}

		@Override
		void updateData() {
			try {
				// Severity and durative are stored as two-state indexes: the first button writes 0
				// and any other checked button writes 1; with nothing checked the key keeps its
				// previous value.
				int id = mSegmentSeverity.getCheckedRadioButtonId();
				if (id != -1) {
					if (id == mSegmentSeverity.getChildAt(0).getId()) {
						mJsonObject.put("severityindex", 0);
					}else {
						mJsonObject.put("severityindex", 1);
					}
				}
				id = mSegmentDurative.getCheckedRadioButtonId();
				if (id != -1) {
					if (id == mSegmentDurative.getChildAt(0).getId()) {
						mJsonObject.put("durativeindex", 0);
					}else {
						mJsonObject.put("durativeindex", 1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		void initWidget(View rootView) {
			mSegmentSeverity = (RadioGroup) rootView.findViewById(R.id.severity);
			mSegmentDurative = (RadioGroup) rootView.findViewById(R.id.durative);
			// Stored indexes pick a child by position and default to the first; an index with no
			// child, such as 5 in a two-button group, makes getChildAt return null and leaves the
			// group unchecked.
			int severityIndex = Network.parseIntValue(mJsonObject,"severityindex", 0);
			RadioButton radio = (RadioButton) mSegmentSeverity.getChildAt(severityIndex);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				mSegmentSeverity.clearCheck();
			}
			int durativeIndex = Network.parseIntValue(mJsonObject,"durativeindex", 0);
			radio = (RadioButton) mSegmentDurative.getChildAt(durativeIndex);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				mSegmentDurative.clearCheck();
			}
			if (mEditable == false) {
				mSegmentSeverity.setEnabled(false);
				mSegmentDurative.setEnabled(false);
			}
		}
	}
	
	//Runny nose
	public class RunnynoseUIData extends UIData{
		RadioGroup segmentColor;
		RadioGroup segmentState;
		RadioGroup segmentVol;

		@Override
		int getLayoutId() {
			return R.layout.toddler_event_health_runnynose;
		}

		@Override
		void updateData() {
			try {
				int id = segmentColor.getCheckedRadioButtonId();/* 颜色 */
				if (id != -1) {
					// The stored index is the checked button's position among the group's
					// children, e.g. the third child gives 2, matching how initWidget reads it
					// back with getChildAt.
					for (int i = 0; i < segmentColor.getChildCount(); i++) {
						if (id == segmentColor.getChildAt(i).getId()) {
							mJsonObject.put("colorindex",i); /* 更新对象 */
							break;
						}
					}
				}
				id = segmentState.getCheckedRadioButtonId();/* 状态 */
				if (id != -1) {
					for (int i = 0; i < segmentState.getChildCount(); i++) {
						if (id == segmentState.getChildAt(i).getId()) {
							mJsonObject.put("stateindex", i);
							break;
						}
					}
				}
				id = segmentVol.getCheckedRadioButtonId();/* 量 */
				if (id != -1) {
					for (int i = 0; i < segmentVol.getChildCount(); i++) {
						if (id == segmentVol.getChildAt(i).getId()) {
							mJsonObject.put("volindex", i);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		void initWidget(View rootView) {
			segmentColor = (RadioGroup) rootView.findViewById(R.id.segmentColor);
			segmentState = (RadioGroup) rootView.findViewById(R.id.segmentState);
			segmentVol = (RadioGroup) rootView.findViewById(R.id.segmentVol);
			// Each of the three groups is restored the same way: index 0 by default, and an
			// out-of-range index clears the group instead of checking a button.
			int index = Network.parseIntValue(mJsonObject,"colorindex", 0);
			RadioButton radio = (RadioButton) segmentColor.getChildAt(index);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				segmentColor.clearCheck();
			}
			index = Network.parseIntValue(mJsonObject,"stateindex", 0);
			radio = (RadioButton) segmentState.getChildAt(index);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				segmentState.clearCheck();
			}
			index = Network.parseIntValue(mJsonObject,"volindex", 0);
			radio = (RadioButton) segmentVol.getChildAt(index);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				segmentVol.clearCheck();
			}
			if (mEditable == false) {
				segmentColor.setEnabled(false);
				segmentState.setEnabled(false);
				segmentVol.setEnabled(false);
			}
		}
	}

	//Diarrhea
	public 	class DiarrheaUIData extends UIData{
		RadioGroup segmentFrequency;
		CheckBox cb_watery;
		CheckBox cb_bloody;
		
		@Override
		int getLayoutId() {
			return R.layout.toddler_event_health_diarrhea;
		}

		@Override
		void updateData() {
			try {
				int id = segmentFrequency.getCheckedRadioButtonId();
				if (id != -1) {
					for (int i = 0; i < segmentFrequency.getChildCount(); i++) {
						if (id == segmentFrequency.getChildAt(i).getId()) {
							mJsonObject.put("frequencyindex", i);
							break;
						}
					}
				}
				// Unlike the frequency index, both flags are written on every save, as 1 or 0,
				// whether or not the user changed them.
				mJsonObject.put("watery",cb_watery.isChecked()?1:0);
				mJsonObject.put("bloody",cb_bloody.isChecked()?1:0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		void initWidget(View rootView) {
			segmentFrequency = (RadioGroup) rootView.findViewById(R.id.frequency);
			cb_watery = (CheckBox) rootView.findViewById(R.id.cb_watery);
			cb_bloody = (CheckBox) rootView.findViewById(R.id.cb_bloody);
			int index = Network.parseIntValue(mJsonObject,"frequencyindex", 0);
			RadioButton radio = (RadioButton) segmentFrequency.getChildAt(index);
			if (radio != null) {
				radio.setChecked(true); /* 默认初始值 */
			} else {
				segmentFrequency.clearCheck();
			}
			// The flags saved as 1/0 are read back through parseBooleanExValue, with false passed
			// as the default.
			boolean watery = Network.parseBooleanExValue(mJsonObject,"watery", false);
			cb_watery.setChecked(watery);
			boolean bloody = Network.parseBooleanExValue(mJsonObject,"bloody", false);
			cb_bloody.setChecked(bloody);
			if (mEditable == false) {
				segmentFrequency.setEnabled(false);
				cb_watery.setEnabled(false);
				cb_bloody.setEnabled(false);
			}
		}
	}
}
