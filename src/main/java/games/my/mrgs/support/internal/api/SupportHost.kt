package games.my.mrgs.support.internal.api

import android.net.Uri

/**
 * The support servers' address: the params' host, else the default one.
 */
class SupportHost @JvmOverloads constructor(host: String? = null) {

    val host: String = (if (host.isNullOrEmpty()) DEFAULT_HOST else host).trimEnd('/')

    val unreadTicketsUrl: String
        get() = "$host/support/unread"

    val connectionUrl: String
        get() = "$host/support/connection"

    /**
     * The widget is a single page app: the page's path goes after the '#'.
     */
    fun getWidgetUrl(path: String, clientId: String?, userId: String?, language: String?): String {
        val builder = Uri.parse(host).buildUpon().appendQueryParameter("client_id", clientId)
        userId?.let { builder.appendQueryParameter("user_id", it) }
        language?.let { builder.appendQueryParameter("lang", it) }
        return builder.encodedFragment(path).build().toString()
    }

    companion object {
        // A placeholder that never resolves: apps give their host in MRGSMyGamesSupportParams.
        const val DEFAULT_HOST = "https://support.invalid"
    }
}
