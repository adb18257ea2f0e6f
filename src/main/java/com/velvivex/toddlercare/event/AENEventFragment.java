/*
 * Extends the library AEN event fragment so its list view also shows the event options loaded for
 * this event. The view lifecycle drives everything: option listening is registered and a query is
 * started when the view is created, and both are torn down before the view is destroyed. An option
 * change resets the UI, and each list flush reapplies the current options through
 * UIAggregate.updateEvent.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class AENEventFragment extends com.velvivex.itofoolibrary.event.AENEventFragment {

    /**
     * Fires when the option set changes and rebuilds the screen through resetUI.
     */
    protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
        @Override
        public void onOptionChanged(ArrayList<CoreDataOption> options) {
            resetUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the aggregate made by the superclass, so the list view becomes
        // InnerMultiCheckedElseListView.
        mCurrentData = new UIAggregate();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetUI();

        // 加载事件选项
        mEventHasOptionsImpl.registerOptionEvent();
        mEventHasOptionsImpl.queryOptions();
        
        // 如果已有数据立即更新显示
        final ArrayList<CoreDataOption> opt = mEventHasOptionsImpl.getOptions();
        // Options may already be held from an earlier query, so they are shown at once instead of
        // waiting for a change callback.
        if (opt != null && !opt.isEmpty()) {
            ((UIAggregate) mCurrentData).updateEvent(opt);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the query progress and option listening before the superclass tears the view down,
        // matching the registration in onViewCreated.
        mEventHasOptionsImpl.dismissQueryProgress();
        mEventHasOptionsImpl.unregisterOptionEvent();
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        super.resetUI();
    }

    public class UIAggregate extends com.velvivex.itofoolibrary.event.AENEventFragment.UIAggregate {
        public UIAggregate() {
            super();
            // Overwrites the list view set by the parent constructor with the subclass below.
            unitListView = new InnerMultiCheckedElseListView();
        }

        public class InnerMultiCheckedElseListView extends com.velvivex.itofoolibrary.event.AENEventFragment.UIAggregate.InnerMultiCheckedElseListView {
            @Override
            public void flush() {
                // After the base flush rebuilds the list, the current options are applied again so
                // the rebuild does not drop them.
                super.flush();
                
                final ArrayList<CoreDataOption> opt = mEventHasOptionsImpl.getOptions();
                updateEvent(opt);
            }
        }

        public void updateEvent(ArrayList<CoreDataOption> opt) {
            unitListView.updateEvent(opt);
        }
    }
}
