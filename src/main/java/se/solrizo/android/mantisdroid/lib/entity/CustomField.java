package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class CustomField implements Serializable, Parcelable {

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel source) {
            return new CustomField(source);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
    private static final long serialVersionUID = 609154429092382548L;
    private Value field;
    private String value;

    public CustomField(SoapObject object) {
        this.setField(new Value(SoapEntityUtils.getSoapObject(object, "field")));
        this.value = SoapEntityUtils.getString(object, "value");
    }

    /**
     * The read order must match writeToParcel: field first, then value.
     */
    public CustomField(Parcel source) {
        this.field = source.readParcelable(Value.class.getClassLoader());
        this.value = source.readString();
    }

    /**
     * A null input gives an empty list rather than null.
     */
    public static List<CustomField> getCustomFieldListFromObject(Object object) {
        List<CustomField> customFieldList = new ArrayList<CustomField>();
        List<SoapObject> customFieldsArray = (List<SoapObject>) object;

        if (customFieldsArray != null) {
            int sz = customFieldsArray.size();
            for (int i = 0; i < sz; i++) {
                SoapObject customFieldObject = customFieldsArray.get(i);
                CustomField customField = new CustomField(customFieldObject);
                customFieldList.add(customField);
            }
        }

        return customFieldList;
    }

    public String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public Value getField() {
        return field;
    }

    private void setField(Value field) {
        this.field = field;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is passed on unchanged to Value.writeToParcel.
        dest.writeParcelable(this.field, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(this.value);
    }

    /**
     * Looks up the type id named "Date" (case-insensitive), then the type id from the definition
     * whose field id matches this field's, and compares the two. In each loop the last match wins.
     * Without a "Date" type no field is a date.
     */
    public boolean isDateType(List<CustomFieldDefinition> customFieldDefinitionList,
            List<Value> customFieldTypeList) {
        int customFieldTypeId = -1;
        int customFieldDefinitionTypeId = 0;
        boolean retVal = false;

        // Determine the type id of the 'Date' type from the TypeList
        for (Value customFieldType : customFieldTypeList) {
            if (customFieldType.getName().equalsIgnoreCase("Date")) {
                customFieldTypeId = customFieldType.getId();
            }
        }

        // Determine the type id for the supplied field through its definition
        for (CustomFieldDefinition customFieldDefinition : customFieldDefinitionList) {
            if (customFieldDefinition.getField().getId() == this.getField().getId()) {
                customFieldDefinitionTypeId = customFieldDefinition.getType();
            }
        }

        // if the TypeId of the supplied field is the same as the id for 'Date' then our
        // supplied field is also a date.
        if (customFieldTypeId == customFieldDefinitionTypeId) {
            retVal = true;
        }

        return retVal;
    }

}
