/*
 * A presenter contract for a view of any type, adding no calls of its own.
 */
package webmodel

import presenter.Presenter

interface WebModel : Presenter<Any>
