/*
 * Checks that the Lite build, run as MantisDroidLite, cuts a developer's issue details menu down
 * to adding a note, adding an attachment and refreshing, while the note dialog still offers
 * Delete.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.menu;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.openIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import se.solrizo.android.mantisdroid.MantisDroidLite;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
@Config(application = MantisDroidLite.class)
public class IssueDetailsLiteTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void liteOffersNoEditDeleteStatusOrVersionsEvenToADeveloper() {
        AppShell app = server.login("developer");
        openIssue(app, 1);
        // The list is compared in order, so adding or reordering a Lite menu item breaks this
        // assertion.
        assertEquals(List.of("issue_details_menu_add_note", "issue_details_menu_add_attachment",
                "issue_details_menu_refresh"), menu(app));
        // Notes and attachments keep their developer rights.
        app.run("click \"Reproduced on 1.0\"");
        // button3 is the dialog's third button, and its Delete label shows that the developer's
        // right to delete notes remains in Lite.
        assertTrue(app.screen().contains("[button3] AppCompatButton \"Delete\""));
    }
}
