/*
 * Checks the dashboard after login: its buttons and menu, the orientation listener that the issue
 * list adds and removes, the Lite build's missing projects and accounts, settings that add the
 * Closed page and widen Recently modified, and logout.
 */
package se.solrizo.android.mantisdroid.lib.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import se.solrizo.android.mantisdroid.MantisDroidLite;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.gui.issue.IssueListActivity;
import se.solrizo.android.mantisdroid.lib.gui.login.LoginActivity;
import se.solrizo.android.mantisdroid.lib.gui.project.ProjectListActivity;
import se.solrizo.android.mantisdroid.start.AppShell;

/** The screen after login, the settings, logout. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void reachesIssuesProjectsAndTheMenu() {
        SensorManager sensors =
                (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the issue list has a sensor to register a listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppShell app = server.login("admin");
        assertTrue(app.screen().contains("menu: [main_menu_multiple_logins] Accounts; [main_menu_about] About;"
                + " [main_menu_feedback] Feedback; [main_menu_logout] Log out;"));
        int listening = shadowOf(sensors).getListeners().size();
        app.run("click dashboard_issues");
        assertEquals(IssueListActivity.class, app.top().getClass());
        // Opening the issue list adds exactly one listener.
        assertEquals(listening + 1, shadowOf(sensors).getListeners().size());
        app.run("back");
        // The closed screen no longer follows the device's orientation.
        assertEquals(listening, shadowOf(sensors).getListeners().size());
        app.run("click dashboard_projects");
        assertEquals(ProjectListActivity.class, app.top().getClass());
    }

    @Test
    @Config(application = MantisDroidLite.class)
    public void liteGrantsNoProjectsNorAccounts() {
        String screen = server.login("admin").screen();
        assertFalse(screen.contains("[dashboard_projects]"));
        assertFalse(screen.contains("[main_menu_multiple_logins]"));
    }

    @Test
    public void settingsChangeTheIssuePages() {
        AppShell app = server.login("developer");
        app.run("click dashboard_settings");
        // The first settings row adds the Closed page, and the second takes a day count of 3650
        // that button1 confirms.
        app.run("row 0");
        app.run("row 1");
        app.run("type edit 3650");
        app.run("click button1");
        app.run("back");
        app.run("click dashboard_issues");
        assertTrue(app.screen().contains(" 8 Closed"));
        app.run("page 2");
        // Keeps only the All page's item count, a text such as list of 6, to compare against page
        // 3.
        String all = app.screen().replaceAll("(?s).*\\[list\\] (list of \\d+).*", "$1");
        app.run("page 3");
        // With a window of about ten years, Recently modified shows as many issues as All.
        assertTrue(app.screen().contains(all));
    }

    @Test
    public void logoutReturnsToLoginForTheNextStart() {
        AppShell app = server.login("developer");
        app.run("menu main_menu_logout");
        assertEquals(LoginActivity.class, app.top().getClass());
        // Logging out also forgets the login, so a fresh launch opens the login screen again.
        assertEquals(LoginActivity.class, new AppShell().launch().top().getClass());
    }
}
