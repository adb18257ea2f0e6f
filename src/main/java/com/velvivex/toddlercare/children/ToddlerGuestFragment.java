/*
 * Shows one day's guest health records inside a child list fragment, with arrows to move to the
 * previous or next day and a tinted barcode button in the right-hand toolbar area. A single
 * GregorianCalendar is the shared state: the arrow handlers change it in place, then
 * updateCalendar refreshes the date label and the next-arrow visibility and passes the same object
 * to the list. The date is saved in onSaveInstanceState and read back in onViewCreated, and the
 * list fragment is looked up by tag so a restored instance is reused instead of being added twice.
 */
package com.velvivex.toddlercare.children;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.ui.children.GuestBarcodeFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ToddlerGuestFragment extends ZFragment {
    /**
     * Used both when the list is placed in showTab and when it is looked up again in
     * onViewCreated, so the two must stay equal.
     */
    public static final String	TAG_FRAGMENT_GUEST = "mHealthGuestFragment";
    public static final String	ARG_KEY_CALENDAR = "calendar";

    private ToddlerHealthListFragment mHealthGuestFragment;
    /**
     * One calendar object that the arrow handlers change in place and that is handed to the list
     * fragment.
     */
    GregorianCalendar mCalendar;

    TextView	tv_last, tv_center, tv_next;



    public ToddlerGuestFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toddler_health_tab, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.toddler_event_health_guest_record);

        super.setRightLLView(R.layout.btn_right_llview);

        LayoutInflater    inflater = LayoutInflater.from(getContext());
        ImageButton mBtnBarcode = (ImageButton) inflater.inflate(R.layout.btn_add, null, false);
        // mutate() gives this drawable its own state, so the white tint does not change other
        // places that use the same barcode resource.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_barcode_guest).mutate();
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), ContextCompat.getColor(getActivity(), R.color.white));
        mBtnBarcode.setImageDrawable(drawable);
        super.getRightLLView().addView(mBtnBarcode);
        mBtnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushZFragment(GuestBarcodeFragment.newInstance());
            }
        });


        // After recreation the saved date wins, so the user stays on the day they had chosen.
        if(savedInstanceState!=null){
            mCalendar = (GregorianCalendar)savedInstanceState.getSerializable(ARG_KEY_CALENDAR);
        }
        // With no saved date the screen opens on the current date and time.
        if(mCalendar==null){
            this.mCalendar = new GregorianCalendar();
        }

        // The child fragment manager restores its fragments itself, so an existing list is reused
        // and only a missing one is created, with true as the guest flag.
        mHealthGuestFragment = (ToddlerHealthListFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_GUEST);
        if(mHealthGuestFragment==null) {
            mHealthGuestFragment = ToddlerHealthListFragment.newInstance(this.mCalendar, true);
        }

        tv_last = (TextView)view.findViewById(R.id.tv_last);
        tv_center = (TextView)view.findViewById(R.id.tv_center);
        tv_next = (TextView)view.findViewById(R.id.tv_next);
        // Calendar.MONTH counts from 0, so +1 is needed: a calendar in March holds 2 and the label
        // gets 3.
        tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, mCalendar.get(Calendar.DAY_OF_MONTH)));
        tv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add() handles month and year changes, e.g. March 1 becomes February 28 or 29,
                // and January 1 becomes December 31 of the previous year.
                mCalendar.add(Calendar.DATE, -1);
                updateCalendar(mCalendar);
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendar.add(Calendar.DATE, 1);
                updateCalendar(mCalendar);
            }
        });
        // The next arrow is hidden on the current day, so it cannot be used to step into days that
        // have not come yet.
        tv_next.setVisibility(CalendarUtility.isToday(mCalendar)?View.INVISIBLE:View.VISIBLE);

        showTab();
    }

    /**
     * Reads the label values from mCalendar and passes the parameter only to the list; every
     * caller passes mCalendar, so both are the same object.
     */
    private void updateCalendar(GregorianCalendar calendar){
        tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, mCalendar.get(Calendar.DAY_OF_MONTH)));
        tv_next.setVisibility(CalendarUtility.isToday(mCalendar)?View.INVISIBLE:View.VISIBLE);
        mHealthGuestFragment.setCalendar(calendar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // GregorianCalendar is Serializable, which is what lets it go into the Bundle and be cast
        // back in onViewCreated.
        outState.putSerializable(ARG_KEY_CALENDAR, this.mCalendar);
    }

    private void showTab(){
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        // replace() removes whatever list is in content_layout, and the tag makes this instance
        // findable after recreation.
        beginTransaction.replace(R.id.content_layout, mHealthGuestFragment,TAG_FRAGMENT_GUEST);
        beginTransaction.addToBackStack(mHealthGuestFragment.getClass().getName());
        beginTransaction.commit();
        // commit() only schedules the transaction, so this call reaches the list before it has
        // actually been attached.
        mHealthGuestFragment.setCalendar(mCalendar,true);
    }

}
