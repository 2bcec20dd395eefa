/*
 * Declares a presenter typed on Any that adds no members.
 */
package app.model

import presenter.BasePresenter

public class ModelHolder : BasePresenter<Any>() {
}
