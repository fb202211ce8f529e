package games.my.mrgs.support.internal.utils

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.support.MRGSMyGamesSupportParams
import org.json.JSONObject

/**
 * The module params given at the start, else the remote params' "host" of this module, else null.
 */
fun findMyGamesSupportParams(
    moduleParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>?,
    remoteParams: Map<String, JSONObject>?
): MRGSMyGamesSupportParams? {
    val params = moduleParams?.get(MRGSMyGamesSupportParams::class.java) as? MRGSMyGamesSupportParams
    if (params != null) {
        return params
    }
    val host = remoteParams?.get(MRGSModules.MY_GAMES_SUPPORT.moduleName)?.optString("host")
    return if (host.isNullOrEmpty()) null else MRGSMyGamesSupportParams(host)
}
