/*
 * Starts logged in as admin, adds a developer login from the accounts screen, switches back to
 * admin by its row and then logs out of all accounts. The dashboard_projects button shows which
 * account is active, since the developer does not get it.
 */
package se.solrizo.android.mantisdroid.lib.gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.gui.main.DashboardActivity;
import se.solrizo.android.mantisdroid.start.AppShell;

/** The saved accounts, switching between them, adding one, logging out of all. */
@RunWith(RobolectricTestRunner.class)
public class MultipleLoginActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void addSwitchAndLogOutOfAll() {
        AppShell app = server.login("admin");
        app.run("menu main_menu_multiple_logins");
        app.run("menu multiple_logins_menu_new_login");
        app.run("type login_username developer");
        app.run("type login_password developerpw");
        app.run("click login_login_button");
        // A developer may not read projects.
        assertFalse(app.screen().contains("[dashboard_projects]"));

        app.run("menu main_menu_multiple_logins");
        String accounts = app.screen();
        // Both accounts are kept, with admin in row 0.
        assertTrue(accounts.contains("list of 2"));
        assertTrue(accounts.contains("row 0: [multiple_login_item_username] AppCompatTextView \"admin\""));
        // Picking the row switches back to admin without typing a password.
        app.run("row 0");
        assertEquals(DashboardActivity.class, app.top().getClass());
        assertTrue(app.screen().contains("[dashboard_projects]"));

        app.run("menu main_menu_multiple_logins");
        app.run("menu multiple_logins_menu_logout_all");
        assertEquals(LoginActivity.class, app.top().getClass());
        app.run("menu main_menu_multiple_logins");
        // After logging out of all, the account list is empty, even when reopened from the login
        // screen.
        assertTrue(app.screen().contains("list of 0"));
    }
}
