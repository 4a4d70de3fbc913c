/*
 * Hosts the page editor: it holds a Project and a PdfBitmapCache built from it, always replaced
 * together in initProject, and a retained EditorFragment that carries out edits. ResizeFragment
 * instances are swapped into the root container to show one page at a time. Export first picks a
 * target, either a share file or a document from ACTION_CREATE_DOCUMENT. exportImage or exportPdf
 * then writes it on a background task while a wait dialog shows. EventBus events, received between
 * onStart and onStop, flip the shared interactionEnabled and exporting flags and save or delete a
 * ProjectStateStore snapshot. onCreate can recover that snapshot after an unclean exit.
 */
package lu.zentabex.printresizer.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.print.PageRange
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import com.google.android.material.snackbar.Snackbar
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.PrintResizerApplication
import lu.zentabex.printresizer.context.AppContext
import lu.zentabex.printresizer.context.ImageStore
import lu.zentabex.printresizer.context.PageContext
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.dialog.DialogHelper
import lu.zentabex.printresizer.dialog.ExportDialogFactory
import lu.zentabex.printresizer.dialog.PageRangeDialog
import lu.zentabex.printresizer.element.ElementGroup
import lu.zentabex.printresizer.element.ElementPDF
import lu.zentabex.printresizer.element.ElementText
import lu.zentabex.printresizer.element.ElementTextGroup
import lu.zentabex.printresizer.element.ResizableElement
import lu.zentabex.printresizer.events.FilterFlag
import lu.zentabex.printresizer.events.Flag
import lu.zentabex.printresizer.events.Marker
import lu.zentabex.printresizer.exceptions.ErrorCodeException
import lu.zentabex.printresizer.extensions.dismissIfShowing
import lu.zentabex.printresizer.extensions.getProject
import lu.zentabex.printresizer.extensions.getTextHeight
import lu.zentabex.printresizer.extensions.isUnusable
import lu.zentabex.printresizer.extensions.scaleInPlace
import lu.zentabex.printresizer.extensions.toRectF
import lu.zentabex.printresizer.layout.Anchor
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.listeners.ElementListListener
import lu.zentabex.printresizer.model.ErrorDialogs
import lu.zentabex.printresizer.model.FileUtils
import lu.zentabex.printresizer.model.FloatRect
import lu.zentabex.printresizer.model.FloatSize
import lu.zentabex.printresizer.model.MeasurementUnits
import lu.zentabex.printresizer.model.Paper
import lu.zentabex.printresizer.model.ProjectStateStore
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.pdf.PdfExporter
import lu.zentabex.printresizer.project.PdfBitmapCache
import lu.zentabex.printresizer.project.Project
import lu.zentabex.printresizer.project.ProjectPageContext
import lu.zentabex.printresizer.resize.EditorFragment
import lu.zentabex.printresizer.resize.ResizeFragment
import lu.zentabex.printresizer.settings.PreferenceSettings
import lu.zentabex.printresizer.render.ExecutorHolder
import lu.zentabex.printresizer.tasks.AsyncTask
import lu.zentabex.printresizer.tasks.BitmapWriteTask
import lu.zentabex.printresizer.tasks.PageExportTask
import lu.zentabex.printresizer.tasks.PrintJob
import lu.zentabex.printresizer.loading.ImageRequest
import lu.zentabex.printresizer.units.UnitSystems
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.slf4j.LoggerFactory

/**
 * Also serves as the ElementListListener, so image loading reports back through
 * onInteractionRequired, setBusy and onOperationFinished.
 */
class ResizeActivity : AppCompatActivity(), ElementListListener {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * The same instance is handed to every PdfBitmapCache in initProject, so setting it here is
     * seen by the cache. It is false only while an export Flag event is active.
     */
    val interactionEnabled = AtomicBoolean(true)

    /**
     * True between the enabling and disabling export Flag events, set and cleared in
     * onExportStateEvent.
     */
    val exporting = AtomicBoolean(false)

    /**
     * Set by startImageCreateDocument and read back in onActivityResult once the document picker
     * returns. onSaveInstanceState does not write it, so a recreated activity sees null and the
     * image export is only logged.
     */
    @Transient
    private var exportFormat: Bitmap.CompressFormat? = null

    /**
     * Quality passed to the bitmap writer for a picked-document export; stays at 100 until
     * startImageCreateDocument sets it.
     */
    @Transient
    private var exportQuality = 100

    /**
     * Page to export once the picker returns; when null, onActivityResult falls back to the
     * project's first page.
     */
    @Transient
    private var exportPageId: TypedUuid? = null

    /**
     * Time of the last back press that showed the exit toast; starts at 0, so the first press at
     * the root always shows the toast.
     */
    @Transient
    private var lastBackPressTime: Long = 0

    /**
     * Multi-page PDF export used by createExporter when multipage is enabled, always over
     * PageRange.ALL_PAGES. uri is kept only for the log message in onFailure.
     */
    private class PdfExportTask(
            private val uri: Uri?,
            private val activity: ResizeActivity,
            imageStore: ImageStore,
            private val outputStream: () -> OutputStream,
            ranges: Array<PageRange>) : PrintJob(activity,
            imageStore,
            null,
            ranges,
            outputStream, null) {

        override fun onFailure(e: Throwable) {
            // I/O and permission failures are only logged here; PrintJob rethrows every failure to
            // exportPdf's error listener, which shows the one error dialog.
            if (e is IOException || e is SecurityException) {
                LOG.warn("Could not export PDF to {}", uri, e)
            } else {
                // Failures other than I/O or permission errors leave onFailure unchanged.
                throw e
            }
        }
    }

    /**
     * Found by tag or added in onCreate. Because it is lateinit, undo, flip, rotate and loadImages
     * must not run before onCreate.
     */
    private lateinit var stateFragment: EditorFragment
    /**
     * Always rebuilt in initProject next to project, so it never refers to a replaced project.
     */
    private lateinit var projectContext: PdfBitmapCache
    /**
     * Assigned only through initProject; onCreate guarantees it is initialised before
     * super.onCreate.
     */
    lateinit var project: Project
        private set

    /**
     * Non-null while a wait dialog from setBusy is up; onOperationFinished clears it once no
     * operations remain.
     */
    private var loadingDialog: AlertDialog? = null

    /**
     * Captured before super.attachBaseContext so the base context is available to callers from the
     * very start.
     */
    var attachedBaseContext: Context? = null
        private set

    /**
     * Runs only on a fresh start with no saved bundle. A snapshot from ProjectStateStore becomes
     * the project and a 4-second snackbar reports it. Disk reads on the main thread are briefly
     * allowed, and the previous StrictMode policy is restored in finally even when loading throws.
     * Any exception is logged and swallowed, so onCreate then falls back to a new project.
     */
    private fun recoverPreviousState() {
        val policy = StrictMode.allowThreadDiskReads()
        try {
            ProjectStateStore.INSTANCE.loadState(this)?.also {
                initProject(it)
                Snackbar.make(findViewById(android.R.id.content), R.string.recovered_previous_state, 4000).show()
            }
        } catch (e: Exception) {
            LOG.warn("Recovering from previous state failed", e)
        } finally {
            StrictMode.setThreadPolicy(policy)
        }
    }

    /**
     * Called from both onStart and onActivityResult. The isRegistered check matters because
     * EventBus rejects registering the same subscriber twice.
     */
    private fun registerEventBus() {
        EventBus.getDefault().let { eventBus ->
            if (!eventBus.isRegistered(this)) eventBus.register(this)
        }
    }

    /**
     * Every project change goes through here, so the cache always wraps the current project and
     * shares interactionEnabled with this activity.
     */
    private fun initProject(v: Project) {
        project = v
        projectContext = PdfBitmapCache(storage, v, interactionEnabled, lu.zentabex.printresizer.file.DefaultFileOps(), true)
    }

    /**
     * Turns a file in the generated directory into a content URI through FileProvider and grants
     * the receiving app read access. The MIME type is resolved from that URI before the chooser
     * opens.
     */
    private fun shareFile(file: File) {
        val fileUri = FileProvider.getUriForFile(this,
                "org.example.printresizer.provider",
                file)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = FileUtils.getMimeType(contentResolver, fileUri)
        startActivity(Intent.createChooser(shareIntent, resources
                .getText(R.string.export_as_shared_description)))
    }

    /**
     * With a null uri the image is written to a new file in the generated directory and shared
     * afterwards. Otherwise it goes to the document the user picked. The wait dialog is shown
     * first and each exit path dismisses it. When the target cannot be opened, an I/O or
     * permission error shows export_target_error and returns before any task starts. Other
     * exceptions propagate.
     */
    private fun exportImage(uri: Uri?, pageId: TypedUuid, target: Bitmap.CompressFormat, quality: Int) {
        val dialog = DialogHelper.INSTANCE.createWaitDialog(this, false)
        dialog.show()
        val file: File?
        val stream: OutputStream
        if (uri == null) {
            // The extension comes from the enum name, so PNG gives "png", JPEG gives "jpeg" and
            // WEBP gives "webp". The file name is then "export" followed by the current millis and
            // that extension.
            val ext = target.name.lowercase(Locale.getDefault())
            file = File(storage.generatedDir,
                    String.format("export%d.%s", System.currentTimeMillis(), ext))
            try {
                stream = FileOutputStream(file)
            } catch (e: Exception) {
                when (e) {
                    is IOException, is SecurityException -> {
                        LOG.warn("Could not export image to {}", file.absolutePath, e)
                        dialog.dismissIfShowing()
                        ErrorDialogs.showError(this, R.string.export_target_error, e)
                        return
                    }
                    else -> throw e
                }
            }

        } else {
            file = null
            try {
                // A null stream is turned into an IOException so it reaches the same handler as a
                // failed open.
                stream = contentResolver.openOutputStream(uri) ?: throw IOException("Got null output stream")
            } catch (e: Exception) {
                when (e) {
                    is IOException, is SecurityException -> {
                        LOG.warn("Could not export image to {}", uri, e)
                        dialog.dismissIfShowing()
                        ErrorDialogs.showError(this, R.string.export_target_error, e)
                    }
                    else -> throw e
                }
                return
            }
        }

        // Binds the shared cache to the one page being exported.
        val pageContext = ProjectPageContext(projectContext, pageId)

        val task = BitmapWriteTask(pageContext, stream, target, quality)
        task.setResultListener {
            dialog.dismissIfShowing()
            // file is null for picked documents, so only share exports open the chooser.
            file?.also(::shareFile)
        }
        task.setErrorListener { e ->
            LOG.warn("Creating PNG failed", e)
            dialog.dismissIfShowing()
            ErrorDialogs.showError(this@ResizeActivity, R.string.generic_action_error, e)
        }
        task.executeDefault()
    }

    /**
     * Unlike exportImage, no stream is opened before the task starts. A failure to open the target
     * only surfaces through the error listener, where IOException or SecurityException chooses
     * export_target_error and anything else chooses generic_action_error.
     */
    private fun exportPdf(uri: Uri?) {
        val dialog = DialogHelper.INSTANCE.createWaitDialog(this, false)
        dialog.show()
        val pdfFile: File?
        val outputStreamProvider: () -> OutputStream
        if (uri == null) {
            pdfFile = File(storage.generatedDir,
                    String.format("export%d.pdf", System.currentTimeMillis()))
            // The output stream is created by the provider, not here. The exporter calls it on the
            // print executor.
            outputStreamProvider = { FileOutputStream(pdfFile) }
        } else {
            pdfFile = null
            outputStreamProvider = { contentResolver.openOutputStream(uri) ?: throw IOException("Could not open output stream") }
        }
        // createExporter decides between the first-page-only exporter and the multi-page job.
        val task = createExporter(uri, this, projectContext, outputStreamProvider)
        task.setResultListener {
            dialog.dismissIfShowing()
            pdfFile?.also(::shareFile)
        }
        task.setErrorListener { e ->
            LOG.warn("Creating PDF failed", e)
            dialog.dismissIfShowing()
            ErrorDialogs.showError(this@ResizeActivity, if (e is IOException || e is SecurityException) R.string.export_target_error else R.string.generic_action_error, e)
        }
        task.executeDefault()
    }

    /**
     * Uses the top back-stack entry: its breadcrumb text if set, else its breadcrumb resource when
     * non-zero, else an empty title. With three entries, index 2 is read. An empty back stack
     * gives index -1, which takeIf rejects, so the title is "".
     */
    private fun updateBreadcrumbTitle() {
        val titleText = (supportFragmentManager.backStackEntryCount - 1).takeIf { it >= 0 }
                ?.let { supportFragmentManager.getBackStackEntryAt(it) }
                ?.let { backStackEntry ->
                    backStackEntry.breadCrumbTitle
                            ?: backStackEntry.breadCrumbTitleRes.takeIf { it != 0 }?.let { getString(it) } ?: ""
                } ?: ""
        supportActionBar?.title = titleText
    }

    /**
     * Acts once per locale string; a locale equal to lastCheckedUnitLocale returns immediately.
     * Otherwise the unit system inferred from the locale is applied when it differs from the
     * current unit and is known to UnitSystems. With askFirst it is offered through a 10-second
     * snackbar, otherwise applied directly. The locale is recorded as checked in every case, so
     * ignoring the snackbar means it is not offered again for that locale.
     */
    private fun applyLocale(locale: Locale, askFirst: Boolean) {
        if (locale.toString() == settings.lastCheckedUnitLocale) return

        val inferredUnitId = MeasurementUnits.unitSystemFor(locale)
        if (inferredUnitId != settings.unit.id) {
            UnitSystems.INSTANCE.byId[inferredUnitId]?.also { inferredUnit ->
                if (askFirst) {
                    Snackbar.make(findViewById(android.R.id.content),
                            inferredUnit.switchLabelRes,
                            10000).apply {
                        setAction(R.string.yes) { settings.unit = inferredUnit }
                        show()
                    }
                } else {
                    settings.unit = inferredUnit
                }
            }
        }

        settings.lastCheckedUnitLocale = locale.toString()
    }

    /**
     * The export settings go into fields because the picked URI only arrives later in
     * onActivityResult. The suggested name is "export." plus the format's extension. A device with
     * no app for ACTION_CREATE_DOCUMENT gets a dialog instead of a crash.
     */
    private fun startImageCreateDocument(format: ExportDialogFactory.ExportFormat, compressFormat: Bitmap.CompressFormat, quality: Int, pageId: TypedUuid) {
        exportFormat = compressFormat
        exportQuality = quality
        exportPageId = pageId
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = format.mimeType
        val newName = String.format("export.%s", format.extension)
        intent.putExtra(Intent.EXTRA_TITLE, newName)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, INTENT_REQUEST_CREATE_IMAGE_FOR_EXPORT)
        } catch (e: ActivityNotFoundException) {
            LOG.warn("Could not launch external activity to export image", e)
            DialogHelper.INSTANCE.showFormatted(this, R.string.export_error_no_chooser_app)
        }
    }

    /**
     * Same flow as the image picker, but no state needs storing: the PDF export reads everything
     * from the project when the result arrives.
     */
    private fun startPdfCreateDocument() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_TITLE, "export.pdf")
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, INTENT_REQUEST_CREATE_PDF_FOR_EXPORT)
        } catch (e: ActivityNotFoundException) {
            LOG.warn("Could not launch external activity to export PDF", e)
            DialogHelper.INSTANCE.showFormatted(this, R.string.export_error_no_chooser_app)
        }
    }

    /**
     * Runs on every onResume. EXTRA_STREAM is removed after it is read so a later resume does not
     * import the same images again. ACTION_SEND yields one URI and ACTION_SEND_MULTIPLE yields the
     * list. Any other action yields an empty list, which still reaches loadImages. Null URIs are
     * dropped, and non-image types get a dialog.
     */
    private fun handleIncomingIntent(pageContext: PageContext) {
        val intent = intent
        val action = intent.action
        val type = intent.type
        if (action != null && intent.hasExtra(Intent.EXTRA_STREAM)) {
            if (type != null && type.startsWith("image/")) {
                val uriList: List<Uri?> = when (action) {
                    Intent.ACTION_SEND -> listOf(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                    Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
                    else -> emptyList()
                }
                intent.removeExtra(Intent.EXTRA_STREAM)
                loadImages(ImageRequest.fromUris(uriList.filterNotNull()), pageContext)
            } else {
                LOG.warn("Wrong media type: {}", intent.type)
                intent.removeExtra(Intent.EXTRA_STREAM)
                DialogHelper.INSTANCE.showFormatted(this, R.string.wrong_media_type)
            }
        }
    }

    /**
     * With multipage disabled only the project's first page is exported, through PdfExporter.
     * Otherwise the PdfExportTask job covers all pages. Both write through the same lazy stream
     * provider.
     */
    private fun createExporter(uri: Uri?, context: Context, imageStore: ImageStore, outputStreamProvider: () -> OutputStream): AsyncTask<Void> {
        return if (!settings.isMultipageEnabled) {
            PdfExporter(context,
                    ProjectPageContext(imageStore, project.pages.first().id),
                    outputStreamProvider)
        } else {
            val ranges = arrayOf(PageRange.ALL_PAGES)
            PdfExportTask(uri, this, imageStore, outputStreamProvider, ranges)
        }
    }

    /**
     * The page and element ids come back as "pageId" and "resizableId" extras. A missing id, or a
     * page or element removed in the meantime, ends the call silently. On RESULT_OK the crop
     * rectangle is scaled by the smaller ratio of element size to whole image. For example, a
     * 200x100 element on a 1000x1000 image gives min(0.2, 0.1) = 0.1. The cropped image is applied
     * through stateFragment only when canCrop returns false. Result codes other than OK and
     * CROP_RESULT_ERROR are ignored.
     */
    private fun handleCropResult(resultCode: Int, intent: Intent?) {
        val result = CropImage.getActivityResult(intent)
        when (resultCode) {
            Activity.RESULT_OK -> {
                val pageId = intent?.getParcelableExtra<TypedUuid>("pageId") ?: return
                val resizableId = intent?.getParcelableExtra<TypedUuid>("resizableId") ?: return
                val imageUri = result.uri
                val page = project.pages[pageId] ?: return
                val resizable = page.elementList[resizableId] ?: return
                val currentContent = resizable.content
                val cropRect = result.wholeImageRect.toRectF()
                val drawingBounds = result.cropRect.toRectF().apply {
                    scaleInPlace(min(resizable.size.width / cropRect.width(), resizable.size.height / cropRect.height()))
                }
                val pageContext = ProjectPageContext(projectContext, pageId)
                val alreadyEqual = currentContent.canCrop(drawingBounds, PageElement.FACTORY.createElement(pageContext, resizable))
                if (!alreadyEqual) {
                    stateFragment.updateCroppedImage(pageContext, resizable, imageUri)
                }
            }
            CROP_RESULT_ERROR -> {
                val error = result.error
                LOG.error("An error occurred while cropping", error)
                DialogHelper.INSTANCE.showFormatted(this, R.string.crop_error)
            }
        }
    }

    fun undo() {
        stateFragment.undo(projectContext)
    }

    /**
     * Storing the media size in settings makes onCreate start later new projects on this paper.
     * Invalidating the menu refreshes undo availability.
     */
    fun setPaper(paper: Paper) {
        settings.setMediaSize(paper.mediaSize)
        project.setPaper(paper, projectContext)
        invalidateOptionsMenu()
    }

    fun toggleBoundariesLock() {
        stateFragment.toggleBoundariesLock(projectContext, settings)
    }

    /**
     * With share set, the file is written to the generated directory and then offered through the
     * chooser. Without it, the user first picks a destination via ACTION_CREATE_DOCUMENT. A
     * non-PDF format without a compress format is only logged.
     */
    fun showExportDialog(currentPageId: TypedUuid) {
        ExportDialogFactory.createExportDialog(this, object : ExportDialogFactory.ExportListener {
            override fun onExport(format: ExportDialogFactory.ExportFormat, quality: Int, share: Boolean) {
                if (share) {
                    if (format == ExportDialogFactory.ExportFormat.PDF) {
                        exportPdf(null)
                    } else if (format.compressFormat != null) {
                        exportImage(null, currentPageId, format.compressFormat!!, quality)
                    } else {
                        LOG.warn("Export failed, no bitmap format specified")
                    }
                } else {
                    if (format == ExportDialogFactory.ExportFormat.PDF) {
                        startPdfCreateDocument()
                    } else if (format.compressFormat != null) {
                        startImageCreateDocument(format, format.compressFormat!!, quality, currentPageId)
                    } else {
                        LOG.warn("Export failed, no bitmap format specified")
                    }
                }
            }
        }).show()
    }

    // The page the editor shows, or the first page when none is shown
    val currentPage get() = (supportFragmentManager.findFragmentByTag(FRAG_TAG_RESIZE) as? ResizeFragment)?.let { project.pages[it.pageContext.pageId] } ?: project.pages.first()

    // Scales the elements to the paper width and stacks them vertically, optionally as one group
    fun addTextElements(elements: List<ElementText>, group: Boolean, pageId: TypedUuid): Boolean {
        // An empty list or an unknown page adds nothing and returns false.
        if (elements.isEmpty()) return false
        val page = project.pages[pageId] ?: return false
        val pageWidth = project.paper.scaledWidth
        val pageHeight = project.paper.scaledHeight
        // Every size is measured and validated before the first addElement, so any failure below
        // leaves the page unchanged.
        val sizes = arrayOfNulls<FloatSize>(elements.size)
        var maxWidth = 0f
        for ((index, element) in elements.withIndex()) {
            val width = ElementText.measureText(element)
            val height = ElementText.getFontMetrics(element).getTextHeight()
            try {
                // FloatSize rejects some values with IllegalArgumentException; catching it here
                // turns that into a false return rather than a crash.
                sizes[index] = FloatSize(width, height)
            } catch (e: IllegalArgumentException) {
                LOG.error("Wrongly calculated element sizes calculated: width=$width, height=$height", e)
                return false
            }
            maxWidth = Math.max(maxWidth, width)
        }
        // maxWidth is the divisor in the next loop, so a value rejected by isUnusable stops here.
        if (maxWidth.isUnusable()) return false

        // A single element is never grouped, even when group is true.
        val grouped = elements.size > 1 && group
        var totalHeight = 0f
        for (index in elements.indices) {
            val size = sizes[index]!!
            // Widths are scaled so the widest text spans the page and the aspect ratio is kept.
            // With a page width of 200 and measured sizes 100x20 and 50x10, the results are 200x40
            // and 100x20, for a totalHeight of 60.
            val width = pageWidth * (size.width / maxWidth)
            val height = width * (size.height / size.width)
            val scaledSize: FloatSize
            try {
                scaledSize = FloatSize(width, height)
            } catch (e: IllegalArgumentException) {
                LOG.error("Wrongly re-calculated element sizes calculated: width=$width, height=$height", e)
                return false
            }
            sizes[index] = scaledSize
            totalHeight += scaledSize.height
        }

        // Continuing the example, averageHeight is 30. On a page 300 high, ungrouped text starts
        // at (300 - 60) / 2 = 120 and steps by 30. Overflowing text is squeezed: 3 elements with a
        // total height of 600 on a 300 page step by 300/600*200 = 100. A single overflowing
        // element sits at the top.
        val averageHeight = totalHeight / elements.size
        var y: Float
        val step: Float
        if (grouped) {
            step = averageHeight
            y = 0f
        } else if (totalHeight <= pageHeight) {
            y = (pageHeight - totalHeight) / 2f
            step = averageHeight
        } else if (elements.size == 1) {
            y = 0f
            step = 0f
        } else {
            step = pageHeight / totalHeight * averageHeight
            y = 0f
        }

        val groupMembers = if (grouped) ArrayList<ElementGroup.ElementHolder<ElementText>>() else null
        // Starting at averageHeight - step and adding step per member, with step = averageHeight,
        // gives a final height of count * averageHeight, or 60 in the example.
        var groupHeight = averageHeight - step
        var groupWidth = 0f
        for ((index, element) in elements.withIndex()) {
            val size = sizes[index]!!
            val position = PointF(0f, y)
            y += step
            if (groupMembers != null) {
                groupWidth = Math.max(groupWidth, size.width)
                groupHeight += step
                groupMembers.add(ElementGroup.ElementHolder(element, position, size))
                continue
            }
            // Each ungrouped element is enlarged or shrunk to fit the page on its tighter axis. In
            // the example, 100x20 scales by min(200/100, 300/20) = 2 to 200x40.
            val fittedSize = size.scaled(Math.min(pageWidth / size.width, pageHeight / size.height))
            page.addElement(element, fittedSize, position, projectContext)
        }

        if (groupMembers != null) {
            // The group keeps its members' layout and is scaled as a whole at (0, 0). The example
            // group of 200x60 gets scale min(200/200, 300/60) = 1.
            val scale = Math.min(pageWidth / groupWidth, pageHeight / groupHeight)
            val groupSize: FloatSize
            try {
                groupSize = FloatSize(groupWidth, groupHeight)
            } catch (e: IllegalArgumentException) {
                LOG.error("Wrongly calculated group size detected: width=$groupWidth, height=$groupHeight", e)
                return false
            }
            val textGroup = ElementTextGroup(groupSize, groupMembers)
            page.addElement(textGroup, groupSize.scaled(scale), PointF(0f, 0f), projectContext)
        }
        return true
    }

    fun flip(resizable: ResizableElement, pageContext: PageContext, axis: Orientation) {
        stateFragment.flip(pageContext, resizable, axis)
    }

    fun rotate(resizable: ResizableElement, pageContext: PageContext, degrees: Int) {
        stateFragment.rotate(pageContext, resizable, degrees)
    }

    /**
     * After the user confirms, the top back-stack entry is popped and the saved snapshot deleted.
     * A fresh Project with the current boundary-lock setting is installed and its first page shown
     * with no back entry.
     */
    fun clearWorkspace() {
        DialogHelper.INSTANCE.askConfirmation(this, R.string.clear_workspace_confirm) {
            if (it) {
                supportFragmentManager.popBackStackImmediate()
                ProjectStateStore.INSTANCE.deleteStateAsync(this)
                val project = Project(settings.areBoundariesLocked())
                initProject(project)
                navigateToPage(project.pages.first().id, allowBack = false)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        attachedBaseContext = base
        super.attachBaseContext(base)
    }

    /**
     * Application-wide storage read on every access, not a field of this activity.
     */
    val storage: AppContext
        get() = PrintResizerApplication.storage

    /**
     * Skipped while finishing so no dialog is attached to a dying activity. The requests chosen in
     * the dialog are loaded into the same page.
     */
    override fun onInteractionRequired(uris: List<ImageRequest>, pageContext: PageContext) {
        if (this.isFinishing) return

        PageRangeDialog.show(this, uris) { loadImages(it, pageContext) }
    }

    /**
     * Exposes the cache as an ImageStore; it changes whenever initProject runs.
     */
    val imageStore: ImageStore
        get() = projectContext

    val settings: PreferenceSettings
        get() = PrintResizerApplication.settings

    /**
     * handleCropResult later reads the page and element ids passed here from the result extras.
     */
    fun openCropper(resizable: ResizableElement, bitmapId: TypedUuid, pageId: TypedUuid) {
        CoolerCropImageActivity.Companion.start(this, projectContext.getBitmapUri(bitmapId), pageId, resizable.elementId)
    }

    /**
     * At most one wait dialog exists; repeated calls while it is showing are ignored, so one
     * dismissal in onOperationFinished is enough.
     */
    override fun setBusy(withHint: Boolean) {
        if (loadingDialog?.isShowing == true) return
        loadingDialog = DialogHelper.INSTANCE.createWaitDialog(this, withHint)
        loadingDialog!!.show()
    }

    /**
     * For PDF elements the cropper receives a rendered JPEG at quality 75 instead of a stored
     * bitmap. It is sized so the element's limiting side matches the display's larger dimension.
     * On a 1080x1920 display a 200x100 element gives pxPerUnit = min(9.6, 19.2) = 9.6 and a
     * 1920x960 image. On success the file is opened in the crop activity.
     */
    fun preRenderAndCrop(resizable: ResizableElement, element: ElementPDF, pageContext: PageContext) {
        val folder: File = projectContext.appContext.generatedDir
        val fileName = "pc" + System.currentTimeMillis() + ".jpg"
        val outputFile = File(folder, fileName)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val maxDim = Math.max(metrics.widthPixels, metrics.heightPixels).toFloat()
        val pxPerUnit = min(maxDim / resizable.size.width, maxDim / resizable.size.height)
        val size = FloatSize(pxPerUnit * resizable.size.width, pxPerUnit * resizable.size.height)
        val task = PageExportTask(element, size, pageContext, outputFile, Bitmap.CompressFormat.JPEG, 75)
        task.setResultListener { file ->
            val outputFileUri = Uri.fromFile(file)
            CoolerCropImageActivity.Companion.start(this@ResizeActivity, outputFileUri, pageContext.pageId, resizable.elementId)
        }
        task.setErrorListener { e -> LOG.error("An error occurred while pre-rendering PDF into a bitmap", e);DialogHelper.INSTANCE.showFormatted(this, R.string.crop_error) }
        task.executeDefault()
    }

    /**
     * remaining counts operations still running. The wait dialog is closed only when it reaches
     * zero or below, while menu refresh, cache clearing and error dialogs apply to every call.
     * Nothing runs once the activity is finishing.
     */
    override fun onOperationFinished(remaining: Int, refreshMenu: Boolean, clearCache: Boolean, error: ErrorCodeException?) {
        if (this.isFinishing) return

        if (refreshMenu) invalidateOptionsMenu()
        if (clearCache) projectContext.clearCache()
        val dialog = loadingDialog
        if (remaining <= 0 && dialog != null) {
            dialog.dismissIfShowing()
            loadingDialog = null
        }
        if (error != null) {
            DialogHelper.INSTANCE.showFormatted(this, error.code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Registration goes through the guarded helper, so this is harmless whether or not onStart
        // has already registered.
        registerEventBus()
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            INTENT_REQUEST_RESIZE_CROP -> handleCropResult(resultCode, intent)
            // This request code's result is accepted and ignored.
            INTENT_REQUEST_RESIZE_WRITE -> {}
            // A PDF export starts only on RESULT_OK with result data; the data URI becomes the
            // export target.
            INTENT_REQUEST_CREATE_PDF_FOR_EXPORT -> if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    exportPdf(intent.data)
                }
            }
            INTENT_REQUEST_CREATE_IMAGE_FOR_EXPORT -> {
                if (resultCode == Activity.RESULT_OK) {
                    val format = exportFormat
                    // If the page id did not survive, the first page is exported instead.
                    val pageId = exportPageId ?: project.pages.first().id
                    if (intent == null) {
                        LOG.warn("Exporting or sharing image failed due to result data being null")
                    } else if (format != null) {
                        exportImage(intent.data, pageId, format, exportQuality)
                    } else {
                        LOG.warn("Exporting or sharing image failed due to unspecified bitmap export format")
                    }
                }
            }
        }
    }

    /**
     * Fragment back-stack entries are popped first. At the root, leaving needs two presses within
     * 2000 ms. Presses at 0 and 1500 ms leave, while presses at 0 and 2500 ms show the toast again
     * and restart the window.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastBackPressTime > 2000) {
            lastBackPressTime = now
            Toast.makeText(this,
                    getString(R.string.confirm_back, getString(R.string.app_name)),
                    Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the first configured locale is checked, and the user is asked before units change.
        val locale = ConfigurationCompat.getLocales(newConfig).get(0)
        applyLocale(locale, true)
    }

    override fun onCreate(bundle: Bundle?) {
        // A saved bundle restores the parcelled project. With no bundle, a crash snapshot is tried
        // instead. A bundle without the project key falls through to a new project below.
        if (bundle != null) {
            LOG.debug("Load previous state")
            if (bundle.containsKey(BUNDLE_KEY_PROJECT)) {
                val project = bundle.getParcelable<Project>(BUNDLE_KEY_PROJECT)!!
                initProject(project)
            }
        } else {
            recoverPreviousState()
        }

        // This runs before super.onCreate so both fields already exist when super.onCreate
        // restores fragments. A new project takes the media size stored by setPaper.
        if (!this::project.isInitialized || !this::projectContext.isInitialized) {
            LOG.debug("Initialize new project")
            initProject(Project(settings.areBoundariesLocked()))
            val mediaSize = settings.getMediaSize()
            project.setPaper(project.paper.withMediaSize(mediaSize),
                    projectContext)
        }

        super.onCreate(bundle)
        setContentView(R.layout.activity_resize)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updateBreadcrumbTitle()

        val extras = intent.extras
        // keepProjectInCache is skipped only when the launch intent carries a true
        // "plz_no_cleanup" extra.
        if (extras == null || !extras.getBoolean("plz_no_cleanup", false)) {
            storage.keepProjectInCache(project.projectId)
        }

        val fm = supportFragmentManager
        fm.addOnBackStackChangedListener { this.updateBreadcrumbOnBackStack() }
        // Looked up by tag so a recreated activity reuses the existing EditorFragment. The
        // fragment is added only when none is found.
        stateFragment = (fm.findFragmentByTag(BUNDLE_KEY_RETAINED_STATE) ?: EditorFragment().also {
            fm.beginTransaction().apply {
                add(it, BUNDLE_KEY_RETAINED_STATE)
                commit()
            }
        }) as EditorFragment

        // On recreation the fragment manager restores the page fragment itself, so navigation is
        // only needed on a fresh start.
        if (bundle == null) {
            navigateToPage(project.pages.first().id, allowBack = false)
        }
    }

    private fun updateBreadcrumbOnBackStack() {
        updateBreadcrumbTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_main_v2, menu)
        return true
    }

    /**
     * While an export runs, a snapshot is saved, interaction is disabled for the cache and the
     * cache is paused. The disabling event undoes these in reverse order and deletes the snapshot.
     */
    @Subscribe
    fun onExportStateEvent(event: Flag) {
        LOG.info("Received export state event started={}", event.enabled)
        if (event.enabled) {
            // Start snapshot
            ProjectStateStore.INSTANCE.saveStateAsync(this, project)
            exporting.set(true)
            interactionEnabled.set(false)
            storage.getCache().pause()
        } else {
            storage.getCache().resume()
            interactionEnabled.set(true)
            exporting.set(false)
            // Remove snapshot
            ProjectStateStore.INSTANCE.deleteStateAsync(this)
        }
    }

    /**
     * Only saves or deletes the snapshot; interaction and the cache are left as they are.
     */
    @Subscribe
    fun onFilterStateEvent(event: FilterFlag) {
        if (event.enabled) {
            // Start snapshot
            ProjectStateStore.INSTANCE.saveStateAsync(this, project)
        } else {
            // Remove snapshot
            ProjectStateStore.INSTANCE.deleteStateAsync(this)
        }
    }

    @Subscribe
    fun onHistoryChanged(event: Marker) {
        // EventBus by default delivers on the posting thread, so the menu refresh is moved to the
        // UI thread. The refresh re-evaluates undo in onPrepareOptionsMenu.
        runOnUiThread { this.invalidateOptionsMenu() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the next onResume import a newly shared item rather
        // than reread the launch intent.
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_about -> DialogHelper.INSTANCE.showAbout(this)
            // Up goes back one fragment level, or finishes the activity when the back stack is
            // empty.
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.item_undo)?.apply {
            // Undo is enabled only when the project has recorded actions; onHistoryChanged
            // triggers this re-evaluation.
            isEnabled = project.hasActions()
        }
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            menu.findItem(R.id.item_print)?.apply {
                isVisible = false
            }
            //If printing is not supported, still export features
            menu.findItem(R.id.item_export)?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 3537) {
            if (grantResults.isNotEmpty()) {
                val state = grantResults[0]
            }
        }
    }

    /**
     * Imports go into the page being shown, or into the first page when no page fragment is found.
     */
    override fun onResume() {
        super.onResume()

        val fragment = supportFragmentManager.findFragmentByTag(FRAG_TAG_RESIZE)
        val pageContext = if (fragment is ResizeFragment) {
            fragment.pageContext
        } else {
            ProjectPageContext(projectContext, projectContext.project.pages.first().id)
        }
        handleIncomingIntent(pageContext)
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)

        // Guarded because project is lateinit; onCreate reads this key back. The export fields are
        // not saved.
        if (this::project.isInitialized) state.putParcelable(BUNDLE_KEY_PROJECT, project)
    }

    override fun onStart() {
        super.onStart()

        var eos = false
        var firstStart = false
        try {
            val lastUsedVersion = settings.getLastVersion()
            // A negative stored version marks the first start, and a first start also counts as
            // older than 800.
            firstStart = lastUsedVersion < 0
            // The notice appears only once per version change, because the current code is stored
            // right after. A read or write failure is logged and the start continues.
            if (lastUsedVersion != CURRENT_VERSION_CODE) {
                if (lastUsedVersion < 800 && Build.VERSION.SDK_INT < 22) { //Because KitKat and Lollipop will reach end of support
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.upcoming_eos,
                                    if (Build.VERSION.SDK_INT == 21) "Android Lollipop (5.0)" else "Android KitKat"
                            ),
                            30000).run {
                        this.setAction(R.string.learn_more) { DialogHelper.INSTANCE.showEndOfSupport(this@ResizeActivity) }
                        show()
                    }
                    eos = true
                }
                settings.setLastVersion(CURRENT_VERSION_CODE)
            }
        } catch (e: Exception) {
            LOG.warn("Could not read or save last used app version", e)
        }

        val systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
        // On the first start units switch silently; later starts ask through a snackbar.
        applyLocale(systemLocale, !firstStart)

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            // eos is true only when the end-of-support snackbar was shown, so at most one of the
            // two snackbars appears.
            if (eos) {
                //Show nothing, since there is an EOS warning
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.feature_printing_unsupported, 10000).run {
                    this.setAction(android.R.string.ok) { }
                    show()
                }
            }
        }

        registerEventBus()
    }

    override fun onStop() {
        super.onStop()

        // Paired with registerEventBus in onStart, so events are not handled while stopped.
        EventBus.getDefault().unregister(this)

        // When the activity is finishing, the snapshot is deleted so the next onCreate does not
        // offer to recover it.
        if (isFinishing) {
            ProjectStateStore.INSTANCE.deleteStateAsync(this)
        }
    }

    /**
     * A snapshot of the page's project is saved before loading and deleted in the completion
     * callback. recoverPreviousState can therefore only pick it up if loading never finished. Any
     * failed image shows a 4-second snackbar.
     */
    fun loadImages(uris: List<ImageRequest>, pageContext: PageContext) {
        ProjectStateStore.INSTANCE.saveStateAsync(
                this,
                pageContext.getProject()
        )
        stateFragment.loadPictures(pageContext, uris) { failed ->
            if (failed > 0) {
                Snackbar.make(findViewById(android.R.id.content), R.string.img_load_error, 4000).show()
            }
            ProjectStateStore.INSTANCE.deleteStateAsync(this)
        }
    }

    /**
     * Anchored to the content root like the other snackbars here.
     */
    fun makeSnackbar(contentRes: Int, duration: Int): Snackbar {
        return Snackbar.make(findViewById(android.R.id.content), contentRes, duration)
    }

    /**
     * Aligns the element to the anchor with the given margins on the current paper, optionally
     * scaling it. A missing page, element list or element makes this a no-op.
     */
    fun applyMargins(position: Anchor, margins: FloatRect, scale: Boolean, id: TypedUuid, pageId: TypedUuid) {
        val page = project.pages[pageId] ?: return
        val elementList = page.elementList ?: return
        val element = elementList[id] ?: return
        val paper = project.paper
        element.alignTo(position,
                margins,
                scale,
                paper,
                PageElement.FACTORY.createElement(ProjectPageContext(projectContext, pageId), element))
    }

    /**
     * The page fragment is replaced under FRAG_TAG_RESIZE without adding to the back stack, so
     * currentPage and onResume can find it by tag. allowBack only controls whether the top
     * back-stack entry is popped first.
     */
    fun navigateToPage(pageId: TypedUuid, allowBack: Boolean = true) {
        val fragment = ResizeFragment.FACTORY.newInstance(pageId)
        val fm = supportFragmentManager
        if (allowBack) {
            fm.popBackStackImmediate()
        }
        fm.beginTransaction().run {
            replace(R.id.rootContainer, fragment, FRAG_TAG_RESIZE)
            commit()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ResizeActivity::class.java)

        private const val BUNDLE_KEY_PROJECT = "current_project"
        /**
         * Also used as the fragment tag for the retained EditorFragment.
         */
        private const val BUNDLE_KEY_RETAINED_STATE = "retained_state"

        /**
         * These request codes route results in onActivityResult; each must stay distinct.
         */
        private const val INTENT_REQUEST_RESIZE_CROP = 203
        private const val INTENT_REQUEST_RESIZE_WRITE = 1902
        private const val INTENT_REQUEST_CREATE_IMAGE_FOR_EXPORT = 3948
        private const val INTENT_REQUEST_CREATE_PDF_FOR_EXPORT = 3487

        /**
         * Compared against resultCode, not the request code, in handleCropResult.
         */
        private const val CROP_RESULT_ERROR = 204

        /**
         * Compared with the stored last-used version in onStart.
         */
        private const val CURRENT_VERSION_CODE = 821

        private const val FRAG_TAG_RESIZE = "resize_frag"
    }

}
