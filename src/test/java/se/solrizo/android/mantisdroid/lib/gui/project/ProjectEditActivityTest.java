/*
 * Drives the project form through AppShell: creating a project as administrator from the list
 * menu, editing one as manager from the details menu, refusing an empty name or a name another
 * project holds, and keeping the form when the app is left while it loads. Each save path first
 * tries a taken name and checks that the form stays open with a toast. It then saves valid values
 * and checks both the details screen and the server's copy, read back through MantisBT.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.solrizo.android.mantisdroid.HeldTasks;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

/** Creating and editing a project; a name another project has is refused. */
@RunWith(RobolectricTestRunner.class)
public class ProjectEditActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void administratorCreatesAProjectUnderAFreeName() throws Exception {
        AppShell app = server.login("admin");
        app.run("click dashboard_projects");
        app.run("menu project_list_menu_new_project");
        // Website is already project 5, so this first save must be refused and the form must stay
        // open.
        app.run("type project_edit_project_name_edit Website");
        app.run("menu project_edit_menu_save_project");
        assertRefused(app);
        app.run("type project_edit_project_name_edit Mobile");
        // Spinner positions map to server ids: status position 2 is stored as 50 and view status
        // position 1 as 50, as the asserts below check.
        app.run("spinner project_edit_status_spinner 2");
        // A click toggles the box; since the saved project ends up disabled, the new form must
        // start with enabled ticked.
        app.run("click project_edit_enabled_checkbox");
        app.run("spinner project_edit_view_status_spinner 1");
        // Unticking inheritance of global categories is why the new project lacks General, which
        // is checked against the server below.
        app.run("click project_edit_inherit_global_categories_checkbox");
        app.run("type project_edit_upload_file_path_edit /srv/mobile");
        app.run("type project_edit_description_edit The phone app.");
        app.run("menu project_edit_menu_save_project");
        // A successful save replaces the form with the new project's details screen.
        assertEquals(ProjectDetailsActivity.class, app.top().getClass());
        String screen = app.screen();
        assertThat(screen, containsString("[project_details_name] AppCompatTextView \"Mobile\""));
        assertThat(screen, containsString("[project_details_upload_file_path] AppCompatTextView \"/srv/mobile\""));
        assertThat(screen, containsString("[project_details_description] AppCompatTextView \"The phone app.\""));

        MantisBT mantis = mantis("admin");
        // The test never sees the new id, so it looks it up by name; an unknown name would give 0
        // (see MantisBTTest).
        int id = mantis.getProjectIdFromName("Mobile");
        Project created = mantis.getProject(id);
        assertEquals(50, created.getStatus().getId());
        assertFalse(created.isEnabled());
        assertEquals(50, created.getViewState().getId());
        assertEquals("/srv/mobile", created.getUploadFilePath());
        assertEquals("The phone app.", created.getDescription());
        assertFalse(mantis.getCategoriesForProject(id).contains("General"));
        app.run("back");
        // The new project is added as a top-level row (no » prefix) at index 6, after the six
        // seeded rows.
        assertThat(app.screen(), containsString("row 6: [project_item_name] AppCompatTextView \"Mobile\""));
    }

    @Test
    public void managerEditsAProjectButNotOntoAnotherName() throws Exception {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        // Row 1 is Engine, the first subproject of Phoenix.
        app.run("row 1");
        app.run("menu project_details_menu_edit_project");
        app.run("type project_edit_project_name_edit Website");
        app.run("menu project_edit_menu_save_project");
        assertRefused(app);
        app.run("type project_edit_project_name_edit Motor");
        // Status position 1 is release, stored as id 30.
        app.run("spinner project_edit_status_spinner 1");
        app.run("type project_edit_description_edit Rewritten engine.");
        app.run("menu project_edit_menu_save_project");
        assertEquals(ProjectDetailsActivity.class, app.top().getClass());
        String screen = app.screen();
        assertThat(screen, containsString("[project_details_name] AppCompatTextView \"Motor\""));
        assertThat(screen, containsString("[project_details_status] AppCompatTextView \"release\""));
        assertThat(screen, containsString("[project_details_description] AppCompatTextView \"Rewritten engine.\""));

        // The project is read back by position, as Phoenix's first subproject, rather than by its
        // changed name; the list row below shows it keeps row 1 after the rename.
        Project phoenix = mantis("manager").getProjects().get(0);
        Project edited = phoenix.getSubProjects().get(0);
        assertEquals("Motor", edited.getName());
        assertEquals(30, edited.getStatus().getId());
        assertEquals("Rewritten engine.", edited.getDescription());
        app.run("back");
        // The single » prefix marks one level of nesting under Phoenix.
        assertThat(app.screen(), containsString("row 1: [project_item_name] AppCompatTextView \" » Motor\""));
    }

    @Test
    public void anEmptyNameIsRefused() {
        AppShell app = server.login("admin");
        app.run("click dashboard_projects");
        app.run("menu project_list_menu_new_project");
        // Saving a new form with the name left empty is refused with its own toast, and the form
        // stays on top.
        app.run("menu project_edit_menu_save_project");
        assertEquals(ProjectEditActivity.class, app.top().getClass());
        assertThat(app.screen(), containsString("toast: Name must not be empty."));
    }

    @Test
    public void leavingTheAppWhileTheFormLoadsKeepsIt() {
        AppShell app = server.login("admin");
        app.run("click dashboard_projects");
        // The form's data load is held while the app goes to the background; releasing it
        // afterwards must still fill the form.
        HeldTasks held = new HeldTasks(app);
        app.run("menu project_list_menu_new_project");
        app.run("home");
        held.release();
        app.run("screen");
        // Position 0 of the status spinner is development, the first status offered for a new
        // project.
        assertThat(app.screen(), containsString("[project_edit_status_spinner] Spinner: [0 development]"));
    }

    /**
     * Shared check for a refused duplicate name: the form is still on top and the duplicate-name
     * toast was shown.
     */
    private static void assertRefused(AppShell app) {
        assertEquals(ProjectEditActivity.class, app.top().getClass());
        assertThat(app.screen(), containsString("toast: A project with this name already exists."));
    }

    /**
     * Sets the user's credentials before building the facade, so its calls run as that user.
     */
    private MantisBT mantis(String user) {
        server.credentials(user);
        return new MantisBT(RuntimeEnvironment.getApplication());
    }
}
