package se.solrizo.android.mantisdroid.lib.gui.issue;

import android.widget.Adapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.entity.Issue;
import se.solrizo.android.mantisdroid.lib.entity.IssueTypeEnum;
import se.solrizo.android.mantisdroid.lib.service.MantisBT;
import se.solrizo.android.mantisdroid.start.AppShell;

/** Steps the issue screen tests share. */
public final class IssueScreens {

    private IssueScreens() {
    }

    /** From the dashboard through the issue list's All page to the issue's details. */
    public static void openIssue(AppShell app, int id) {
        app.run("click dashboard_issues");
        app.run("page " + IssueTypeEnum.ALL.getIndex());
        app.run("row " + ids(app).indexOf(id));
    }

    /** The ids of the issues on the shown page of the issue list. */
    public static List<Integer> ids(AppShell app) {
        Adapter adapter = ((ListView) app.find("list")).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((Issue) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /** The ids of the shown menu items. Reads the screen, so it takes up the toasts shown so far. */
    public static List<String> menu(AppShell app) {
        Matcher line = Pattern.compile("(?m)^  menu:(.*)$").matcher(app.screen());
        line.find();
        Matcher item = Pattern.compile("\\[(\\w+)\\]").matcher(line.group(1));
        List<String> items = new ArrayList<>();
        while (item.find()) {
            items.add(item.group(1));
        }
        return items;
    }

    /** The issue as the server has it now, past the app's issue cache. */
    public static Issue onServer(int id) throws Exception {
        MantisDroid mantisDroid = (MantisDroid) RuntimeEnvironment.getApplication();
        mantisDroid.clearIssuesCache();
        return new MantisBT(mantisDroid).getIssue(id);
    }
}
