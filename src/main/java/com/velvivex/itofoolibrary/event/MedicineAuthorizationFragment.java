/*
 * Displays a guardian's medicine authorization read-only by parsing the event JSON into
 * mMedicineAuth on creation, and again whenever a UI aggregate parses new event information. Each
 * nested unit binds one widget in initWidget and fills it in flush from mEventInfo or
 * mMedicineAuth, so initWidget must run before flush. formatDateTime gives every unit the same
 * localized date-and-time text.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.MedicineAuth;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A medicine authorization (first version) a guardian sent: the time span, the medicines
 * ("explain"), the guardian's consent and signature. The teacher only reads and confirms it.
 */
public class MedicineAuthorizationFragment extends EventModelTemplate {
	/**
	 * Parsed form of the event, shared by all units; parse() replaces it, so units that flush
	 * afterwards see the latest event.
	 */
	protected MedicineAuth mMedicineAuth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing event is passed to the parser as null rather than dereferenced.
		mMedicineAuth = MedicineAuth.parseByJSONObject(mEventInfo == null ? null : mEventInfo._event);
	}

	/**
	 * Medium date, a space, then the time, both in the device's locale formats; a null time gives
	 * an empty string so callers can concatenate without checking.
	 */
	String formatDateTime(GregorianCalendar time) {
		if (time == null) {
			return "";
		}
		return DateFormat.getMediumDateFormat(getActivity()).format(time.getTime()) + " "
				+ DateFormat.getTimeFormat(getActivity()).format(time.getTime());
	}

	public abstract class UIBaseAggregate extends UIData {
		@Override
		public void parse(EventInformation eventInfo) {
			// Writes into the outer fragment's field, so every unit of this fragment reads the
			// newly parsed authorization.
			mMedicineAuth = MedicineAuth.parseByJSONObject(eventInfo == null ? null : eventInfo._event);
		}

		/** The guardian's consent: who agreed and when. */
		public class Unit_CheckTip {
			public TextView tip;

			public void initWidget(View root, int id) {
				tip = (TextView) root.findViewById(id);
			}

			public void flush() {
				// Fills the baby's name and the event's time into the string resource; with no
				// event the time part is empty.
				tip.setText(getString(R.string.bases_medicine_check_tip, getBabyNameNotNull(),
						formatDateTime(mEventInfo == null ? null : mEventInfo._time)));
			}
		}
	}

	public abstract class UIReadOnlyAggregate extends UIBaseAggregate {
		/** The medicines by name, with a header line and a footer holding the guardian's note. */
		public class Unit_MedicineList {
			public ListView listView;
			public TextView headerView;
			public TextView footerView;

			public void initWidget(View root, int id) {
				listView = (ListView) root.findViewById(id);
				// Header and footer reuse the list row layout so they look like items.
				headerView = (TextView) getLayoutInflater().inflate(R.layout.listitem_text_bases, listView, false);
				headerView.setText(R.string.bases_medicine_list_title);
				footerView = (TextView) getLayoutInflater().inflate(R.layout.listitem_text_bases, listView, false);
				// Null data and false make the header and footer unselectable, so taps on them are
				// ignored.
				listView.addHeaderView(headerView, null, false);
				listView.addFooterView(footerView, null, false);
			}

			/**
			 * Rebuilds the list from "explain" on every call; entries that are not objects are
			 * skipped, and a missing array leaves only the header and the footer.
			 */
			public void flush() {
				ArrayList<String> names = new ArrayList<String>();
				JSONObject event = mEventInfo == null ? null : mEventInfo._event;
				JSONArray explain = event == null ? null : event.optJSONArray("explain");
				if (explain != null) {
					for (int i = 0; i < explain.length(); i++) {
						JSONObject item = explain.optJSONObject(i);
						if (item != null) {
							names.add(MedicineV2.parse(item).name);
						}
					}
				}
				listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listitem_text_bases, names));
				footerView.setText(event == null ? "" : event.optString("note"));
			}

			/**
			 * initWidget adds a new header and footer each time, so this must run before the
			 * widgets are bound again to the same list, or the rows would stack.
			 */
			public void removeHeaderAndFooterBeforeResetUI() {
				if (listView != null) {
					listView.removeHeaderView(headerView);
					listView.removeFooterView(footerView);
				}
			}
		}

		/** From time1 to time2 (time2 only when the event has one). */
		public class Unit_StartEndTimeList {
			public TextView textView;

			public void initWidget(View root, int id) {
				textView = (TextView) root.findViewById(id);
			}

			public void flush() {
				// The start comes from the parsed model while time2 is read straight from the
				// event JSON; without a parsable time2 only the start is shown, with no " ~ ".
				String text = formatDateTime(mMedicineAuth.time1);
				GregorianCalendar time2 = (mEventInfo == null || mEventInfo._event == null) ? null
						: BabyEvent.parseDateTimeValue(mEventInfo._event.optJSONObject("time2"));
				if (time2 != null) {
					text += " ~ " + formatDateTime(time2);
				}
				textView.setText(text);
			}
		}
	}
}
