/*
 * Checks which menu items each access level sees on the project list, details and edit screens, by
 * matching the menu line of the screen text. A manager gets Refresh on the list, and Edit but no
 * Delete on the details screen and the form. An administrator also gets New project on the list
 * and Delete on both the details screen and the form.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.start.AppShell;

/** Access levels on the project screens: a manager may edit projects, only an administrator create and delete them. */
@RunWith(RobolectricTestRunner.class)
public class ProjectMenusTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void managerMayEditButNotCreateOrDelete() {
        AppShell app = server.login("manager");
        app.run("click dashboard_projects");
        assertMenu(app, "[project_list_menu_refresh_list] Refresh;");
        // Row 5 is Vault, a private project that the manager can still open.
        app.run("row 5");
        assertMenu(app, "[project_details_menu_view_issues] Issues; [project_details_menu_edit_project] Edit project;"
                + " [project_details_menu_add_version] Add version; [project_details_menu_refresh_project] Refresh;");
        app.run("menu project_details_menu_edit_project");
        assertMenu(app, "[project_edit_menu_save_project] Save; [project_edit_menu_cancel_save_project] Cancel;");
    }

    @Test
    public void administratorMayCreateEditAndDelete() {
        AppShell app = server.login("admin");
        app.run("click dashboard_projects");
        assertMenu(app, "[project_list_menu_new_project] New project; [project_list_menu_refresh_list] Refresh;");
        app.run("row 0");
        assertMenu(app, "[project_details_menu_view_issues] Issues; [project_details_menu_edit_project] Edit project;"
                + " [project_details_menu_delete_project] Delete; [project_details_menu_add_version] Add version;"
                + " [project_details_menu_refresh_project] Refresh;");
        app.run("menu project_details_menu_edit_project");
        // Only the administrator's edit form has its own Delete item.
        assertMenu(app, "[project_edit_menu_save_project] Save; [project_edit_menu_cancel_save_project] Cancel;"
                + " [project_edit_menu_delete_project] Delete;");
    }

    private static void assertMenu(AppShell app, String items) {
        // The two leading spaces and the trailing newline pin a whole menu line, so an extra item
        // fails the match rather than passing as a prefix.
        assertThat(app.screen(), containsString("  menu: " + items + "\n"));
    }
}
