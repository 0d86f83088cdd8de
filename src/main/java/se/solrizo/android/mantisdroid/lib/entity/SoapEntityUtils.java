/*
 * Static helpers that pull typed values out of ksoap2 SoapObject properties by name. They also
 * format and parse the service's date-time text. Project and ProjectVersionData use them to read
 * responses and build requests.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class SoapEntityUtils {

    /**
     * Defines the format shared by parsing and formatting; the "Z" part handles numeric offsets
     * such as "+0100".
     */
    private static final String SOAP_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private SoapEntityUtils() {
        super();
    }

    public static Integer getInteger(SoapObject soapObject, String key) {
        // Parses the property's text as an int; non-numeric text throws NumberFormatException.
        return Integer.parseInt(((SoapPrimitive) soapObject.getPropertySafely(key)).toString());
    }

    public static String getString(SoapObject soapObject, String key) {
        return soapObject.getPropertySafelyAsString(key);
    }

    public static Boolean getBoolean(SoapObject soapObject, String key) {
        // Returns Boolean.FALSE when the property is missing.
        return (Boolean) soapObject.getPropertySafely(key, Boolean.FALSE);
    }

    public static String getURLAsString(SoapObject soapObject, String key) {
        return getString(soapObject, key);
    }

    public static Date getDate(SoapObject soapObject, String key) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe.
        // Locale.ROOT keeps the parsing independent of the device locale.
        SimpleDateFormat soapSDF = new SimpleDateFormat(SOAP_DATE_TIME_FORMAT, Locale.ROOT);
        Date date = null;
        try {
            SoapPrimitive soapPrimitive = (SoapPrimitive) soapObject.getPropertySafely(key);
            if (soapPrimitive != null) date = soapSDF.parse(soapPrimitive.toString());
        } catch (Exception e) {
            Log.d("SoapEntityUtils", "NPE in getDate: " + e.getMessage());
        }
        return date;
    }

    public static String getSoapDateString(Date date) {
        SimpleDateFormat soapSDF = new SimpleDateFormat(SOAP_DATE_TIME_FORMAT, Locale.ROOT);
        return date != null ? soapSDF.format(date) : "";
    }

    public static SoapObject getSoapObject(SoapObject soapObject, String key) {
        // Returns null when the key is absent.
        return (SoapObject) soapObject.getPropertySafely(key, null);
    }

    public static Object getObject(SoapObject soapObject, String key) {
        return soapObject.getPropertySafely(key, null);
    }

    public static List<String> getStringListFromSoapList(List<SoapPrimitive> soapList) {
        List<String> stringList = new ArrayList<String>();
        for (SoapPrimitive soapPrimitive : soapList) {
            stringList.add(soapPrimitive.toString());
        }
        return stringList;
    }
}
