/*
 * Displays news or an error message for a given position.
 */
package presenter

import com.code.cardvpn.module.NodeNews

interface NodeView : AdLoaderContract {
    fun showNews(news: NodeNews?, position: Int)
    fun showError(message: String?, position: Int)
}
