/*
 * A settings page with two menu rows. The batch event row pushes BatchEventMenuFragment and the
 * person event row pushes UserInterfaceFragment onto the fragment stack of the hosting action-bar
 * activity.
 */
package com.velvivex.toddlercare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.toddlercare.R;

public class MainMenuSettingFragment extends ZFragment
{
    /**
     * The arguments bundle is empty; it is attached so getArguments returns non-null.
     */
    public static MainMenuSettingFragment newInstance()
    {
        MainMenuSettingFragment fragment = new MainMenuSettingFragment();

        Bundle bundle = new Bundle();
		fragment.setArguments(bundle);

        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_menu_setting, null);
        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.setting_interface);

        LinearLayout batchMenu = (LinearLayout) view.findViewById(R.id.batch_event_menu);
        LinearLayout personMenu = (LinearLayout) view.findViewById(R.id.person_event_menu);

        batchMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no action-bar activity available, for example after detaching, the click is
                // ignored and nothing is pushed.
                if (getActionBarBaseActivity() == null)
                {
                    return;
                }
                pushZFragment(BatchEventMenuFragment.newInstance());
            }
        });

        personMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActionBarBaseActivity() == null)
                {
                    return;
                }
                pushZFragment(UserInterfaceFragment.newInstance());
            }
        });
    }
}
