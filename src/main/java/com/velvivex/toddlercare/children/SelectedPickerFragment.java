/*
 * Lets the user pick a guardian relation from a radio group or type a custom one, then passes the
 * result to a listener and closes itself. Radio buttons map to the relationship list by child
 * position, so button i returns entry i. A relation passed in for editing is preselected, or
 * placed in the custom field when it matches no entry. Done is enabled only once a button is
 * checked and, for the custom option, only while the typed text is not blank.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

public class SelectedPickerFragment extends ZFragment{

	private static final String KEY_RELATIONSHIP_ARRAY = "RelationshipArray";
	private static final String KEY_CHECKEDRADIOBUTTONID = "checkedRadioButtonId";
	private static final String KEY_EDIT_GUARDIAN_RELATION = "EditGuardianRelation";
	
	/**
	 * Held only in this field and not in the arguments; onDestroy clears it.
	 */
	private OnSelectPickerListener mOnSelectPickerListener;
	
	public interface OnSelectPickerListener {
		public void onSelectPicker(String relation);
	}
	
	private RadioGroup mRelationGroup;
	private EditText mOtherRelationName;
	
	
	/**
	 * editRelation is stored only when non-null, and without it onViewCreated skips preselection.
	 */
	public static SelectedPickerFragment newInstance(ArrayList<String> arr, CharSequence editRelation, OnSelectPickerListener l) {
		Bundle args = new Bundle();
		args.putStringArrayList(KEY_RELATIONSHIP_ARRAY, arr);
		if(editRelation != null)
			args.putCharSequence(KEY_EDIT_GUARDIAN_RELATION,editRelation);
		SelectedPickerFragment f = new SelectedPickerFragment();
		f.setArguments(args);
		f.setOnSelectPickerListener(l);
		return f;
	}
		
	 private ArrayList<String> getRelationships() {
	        return getArguments().getStringArrayList(KEY_RELATIONSHIP_ARRAY);
	    }

	
	public void setOnSelectPickerListener(OnSelectPickerListener l) {
		mOnSelectPickerListener = l;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		mOnSelectPickerListener = null;
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.selected_picker, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setCustomTitle(R.string.arrival_leave_picker);
		setBackButton();
		setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
		// Done starts disabled, and updateDoneStatus enables it once a button is checked.
		enableRightTextButton(false);
		mOtherRelationName = (EditText) view.findViewById(R.id.other_relation_name);
		mOtherRelationName.setVisibility(View.INVISIBLE);
		mOtherRelationName.addTextChangedListener(new GuardianTextWatcher());
		TextUtility.applyTextSizeSetting(mOtherRelationName);
		
		mRelationGroup = (RadioGroup) view.findViewById(R.id.relation_group);
		mRelationGroup.setOnCheckedChangeListener(new RelationGroupChanged());
		// Removing the schoolbus option shifts the positions of later buttons, so the relationship
		// list must line up with the buttons that remain.
		if(!BaseApplication.sharedApplication().getStrategy().isMapFavorEnabled())
			mRelationGroup.removeView(view.findViewById(R.id.schoolbus));
		
		// The saved id is matched against the current buttons; 0, which getInt returns when the
		// key is absent, skips restoring.
		if(savedInstanceState != null) {
			int check = savedInstanceState.getInt(KEY_CHECKEDRADIOBUTTONID);
			if(check != 0) {
				for(int i=0; i<mRelationGroup.getChildCount(); i++) {
					RadioButton b = (RadioButton) mRelationGroup.getChildAt(i);
					if(check == b.getId()) {
						b.setChecked(true);
						break;
					}
				}
			}
		}
		
		Bundle bundle = getArguments();
		if(bundle == null) 
			return;
		
		ArrayList<String> relationshipList = bundle.getStringArrayList(KEY_RELATIONSHIP_ARRAY);
		CharSequence editGuardianRelation = bundle.getString(KEY_EDIT_GUARDIAN_RELATION);
		
		if(editGuardianRelation != null) {
			
			int index = -1;
			for(int i=0; i<mRelationGroup.getChildCount(); i++) {
				RadioButton b =(RadioButton) mRelationGroup.getChildAt(i);
				// The match ignores case and only covers the first relationshipList.size()
				// buttons, so "mother" checks the button whose entry is "Mother".
				if(i < relationshipList.size() && relationshipList.get(i).equalsIgnoreCase((String) editGuardianRelation)) {
					b.setChecked(true);
					index = i;
					break;
				}
			}
			
			// Not one of the predefined relations: show it as a custom entry.
			if(index < 0) {
				mRelationGroup.check(R.id.other);
				mOtherRelationName.setText(editGuardianRelation);
			}
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CHECKEDRADIOBUTTONID, mRelationGroup.getCheckedRadioButtonId());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	private class RelationGroupChanged implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.other)
				mOtherRelationName.setVisibility(View.VISIBLE);
			else
				mOtherRelationName.setVisibility(View.INVISIBLE);
			updateDoneStatus();
		}
	}
	
	protected void onClickDone() {
		
		String result=null;
		int checkId = mRelationGroup.getCheckedRadioButtonId();
		// Custom text is returned untrimmed; otherwise the position of the checked button picks
		// the list entry.
		if(checkId == R.id.other)
			result = mOtherRelationName.getText().toString();
		else{
			for(int i=0;i<mRelationGroup.getChildCount();i++){
				RadioButton item =(RadioButton) mRelationGroup.getChildAt(i);
				if(item.getId()==checkId){
					result=getRelationships().get(i);
				}
			}
		}
		if(mOnSelectPickerListener!=null){
			mOnSelectPickerListener.onSelectPicker(result);
		}
		
		popSelfFragment();
	}
	
	private void showAlert(String message, String tag) {
		ZDialogFragment.ZAlertDialogFragment.newInstance(message, null).show(getFragmentManager(), tag);
	}
	
	/**
	 * Only the custom option with blank text disables Done, so "  " keeps it disabled.
	 */
	private void updateDoneStatus() {
		boolean enabled = true;
		
		int checkId = mRelationGroup.getCheckedRadioButtonId();
		if(checkId == R.id.other && mOtherRelationName.getText().toString().trim().length() <= 0)
			enabled = false;
	
		enableRightTextButton(enabled);
	}

	/**
	 * Re-checks Done on every change to the custom field.
	 */
	private class GuardianTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateDoneStatus();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
