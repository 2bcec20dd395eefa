/*
 * Ties a FeedView to a presenter that sends feedback; success goes to the view, failures to the
 * callback.
 */
package feed

import callback.AccessTokenCallback
import presenter.Presenter

interface FeedPresenter : Presenter<FeedView> {
    /**
     * Failures reach tokenCallback.onFailure; an expired token is renewed with code 7.
     */
    fun submitFeedback(content: String, email: String, tokenCallback: AccessTokenCallback)
}
