/*
 * Shows one day's health records in two tabs, guest and staff, picked with a segment control that
 * setActionBarSelection places in the action bar together with a back button and a barcode button
 * that is shown only on the guest tab. Each tab is its own list fragment held by the child
 * fragment manager under a fixed tag. The chosen tab index and a shared GregorianCalendar are the
 * state: both are saved and restored across recreation. Day arrows, a date-picker callback and
 * onEventModified change or reuse the calendar and go through updateCalendar, which updates the
 * header and refreshes only the list that is showing. A list that becomes visible gets the current
 * date from showTab.
 */
package com.velvivex.toddlercare.children;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.ui.children.GuestBarcodeFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ToddlerHealthTabFragment extends ZFragment {
    public static final String	TAG_FRAGMENT_GUEST = "mHealthGuestFragment";
    public static final String	TAG_FRAGMENT_STAFF = "mHealthStaffFragment";
    public static final String	ARG_KEY_CALENDAR = "calendar";
    public static final String	ARG_KEY_INDEX_FRAGMENT = "index_fragment";
    /**
     * These two indexes are the only values that updateCalendar and showTab act on; any other
     * value makes both return without doing anything.
     */
    public static final int	INDEX_FRAGMENT_GUEST = 0;
    public static final int	INDEX_FRAGMENT_STAFF = 1;

    private ToddlerHealthListFragment mHealthGuestFragment;
    private ToddlerHealthListFragment mHealthStaffFragment;
    private SegmentControl mSegControl;
    GregorianCalendar mCalendar;

    TextView	tv_last, tv_center, tv_next;

    /**
     * The staff tab is shown first unless a saved index says otherwise.
     */
    private int index_fragment = INDEX_FRAGMENT_STAFF;
    private int mCheckedId = -1;


    public ToddlerHealthTabFragment() {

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
        if(savedInstanceState!=null){
            // The index is read back before setActionBarSelection runs, so both the segment check
            // and the first showTab follow the restored tab.
            index_fragment = savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT);
            mCalendar = (GregorianCalendar)savedInstanceState.getSerializable(ARG_KEY_CALENDAR);
        }
        if(mCalendar==null){
            this.mCalendar = new GregorianCalendar();
        }
        // Both lists are reused by tag if the child fragment manager restored them; a missing one
        // is created with true for the guest list and false for the staff list.
        mHealthGuestFragment = (ToddlerHealthListFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_GUEST);
        if(mHealthGuestFragment==null) {
            mHealthGuestFragment = ToddlerHealthListFragment.newInstance(this.mCalendar, true);
        }
        mHealthStaffFragment = (ToddlerHealthListFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_STAFF);
        if(mHealthStaffFragment==null) {
            mHealthStaffFragment = ToddlerHealthListFragment.newInstance(this.mCalendar, false);
        }

        // This also shows the first tab, so both list fragments must already exist at this point.
        setActionBarSelection();
        super.setBackButton();

        tv_last = (TextView)view.findViewById(R.id.tv_last);
        tv_center = (TextView)view.findViewById(R.id.tv_center);
        tv_next = (TextView)view.findViewById(R.id.tv_next);
        // Calendar.MONTH counts from 0, so +1 is needed: a calendar in December holds 11 and the
        // label gets 12.
        tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, mCalendar.get(Calendar.DAY_OF_MONTH)));
        tv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add() handles month and year changes, e.g. January 1 becomes December 31 of the
                // previous year.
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
        // The next arrow is hidden on the current day.
        tv_next.setVisibility(CalendarUtility.isToday(mCalendar)?View.INVISIBLE:View.VISIBLE);
    }

    private void updateCalendar(GregorianCalendar calendar){
        tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, mCalendar.get(Calendar.DAY_OF_MONTH)));
        tv_next.setVisibility(CalendarUtility.isToday(mCalendar)?View.INVISIBLE:View.VISIBLE);
        // Only the list for the current tab gets the new date; the other list gets it from showTab
        // when its tab is picked again.
        switch (index_fragment){
            case INDEX_FRAGMENT_GUEST:
                mHealthGuestFragment.setCalendar(calendar);
                break;
            case INDEX_FRAGMENT_STAFF:
                mHealthStaffFragment.setCalendar(calendar);
                break;
            default:
                return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARG_KEY_INDEX_FRAGMENT, this.index_fragment);
        // Saving the index and the date together lets a recreated screen reopen on the same tab
        // and day.
        outState.putSerializable(ARG_KEY_CALENDAR, this.mCalendar);
    }

    @Override
    public void onDestroyView() {
        // Runs before super, while the activity is still reachable, to reset the action bar view
        // that setActionBarSelection replaced.
        restoreTitleCustomView();
        super.onDestroyView();
    }

    /**
     * Each branch swaps the content area to one list, adds the swap to the back stack and then
     * passes mCalendar along with the same guest flag that list was created with.
     */
    private void showTab(int index){
        switch (index){
            case INDEX_FRAGMENT_GUEST:{
                FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
                beginTransaction.replace(R.id.content_layout, mHealthGuestFragment,TAG_FRAGMENT_GUEST);
                beginTransaction.addToBackStack(mHealthGuestFragment.getClass().getName());
                beginTransaction.commit();
                // Run now, so the staff list's onDestroyView hides the handle before setCalendar shows it.
                getChildFragmentManager().executePendingTransactions();
                mHealthGuestFragment.setCalendar(mCalendar,true);
                break;
            }
            case INDEX_FRAGMENT_STAFF:{
                FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
                beginTransaction.replace(R.id.content_layout, mHealthStaffFragment,TAG_FRAGMENT_STAFF);
                beginTransaction.addToBackStack(mHealthStaffFragment.getClass().getName());
                beginTransaction.commit();
                // Unlike the guest branch, pending transactions are not run first here, so this
                // call can reach the staff list before it is attached.
                mHealthStaffFragment.setCalendar(mCalendar,false);
                break;
            }
            default:
                return;
        }
    }

    /**
     * type and evInfo are not read; any change to an event only reloads the visible list for the
     * current date.
     */
    public void onEventModified(final int type, ToddlerEvInfo evInfo)
    {
        if(this.mCalendar!=null) {
            updateCalendar(this.mCalendar);
        }
    }

    private void setActionBarSelection() {
        // setCustomView inflates a new layout each time, so every view found below is a fresh
        // instance that belongs to this fragment.
        getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
        View actionbar = getActionBarBaseActivity().getActionBar().getCustomView();
        // Back Button
        FrameLayout leftContainer = (FrameLayout) actionbar.findViewById(R.id.leftContainer);
        LayoutInflater    inflater = LayoutInflater.from(getContext());
        ImageButton mBtnBack = (ImageButton) inflater.inflate(R.layout.btn_back, null, false);

        if (mBtnBack != null){
            // Clearing the container first keeps it from gathering a back button each time this
            // method runs.
            leftContainer.removeAllViews();
            leftContainer.addView(mBtnBack);
            mBtnBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popSelfFragment();
                }
            });
        }

        FrameLayout rightContainer = (FrameLayout) actionbar.findViewById(R.id.rightContainer);
        ImageButton mBtnCalendar = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.btn_calendar, null, false);

        if(mBtnCalendar!=null){
            rightContainer.removeAllViews();
            rightContainer.addView(mBtnCalendar);
            mBtnCalendar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickCalendar();
                }
            });
            // The calendar button starts GONE, and the removeAllViews call below takes it out of
            // rightContainer again, so the container ends up holding only the barcode button.
            mBtnCalendar.setVisibility(View.GONE);
        }
        final ImageButton mBtnBarcode = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.btn_add, null, false);

        if(mBtnBarcode!=null){
            rightContainer.removeAllViews();
            // mutate() keeps the white tint from changing other users of the same barcode
            // resource.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_barcode_guest).mutate();
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), ContextCompat.getColor(getActivity(), R.color.white));
            mBtnBarcode.setImageDrawable(drawable);
            rightContainer.addView(mBtnBarcode);
            mBtnBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushZFragment(GuestBarcodeFragment.newInstance());
                }
            });
            // The button's first state follows the tab; after that the change listener shows and
            // hides it.
            mBtnBarcode.setVisibility(index_fragment==INDEX_FRAGMENT_GUEST?View.VISIBLE:View.GONE);
        }

        mSegControl = (SegmentControl) actionbar.findViewById(R.id.segmentControl);

        RadioButton seg_selection_all = (RadioButton) actionbar.findViewById(R.id.seg_selection_all);
        RadioButton seg_selection_deselect = (RadioButton) actionbar.findViewById(R.id.seg_selection_deselect);

        seg_selection_all.setText(R.string.toddler_event_health_guest);
        seg_selection_deselect.setText(R.string.toddler_event_health_staff);

        // The segment is checked before the listener is attached, so this check fires no callback
        // and showTab is called by hand just after, once.
        mSegControl.clearCheck();
        if(index_fragment==INDEX_FRAGMENT_STAFF){
            mSegControl.check(R.id.seg_selection_deselect);
        }else{
            mSegControl.check(R.id.seg_selection_all);
        }
        showTab(index_fragment);

        // Picking a segment updates index_fragment before showTab, so later day changes and
        // onSaveInstanceState use the new tab.
        final RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                mCheckedId = checkedId;
                switch (mCheckedId) {
                    case R.id.seg_selection_all:
                        index_fragment = INDEX_FRAGMENT_GUEST;
                        showTab(index_fragment);
                        // The barcode button is shown only while the guest tab is selected.
                        mBtnBarcode.setVisibility(View.VISIBLE);
                        break;
                    case R.id.seg_selection_deselect:
                        index_fragment = INDEX_FRAGMENT_STAFF;
                        showTab(index_fragment);
                        mBtnBarcode.setVisibility(View.GONE);
                        break;
                    default:
                        return;
                }
            }
        };
        mSegControl.setOnCheckedChangeListener(listener);
    }

    private void onClickCalendar() {
        // The picked date is written into mCalendar in place, keeping its time of day.
        ZDialogFragment.ZDatePickerFragment.newInstance(new GregorianCalendar(), null, new GregorianCalendar(), new ZDialogFragment.OnDatePickerFinishListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                // month goes straight into Calendar.MONTH, so the picker must report it counting
                // from 0 (January is 0).
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateCalendar(mCalendar);
            }

            @Override
            public void onCancel() {

            }
        }).show(getFragmentManager(), "datePicker");
    }

}
