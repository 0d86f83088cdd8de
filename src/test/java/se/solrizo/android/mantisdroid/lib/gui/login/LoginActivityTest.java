/*
 * Each test starts from a fresh launch or a login remembered through the server rule, and tryLogin
 * fills the form and presses login without checking anything. The assertions that follow read the
 * toast, the shown views or the top activity. The failure test relies on order, since the help
 * only appears after the earlier failures.
 */
package se.solrizo.android.mantisdroid.lib.gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.solrizo.android.mantisdroid.MantisDroidLite;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.MyBackupAgent;
import se.solrizo.android.mantisdroid.lib.gui.main.DashboardActivity;
import se.solrizo.android.mantisdroid.start.AppShell;

/** The start, login with its failures, the remembered login, the login menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Returns the same shell so a launch and a login can be written as one expression.
     */
    private AppShell tryLogin(AppShell app, String url, String user, String password) {
        app.run("type login_mantis_url " + url);
        app.run("type login_username " + user);
        app.run("type login_password " + password);
        app.run("click login_login_button");
        return app;
    }

    @Test
    public void startShowsLoginAndLogsInToDashboard() {
        AppShell app = new AppShell().launch();
        assertEquals(LoginActivity.class, app.top().getClass());
        tryLogin(app, server.url(), "admin", "adminpw");
        assertEquals(DashboardActivity.class, app.top().getClass());
        // The manifest names MyBackupAgent, and a successful login marks the backup data as
        // changed.
        assertEquals(MyBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        assertTrue(shadowOf(new android.app.backup.BackupManager(app.top())).isDataChanged());
    }

    @Test
    public void failuresGiveTheirMessagesAndThreeOpenTheHelp() {
        AppShell app = new AppShell().launch();
        // An empty URL field is refused before anything else is checked.
        app.run("click login_login_button");
        assertTrue(app.screen().contains("toast: Enter the MantisBT URL"));
        tryLogin(app, "http://127.0.0.1:x/", "admin", "adminpw");
        assertTrue(app.screen().contains("toast: The URL is not valid."));
        tryLogin(app, server.url(), "admin", "wrong");
        assertTrue(app.screen().contains("toast: Login failed."));
        // The help stays hidden after the unreachable server and only appears after the wrong
        // password that follows it.
        tryLogin(app, "http://127.0.0.1:1/", "admin", "adminpw");
        assertFalse(app.screen().contains("login_help_text"));
        tryLogin(app, server.url(), "admin", "wrong");
        assertTrue(app.screen().contains("[login_help_text]"));
        assertEquals(LoginActivity.class, app.top().getClass());
    }

    @Test
    public void unsupportedVersionIsRefused() throws Exception {
        // Restarts the server with its reported version text replaced by 1.1.8. The refusal
        // message mentions 1.2.0 and the login screen stays on top.
        server.restartWith("version=\"2.26.0\"", "version=\"1.1.8\"");
        AppShell app = tryLogin(new AppShell().launch(), server.url(), "admin", "adminpw");
        assertTrue(app.screen().contains("1.2.0"));
        assertEquals(LoginActivity.class, app.top().getClass());
    }

    @Test
    public void basicAuthPairShownOnExpandIsSent() throws Exception {
        // The server is restarted to require basic auth, and the fields for it stay hidden until
        // the expand icon is clicked.
        server.restartWith("<config name=\"max_file_size\">", "<basic_auth user=\"web\" password=\"webpw\"/><config name=\"max_file_size\">");
        AppShell app = new AppShell().launch();
        assertFalse(app.screen().contains("login_basic_auth_username"));
        app.run("click login_collapse_expand_icon");
        app.run("type login_basic_auth_username web");
        app.run("type login_basic_auth_password webpw");
        tryLogin(app, server.url(), "admin", "adminpw");
        assertEquals(DashboardActivity.class, app.top().getClass());
    }

    @Test
    public void rememberedLoginGoesStraightToDashboard() {
        // A login made through the server rule is remembered, so a fresh launch skips the login
        // screen.
        server.login("developer");
        assertEquals(DashboardActivity.class, new AppShell().launch().top().getClass());
    }

    @Test
    public void noNetworkGivesItsMessage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppShell app = tryLogin(new AppShell().launch(), server.url(), "admin", "adminpw");
        assertTrue(app.screen().contains("toast: No network connection"));
    }

    @Test
    public void unlicensedAppLeavesTheScreen() {
        server.login("developer");
        // Clearing the license flag after a remembered login makes the next launch show a toast
        // and close the app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_LICENSED", false).commit();
        String screen = new AppShell().launch().screen();
        assertTrue(screen.contains("toast: This app is not licensed."));
        assertTrue(screen.contains("the app is closed"));
    }

    @Test
    public void fullMenuOffersAccountsAboutAndFeedback() {
        AppShell app = new AppShell().launch();
        String screen = app.screen();
        assertTrue(screen.contains("[main_menu_multiple_logins]"));
        // The full build hides the get-full-version item that the Lite test below relies on.
        assertFalse(screen.contains("[login_menu_get_full_version]"));
        app.run("menu login_menu_about");
        assertTrue(app.screen().contains("[about_dialog_app_version]"));
        app.run("back");
        app.run("menu login_menu_feedback");
        assertTrue(app.screen().contains("[asked another app: " + Intent.ACTION_CHOOSER + "]"));
        app.run("menu main_menu_multiple_logins");
        assertEquals(MultipleLoginActivity.class, app.top().getClass());
    }

    @Test
    @Config(application = MantisDroidLite.class)
    public void liteMenuOffersTheFullVersion() {
        AppShell app = new AppShell().launch();
        assertFalse(app.screen().contains("[main_menu_multiple_logins]"));
        app.run("menu login_menu_get_full_version");
        assertTrue(app.screen().contains("[get_it_on_play_image]"));
        app.run("click button1");
        // button1 in the full version dialog opens a market URL through ACTION_VIEW.
        assertTrue(app.screen().contains("[asked another app: " + Intent.ACTION_VIEW + " market://details?id="));
    }
}
