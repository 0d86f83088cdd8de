/*
 * Checks the project list screen as a manager. It covers six rows, with subprojects indented by
 * one » per level, each row's status and view status text, and background colours chosen by status
 * and view state. It also checks that a refresh picks up a rename made directly on the server. The
 * colour checks build each row view from the list's adapter and compare its background with the
 * app's colour resources.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

/** The project list with its subprojects, colours and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void listsSubprojectsColouredByStatusAndViewStateAndRefreshes() throws Exception {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        String screen = app.screen();
        // Six rows: Phoenix with Engine, Storage under Engine, and Dashboard, then Website and
        // Vault.
        assertThat(screen, containsString("list of 6"));
        assertThat(screen, containsString("row 1: [project_item_name] AppCompatTextView \" » Engine\""));
        assertThat(screen, containsString("row 2: [project_item_name] AppCompatTextView \" »» Storage\""
                + " | [project_item_status] AppCompatTextView \"release\""));
        assertThat(screen, containsString("row 5: [project_item_name] AppCompatTextView \"Vault\""
                + " | [project_item_status] AppCompatTextView \"development\" | [project_item_view_status] AppCompatTextView \"private\""));
        // Each colour resource pairs a view state with a status, so a change in either changes the
        // row's colour; row 2 is public and in release status.
        assertEquals(colour(R.color.project_public_development), rowColour(app, 0));
        assertEquals(colour(R.color.project_public_release), rowColour(app, 2));
        assertEquals(colour(R.color.project_private_development), rowColour(app, 5));

        server.credentials("manager");
        MantisBT mantis = new MantisBT(RuntimeEnvironment.getApplication());
        // Project 5 is Website; renaming it through the service bypasses the screen, so only the
        // refresh can bring the new name onto it.
        Project website = mantis.getProject(5);
        website.setName("Homepage");
        assertTrue(mantis.updateProject(website));
        app.run("menu project_list_menu_refresh_list");
        screen = app.screen();
        assertThat(screen, containsString("list of 6"));
        // Row 4 keeps its place after the rename, and the subproject rows keep their indent after
        // the reload.
        assertThat(screen, containsString("row 4: [project_item_name] AppCompatTextView \"Homepage\""));
        assertThat(screen, containsString("row 1: [project_item_name] AppCompatTextView \" » Engine\""));
    }

    private static int rowColour(AppShell app, int row) {
        ListView list = (ListView) app.find("project_list_fragment");
        // getCurrent() gives the drawable in use when the background depends on view state; the
        // cast expects it to be a plain colour.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground().getCurrent()).getColor();
    }

    private static int colour(int id) {
        // Resolves a colour resource to its ARGB int, for comparison with
        // ColorDrawable.getColor().
        return RuntimeEnvironment.getApplication().getColor(id);
    }
}
