/*
 * Shows a charge event read-only: setEventEditable forces it non-editable, onViewCreated looks up
 * the views and resetUI fills them. resetUI inflates one row per item with its name and money,
 * then sets the total from getChargesSumByEvent and the detail text. The static helpers need no
 * instance.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A charge (fees) the unit sent: its items {"charges":[{"name", "money"}]}, their total and the
 * detail text. It is shown, not edited here.
 */
public class ChargeFragment extends EventBaseFragment {
	protected TextView tv_total_amount;
	protected TextView baby_count;
	protected TextView tv_baby_count;
	protected TextView charge_total;
	protected TextView tv_charge_total;
	protected LinearLayout ll_charges;
	protected TextView tv_detail;

	/** Two decimals, e.g. 1234.5 gives "1234.50". */
	public static String formatMoneyString(double money) {
		// Locale.US keeps a dot as the decimal mark whatever the device locale, so it never shows
		// "1234,50".
		return String.format(Locale.US, "%.2f", money);
	}

	/** The sum of the items' money; no event or no items give 0. */
	public static double getChargesSumByEvent(JSONObject event) {
		double sum = 0.0;
		JSONArray charges = Network.parseJSONArrayValue(event, "charges");
		if (charges != null) {
			for (int i = 0; i < charges.length(); i++) {
				JSONObject charge = charges.optJSONObject(i);
				if (charge != null) {
					// Entries that are not objects are skipped, and missing or non-numeric money
					// counts as 0; items of 10 and 2.5 sum to 12.5.
					sum += charge.optDouble("money", 0.0);
				}
			}
		}
		return sum;
	}

	@Override
	protected void setEventEditable() {
		// Forced off, whatever the template would otherwise decide.
		mEventEditable = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_charge_bases, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tv_total_amount = (TextView) view.findViewById(R.id.tv_total_amount);
		baby_count = (TextView) view.findViewById(R.id.baby_count);
		tv_baby_count = (TextView) view.findViewById(R.id.tv_baby_count);
		charge_total = (TextView) view.findViewById(R.id.charge_total);
		tv_charge_total = (TextView) view.findViewById(R.id.tv_charge_total);
		ll_charges = (LinearLayout) view.findViewById(R.id.ll_charges);
		tv_detail = (TextView) view.findViewById(R.id.tv_detail);
		// Called last, so every view field is set before it reads them.
		resetUI();
	}

	protected void resetUI() {
		JSONObject event = (mEventInfo != null) ? mEventInfo._event : null;
		// Cleared first, so a repeated call does not duplicate rows.
		ll_charges.removeAllViews();
		JSONArray charges = Network.parseJSONArrayValue(event, "charges");
		if (charges != null) {
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < charges.length(); i++) {
				JSONObject charge = charges.optJSONObject(i);
				if (charge == null) {
					continue;
				}
				// The parent supplies layout params but attach is false, because addView below
				// adds the row.
				View row = inflater.inflate(R.layout.listitem_charge_bases, ll_charges, false);
				((TextView) row.findViewById(R.id.title)).setText(charge.optString("name"));
				((TextView) row.findViewById(R.id.detail)).setText(formatMoneyString(charge.optDouble("money", 0.0)));
				ll_charges.addView(row);
			}
		}
		// The total sums the raw amounts and is rounded once, not row by row.
		tv_total_amount.setText(formatMoneyString(getChargesSumByEvent(event)));
		tv_detail.setText(Network.parseStringValue(event, "detail", ""));
	}
}
