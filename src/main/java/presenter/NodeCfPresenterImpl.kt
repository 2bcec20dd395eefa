/*
 * All behaviour comes from BasePresenter; nothing is added here.
 */
package presenter

class NodeCfPresenterImpl : BasePresenter<Any>(), NodeCfPresenter
