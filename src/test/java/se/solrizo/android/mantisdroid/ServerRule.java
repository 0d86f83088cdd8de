package se.solrizo.android.mantisdroid;

import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mantisbt.MantisConnectServer;
import se.solrizo.android.mantisdroid.start.AppShell;

/**
 * Starts the MantisBT stand-in with its seeded data on a free port for each test, and stops it
 * after.
 */
public class ServerRule extends ExternalResource {

    private static final Path DATA = Path.of("stubs/mantisbt/data.xml");

    private MantisConnectServer server;

    @Override
    protected void before() throws Throwable {
        server = MantisConnectServer.start(0, DATA);
    }

    /** Restarts the server with one text of its seeded data replaced, e.g. its version. */
    public void restartWith(String from, String to) throws IOException {
        server.stop();
        Path data = Files.createTempFile("data", ".xml");
        data.toFile().deleteOnExit();
        Files.writeString(data, Files.readString(DATA).replace(from, to));
        server = MantisConnectServer.start(0, data);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Stores the credentials the service reads, as the login screen saves them. */
    public void credentials(String user) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_MANTIS_URL", url()).putString("PREF_USERNAME", user)
                .putString("PREF_PASSWORD", user + "pw").commit();
    }

    /** Opens the app and logs in as the user through the login screen. */
    public AppShell login(String user) {
        AppShell app = new AppShell().launch();
        app.run("type login_mantis_url " + url());
        app.run("type login_username " + user);
        app.run("type login_password " + user + "pw");
        app.run("click login_login_button");
        return app;
    }
}
