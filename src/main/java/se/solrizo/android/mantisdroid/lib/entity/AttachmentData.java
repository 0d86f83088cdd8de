package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

/**
 * Represents an attachment to an issue in Mantis.
 *
 */
public class AttachmentData implements Serializable, Parcelable {
    public static final Creator<AttachmentData> CREATOR = new Creator<AttachmentData>() {
        @Override
        public AttachmentData createFromParcel(Parcel source) {
            return new AttachmentData(source);
        }

        @Override
        public AttachmentData[] newArray(int size) {
            return new AttachmentData[size];
        }
    };
    private static final long serialVersionUID = -558380746727387507L;
    private int id;
    private String filename;
    private Integer size;
    private String contentType;
    private Date dateSubmitted;
    private String downloadUrl;
    private int userId;
    private int issueId;
    private File file;

    public AttachmentData(int issueId, File file) {
        this.issueId = issueId;
        this.setFile(file);
        this.filename = file.getName();
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // With no dot in the name, lastIndexOf gives -1 and the whole name becomes the extension.
        // Locale.ROOT keeps lowercasing the same on every device locale.
        String extension = filename.substring(this.filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        contentType = mtm.getMimeTypeFromExtension(extension);

        // MimeTypeMap returns null for unknown extensions, so a fixed type is used instead.
        if (contentType == null) {
            this.contentType = "application/unknown";
            Log.d("AttachmentData", "MimeType not found, set contentType to: "
                    + this.contentType);
        }
    }

    /**
     * issueId and file are not part of the SOAP object, so issueId stays 0 and file stays null
     * here.
     */
    public AttachmentData(SoapObject object) {
        this.id = SoapEntityUtils.getInteger(object, "id");
        this.filename = SoapEntityUtils.getString(object, "filename");
        this.size = SoapEntityUtils.getInteger(object, "size");
        this.contentType = SoapEntityUtils.getString(object, "content_type");
        this.dateSubmitted = SoapEntityUtils.getDate(object, "date_submitted");
        this.downloadUrl = SoapEntityUtils.getURLAsString(object, "download_url");
        this.userId = SoapEntityUtils.getInteger(object, "user_id");
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. file is not parceled and
     * is null after this.
     */
    public AttachmentData(Parcel source) {
        this.issueId = source.readInt();
        this.id = source.readInt();
        this.filename = source.readString();
        this.size = source.readInt();
        this.contentType = source.readString();
        this.dateSubmitted = new Date(source.readLong());
        this.downloadUrl = source.readString();
        this.userId = source.readInt();
    }

    /**
     * Helper method to take an object returned from the Mantis SOAP service and
     * return it as a list of {@link AttachmentData} objects.
     *
     * @param object The object representing a list of attachment related data
     * @return A list of {@link AttachmentData} objects represented in passed
     *         SoapObject
     */
    public static List<AttachmentData> getAttachmentDataListFromObject(Object object) {
        List<AttachmentData> attachmentDataList = new ArrayList<AttachmentData>();
        // A null input gives an empty list rather than null.
        List<SoapObject> attachmentsArray = (List<SoapObject>) object;

        if (attachmentsArray != null) {
            int sz = attachmentsArray.size();
            for (int i = 0; i < sz; i++) {
                SoapObject attachmentObject = attachmentsArray.get(i);
                AttachmentData attachment = new AttachmentData(attachmentObject);
                attachmentDataList.add(attachment);
            }
        }

        return attachmentDataList;
    }

    public static boolean getHasAttachment(Object object) {
        List<SoapObject> attachmentsArray = (List<SoapObject>) object;

        return attachmentsArray.size() > 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * A copy is returned so callers cannot change the stored date; null when it was never set, as
     * for an attachment made from a local file.
     */
    public Date getDateSubmitted() {
        return this.dateSubmitted == null ? null : (Date) this.dateSubmitted.clone();
    }

    public void setDateSubmitted(Date date) {
        // The date is copied so later changes to the caller's Date do not reach this object.
        this.dateSubmitted = (Date) date.clone();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public File getFile() {
        return file;
    }

    /**
     * This is final because the constructor calls it, and an override would run before a subclass
     * had set up its own fields.
     */
    public final void setFile(File file) {
        this.file = file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: issueId, id, filename, size, contentType,
        // date as millis, downloadUrl, userId. An attachment made from a local file has no size
        // or date yet; they are written as 0, as Issue writes its unset dates.
        dest.writeInt(this.issueId);
        dest.writeInt(this.id);
        dest.writeString(this.filename);
        dest.writeInt(this.size == null ? 0 : this.size);
        dest.writeString(this.contentType);
        dest.writeLong(this.dateSubmitted == null ? 0 : this.dateSubmitted.getTime());
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.userId);
    }
}
