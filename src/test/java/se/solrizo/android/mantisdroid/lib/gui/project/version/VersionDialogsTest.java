/*
 * Takes one version through its lifecycle on project 4, opened as row 3 of the list by a manager.
 * The version is added through the add-version dialog with a date, a time and flags, edited by
 * tapping its row, then deleted after a confirm. After each step the test checks the details
 * screen and reads the versions back from the server.
 */
package se.solrizo.android.mantisdroid.lib.gui.project.version;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

/** Adding, editing and deleting a version from a project's details. */
@RunWith(RobolectricTestRunner.class)
public class VersionDialogsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void addEditAndDeleteAVersion() throws Exception {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        app.run("row 3");
        app.run("menu project_details_menu_add_version");
        app.run("type add_version_dialog_version_edit 3.0");
        app.run("click add_version_dialog_date_order_date_edit");
        // Month 2 here and month index 1 in GregorianCalendar below are the same month, since
        // Calendar months count from 0.
        app.run("date 2027 2 14");
        app.run("click add_version_dialog_date_order_time_edit");
        app.run("time 9 5");
        app.run("click add_version_dialog_released_checkbox");
        app.run("click add_version_dialog_obsolete_checkbox");
        app.run("type add_version_dialog_description_edit First cut");
        // button1 is the dialog's positive button, which saves the version.
        app.run("click button1");
        String screen = app.screen();
        // Released appears between the name and the date because the released box was ticked.
        assertThat(screen, containsString("TextView \"3.0\"\n  [#6] TextView \"Released\"\n  [#6] TextView \"2027-02-14 09:05\"\n"));
        ProjectVersionData version = versions().get(0);
        assertEquals("3.0", version.getName());
        // The calendar is built in the default zone, like the date and time entered in the dialog,
        // so the stored instant matches in any zone.
        assertEquals(new GregorianCalendar(2027, 1, 14, 9, 5).getTime(), version.getDateOrder());
        assertTrue(version.getReleased());
        assertTrue(version.getObsolete());
        assertEquals("First cut", version.getDescription());

        // Tapping the version's name opens the same dialog, filled in for editing.
        app.run("click \"3.0\"");
        app.run("type add_version_dialog_version_edit 3.1");
        app.run("click add_version_dialog_date_order_time_edit");
        app.run("time 17 30");
        // A second click unticks released; obsolete and the description are left as stored, which
        // the asserts below check.
        app.run("click add_version_dialog_released_checkbox");
        app.run("click button1");
        screen = app.screen();
        assertThat(screen, containsString("TextView \"3.1\"\n  [#6] TextView \"2027-02-14 17:30\"\n"));
        version = versions().get(0);
        assertEquals("3.1", version.getName());
        assertFalse(version.getReleased());
        assertTrue(version.getObsolete());
        assertEquals("First cut", version.getDescription());

        app.run("click \"3.1\"");
        // button3 is the dialog's neutral button, used for delete, which asks for a confirm first.
        app.run("click button3");
        assertThat(app.screen(), containsString("\"Delete this version?\""));
        app.run("click button1");
        assertThat(app.screen(), not(containsString("3.1")));
        // Project 4 had no versions before, so deleting the one added leaves the list empty.
        assertTrue(versions().isEmpty());
    }

    private List<ProjectVersionData> versions() throws Exception {
        server.credentials("manager");
        // Project 4 is the one opened at row 3 in the test above.
        return new MantisBT(RuntimeEnvironment.getApplication()).getProjectVersions(4);
    }
}
