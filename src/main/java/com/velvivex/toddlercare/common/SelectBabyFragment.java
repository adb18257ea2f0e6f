package com.velvivex.toddlercare.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import java.util.ArrayList;

/**
 * Lists the unit's children; a tap hands the child to onClickBaby, which tells the listener given
 * to newInstance. Subclasses that pick a child for their own work override onClickBaby.
 */
public class SelectBabyFragment extends ZFragment {
    /** Hears which child was tapped. */
    public interface OnClickBabyListener {
        void onClickBaby(BabyInformation baby);
    }

    private OnClickBabyListener mListener;
    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    public static SelectBabyFragment newInstance(OnClickBabyListener listener) {
        SelectBabyFragment fragment = new SelectBabyFragment();
        fragment.setArguments(new Bundle());
        fragment.mListener = listener;
        // A listener fragment (one of the activity's, so a home tab passes its OnlineFragment) is
        // the target, which a recreated picker finds again.
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.select_baby_title);

        mItems.clear();
        ArrayList<BabyInformation> babies = BabyData.getInstance().getAllBabies();
        if (babies != null) {
            for (BabyInformation baby : babies) {
                mItems.add(new BabyItem(baby));
            }
        }
        new ZListView((ListView) view.findViewById(R.id.list), mItems, 1);
    }

    /** The listener given to newInstance hears of the child, if there is one. */
    protected void onClickBaby(BabyInformation baby) {
        if (mListener == null && getTargetFragment() instanceof OnClickBabyListener) {
            mListener = (OnClickBabyListener) getTargetFragment();
        }
        if (mListener != null) {
            mListener.onClickBaby(baby);
        }
    }

    class BabyItem extends ZListView.ZListWebImageDetailItem {
        private final BabyInformation mBaby;

        BabyItem(BabyInformation baby) {
            super(baby._name, baby._departmentName, null, 0);
            mBaby = baby;
        }

        @Override
        public int getItemViewType() {
            return 0;
        }

        @Override
        public void refillView(View convertView) {
            super.refillView(convertView);
            BabyUtility.displayBabyImageView(mBaby, ((ViewHolder) convertView.getTag()).photo);
        }

        @Override
        public void onClick() {
            onClickBaby(mBaby);
        }
    }
}
