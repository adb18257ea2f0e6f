/*
 * Shows a grid of the children in mJsonChildren that have an entry in mReceipts. From the grid the
 * user can send one child a single notification or phone that child's contact. onRefreshUI
 * rebuilds the list field from those two inherited collections, and the adapter draws its rows
 * from that list, so list positions are what row clicks resolve to. A click asks for confirmation,
 * then submits an edited copy of the child's event with one appended state; a long click reads the
 * child's phone numbers and either dials or offers a menu. The top-bar button passes every receipt
 * key, with the vehicle, to the absence screen.
 */
package com.velvivex.toddlercare.schoolbus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.WrapContentGridView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.SchoolBus;
import com.velvivex.toddlercare.home.LiaisonFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBSingleNotifyFragment extends SBBaseKeyEventFragment {

	WrapContentGridView mGridView;

	BabyAdapter mAdapter;

	/**
	 * Children shown in the grid, in the order of mJsonChildren and filtered to those with a
	 * receipt; it is cleared and refilled on every onRefreshUI call.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();

	public static SBSingleNotifyFragment newInstance(Bundle args) {
		SBSingleNotifyFragment fragment = new SBSingleNotifyFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.school_bus_single_notify_fragment, null);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.school_bus_map_single_notify);
		setImageButton(R.layout.btn_absence, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Gathers every key of mReceipts (the child ids that onRefreshUI looks up with
				// SchoolBus.getChildId), so the absence screen receives all children that have
				// receipts.
				ArrayList<Integer> keys = new ArrayList<Integer>();
				for (int i = 0; i < mReceipts.size(); i++) {
					keys.add(mReceipts.keyAt(i));
				}
				pushZFragment(SBAbsenceChildrenFragment.newInstance(getVehicle(), keys));
			}
		});

		mGridView = (WrapContentGridView) view.findViewById(R.id.gridView);
		mAdapter = new BabyAdapter();
		mGridView.setAdapter(mAdapter);

		// Receipts are requested only when none are held yet; otherwise the existing ones appear
		// once onRefreshUI fills the list.
		if (mReceipts.size() == 0) {
			queryReceiptList();
		}
	}

	@Override
	protected void onRefreshUI() {
		super.onRefreshUI();
		// Clearing first keeps children from an earlier refresh off the grid; with no receipts the
		// list stays empty and the grid shows nothing.
		list.clear();
		if (mReceipts.size() > 0) {
			for (int i = 0; i < mJsonChildren.length(); i++) {
				JSONObject jsonBaby = mJsonChildren.optJSONObject(i);
				int babyid = SchoolBus.getChildId(jsonBaby);
				BabyEvent.ReceiptInfo info = mReceipts.get(babyid);
				if (info != null) {
					list.add(jsonBaby);
				}
			}
		}

		// mGridView is null until onViewCreated has run, so a refresh before that only rebuilds
		// the list.
		if (mGridView != null) {
			if (mGridView.getAdapter() != null) {
				mAdapter.notifyDataSetChanged();
			} else {
				mGridView.setAdapter(mAdapter);
			}
		}

	}

	private class BabyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (list != null) {
				return list.size();
			}
			return 0;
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
			ViewHolder holder = null;
			// Listeners are attached once, when the row is inflated; they read the position from
			// the row's keyed tag, which is reset on every bind, so a recycled row reports its
			// current position.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.school_bus_baby_item, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickImage((Integer) view.getTag(R.id.image));
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onLongClickImage((Integer) view.getTag(R.id.image));
						return true;
					}
				});
				holder = new ViewHolder();
				holder.image = convertView.findViewById(R.id.image);
				holder.title = convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject jsonChild = list.get(position);
			BabyUtility.displayBabyLogoView(SchoolBus.getChildSex(jsonChild), SchoolBus.getChildLogo(jsonChild), holder.image);
			holder.title.setText(SchoolBus.getChildName(jsonChild));
			// Stored under the R.id.image key so it sits beside the ViewHolder kept in the plain
			// tag.
			convertView.setTag(R.id.image, position);
			return convertView;
		}

		public final class ViewHolder {
			WebImageView image;
			TextView title;
		}
	}

	private void onClickImage(int pos) {
		// The receipt is looked up again by child id, so a click does nothing if that child's
		// receipt is no longer in mReceipts.
		if (mReceipts.size() > 0) {
			JSONObject jsonChild = list.get(pos);
			if (jsonChild == null) {
				return;
			}
			final int childId = SchoolBus.getChildId(jsonChild);
			final BabyEvent.ReceiptInfo receipt = mReceipts.get(childId);
			if (receipt != null) {
				ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, String.format(getString(R.string.school_bus_single_notify_ask), SchoolBus.getChildName(jsonChild)),
						new ZDialogFragment.OnDialogButtonClickListener() {
							@Override
							public void doPositiveClick() {
								onSureSendSingleNotify(receipt);
							}
							@Override
							public void doNegativeClick() {
							}
						}).show(getFragmentManager(), "tag_ask_single_notify");
			}
		}
	}

	private void onSureSendSingleNotify(final BabyEvent.ReceiptInfo receipt) {
		if (receipt.info == null || receipt.info._event == null) {
			return;
		}
		// The new state is added to a clone, and receipt.info is pointed at this clone only when
		// the server answers with error 0.
		final EventInformation info = (EventInformation) receipt.info.clone();
		JSONArray states = info._event.optJSONArray("states");
		if (states == null) {
			states = new JSONArray();
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			// The appended entry holds index 1, the localized state text and the current time; an
			// existing states array is extended, otherwise a new one holds only this entry.
			jsonObject.put("index", 1);
			jsonObject.put("state", getString(R.string.event_vehicle_state_1));
			jsonObject.put("time", BabyEvent.createJSONObject(new GregorianCalendar()));
			states.put(jsonObject);
			info._event.put("states", states);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// The progress dialog is hidden in the result callback under the same tag.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "tag_edit_event_progress", false, 100);
		BabyEvent.sInstance.submitEditEvent(receipt.babyId, info, true, new Network.OnOpResult() {
			@Override
			public void onOpResult(long id, String action, JSONObject result, final int error) {
				// Hiding the dialog and showing the toast go through runOnResume rather than
				// running directly in the network callback.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "tag_edit_event_progress");
						int stringId;
						// Error 0 means success; the authentication code and 1076 each get their
						// own message, and any other code gets the generic error text.
						switch (error) {
							case 0:
								receipt.info = info;
								stringId = R.string.school_bus_single_notify_ask_success;
								Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
								break;
							case Network.RC_AUTHENTICATION:
								stringId = R.string.event_modify_1075;
								Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
								break;
							case 1076:
								stringId = R.string.event_modify_1076;
								Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
								break;
							default:
								stringId = R.string.school_bus_single_notify_ask_error;
								Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	private void onLongClickImage(int pos) {
		final JSONObject jsonChild = list.get(pos);
		if (jsonChild == null) {
			return;
		}
		// Numbers come from the child's "link" object: with none an alert is shown, a single
		// number is dialled at once, and several open a menu.
		final ArrayList<String> phoneArray = LiaisonFragment.parsePhoneNumberArray(jsonChild.optJSONObject("link"));
		if (phoneArray.isEmpty()) {
			ZDialogFragment.showAlert(this, String.format(getString(R.string.scholl_bus_single_notify_no_phone), SchoolBus.getChildName(jsonChild)), "tag_single_notify_no_phone_alert");
		} else if (phoneArray.size() == 1) {
			String phone = phoneArray.get(0);
			// A trailing parenthesised label is cut from the last "(" onward, so "12345(mum)"
			// becomes "12345"; a number without both markers is dialled as it is.
			if (phone.contains("(") && phone.endsWith(")")) {
				phone = phone.substring(0, phone.lastIndexOf("("));
			}
			WebAppUtility.telPhoneNumber(getActivity(), phone);
		} else {
			CharSequence items[] = new CharSequence[phoneArray.size()];
			for (int i = 0; i < phoneArray.size(); i++) {
				items[i] = phoneArray.get(i);
			}
			ZDialogFragment.MenuDialogFragment.newInstance(0, items, new ZDialogFragment.OnMenuClickListener() {
				@Override
				public void onClickItem(DialogInterface dialog, int id) {
					// The menu id is used as an index into phoneArray, because the items were
					// copied in the same order.
					dialog.dismiss();
					String phone = phoneArray.get(id);
					if (phone.contains("(") && phone.endsWith(")")) {
						phone = phone.substring(0, phone.lastIndexOf("("));
					}
					WebAppUtility.telPhoneNumber(getActivity(), phone);
				}
			}).show(getFragmentManager(), "tag_menu_choose_tel_number");
		}
	}

}
