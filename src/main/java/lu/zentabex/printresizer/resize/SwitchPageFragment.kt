/*
 * Shows the project's pages as a thumbnail grid. Tapping a page navigates to it, the delete
 * control removes a page after confirmation, and a menu item adds a page and navigates to it. The
 * page the fragment was opened from arrives in the arguments and is passed to the thumbnail
 * adapter. It also decides whether a deletion reopens the grid without it.
 */
package lu.zentabex.printresizer.resize

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import androidx.fragment.app.Fragment
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.PageThumbnailAdapter
import lu.zentabex.printresizer.dialog.DialogHelper
import lu.zentabex.printresizer.extensions.resizeActivity
import lu.zentabex.printresizer.model.TypedUuid

class SwitchPageFragment : Fragment() {

    companion object{

        fun newInstance(pageId: TypedUuid?): SwitchPageFragment {
            return SwitchPageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("openedFromPage", pageId)
                }
            }
        }
    }

    private var openedPage: TypedUuid? = null
    private lateinit var adapter: PageThumbnailAdapter

    private fun addPage(){
        val activity = resizeActivity
        // The new page's id comes straight from addPage, so navigation lands on the page just
        // created.
        activity.navigateToPage(activity.project.addPage().id)
    }

    private fun confirmRemovePage(pageId: TypedUuid){
        val activity = resizeActivity
        val project = activity.project
        // With at most one page nothing happens, so this method never deletes the last page.
        if(project.pages.size <= 1) return
        // 1-based position of the page, or the page count if it is not found
        var pageNumber = 0
        // For the third page in the list this loop stops with pageNumber at 3; the number is
        // passed to the confirmation message.
        for (page in project.pages) {
            pageNumber++
            if (page.id == pageId) break
        }
        DialogHelper.INSTANCE.askConfirmationFormatted(activity, R.string.confirm_page_deletion, arrayOf(pageNumber)){ confirmed ->
            if(confirmed){
                project.pages.remove(pageId)
                // After removal the image cache is trimmed and the grid is redrawn from the
                // changed page list.
                activity.imageStore.trimCache()
                adapter.notifyDataSetChanged()
                // If the deleted page was the opened one, this fragment is replaced by one opened
                // from no page, after any pending transactions have run.
                if(pageId == openedPage) fragmentManager?.run {
                    executePendingTransactions()
                    beginTransaction()
                        .replace(R.id.rootContainer, newInstance(null))
                        .commit()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate so that onCreateOptionsMenu is called and the add-page
        // item appears.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        openedPage = arguments?.getParcelable("openedFromPage")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_switch_page, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_switch_page, container, false) as GridView
        val activity = resizeActivity

        adapter = PageThumbnailAdapter(activity.imageStore, activity, openedPage)
        root.adapter = adapter
        // Three columns in landscape orientation, two otherwise.
        root.numColumns = if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
        adapter.setOnPageClick{
            activity.navigateToPage(it)
        }
        adapter.setOnDeleteClick{
            confirmRemovePage(it)
        }
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if(item.itemId == R.id.item_add_page){
            addPage()
            true
        } else super.onOptionsItemSelected(item)
    }
}
