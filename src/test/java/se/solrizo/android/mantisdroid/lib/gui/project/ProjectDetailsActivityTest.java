/*
 * Drives the project details screen through AppShell commands against the server that ServerRule
 * runs. It checks the fields and the version list the screen renders, the menu item that opens the
 * project's issue list, an administrator's confirmed delete, and a refresh that still works after
 * a cancelled load and a rotation. Each test logs in, opens the project list from the dashboard
 * and picks a row by index. So the tests depend on the order of the seeded projects in that list.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import se.solrizo.android.mantisdroid.HeldTasks;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

/** A project's details, its issues, and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class ProjectDetailsActivityTest {

    /**
     * JUnit builds a new instance of this class, and so a new rule, for each test method.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void showsFieldsAndVersionsAndOpensTheProjectsIssues() {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        // Row 5 is Vault, the last of the six rows; the asserts below show it has no version
        // heading because it has no versions.
        app.run("row 5");
        String screen = app.screen();
        assertThat(screen, containsString("[project_details_name] AppCompatTextView \"Vault\""));
        assertThat(screen, containsString("[project_details_status] AppCompatTextView \"development\""));
        assertThat(screen, containsString("[project_details_enabled] AppCompatTextView \"true\""));
        assertThat(screen, containsString("[project_details_view_status] AppCompatTextView \"private\""));
        // An empty upload path still renders as the view with an empty quoted string, so the field
        // is present rather than hidden.
        assertThat(screen, containsString("[project_details_upload_file_path] AppCompatTextView \"\""));
        assertThat(screen, containsString("[project_details_description] AppCompatTextView \"Private internal project.\""));
        assertThat(screen, not(containsString("\"Versions\"")));
        app.run("back");
        // Row 0 is Phoenix, whose versions list newest first; a released version gets an extra
        // Released line between its name and its date.
        app.run("row 0");
        screen = app.screen();
        // The dates go through local() because the screen formats them in the JVM's default time
        // zone, so fixed strings would fail on machines in other zones.
        assertThat(screen, containsString("\"Versions\"\n"
                + "  [#3] TextView \"2.0\"\n  [#3] TextView \"" + local("2026-09-01T12:00:00Z") + "\"\n"
                + "  [#2] TextView \"1.1\"\n  [#2] TextView \"" + local("2026-03-01T12:00:00Z") + "\"\n"
                + "  [#1] TextView \"1.0\"\n  [#1] TextView \"Released\"\n  [#1] TextView \"" + local("2025-06-01T12:00:00Z") + "\"\n"));

        app.run("menu project_details_menu_view_issues");
        assertEquals(IssueListActivity.class, app.top().getClass());
        // The issue list's screen text carries the project it was opened for, as id and name: 1
        // Phoenix.
        assertThat(app.screen(), containsString("[1 Phoenix]"));
    }

    @Test
    public void administratorDeletesAProjectAfterConfirming() throws Exception {
        AppShell app = server.login("admin");
        app.run("click dashboard_projects");
        // Row 3 is the Dashboard subproject, id 4, which the server no longer returns once the
        // delete has gone through.
        app.run("row 3");
        app.run("menu project_details_menu_delete_project");
        assertThat(app.screen(), containsString("\"Delete this project?\""));
        // button1 is the dialog's positive button, so this confirms the delete.
        app.run("click button1");
        assertEquals(ProjectListActivity.class, app.top().getClass());
        String screen = app.screen();
        // The list shrinks from six rows to five and Dashboard is gone, so the delete is checked
        // on screen as well as on the server below.
        assertThat(screen, containsString("list of 5"));
        assertThat(screen, not(containsString("Dashboard")));
        server.credentials("admin");
        assertNull(new MantisBT(RuntimeEnvironment.getApplication()).getProject(4));
    }

    @Test
    public void aRefreshAfterACancelledOneKeepsTheProjectThroughARotation() {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        app.run("row 5");
        // Tasks started before release() are held, so the first refresh is still pending when back
        // cancels it.
        HeldTasks held = new HeldTasks(app);
        app.run("menu project_details_menu_refresh_project");
        app.run("back"); // cancels this load
        held.release();
        app.run("menu project_details_menu_refresh_project");
        // After the cancelled load is released, a second refresh and a rotation must still leave
        // Vault on screen.
        app.run("rotate");
        assertThat(app.screen(), containsString("[project_details_name] AppCompatTextView \"Vault\""));
    }

    /** A seeded date as the screen shows it in the local time zone. */
    private static String local(String instant) {
        // Example: an instant at 12:00 UTC shows as 14:00 in a zone two hours ahead; the pattern
        // drops seconds and zone, as the screen does.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date.from(Instant.parse(instant)));
    }
}
