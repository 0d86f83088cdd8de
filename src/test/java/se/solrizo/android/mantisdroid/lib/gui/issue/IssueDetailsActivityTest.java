/*
 * Drives the issue details screen through AppShell text commands: log in, open an issue, pick menu
 * items and dialog buttons, then read the screen dump as text. The results are checked both on
 * screen and on the server, by reloading the issue or asking whether it still exists. Each test
 * starts from the same seeded data, so deletes and status changes in one test do not reach the
 * others.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.ids;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.menu;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.onServer;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.openIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsActivityTest {

    /**
     * Menu item ids, listed in the order menu(app) is expected to return them.
     */
    private static final String EDIT = "issue_details_menu_edit_issue";
    private static final String DELETE = "issue_details_menu_delete_issue";
    private static final String NOTE = "issue_details_menu_add_note";
    private static final String STATUS = "issue_details_menu_change_status";
    private static final String VERSIONS = "issue_details_menu_change_versions";
    private static final String ATTACH = "issue_details_menu_add_attachment";
    private static final String REFRESH = "issue_details_menu_refresh";

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void detailsShowFieldsCustomFieldsNotesAndAttachments() {
        AppShell app = server.login("reporter");
        openIssue(app, 1);
        String screen = app.screen();
        for (String row : List.of("ID: 000001", "Project: Phoenix", "Category: Build",
                "Summary: App crashes when saving settings", "Status: assigned", "Priority: high",
                "Severity: crash", "Reporter: reporter", "Assigned to: developer", "Product version: 1.0",
                "Target version: 1.1", "Platform: Android", "Steps to reproduce: Open settings, change the server,",
                // A Date custom field holds seconds since the epoch and shows as a date; others as they are.
                "Deadline: 2026-12-31\"", "Customer: Acme Corp\"",
                " (public): Reproduced on 1.0, looking into it.", " (public): Still happens after a restart.",
                "crash.log: 78 bytes")) {
            // A row only has to appear somewhere in the dump; on failure the whole screen is
            // printed.
            assertTrue(row + " in\n" + screen, screen.contains(row));
        }
    }

    @Test
    public void menuAndNoteEditingFollowTheAccessLevel() {
        // Reporters only add notes and attachments, updaters may also edit, change status and
        // versions, and delete comes from developer up; admin sees the same as developer.
        Map<String, List<String>> expected = Map.of(
                "reporter", List.of(NOTE, ATTACH, REFRESH),
                "updater", List.of(EDIT, NOTE, STATUS, VERSIONS, ATTACH, REFRESH),
                "developer", List.of(EDIT, DELETE, NOTE, STATUS, VERSIONS, ATTACH, REFRESH),
                "admin", List.of(EDIT, DELETE, NOTE, STATUS, VERSIONS, ATTACH, REFRESH));
        AppShell app = null;
        for (String user : List.of("reporter", "updater", "developer", "admin")) {
            if (app == null) {
                // Only the first user starts the app; later users log out from the menu and type
                // only the name and password, so the server URL typed at first login has to still
                // be in place.
                app = server.login(user);
            } else {
                app.run("menu main_menu_logout");
                app.run("type login_username " + user);
                app.run("type login_password " + user + "pw");
                app.run("click login_login_button");
            }
            openIssue(app, 1);
            assertEquals(user, expected.get(user), menu(app));
            // Only developers and up may edit and delete a note.
            app.run("click \"Reproduced on 1.0\"");
            String screen = app.screen();
            // Derived from the expected menu, so it is true for developer and admin.
            boolean developer = expected.get(user).contains(DELETE);
            assertEquals(user, developer, screen.contains("DialogTitle \"Edit note\""));
            // button3 is the alert dialog's neutral button, which here holds Delete.
            assertEquals(user, developer, screen.contains("[button3] AppCompatButton \"Delete\""));
            if (developer) {
                // The note dialog a developer sees needs its own back before the two that follow.
                app.run("back");
            }
            app.run("back");
            app.run("back");
        }
    }

    @Test
    public void deleteIssueAfterConfirmingReturnsToTheList() throws Exception {
        AppShell app = server.login("admin");
        openIssue(app, 2);
        app.run("menu " + DELETE);
        assertTrue(app.screen().contains("\"Delete this issue?\""));
        app.run("click \"Yes\"");
        // Confirming returns straight to the list, where the toast reports the deletion.
        assertEquals(IssueListActivity.class, app.top().getClass());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Issue 2 is gone from the list, whose ids are shown from highest to lowest.
        assertEquals(List.of(6, 5, 4, 3, 1), ids(app));
        // Checks the server too, not just the list shown.
        assertFalse(new MantisBT(RuntimeEnvironment.getApplication()).existsIssue(2));
    }

    @Test
    public void changeStatusAsksForResolutionVersionHandlerAndNote() throws Exception {
        // Issue 1 came over from Engine, fixed in a version Phoenix has not got.
        server.restartWith("fixed_in_version=\"\"", "fixed_in_version=\"0.9\"");
        AppShell app = server.login("developer");
        openIssue(app, 1);
        app.run("menu " + STATUS);
        // The current status is the bracketed entry, here position 4.
        assertTrue(app.screen().contains("Spinner: 0 new 1 feedback 2 acknowledged 3 confirmed [4 assigned] 5 resolved"));
        // Resolution and fixed-in version are asked only for resolved and closed.
        app.run("spinner update_issue_status_dialog_spinner 3");
        app.run("click button1");
        String screen = app.screen();
        assertTrue(screen, screen.contains("[update_issue_status_set_values_dialog_assign_to_spinner]"));
        assertFalse(screen.contains("[update_issue_status_set_values_dialog_resolution_spinner]"));
        app.run("click button1");
        // Status 40 is saved, and the fixed-in version 0.9 is kept even though the project does
        // not have it.
        assertEquals(40, onServer(1).getStatus().getId());
        assertEquals("0.9", onServer(1).getFixedInVersion());

        app.run("menu " + STATUS);
        app.run("spinner update_issue_status_dialog_spinner 5");
        app.run("click button1");
        screen = app.screen();
        // For resolved the resolution defaults to fixed and the handler to the current one,
        // developer.
        assertTrue(screen, screen.contains("_resolution_spinner] Spinner: 0 open [1 fixed]"));
        assertTrue(screen.contains("_assign_to_spinner] Spinner: 0  1 admin 2 manager [3 developer]"));
        app.run("spinner update_issue_status_set_values_dialog_fixed_in_version_spinner 2");
        // Position 0 is the blank entry, which leaves the issue with no handler.
        app.run("spinner update_issue_status_set_values_dialog_assign_to_spinner 0");
        app.run("type update_issue_status_set_values_dialog_note_edit Fixed in 1.1.");
        app.run("click button1");

        assertTrue(app.screen().contains("Status: resolved"));
        Issue issue = onServer(1);
        assertEquals(80, issue.getStatus().getId());
        assertEquals(20, issue.getResolution().getId());
        assertEquals("1.1", issue.getFixedInVersion());
        assertEquals(null, issue.getHandler());
        // Index 2 because the issue already had two notes, so the new one comes third.
        assertEquals("Fixed in 1.1.", issue.getNotes().get(2).getText());
    }

    @Test
    public void changeVersionsSavesAllThree() throws Exception {
        AppShell app = server.login("updater");
        openIssue(app, 1);
        app.run("menu " + VERSIONS);
        // The target spinner lists a blank entry, then 2.0, 1.1 (current) and 1.0.
        assertTrue(app.screen().contains("_target_version_spinner] Spinner: 0  1 2.0 [2 1.1] 3 1.0"));
        // Positions map through that order: 2 gives 1.1, 1 gives 2.0 and 3 gives 1.0, which the
        // server values below confirm.
        app.run("spinner update_issue_version_dialog_product_version_spinner 2");
        app.run("spinner update_issue_version_dialog_target_version_spinner 1");
        app.run("spinner update_issue_version_dialog_fixed_in_version_spinner 3");
        app.run("click button1");

        assertTrue(app.screen().contains("Target version: 2.0"));
        Issue issue = onServer(1);
        assertEquals("1.1", issue.getVersion());
        assertEquals("2.0", issue.getTargetVersion());
        assertEquals("1.0", issue.getFixedInVersion());
    }
}
