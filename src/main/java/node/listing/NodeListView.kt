/*
 * View side of the node list: told to show the nodes, or an error.
 */
package node.listing

import presenter.AdLoaderContract

interface NodeListView : AdLoaderContract {
    fun showNodes()
    fun showError()
}
