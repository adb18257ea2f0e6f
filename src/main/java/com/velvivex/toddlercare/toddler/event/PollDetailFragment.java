/*
 * Shows a titled list of poll responders, one row per JSON record. The newInstance factories
 * flatten each JSONObject to its string form in the argument Bundle, and onCreate parses these
 * strings back into mArrayJoin. onViewCreated then puts the record count into the title and
 * attaches DetailAdapter. The SDType value passed as type picks the row layout: Join and Agree
 * rows show the user name with the formatted voted_time, and Reject and Ignore rows show only the
 * name.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class PollDetailFragment extends ZFragment {
	/**
	 * Values for the type argument; DetailAdapter compares mType only against Join and Agree, so
	 * any other value gets the name-only layout.
	 */
	public static final int SDType_Join = 0;
	public static final int SDType_Reject = 1;
	public static final int SDType_Ignore = 2;
	public static final int SDType_Agree = 3;

	private static final String ARG_KEY_TITLE = "arg_key_title";
	private static final String ARG_KEY_TITLE_ID = "arg_key_titleId";
	private static final String ARG_KEY_DATA = "arg_key_data";
	private static final String ARG_KEY_TYPE = "arg_key_type";

	String mDetailTitle;
	int mDetailTitleId;

	int mType;
	ArrayList<JSONObject> mArrayJoin;
	ListView mListView;

	/**
	 * Builds the fragment with a literal title. Records are stored as strings because a Bundle
	 * holds strings, not JSON. A null array yields an empty list, so the title count reads 0.
	 */
	public final static PollDetailFragment newInstance(String title, int type,
			ArrayList<JSONObject> array) {
		PollDetailFragment f = new PollDetailFragment();

		ArrayList<String> dataList = new ArrayList<String>();
		if (array != null) {
			for (JSONObject obj : array) {
				dataList.add(obj.toString());
			}
		}

		Bundle args = new Bundle();
		args.putString(ARG_KEY_TITLE, title);
		args.putInt(ARG_KEY_TYPE, type);
		args.putStringArrayList(ARG_KEY_DATA, dataList);

		f.setArguments(args);
		return f;
	}

	/**
	 * Same as the string variant, but it stores a string resource id, which onViewCreated prefers
	 * whenever it is non-zero.
	 */
	public final static PollDetailFragment newInstance(int titleId, int type,
			ArrayList<JSONObject> array) {
		PollDetailFragment f = new PollDetailFragment();

		ArrayList<String> dataList = new ArrayList<String>();
		if (array != null) {
			for (JSONObject obj : array) {
				dataList.add(obj.toString());
			}
		}

		Bundle args = new Bundle();
		args.putInt(ARG_KEY_TITLE_ID, titleId);
		args.putInt(ARG_KEY_TYPE, type);
		args.putStringArrayList(ARG_KEY_DATA, dataList);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mDetailTitle = args.getString(ARG_KEY_TITLE);
		// The string factory never sets this key, so getInt returns 0 here, which onViewCreated
		// reads as having no resource title.
		mDetailTitleId = args.getInt(ARG_KEY_TITLE_ID);
		mType = args.getInt(ARG_KEY_TYPE);
		ArrayList<String> array = args.getStringArrayList(ARG_KEY_DATA);

		mArrayJoin = new ArrayList<JSONObject>();
		// Each string is parsed back and appended as it is, so positions stay aligned with the
		// argument list and with the adapter rows.
		if (array != null && !array.isEmpty()) {
			for (String str : array) {
				JSONObject json = Network.parseJSONObject(str);
				mArrayJoin.add(json);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listview, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		// The title comes from the resource id first, then the literal string, then an empty name;
		// the count is mArrayJoin.size(). For example, a title of "Yes" with 3 records fills the
		// format with ("Yes", 3).
		if (mDetailTitleId != 0)
			super.setCustomTitle(String.format(getString(R.string.toddler_event_poll_detail_title_format),
					getString(mDetailTitleId), mArrayJoin.size()));
		else if (mDetailTitle != null)
			super.setCustomTitle(String.format(getString(R.string.toddler_event_poll_detail_title_format),
					mDetailTitle, mArrayJoin.size()));
		else
			super.setCustomTitle(String.format(getString(R.string.toddler_event_poll_detail_title_format),
					new Object[] { "", mArrayJoin.size() }));

		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setAdapter(new DetailAdapter());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private final class ViewHolderJoin {
		public TextView title;
		public TextView join;
		public TextView detail;
	}

	private final class ViewHolder {
		public TextView title;
	}

	/**
	 * getItem returns null and getItemId returns 0, so getView looks rows up directly in
	 * mArrayJoin by position instead of going through adapter items.
	 */
	private class DetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mArrayJoin.size();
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
			JSONObject obj = mArrayJoin.get(position);
			int id = obj.optInt("user_id");
			// The display name is looked up from the record's user_id; optInt gives 0 when the key
			// is absent.
			String userName = BabyUtility.getToddlerUserString(getActivity(), id);
			
			// mType never changes after onCreate, so every row of one list uses the same layout,
			// and a recycled convertView always carries the holder type cast below.
			if (mType != SDType_Agree && mType != SDType_Join) {
				ViewHolder holder = null;

				if (convertView == null) {
					convertView = getActionBarBaseActivity().getLayoutInflater().inflate(
							R.layout.survey_detail_item_other, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				holder.title.setText(userName);
				return convertView;
			}

			ViewHolderJoin holder = null;

			if (convertView == null) {
				convertView = getActionBarBaseActivity().getLayoutInflater().inflate(
						R.layout.survey_detail_item_join, null);
				holder = new ViewHolderJoin();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.join = (TextView) convertView.findViewById(R.id.join);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else
				holder = (ViewHolderJoin) convertView.getTag();

			// Join and Agree both hide the join label and show voted_time as a medium date plus a
			// time in the device format. Without voted_time the detail text is cleared, so a
			// recycled row does not keep an earlier date.
			if (mType == SDType_Join) {
				GregorianCalendar date = null;
				if (obj != null && obj.has("voted_time")) {
					date = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj,
							"voted_time"));
				}

				holder.title.setText(userName);
				holder.join.setVisibility(View.GONE);
				if (date != null)
					holder.detail
							.setText(DateFormat.getMediumDateFormat(getActivity()).format(date.getTime()) + " "
									+ DateFormat.getTimeFormat(getActivity()).format(date.getTime()));
				else
					holder.detail.setText(null);
				return convertView;
			}
			JSONObject json = mArrayJoin.get(position);

			GregorianCalendar date = null;
			if (json != null && json.has("voted_time")) {
				date = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json,
						"voted_time"));
			}

			holder.title.setText(userName);
			holder.join.setVisibility(View.GONE);
			if (date != null)
				holder.detail.setText(DateFormat.getMediumDateFormat(getActivity()).format(date.getTime())
						+ " " + DateFormat.getTimeFormat(getActivity()).format(date.getTime()));
			else
				holder.detail.setText(null);
			return convertView;
		}

	}
}
