/*
 * FeedPresenterImpl calls onSubmitSuccess on the main thread once the server answers state 200.
 */
package feed

import presenter.AdLoaderContract

interface FeedView : AdLoaderContract {
    fun onSubmitSuccess()
}
