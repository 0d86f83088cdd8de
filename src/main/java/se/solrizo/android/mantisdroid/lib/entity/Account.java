package se.solrizo.android.mantisdroid.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A user account of the SOAP service. An account made with the empty constructor, with id -1 and
 * an empty name, stands for "no one", for example the unassigned entry of a user list.
 */
public class Account implements Serializable, Parcelable {

	private static final long serialVersionUID = -2283406244346152934L;
	private int id = -1;
	private String name = "";

	public Account() {

	}

	public Account(SoapObject soapObject) {
		id = SoapEntityUtils.getInteger(soapObject, "id");
		name = SoapEntityUtils.getString(soapObject, "name");
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Account(Parcel in) {
		id = in.readInt();
		name = in.readString();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Builds the account element with the given element name, e.g. "handler".
	 */
	public SoapObject getSoapObject(String namespace, String elementName) {
		SoapObject so = new SoapObject(namespace, elementName);
		so.addProperty("id", id);
		so.addProperty("name", name);
		return so;
	}

	public static List<Account> getAccountListFromSoapList(List<SoapObject> soapList) {
		List<Account> accountList = new ArrayList<Account>();
		for (SoapObject soapObject : soapList) {
			accountList.add(new Account(soapObject));
		}
		return accountList;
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

	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {

		@Override
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}

		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};
}
