/*
 * Lets the user pick which health measures a guest took and hands the selection back to the
 * fragment that opened it. newInstance stores the incoming JSON as a string, plus an editable
 * flag, in the arguments. onViewCreated parses them and builds one MeasureListItem per index of
 * the parallel reasons/reasonkeys arrays. Each item's itemObj is non-null exactly when the item is
 * selected, and the rows, the Done button state and the saved result all read that field. On Done
 * the selected keys are gathered into one JSONObject for HealthGuestFragment.onMeasureSave, and
 * the fragment pops itself.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestMeasureFragemnt extends ZFragment {
	private static final String	ARG_KEY_GUESTMEASURE	= "guest_measure";
	private static final String	ARG_KEY_IS_ENABLE	= "isEnable";

	private JSONObject mJsonObject;
	protected final ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();
	protected ZListView mZListView;
	boolean mEventEditable = true;

	/**
	 * Row titles; entry i pairs with reasonkeys[i], so both arrays must keep the same length and
	 * order.
	 */
	private int reasons[] = { 
			R.string.toddler_event_health_measures_wearmask,
			R.string.toddler_event_health_measures_washhands, 
			R.string.toddler_event_health_measures_sterilize,
			R.string.toddler_event_health_measures_changeshoes,
			R.string.toddler_event_health_measures_overshoes,
			R.string.toddler_event_health_measures_gowns,
			R.string.toddler_event_health_else,
	};

	private String reasonkeys[] = { 
			"wearmask",
			"washhands",
			"sterilize",
			"changeshoes",
			"overshoes",
			"gowns", 
			"else" 
	};

	/**
	 * A null jsonObject leaves the measure key out of the arguments, so every row starts
	 * unchecked.
	 */
	public static GuestMeasureFragemnt newInstance(JSONObject jsonObject,boolean isEnable,Fragment targetFragment) {
		Bundle args = new Bundle();
		if(jsonObject!=null)
			args.putString(ARG_KEY_GUESTMEASURE, jsonObject.toString());
		args.putBoolean(ARG_KEY_IS_ENABLE, isEnable);
		GuestMeasureFragemnt fragment = new GuestMeasureFragemnt();
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toddler_event_health, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setBackButton();
		setCustomTitle(R.string.toddler_event_health_management_measures);
		setRightTextButton(R.string.done, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment fragment = getTargetFragment();
				if(fragment!=null && fragment instanceof HealthGuestFragment)
				{
					HealthGuestFragment targetFragment = (HealthGuestFragment)fragment;
					// A ticked plain measure is saved as its empty JSONObject, while "else" is
					// flattened to its text. For example, washhands ticked plus "own mask" typed
					// gives {"washhands":{},"else":"own mask"}; unselected rows are omitted.
					JSONObject guestmeasure = new JSONObject();
					for(int i=0;i<mItems.size();i++)
					{
						if(mItems.get(i) instanceof MeasureListItem)
						{
							MeasureListItem measureListItem = (MeasureListItem)mItems.get(i);
							if(measureListItem.itemObj!=null)
							{
								if(!measureListItem.key.equals("else"))
									Network.jsonObjectPut(guestmeasure, measureListItem.key, measureListItem.itemObj);
								else
								{
									String elsetext = Network.parseStringValue(measureListItem.itemObj, "elseText", null);
									Network.jsonObjectPut(guestmeasure, measureListItem.key, elsetext);
								}
							}
						}
					}
					targetFragment.onMeasureSave(guestmeasure);
				}
				// Runs even when the target is not a HealthGuestFragment, in which case nothing is
				// saved.
				popSelfFragment();
			}
		});

		// A malformed stored string is only logged: mJsonObject stays null and every row opens
		// unselected.
		try {
			mEventEditable = getArguments().getBoolean(ARG_KEY_IS_ENABLE, true);
			String strGuestMeasure = getArguments().getString(ARG_KEY_GUESTMEASURE, null);
			if (!TextUtils.isEmpty(strGuestMeasure)) {
				mJsonObject = new JSONObject(strGuestMeasure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		mZListView = new ZListView(listView, mItems, 20);
		// mItems belongs to the fragment instance, so when the view is recreated the current
		// selections are kept rather than rebuilt from the arguments and duplicated.
		if(mItems.isEmpty())
			initListItems();
		updateRightTextButton();
	}

	/**
	 * Done is enabled only when editable and at least one row has a non-null itemObj; the loop
	 * stops at the first such row.
	 */
	private void updateRightTextButton() {
		boolean isenabled = false;
		for(ZListItem zListItem:mItems)
		{
			if(zListItem instanceof MeasureListItem)
			{
				MeasureListItem measureListItem = (MeasureListItem)zListItem;
				if(measureListItem.itemObj!=null)
				{
					isenabled = true;
					break;
				}
			}
		}

		isenabled = mEventEditable?isenabled:false ;
		enableRightTextButton(isenabled);
	}


	/**
	 * A missing key yields null, which means unchecked. The "else" string is wrapped as
	 * {"elseText": text} so every row uses the same null test; an empty string counts as
	 * unselected.
	 */
	private void initListItems() {
		for(int i=0;i<reasons.length;i++)
		{
			JSONObject jsonObject;
			if(!reasonkeys[i].equals("else"))
				jsonObject = Network.parseJSONObjectValue(mJsonObject, reasonkeys[i]);
			else
			{
				String text = Network.parseStringValue(mJsonObject, reasonkeys[i], null);
				if(!TextUtils.isEmpty(text))
				{
					jsonObject = new JSONObject();
					Network.jsonObjectPut(jsonObject, "elseText", text);
				}
				else
					jsonObject = null;
			}

			mItems.add(new MeasureListItem(reasons[i], reasonkeys[i], jsonObject));
		}
	}

	private class MeasureListItem extends ZListItem {
		private int titleId;
		private String key;
		private JSONObject itemObj;

		public MeasureListItem(int titleId,String key, JSONObject itemObj){
			this.titleId = titleId;
			this.key = key;
			this.itemObj = itemObj;
		}

		@Override
		public int getItemViewType() {
			return 4;
		}


		@Override
		public View getView(LayoutInflater inflater) {
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.listitem_checkbox_detail, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.detail = (TextView) view.findViewById(R.id.detail);
			viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
			view.setTag(viewHolder);
			return view;
		}

		/**
		 * The checkbox listener is reattached on every bind so that it acts on this item even when
		 * the row view is reused. Unchecking clears itemObj and the detail text at once.
		 */
		@Override
		public void refillView(final View view) {
			final ViewHolder holder = (ViewHolder)view.getTag();
			holder.title.setText(titleId);
			holder.title.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(itemObj!=null);
			String detailName = getDetail(titleId,itemObj);
			holder.detail.setVisibility(View.VISIBLE);
			holder.detail.setText(detailName);

			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(holder.checkbox.isChecked())
					{
						MeasureListItem.this.onClick();
					}else
					{
						itemObj= null;
						holder.detail.setText(null);
						updateRightTextButton();
					}
				}
			});

			// The "else" row is selected by typing text, so its checkbox is hidden (INVISIBLE
			// keeps its space) and an arrow shows instead.
			if(titleId == R.string.toddler_event_health_else)
			{
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
			}

			if(!mEventEditable) holder.checkbox.setEnabled(false);

		}

		/**
		 * Ignored in read-only mode. "else" opens the dialog pre-filled with its current text; any
		 * other row becomes selected with an empty object.
		 */
		@Override
		public void onClick() {
			if(!mEventEditable) return;
			if(titleId == R.string.toddler_event_health_else)
			{
				String elsetext = Network.parseStringValue(itemObj, "elseText", null);
				showTextDialog(titleId, elsetext);
			}
			else{
				itemObj = new JSONObject();
				updateRightTextButton();
			}
		}

		/**
		 * Only a selected "else" row has detail text; all other cases return null.
		 */
		public String getDetail(int titleId, JSONObject jsonObject) {
			if(jsonObject==null)
				return null;

			switch (titleId) {
				case R.string.toddler_event_health_else:
					return Network.parseStringValue(jsonObject, "elseText", null);
				default:
					break;
			}

			return null;
		}

		/**
		 * On confirm, input made only of spaces (e.g. "   ") clears the selection. Any other text
		 * is stored as typed, and the list is redrawn so the checkbox and detail match. Cancelling
		 * changes nothing.
		 */
		public void showTextDialog(int titleId,String defaultValue) {

			ZDialogFragment.ZEditTextDialogFragment fragment = ZDialogFragment.ZEditTextDialogFragment.newInstance(titleId, defaultValue);
			fragment.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {

				@Override
				public void doPositiveClick(String text) {
					if(TextUtils.isEmpty(text.replace(" ", "")))
						itemObj = null;
					else{
						itemObj = new JSONObject();
						try {
							itemObj.put("elseText", text);
						} catch (JSONException e) {
							e.printStackTrace();
						}}
					updateRightTextButton();
					mZListView.notifyDataSetChanged();
				}

				@Override
				public void doNegativeClick() {

				}

			});

			fragment.show(getFragmentManager(), "Unit_TextDialog");
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		private class ViewHolder {
			CheckBox checkbox;
			TextView title;
			TextView detail;
			ImageView arrow;
		}
	}
}
