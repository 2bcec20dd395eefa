/*
 * Presenter bound to NodeView that loads nodes, fetches a config per position and records VPN
 * status.
 */
package presenter

import callback.AccessTokenCallback

interface NodeVpnService : Presenter<NodeView> {

    fun loadNodes(result: AccessTokenCallback, tokenResult: AccessTokenCallback)

    /**
     * Callers may omit machineId and loseCause, which default to null.
     */
    fun vpnLog(packingId: Long?, machineId: String? = null, returnStatus: Int, loseCause: String? = null)

    fun fetchConfig(packingNum: Long, connectionCallback: AccessTokenCallback, position: Int)
}
