/*
 * Specializes BasePresenter to nullable Any? without adding any members.
 */
package app.objects

import presenter.BasePresenter

class ObjectHolder : BasePresenter<Any?>()
