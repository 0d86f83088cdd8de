package se.solrizo.android.mantisdroid.lib.gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.gui.main.DashboardActivity;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void startShowsLoginAndLogsInToDashboard() {
        AppShell app = new AppShell().launch();
        assertEquals(LoginActivity.class, app.top().getClass());
        app = server.login("admin");
        assertEquals(DashboardActivity.class, app.top().getClass());
        assertTrue(app.screen().contains("[dashboard_projects]"));
    }
}
