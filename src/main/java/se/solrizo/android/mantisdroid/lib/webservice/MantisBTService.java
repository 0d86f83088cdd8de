/*
 * Client for a remote issue tracker's SOAP interface, used from Android. Each public operation
 * builds a request named after a remote method, adds the stored login username and password plus
 * its own parameters, and hands it to callWebService. callWebService wraps the request in a SOAP
 * 1.1 envelope, adds a Basic Authorization header when both basic-auth values are set, and sends
 * it over HTTP or HTTPS depending on the endpoint's scheme. The constructor reads the credentials
 * and server address from the default shared preferences and turns the address into the full SOAP
 * endpoint, which every later call reuses. Responses become entity objects, primitives or
 * booleans, and SOAP faults surface as WebServiceException. Attachments are saved to the public
 * downloads directory under a name made unique with numbered suffixes, and uploads are sent as
 * Base64 text read from a local file.
 */
package se.solrizo.android.mantisdroid.lib.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import se.solrizo.android.mantisdroid.lib.NoConnectionException;
import se.solrizo.android.mantisdroid.lib.entity.Account;
import se.solrizo.android.mantisdroid.lib.entity.AttachmentData;
import se.solrizo.android.mantisdroid.lib.entity.CustomFieldDefinition;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueNoteData;
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.entity.SoapEntityUtils;
import se.solrizo.android.mantisdroid.lib.entity.UserData;
import se.solrizo.android.mantisdroid.lib.entity.Value;

/**
 * Each instance keeps the login credentials, the basic-auth pair and the normalized endpoint read
 * at construction. After that, only the public username and password setters can change them; the
 * endpoint and the basic-auth values stay fixed for the instance's life.
 */
@SuppressWarnings("NullableProblems")
public class MantisBTService {
    private static final String TAG = "MANTIS_BT_SERVICE";

    //SOAP parameter names
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    //URL parts
    private static final String MANTISCONNECT_PHP_ENDING = "mantisconnect.php";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String DOT_PHP_ENDING = ".php";
    private static final String SLASH = "/";
    /**
     * Appended by getFullMantisUrl to a base address, so a base ending in dir/ becomes
     * dir/api/soap/mantisconnect.php.
     */
    private static final String MANTIS_URL_FULL_ENDING = "api/soap/" + MANTISCONNECT_PHP_ENDING;

    /**
     * Used as the request namespace in createRequest, as the prefix of each SOAP action
     * (namespace, slash, method name), and as the namespace handed to the entities' getSoapObject
     * when their data is sent.
     */
    private static final String NAMESPACE = "http://futureware.biz/mantisconnect";
    /**
     * Suffix inserted before a downloaded attachment's extension, or appended when it has none,
     * whenever a file with that name already exists in the downloads directory.
     */
    private static final String NUMBER_ONE_IN_PARENTHESIS = "(1)";
    private static final String PROJECT_ID = "project_id";
    private static final String ISSUE_ID = "issue_id";
    private static final String PROJECT_NAME = "project_name";

    /**
     * Sent as the project_id value when getUsersWithAccessLevel delegates to
     * getUsersForProjectWithAccessLevel.
     */
    private static final int ALL_PROJECTS_ID = 0;
    /**
     * Sent as the access value by getUsers.
     */
    private static final int ALL_ACCESS_ID = 0;
    /**
     * Port used by the HTTPS path when the endpoint names no port after the host.
     */
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int DUE_DATE_DEFAULT_THRESHOLD = 100;

    /**
     * Timeout given to the HTTPS transport, converted to 30 * 1000 = 30000 milliseconds; the HTTP
     * transport is created without a timeout argument.
     */
    private static final int TIMEOUT_IN_SECONDS = 30;
    /**
     * Access level requested when fetching the users that issues can be assigned to.
     */
    private static final int ACCESS_LEVEL_ASSIGNABLE_USER = 55;

    /**
     * Static, so it is shared by every instance. The first initSSL call creates it, and later
     * calls reuse the same single delegating trust manager.
     */
    private static TrustManager[] trustManagers;

    private String loginUsername;
    private String loginPassword;
    private String mantisUrl;
    /**
     * The basic-auth pair is separate from the login credentials sent inside each request. It
     * becomes an HTTP Authorization header only when both values are non-empty.
     */
    private String basicAuthUsername;
    private String basicAuthPassword;

    /**
     * Missing preference keys fall back to empty strings. A fresh install therefore ends up with
     * blank credentials, no basic auth, and an endpoint derived from an empty address.
     */
    public MantisBTService(Context context) {
        mantisUrl = "http://mantis.example/service/mantisbt/"; //Default Mantis URL

        loginUsername = "";
        loginPassword = "";
        basicAuthUsername = "";
        basicAuthPassword = "";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        setUsername(settings.getString("PREF_USERNAME", ""));
        setPassword(settings.getString("PREF_PASSWORD", ""));
        mantisUrl = getFullMantisUrl(settings.getString("PREF_MANTIS_URL", ""));
        setBasicAuthUsername(settings.getString("PREF_BASIC_AUTH_USERNAME", ""));
        setBasicAuthPassword(settings.getString("PREF_BASIC_AUTH_PASSWORD", ""));
    }

    /**
     * Each call builds a new TLSv1.2 context around the shared trust managers and installs its
     * socket factory as the process-wide default for HttpsURLConnection, which reaches beyond this
     * service's own requests. callWebServiceWithHttps invokes it before each HTTPS request.
     */
    public static void initSSL() {
        if (trustManagers == null) {
            // Created lazily; later calls keep the same PlatformX509TrustManager instance.
            trustManagers = new TrustManager[]{new PlatformX509TrustManager()};
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // The null key-manager argument means no client certificate is offered. The server
            // chain is checked by the delegating trust manager.
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // On failure the error is only logged. The previously installed default socket factory
            // stays in effect and the request still goes ahead.
            Log.e("initSSL", e.toString());
        } catch (KeyManagementException e) {
            Log.e("initSSL", e.toString());
        }
    }

    private String getFullMantisUrl(String mantisUrl) {
        // if mantisUrl starts with http(s)://, deal with it, if not add http:// protocol
        if (!mantisUrl.startsWith(HTTP) && !mantisUrl.startsWith(HTTPS)) {
            mantisUrl = HTTP + mantisUrl;
        }

        // if mantisUrl ends with mantisconnect.php just return it
        // full mantis URL api/soap/mantisconnect.php
        if (mantisUrl.endsWith(DOT_PHP_ENDING)) {
            if (mantisUrl.endsWith(MANTISCONNECT_PHP_ENDING)) {
                return mantisUrl;
            }

            // control reaches here if it ends with .php but not mantisconnect.php
            // ex. mantisUrl = http://www.example.com/something.php
            int lastSlashIndex = mantisUrl.lastIndexOf('/');
            mantisUrl = mantisUrl.substring(0, lastSlashIndex + 1) +
                    MANTIS_URL_FULL_ENDING;

            return mantisUrl;
        }

        // trailing slash can politely be excused
        if (mantisUrl.endsWith(SLASH)) {
            mantisUrl += MANTIS_URL_FULL_ENDING;
        } else {
            // Without a trailing slash one is inserted, so host/dir and host/dir/ produce the same
            // endpoint.
            mantisUrl += SLASH + MANTIS_URL_FULL_ENDING;
        }

        return mantisUrl;
    }

    /**
     * The only request that carries no login credentials. The version is the text form of whatever
     * response object comes back.
     */
    public String getVersion() throws WebServiceException, MalformedURLException {
        String methodName = "mc_version";
        SoapObject request = createRequest(methodName);

        Object result;

        try {
            result = callWebService(methodName, request);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }

        if (result == null) {
            throw new WebServiceException();
        }
        return result.toString();
    }

    /**
     * Sends the stored username and password and converts the returned structure into UserData. A
     * SOAP fault from the server becomes a WebServiceException.
     */
    public UserData login() throws WebServiceException, MalformedURLException {
        String methodName = "mc_login";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());

        Object result;
        UserData returnUserData;

        try {
            result = callWebService(methodName, request);
            returnUserData = new UserData((SoapObject) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }

        if (result == null) {
            throw new WebServiceException();
        }
        return returnUserData;
    }

    /**
     * Reads one server configuration value by name and returns it as text. getMaxFileSize and
     * getDueDateUpdateThreshold build on it and do their own parsing.
     */
    public String getConfig(String variableName) throws WebServiceException, MalformedURLException {
        String methodName = "mc_config_get_string";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("config_var", variableName);

        Object result;

        try {
            result = callWebService(methodName, request);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }

        if (result == null) {
            throw new WebServiceException();
        }

        return result.toString();
    }

    /**
     * The configured value must be a plain decimal integer. Anything else, such as a number with a
     * unit letter after it, is logged and rethrown as a WebServiceException wrapping the
     * NumberFormatException.
     */
    public long getMaxFileSize() throws WebServiceException, MalformedURLException {
        String maxFileSizeString = getConfig("max_file_size");

        long maxFileSize;
        try {
            maxFileSize = Long.parseLong(maxFileSizeString);
        } catch (NumberFormatException e) {
            Log.e("MantisBTService", "NumberFormatException occurred in getMaxFileSize while parsing: " + maxFileSizeString);
            throw new WebServiceException(e);
        }
        return maxFileSize;
    }

    /**
     * Same pattern as getMaxFileSize but parsed as an int, so a value beyond the int range also
     * fails with NumberFormatException and becomes a WebServiceException.
     */
    public int getDueDateUpdateThreshold() throws WebServiceException, MalformedURLException {
        String thresholdString = getConfig("due_date_update_threshold");

        int threshold;
        try {
            threshold = Integer.parseInt(thresholdString);
        } catch (NumberFormatException e) {
            Log.e("MantisBTService", "NumberFormatException occurred in getDueDateUpdateThreshold while parsing: " + thresholdString);
            throw new WebServiceException(e);
        }
        return threshold;
    }

    /**
     * The response is treated as a list of SoapObject entries, and Project converts each one.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Project> getProjectsUserAccessible() throws WebServiceException, MalformedURLException {
        String methodName = "mc_projects_get_user_accessible";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());

        try {
            Object result = callWebService(methodName, request);
            return Project.getProjectListFromSoapList((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Sets only the namespace and operation name. Callers then add username, password and
     * parameters, and the order they add them is the order written into the request.
     */
    private SoapObject createRequest(String methodName) {
        return new SoapObject(NAMESPACE, methodName);
    }

    /**
     * Central send routine for the remote operations. It builds the SOAP action as
     * namespace/methodName, wraps the request in a SOAP 1.1 serialization envelope and picks the
     * transport from the endpoint's scheme. Errors are mapped as follows: SOAP faults are rethrown
     * unchanged; timeouts, handshake failures, parser errors and any other throwable become
     * WebServiceException; remaining IOExceptions become MalformedURLException.
     */
    private Object callWebService(String methodName, SoapObject request) throws SoapFault, WebServiceException, MalformedURLException {
        String soapAction = NAMESPACE + SLASH + methodName;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With implicit types off, ksoap2 writes explicit type attributes for the properties it
        // serializes.
        envelope.implicitTypes = false;
        envelope.setOutputSoapObject(request);
        boolean isHttps = mantisUrl.startsWith(HTTPS);

        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            if (isBasicAuthUsed()) {
                String authString = getBasicAuthUsername() + ":" + getBasicAuthPassword();
                // Credentials are joined as username:password and Base64-encoded from their UTF-8
                // bytes. For example, a and b give a:b and the header value Basic YTpi.
                String base64string = "Basic " + Base64.encode(authString.getBytes(StandardCharsets.UTF_8));
                HeaderProperty headerProperty = new HeaderProperty("Authorization", base64string);

                headerList.add(headerProperty);
            }

            // Both transports fill the envelope in place, so the response is read from the
            // envelope afterwards rather than from a return value.
            if (isHttps) {
                callWebServiceWithHttps(soapAction, envelope, headerList);
            } else {
                callWebServiceWithHttp(soapAction, envelope, headerList);
            }
        } catch (SocketTimeoutException e) {
            // This occurs if the URL is valid but the server is not responding.
            throw new WebServiceException(e);
        } catch (SSLHandshakeException e) {
            // A failed TLS handshake, such as a certificate the platform trust manager rejects, is
            // reported the same way as a timeout.
            throw new WebServiceException(e);
        } catch (SoapFault e) {
            // A fault reply is the server's answer, for the caller to report, not a bad URL.
            throw e;
        } catch (IOException e) {
            // SocketTimeoutException, SSLHandshakeException and SoapFault are IOException
            // subclasses, so they have to be caught above this handler. Any other I/O failure,
            // such as an unknown host or a refused connection, is reported as
            // MalformedURLException carrying only the original message.
            throw new MalformedURLException(e.getMessage());
        } catch (XmlPullParserException e) {
            throw new WebServiceException(e);
        } catch (Throwable t) {
            // Catches everything else, including the NoConnectionException the transport helpers
            // raise and any runtime exception, so nothing thrown while sending escapes unwrapped.
            throw new WebServiceException(t);
        }

        // An empty response is reported as Boolean true. That lets the boolean-returning
        // operations cast the result even when the server sends back no value.
        if (envelope.getResponse() != null) {
            return envelope.getResponse();
        } else {
            return true;
        }
    }

    /**
     * Plain-HTTP send to the full endpoint. The response is logged at debug level through
     * String.valueOf, so a null response logs the word null instead of throwing.
     */
    private void callWebServiceWithHttp(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headerList) throws IOException, XmlPullParserException, NoConnectionException {
        HttpTransportSE httpTransport = new HttpTransportSE(mantisUrl);
        try {
            httpTransport.call(soapAction, envelope, headerList);
            Log.d(TAG, String.valueOf(envelope.getResponse()));
        } catch (NullPointerException e) {
            // A NullPointerException from inside the transport call becomes NoConnectionException,
            // which callWebService then wraps in WebServiceException.
            throw new NoConnectionException(e);
        }
    }

    private void callWebServiceWithHttps(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headerList) throws IOException, XmlPullParserException, NoConnectionException {
        // Re-installs the default TLS socket factory before every HTTPS request.
        initSSL();
        String hostName = mantisUrl.substring(HTTPS.length(), mantisUrl.indexOf('/', HTTPS.length()));
        int port = getPortNumberFromUrl(mantisUrl);
        String path;
        if (port == -1) {
            port = DEFAULT_HTTPS_PORT;
            path = mantisUrl.substring(HTTPS.length() + hostName.length());
        } else {
            // remove port number from hostName
            hostName = removePortNumberFromUrl(hostName, port);
            path = mantisUrl.substring(HTTPS.length() + (hostName + ":" + port).length());
        }
        // HttpsTransportSE takes host, port and path separately, which is why the endpoint is
        // split apart above. The timeout is 30000 milliseconds.
        HttpsTransportSE httpsTransport = new HttpsTransportSE(hostName, port, path, TIMEOUT_IN_SECONDS * MILLISECONDS_PER_SECOND);

        try {
            httpsTransport.call(soapAction, envelope, headerList);
            // The response may be null, so it is logged only when present.
            if (envelope.getResponse() != null) {
                Log.d(TAG, envelope.getResponse().toString());
            }
        } catch (NullPointerException e) {
            throw new NoConnectionException(e);
        }
    }

    /**
     * Removes each occurrence of a colon followed by the port digits, turning host:8443 into host.
     */
    private String removePortNumberFromUrl(String urlWithPortnumber, int port) {
        return urlWithPortnumber.replace(":" + port, "");
    }

    private int getPortNumberFromUrl(String url) {
        int position = url.indexOf(':', HTTPS.length());
        String portString = mantisUrl.substring(position + 1, url.indexOf('/', HTTPS.length()));
        int port = -1;
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            // no port found, maybe not used
        }

        return port;
    }

    /**
     * Fetches one page of a project's issues. The page number and page size go to the server
     * unchanged, and fullIssueData is forwarded to Issue.getIssueListFromSoapList along with the
     * returned entries.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Issue> getIssuesByProject(Integer projectId, Integer pageNum, Integer perPage, boolean fullIssueData) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_issues";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);
        request.addProperty("page_number", pageNum);
        request.addProperty("per_page", perPage);

        try {
            Object result = callWebService(methodName, request);
            return Issue.getIssueListFromSoapList((List<SoapObject>) result, fullIssueData);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Both arguments end up as 0: getUsers calls getUsersWithAccessLevel(0), which calls
     * getUsersForProjectWithAccessLevel(0, 0).
     */
    public List<Account> getUsers() throws WebServiceException, MalformedURLException {
        return getUsersWithAccessLevel(ALL_ACCESS_ID);
    }

    public List<Account> getUsersWithAccessLevel(int accessLevel) throws WebServiceException, MalformedURLException {
        return getUsersForProjectWithAccessLevel(ALL_PROJECTS_ID, accessLevel);
    }

    /**
     * Sends project_id and access as given and converts the returned entries into Account objects.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Account> getUsersForProjectWithAccessLevel(int projectId, int accessLevel) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_users";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);
        request.addProperty("access", accessLevel);

        try {
            Object result = callWebService(methodName, request);
            return Account.getAccountListFromSoapList((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Fetches one issue by id and converts it with the Issue constructor's flag fixed at true,
     * whereas getIssuesByProject passes the caller's fullIssueData.
     */
    public Issue getIssue(Integer issueId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_get";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(ISSUE_ID, issueId);

        try {
            Object result = callWebService(methodName, request);
            return new Issue((SoapObject) result, true);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The answer comes back as a Boolean. An empty response also yields true through
     * callWebService.
     */
    public boolean existsIssue(Integer issueId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_exists";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(ISSUE_ID, issueId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The response primitive's text is parsed as the integer id. A non-numeric reply raises
     * NumberFormatException, which is not wrapped.
     */
    public int getProjectIdFromName(String projectName) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_id_from_name";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_NAME, projectName);

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The response is a list of primitives, each turned into a category name string.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<String> getCategoriesForProject(Integer projectId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_categories";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);

        try {
            Object result = callWebService(methodName, request);
            return SoapEntityUtils.getStringListFromSoapList((List<SoapPrimitive>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Same remote operation as getUsersForProjectWithAccessLevel, with the access value fixed at
     * ACCESS_LEVEL_ASSIGNABLE_USER.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Account> getAssignableUsersForProject(Integer projectId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_users";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);
        request.addProperty("access", ACCESS_LEVEL_ASSIGNABLE_USER);

        try {
            Object result = callWebService(methodName, request);
            return Account.getAccountListFromSoapList((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The id is sent as issueId, in camel case unlike the issue_id used by the other issue
     * operations. The whole issue follows, serialized under the request namespace.
     */
    public boolean updateIssue(Issue issue) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_update";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("issueId", issue.getId());
        request.addProperty("issue", issue.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Returns the id the server gives the new issue, parsed from the response text.
     */
    public Integer addIssue(Issue issue) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_add";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("issue", issue.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Sends project_id and the serialized project, then returns the server's Boolean answer.
     */
    public boolean updateProject(Project project) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_update";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, project.getId());
        request.addProperty("project", project.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Calls the two-argument getSoapObject with true, unlike updateProject. Returns the new
     * project's id parsed from the response text.
     */
    public Integer addProject(Project project) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_add";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("project", project.getSoapObject(NAMESPACE, true));

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Same body as getValues, fixed to the status enumeration.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Value> getStatus() throws WebServiceException, MalformedURLException {
        String methodName = "mc_enum_status";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());

        try {
            Object result = callWebService(methodName, request);
            return Value.getValueListFromSoapList((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Shared body for the enumeration getters. The caller supplies the remote operation name, the
     * request carries only the credentials, and each returned entry becomes a Value.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<Value> getValues(String methodName) throws WebServiceException, MalformedURLException {
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        try {
            Object result = callWebService(methodName, request);
            return Value.getValueListFromSoapList((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * This wrapper and the seven after it differ only in the operation name they pass to
     * getValues.
     */
    public List<Value> getReproducibilities() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_reproducibilities");
    }

    public List<Value> getSeverities() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_severities");
    }

    public List<Value> getPriorities() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_priorities");
    }

    public List<Value> getViewStates() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_view_states");
    }

    public List<Value> getCustomFieldTypes() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_custom_field_types");
    }

    public List<Value> getResolutions() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_resolutions");
    }

    public List<Value> getProjectStatus() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_project_status");
    }

    public List<Value> getProjectViewStates() throws WebServiceException, MalformedURLException {
        return getValues("mc_enum_project_view_states");
    }

    /**
     * Returns the server's Boolean answer; a SOAP fault becomes a WebServiceException.
     */
    public Boolean deleteIssue(Integer issueId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_delete";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(ISSUE_ID, issueId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Same pattern as deleteIssue, keyed by project_id.
     */
    public Boolean deleteProject(Integer projectId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_delete";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The note's issue id is sent as its own parameter beside the serialized note. The new note id
     * is parsed from the response text.
     */
    public Integer addIssueNote(IssueNoteData issueNote) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_note_add";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(ISSUE_ID, issueNote.getIssueId());
        request.addProperty("note", issueNote.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Unlike addIssueNote, only the serialized note is sent, with no separate id parameter.
     */
    public Boolean updateIssueNote(IssueNoteData issueNote) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_note_update";
        SoapObject request = createRequest(methodName);

        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("note", issueNote.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The note is identified only by issue_note_id.
     */
    public Boolean deleteIssueNote(int issueNoteId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_note_delete";
        SoapObject request = createRequest(methodName);

        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("issue_note_id", issueNoteId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The returned entries are converted by CustomFieldDefinition into field definitions.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<CustomFieldDefinition> getProjectCustomFields(Integer projectId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_custom_fields";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);

        try {
            Object result = callWebService(methodName, request);
            return CustomFieldDefinition.getCustomFieldDefinitionListFromObject((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The returned entries are converted into ProjectVersionData objects.
     */
    @SuppressWarnings("unchecked") // needed since ksoap2 doesn't support generics
    public List<ProjectVersionData> getProjectVersions(Integer projectId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_get_versions";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty(PROJECT_ID, projectId);

        try {
            Object result = callWebService(methodName, request);
            return ProjectVersionData.getProjectVersionDataListFromObject((List<SoapObject>) result);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Declared to return a primitive int, so the parsed Integer is unboxed. The id comes from the
     * response text.
     */
    public int addProjectVersion(ProjectVersionData version) throws MalformedURLException, WebServiceException {
        String methodName = "mc_project_version_add";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("version", version.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The version is identified only by version_id, and the server's Boolean answer is returned.
     */
    public Boolean deleteProjectVersion(int versionId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_version_delete";
        SoapObject request = createRequest(methodName);

        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("version_id", versionId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Sends version_id taken from the object, plus the serialized version.
     */
    public Boolean updateProjectVersion(ProjectVersionData version) throws WebServiceException, MalformedURLException {
        String methodName = "mc_project_version_update";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("version_id", version.getId());
        request.addProperty("version", version.getSoapObject(NAMESPACE));

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Downloads an attachment, writes its decoded bytes to a new file in the public downloads
     * directory, and returns that file's absolute path. MalformedURLException from callWebService
     * is an IOException, so the catch below turns it into a WebServiceException along with file
     * errors.
     */
    public String getIssueAttachment(AttachmentData attachmentData) throws WebServiceException {
        String methodName = "mc_issue_attachment_get";

        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());
        request.addProperty("issue_attachment_id", attachmentData.getId());

        FileOutputStream fos = null;
        try {
            Object result = callWebService(methodName, request);
            // Only the last part of the name counts, so the file stays in the downloads folder.
            String fileName = new File(attachmentData.getFilename()).getName();
            //noinspection ConstantConditions // false NPE warning
            File newFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), fileName);

            //noinspection ConstantConditions // false NPE warning
            while (newFile.exists()) {
                // Name clash handling. With no closing parenthesis, a (1) suffix goes before the
                // last dot. With one, the text after the last opening parenthesis is parsed and
                // incremented. For example, report.txt becomes report(1).txt, then report(2).txt,
                // while README becomes README(1).
                int rightParenthesisIndex = fileName.lastIndexOf(')');
                int dotIndex = fileName.lastIndexOf('.');
                if (rightParenthesisIndex == -1) {
                    // filename does not include (x)
                    // attach (1) to filename
                    if (dotIndex == -1) {
                        // if no dot is found, just add it at end
                        fileName += NUMBER_ONE_IN_PARENTHESIS;
                    } else {
                        fileName = fileName.substring(0, dotIndex) +
                                NUMBER_ONE_IN_PARENTHESIS +
                                fileName.substring(dotIndex);
                    }
                    newFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), fileName);

                } else {
                    // as filename already includes '(' / ')', try to increase number
                    int leftParenthesisIndex = fileName.lastIndexOf('(') + 1;
                    // If the bracketed text is not a number, as in notes(draft).txt, a fresh (1)
                    // is inserted instead, giving notes(draft)(1).txt.
                    try {
                        int num = Integer.parseInt(fileName.substring(leftParenthesisIndex,
                                rightParenthesisIndex));
                        // if we can parse number in parenthesis, increase number
                        num++;
                        // Only the digits are replaced and the text around them is kept, so
                        // report(9).txt becomes report(10).txt.
                        fileName = fileName.substring(0, leftParenthesisIndex) +
                                num + fileName.substring(rightParenthesisIndex);
                        newFile = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), fileName);
                    } catch (NumberFormatException e) {
                        // content in parenthesis was not a number
                        if (dotIndex == -1) {
                            // if no dot is found, just add it at end
                            fileName += NUMBER_ONE_IN_PARENTHESIS;
                            newFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS), fileName);
                        } else {
                            fileName = fileName.substring(0, dotIndex) +
                                    NUMBER_ONE_IN_PARENTHESIS +
                                    fileName.substring(dotIndex);
                            newFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS), fileName);
                        }
                    }


                }

            }
            //noinspection ConstantConditions // false NPE warning
            fos = new FileOutputStream(newFile);
            // The Base64 text of the response is decoded straight into the file stream.
            Base64.decode(((SoapPrimitive) result).toString(), fos);
            // The loop above only ends on a name that does not exist yet, so an earlier download
            // is not overwritten.
            return newFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            throw new WebServiceException(e);
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        } catch (IOException e) {
            throw new WebServiceException(e);
        } finally {
            try {
                // Any exception from closing is swallowed, including the one raised when the
                // stream was never opened, so it cannot replace the error being reported.
                fos.close();
            } catch (Exception e) {
                // ignore any issues during closing
            }
        }
    }

    /**
     * The attachment is identified only by issue_attachment_id, and the server's Boolean answer is
     * returned.
     */
    public Boolean deleteIssueAttachment(int attachmentId) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_attachment_delete";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());

        request.addProperty("issue_attachment_id", attachmentId);

        try {
            Object result = callWebService(methodName, request);
            return (boolean) result;
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * The file is read and Base64-encoded before the request is sent, so a read failure raises
     * WebServiceException without contacting the server. The new attachment id is parsed from the
     * response text.
     */
    public Integer addIssueAttachment(AttachmentData attachmentData) throws WebServiceException, MalformedURLException {
        String methodName = "mc_issue_attachment_add";
        SoapObject request = createRequest(methodName);
        request.addProperty(USERNAME, getUsername());
        request.addProperty(PASSWORD, getPassword());

        request.addProperty("issue_id", attachmentData.getIssueId());
        request.addProperty("name", attachmentData.getFilename());
        request.addProperty("file_type", attachmentData.getContentType());
        // The encoded text is wrapped as a base64Binary primitive in the SOAP encoding namespace,
        // so it is typed as binary data rather than a plain string.
        request.addProperty("content", new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64Binary", readFile(attachmentData.getFile())));

        try {
            Object result = callWebService(methodName, request);
            return Integer.valueOf(((SoapPrimitive) result).toString());
        } catch (SoapFault e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Reads a local file and returns its content as Base64 text. The whole file is loaded into one
     * array sized from File.length(), so memory use grows with the file size.
     */
    private String readFile(File file) throws WebServiceException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] tmp = new byte[(int) file.length()];

            StringBuffer b64Buffer = new StringBuffer();
            // an empty buffer makes read() return 0, so stop on anything but data
            while (in.read(tmp) > 0) {
                // Encodes file.length() bytes of the array from offset 0 and appends the text to
                // the buffer.
                Base64.encode(tmp, 0, (int) file.length(), b64Buffer);
            }

            return b64Buffer.toString();
        } catch (IOException e) {
            throw new WebServiceException(e);
        } finally {
            try {
                // If opening the file failed, the stream is still null and close throws. That is
                // swallowed so the original IOException is the one reported.
                in.close();
            } catch (Exception e) {
                // ignore exception
            }
        }
    }

    public String getUsername() {
        return loginUsername;
    }

    /**
     * Being final, it cannot be overridden, so the constructor's call always runs this body.
     */
    public final void setUsername(String username) {
        this.loginUsername = username;
    }

    public String getPassword() {
        return loginPassword;
    }

    public final void setPassword(String password) {
        this.loginPassword = password;
    }

    private String getBasicAuthUsername() {
        return basicAuthUsername;
    }

    private void setBasicAuthUsername(String basicAuthUsername) {
        this.basicAuthUsername = basicAuthUsername;
    }

    private String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    private void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    /**
     * Basic auth is on only when both values are non-empty; a username without a password sends no
     * header.
     */
    private boolean isBasicAuthUsed() {
        return !(basicAuthUsername.isEmpty() || basicAuthPassword.isEmpty());
    }

    /**
     * Trust manager installed by initSSL. Each check is forwarded to the platform's default X509
     * trust manager, found lazily on first use, so certificate validation follows the device's
     * system trust store.
     */
    public static class PlatformX509TrustManager implements X509TrustManager {
        private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[]{};

        private X509TrustManager platformTrustManager;

        /**
         * Synchronized so that concurrent handshakes look up the platform manager only once. The
         * first X509TrustManager from the default factory is kept for later calls, and lookup
         * failures surface as CertificateException.
         */
        private synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
            if (platformTrustManager == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trust material.
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            platformTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    throw new CertificateException(e);
                }
                // Reached when the factory offers no X509 manager. The exception makes the
                // handshake fail rather than accept the chain.
                if (platformTrustManager == null) {
                    throw new CertificateException("No X509TrustManager available");
                }
            }
            return platformTrustManager;
        }

        /**
         * Boolean form of checkClientTrusted. The auth type comes from the first certificate's
         * public key algorithm, and any exception, including one from an empty or null chain,
         * gives false.
         */
        public boolean isClientTrusted(X509Certificate[] chain) {
            try {
                checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Boolean form of checkServerTrusted, built the same way as isClientTrusted, so an empty
         * or null chain also gives false.
         */
        public boolean isServerTrusted(X509Certificate[] chain) {
            try {
                checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Falls back to an empty issuer array when the platform manager cannot be found.
         */
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return getPlatformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return ACCEPTED_ISSUERS;
            }
        }
        /**
         * Delegates unchanged; a rejection propagates as CertificateException.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getPlatformTrustManager().checkClientTrusted(chain, authType);
        }
        /**
         * Server chains are validated by the platform manager. A certificate it does not trust
         * makes the handshake fail, which callWebService reports as WebServiceException.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getPlatformTrustManager().checkServerTrusted(chain, authType);
        }
    }
}
