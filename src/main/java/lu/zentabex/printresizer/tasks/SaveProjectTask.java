package lu.zentabex.printresizer.tasks;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.project.Project;

public final class SaveProjectTask extends AsyncTask<Void> {

    private final Project project;
    private final ImageStore context;

    public SaveProjectTask(Project project, ImageStore context) {
        this.project = project;
        this.context = context;
    }

    @Override
    protected Void compute() {
        // The last action is undone first, so the cache trim runs on the project as it is after
        // the undo.
        project.undoLastAction(context);
        context.trimCache();
        return null;
    }
}
