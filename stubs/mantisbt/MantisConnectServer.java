// Stand-in for a MantisBT server's MantisConnect SOAP API, written for this project from the app's
// calls (MantisBTService, MantisBT and the entity classes); not MantisBT's code. Seed data comes from
// an XML data file; everything created or changed through the API lives in memory while it runs.
package mantisbt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MantisConnectServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String MC = "http://futureware.biz/mantisconnect";
    private static final String PATH = "/api/soap/mantisconnect.php";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
    private static final int VIEWER = 10, REPORTER = 25, UPDATER = 40, DEVELOPER = 55, MANAGER = 70, ADMIN = 90;
    private static final int PRIVATE = 50;
    private static final Map<String, Map<Integer, String>> ENUMS = new HashMap<>();
    /** Issue fields that are ObjectRefs: field name, enum name, default id. */
    private static final String[][] REFS = {{"view_state", "view_states", "10"}, {"priority", "priorities", "30"},
            {"severity", "severities", "50"}, {"status", "status", "10"},
            {"reproducibility", "reproducibilities", "70"}, {"resolution", "resolutions", "10"}};
    private static final String[] TEXT = {"category", "summary", "description", "steps_to_reproduce",
            "additional_information", "platform", "os", "os_build", "version", "target_version", "fixed_in_version"};

    static {
        // Enum labels are fixed English strings here, where MantisBT builds them from its
        // configured enum strings in the user's language.
        enumOf("status", "10 new,20 feedback,30 acknowledged,40 confirmed,50 assigned,80 resolved,90 closed");
        enumOf("priorities", "10 none,20 low,30 normal,40 high,50 urgent,60 immediate");
        enumOf("severities", "10 feature,20 trivial,30 text,40 tweak,50 minor,60 major,70 crash,80 block");
        enumOf("reproducibilities", "10 always,30 sometimes,50 random,70 have not tried,90 unable to reproduce,100 N/A");
        enumOf("resolutions", "10 open,20 fixed,30 reopened,40 unable to reproduce,50 not fixable,60 duplicate,"
                + "70 no change required,80 suspended,90 won't fix");
        enumOf("view_states", "10 public,50 private");
        enumOf("project_status", "10 development,30 release,50 stable,70 obsolete");
        enumOf("project_view_states", "10 public,50 private");
        enumOf("custom_field_types", "0 String,1 Numeric,2 Float,3 Enumeration,4 Email,5 Checkbox,6 List,"
                + "7 Multiselection list,8 Date,9 Radio,10 Textarea");
        enumOf("access_levels", "10 viewer,25 reporter,40 updater,55 developer,70 manager,90 administrator");
    }

    private static void enumOf(String name, String list) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (String e : list.split(",")) {
            m.put(Integer.parseInt(e.substring(0, e.indexOf(' '))), e.substring(e.indexOf(' ') + 1));
        }
        ENUMS.put(name, m);
    }

    static class User {
        int id, access;
        String name, password, realName, email;
        final Map<Integer, Integer> levels = new HashMap<>();
    }

    static class Project {
        int id, parent, status = 10, viewState = 10;
        boolean enabled = true, inheritGlobal = true;
        String name, description = "", filePath = "";
        final List<String> categories = new ArrayList<>();
    }

    static class Version {
        int id, project;
        String name, description;
        boolean released, obsolete;
        long date;
    }

    static class Issue {
        int id, project, reporter;
        Integer handler;
        long submitted, updated;
        Long due;
        final Map<String, String> text = new HashMap<>();
        final Map<String, Integer> refs = new HashMap<>();
        final List<Note> notes = new ArrayList<>();
        final List<Attachment> attachments = new ArrayList<>();
        final Map<Integer, String> custom = new TreeMap<>();
    }

    static class Note {
        int id, reporter, viewState = 10;
        String text;
        long submitted, modified;
    }

    static class Attachment {
        int id, user;
        String name, type;
        byte[] content;
        long submitted;
    }

    static class Field {
        int id, type;
        String name;
        final Set<Integer> projects = new HashSet<>();
    }

    static class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fault(String message) {
            super(message);
        }
    }

    /** A reply struct of the given tns type. */
    record S(String type, Map<String, Object> fields) {}

    /** A reply array; itemType is a prefixed type such as tns:IssueData or xsd:string. */
    record A(String itemType, List<?> items) {}

    private final HttpServer server;
    private final Map<String, String> config = new HashMap<>();
    private final Map<Integer, User> users = new TreeMap<>();
    private final TreeMap<Integer, Project> projects = new TreeMap<>();
    private final TreeMap<Integer, Version> versions = new TreeMap<>();
    private final TreeMap<Integer, Issue> issues = new TreeMap<>();
    private final Map<Integer, Field> fields = new TreeMap<>();
    private final List<String> globalCategories = new ArrayList<>();
    private String mantisVersion, basicAuth, baseUrl;
    private int readThreshold, nextProject, nextVersion, nextIssue, nextNote, nextAttachment;

    private MantisConnectServer(HttpServer server, Path dataFile) throws IOException {
        this.server = server;
        load(dataFile);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MantisConnectServer start(int port, Path dataFile) throws IOException {
        return new MantisConnectServer(HttpServer.create(address(port), 0), dataFile);
    }

    public static MantisConnectServer startTls(int port, Path dataFile, Path keystore, String password) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address(port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            return new MantisConnectServer(server, dataFile);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static InetSocketAddress address(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        boolean tls = args.length > 2;
        MantisConnectServer s = tls ? startTls(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args[3])
                : start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println((tls ? "https" : "http") + "://127.0.0.1:" + s.getPort() + PATH);
    }

    // ---- data file ----

    private void load(Path file) throws IOException {
        Element root;
        try (InputStream in = Files.newInputStream(file)) {
            root = parseXml(in);
        }
        mantisVersion = root.getAttribute("version");
        readThreshold = Integer.parseInt(root.getAttribute("reading_threshold"));
        for (Element e : kids(root, "config")) {
            config.put(e.getAttribute("name"), e.getTextContent().trim());
        }
        for (Element e : kids(root, "basic_auth")) {
            String pair = e.getAttribute("user") + ":" + e.getAttribute("password");
            basicAuth = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
        for (Element e : kids(root, "category")) {
            globalCategories.add(e.getAttribute("name"));
        }
        for (Element e : kids(root, "user")) {
            Map<String, Object> m = attrs(e);
            User u = new User();
            u.id = num(m, "id");
            u.name = str(m, "name");
            u.password = str(m, "password");
            u.realName = str(m, "real_name");
            u.email = str(m, "email");
            u.access = num(m, "access");
            for (Element l : kids(e, "project_access")) {
                u.levels.put(Integer.parseInt(l.getAttribute("project")), Integer.parseInt(l.getAttribute("access")));
            }
            users.put(u.id, u);
        }
        loadProjects(root, 0);
        for (Element e : kids(root, "custom_field")) {
            Field f = new Field();
            f.id = Integer.parseInt(e.getAttribute("id"));
            f.name = e.getAttribute("name");
            f.type = Integer.parseInt(e.getAttribute("type"));
            for (String p : e.getAttribute("projects").trim().split("\\s+")) {
                f.projects.add(Integer.parseInt(p));
            }
            fields.put(f.id, f);
        }
        for (Element e : kids(root, "issue")) {
            Map<String, Object> m = attrs(e);
            Issue i = new Issue();
            i.id = num(m, "id");
            i.reporter = num(m, "reporter");
            apply(i, m, null, 0);
            i.submitted = time(str(m, "date_submitted"));
            i.updated = time(str(m, "last_updated"));
            for (Element c : kids(e, "custom_value")) {
                i.custom.put(Integer.parseInt(c.getAttribute("field")), c.getTextContent().trim());
            }
            for (Element c : kids(e, "note")) {
                Map<String, Object> nm = attrs(c);
                nm.put("text", c.getTextContent().trim());
                Note n = new Note();
                n.id = num(nm, "id");
                n.reporter = num(nm, "reporter");
                applyNote(n, nm);
                n.submitted = time(str(nm, "date_submitted"));
                n.modified = time(str(nm, "last_modified"));
                i.notes.add(n);
            }
            for (Element c : kids(e, "attachment")) {
                Attachment a = new Attachment();
                a.id = Integer.parseInt(c.getAttribute("id"));
                a.name = c.getAttribute("filename");
                a.type = c.getAttribute("content_type");
                a.user = Integer.parseInt(c.getAttribute("user_id"));
                a.submitted = time(c.getAttribute("date_submitted"));
                a.content = c.getTextContent().getBytes(StandardCharsets.UTF_8);
                i.attachments.add(a);
            }
            issues.put(i.id, i);
        }
        nextProject = projects.isEmpty() ? 1 : projects.lastKey() + 1;
        nextVersion = versions.isEmpty() ? 1 : versions.lastKey() + 1;
        nextIssue = issues.isEmpty() ? 1 : issues.lastKey() + 1;
        nextNote = issues.values().stream().flatMap(i -> i.notes.stream()).mapToInt(n -> n.id).max().orElse(0) + 1;
        nextAttachment = issues.values().stream().flatMap(i -> i.attachments.stream()).mapToInt(a -> a.id).max().orElse(0) + 1;
    }

    private void loadProjects(Element parent, int parentId) {
        for (Element e : kids(parent, "project")) {
            Map<String, Object> m = attrs(e);
            Project p = new Project();
            p.id = num(m, "id");
            p.parent = parentId;
            applyProject(p, m);
            projects.put(p.id, p);
            for (Element c : kids(e, "category")) {
                p.categories.add(c.getAttribute("name"));
            }
            for (Element c : kids(e, "version")) {
                Map<String, Object> vm = attrs(c);
                Version v = new Version();
                v.id = num(vm, "id");
                v.project = p.id;
                applyVersion(v, vm);
                versions.put(v.id, v);
            }
            loadProjects(e, p.id);
        }
    }

    /** An element's attributes, plus the trimmed text of its leaf children, by name. */
    private static Map<String, Object> attrs(Element e) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            m.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        for (Element c : kids(e, null)) {
            if (kids(c, null).isEmpty()) {
                m.putIfAbsent(c.getLocalName(), c.getTextContent().trim());
            }
        }
        return m;
    }

    // ---- HTTP and SOAP ----

    private void handle(HttpExchange x) throws IOException {
        try {
            if (basicAuth != null && !basicAuth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MantisBT\"");
                x.sendResponseHeaders(401, -1);
                return;
            }
            String path = x.getRequestURI().getPath();
            // Anything but a POST, including a WSDL request, gets 404 here, where MantisBT's SOAP
            // endpoint serves its WSDL.
            if (!x.getRequestMethod().equals("POST") || !path.endsWith(PATH)) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            baseUrl = (server instanceof HttpsServer ? "https://" : "http://") + x.getRequestHeaders().getFirst("Host")
                    + path.substring(0, path.length() - PATH.length() + 1);
            int code = 200;
            StringBuilder b = new StringBuilder();
            try {
                Element body = kids(parseXml(x.getRequestBody()), "Body").get(0);
                Element call = kids(body, null).get(0);
                String op = call.getLocalName();
                Object params = parse(call);
                Object result = call(op, params instanceof Map ? cast(params) : new HashMap<>());
                b.append("<ns1:").append(op).append("Response xmlns:ns1=\"").append(MC).append("\">");
                write(b, "return", result);
                b.append("</ns1:").append(op).append("Response>");
            } catch (RuntimeException | IOException e) {
                code = 500;
                b.setLength(0);
                b.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:").append(e instanceof Fault ? "Client" : "Server")
                        .append("</faultcode><faultstring>").append(escape(e instanceof Fault ? e.getMessage() : e.toString()))
                        .append("</faultstring></SOAP-ENV:Fault>");
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                    + "\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:xsi=\"" + XSI + "\" xmlns:tns=\"" + MC + "\"><SOAP-ENV:Body>" + b
                    + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
        } finally {
            x.close();
        }
    }

    private static Element parseXml(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    /** Child elements with the given local name (any when null). */
    private static List<Element> kids(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (name == null || name.equals(c.getLocalName()))) {
                list.add(c);
            }
        }
        return list;
    }

    /** A request value: null when nil, a map by child name when it has child elements, else its text. */
    private static Object parse(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Element c : kids(e, null)) {
            m.put(c.getLocalName(), parse(c));
        }
        return m.isEmpty() ? e.getTextContent() : m;
    }

    private static void write(StringBuilder b, String name, Object v) {
        if (v == null) {
            return;
        }
        b.append('<').append(name);
        if (v instanceof S s) {
            b.append(" xsi:type=\"tns:").append(s.type()).append("\">");
            s.fields().forEach((k, f) -> write(b, k, f));
        } else if (v instanceof A a) {
            b.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"").append(a.itemType())
                    .append('[').append(a.items().size()).append("]\">");
            a.items().forEach(item -> write(b, "item", item));
        } else {
            String type = v instanceof Integer ? "integer" : v instanceof Boolean ? "boolean"
                    : v instanceof Instant ? "dateTime" : v instanceof byte[] ? "base64Binary" : "string";
            String text = v instanceof Instant t ? DATE.format(t.atOffset(ZoneOffset.UTC))
                    : v instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes) : v.toString();
            b.append(" xsi:type=\"xsd:").append(type).append("\">").append(escape(text));
        }
        b.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static S s(String type, Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new S(type, m);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> map(Map<String, Object> m, String key) {
        if (m.get(key) instanceof Map) {
            return cast(m.get(key));
        }
        throw new Fault("Mandatory field '" + key + "' is missing");
    }

    private static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o == null ? "" : o.toString();
    }

    private static int num(Map<String, Object> m, String key) {
        return refId(m.get(key), 0);
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return str(m, key).trim().equals("true") || str(m, key).trim().equals("1");
    }

    /** The id of an ObjectRef map, or the number itself; the fallback when absent or empty. */
    private static int refId(Object o, int fallback) {
        if (o instanceof Map<?, ?> m) {
            o = m.get("id");
        }
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? fallback : Integer.parseInt(s);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long time(String s) {
        return OffsetDateTime.parse(s.trim(), DATE).toEpochSecond();
    }

    private static Instant inst(Long seconds) {
        return seconds == null ? null : Instant.ofEpochSecond(seconds);
    }

    private static S ref(String enumName, int id) {
        return s("ObjectRef", "id", id, "name", ENUMS.get(enumName).getOrDefault(id, "@" + id + "@"));
    }

    // ---- access ----

    private static <T> T get(Map<Integer, T> map, int id, String what) {
        T t = map.get(id);
        if (t == null) {
            throw new Fault(what + " #" + id + " not found");
        }
        return t;
    }

    private Project project(int id) {
        return get(projects, id, "Project");
    }

    /** Explicit per-project level, else the global one; 0 on a private project without either. */
    private static int level(User u, Project p) {
        Integer l = u.levels.get(p.id);
        return l != null ? l : p.viewState == PRIVATE && u.access < DEVELOPER ? 0 : u.access;
    }

    private void need(User u, int projectId, int min) {
        if (level(u, project(projectId)) < min) {
            throw new Fault("Access denied");
        }
    }

    private boolean sees(User u, Issue i) {
        int l = level(u, projects.get(i.project));
        return l >= readThreshold && (i.refs.get("view_state") != PRIVATE || i.reporter == u.id
                || Integer.valueOf(u.id).equals(i.handler) || l >= DEVELOPER);
    }

    private Issue issue(User u, int id) {
        Issue i = get(issues, id, "Issue");
        if (!sees(u, i)) {
            throw new Fault("Access denied");
        }
        return i;
    }

    /** The issue holding the note or attachment (matched by holds), if the user sees it. */
    private Issue owner(User u, String what, int id, Predicate<Issue> holds) {
        Issue i = issues.values().stream().filter(holds).findFirst().orElseThrow(() -> new Fault(what + " #" + id + " not found"));
        return issue(u, i.id);
    }

    /** The project and its subprojects, recursively. */
    private Set<Integer> tree(int id) {
        Set<Integer> ids = new HashSet<>(Set.of(id));
        projects.values().stream().filter(p -> p.parent == id).forEach(p -> ids.addAll(tree(p.id)));
        return ids;
    }

    // ---- operations ----

    private Object call(String op, Map<String, Object> p) {
        if (op.equals("mc_version")) {
            return mantisVersion;
        }
        User u = users.values().stream().filter(x -> x.name.equals(str(p, "username")) && x.password.equals(str(p, "password")))
                .findFirst().orElseThrow(() -> new Fault("Access denied"));
        switch (op) {
            case "mc_login":
                // The timezone is always UTC here, where MantisBT reports the user's own timezone
                // preference.
                return s("UserData", "account_data", account(u.id), "access_level", u.access, "timezone", "UTC");
            case "mc_config_get_string":
                String value = config.get(str(p, "config_var"));
                if (value == null) {
                    throw new Fault("Config option '" + str(p, "config_var") + "' not found");
                }
                return value;
            case "mc_projects_get_user_accessible":
                return projectList(u, 0);
            case "mc_project_get_issues":
                return projectIssues(u, num(p, "project_id"), num(p, "page_number"), num(p, "per_page"));
            case "mc_project_get_users":
                return projectUsers(num(p, "project_id"), num(p, "access"));
            case "mc_issue_get":
                return issueData(issue(u, num(p, "issue_id")));
            case "mc_issue_exists":
                return issues.containsKey(num(p, "issue_id")) && issue(u, num(p, "issue_id")) != null;
            case "mc_issue_add":
                return issueAdd(u, map(p, "issue"));
            case "mc_issue_update":
                return issueUpdate(u, num(p, "issueId"), map(p, "issue"));
            case "mc_issue_delete":
                return issueDelete(u, num(p, "issue_id"));
            case "mc_project_get_id_from_name":
                return projects.values().stream().filter(x -> x.name.equals(str(p, "project_name"))).mapToInt(x -> x.id)
                        .findFirst().orElse(0);
            case "mc_project_get_categories":
                return categories(u, num(p, "project_id"));
            case "mc_project_add":
                return projectAdd(u, map(p, "project"));
            case "mc_project_update":
                return projectUpdate(u, num(p, "project_id"), map(p, "project"));
            case "mc_project_delete":
                return projectDelete(u, num(p, "project_id"));
            case "mc_project_get_versions":
                return projectVersions(u, num(p, "project_id"));
            case "mc_project_version_add":
                return versionAdd(u, map(p, "version"));
            case "mc_project_version_update":
                return versionUpdate(u, num(p, "version_id"), map(p, "version"));
            case "mc_project_version_delete":
                return versionDelete(u, num(p, "version_id"));
            case "mc_project_get_custom_fields":
                return customFields(u, num(p, "project_id"));
            case "mc_issue_note_add":
                return noteAdd(u, num(p, "issue_id"), map(p, "note"));
            case "mc_issue_note_update":
                return noteUpdate(u, map(p, "note"));
            case "mc_issue_note_delete":
                return noteDelete(u, num(p, "issue_note_id"));
            case "mc_issue_attachment_add":
                return attachmentAdd(u, num(p, "issue_id"), str(p, "name"), str(p, "file_type"), str(p, "content"));
            case "mc_issue_attachment_get":
                return attachmentGet(u, num(p, "issue_attachment_id"));
            case "mc_issue_attachment_delete":
                return attachmentDelete(u, num(p, "issue_attachment_id"));
            default:
                Map<Integer, String> values = op.startsWith("mc_enum_") ? ENUMS.get(op.substring(8)) : null;
                if (values == null) {
                    throw new Fault("Unknown operation '" + op + "'");
                }
                return new A("tns:ObjectRef", values.entrySet().stream().map(e -> objectRef(e.getKey(), e.getValue())).toList());
        }
    }

    private static S objectRef(int id, String name) {
        return s("ObjectRef", "id", id, "name", name);
    }

    private S account(Integer id) {
        User u = id == null ? null : users.get(id);
        return u == null ? null : s("AccountData", "id", u.id, "name", u.name, "real_name", u.realName, "email", u.email);
    }

    private A projectList(User u, int parent) {
        return new A("tns:ProjectData", projects.values().stream().filter(p -> p.parent == parent && level(u, p) >= VIEWER)
                .map(p -> s("ProjectData", "id", p.id, "name", p.name, "status", ref("project_status", p.status),
                        "enabled", p.enabled, "view_state", ref("project_view_states", p.viewState),
                        "access_min", ref("access_levels", VIEWER), "file_path", p.filePath, "description", p.description,
                        "subprojects", projectList(u, p.id)))
                .toList());
    }

    private A projectIssues(User u, int projectId, int page, int perPage) {
        Set<Integer> ids = projectId == 0 ? projects.keySet() : tree(projectId);
        if (projectId != 0) {
            need(u, projectId, readThreshold);
        }
        List<Issue> list = issues.descendingMap().values().stream().filter(i -> ids.contains(i.project) && sees(u, i)).toList();
        if (perPage > 0) {
            int from = Math.min(list.size(), (Math.max(page, 1) - 1) * perPage);
            list = list.subList(from, Math.min(list.size(), from + perPage));
        }
        return new A("tns:IssueData", list.stream().map(this::issueData).toList());
    }

    private A projectUsers(int projectId, int access) {
        Project p = projectId == 0 ? null : project(projectId);
        return new A("tns:AccountData", users.values().stream().filter(x -> (p == null ? x.access : level(x, p)) >= access)
                .map(x -> account(x.id)).toList());
    }

    private S issueData(Issue i) {
        Project p = projects.get(i.project);
        S s = s("IssueData", "id", i.id, "project", objectRef(p.id, p.name), "reporter", account(i.reporter),
                "handler", account(i.handler), "date_submitted", inst(i.submitted), "last_updated", inst(i.updated),
                "due_date", inst(i.due));
        for (String[] r : REFS) {
            s.fields().put(r[0], ref(r[1], i.refs.get(r[0])));
        }
        for (String k : TEXT) {
            s.fields().put(k, i.text.get(k));
        }
        s.fields().put("attachments", new A("tns:AttachmentData", i.attachments.stream().map(a -> s("AttachmentData",
                "id", a.id, "filename", a.name, "size", a.content.length, "content_type", a.type,
                "date_submitted", inst(a.submitted), "download_url", baseUrl + "file_download.php?file_id=" + a.id + "&type=bug",
                "user_id", a.user)).toList()));
        s.fields().put("notes", new A("tns:IssueNoteData", i.notes.stream().map(n -> s("IssueNoteData", "id", n.id,
                "reporter", account(n.reporter), "text", n.text, "view_state", ref("view_states", n.viewState),
                "date_submitted", inst(n.submitted), "last_modified", inst(n.modified))).toList()));
        s.fields().put("custom_fields", new A("tns:CustomFieldValueForIssueData", i.custom.entrySet().stream()
                .filter(c -> fields.containsKey(c.getKey()) && fields.get(c.getKey()).projects.contains(i.project))
                .map(c -> s("CustomFieldValueForIssueData", "field", objectRef(c.getKey(), fields.get(c.getKey()).name),
                        "value", c.getValue())).toList()));
        return s;
    }

    /** Sets the issue from a sent (or seeded) issue; u is null while loading the data file. */
    private void apply(Issue i, Map<String, Object> m, User u, int min) {
        Project p = project(refId(m.get("project"), 0));
        if (u != null) {
            need(u, p.id, min);
        }
        for (String k : new String[] {"summary", "description"}) {
            if (str(m, k).isBlank()) {
                throw new Fault("Mandatory field '" + k + "' is missing");
            }
        }
        int handler = refId(m.get("handler"), 0);
        i.handler = handler <= 0 ? null : get(users, handler, "User").id;
        i.project = p.id;
        for (String k : TEXT) {
            i.text.put(k, str(m, k));
        }
        for (String[] r : REFS) {
            i.refs.put(r[0], refId(m.get(r[0]), i.refs.getOrDefault(r[0], Integer.parseInt(r[2]))));
        }
        if (u == null || level(u, p) >= Integer.parseInt(config.get("due_date_update_threshold"))) {
            i.due = str(m, "due_date").isBlank() ? null : time(str(m, "due_date"));
        }
        i.updated = now();
    }

    private int issueAdd(User u, Map<String, Object> m) {
        Issue i = new Issue();
        i.reporter = u.id;
        apply(i, m, u, REPORTER);
        i.id = nextIssue++;
        i.submitted = i.updated;
        issues.put(i.id, i);
        return i.id;
    }

    private boolean issueUpdate(User u, int id, Map<String, Object> m) {
        Issue i = issue(u, id);
        need(u, i.project, UPDATER);
        apply(i, m, u, UPDATER);
        return true;
    }

    private boolean issueDelete(User u, int id) {
        need(u, issue(u, id).project, DEVELOPER);
        issues.remove(id);
        return true;
    }

    private A categories(User u, int projectId) {
        need(u, projectId, readThreshold);
        Project p = projects.get(projectId);
        // Only the project's own categories and, when inheritGlobal is set, the global ones are
        // merged; MantisBT with category inheritance on also adds those of parent projects.
        return new A("xsd:string", Stream.concat(p.categories.stream(), p.inheritGlobal ? globalCategories.stream() : Stream.empty())
                .distinct().sorted().toList());
    }

    private void applyProject(Project p, Map<String, Object> m) {
        if (m.containsKey("name")) {
            String name = str(m, "name").trim();
            if (name.isEmpty()) {
                throw new Fault("Mandatory field 'name' is missing");
            }
            if (projects.values().stream().anyMatch(o -> o != p && o.name.equals(name))) {
                throw new Fault("Project name '" + name + "' already exists");
            }
            p.name = name;
        }
        p.status = refId(m.get("status"), p.status);
        p.viewState = refId(m.get("view_state"), p.viewState);
        p.enabled = m.containsKey("enabled") ? bool(m, "enabled") : p.enabled;
        p.inheritGlobal = m.containsKey("inherit_global") ? bool(m, "inherit_global") : p.inheritGlobal;
        p.description = m.containsKey("description") ? str(m, "description") : p.description;
        p.filePath = m.containsKey("file_path") ? str(m, "file_path") : p.filePath;
    }

    private int projectAdd(User u, Map<String, Object> m) {
        if (u.access < ADMIN) {
            throw new Fault("Access denied");
        }
        Project p = new Project();
        m.putIfAbsent("name", "");
        applyProject(p, m);
        p.id = nextProject++;
        projects.put(p.id, p);
        return p.id;
    }

    private boolean projectUpdate(User u, int id, Map<String, Object> m) {
        need(u, id, MANAGER);
        applyProject(projects.get(id), m);
        return true;
    }

    private boolean projectDelete(User u, int id) {
        project(id);
        if (u.access < ADMIN) {
            throw new Fault("Access denied");
        }
        Set<Integer> ids = tree(id);
        projects.keySet().removeAll(ids);
        issues.values().removeIf(i -> ids.contains(i.project));
        versions.values().removeIf(v -> ids.contains(v.project));
        return true;
    }

    private A projectVersions(User u, int projectId) {
        need(u, projectId, readThreshold);
        return new A("tns:ProjectVersionData", versions.values().stream().filter(v -> v.project == projectId)
                .sorted(Comparator.comparingLong((Version v) -> -v.date).thenComparingInt(v -> v.id))
                .map(v -> s("ProjectVersionData", "id", v.id, "name", v.name, "project_id", v.project,
                        "date_order", inst(v.date), "description", v.description, "released", v.released,
                        "obsolete", v.obsolete))
                .toList());
    }

    private void applyVersion(Version v, Map<String, Object> m) {
        if (str(m, "name").isBlank()) {
            throw new Fault("Mandatory field 'name' is missing");
        }
        v.name = str(m, "name").trim();
        v.description = str(m, "description");
        v.released = bool(m, "released");
        v.obsolete = bool(m, "obsolete");
        v.date = str(m, "date_order").isBlank() ? v.date : time(str(m, "date_order"));
    }

    private int versionAdd(User u, Map<String, Object> m) {
        Version v = new Version();
        v.project = num(m, "project_id");
        need(u, v.project, MANAGER);
        v.date = now();
        applyVersion(v, m);
        v.id = nextVersion++;
        versions.put(v.id, v);
        return v.id;
    }

    private boolean versionUpdate(User u, int id, Map<String, Object> m) {
        Version v = get(versions, id, "Version");
        need(u, v.project, MANAGER);
        applyVersion(v, m);
        return true;
    }

    private boolean versionDelete(User u, int id) {
        need(u, get(versions, id, "Version").project, MANAGER);
        versions.remove(id);
        return true;
    }

    private A customFields(User u, int projectId) {
        need(u, projectId, readThreshold);
        return new A("tns:CustomFieldDefinitionData", fields.values().stream().filter(f -> f.projects.contains(projectId))
                .map(f -> s("CustomFieldDefinitionData", "field", objectRef(f.id, f.name), "type", f.type)).toList());
    }

    private void applyNote(Note n, Map<String, Object> m) {
        if (str(m, "text").isBlank()) {
            throw new Fault("Mandatory field 'text' is missing");
        }
        n.text = str(m, "text");
        n.viewState = refId(m.get("view_state"), n.viewState);
        n.modified = now();
    }

    private int noteAdd(User u, int issueId, Map<String, Object> m) {
        Issue i = issue(u, issueId);
        need(u, i.project, REPORTER);
        Note n = new Note();
        n.reporter = u.id;
        applyNote(n, m);
        n.id = nextNote++;
        n.submitted = n.modified;
        i.notes.add(n);
        i.updated = n.modified;
        return n.id;
    }

    private boolean noteUpdate(User u, Map<String, Object> m) {
        int id = num(m, "id");
        Issue i = owner(u, "Note", id, x -> x.notes.stream().anyMatch(n -> n.id == id));
        need(u, i.project, DEVELOPER);
        applyNote(i.notes.stream().filter(n -> n.id == id).findFirst().get(), m);
        i.updated = now();
        return true;
    }

    private boolean noteDelete(User u, int id) {
        Issue i = owner(u, "Note", id, x -> x.notes.stream().anyMatch(n -> n.id == id));
        need(u, i.project, DEVELOPER);
        i.notes.removeIf(n -> n.id == id);
        i.updated = now();
        return true;
    }

    private byte[] attachmentGet(User u, int id) {
        Issue i = owner(u, "Attachment", id, x -> x.attachments.stream().anyMatch(a -> a.id == id));
        return i.attachments.stream().filter(a -> a.id == id).findFirst().get().content;
    }

    private int attachmentAdd(User u, int issueId, String name, String type, String content) {
        Issue i = issue(u, issueId);
        need(u, i.project, REPORTER);
        Attachment a = new Attachment();
        a.content = Base64.getMimeDecoder().decode(content);
        long max = Long.parseLong(config.get("max_file_size"));
        if (a.content.length > max) {
            throw new Fault("File '" + name + "' is too big (" + a.content.length + " bytes, maximum " + max + ")");
        }
        a.name = name;
        a.type = type;
        a.user = u.id;
        a.submitted = now();
        a.id = nextAttachment++;
        i.attachments.add(a);
        i.updated = a.submitted;
        return a.id;
    }

    private boolean attachmentDelete(User u, int id) {
        Issue i = owner(u, "Attachment", id, x -> x.attachments.stream().anyMatch(a -> a.id == id));
        need(u, i.project, DEVELOPER);
        i.attachments.removeIf(a -> a.id == id);
        i.updated = now();
        return true;
    }
}
