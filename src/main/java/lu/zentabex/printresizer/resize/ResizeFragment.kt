/*
 * Shows and edits one page of a project: onCreate builds a PageContext from the "pageId" argument,
 * and onCreateView wires a ResizeView to it. Per-element menu choices come back through
 * onElementAction and toolbar items through onOptionsItemSelected; both route to the hosting
 * ResizeActivity, to dialogs or to the page model. While resumed, the fragment is registered on
 * EventBus. Each ResizeRequest updates a floating width/height label that a CountDownTimer hides
 * five seconds after the last update. Picker results return through onActivityResult under a
 * private request code, and printing picks a whole-project or single-page adapter from the
 * multipage setting.
 */
package lu.zentabex.printresizer.resize

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.pes.androidmaterialcolorpickerdialog.ColorPicker

import kotlin.math.max
import kotlin.math.min

import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.activities.ResizeActivity
import lu.zentabex.printresizer.dialog.AddTextDialog
import lu.zentabex.printresizer.dialog.DialogHelper
import lu.zentabex.printresizer.dialog.OptionsMenu
import lu.zentabex.printresizer.dialog.ResizeDialog
import lu.zentabex.printresizer.dialog2.MoveElementDialog
import lu.zentabex.printresizer.element.ResizableElement
import lu.zentabex.printresizer.extensions.getProject
import lu.zentabex.printresizer.extensions.requireEntry
import lu.zentabex.printresizer.extensions.resizeActivity
import lu.zentabex.printresizer.context.PageContext
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.events.ResizeRequest
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.model.ArgbColor
import lu.zentabex.printresizer.model.ErrorDialogs
import lu.zentabex.printresizer.model.ProjectStateStore
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.pdf.ResizedPrintAdapter
import lu.zentabex.printresizer.project.ProjectPageContext
import lu.zentabex.printresizer.project.Project
import lu.zentabex.printresizer.listeners.ElementDropListener
import lu.zentabex.printresizer.render.ExecutorHolder
import lu.zentabex.printresizer.tasks.PageThumbnailTask
import lu.zentabex.printresizer.loading.ImageRequest
import lu.zentabex.printresizer.settings.PreferenceSettings
import lu.zentabex.printresizer.print.PrintAdapter
import lu.zentabex.printresizer.views.ResizeView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.slf4j.LoggerFactory

/**
 * Implements ElementDropListener so that OptionsMenu, which receives this fragment in
 * onCreateView, can report the chosen element action back to onElementAction.
 */
class ResizeFragment : Fragment(), ElementDropListener {
    /**
     * Time in milliseconds of the previous aspect-locked resize event. It starts at 0, so the
     * first event always counts as a gap and resets the burst count.
     */
    private var lastResizeTime: Long = 0
    /**
     * Number of consecutive aspect-locked resize events, each arriving less than 500 ms after the
     * one before; a longer gap resets it to 1.
     */
    private var resizeEventCount = 0
    private lateinit var floatingSizeLabel: View
    private lateinit var widthTextView: TextView
    private lateinit var heightTextView: TextView
    /**
     * Created in onCreateView and restarted by every size-label update, so the label stays visible
     * until five seconds after the last resize event.
     */
    private lateinit var hideLabelTask: CountDownTimer
    /**
     * Assigned once in onCreate. onCreateView, the menu handlers and printing all read it, so
     * touching it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var pageContext: PageContext
        private set

    /**
     * Does nothing when the fragment has no FragmentManager. Any fragment already tagged "dialog"
     * is removed in the same transaction, so only one such dialog exists. Adding the transaction
     * to the back stack lets Back pop it, and show() commits it.
     */
    private fun showMoveDialog(resizable: ResizableElement) {
        val fm = fragmentManager ?: return

        val ft: FragmentTransaction = fm.beginTransaction()
        fm.findFragmentByTag("dialog")?.let {
            ft.remove(it)
        }
        ft.addToBackStack(null)

        val dialog = MoveElementDialog.newInstance(resizable.elementId, pageContext.pageId)
        dialog.show(ft, "dialog")
    }

    /**
     * The element first gets a chance to handle the action itself; if openEditor returns true,
     * nothing else runs. Otherwise the menu id selects the work. Flip and rotate use this
     * fragment's pageContext, while the other branches use the page of pageElement. Rotation
     * angles are in degrees: -90 for left, 90 for right.
     */
    @SuppressLint("WrongConstant")
    override fun onElementAction(resizable: ResizableElement,
                                  pageElement: PageElement.ResizableHost,
                                  action: Int) {
        val activity: ResizeActivity = resizeActivity

        if (resizable.openEditor(activity, pageElement, action)) {
            return
        }

        val project: Project = activity.project
        // Resolved before the branch even though only the layer-order and duplicate actions use
        // it.
        val pageModel = pageElement.pageContext.requireEntry()

        when (action) {
            R.id.item_lock -> {
                resizable.setLocked(true, pageElement)
            }
            R.id.item_unlock -> {
                resizable.setLocked(false, pageElement)
            }
            R.id.item_apply_filter -> {
                activity.invalidateOptionsMenu()
            }
            R.id.item_manual_resize -> {
                ResizeDialog.show(activity, pageElement, pageElement.appContext.unitSystem, resizable)
            }
            R.id.item_move_element -> {
                showMoveDialog(resizable)
            }
            R.id.item_flip_horizontal -> {
                activity.flip(resizable, pageContext, Orientation.HORIZONTAL)
            }
            R.id.item_flip_vertical -> {
                activity.flip(resizable, pageContext, Orientation.VERTICAL)
            }
            R.id.item_rotate_left -> {
                activity.rotate(resizable, pageContext, -90)
            }
            R.id.item_rotate_right -> {
                activity.rotate(resizable, pageContext, 90)
            }
            R.id.item_rotate_180 -> {
                activity.rotate(resizable, pageContext, 180)
            }
            R.id.item_pdf_background_color -> {
                // An element without a background colour opens the picker from ArgbColor(-1),
                // split into its alpha, red, green and blue components.
                val color = resizable.backgroundColor ?: ArgbColor(-1)
                ColorPicker(activity, color.alpha, color.red, color.green, color.blue).run {
                    enableAutoClose()
                    // The chosen packed colour int goes to applyColorChoice, which sets it on the
                    // host and then clears the image store cache.
                    setCallback { chosenColor -> applyColorChoice(pageElement, chosenColor) }
                    show()
                }
            }
            R.id.item_remove -> {
                // Removal happens only on a positive answer; declining leaves the element
                // untouched.
                DialogHelper.INSTANCE.askConfirmation(activity, R.string.remove_resizable_confirmation) { positiveAnswer ->
                    if (positiveAnswer) {
                        pageElement.removeSelf(null)
                    }
                }
            }
            // Layer order and duplication are delegated to the page model together with the host's
            // image store.
            R.id.item_to_foreground -> pageModel.bringForward(resizable, pageElement.imageStore)
            R.id.item_to_background -> pageModel.sendBackward(resizable, pageElement.imageStore)
            R.id.item_duplicate -> pageModel.duplicateElement(resizable, pageElement.imageStore)
        }
    }

    /**
     * The options menu is requested before super.onCreate. A missing arguments bundle or missing
     * "pageId" throws IllegalStateException, so the fragment must be created through newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)

        val arguments = arguments ?: throw IllegalStateException()
        val pageId: TypedUuid = arguments.getParcelable("pageId") ?: throw IllegalStateException()
        this.pageContext = ProjectPageContext(resizeActivity.imageStore, pageId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_resize_fragment, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The timer runs 5000 ms with 500 ms ticks. Each tick forces the label visible and onFinish
     * hides it. The interaction and exporting flags of the activity are copied into the ResizeView
     * only here, when the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_resize, container, false)

        val resizeView: ResizeView = view.findViewById(R.id.resizeView)

        floatingSizeLabel = view.findViewById(R.id.floatingSizeLabel)
        widthTextView = floatingSizeLabel.findViewById(R.id.widthTextView)
        heightTextView = floatingSizeLabel.findViewById(R.id.heightTextView)
        hideLabelTask = object: CountDownTimer(5000, 500)
        {
            override fun onTick(millisUntilFinished: Long) {
                floatingSizeLabel.visibility = View.VISIBLE
            }

            override fun onFinish() {
                floatingSizeLabel.visibility = View.GONE
                hideLabelTask.cancel()
            }
        }

        resizeView.setShowResizableMenuListener(object : ResizeView.ShowResizableMenuListener {
            override fun onShowResizableMenu(resizable: ResizableElement, x: Float, y: Float) {
                // Wraps the touched element in a PageElement for this page and opens the options
                // menu with this fragment as the listener.
                OptionsMenu.INSTANCE.showOptions(resizeActivity, PageElement.FACTORY.createElement(pageContext, resizable), resizable, this@ResizeFragment)
            }
        })
        resizeView.setAtomicDirty(resizeActivity.interactionEnabled)
        resizeView.setDrawingThreadPaused(resizeActivity.exporting)
        resizeView.setPageContext(pageContext)

        return view
    }

    /**
     * Delivered by EventBus only between onResume and onPause. The label update is posted to the
     * activity's UI handler because it touches views, and EventBus's default mode runs subscribers
     * on the posting thread.
     */
    @Subscribe
    fun onResizeRequest(event: ResizeRequest) {
        val settings = resizeActivity.settings
        val project = resizeActivity.project

        resizeActivity.uiHandler.post {
            updateSizeLabels(project, event, settings, this)
        }

        // Only aspect-locked resizes are counted. Example: events at 0, 300, 600 ms and so on,
        // each under 500 ms apart, raise the count 1, 2, 3… The tenth raises it to 10, and if the
        // suggestion flag is still false, it is set and the snackbar is shown. Later bursts show
        // nothing because the flag stays true.
        if (event.keepAspect) {
            val sysTime = System.currentTimeMillis()
            if (sysTime - lastResizeTime < 500) {
                ++resizeEventCount
                if (resizeEventCount >= 10 && !settings.isSuggestUnlockBoundaries()) {
                    settings.setSuggestUnlockBoundaries(true)
                    resizeActivity.uiHandler.post {
                        showUnlockBoundariesSnackbar(this)
                    }
                }
            } else {
                resizeEventCount = 1
            }
            lastResizeTime = sysTime
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_switch_page -> {
                // Deleting the page thumbnail runs on the resizable-resource executor, off the UI
                // thread.
                ExecutorHolder.INSTANCE.resizableResourceExecutor.submit {
                    notifyPageChanged(this)
                }

                // Drops this page's entry from the app cache, keyed by page id, before the project
                // is saved.
                pageContext.appContext.cache.remove(pageContext.pageId)
                // The project is saved before the page switcher replaces this fragment.
                ProjectStateStore.INSTANCE.saveStateAsync(resizeActivity, pageContext.getProject())

                // Both early returns still report the item as handled, even though the transaction
                // is skipped.
                val fm = fragmentManager ?: return true
                val ft: FragmentTransaction = fm.beginTransaction() ?: return true
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                ft.replace(R.id.rootContainer, SwitchPageFragment.newInstance(pageContext.pageId))
                // Uses the same back-stack name as openSettings, so Back returns to this fragment.
                ft.addToBackStack("resize_stack")
                ft.setBreadCrumbTitle(R.string.switch_page)
                ft.commit()

                return true
            }
            R.id.item_undo -> {
                resizeActivity.undo()
                return true
            }
            R.id.item_clear_workspace -> {
                resizeActivity.clearWorkspace()
                return true
            }
            R.id.item_open_images -> {
                openFilePicker(true)
                return true
            }
            R.id.item_open_files -> {
                openFilePicker(false)
                return true
            }
            R.id.item_arrange -> {
                arrangeElements()
                return true
            }
            R.id.item_add_text -> {
                val context = requireContext()
                // The texts and group entered in the dialog are added to the page this fragment
                // shows.
                AddTextDialog.show(context) { texts, group -> resizeActivity.addTextElements(texts, group, pageContext.pageId) }
                return true
            }
            R.id.item_print -> {
                printPage()
                return true
            }
            R.id.item_export -> {
                resizeActivity.showExportDialog(pageContext.pageId)
                return true
            }
            R.id.item_settings -> {
                openSettings(null)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the root container with the paper settings screen. initialOption is passed to
     * PaperSettingsFragment; null is used from the menu and the lock-boundaries id from the
     * snackbar.
     */
    private fun openSettings(initialOption: Int?) {
        val fm = fragmentManager ?: return
        val ft: FragmentTransaction = fm.beginTransaction() ?: return
        ft.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out)
        ft.replace(R.id.rootContainer, PaperSettingsFragment.newInstance(initialOption))
        ft.addToBackStack("resize_stack")
        ft.setBreadCrumbTitle(R.string.settings)
        ft.commit()
    }

    /**
     * In images-only mode, a GET_CONTENT chooser is built with a MediaStore PICK intent as an
     * extra initial choice. Otherwise OPEN_DOCUMENT is limited to images and PDFs. Every intent
     * allows multiple selection, and results come back under OPEN_FILES_RESULT_CODE. If no app can
     * handle the intent, the error is logged and a dialog is shown.
     */
    private fun openFilePicker(imagesOnly: Boolean) {
        try {
            if (imagesOnly) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                intent.type = "image/*"

                val pickIntent = Intent(Intent.ACTION_PICK)
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

                val chooser = Intent.createChooser(intent, getString(R.string.select_photos))
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
                chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                startActivityForResult(chooser, OPEN_FILES_RESULT_CODE)
            } else {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                val mimeTypes = arrayOf("image/*", "application/pdf")
                // The accepted types are narrowed down by EXTRA_MIME_TYPES
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                startActivityForResult(intent, OPEN_FILES_RESULT_CODE)
            }
        } catch (e: ActivityNotFoundException) {
            LOG.error("Select images / PDFs failed", e)
            DialogHelper.INSTANCE.showFormatted(resizeActivity, R.string.import_error_no_chooser_app)
        }
    }

    /**
     * With no locked element, the page is arranged at once. Otherwise the user must confirm. On
     * confirmation, arrangeElements runs first and the lock is cleared afterwards on each element
     * that still has it, through setState with the image store.
     */
    private fun arrangeElements() {
        val pageModel = pageContext.requireEntry()
        val foregroundElements = pageModel.elementList
        if (foregroundElements.none { it.state.isLocked }) {
            pageModel.arrangeElements(pageContext)
        } else {
            DialogHelper.INSTANCE.showActionDialog(resizeActivity, R.string.app_name, R.string.arrange_element_locked_warning, R.string.unlock_and_continue) {
                pageModel.arrangeElements(pageContext)
                val imageStore = pageContext.imageStore
                pageModel.elementList.forEach {
                    if (it.state.isLocked) {
                        it.setState(it.state.withLocked(false), imageStore)
                    }
                }
            }
        }
    }

    /**
     * The switch-page item is visible only in multipage mode, and the icon setting decides whether
     * it sits in the toolbar or in the overflow. Its icon follows the page count: 1 to 9 get
     * numbered icons, while 0 or 10 and more fall to the else branch. For example, 12 pages shows
     * the 9-plus icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val settings = resizeActivity.settings
        val switchPageMenuItem = menu.findItem(R.id.item_switch_page)
        if (settings.isMultipageEnabled()) {
            switchPageMenuItem.isVisible = true
            switchPageMenuItem.setShowAsAction(if (settings.isShowPageSwitchIcon()) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            switchPageMenuItem.isVisible = false
        }

        val icon = when (pageContext.getProject().pages.size) {
            1 -> R.drawable.ic_numeric_1_box_outline
            2 -> R.drawable.ic_numeric_2_box_multiple_outline
            3 -> R.drawable.ic_numeric_3_box_multiple_outline
            4 -> R.drawable.ic_numeric_4_box_multiple_outline
            5 -> R.drawable.ic_numeric_5_box_multiple_outline
            6 -> R.drawable.ic_numeric_6_box_multiple_outline
            7 -> R.drawable.ic_numeric_7_box_multiple_outline
            8 -> R.drawable.ic_numeric_8_box_multiple_outline
            9 -> R.drawable.ic_numeric_9_box_multiple_outline
            else -> R.drawable.ic_numeric_9_box_plus_multiple_outline
        }
        switchPageMenuItem.setIcon(icon)
    }

    /**
     * A multiple selection arrives in clipData, which takes priority, and items without a URI are
     * skipped. A single selection arrives in data. If neither is present, nothing is loaded.
     */
    private fun importIntentUris(data: Intent) {
        val clipData = data.clipData
        if (clipData != null)
        {
            val count = clipData.itemCount
            val uris = ArrayList<Uri>(count)
            for (i in 0 until count) {
                clipData.getItemAt(i).uri?.let(uris::add)
            }
            val tasks = ImageRequest.fromUris(uris)
            resizeActivity.loadImages(tasks, pageContext)
        } else if (data.data != null)
        {
            val tasks = ImageRequest.fromUris(listOf(data.data!!))
            resizeActivity.loadImages(tasks, pageContext)
        }
    }

    /**
     * A cancelled result or a missing Intent is ignored. Request codes other than the picker's go
     * to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == OPEN_FILES_RESULT_CODE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return
            }
            importIntentUris(data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The print context is the activity's attachedBaseContext when present, otherwise the
     * fragment's context. Devices without the printing feature get a dialog instead. The default
     * media size comes from the project's paper. ActivityNotFoundException and SecurityException
     * raised by print() are logged and each shown with its own dialog.
     */
    private fun printPage() {
        val printContext: Context = resizeActivity.attachedBaseContext ?: requireContext()

        if (!printContext.packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            DialogHelper.INSTANCE.showFormatted(resizeActivity, R.string.feature_printing_unsupported)
            return
        }

        val printManager = printContext.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = getString(R.string.app_name)
        val printAttributes = PrintAttributes.Builder().setMediaSize(resizeActivity.project.paper.mediaSize).build()
        val printAdapter: PrintDocumentAdapter
        // In multipage mode the adapter covers the whole project. Otherwise a ResizedPrintAdapter
        // renders a single page taken from the project's pages.
        if (resizeActivity.settings.isMultipageEnabled()) {
            printAdapter = PrintAdapter(printContext, resizeActivity.imageStore)
        } else {
            val imageStore = resizeActivity.imageStore
            // In single-page mode the project's first page is printed, whichever page this
            // fragment shows; first() throws NoSuchElementException on an empty page list.
            printAdapter = ResizedPrintAdapter(printContext, ProjectPageContext(imageStore, imageStore.project.pages.first().id))
        }

        try {
            printManager.print(jobName, printAdapter, printAttributes)
        } catch (t: ActivityNotFoundException) {
            LOG.warn("Printing has failed unexpectedly", t)
            DialogHelper.INSTANCE.showFormatted(resizeActivity, R.string.print_error_no_activity)
        } catch (t: SecurityException) {
            LOG.warn("Printing has failed unexpectedly", t)
            ErrorDialogs.showError(resizeActivity, R.string.generic_action_error, t)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so resize events reach only a resumed
        // fragment.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Helpers here are static and take the fragment explicitly, reading its views and activity
     * through that reference.
     */
    companion object FACTORY {
        fun newInstance(pageId: TypedUuid): ResizeFragment {
            val fragment = ResizeFragment()

            val bundle = Bundle()
            // Stored under the same "pageId" key that onCreate reads back.
            bundle.putParcelable("pageId", pageId)
            fragment.arguments = bundle

            return fragment
        }

        private val LOG = LoggerFactory.getLogger(ResizeFragment::class.java)

        /**
         * Request code that onActivityResult uses to recognise results from both picker variants.
         */
        private const val OPEN_FILES_RESULT_CODE = 18695

        /**
         * Deletes the stored thumbnail of the fragment's page so that it is no longer reused.
         */
        private fun notifyPageChanged(fragment: ResizeFragment) {
            PageThumbnailTask.HELPER.deleteThumbnail(fragment.pageContext.appContext, fragment.pageContext.pageId)
        }

        private fun applyColorChoice(context: PageElement.ResizableHost, color: Int) {
            context.setBackgroundColor(color)
            context.imageStore.clearCache()
        }

        /**
         * The event's right and bottom are used as width and height, and left and top as position.
         * With limiting on, the parts outside the paper are cut off. Example, paper 200 wide: left
         * 150 and width 100 gives 50; left -30 and width 100 gives 70; left -30 and width 300
         * meets neither rule and is capped to 200 by min.
         */
        private fun updateSizeLabels(project: Project,
                                     event: ResizeRequest,
                                     settings: PreferenceSettings,
                                     fragment: ResizeFragment)
        {
            val paperW = project.paper.scaledWidth.toFloat()
            val paperH = project.paper.scaledHeight.toFloat()
            var calcW: Float = event.right
            var calcH: Float = event.bottom

            if (settings.isDisplayDimensionLimited())
            {
                if (event.left >= 0 && event.left + event.right > paperW) {
                    calcW = max(0f, paperW - event.left)
                }
                if (event.top >= 0 && event.top + event.bottom > paperH) {
                    calcH = max(0f, paperH - event.top)
                }

                if (event.left < 0 && event.left + event.right < paperW) {
                    calcW = max(0f, event.right + event.left)
                }
                if (event.top < 0 && event.top + event.bottom < paperH) {
                    calcH = max(0f, event.bottom + event.top)
                }

                calcW = min(calcW, paperW)
                calcH = min(calcH, paperH)
            }

            val unit = settings.getUnit()

            // Falls back to the activity when the fragment is detached from its context.
            val context: Context = fragment.context ?: fragment.resizeActivity

            fragment.widthTextView.text = unit.format(context, calcW)
            fragment.heightTextView.text = unit.format(context, calcH)

            // Cancelling before starting restarts the full five-second countdown on every update.
            fragment.hideLabelTask.cancel()
            fragment.hideLabelTask.start()
        }

        private fun showUnlockBoundariesSnackbar(fragment: ResizeFragment) {
            // The snackbar lasts 10000 ms. Its Settings action opens the settings screen at the
            // lock-boundaries option.
            val sb = fragment.resizeActivity.makeSnackbar(R.string.suggestion_unlock_boundaries, 10000)
            sb.setAction(R.string.settings) { view -> onUnlockBoundariesClicked(fragment, view) }
            sb.show()
        }

        private fun onUnlockBoundariesClicked(fragment: ResizeFragment, view: View) {
            fragment.openSettings(R.id.paper_option_lock_boundaries)
        }
    }
}
