/*
 * Registration start screen with a segment control that switches between two sections. Index 0
 * shows the toddler tip and hides the unit section; any other index does the reverse. The apply
 * button in the unit section opens RegisterUnitAccountFragment.
 */
package com.velvivex.toddlercare.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.model.SegmentControlModel;
import com.velvivex.toddlercare.R;

public class RegisterFragment extends ZFragment {

    private TextView toddler_tip;
    private LinearLayout ll_unit;
    private Button apply_account;
    private SegmentControlModel mSegmentControlModel;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.register,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        super.setCustomTitle( R.string.register);
        super.setBackButton();

        toddler_tip = root.findViewById(R.id.toddler_tip);
        ll_unit = root.findViewById(R.id.ll_unit);
        apply_account = root.findViewById(R.id.apply_account);

        mSegmentControlModel = new SegmentControlModel();

        mSegmentControlModel.initWidget(root, R.id.segmentControl, new SegmentControlModel.ISegmentCheckedChanged() {
            @Override
            public void onCheckedChanged(int index) {
                // Only two states exist: index 0 for the tip, every other index for the unit
                // section.
                if (index == 0) {
                    toddler_tip.setVisibility(View.VISIBLE);
                    ll_unit.setVisibility(View.GONE);
                } else {
                    toddler_tip.setVisibility(View.GONE);
                    ll_unit.setVisibility(View.VISIBLE);
                }
            }
        });

        // Called after initWidget, so the change listener passed there is already attached.
        mSegmentControlModel.flush();

        apply_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap pushes a new RegisterUnitAccountFragment.
                pushZFragment(new RegisterUnitAccountFragment());
            }
        });

    }
}
