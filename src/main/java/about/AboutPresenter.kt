package about

import presenter.AdLoaderContract
import presenter.BasePresenter

/**
 * Declares no members of its own; all behaviour comes from BasePresenter.
 */
class AboutPresenter : BasePresenter<AdLoaderContract>()
