/*
 * Flips the project paper's apply-factors flag, lays every page out again on the updated paper,
 * and sets the boundaries lock to the new flag, which is also the task's result.
 */
package lu.zentabex.printresizer.tasks;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.project.ProjectPageContext;
import lu.zentabex.printresizer.settings.PreferenceSettings;

public final class ToggleSettingTask extends AsyncTask<Boolean> {

    private final ImageStore projectContext;
    private final PreferenceSettings settings;

    public ToggleSettingTask(ImageStore projectContext, PreferenceSettings settings) {
        this.projectContext = projectContext;
        this.settings = settings;
    }

    @Override
    protected Boolean compute() {
        Project project = projectContext.getProject();
        boolean flag = !project.getPaper().getApplyFactors();
        project.setPaper(project.getPaper().withApplyFactors(flag), projectContext);

        // The paper is read back from the project after setPaper, so each page is laid out on the
        // updated paper.
        for (PageModel page : project.getPages()) {
            page.layoutOnPaper(project.getPaper(), new ProjectPageContext(projectContext, page.getId()));
        }
        // The boundaries lock follows the flag, so enabling the factors also locks the boundaries.
        settings.setBoundariesLocked(flag);
        return flag;
    }

}
