/*
 * Takes an attachment on issue 1 through its whole life as admin. An oversized upload is refused,
 * a small file is accepted, two downloads get distinct file names, the download opens through the
 * app's file provider, and the attachment is deleted. The server's attachment count is checked
 * through onServer after the refusal and after the deletion.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.onServer;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.openIssue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDialogsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadWithinTheSizeLimitDownloadTwiceOpenThroughTheProviderAndDelete() throws Exception {
        File big = folder.newFile("big.bin");
        // 100001 bytes is over the server's limit of files smaller than 100000, while the log file
        // is 26 bytes.
        Files.write(big.toPath(), new byte[100001]);
        File log = folder.newFile("trace.txt");
        Files.writeString(log.toPath(), "at Main.run(Main.java:12)\n");

        AppShell app = server.login("admin");
        openIssue(app, 1);
        app.run("menu issue_details_menu_add_attachment");
        assertTrue(app.screen().contains("[asked another app: android.intent.action.CHOOSER]"));
        app.run("file " + big);
        assertTrue(app.screen().contains(
                "toast: The file is too large. The server accepts files smaller than 100000 bytes."));
        // Issue 1 already had one attachment, so the refused upload left the count unchanged.
        assertEquals(1, onServer(1).getAttachments().size());

        app.run("menu issue_details_menu_add_attachment");
        app.run("file " + log);
        assertTrue(app.screen().contains("\"trace.txt: 26 bytes\""));

        app.run("click \"trace.txt\"");
        app.run("click button1");
        assertTrue(downloadPath(app).endsWith("/Download/trace.txt"));
        app.run("back");
        app.run("click \"trace.txt\"");
        app.run("click button1");
        String second = downloadPath(app);
        // Downloading the same file again adds the suffix (1) instead of overwriting the first
        // copy, and the second copy holds the uploaded text.
        assertTrue(second, second.endsWith("/Download/trace(1).txt"));
        assertEquals("at Main.run(Main.java:12)\n", Files.readString(new File(second).toPath()));

        // button1 in the download dialog now opens the saved file, and the resulting intent is
        // read from the application's shadow.
        app.run("click button1");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("se.solrizo.android.mantisdroid.lib.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/Download/trace(1).txt"));
        assertEquals("text/plain", view.getType());
        // The file goes out as a content URI of the app's provider, not as a file path, and only
        // read permission is granted.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        app.run("click \"trace.txt\"");
        // button3 in the attachment dialog deletes the attachment, after a Yes confirmation.
        app.run("click button3");
        app.run("click \"Yes\"");
        assertFalse(app.screen().contains("trace.txt"));
        assertEquals(1, onServer(1).getAttachments().size());
    }

    private static String downloadPath(AppShell app) {
        return ((TextView) app.find("open_attachment_dialog_download_path")).getText().toString();
    }
}
