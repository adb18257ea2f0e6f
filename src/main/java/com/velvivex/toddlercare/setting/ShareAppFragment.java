/*
 * Shows a two-tab screen where tapping the guardian or toddler tab recolors the tab labels,
 * toggles their underlines and swaps a new child fragment into the content area. The selected tab
 * index lives in a field that is written to the saved-state bundle and read back when the view is
 * recreated, so the same tab reopens. Both click handlers and the initial setup go through
 * showTab, the only place that changes the tab look and the child fragment.
 */
package com.velvivex.toddlercare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.setting.shareapp.ShareGuardianFragment;
import com.velvivex.toddlercare.setting.shareapp.ShareToddlerFragment;

public class ShareAppFragment extends ZFragment {
    /**
     * Guardian is 0, so it is the default: the int field starts at 0, and getInt returns 0 for a
     * missing key.
     */
    public static final int INDEX_FRAGMENT_GUARDIAN = 0x00;
    public static final int INDEX_FRAGMENT_TODDLER = 0x01;
    public static final String ARG_KEY_INDEX_FRAGMENT = "arg_key_index_fragment";

    FrameLayout fl_guardian;
    FrameLayout fl_toddler;
    TextView tv_guardian;
    TextView tv_toddler;
    View line_guardian;
    View line_toddler;

    int index_fragment;

    public ShareAppFragment() {
        // Required empty public constructor
    }

    public static ShareAppFragment newInstance() {
        return new ShareAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_shareapp_tabs, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackButton();
        setCustomTitle(R.string.setting_share_app);

        // Only a recreated fragment has a bundle here; a first launch keeps the guardian tab.
        if (savedInstanceState != null){
            index_fragment = savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT);
        }

        fl_guardian = view.findViewById(R.id.fl_guardian);
        fl_toddler = view.findViewById(R.id.fl_toddler);
        // Labels and underlines are looked up inside their own tab container rather than the whole
        // view.
        tv_guardian = fl_guardian.findViewById(R.id.tv_guardian);
        tv_toddler = fl_toddler.findViewById(R.id.tv_toddler);
        line_guardian = fl_guardian.findViewById(R.id.line_guardian);
        line_toddler = fl_toddler.findViewById(R.id.line_toddler);

        fl_guardian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index_fragment = INDEX_FRAGMENT_GUARDIAN;
                showTab(index_fragment);
            }
        });
        fl_toddler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index_fragment = INDEX_FRAGMENT_TODDLER;
                showTab(index_fragment);
            }
        });

        // Must run after the views are bound, because showTab writes to the label and line fields.
        showTab(index_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_KEY_INDEX_FRAGMENT, index_fragment);
    }

    private void setTabItemSelected(TextView tv, View line, boolean selected) {
        tv.setTextColor(ContextCompat.getColor(requireContext(), selected ? R.color.actionbar_bg : R.color.black));
        // INVISIBLE rather than GONE keeps the underline's space, so the tab layout does not shift
        // when the selection changes.
        line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    private void replaceContentLayout(CFragment fragment) {
        // The child manager ties the tab content to this fragment; commit is asynchronous, so the
        // swap lands later.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        transaction.commit();
    }

    private void showTab(int index) {
        CFragment fragment;
        // Each call builds a new child fragment, so tapping the current tab again still replaces
        // its content; any other index changes nothing.
        switch (index) {
            case INDEX_FRAGMENT_TODDLER:
                setTabItemSelected(tv_toddler, line_toddler, true);
                setTabItemSelected(tv_guardian, line_guardian, false);
                fragment = new ShareToddlerFragment();
                replaceContentLayout(fragment);
                break;

            case INDEX_FRAGMENT_GUARDIAN:
                setTabItemSelected(tv_guardian, line_guardian, true);
                setTabItemSelected(tv_toddler, line_toddler, false);
                fragment = new ShareGuardianFragment();
                replaceContentLayout(fragment);
                break;
        }
    }
}
