/*
 * Gets all its behaviour from BasePresenter and adds nothing.
 */
package webmodel

import presenter.BasePresenter

class WebModelImpl : BasePresenter<Any>(), WebModel
