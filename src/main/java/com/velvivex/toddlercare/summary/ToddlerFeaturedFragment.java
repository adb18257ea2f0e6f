/*
 * Fills the summary screen's community panel for the current child with the community logo, its
 * phone numbers joined into one line, its address, and the community name taken from the child's
 * own info. The logo uses the same bundled drawable for both of its fallback images. newInstance
 * builds the fragment from the arguments produced by the parent's createArguments.
 */
package com.velvivex.toddlercare.summary;

import com.velvivex.itofoolibrary.summary.featured.FeaturedFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ToddlerFeaturedFragment extends FeaturedFragment {

    public static ToddlerFeaturedFragment newInstance(int index, GregorianCalendar caldendar) {
        ToddlerFeaturedFragment f = new ToddlerFeaturedFragment();
        f.setArguments(createArguments(index, caldendar));
        return f;
    }

    /**
     * Joins the phone list with ", " and adds the separator only once the builder already holds
     * text, so [a, b] gives "a, b" and a null or empty list gives an empty string.
     */
    public static String getCommunityTelString(Community community) {
        ArrayList<String> list = community.getTelArray();
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(list.get(i));
            }
        }

        return sb.toString();
    }

    @Override
    protected void updateCommunityInfo() {
        Community nursery = BabyData.getInstance().getCommunity();

        mCommunityLogoView.setImageURL(
                BabyUtility.formatPhotoUrl(nursery._logo),
                R.drawable.nursery_s, R.drawable.nursery_s);
        mCommunityTelTextView.setText(getCommunityTelString(nursery));
        mCommunityAddressTextView.setText(nursery._address);

        mCommunityTextView.setText(mBabyInfo._communityName);
    }

}
