// Stand-in for the Branch SDK (a deep-link and attribution service, not rebuilt here; the served SDK needs Huawei
// classes no registry here serves): the session, the identity and the events the app uses, kept on the device.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import org.json.JSONObject

class Branch private constructor() {
    var identity: String? = null
        private set

    fun interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    /**
     * A session opened from an activity: its params are the query parameters of the link that opened it; as on a
     * link the SDK routes, they also go on the activity's intent as "branch_data".
     */
    class InitSessionBuilder internal constructor(private val activity: Activity) {
        private var callback: BranchReferralInitListener? = null
        private var data: Uri? = null

        fun withCallback(callback: BranchReferralInitListener) = apply { this.callback = callback }

        fun withData(data: Uri?) = apply { this.data = data }

        fun init() {
            val params = JSONObject()
            data?.takeIf { it.isHierarchical }?.let { uri ->
                uri.queryParameterNames.forEach { params.put(it, uri.getQueryParameter(it)) }
            }
            if (params.length() > 0) activity.intent.putExtra("branch_data", params.toString())
            activity.runOnUiThread { callback?.onInitFinished(params, null) }
        }

        fun reInit() = init()
    }

    fun setIdentity(userIdentity: String) {
        identity = userIdentity
    }

    fun logout() {
        identity = null
    }

    companion object {
        private val instance = Branch()

        @JvmStatic
        fun getAutoInstance(context: Context): Branch = instance

        @JvmStatic
        fun getInstance(): Branch = instance

        @JvmStatic
        fun sessionBuilder(activity: Activity) = InitSessionBuilder(activity)
    }
}
