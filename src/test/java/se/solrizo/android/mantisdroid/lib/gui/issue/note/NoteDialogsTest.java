/*
 * Covers the note dialogs on issue 1 as a developer: an add with empty text is refused, then a
 * private note is added, edited to public and deleted. Each step is checked on the details screen
 * and on the server, where the new note is at index 2, after the issue's two existing notes.
 */
package se.solrizo.android.mantisdroid.lib.gui.issue.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.onServer;
import static se.solrizo.android.mantisdroid.lib.gui.issue.IssueScreens.openIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.start.AppShell;

@RunWith(RobolectricTestRunner.class)
public class NoteDialogsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void addRefusesEmptyTextThenEditAndDeleteANote() throws Exception {
        AppShell app = server.login("developer");
        openIssue(app, 1);
        app.run("menu issue_details_menu_add_note");
        // With no text typed, button1 only raises the toast and saves nothing, as the unchanged
        // note list shows.
        app.run("click button1");
        assertEquals("Note must not be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Reproduced on 1.0, looking into it.", "Still happens after a restart."), notes());

        app.run("menu issue_details_menu_add_note");
        app.run("type add_note_dialog_text_edit Seen on 1.1 too.");
        app.run("click add_note_dialog_radio_private_view_state");
        app.run("click button1");
        assertTrue(app.screen().contains(" (private): Seen on 1.1 too.\""));
        // Private is stored on the server as view state 50, and switching to public below stores
        // 10.
        assertEquals(50, onServer(1).getNotes().get(2).getViewState().getId());

        app.run("click \"Seen on 1.1 too.\"");
        // Opening the note again preloads both its text and its private choice.
        assertTrue(app.screen().contains("[add_note_dialog_radio_private_view_state] AppCompatRadioButton \"Private\" (checked)"));
        app.run("type add_note_dialog_text_edit Seen on 1.1 and 2.0.");
        app.run("click add_note_dialog_radio_public_view_state");
        app.run("click button1");
        assertTrue(app.screen().contains(" (public): Seen on 1.1 and 2.0.\""));
        IssueNoteData note = onServer(1).getNotes().get(2);
        assertEquals("Seen on 1.1 and 2.0.", note.getText());
        assertEquals(10, note.getViewState().getId());

        app.run("click \"Seen on 1.1 and 2.0.\"");
        // button3 asks for confirmation before the note is deleted.
        app.run("click button3");
        assertTrue(app.screen().contains("\"Delete this note?\""));
        app.run("click \"Yes\"");
        assertFalse(app.screen().contains("Seen on 1.1"));
        assertEquals(List.of("Reproduced on 1.0, looking into it.", "Still happens after a restart."), notes());
    }

    private static List<String> notes() throws Exception {
        return onServer(1).getNotes().stream().map(IssueNoteData::getText).collect(Collectors.toList());
    }
}
