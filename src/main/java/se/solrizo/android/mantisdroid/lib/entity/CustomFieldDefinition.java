/*
 * Holds a Mantis custom field definition, made of the field's Value and an integer type id, read
 * from a SOAP response and carried between components as a Parcel.
 * getCustomFieldDefinitionListFromObject turns a SOAP list into definitions, and
 * CustomField.isDateType matches a field's id against these definitions to find its type.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class CustomFieldDefinition implements Serializable, Parcelable {

    public static final Creator<CustomFieldDefinition> CREATOR = new Creator<CustomFieldDefinition>() {
        @Override
        public CustomFieldDefinition createFromParcel(Parcel source) {
            return new CustomFieldDefinition(source);
        }

        @Override
        public CustomFieldDefinition[] newArray(int size) {
            return new CustomFieldDefinition[size];
        }
    };
    private static final long serialVersionUID = -8431295911419253555L;
    private Value field;
    private int type;

    public CustomFieldDefinition(SoapObject object) {
        this.field = new Value(SoapEntityUtils.getSoapObject(object, "field"));
        this.type = SoapEntityUtils.getInteger(object, "type");
    }

    /**
     * Reads in the same order writeToParcel writes, field then type; changing one without the
     * other shifts every value read.
     */
    public CustomFieldDefinition(Parcel source) {
        this.field = source.readParcelable(Value.class.getClassLoader());
        this.type = source.readInt();
    }

    public static List<CustomFieldDefinition> getCustomFieldDefinitionListFromObject(Object object) {
        List<CustomFieldDefinition> customFieldDefinitionList = new ArrayList<CustomFieldDefinition>();
        // Unchecked cast: an argument that is not a list throws ClassCastException, while null
        // yields an empty list.
        List<SoapObject> customFieldDefinitionsArray = (List<SoapObject>) object;

        if (customFieldDefinitionsArray != null) {
            int sz = customFieldDefinitionsArray.size();
            for (int i = 0; i < sz; i++) {
                SoapObject customFieldDefinitionObject = customFieldDefinitionsArray.get(i);
                CustomFieldDefinition customField = new CustomFieldDefinition(customFieldDefinitionObject);
                customFieldDefinitionList.add(customField);
            }
        }

        return customFieldDefinitionList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the Value together with its class name, so the reader must load it with Value's
        // class loader, as the Parcel constructor does.
        dest.writeParcelable(this.field, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(this.type);
    }

    public Value getField() {
        return field;
    }

    public void setField(Value field) {
        this.field = field;
    }

    /**
     * CustomField.isDateType compares this with the id of the type named "Date" to decide whether
     * a field holds a date.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
