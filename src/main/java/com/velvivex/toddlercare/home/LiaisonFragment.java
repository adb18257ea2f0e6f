/*
 * parsePhoneNumberArray turns the child's link data into display strings. onViewCreated makes one
 * row per string, and a tap on a row strips the "(name)" part again and dials the rest through
 * WebAppUtility.telPhoneNumber. The child comes from BabyData by the id given to newInstance. When
 * there is no child or no number, a single disabled row shows the no-phone message formatted with
 * the child's name.
 */
package com.velvivex.toddlercare.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A child's phone numbers, from the child's "link" data; a tap dials the number.
 */
public class LiaisonFragment extends ZFragment {
    private static final String ARG_KEY_BABY_ID = "arg_key_baby_id";

    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    public static LiaisonFragment newInstance(int babyId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        LiaisonFragment fragment = new LiaisonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The phone numbers of a child's "link" data, {"phone":[{"number":"0123","name":"home"}, ...]},
     * each as "number(name)", or the bare number when it has no name. Entries without a number
     * are left out; no data gives an empty list.
     */
    public static ArrayList<String> parsePhoneNumberArray(JSONObject link) {
        ArrayList<String> result = new ArrayList<>();
        // A null link, or a missing or non-array "phone", returns the empty list.
        JSONArray phones = link != null ? link.optJSONArray("phone") : null;
        if (phones == null) {
            return result;
        }
        for (int i = 0; i < phones.length(); i++) {
            // An entry that is not an object reads as null and is skipped, just like an entry with
            // an empty number.
            JSONObject phone = phones.optJSONObject(i);
            // Numbers and names are trimmed, so " 0123 " with an empty name gives "0123".
            String number = phone != null ? phone.optString("number").trim() : "";
            if (number.isEmpty()) {
                continue;
            }
            String name = phone.optString("name").trim();
            // Results keep the order of the array.
            result.add(name.isEmpty() ? number : number + "(" + name + ")");
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.liaison_title);

        // Cleared so that a recreated view starts from an empty list.
        mItems.clear();
        // An unknown id gives a null child, which falls through to the single message row.
        BabyInformation baby = BabyData.getInstance().getBabyById(getArguments().getInt(ARG_KEY_BABY_ID));
        if (baby != null) {
            for (final String phone : parsePhoneNumberArray(baby._link)) {
                ZListView.ZListSingleLineBadgeDetailItem item = new ZListView.ZListSingleLineBadgeDetailItem() {
                    @Override
                    public void onClick() {
                        // "0123(home)" dials 0123.
                        String number = phone.contains("(") && phone.endsWith(")")
                                ? phone.substring(0, phone.lastIndexOf("(")) : phone;
                        // The cut is at the last "(", so "01(2)3(home)" dials "01(2)3".
                        WebAppUtility.telPhoneNumber(getActivity(), number);
                    }
                };
                item.setTitle(phone);
                mItems.add(item);
            }
        }
        if (mItems.isEmpty()) {
            // A null child or an empty name fills the message with "".
            String name = baby != null && !TextUtils.isEmpty(baby._name) ? baby._name : "";
            final String tip = getString(R.string.scholl_bus_single_notify_no_phone, name);
            ZListView.ZListSingleLineBadgeDetailItem item = new ZListView.ZListSingleLineBadgeDetailItem() {
                @Override
                public boolean isEnabled() {
                    // Disabled, so the message row cannot be tapped.
                    return false;
                }
            };
            item.setTitle(tip);
            mItems.add(item);
        }
        new ZListView((ListView) view.findViewById(R.id.list), mItems, 1);
    }
}
