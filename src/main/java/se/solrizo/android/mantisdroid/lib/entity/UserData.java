package se.solrizo.android.mantisdroid.lib.entity;

import org.ksoap2.serialization.SoapObject;

/**
 * The reply of a login: the logged-in user's account.
 */
public class UserData {

	private Account account;

	public UserData(SoapObject soapObject) {
		account = new Account(SoapEntityUtils.getSoapObject(soapObject, "account_data"));
	}

	public Account getAccount() {
		return account;
	}
}
