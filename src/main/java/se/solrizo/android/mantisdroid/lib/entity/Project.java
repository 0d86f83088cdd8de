/*
 * Holds a project record for a ksoap2 SOAP service and moves it between three forms. It can be
 * built from a response SoapObject, with subprojects built recursively. It can be written back as
 * a "project" SoapObject for requests, or passed between Android components through a Parcel. The
 * version list is not read from SOAP; it is filled in separately through setVersions and searched
 * by id with getVersion. The parcel form carries neither subprojects nor versions, so a copy read
 * from a parcel has empty lists for both.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Project implements Serializable, Parcelable {
    private static final long serialVersionUID = -6155591157629916955L;


    private int id;
    private String name;
    private Value status;
    private boolean enabled;
    private Value viewState;
    private boolean inheritGlobalCategories;
    private String description;
    private String uploadFilePath;
    /**
     * Defaults to an immutable empty list, so getSubProjects returns an empty list rather than
     * null until a list is set, but adding to this default throws UnsupportedOperationException.
     */
    private List<Project> subProjects = Collections.emptyList();

    /**
     * Stays empty unless setVersions is called, since neither the SOAP nor the parcel constructor
     * fills it.
     */
    private List<ProjectVersionData> versions = Collections.emptyList();


    /**
     * Leaves status and viewState null; both must be set before getSoapObject, which calls methods
     * on them.
     */
    public Project() {
        super();
        id = 0;
    }

    public Project(SoapObject soapObject) {
        super();
        this.id = SoapEntityUtils.getInteger(soapObject,"id");
        this.name = SoapEntityUtils.getString(soapObject,"name");
        this.status = new Value(SoapEntityUtils.getSoapObject(soapObject,"status"));
        this.description = SoapEntityUtils.getString(soapObject,"description");
        this.viewState = new Value(SoapEntityUtils.getSoapObject(soapObject,"view_state"));
        this.enabled = SoapEntityUtils.getBoolean(soapObject,"enabled");
        this.uploadFilePath = SoapEntityUtils.getString(soapObject,"file_path");

        // The response must contain a subprojects list, because getProjectListFromSoapList calls
        // size() on it; each subproject in turn reads its own subprojects, so the whole tree is
        // built.
        List<?> soapSubprojects = (List<?>) SoapEntityUtils.getObject(soapObject, "subprojects");
        setSubProjects(getProjectListFromSoapList(soapSubprojects));
    }

    /**
     * Each element must be a SoapObject for a single project; the returned list keeps the input
     * order.
     */
    public static List<Project> getProjectListFromSoapList(List<?> soapObject) {
        List<Project> projectList = new ArrayList<>();
        int count = soapObject.size();
        for (int i = 0; i < count; i++) {
            SoapObject soapProject = (SoapObject) soapObject.get(i);
            Project project = new Project(soapProject);
            projectList.add(project);
        }
        return projectList;
    }


    /**
     * Builds a Value holding only the id and name, leaving the project's other fields out.
     */
    public Value getValueObject() {
        Value value = new Value();
        value.setId(id);
        value.setName(name);
        return value;
    }

    public SoapObject getSoapObject(String namespace) {
        return getSoapObject(namespace, false);
    }

    /**
     * Properties are added in a fixed order, and "inherit_global" is included only when the flag
     * is true. For example, getSoapObject(ns) sends no inherit_global element at all.
     */
    public SoapObject getSoapObject(String namespace, boolean withInheritGlobalCategories) {
        SoapObject soapObject = new SoapObject(namespace, "project");
        soapObject.addProperty("id", id);
        soapObject.addProperty("name", name);
        soapObject.addProperty("status", status.getSoapObject(namespace, "status"));
        soapObject.addProperty("enabled", enabled);
        soapObject.addProperty("view_state", viewState.getSoapObject(namespace, "view_state"));
        if (withInheritGlobalCategories)
            soapObject.addProperty("inherit_global", inheritGlobalCategories);
        soapObject.addProperty("description", description);
        soapObject.addProperty("file_path", uploadFilePath);
        return soapObject;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Value getStatus() {
        return status;
    }

    public void setStatus(Value status) {
        this.status = status;
    }

    public Value getViewState() {
        return viewState;
    }

    public void setViewState(Value viewState) {
        this.viewState = viewState;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public void setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
    }

    public boolean isInheritGlobalCategories() {
        return inheritGlobalCategories;
    }

    public void setInheritGlobalCategories(boolean inheritGlobalCategories) {
        this.inheritGlobalCategories = inheritGlobalCategories;
    }


    public List<Project> getSubProjects() {
        return subProjects;
    }

    public final void setSubProjects(List<Project> subProjects) {
        this.subProjects = subProjects;
    }

    public List<ProjectVersionData> getVersions() {
        return versions;
    }

    public void setVersions(List<ProjectVersionData> versions) {
        this.versions = versions;
    }

    /**
     * Uses a linear scan over the versions list and returns the first version with a matching id.
     * It returns null when none matches, which includes the case where the versions list was never
     * set.
     */
    public ProjectVersionData getVersion(int id) {
        for (ProjectVersionData version : getVersions()) {
            if (version.getId() == id)
                return version;
        }
        return null;
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {

        @Override
        public Project createFromParcel(Parcel source) {
            return new Project(source);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    public Project(Parcel source) {
        id = source.readInt();
        name = source.readString();
        status = source.readParcelable(Value.class.getClassLoader());
        description = source.readString();
        viewState = source.readParcelable(Value.class.getClassLoader());
        // Booleans travel as ints, with 1 meaning true and anything else false.
        enabled = source.readInt() == 1;
        inheritGlobalCategories = source.readInt() == 1;
        uploadFilePath = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // The nested Value objects are written with their class name, which is why reading passes
        // Value's class loader.
        dest.writeParcelable(status, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(description);
        dest.writeParcelable(viewState, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(inheritGlobalCategories ? 1 : 0);
        dest.writeString(uploadFilePath);
    }

}
