/*
 * Each thumbnail comes from the application cache when present. Otherwise a placeholder icon is
 * shown and a PageThumbnailTask renders the page, and its result listener fills the holder only if
 * that holder still shows the same page. The RecyclableBitmap on display is kept in the
 * ImageView's tag, acquired before it is shown and released once replaced. Pages are read from the
 * project on every call, and the delete button is hidden while only one page exists.
 */
package lu.zentabex.printresizer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.context.ImageStore
import lu.zentabex.printresizer.model.RecyclableBitmap
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.project.ProjectPageContext
import lu.zentabex.printresizer.project.PageModel
import lu.zentabex.printresizer.tasks.PageThumbnailTask

/**
 * Grid of page thumbnails for the project's pages. It highlights selectedPage and reports taps
 * and delete requests through callbacks.
 */
class PageThumbnailAdapter(
    private val projectContext: ImageStore,
    private val context: Context,
    var selectedPage: TypedUuid?
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Captured once at construction; its pages are still read fresh on each call.
     */
    private val pageSet = projectContext.project
    private val normalTextColor = ContextCompat.getColor(context, R.color.textColorPrimary)
    /**
     * The inverted color is meant for the selected caption, which also gets the label_bg
     * background.
     */
    private val selectedTextColor = ContextCompat.getColor(context, R.color.textColorPrimaryInverted)

    /**
     * Both callbacks are optional; while one is null, the matching tap does nothing.
     */
    private var pageSelectedCallback: ((TypedUuid) -> Unit)? = null

    fun getOnPageClick() = pageSelectedCallback

    fun setOnPageClick(pageSelectedCallback: ((TypedUuid) -> Unit)?) { this.pageSelectedCallback = pageSelectedCallback }

    private var pageDeletedCallback: ((TypedUuid) -> Unit)? = null

    fun getOnDeleteClick() = pageDeletedCallback

    fun setOnDeleteClick(pageDeletedCallback: ((TypedUuid) -> Unit)?) { this.pageDeletedCallback = pageDeletedCallback }

    /**
     * Count and items are read live from the project's pages, so notifyDataSetChanged must follow
     * any change to them.
     */
    override fun getCount(): Int = pageSet.pages.size()

    override fun getItem(i: Int): Any = pageSet.pages[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, convertView: View?, group: ViewGroup): View {
        val pages = pageSet.pages
        val page = pages[i]
        var holder: PageViewHolder
        val view: View

        if(convertView == null) {
            view = inflater.inflate(R.layout.griditem_page, group, false)
            holder = PageViewHolder(
                thumbnailView = view.findViewById(R.id.pageThumbnail),
                deleteButton = view.findViewById(R.id.deleteButton),
                pageCaption = view.findViewById(R.id.pageCaption),
                currentPageId = page.id
            )
            view.tag = holder
        }else{
            view = convertView
            holder = view.tag as PageViewHolder
            // Updating the id on reuse lets a pending task for the previous page see that this row
            // has moved on.
            holder.currentPageId = page.id
        }

        val caption = holder.pageCaption
        // Captions are 1-based: position 0 is labelled with 1.
        caption.text = caption.context.getString(
            R.string.page_number,
            i + 1
        )

        // Highlighting compares page ids, not positions, so it stays on the same page if positions
        // shift.
        if(page.id == selectedPage) {
            caption.setBackgroundResource(R.drawable.label_bg)
            caption.setTextColor(selectedTextColor)
        }else{
            caption.setBackgroundResource(android.R.color.transparent)
            caption.setTextColor(normalTextColor)
        }

        // A cache miss starts a render task from this getView call.
        val thumbnailCache = projectContext.appContext.cache
        var finalHolder = holder
        val thumbnail = thumbnailCache[page.id]
        if(thumbnail == null) {
            val placeholderView = holder.thumbnailView
            placeholderView.setImageResource(R.drawable.ic_paper)
            // CENTER shows the placeholder unscaled until a real bitmap switches the view to
            // FIT_CENTER.
            placeholderView.scaleType = ImageView.ScaleType.CENTER

            PageThumbnailTask(ProjectPageContext(projectContext, page.id), context.resources, false).apply {
                setResultListener { result ->
                    // The holder may have been recycled for another page in the meantime
                    if (page.id == finalHolder.currentPageId) {
                        // If acquire yields no bitmap, the placeholder stays.
                        val thumbnail = result.acquire()
                        if (thumbnail != null) {
                            finalHolder.thumbnailView.apply {
                                // The previous bitmap is released only after the new one is set,
                                // so the view never shows a released bitmap.
                                val oldThumbnail = tag as RecyclableBitmap?
                                tag = result
                                setImageBitmap(thumbnail)
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                oldThumbnail?.release()
                            }
                        }
                    } else {
                        // A result for a page this row no longer shows is released at once instead
                        // of displayed.
                        result.release()
                    }
                }
                // Failures are only logged, leaving the placeholder in place.
                setErrorListener(ThumbnailErrorLogger::logError)
                executeSingle()
            }
        }else{
            // The cached path does the same tag swap as the task listener, acquiring the cached
            // bitmap for this view.
            val bitmap = thumbnail.acquire()
            if (bitmap != null) {
                finalHolder.thumbnailView.apply {
                    val oldThumbnail = tag as RecyclableBitmap?
                    tag = thumbnail
                    setImageBitmap(bitmap)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    oldThumbnail?.release()
                }
            }
        }

        // Listeners are set again on every bind so that a recycled view reports its current page.
        holder.thumbnailView.setOnClickListener {
            firePageSelected(this, page, it)
        }

        holder.deleteButton.apply {
            // With a single page the button is gone, so the last page cannot be deleted from the
            // grid.
            visibility = if(pages.size() > 1) View.VISIBLE else View.GONE
            setOnClickListener {
                firePageDeleted(this@PageThumbnailAdapter, page, it)
            }
        }

        return view
    }

    companion object {
        val LOG = org.slf4j.LoggerFactory.getLogger(PageThumbnailAdapter::class.java)

        /**
         * The callback is read at tap time, so a callback set after binding still receives the
         * page id.
         */
        private fun firePageSelected(adapter: PageThumbnailAdapter, page: PageModel, clickedView: View) {
            adapter.getOnPageClick()?.invoke(page.id)
        }

        private fun firePageDeleted(adapter: PageThumbnailAdapter, page: PageModel, clickedView: View) {
            adapter.getOnDeleteClick()?.invoke(page.id)
        }
    }

    private object ThumbnailErrorLogger {
        fun logError(t: Throwable){
            LOG.warn("Page thumbnail generation failed", t)
        }
    }

    /**
     * currentPageId is mutable because a recycled holder is rebound to another page.
     */
    class PageViewHolder (
        val thumbnailView: ImageView,
        val deleteButton: View,
        val pageCaption: TextView,
        var currentPageId: TypedUuid
    )
}
