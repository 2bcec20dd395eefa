package presenter

/**
 * The marker every activity implements as a presenter's view.
 */
interface AdLoaderContract
