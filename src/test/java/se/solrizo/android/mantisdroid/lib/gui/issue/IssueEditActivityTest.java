/*
 * Drives the issue edit screen against the test server through the app shell's text commands:
 * reporting a new issue, switching projects, keeping the form while the app is away, starting a
 * report from shared text, and editing an existing issue. Results are read from the rendered
 * screen, the latest toast and the server's copy of the issue. onServer clears the app's issue
 * cache before fetching, so a stale cached issue cannot make a failed save look successful.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.onServer;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.openIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.solrizo.android.mantisdroid.HeldTasks;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class IssueEditActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void reportIssueNeedsCategorySummaryAndDescriptionThenOpensItsDetails() throws Exception {
        AppShell app = server.login("reporter");
        app.run("click dashboard_issues");
        app.run("menu issue_list_menu_report_issue");
        String screen = app.screen();
        assertTrue(screen, screen.contains("== IssueEditActivity: Report issue =="));
        // Square brackets mark the selected entry, so these are the values a new report starts
        // with.
        assertTrue(screen.contains("Spinner: 0 always 1 sometimes 2 random [3 have not tried]"));
        assertTrue(screen.contains("Spinner: 0 feature 1 trivial 2 text 3 tweak [4 minor]"));
        assertTrue(screen.contains("Spinner: 0 none 1 low [2 normal]"));
        // The reporter (25) is under the server's due date threshold (55).
        assertFalse(screen.contains("issue_edit_due_date_date_edit"));
        assertFalse(screen.contains("issue_edit_status_spinner"));

        // Each refused save names the first empty required field, and filling that field moves the
        // refusal on to the next one, in the order category, summary, description.
        saveExpecting(app, "Category must not be empty.");
        // Index 1 is the first real category, because index 0 is the placeholder entry, as the
        // category spinner in the next test shows.
        app.run("spinner issue_edit_category_spinner 1");
        saveExpecting(app, "Summary must not be empty.");
        app.run("type issue_edit_summary_edit Crash on start");
        saveExpecting(app, "Description must not be empty.");
        app.run("type issue_edit_description_edit The app closes at once.");
        app.run("menu issue_edit_menu_save_issue");

        // A save that succeeds replaces the form with the new issue's details, and their intent
        // carries the id the server assigned. The -1 default would show up only if that extra were
        // missing.
        assertEquals(IssueDetailsActivity.class, app.top().getClass());
        int id = app.top().getIntent().getIntExtra("issueId", -1);
        assertTrue(app.screen().contains("Summary: Crash on start"));
        Issue issue = onServer(id);
        assertEquals("Build", issue.getCategory());
        assertEquals("Phoenix", issue.getProject().getName());
        assertEquals("The app closes at once.", issue.getDescription());
        assertEquals(70, issue.getReproducibility().getId());
        assertEquals(50, issue.getSeverity().getId());
        assertEquals(30, issue.getPriority().getId());

        // Page 2 is the All page, and the new issue sits first there because the list shows newer
        // ids first.
        app.run("back");
        app.run("page 2");
        assertEquals(id, (int) IssueScreens.ids(app).get(0));
    }

    @Test
    public void eachChosenProjectLoadsItsOwnDataAndAFailingOneFallsBack() throws Exception {
        AppShell app = server.login("reporter");
        app.run("click dashboard_issues");
        app.run("menu issue_list_menu_report_issue");
        // The admin credentials are used only to delete project 4 on the server, and the
        // reporter's are restored before the app acts again.
        server.credentials("admin");
        new MantisBT(RuntimeEnvironment.getApplication()).deleteProject(4);
        server.credentials("reporter");
        // Index 3 picks the project that was just deleted, so its load fails with the server's
        // message and the spinner falls back to Phoenix.
        app.run("spinner issue_edit_project_spinner 3");
        assertEquals("Project #4 not found", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen().contains("[issue_edit_project_spinner] Spinner: [0 Phoenix]"));

        app.run("rotate");
        app.run("spinner issue_edit_project_spinner 1");
        // After a rotation, index 1 gives General and Parser and index 0 gives Build again, so
        // each choice reloads its own categories instead of keeping the previous list.
        assertTrue(app.screen().contains("[issue_edit_category_spinner] Spinner: [0 (select a category)] 1 General 2 Parser"));
        app.run("spinner issue_edit_project_spinner 0");
        assertTrue(app.screen().contains("[issue_edit_category_spinner] Spinner: [0 (select a category)] 1 Build"));
    }

    @Test
    public void leavingTheAppWhileTheFormLoadsKeepsIt() {
        AppShell app = server.login("reporter");
        app.run("click dashboard_issues");
        // HeldTasks is created before the report screen opens and released only after the app has
        // gone home, so the form's loading finishes in the background. The later screen must still
        // show the loaded categories.
        HeldTasks held = new HeldTasks(app);
        app.run("menu issue_list_menu_report_issue");
        app.run("home");
        held.release();
        app.run("screen");
        assertTrue(app.screen().contains("[issue_edit_category_spinner] Spinner: [0 (select a category)] 1 Build"));
    }

    @Test
    public void textSharedFromAnotherAppStartsANewIssue() {
        AppShell app = server.login("admin");
        // The text is split at the bar, with the part before it becoming the summary and the part
        // after it the description.
        app.run("share Printer jams | It jams on every second page.");
        assertEquals(IssueEditActivity.class, app.top().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("== IssueEditActivity: Report issue =="));
        assertTrue(screen.contains("[issue_edit_summary_edit] AppCompatEditText \"Printer jams\""));
        assertTrue(screen.contains("[issue_edit_description_edit] AppCompatEditText \"It jams on every second page.\""));
    }

    @Test
    public void editIssueWithDueDateAndNoteReloadsTheDetails() throws Exception {
        AppShell app = server.login("developer");
        openIssue(app, 1);
        app.run("menu issue_details_menu_edit_issue");
        assertTrue(app.screen().contains("== IssueEditActivity: Edit issue =="));
        app.run("type issue_edit_summary_edit Crash when saving");
        app.run("click issue_edit_due_date_date_edit");
        // Date and time are picked in separate dialogs. Month 3 shows as 03, giving 2027-03-04
        // 10:30 both on the details and on the server.
        app.run("date 2027 3 4");
        app.run("click issue_edit_due_date_time_edit");
        app.run("time 10 30");
        app.run("type issue_edit_note_edit Narrowed it down.");
        app.run("menu issue_edit_menu_save_issue");

        assertEquals(IssueDetailsActivity.class, app.top().getClass());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        String screen = app.screen();
        assertTrue(screen, screen.contains("Summary: Crash when saving"));
        assertTrue(screen.contains("Due date: 2027-03-04 10:30"));
        assertTrue(screen.contains(" (public): Narrowed it down."));
        Issue issue = onServer(1);
        assertEquals("Crash when saving", issue.getSummary());
        assertEquals("2027-03-04 10:30", ActivityUtils.getFormattedDateTimeStringFromDate(issue.getDueDate()));
        IssueNoteData note = issue.getNotes().get(issue.getNotes().size() - 1);
        assertEquals("Narrowed it down.", note.getText());
        assertEquals("Build", issue.getCategory());
        assertEquals("1.1", issue.getTargetVersion());

        // The list reloads once when the details close after a change, with the project the edit
        // screen chose.
        app.run("back");
        // Phoenix is selected, and its four issues are back with the edited summary.
        assertTrue(app.screen().contains("nav [-] Spinner: 0 All projects [1 Phoenix]"));
        assertEquals(List.of(4, 3, 2, 1), IssueScreens.ids(app));
        assertTrue(app.screen().contains("\"Crash when saving\""));
    }

    /**
     * Saves, then checks the refusal toast and that the edit screen is still on top, so a refused
     * save neither closes the form nor opens details.
     */
    private static void saveExpecting(AppShell app, String message) {
        app.run("menu issue_edit_menu_save_issue");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(IssueEditActivity.class, app.top().getClass());
    }
}
