/*
 * Sends entities created locally, with fields still unset, through an Android Parcel and back, and
 * checks that chosen values, or a null, survive.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Entities made in the app, with fields the server has not set yet, cross a parcel whole. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes the entity, rewinds to position 0 so the read starts at the first value written, and
     * rebuilds it with the type's creator.
     */
    private static <T extends Parcelable> T throughParcel(T entity, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        entity.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void newAttachmentNoteAndVersionKeepTheirValues() throws Exception {
        File file = File.createTempFile("trace", ".txt");
        // An attachment made from a local file keeps that file's name.
        assertEquals(file.getName(), throughParcel(new AttachmentData(2, file), AttachmentData.CREATOR).getFilename());

        IssueNoteData note = new IssueNoteData(2, "Looking into it.", new Value(10, "public"));
        assertEquals("Looking into it.", throughParcel(note, IssueNoteData.CREATOR).getText());

        ProjectVersionData version = new ProjectVersionData();
        // Both flags are set to true, which differs from a default false, so a lost value would
        // show.
        version.setReleased(true);
        version.setObsolete(true);
        version = throughParcel(version, ProjectVersionData.CREATOR);
        assertTrue(version.getReleased());
        assertTrue(version.getObsolete());
    }

    @Test
    public void issueWithoutDueDateHasNoneAfterAParcel() {
        Issue issue = new Issue();
        issue.setSummary("Crash on start");
        // An unset due date must come back as null, not as some default date.
        assertNull(throughParcel(issue, Issue.CREATOR).getDueDate());
    }
}
