/*
 * A presenter contract for a view of any type, with nothing beyond Presenter's own members.
 */
package presenter

interface NodeCfPresenter : Presenter<Any>
