/*
 * Represents a project version as exchanged with the SOAP service. It is built from a response
 * SoapObject, turned into a "version" SoapObject for requests, and passed through Parcels. An id
 * of -1 marks a version the server has not assigned, and the SOAP form then leaves the id out. The
 * date is cloned by its getter and setter, so callers never share the stored Date.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ProjectVersionData implements Serializable, Parcelable {
    private static final long serialVersionUID = -8431295911419253555L;

    /**
     * The -1 default is what makes getSoapObject omit "id"; any id of 0 or more is sent.
     */
    private int id = -1;
    private String name;
    private int projectId;

    private Date dateOrder;
    private String description;
    private Boolean released;
    private Boolean obsolete;


    public ProjectVersionData(Parcel parcelData) {
        id = parcelData.readInt();
        name = parcelData.readString();
        projectId = parcelData.readInt();
        // A missing date is written as 0, so a parceled copy gets Date(0), the epoch, instead of
        // null.
        dateOrder = new Date(parcelData.readLong());
        description = parcelData.readString();
        // After reading from a parcel, released and obsolete are never null, even if they were
        // unset when written.
        released = parcelData.readInt() == 1;
        obsolete = parcelData.readInt() == 1;
    }


    public ProjectVersionData(SoapObject soapObject) {
        this.id = SoapEntityUtils.getInteger(soapObject, "id");
        this.name = SoapEntityUtils.getString(soapObject, "name");
        this.projectId = SoapEntityUtils.getInteger(soapObject, "project_id");
        this.dateOrder = SoapEntityUtils.getDate(soapObject, "date_order");
        this.description = SoapEntityUtils.getString(soapObject, "description");
        // getBoolean falls back to FALSE when the property is absent, so these flags are non-null
        // after SOAP parsing.
        this.released = SoapEntityUtils.getBoolean(soapObject, "released");
        this.obsolete = SoapEntityUtils.getBoolean(soapObject, "obsolete");
    }


    /**
     * Sets the name to "" and leaves the id at -1, while the date, description and both flags stay
     * null.
     */
    public ProjectVersionData() {
        super();
        name = "";
    }

    public SoapObject getSoapObject(String namespace) {
        SoapObject soapObject = new SoapObject(namespace, "version");

        if (this.id >= 0)
            soapObject.addProperty("id", id);
        soapObject.addProperty("name", name);
        soapObject.addProperty("project_id", projectId);
        // A null date is sent as an empty string rather than being omitted.
        soapObject.addProperty("date_order", SoapEntityUtils.getSoapDateString(dateOrder));
        soapObject.addProperty("description", description);
        soapObject.addProperty("released", released);
        soapObject.addProperty("obsolete", obsolete);

        return soapObject;
    }

    /**
     * Accepts the raw property value; null yields an empty list, and each element must be a
     * SoapObject.
     */
    public static List<ProjectVersionData> getProjectVersionDataListFromObject(Object soapObject) {
        List<ProjectVersionData> projectVersionDataList = new ArrayList<>();
        List<?> soapObjects = (List<?>) soapObject;
        if (soapObjects != null) {
            int count = soapObjects.size();
            for (int i = 0; i < count; i++) {
                SoapObject soapProjectVersionData = (SoapObject) soapObjects.get(i);
                ProjectVersionData projectVersionData = new ProjectVersionData(soapProjectVersionData);
                projectVersionDataList.add(projectVersionData);
            }
        }
        return projectVersionDataList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public Date getDateOrder() {
        // Requires a date to have been set; the clone keeps callers from changing the stored
        // value.
        return (Date) this.dateOrder.clone();
    }

    public void setDateOrder(Date dateOrder) {
        // Stores a copy, so later changes to the caller's Date do not affect this version.
        this.dateOrder = (Date) dateOrder.clone();
    }

    public Boolean getReleased() {
        return released;
    }

    public void setReleased(Boolean released) {
        this.released = released;
    }

    public Boolean getObsolete() {
        return obsolete;
    }

    public void setObsolete(Boolean obsolete) {
        this.obsolete = obsolete;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static final Creator<ProjectVersionData> CREATOR = new Creator<ProjectVersionData>() {

        @Override
        public ProjectVersionData createFromParcel(Parcel source) {
            return new ProjectVersionData(source);
        }

        @Override
        public ProjectVersionData[] newArray(int size) {
            return new ProjectVersionData[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(projectId);
        // Both branches write a long, a string and two ints in the same order, which the Parcel
        // constructor reads back in sequence.
        if (this.dateOrder != null) {
            dest.writeLong(this.dateOrder.getTime());
            dest.writeString(description);
            dest.writeInt(released ? 1 : 0);
            dest.writeInt(obsolete ? 1 : 0);
        } else {
            // No date set: write 0 for it, and the flags as set (an unset flag as false)
            dest.writeLong(0L);
            dest.writeString(description);
            dest.writeInt(Boolean.TRUE.equals(released) ? 1 : 0);
            dest.writeInt(Boolean.TRUE.equals(obsolete) ? 1 : 0);
        }
    }
}
