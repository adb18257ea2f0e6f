/*
 * Activity shell that applies its theme before super.onCreate, inflates the main layout and, on a
 * fresh launch, shows a baby-profile fragment built from the intent's "args" bundle.
 */
package com.velvivex.toddlercare;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.toddlercare.home.BabyProfileFragment;

public class BabyProfileActivity extends ActionBarBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.setTheme(R.style.RunningActivity);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);
        // Only a first launch builds the fragment. When saved state exists, the framework restores
        // the fragments it had saved with the activity.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            Bundle args = intent.getBundleExtra("args");
            showFragment(args);
        }
    }
    public void showFragment(Bundle args)
    {
        BabyProfileFragment fragment = BabyProfileFragment.newInstance(args);
        showZFragment(fragment, BabyProfileFragment.class.getName());
    }
}
