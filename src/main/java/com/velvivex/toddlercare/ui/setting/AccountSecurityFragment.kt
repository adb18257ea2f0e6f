/*
 * Extends the library's account security screen with a "delete community" row and an app-specific
 * password reset screen. The row is shown only outside trial mode and only for a proxy unit or a
 * user whose identity is 2. Tapping it opens an OK/Cancel dialog, and confirming posts a DELKEEPER
 * request for the current community and user. The network callback is deferred through
 * runOnResume, so any error alert appears only once the fragment is resumed.
 */
package com.velvivex.toddlercare.ui.setting

import android.os.Bundle
import android.view.View
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.data.BabyList
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.toddlercare.R
import com.velvivex.toddlercare.data.event.EventOperation
import com.velvivex.toddlercare.login.ResetPasswordFragment
import org.json.JSONException
import org.json.JSONObject

class AccountSecurityFragment : com.velvivex.itofoolibrary.ui.setting.AccountSecurityFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When trial is 1 the row and its divider are left at whatever visibility the base class
        // gave them.
        if (Network.getInstance().getTrial() != 1) {
            if (EventOperation.isProxyUnit() || Network.getInstance().getUserIdentity() == 2) {
                this.tv_delete_community.setText(R.string.setting_delete_community)
                this.ll_delete_community.visibility = View.VISIBLE
                this.line_delete_community.visibility = View.VISIBLE
            } else {
                this.ll_delete_community.visibility = View.GONE
                this.line_delete_community.visibility = View.GONE
            }
        }
        this.ll_delete_community.setOnClickListener(View.OnClickListener {
            val fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name,
                R.string.setting_delete_community_desc,
                object : ZDialogFragment.OnDialogButtonClickListener {
                    override fun doPositiveClick() {
                        delKeeper()
                    }

                    override fun doNegativeClick() {}
                })
            // The non-null assertion throws if the fragment is no longer attached to a fragment
            // manager.
            fragment.show(fragmentManager!!, "delete_community_alert")
        })
    }

    /**
     * Builds the request from the community id in BabyList and the logged-in user id (sent as a
     * string), and sends it through postCommunityTask under "auth/service".
     */
    fun delKeeper() {
        val communityId = BabyList.getInstance().getCommunityId()
        val jobj = JSONObject()
        try {
            jobj.put("communityid", communityId)
            jobj.put("userid", Network.getInstance().getUserId().toString())
        } catch (e: JSONException) {
            // A JSON failure is only logged, so the request is still sent with whatever fields
            // were put before it.
            e.printStackTrace()
        }

        Network.getInstance().postCommunityTask(
            ItofooProtocol.RequestCommand.DELKEEPER.command,
            "auth/service",
            jobj,
            communityId
        ) { requestID, id, reponse, errorno ->
            runOnResume(Runnable {
                // Error 1080 has its own message, other failures get a generic one
                when (errorno) {
                    // Success shows nothing.
                    0 -> {
                    }
                    1080 -> {
                        showAlert(R.string.setting_delete_community_failture_1080)
                    }
                    else -> {
                        showAlert(R.string.comment_conversation_submitfail)
                    }
                }
            })
        }
    }

    /**
     * Each alert is shown under the same tag, whichever message it carries.
     */
    private fun showAlert(msgId: Int) {
        val fragment = ZDialogFragment.ZAlertViewFragment.newInstance(msgId)
        fragment.show(fragmentManager!!, "alert_delete_community_tips")
    }

    override fun jumpResetPassword() {
        pushZFragment(ResetPasswordFragment.newInstance(Network.getInstance().getUserName()))
    }
}
