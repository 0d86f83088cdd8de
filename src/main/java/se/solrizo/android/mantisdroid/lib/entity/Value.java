package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * An object reference of the SOAP service: an id with its name, such as a status, a priority or
 * a project.
 */
public class Value implements Serializable, Parcelable {

	private static final long serialVersionUID = 5416385342452330561L;
	private int id;
	private String name;

	public Value() {

	}

	public Value(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Value(SoapObject soapObject) {
		id = SoapEntityUtils.getInteger(soapObject, "id");
		name = SoapEntityUtils.getString(soapObject, "name");
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Value(Parcel in) {
		id = in.readInt();
		name = in.readString();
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

	/**
	 * Builds the object reference element with the given element name, e.g. "status".
	 */
	public SoapObject getSoapObject(String namespace, String elementName) {
		SoapObject so = new SoapObject(namespace, elementName);
		so.addProperty("id", id);
		so.addProperty("name", name);
		return so;
	}

	public static List<Value> getValueListFromSoapList(List<SoapObject> soapList) {
		List<Value> valueList = new ArrayList<Value>();
		for (SoapObject soapObject : soapList) {
			valueList.add(new Value(soapObject));
		}
		return valueList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {

		@Override
		public Value createFromParcel(Parcel in) {
			return new Value(in);
		}

		@Override
		public Value[] newArray(int size) {
			return new Value[size];
		}
	};
}
