/*
 * Lets the user pick a service region and previews the pick before it is confirmed. The pick lives
 * in mCurrentCountry, seeded from Network's stored country on first creation and from saved state
 * after recreation. Each menu choice updates it and redraws the region button, data-center image
 * and tip through getRegionText, getDataCenterImage and getTipText. The title-bar OK button calls
 * onClickSave. That either notifies the target fragment set by newInstance(Fragment), or, for a
 * registration built by newInstance(String, String), saves the region and starts a login.
 */
package com.velvivex.toddlercare.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

public class LocationChooseFragment extends ZFragment {

    private static final String ARG_KEY_NAME = "name";
    private static final String ARG_KEY_PWD = "password";
    private static final String ARG_KEY_IS_REGISTER = "arg_key_is_register";
    /**
     * Key for the pick in the saved instance state, not in the arguments bundle.
     */
    private final static String ARG_KEY_COUNTRY = "arg_key_country";

    /**
     * Assigned in onViewCreated; onClickLocation writes to these views, so menu picks rely on the
     * view having been created.
     */
    Button mBtnChooseRegion;
    ImageView mImageDataCenter;
    TextView mTVTips;

    /**
     * Region code, compared case-insensitively against the Network.DOMAIN_REGION_* constants and
     * the two-letter literals used below.
     */
    String mCurrentCountry;

    /**
     * Implemented by the target fragment to receive the confirmed pick; onClickSave always passes
     * null for api.
     */
    public interface ILocationChoose {
        void onRegionChoose(String country, String api);
    }

    /**
     * Login flow: the arguments bundle is empty, so isRegister is false and onClickSave reports to
     * the target instead of logging in.
     */
    public static LocationChooseFragment newInstance(Fragment target) {
        Bundle args = new Bundle();
        LocationChooseFragment fragment = new LocationChooseFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Used for registration. Stores the entered name and password and sets the register flag. It
     * sets no target fragment: on OK, onClickSave saves the pick and logs in with that account.
     */
    public static LocationChooseFragment newInstance(String name, String pwd) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_NAME, name);
        args.putString(ARG_KEY_PWD, pwd);
        args.putBoolean(ARG_KEY_IS_REGISTER, true);
        LocationChooseFragment fragment = new LocationChooseFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only the CN code gets its own icon; any other value, including null, falls back to the earth
     * icon.
     */
    public static int getLocationIcon(String country) {
        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return R.drawable.region_cn;
        }
        return R.drawable.region_earth;
    }

    public static boolean isGooglePlayStoreApp() {
        return "official".equalsIgnoreCase("googleplay");
    }

    /**
     * Both factories set arguments, so getArguments is non-null here; for the target-based factory
     * this returns null because no name was stored.
     */
    private String getName() {
        return getArguments().getString(ARG_KEY_NAME);
    }

    private String getPwd() {
        return getArguments().getString(ARG_KEY_PWD);
    }

    /**
     * Defaults to false when the flag is absent, as with newInstance(Fragment).
     */
    private Boolean isRegister() {
        return getArguments().getBoolean(ARG_KEY_IS_REGISTER, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the stored country is used; after recreation the
        // unconfirmed pick is restored instead.
        if(savedInstanceState == null) {
            mCurrentCountry = Network.getInstance().getCountry();
        } else {
            mCurrentCountry = savedInstanceState.getString(ARG_KEY_COUNTRY);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps an unconfirmed pick across recreation; onCreate reads it back with the same key.
        outState.putString(ARG_KEY_COUNTRY, mCurrentCountry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location_choose,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        super.setCustomTitle(R.string.choose_location_title);
        super.setBackButton();
        // Nothing is saved until this button is pressed; menu picks only change local state.
        super.setRightTextButton(R.string.ok,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        mBtnChooseRegion = root.findViewById(R.id.btn_choose_region);
        // The three views are filled from mCurrentCountry, which onCreate has already set.
        mBtnChooseRegion.setText(getRegionText());
        mBtnChooseRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseMenu();
            }
        });

        mImageDataCenter = root.findViewById(R.id.image_datacenter);
        mImageDataCenter.setImageResource(getDataCenterImage());

        mTVTips = root.findViewById(R.id.tv_tips);
        mTVTips.setText(getTipText());
    }

    /**
     * Matching is case-insensitive, so "hk" yields choose_location_hk; any unmatched value,
     * including null, yields the earth label.
     */
    private String getRegionText(){
        String country = mCurrentCountry;

        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_cn);
        } else if(Network.DOMAIN_REGION_TW.equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_tw);
        } else if("HK".equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_hk);
        } else if("MO".equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_mo);
        } else if(Network.DOMAIN_REGION_JP.equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_jp);
        } else if(Network.DOMAIN_REGION_KR.equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_kr);
        } else if("MY".equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_my);
        } else {
            return getString(R.string.choose_location_earth);
        }
    }

    /**
     * CN maps to the itofoocloud_cn image; every other code uses itofoocloud.
     */
    private int getDataCenterImage(){
        String country = mCurrentCountry;

        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return R.drawable.itofoocloud_cn;
        }
        return R.drawable.itofoocloud;
    }

    /**
     * CN gets the choose_location_tip_ali text; every other code gets choose_location_tip_gcloud.
     */
    private String getTipText(){
        String country = mCurrentCountry;

        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return getString(R.string.choose_location_tip_ali);
        }
        return getString(R.string.choose_location_tip_gcloud);
    }

    private void showChooseMenu() {
        // The same flag picks both the menu array and the handler, so a tapped index is always
        // decoded with the country list that matches the menu shown.
        boolean isGooglePlayStore = isGooglePlayStoreApp();
        ZDialogFragment.MenuDialogFragment.newInstance("",
                isGooglePlayStore ? R.array.menu_choose_region : R.array.menu_choose_region_cn,
                new ZDialogFragment.OnMenuClickListener() {
                     @Override
                    public void onClickItem(@NonNull DialogInterface dialogInterface, int i) {
                        if(isGooglePlayStore) {
                            onChooseRegion(i);
                        } else {
                            onChooseRegionCN(i);
                        }
                    }
                })
                .show(requireFragmentManager(), "menu_choose_region");
    }

    /**
     * The array order must match the item order of menu_choose_region_cn; for example which = 2
     * gives "HK".
     */
    private void onChooseRegionCN(int which){
        String[] countries = new String[]{
                Network.DOMAIN_REGION_CN,
                Network.DOMAIN_REGION_TW,
                "HK",
                "MO",
                Network.DOMAIN_REGION_JP,
                Network.DOMAIN_REGION_KR,
                "MY",
                Network.DOMAIN_REGION_EARTH,
        };
        // which comes from the menu, so it must stay within the eight entries.
        String country = countries[which];
        String api = null;

        onClickLocation(country, api);
    }

    /**
     * Same codes as onChooseRegionCN but ordered for menu_choose_region, with CN fourth; for
     * example which = 0 gives the TW code.
     */
    private void onChooseRegion(int which) {
        String[] countries = new String[]{
                Network.DOMAIN_REGION_TW,
                "HK",
                "MO",
                Network.DOMAIN_REGION_CN,
                Network.DOMAIN_REGION_JP,
                Network.DOMAIN_REGION_KR,
                "MY",
                Network.DOMAIN_REGION_EARTH,
        };
        String country = countries[which];
        String api = null;

        onClickLocation(country, api);
    }

    /**
     * Only updates the local pick and redraws the preview; the api argument is not used here.
     */
    private void onClickLocation(String country, @Nullable String api) {
        mCurrentCountry = country;

        mBtnChooseRegion.setText(getRegionText());
        mImageDataCenter.setImageResource(getDataCenterImage());
        mTVTips.setText(getTipText());
    }

    /**
     * The target is notified only if it implements ILocationChoose. Without a target, a
     * registration saves the region and logs in with the stored name and password.
     */
    private void onClickSave(){
        String country = mCurrentCountry;

        Fragment target = getTargetFragment();
        if(target != null) {
            if(target instanceof ILocationChoose) {
                ((ILocationChoose)target).onRegionChoose(country, null);
            }

            // The picker closes after OK whether or not the target implements ILocationChoose.
            popSelfFragment();
        } else if(isRegister()) {
            // The region is saved before the login starts; with neither a target nor the register
            // flag, OK does nothing.
            Network.getInstance().saveRegion(country, null);
            // Shows a progress dialog tagged "zplogin", which LoginResult.doIt hides once the
            // login result is handled.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "zplogin", false, 1000);
            Network.getInstance().login(getName(), getPwd(), new LoginResult(this));
        }
    }

}
