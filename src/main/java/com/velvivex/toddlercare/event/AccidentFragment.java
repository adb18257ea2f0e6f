/*
 * Extends the library accident fragment only to run resetUI once the view exists.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

public class AccidentFragment extends com.velvivex.itofoolibrary.event.AccidentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetUI();
    }
}
