/*
 * Binds a keeper's photo and name into Android views, falling back to fixed drawables or empty
 * text when no keeper is given. The int overload looks the keeper up in the shared KeeperList and
 * passes the result to the Keeper overload, while the name is resolved through BabyUtility from
 * the keeper's userId.
 */
package com.velvivex.toddlercare.utility;

import android.content.Context;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

public class ToddlerUtility {
    static public void displayKeeperImage(Keeper keeper, WebImageView view) {
        if (keeper != null) {
            String imageUrl = "";
            // A null or empty logo leaves imageUrl empty, so the view is left with only the gender
            // icon it is handed below.
            if (keeper.logo != null && !keeper.logo.isEmpty()) {
                imageUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), keeper.logo);
            }
            // Any sex value other than exactly "male", null included, picks the female icon.
            int imageIcon = ("male".equals(keeper.sex)) ? R.drawable.ic_maleteacher : R.drawable.ic_femaleteacher;
            view.setImageURL(imageUrl, imageIcon, imageIcon);
        } else {
            view.setImageResource(R.drawable.toddler);
        }
        // Rounding is applied on both branches, to keeper photos and to the toddler drawable
        // alike.
        view.setRound(true);
    }
    static public void displayKeeperImage(int keeperId, WebImageView view) {
        // If the lookup yields null, the Keeper overload shows the toddler drawable.
        Keeper keeper = KeeperList.getInstance().getKeeperById(keeperId);
        ToddlerUtility.displayKeeperImage(keeper, view);
    }
    static public void displayKeeperName(Keeper keeper, Context context, TextView textName) {
        if (keeper != null) {
            String cName = BabyUtility.getToddlerUserString(context, keeper.userId);
            textName.setText(cName);
        } else {
            // Clearing the text stops a reused view from keeping a previous keeper's name.
            textName.setText("");
        }
    }
}
