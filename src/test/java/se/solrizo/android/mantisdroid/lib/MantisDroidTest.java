/*
 * Tests the access rules by setting a general level and asking isAuthorized about every function,
 * then comparing the granted set with the expected one for the full and the lite version. A
 * further test adds a threshold for one function, and another checks the project levels loaded
 * from a live server against the general fallback. The last test checks how a stored URL is turned
 * into the MantisBT base.
 */
package se.solrizo.android.mantisdroid.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.EnumSet;
import java.util.Set;

import se.solrizo.android.mantisdroid.MantisDroidLite;
import se.solrizo.android.mantisdroid.ServerRule;
import se.solrizo.android.mantisdroid.lib.entity.AccessLevelEnum;
import se.solrizo.android.mantisdroid.lib.entity.FunctionEnum;

/** The access rules and the URL rule of the application object, from the manifest's application. */
@RunWith(RobolectricTestRunner.class)
public class MantisDroidTest {

    /**
     * Gives each test its own server, which only the project-level test contacts, through the
     * stored credentials.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private MantisDroid app;

    @Before
    public void setUp() {
        // Robolectric builds the application named in the manifest, or the one named by @Config,
        // so the cast yields the full or the lite class.
        app = (MantisDroid) RuntimeEnvironment.getApplication();
    }

    /** The functions the general level grants, by asking isAuthorized for every function. */
    private Set<FunctionEnum> granted(AccessLevelEnum level) throws NoConnectionException {
        // The level is passed by its enum name, the same form the app stores in preferences, e.g.
        // "REPORTER".
        app.setGeneralUserAccessLevels(level.name());
        Set<FunctionEnum> set = EnumSet.noneOf(FunctionEnum.class);
        for (FunctionEnum f : FunctionEnum.values()) {
            // Every question uses project 1, so the set reflects whatever level the app resolves
            // for that project.
            if (app.isAuthorized(f, 1)) {
                set.add(f);
            }
        }
        return set;
    }

    /**
     * With no arguments this yields an empty set rather than failing as EnumSet.of would.
     */
    private static Set<FunctionEnum> of(FunctionEnum... functions) {
        Set<FunctionEnum> set = EnumSet.noneOf(FunctionEnum.class);
        for (FunctionEnum f : functions) {
            set.add(f);
        }
        return set;
    }

    private static final Set<FunctionEnum> READ = of(FunctionEnum.ISSUE_READ, FunctionEnum.ISSUE_ATTACHMENT_READ,
            FunctionEnum.ISSUE_NOTE_READ);
    private static final Set<FunctionEnum> REPORT = of(FunctionEnum.ISSUE_CREATE, FunctionEnum.ISSUE_READ,
            FunctionEnum.ISSUE_ATTACHMENT_CREATE, FunctionEnum.ISSUE_ATTACHMENT_READ, FunctionEnum.ISSUE_NOTE_CREATE,
            FunctionEnum.ISSUE_NOTE_READ);

    private static Set<FunctionEnum> plus(Set<FunctionEnum> base, FunctionEnum... more) {
        // Copies the base so the shared READ and REPORT constants are never changed by a test.
        Set<FunctionEnum> set = EnumSet.copyOf(base);
        set.addAll(of(more));
        return set;
    }

    @Test
    public void fullGrantsEachLevelItsFunctions() throws Exception {
        // Each higher level is built from the one below, e.g. manager = developer plus
        // PROJECT_READ and PROJECT_UPDATE.
        assertTrue(app.isFullAppVersion());
        Set<FunctionEnum> developer = plus(REPORT, FunctionEnum.ISSUE_UPDATE, FunctionEnum.ISSUE_DELETE,
                FunctionEnum.ISSUE_ATTACHMENT_DELETE, FunctionEnum.ISSUE_NOTE_UPDATE, FunctionEnum.ISSUE_NOTE_DELETE);
        assertEquals(READ, granted(AccessLevelEnum.VIEWER));
        assertEquals(REPORT, granted(AccessLevelEnum.REPORTER));
        assertEquals(plus(REPORT, FunctionEnum.ISSUE_UPDATE), granted(AccessLevelEnum.UPDATER));
        assertEquals(developer, granted(AccessLevelEnum.DEVELOPER));
        assertEquals(plus(developer, FunctionEnum.PROJECT_READ, FunctionEnum.PROJECT_UPDATE),
                granted(AccessLevelEnum.MANAGER));
        assertEquals(plus(developer, FunctionEnum.PROJECT_CREATE, FunctionEnum.PROJECT_READ,
                FunctionEnum.PROJECT_UPDATE, FunctionEnum.PROJECT_DELETE), granted(AccessLevelEnum.ADMINISTRATOR));
    }

    @Test
    @Config(application = MantisDroidLite.class)
    public void liteGrantsNoIssueUpdateOrDeleteAndNoProjects() throws Exception {
        assertFalse(app.isFullAppVersion());
        Set<FunctionEnum> developer = plus(REPORT, FunctionEnum.ISSUE_ATTACHMENT_DELETE,
                FunctionEnum.ISSUE_NOTE_UPDATE, FunctionEnum.ISSUE_NOTE_DELETE);
        assertEquals(READ, granted(AccessLevelEnum.VIEWER));
        // In the lite version an updater gains nothing over a reporter, and a developer lacks
        // ISSUE_UPDATE and ISSUE_DELETE.
        assertEquals(REPORT, granted(AccessLevelEnum.UPDATER));
        assertEquals(developer, granted(AccessLevelEnum.DEVELOPER));
        assertEquals(developer, granted(AccessLevelEnum.MANAGER));
        assertEquals(developer, granted(AccessLevelEnum.ADMINISTRATOR));
    }

    @Test
    public void dueDateThresholdGrantsLevelsFromItUp() throws Exception {
        // Registers DUE_DATE_UPDATE at the developer's numeric level, so the lower updater level
        // is refused and developer and above are granted.
        app.addFunctionToAccessLists(AccessLevelEnum.DEVELOPER.getLevel(), FunctionEnum.DUE_DATE_UPDATE);
        assertFalse(granted(AccessLevelEnum.UPDATER).contains(FunctionEnum.DUE_DATE_UPDATE));
        assertTrue(granted(AccessLevelEnum.DEVELOPER).contains(FunctionEnum.DUE_DATE_UPDATE));
        assertTrue(granted(AccessLevelEnum.MANAGER).contains(FunctionEnum.DUE_DATE_UPDATE));
        assertTrue(granted(AccessLevelEnum.ADMINISTRATOR).contains(FunctionEnum.DUE_DATE_UPDATE));
    }

    @Test
    public void projectLevelBeforeGeneralFallbackAndNoLevelThrows() throws Exception {
        // Runs background tasks inline, so only their results, posted to the main looper, still
        // need the idle calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.credentials("reporter"); // reporter globally, viewer on project 5
        try {
            // With no level known at all, the check throws rather than answering false.
            app.isAuthorized(FunctionEnum.ISSUE_READ, 1);
            fail();
        } catch (NoConnectionException expected) {
            // no level known yet
        }
        app.initProjectUserAccessLevels();
        // Delivers the loaded project levels to the app before they are queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isProjectAuthSystemInitialized());
        assertTrue(app.isAuthorized(FunctionEnum.ISSUE_CREATE, 1));
        // Project 5 has its own viewer level, which wins over the reporter role.
        assertFalse(app.isAuthorized(FunctionEnum.ISSUE_CREATE, 5));

        app.initGeneralUserAccessLevels();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isGeneralAuthSystemInitialized());
        // The loaded general level is also stored in preferences under its enum name.
        assertEquals("REPORTER", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_ACCESS_LEVEL", ""));
        assertTrue(app.isAuthorized(FunctionEnum.ISSUE_CREATE, 4)); // subproject: the general level
        assertFalse(app.isAuthorized(FunctionEnum.ISSUE_CREATE, 5));
        // A reporter lacks DUE_DATE_UPDATE, so the threshold read from the server is above that
        // level.
        assertFalse(app.isAuthorized(FunctionEnum.DUE_DATE_UPDATE, 1));
        app.setGeneralUserAccessLevels("DEVELOPER");
        assertTrue(app.isAuthorized(FunctionEnum.DUE_DATE_UPDATE, 4)); // threshold 55 read from the server
    }

    @Test
    public void mantisUrlIsTheBaseTheUserMeant() {
        String[][] cases = {
                {"mantis.example/bugs/", "http://mantis.example/bugs/"},
                {"https://mantis.example/bugs/api/soap/mantisconnect.php", "https://mantis.example/bugs/"},
                {"http://mantis.example/bugs/login_page.php", "http://mantis.example/bugs/"},
                {"https://mantis.example:8443/bugs", "https://mantis.example:8443/bugs"},
        };
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_MANTIS_URL", c[0]).commit();
            // The input is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], app.getMantisBTUrl());
        }
    }
}
