/*
 * Extends the library's baby profile screen for this app. It hides the export button and shows the
 * enrollment and liaison buttons only when the current user's keeper permission allows them. The
 * development button is hidden for the CN region, and trial accounts get an apply-tips dialog
 * instead of the liaison or development screens. Once the view exists, it registers a delegate
 * with BabyData, draws the profile, and then asks for a fresh baby query and a growth history
 * update. The delegate's callback swaps in the re-read baby record and redraws.
 */
package com.velvivex.toddlercare.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.ui.children.DevelopmentProcessFragment;

public class BabyProfileFragment extends com.velvivex.itofoolibrary.home.BabyProfileFragment {
	
    private BabyListChangeDelegate mBabyListChangeDelegate;
	
	private boolean mUpdateOnce;

    public static BabyProfileFragment newInstance(int babyid) {
        Bundle args = new Bundle();
        args.putInt("baby_id", babyid);
        BabyProfileFragment fragment = new BabyProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * The bundle is used as given, so it should carry "baby_id" as createArguments writes it.
     */
    public static BabyProfileFragment newInstance(Bundle args) {
        BabyProfileFragment fragment = new BabyProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public static Bundle createArguments(int babyid) {
        Bundle args = new Bundle();
        args.putInt("baby_id", babyid);
        return args;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mBabyListChangeDelegate = new BabyListChangeDelegate();
		mUpdateOnce = false;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A user with no permission entry in KeeperList counts as allowed; otherwise the basic-info
	 * flag decides.
	 */
	public boolean isBabyBasicInfoEnable() {
        KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        if (permission == null || permission.isBabyBasicInfoEnable()) {
        	return true;
        }
        return false;
	}
	
	/**
	 * Both the contact-guardian and contact-info flags must be set, and a missing permission entry
	 * again counts as allowed.
	 */
	public boolean isContactGuardianEnable() {
        KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        if (permission == null || (permission.isContactGuardianEnable() && permission.isContactInfoEnable())) {
        	return true;
        }
        return false;
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		((Button)view.findViewById(R.id.export)).setVisibility(View.GONE);

		// Permissions are read once while the view is built, so later permission changes don't
		// update these buttons.
		Button button = (Button)view.findViewById(R.id.enrollment);
		button.setVisibility(isBabyBasicInfoEnable() ? View.VISIBLE : View.GONE);
		
		button = (Button)view.findViewById(R.id.liaison);
		button.setVisibility(isContactGuardianEnable() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A getTrial() value of 1 shows the apply-tips dialog; any other value opens the
				// liaison screen for this profile's baby.
				if (Network.getInstance().getTrial() == 1) {
					CommunityTrailUtils.showApplyTipsDialog(getActivity());
				} else {
					pushZFragment(LiaisonFragment.newInstance(mBabyInfo._babyid));
				}
			}
		});
        
        button = (Button)view.findViewById(R.id.development);
        // The country is compared with Network.DOMAIN_REGION_CN ignoring case, and a match hides
        // the button.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                } else {
                	pushZFragment(DevelopmentProcessFragment.newInstance(mBabyInfo._babyid));
                }
            }
        });
    	
		// One shared listener serves the image, name, sex and birthday views.
		EditInfoListener listener = new EditInfoListener();
		mImageView.setOnClickListener(listener);
		mNameView.setOnClickListener(listener);
		mSexView.setOnClickListener(listener);
		mBirthdayView.setOnClickListener(listener);
		
		// The delegate is registered before the query so that its onQueryBaby result is caught.
		// refresh first draws whatever mBabyInfo already holds.
		BabyData.getInstance().addBabyProfileDelegate(mBabyListChangeDelegate);
		refresh();
		BabyData.query(mBabyInfo._babyid);
		GrowthHistory.updateGrowthHistory(mBabyInfo._babyid);
	}
	
	@Override
	public void onDestroyView() {
		// This is removed before the superclass tears the view down, which stops callbacks from
		// redrawing a destroyed view. It pairs with the add in onViewCreated.
		BabyData.getInstance().removeBabyProfileDelegate(mBabyListChangeDelegate);
		super.onDestroyView();
	}
	
	private class EditInfoListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only compares the primary guardian with the current user; no action follows
			mBabyInfo._primaryGuardian.equalsIgnoreCase(Network.getInstance().getUserName());
		}
	}

	/**
	 * BabyData delivers query results for any baby, so each result is filtered by id.
	 */
	private class BabyListChangeDelegate implements BabyData.BabyProfileDelegate {
		@Override
		public void onQueryBaby(int babyId, int state) {
			if (mBabyInfo._babyid != babyId) {
				return;
			}
			switch (state) {
	    	// State 0 replaces mBabyInfo with the record BabyData now holds for this id and
	    	// redraws the screen.
	    	case 0:
	    		mBabyInfo = BabyData.getInstance().getBabyById(mBabyInfo._babyid);
	    		refresh();
				break;
			// -1 and ERROR_LOGGED_OUT end quietly; any other state shows the sync alert.
			case -1:
			case Network.ERROR_LOGGED_OUT:
				break;
			default:
				showSyncAlert();
				break;
			}
		}
	}
}
