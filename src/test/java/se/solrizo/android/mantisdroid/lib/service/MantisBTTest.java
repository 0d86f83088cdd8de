/*
 * Calls each MantisBT operation directly, with no screen involved, against the MantisConnect
 * server that ServerRule runs, and checks the results against its seeded data. The as helper sets
 * a user's credentials and then builds a facade, so its calls run as that user. The fresh helper
 * clears the app's issue cache, so reads after a write come from the server. Failure cases check
 * that server faults surface as MantisServiceException with the server's message and that a
 * missing network raises NoConnectionException. One test makes the calls over TLS to a separately
 * started server.
 */
package se.solrizo.android.mantisdroid.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import mantisbt.MantisConnectServer;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.Value;

/** Each service call through the app's facade, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MantisBTTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Holds the file to upload; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MantisDroid app;

    @Before
    public void setUp() {
        // The cast needs the test application to be MantisDroid, whose issue and status caches the
        // tests inspect.
        app = (MantisDroid) RuntimeEnvironment.getApplication();
    }

    /** The facade as a screen makes it, for the given user. */
    private MantisBT as(String user) {
        // The facade reads credentials and the server URL when it makes a call, not when it is
        // built: wrongPasswordFailsLogin and callReachesServerOverHttps change them after this
        // helper returns.
        server.credentials(user);
        return new MantisBT(app);
    }

    /** Reads the issue from the server again, not from the app's issue cache. */
    private Issue fresh(MantisBT mantis, int id) throws Exception {
        // Without clearing, getIssue could answer from the cache filled by earlier calls and hide
        // whether a write reached the server.
        app.clearIssuesCache();
        return mantis.getIssue(id);
    }

    private static String names(List<Project> projects) {
        // Joins the names with commas so a list compares as one string, for example
        // Phoenix,Website,Vault.
        return projects.stream().map(Project::getName).collect(Collectors.joining(","));
    }

    @Test
    public void loginReadsVersionAndUserId() throws Exception {
        MantisBT mantis = as("developer");
        assertEquals("2.26.0", mantis.getVersion());
        assertEquals(3, mantis.getCurrentUserId());
    }

    @Test
    public void accessLevelsPerProjectAndGeneral() throws Exception {
        MantisBT mantis = as("reporter");
        // Levels are per project: the reporter is a viewer on Website (5) and a reporter on
        // Phoenix (1).
        assertEquals(AccessLevelEnum.VIEWER, mantis.getUserAccessLevelForProject("reporter", 5));
        assertEquals(AccessLevelEnum.REPORTER, mantis.getUserAccessLevelForProject("reporter", 1));
        // The array is keyed by project id and holds just the two projects the reporter has a
        // level on.
        SparseArray<AccessLevelEnum> levels = mantis.getProjectUserAccessLevels();
        assertEquals(2, levels.size());
        assertEquals(AccessLevelEnum.REPORTER, levels.get(1));
        assertEquals(AccessLevelEnum.VIEWER, levels.get(5));

        String[] users = {"viewer", "reporter", "updater", "developer", "manager", "admin"};
        // Relies on AccessLevelEnum declaring its constants in the same order as these users, so
        // values()[i] pairs each user with its expected level.
        for (int i = 0; i < users.length; i++) {
            assertEquals(users[i], AccessLevelEnum.values()[i], as(users[i]).getGeneralUserAccessLevel());
        }

        // "dev" is a viewer, not the developer "developer".
        server.restartWith("name=\"viewer\" password=\"viewerpw\"", "name=\"dev\" password=\"devpw\"");
        // With the seed changed, dev has viewer on project 1, so a lookup that matched developer
        // by prefix would fail this assert.
        assertEquals(AccessLevelEnum.VIEWER, as("dev").getUserAccessLevelForProject("dev", 1));
    }

    @Test
    public void projectsWithSubprojects() throws Exception {
        MantisBT mantis = as("admin");
        // Only top-level projects are in this list; subprojects hang off their parent.
        List<Project> projects = mantis.getProjects();
        assertEquals("Phoenix,Website,Vault", names(projects));
        assertEquals("Engine,Dashboard", names(projects.get(0).getSubProjects()));
        // getProject also finds subprojects: id 3 is Storage, two levels down.
        assertEquals("Storage", mantis.getProject(3).getName());
        // An unknown name yields 0 rather than an exception.
        assertEquals(0, mantis.getProjectIdFromName("Nowhere"));
        assertEquals(5, mantis.getProjectIdFromName("Website"));
        // The reporter cannot see Vault, so it is missing from that user's list.
        assertEquals("Phoenix,Website", names(as("reporter").getProjects()));
    }

    @Test
    public void issuesOfProjectAcrossPages() throws Exception {
        MantisBT mantis = as("admin");
        // Arguments: project 1, page number counted from 1, page size 3, and a last flag left true
        // throughout; project 1's four issues split into pages of 3 and 1, highest id first.
        List<Issue> first = mantis.getIssuesByProject(1, 1, 3, true);
        List<Issue> second = mantis.getIssuesByProject(1, 2, 3, true);
        assertArrayEquals(new int[] {4, 3, 2}, first.stream().mapToInt(Issue::getId).toArray());
        assertArrayEquals(new int[] {1}, second.stream().mapToInt(Issue::getId).toArray());
        assertEquals("The index file is never compacted.", first.get(1).getDescription());
        assertTrue(second.get(0).hasAttachment());
        // A page past the end returns an empty list rather than failing.
        assertTrue(mantis.getIssuesByProject(1, 3, 3, true).isEmpty());
        // the pages went into the issue cache
        assertEquals("Storage index grows without bound", app.getIssue(3).getSummary());
    }

    @Test
    public void addGetUpdateAndDeleteIssue() throws Exception {
        MantisBT mantis = as("developer");
        Issue issue = new Issue();
        issue.setProject(new Value(1, "Phoenix"));
        issue.setCategory("Build");
        issue.setSummary("Build fails on a clean clone");
        issue.setDescription("The first build stops with an error.");
        issue.setReproducibility(new Value(10, "always"));
        issue.setSeverity(new Value(60, "major"));
        issue.setPriority(new Value(40, "high"));
        issue.setStatus(new Value(10, "new"));
        issue.setResolution(new Value(10, "open"));
        issue.setViewState(new Value(10, "public"));
        int id = mantis.addIssue(issue);
        // The server assigns the next free id, which is 7 with the seeded data.
        assertEquals(7, id);

        Issue added = mantis.getIssue(id);
        assertEquals("Build fails on a clean clone", added.getSummary());
        // The Issue sent had no reporter, so the server fills in the calling user.
        assertEquals("developer", added.getReporter().getName());
        assertEquals(60, added.getSeverity().getId());

        Date due = new Date(1800000000000L);
        added.setSummary("Build fails on every clone");
        added.setStatus(new Value(80, "resolved"));
        added.setDueDate(due);
        assertTrue(mantis.updateIssue(added));
        // Read through fresh so that the update is checked on the server, not in the cache
        // getIssue may have filled.
        Issue updated = fresh(mantis, id);
        assertEquals("Build fails on every clone", updated.getSummary());
        assertEquals(80, updated.getStatus().getId());
        assertEquals(due, updated.getDueDate());

        assertTrue(mantis.existsIssue(id));
        assertTrue(mantis.deleteIssue(id));
        // existsIssue reports a deleted or missing issue as false, where getIssue throws (see
        // missingIssueIsAServiceError).
        assertFalse(mantis.existsIssue(id));
    }

    @Test
    public void addUpdateAndDeleteNote() throws Exception {
        MantisBT mantis = as("developer");
        int noteId = mantis.addIssueNote(new IssueNoteData(2, "Looking into it.", new Value(10, "public")));
        IssueNoteData note = fresh(mantis, 2).getNote(noteId);
        assertEquals("Looking into it.", note.getText());
        assertEquals("developer", note.getReporter().getName());

        note.setText("Fixed in the parser.");
        // View state 50 is private, as in the Value pairs used elsewhere in these tests.
        note.setViewState(new Value(50, "private"));
        assertTrue(mantis.updateIssueNote(note));
        note = fresh(mantis, 2).getNote(noteId);
        assertEquals("Fixed in the parser.", note.getText());
        assertEquals(50, note.getViewState().getId());

        assertTrue(mantis.deleteIssueNote(noteId));
        // Deleting this note leaves issue 2 with none, so the issue had no notes before the test.
        assertTrue(fresh(mantis, 2).getNotes().isEmpty());
    }

    @Test
    public void uploadDownloadAndDeleteAttachment() throws Exception {
        MantisBT mantis = as("developer");
        File file = tmp.newFile("trace.txt");
        // The text is 9 plus 9 bytes, which gives the size of 18 checked below.
        Files.writeString(file.toPath(), "line one\nline two\n");
        int attachmentId = mantis.addIssueAttachment(new AttachmentData(2, file));

        AttachmentData data = fresh(mantis, 2).getAttachment(attachmentId);
        assertEquals("trace.txt", data.getFilename());
        assertEquals("text/plain", data.getContentType());
        assertEquals(18, (int) data.getSize());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // getIssueAttachment saves into the public downloads folder and returns the path of the
        // saved file.
        File saved = new File(mantis.getIssueAttachment(data));
        assertEquals(new File(downloads, "trace.txt"), saved);
        assertEquals("line one\nline two\n", Files.readString(saved.toPath()));
        // A second download of the same name does not overwrite: it adds (1) before the extension,
        // then (2), and so on.
        assertEquals(new File(downloads, "trace(1).txt"), new File(mantis.getIssueAttachment(data)));
        // A name the server gives with a folder in it is saved by its last part, in the downloads folder.
        AttachmentData inFolder = new AttachmentData(2, file);
        inFolder.setFilename("logs/trace.txt");
        int inFolderId = mantis.addIssueAttachment(inFolder);
        // Numbering runs across names that end in the same last part, so this third trace.txt
        // becomes trace(2).txt.
        assertEquals(new File(downloads, "trace(2).txt"), new File(mantis.getIssueAttachment(fresh(mantis, 2).getAttachment(inFolderId))));

        assertTrue(mantis.deleteIssueAttachment(attachmentId));
        assertTrue(mantis.deleteIssueAttachment(inFolderId));
        // Removing both attachments leaves issue 2 with none, so it had none before this test.
        assertFalse(fresh(mantis, 2).hasAttachment());
    }

    @Test
    public void addUpdateAndDeleteVersion() throws Exception {
        MantisBT mantis = as("manager");
        ProjectVersionData version = new ProjectVersionData();
        version.setName("3.0");
        version.setProjectId(1);
        version.setDateOrder(new Date(1830000000000L));
        version.setDescription("Next major");
        version.setReleased(false);
        version.setObsolete(false);
        // The returned id is the one the server assigned; it is compared with the version read
        // back below.
        int id = mantis.addProjectVersion(version);

        List<ProjectVersionData> versions = mantis.getProjectVersions(1);
        // The list is newest first, with the new version ahead of the three seeded ones, so get(0)
        // is the version just added.
        assertEquals("3.0,2.0,1.1,1.0", versions.stream().map(ProjectVersionData::getName).collect(Collectors.joining(",")));
        version = versions.get(0);
        assertEquals(id, version.getId());
        assertEquals(new Date(1830000000000L), version.getDateOrder());

        version.setName("3.0.1");
        version.setReleased(true);
        assertTrue(mantis.updateProjectVersion(version));
        version = mantis.getProjectVersions(1).get(0);
        assertEquals("3.0.1", version.getName());
        assertTrue(version.getReleased());

        assertTrue(mantis.deleteProjectVersion(id));
        // Back to the three seeded versions.
        assertEquals(3, mantis.getProjectVersions(1).size());
    }

    @Test
    public void categoriesEnumsCustomFieldsUsersAndConfig() throws Exception {
        MantisBT mantis = as("reporter");
        assertEquals(List.of("Build", "General", "Performance"), mantis.getCategoriesForProject(1));
        // Project 6 is read as admin; the facade is then rebuilt for the reporter, because as()
        // changes the shared credentials.
        assertEquals(List.of("Access"), as("admin").getCategoriesForProject(6));
        mantis = as("reporter");

        List<Value> status = mantis.getStatus();
        assertEquals("resolved", status.get(5).getName());
        assertEquals(80, status.get(5).getId());
        // Repeated getStatus calls and the app's own list must all match, whether they are
        // answered from the server or from the app.
        assertEquals(status, app.getStatus());
        assertEquals(status, mantis.getStatus());
        assertEquals("private", mantis.getViewStates().get(1).getName());
        assertEquals("have not tried", mantis.getReproducibilities().get(3).getName());
        assertEquals(8, mantis.getSeverities().size());
        assertEquals(6, mantis.getPriorities().size());
        assertEquals(9, mantis.getResolutions().size());
        assertEquals("stable", mantis.getProjectStatus().get(2).getName());
        assertEquals(2, mantis.getProjectViewStates().size());
        assertEquals("Date", mantis.getCustomFieldTypes().get(8).getName());

        assertEquals(2, mantis.getProjectCustomFields(1).size());
        // The assignable users leave out the viewer, reporter and updater accounts in this seed.
        assertEquals("admin,manager,developer", mantis.getAssignableUsersForProject(1).stream()
                .map(Account::getName).collect(Collectors.joining(",")));
        assertEquals(100000, mantis.getMaxFileSize());
        assertEquals(55, mantis.getDueDateUpdateThreshold());
        assertEquals("", mantis.getAnonymousUsername());
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        MantisBT mantis = as("developer");
        // The password is changed after the facade is built, which works only because the facade
        // reads it on each call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_PASSWORD", "wrong").commit();
        // A failed login shows up as -1 from getCurrentUserId, while getProjects throws instead.
        assertEquals(-1, mantis.getCurrentUserId());
        try {
            mantis.getProjects();
            fail();
        } catch (MantisServiceException e) {
            assertEquals("Access denied", e.getMessage());
        }
    }

    @Test
    public void missingIssueIsAServiceError() throws Exception {
        MantisBT mantis = as("developer");
        // existsIssue answers false for a missing id, while getIssue throws with the server's
        // message.
        assertFalse(mantis.existsIssue(99));
        try {
            mantis.getIssue(99);
            fail();
        } catch (MantisServiceException e) {
            assertEquals("Issue #99 not found", e.getMessage());
        }
    }

    @Test
    public void tooLowAccessLevelIsAServiceError() throws Exception {
        MantisBT mantis = as("reporter");
        // A reporter can read issue 1 but can neither delete it nor update it.
        Issue issue = mantis.getIssue(1);
        try {
            mantis.deleteIssue(1);
            fail();
        } catch (MantisServiceException e) {
            assertEquals("Access denied", e.getMessage());
        }
        try {
            mantis.updateIssue(issue);
            fail();
        } catch (MantisServiceException e) {
            assertEquals("Access denied", e.getMessage());
        }
        // Issue 1 still exists, so the refused delete changed nothing.
        assertTrue(as("developer").existsIssue(1));
    }

    @Test
    public void noNetworkThrowsNoConnection() throws Exception {
        MantisBT mantis = as("developer");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the facade raise NoConnectionException instead of a service
        // error.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            mantis.getProjects();
            fail();
        } catch (NoConnectionException expected) {
            // the screens show their no-connection message
        }
    }

    @Test
    public void callReachesServerOverHttps() throws Exception {
        // The same PKCS#12 file serves as the server's key store and as the client's trust store,
        // so the server's certificate is trusted for this test.
        Path keystore = Path.of("stubs/mantisbt/localhost.p12");
        // Port 0 lets the system pick a free port, which is read back with getPort.
        MantisConnectServer tls = MantisConnectServer.startTls(0, Path.of("stubs/mantisbt/data.xml"), keystore, "changeit");
        // The earlier trust store settings are kept so the finally block can put them back for
        // later tests.
        String store = System.getProperty("javax.net.ssl.trustStore");
        String pass = System.getProperty("javax.net.ssl.trustStorePassword");
        try {
            System.setProperty("javax.net.ssl.trustStore", keystore.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            MantisBT mantis = as("developer");
            // The URL is switched after the facade is built; as with the password, the facade
            // reads it on each call.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("PREF_MANTIS_URL", "https://127.0.0.1:" + tls.getPort() + "/").commit();
            assertEquals(3, mantis.getCurrentUserId());
            assertNotNull(mantis.getIssue(1));
        } finally {
            // Stopping the server and restoring the properties in finally keeps a failed assert
            // from leaving the TLS setup in place for later tests.
            tls.stop();
            restore("javax.net.ssl.trustStore", store);
            restore("javax.net.ssl.trustStorePassword", pass);
        }
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
