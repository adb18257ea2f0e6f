/*
 * Shows a list with one row per child, each row holding the child's name and a signature image
 * loaded from the server. newInstance puts an optional title resource id and the entry list into
 * the arguments. onViewCreated reads both back and backs a ListView with an adapter over that
 * list. Each row reads the signature path from the nested event, questionnaire and intention
 * objects and puts the network's SSL domain in front of it.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The guardians' signatures of a poll that asks for one: each answering child with the
 * signature of its answer ("event":{"questionnaire":{"intention":{"sign"}}}).
 */
public class SurveySignFragment extends ZFragment {
	private static final String ARG_KEY_TITLE_ID = "title_id";

	/**
	 * A title id of 0 means no custom title, and onViewCreated then skips setCustomTitle. The
	 * entries go into the arguments through SurveyDetailFragment.putList, and onViewCreated reads
	 * them back with getList.
	 */
	public static SurveySignFragment newInstance(int titleId, ArrayList<JSONObject> list) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_TITLE_ID, titleId);
		SurveyDetailFragment.putList(args, list);
		SurveySignFragment fragment = new SurveySignFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.survey_list_bases, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		// getInt returns 0 when the key is absent, which is the same as the no-title value.
		if (getArguments().getInt(ARG_KEY_TITLE_ID) != 0) {
			setCustomTitle(getArguments().getInt(ARG_KEY_TITLE_ID));
		}
		final ArrayList<JSONObject> entries = SurveyDetailFragment.getList(getArguments());
		((ListView) view.findViewById(R.id.listView)).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every part of a reused row, the image included, is set
				// again below; otherwise a previous child's data would stay on screen.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.listitem_survey_sign_bases, parent, false);
				}
				JSONObject entry = entries.get(position);
				((TextView) convertView.findViewById(R.id.title)).setText(Network.parseStringValue(entry, "babyname", ""));
				JSONObject intention = Network.parseJSONObjectValue(Network.parseJSONObjectValue(
						Network.parseJSONObjectValue(entry, "event"), "questionnaire"), "intention");
				String sign = Network.parseStringValue(intention, "sign", null);
				WebImageView image = (WebImageView) convertView.findViewById(R.id.signatureImage);
				// Clearing the drawable stops a recycled row from still showing another child's
				// signature when this child has none.
				if (TextUtils.isEmpty(sign)) {
					image.setImageDrawable(null);
				} else {
					// sign is appended to the SSL domain with no separator in between, so it must
					// be a path that can follow the domain string directly.
					image.setImageURL(Network.getInstance().getDomainSSL() + sign, 0, 0);
				}
				return convertView;
			}
		});
	}
}
