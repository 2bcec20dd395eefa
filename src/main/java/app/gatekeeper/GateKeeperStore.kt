/*
 * Keeps flag sets per app id in concurrent maps. Each set call replaces an app's whole set. Get
 * returns a list copy, or null for an unknown app id.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {

    private val gateKeeperMap = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? =
        gateKeeperMap[appId]?.values?.toList()

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gkMap = ConcurrentHashMap<String, GateKeeper>()
        // A later flag with a duplicate name overwrites the earlier one.
        gateKeeperList.forEach { gk -> gkMap[gk.name] = gk }
        gateKeeperMap[appId] = gkMap
    }
}
