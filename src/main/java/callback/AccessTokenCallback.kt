/*
 * Presenters report token-gated outcomes through it; FeedPresenterImpl, for one, calls
 * onFailure(7) when sending feedback fails.
 */
package callback

/**
 * Answers a token request. code names the request to run again with the new token: 1 ads,
 * 2 product config, 3 nodes, 4 GA id, 5 node list screen, 6 geo info, 7 feedback, 8 node config,
 * 9 connect report.
 */
interface AccessTokenCallback {
    fun onSuccess(code: Int, retryCode: Int)
    fun onFailure(code: Int)
}
