package lu.zentabex.printresizer.loading

import lu.zentabex.printresizer.element.ResizableElement

/**
 * Outcome of one load: the requests still needing user input and the number of failed uris.
 */
class LoadResult(added: List<ResizableElement>, val interactionRequired: List<ImageRequest>, val errorCount: Int)
