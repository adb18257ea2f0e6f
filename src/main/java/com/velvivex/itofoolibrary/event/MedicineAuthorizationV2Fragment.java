/*
 * Base for the V2 medicine authorization screens. On creation, and whenever updateEventInformation
 * delivers a changed event, it re-derives the parsed authorization, the authorization's time zone
 * and the event time in that zone. Read-only units bind widgets in initWidget and fill them in
 * flush from those fields; tapping a medicine opens a dialog listing its doses. Subclasses supply
 * the teacher's stored signature URL.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A medicine authorization (V2) a guardian sent: the reason and days, the medicines with their
 * doses ("explain"), the guardian's consent and signature, the child's reaction, and a cancel. The
 * teacher confirms it, signs it, and records each dose.
 */
public abstract class MedicineAuthorizationV2Fragment extends MedicineAuthorizationFragment {
	protected MedicineAuthV2 mMedicineAuthV2;
	/** The time zone the authorization was made in ("timezone" of the event; else this device's). */
	protected TimeZone mTimeZone;
	/** The event's time, in mTimeZone. */
	protected GregorianCalendar mEventTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already set mMedicineAuth; this adds the V2 model, the zone and the
		// zoned event time.
		updateFromEventInformation();
	}

	/**
	 * The order matters: mTimeZone must be set before mEventTime is built in it.
	 */
	private void updateFromEventInformation() {
		JSONObject event = mEventInfo == null ? null : mEventInfo._event;
		mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(event);
		String zone = Network.parseStringValue(event, "timezone", null);
		// An absent or empty "timezone" falls back to the device zone; an ID that
		// TimeZone.getTimeZone cannot understand yields GMT.
		mTimeZone = TextUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
		mEventTime = new GregorianCalendar(mTimeZone);
		if (mEventInfo != null && mEventInfo._time != null) {
			// Only the instant is copied, so the calendar fields read in mTimeZone: an event at
			// 08:00 UTC reads 16:00 in a UTC+8 zone, whatever the device's zone.
			mEventTime.setTimeInMillis(mEventInfo._time.getTimeInMillis());
		}
	}

	/** The authorization was made in the time zone this device is in. */
	public boolean isSameTimezone() {
		// hasSameRules compares offsets and daylight-saving rules, not IDs, so two names for
		// identical rules count as the same zone.
		return mTimeZone.hasSameRules(TimeZone.getDefault());
	}

	/** The event changed elsewhere (a dose recorded in the medicine editor): show it. */
	public void updateEventInformation(EventInformation info) {
		// mEventInfo is replaced before re-deriving so the parsed fields match it; resetUI is
		// skipped while the fragment has no view.
		mEventInfo = info;
		updateFromEventInformation();
		if (getView() != null) {
			resetUI();
		}
	}

	/** The signature the teacher keeps on the server, used to sign without drawing; null if none. */
	protected abstract String getCurrentUserSignatureURL();

	public abstract class UIReadOnlyAggregate extends UIBaseAggregate {
		@Override
		public void parse(EventInformation eventInfo) {
			// Overrides the base parse without calling it, so only mMedicineAuthV2 is refreshed
			// here; mMedicineAuth, mTimeZone and mEventTime keep their values.
			mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(eventInfo == null ? null : eventInfo._event);
		}

		/** The reason ("reason") and the event's day. */
		public class Unit_SelectReasonDateList {
			public TextView textView;

			public void initWidget(View root, int id) {
				textView = (TextView) root.findViewById(id);
			}

			public void flush() {
				String reason = Network.parseStringValue(mEventInfo == null ? null : mEventInfo._event, "reason", "");
				// A missing "reason" fills the resource's first slot with an empty string.
				textView.setText(getString(R.string.bases_medicine_reason_date, reason, formatDateTime(mEventTime)));
			}
		}

		/** The medicines by name, with a header line; a tap shows the medicine's doses. */
		public class Unit_MedicineList implements AdapterView.OnItemClickListener {
			public ListView listView;
			public TextView headerView;

			public void initWidget(View root, int id) {
				listView = (ListView) root.findViewById(id);
				headerView = (TextView) getLayoutInflater().inflate(R.layout.listitem_text_bases, listView, false);
				headerView.setText(R.string.bases_medicine_list_title);
				listView.addHeaderView(headerView, null, false);
				listView.setOnItemClickListener(this);
			}

			public void flush() {
				ArrayList<String> names = new ArrayList<String>();
				// Names come from the parsed model, not the raw JSON as in the first-version list.
				for (MedicineV2 medicine : mMedicineAuthV2.explain) {
					names.add(medicine.name);
				}
				listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listitem_text_bases, names));
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header row, so position 1 is explain index 0; taps on the
				// header and out-of-range positions return early.
				int index = position - listView.getHeaderViewsCount();
				if (index < 0 || index >= mMedicineAuthV2.explain.size()) {
					return;
				}
				MedicineV2 medicine = mMedicineAuthV2.explain.get(index);
				StringBuilder doses = new StringBuilder();
				// One line per dose: its formatted time, then two spaces and the signer's name
				// when it has been signed. A medicine with no doses shows an empty message.
				for (MedicineV2.Instruction instruction : medicine.instruction) {
					if (doses.length() > 0) {
						doses.append('\n');
					}
					doses.append(formatDateTime(instruction.time));
					if (instruction.signer != null) {
						doses.append("  ").append(instruction.signer.name);
					}
				}
				com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertFragment.newInstance(medicine.name, doses.toString())
						.show(getFragmentManager(), "medicine_doses");
			}

			/**
			 * This list has only a header to remove.
			 */
			public void removeHeaderAndFooterBeforeResetUI() {
				if (listView != null) {
					listView.removeHeaderView(headerView);
				}
			}
		}

		/** The guardian's signature ("sign" of the event). */
		public class ReadOnlySignatureView {
			/**
			 * Bound to the "sign" key and parsed again on every flush, so a replaced event shows
			 * its own signature.
			 */
			final SinglePhotoModel signatureModel = new SinglePhotoModel("sign");
			public WebImageView signatureImage;

			public void initWidget(View root) {
				signatureImage = (WebImageView) root.findViewById(R.id.signatureImage);
			}

			public void flush() {
				signatureModel.parse(mEventInfo == null ? null : mEventInfo._event);
				showSignature(signatureModel, signatureImage);
			}
		}

		/** Who cancelled the authorization, and why; hidden while it stands. */
		public class Unit_Canceled {
			public TextView canceledTip;

			public void initWidget(View root) {
				canceledTip = (TextView) root.findViewById(R.id.canceledTip);
			}

			public void flush() {
				// canceled stays null while the authorization stands. When cancelled, the name and
				// time come from the model and the reason comes straight from the event's
				// "canceled" object, empty when absent.
				if (mMedicineAuthV2.canceled == null) {
					canceledTip.setVisibility(View.GONE);
					return;
				}
				JSONObject canceled = mEventInfo._event.optJSONObject("canceled");
				canceledTip.setText(getString(R.string.bases_medicine_canceled, mMedicineAuthV2.canceled.name,
						formatDateTime(mMedicineAuthV2.canceled.time), canceled == null ? "" : canceled.optString("reason")));
				canceledTip.setVisibility(View.VISIBLE);
			}
		}

		/** What the guardian asks to watch for after the medicine ("reaction"); hidden when empty. */
		public class Unit_Reaction {
			public TextView reactionText;

			public void initWidget(View root) {
				reactionText = (TextView) root.findViewById(R.id.reactionText);
			}

			public void flush() {
				// A null default means a missing key both clears the text and hides the view.
				String reaction = Network.parseStringValue(mEventInfo == null ? null : mEventInfo._event, "reaction", null);
				reactionText.setText(reaction);
				reactionText.setVisibility(TextUtils.isEmpty(reaction) ? View.GONE : View.VISIBLE);
			}
		}
	}
}
