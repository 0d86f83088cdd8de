/*
 * Exercises the issue list against the test server: the project navigation spinner, the issue
 * pages, how a row is drawn, refreshing, gathering more issues than one page holds, and which page
 * each issue lands on. Issues are seeded or changed on the server through MantisBT, before or
 * while the app shows the list. IssueScreens.ids reads the shown page back as ids in adapter
 * order.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.ids;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.menu;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.Value;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class IssueListActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void listShowsProjectsPagesAndRowsRefreshesAndLeavesAViewerProject() throws Exception {
        AppShell app = server.login("reporter");
        app.run("click dashboard_issues");
        String screen = app.screen();
        // Each level below a parent adds one », so Storage sits two levels down under Engine.
        assertTrue(screen, screen.contains("nav [-] Spinner: [0 All projects] 1 Phoenix 2  » Engine 3  »» Storage"
                + " 4  » Dashboard 5 Website\n"));
        assertTrue(screen.contains("pages: [0 Assigned to me] 1 Unassigned 2 All 3 Recently modified 4 Reported by me"
                + " 5 Unresolved 6 Resolved 7 Resolved by me\n"));
        assertTrue(menu(app).contains("issue_list_menu_report_issue"));

        app.run("page 2");
        assertEquals(List.of(4, 3, 2, 1), ids(app));
        ListView list = (ListView) app.find("list");
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("000001", text(row, R.id.issue_item_id));
        assertEquals("App crashes when saving settings", text(row, R.id.issue_item_summary));
        // The pattern fixes the category, year, month and target version, and leaves the day and
        // time open.
        assertTrue(text(row, R.id.issue_item_details).matches("Build - 2026-01-0\\d \\d\\d:\\d\\d - 1\\.1"));
        assertEquals("Phoenix", text(row, R.id.issue_item_project));
        assertEquals(View.VISIBLE, row.findViewById(R.id.issue_item_attachment).getVisibility());
        assertEquals(R.drawable.priority_1,
                shadowOf(((ImageView) row.findViewById(R.id.issue_item_priority)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.issue_selector_status_assigned, shadowOf(row.getBackground()).getCreatedFromResId());
        // Position 2 holds issue 2, which has no attachment. Its icon is INVISIBLE rather than
        // GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list)
                .findViewById(R.id.issue_item_attachment).getVisibility());

        // Engine: its own issue shows no project name, the one of its subproject Storage does.
        app.run("nav 2");
        assertEquals(List.of(3, 2), ids(app));
        // For Engine's own issue, the id text is followed directly by the summary with no project
        // name between them.
        assertTrue(app.screen().contains("\"000002\" | [issue_item_summary]"));

        // Copies issue 2 into a new issue on the server behind the app's back. Only the refresh
        // menu brings it into the list, where it appears at the top.
        Issue issue = new MantisBT(RuntimeEnvironment.getApplication()).getIssue(2);
        issue.setSummary("Reported meanwhile");
        int id = new MantisBT(RuntimeEnvironment.getApplication()).addIssue(issue);
        app.run("menu issue_list_menu_refresh_list");
        assertEquals(List.of(id, 3, 2), ids(app));

        // The reporter is only a viewer on Website.
        app.run("nav 5");
        // A project where the user has only viewer access is refused with a toast. The spinner and
        // the list go back to All projects, which now include the new issue.
        assertEquals("You only have viewer access to the selected project.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen().contains("nav [-] Spinner: [0 All projects]"));
        assertEquals(List.of(id, 4, 3, 2, 1), ids(app));
    }

    @Test
    public void moreThanOnePageOfIssuesAllArrive() throws Exception {
        // Adds 105 copies of issue 2 to the six issues already present, so the All page must
        // gather all 111 issues.
        server.credentials("admin");
        MantisBT mantisBt = new MantisBT(RuntimeEnvironment.getApplication());
        Issue issue = mantisBt.getIssue(2);
        for (int i = 0; i < 105; i++) {
            mantisBt.addIssue(issue);
        }
        AppShell app = server.login("admin");
        app.run("click dashboard_issues");
        app.run("page 2");
        assertEquals(111, ids(app).size());
        // Counting distinct ids catches pages that overlap and repeat issues.
        assertEquals(111, ids(app).stream().distinct().count());
    }

    @Test
    public void eachIssueLandsOnThePagesItBelongsTo() throws Exception {
        server.credentials("admin");
        MantisBT mantisBt = new MantisBT(RuntimeEnvironment.getApplication());
        Issue mine = mantisBt.getIssue(1);
        Issue two = mantisBt.getIssue(2);
        // Issue 2 gets issue 1's handler. That handler is the developer logging in below, which is
        // why Assigned to me shows issue 2.
        two.setHandler(mine.getHandler());
        mantisBt.updateIssue(two);
        // Closing issues 1, 3 and 6 shows which pages keep closed issues: All, Recently modified,
        // Reported by me, Unassigned and Closed do, while Assigned to me, Unresolved and Resolved
        // drop them.
        for (Issue closed : List.of(mine, mantisBt.getIssue(3), mantisBt.getIssue(6))) {
            closed.setStatus(new Value(90, "closed"));
            mantisBt.updateIssue(closed);
        }

        AppShell app = server.login("developer");
        // Reaches back to the start of 2026-01-17: issue 6 (updated 01-18) is in, issue 4 (01-15) is out.
        long days = Duration.between(Instant.parse("2026-01-17T00:00:00Z"), Instant.now()).toDays() + 1;
        // Turns the Closed page on and sets the Recently modified window to the computed day
        // count, stored as a string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_SHOW_CLOSED_ISSUES_PAGE", true)
                .putString("PREF_DAY_LIMIT_RECENTLY_MODIFIED", String.valueOf(days)).commit();
        app.run("click dashboard_issues");
        assertTrue(app.screen().contains(" 7 Resolved by me 8 Closed\n"));

        List<List<Integer>> pages = new ArrayList<>();
        for (int page = 0; page <= 8; page++) {
            app.run("page " + page);
            pages.add(ids(app));
        }
        assertEquals(List.of(
                List.of(2),                 // assigned to me
                List.of(6, 4),              // unassigned, closed or not
                List.of(6, 5, 4, 3, 2, 1),  // all
                List.of(6, 5, 3, 2, 1),     // recently modified
                List.of(3),                 // reported by me
                List.of(4, 2),              // unresolved
                List.of(5),                 // resolved
                List.of(5),                 // resolved by me
                List.of(6, 3, 1)), pages);  // closed: no one's, someone else's and mine
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
