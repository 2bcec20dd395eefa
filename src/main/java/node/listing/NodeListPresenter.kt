/*
 * Presenter contract for the node list: one call loads the nodes, given a token-refresh callback.
 */
package node.listing

import callback.AccessTokenCallback
import presenter.Presenter

interface NodeListPresenter : Presenter<NodeListView> {
    fun loadNodes(onTokenRefreshListener: AccessTokenCallback)
}
