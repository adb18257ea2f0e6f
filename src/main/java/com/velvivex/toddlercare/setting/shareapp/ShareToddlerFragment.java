/*
 * Shows the toddler share-app screen. The CN region gets its own layout, matched without regard to
 * case. The part of the tip string that equals the notice string is then underlined.
 */
package com.velvivex.toddlercare.setting.shareapp;

import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

public class ShareToddlerFragment extends CFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
        	view = inflater.inflate(R.layout.share_app_toddler_cn, null);
        } else {
        	view = inflater.inflate(R.layout.share_app_toddler, null);
        }
		return view;
	}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	
	TextView tipView = (TextView) view.findViewById(R.id.tip);
	
	String tip = getString(R.string.share_app_toddler_tip);
	String notice = getString(R.string.share_app_toddler_tip_notice);
	// The search is case-sensitive and finds the first occurrence. For example, a tip "Tap here.
	// Read terms." with a notice "Read terms." gives idx 10 and end 21.
	int idx = tip.indexOf(notice);
	// On a miss (idx -1), no span is built, and the TextView keeps the text the layout set.
	if (idx != -1){
	   int end = idx + notice.length();
	   SpannableStringBuilder style = new SpannableStringBuilder();
	   style.append(tip);
	   UnderlineSpan underLine = new UnderlineSpan();
	   style.setSpan(underLine, idx, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	   tipView.setText(style);
	}	
}
}
