/*
 * Holds a print layout: its pages of resizable elements, the paper setting, the set of allocated
 * resource ids and a bounded undo history, and carries all of it across Android parcels. Callers
 * record edits as UndoableActions through queueAction, and undoLastAction pops the newest one and
 * reverses its entries against the pages by element id before clearing the image store cache. Most
 * public methods synchronize on the project itself, but isResourceInUse checks pages after
 * releasing that lock. The private constructor must read parcel fields in exactly the order
 * writeToParcel writes them.
 */
package lu.zentabex.printresizer.project;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.events.Marker;
import lu.zentabex.printresizer.model.ParcelableList;
import lu.zentabex.printresizer.model.PrintDefaults;
import lu.zentabex.printresizer.model.RingBuffer;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.undo.UndoableAction;

public final class Project implements Parcelable {

    /**
     * Created with 25 in both constructors; queueAction and unparcelling push onto it, and
     * undoLastAction pops from it.
     */
    private final RingBuffer<UndoableAction> actions;

    private final TypedUuid projectId;
    private ParcelableList<PageModel, TypedUuid> pages;
    private Paper paper;
    /**
     * Ids handed out by allocateResourceId and not yet released; getResources exposes only a
     * read-only view.
     */
    private HashSet<TypedUuid> resources;

    public Project(boolean landscape) {
        this.paper = new Paper(PrintDefaults.INSTANCE.getDefaultMediaSize(), 1, 1, true);
        this.resources = new HashSet<>();
        this.actions = new RingBuffer<>(25);
        this.pages = new ParcelableList<>();
        this.projectId = TypedUuid.FACTORY.create(TypedUuid.ObjectType.PROJECT);

        // A new project always starts with one empty page.
        pages.add(new PageModel());

        // Replaces the provisional paper assigned above with one using the requested orientation;
        // the other arguments are the same.
        this.paper = new Paper(PrintDefaults.INSTANCE.getDefaultMediaSize(), 1, 1, landscape);
    }

    /**
     * Every push posts a Marker on the default bus.
     */
    public final synchronized void queueAction(@NonNull UndoableAction action) {
        // The Marker is posted while the project lock is still held.
        actions.push(action);
        EventBus.getDefault().post(new Marker());
    }

    public final synchronized ParcelableList<PageModel, TypedUuid> getPages() {
        // Returns the live list rather than a copy, so a caller's later iteration happens outside
        // the project lock.
        return this.pages;
    }

    public final synchronized PageModel addPage() {
        PageModel model = new PageModel();
        pages.add(model);
        return model;
    }

    /**
     * Not synchronized, yet it returns the same buffer that the synchronized methods push to and
     * pop from.
     */
    public final RingBuffer<UndoableAction> getActions() {
        return this.actions;
    }

    public final synchronized Paper getPaper() {
        return paper;
    }

    public final synchronized void setPaper(@NonNull Paper paper, @NonNull ImageStore context) {
        this.paper = paper;
        // The cache is cleared on every call, even when the new paper equals the old one.
        context.clearCache();
    }

    public final TypedUuid getProjectId() {
        return projectId;
    }

    public final synchronized void undoLastAction(@NonNull ImageStore context) {
        // An empty history makes this a no-op, and the cache is left untouched.
        if (actions.isEmpty()) {
            return;
        }
        UndoableAction action = actions.pop();
        for (UndoableAction.Entry entry : action.getEntries()) {
            // An entry whose page no longer exists is skipped, but the action stays popped either
            // way.
            PageModel page = pages.get(entry.getPageId());
            if (page == null) {
                continue;
            }
            // Any code other than 0, 1 or 2 is ignored.
            byte what = entry.getWhat();
            if (what == 0) {
                // The element was created: remove it again
                ResizableElement element = page.getElementList().get(entry.getResizableId());
                if (element == null) continue;
                page.getElementList().remove(element);
            } else if (what == 1) {
                // The element was deleted: restore it from its saved state
                if (entry.getState() != null) {
                    // The element is rebuilt under its saved id, so later entries that name that
                    // id can still find it.
                    page.getElementList().add(new ResizableElement(entry.getResizableId(), entry.getState()));
                }
            } else if (what == 2) {
                // The element was modified: restore its previous state
                if (entry.getState() != null) {
                    ResizableElement element = page.getElementList().get(entry.getResizableId());
                    if (element == null) continue;
                    element.setState(entry.getState(), context);
                }
            }
        }
        // Cleared once, after all entries have been applied.
        context.clearCache();
    }

    public final synchronized TypedUuid newResizableId() {
        TypedUuid resizableId = null;
        // Draws ids until no page contains one; if the first draw matches an element on any page,
        // continue retry draws again and rescans every page from the start.
        retry: while(true) {
            resizableId = TypedUuid.FACTORY.create(TypedUuid.ObjectType.RESIZABLE);
            for (PageModel pageModel : pages) {
                if (pageModel.containsElement(resizableId)) {
                    continue retry;
                }
            }
            break;
        }
        return resizableId;
    }

    public final synchronized Set<TypedUuid> getResources() {
        // The view reflects later allocations and releases, and trying to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(this.resources);
    }

    public final boolean isResourceInUse(@NonNull TypedUuid resourceId) {
        // Pages are asked outside the project lock: page and element methods take it while
        // holding their own locks, so asking them under it could deadlock.
        List<PageModel> pageList = new ArrayList<>();
        // The undo history is searched under the lock, and the page list is copied while the lock
        // is still held.
        synchronized (this) {
            for (UndoableAction action : actions) {
                if (action.containsResource(resourceId)) {
                    return true;
                }
            }
            pages.forEach(pageList::add);
        }
        for (PageModel page : pageList) {
            if (page.hasResource(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh id is drawn until it is absent from the allocated set, then recorded, so two live
     * allocations never share an id.
     */
    public final synchronized TypedUuid allocateResourceId() {
        TypedUuid id;
        do {
            id = TypedUuid.FACTORY.create(TypedUuid.ObjectType.RESOURCE);
        } while (this.resources.contains(id));
        resources.add(id);
        return id;
    }

    public final synchronized void releaseResourceId(@NonNull TypedUuid resourceId) {
        // Removing an id that is not in the set does nothing; whether it is still in use is not
        // checked here.
        resources.remove(resourceId);
    }

    public final synchronized boolean hasActions() {
        return !actions.isEmpty();
    }

    //Parcelable implementations

    private Project(Parcel parcel) {
        // These defaults are overwritten below by the parcel values.
        this.paper = new Paper(PrintDefaults.INSTANCE.getDefaultMediaSize(), 1, 1, true);
        this.resources = new HashSet<>();
        this.actions = new RingBuffer<>(25);
        this.pages = new ParcelableList<>();

        TypedUuid projectId = TypedUuid.FACTORY.fromParcel(parcel);
        // Read order mirrors writeToParcel: id, paper, pages, resource count and ids, then action
        // count and actions.
        projectId.requireType(TypedUuid.ObjectType.PROJECT);
        this.projectId = projectId;
        this.paper = Objects.requireNonNull(parcel.readParcelable(Paper.class.getClassLoader()));
        this.pages = Objects.requireNonNull(parcel.readParcelable(ParcelableList.class.getClassLoader()));
        int resourceCount = parcel.readInt();
        HashSet<TypedUuid> resources = new HashSet<>();
        for (int i = 0; i < resourceCount; i++) {
            TypedUuid resourceId = TypedUuid.FACTORY.fromParcel(parcel);
            resourceId.requireType(TypedUuid.ObjectType.RESOURCE);
            resources.add(resourceId);
        }
        this.resources = resources;
        int actionCount = parcel.readInt();
        for (int i = 0; i < actionCount; i++) {
            // Actions are pushed in the order they were written, and a null entry fails at
            // requireNonNull.
            actions.push(Objects.requireNonNull(parcel.readParcelable(UndoableAction.class.getClassLoader())));
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        projectId.writeFields(dest);
        dest.writeParcelable(this.paper, flags);
        dest.writeParcelable(this.pages, flags);
        // Only RESOURCE-typed ids are written, and the count written is taken after filtering, so
        // the reader's requireType check holds for every id.
        List<TypedUuid> resources = new ArrayList<>();
        for (TypedUuid resourceId : this.resources) {
            if (resourceId.getType() == TypedUuid.ObjectType.RESOURCE) {
                resources.add(resourceId);
            }
        }
        dest.writeInt(resources.size());
        for (TypedUuid resourceId : resources) {
            resourceId.writeFields(dest);
        }
        dest.writeInt(actions.size());
        for (UndoableAction action : actions) {
            dest.writeParcelable(action, flags);
        }
    }

    @Override
    public int describeContents() {
        // Zero declares no special contents, such as file descriptors, in the parcel.
        return 0;
    }

    public static final ProjectCreator CREATOR = new ProjectCreator();

    public static final class ProjectCreator implements Creator<Project> {

        /**
         * The private constructor leaves CREATOR as the only instance.
         */
        private ProjectCreator() {}

        @Override
        public Project createFromParcel(Parcel source) {
            return new Project(source);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    }
}
