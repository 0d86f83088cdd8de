/*
 * The app's start: runs it under Robolectric as a user opens it, from the manifest's application
 * (MantisDroidFull, or MantisDroidLite with the argument "lite") and the launcher LoginActivity.
 * It prints what the screen shows, then takes user actions typed one a line on standard input,
 * waiting for the app's background work and printing the screen after each. The tests drive the
 * app through the same class.
 *
 * Actions (<view> is an id name as printed, #n a numeric id, or "text" a view's visible text):
 *   type <view> <text>      click <view>         menu <item id>        row <n> (list row)
 *   spinner <view> <n>      nav <n> (action bar list)                   page <n> (issue pages)
 *   date <y> <m> <d> / time <h> <min> (an open picker)   file <path> (answers the file chooser)
 *   share <subject>|<text> (another app shares text)     back          screen        quit
 *   rotate (the device turns)   home (leave the app and come back)
 */
package se.solrizo.android.mantisdroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import se.solrizo.android.mantisdroid.MantisDroidLite;

public class AppShell {

    /** One screen on the back stack, with the request its caller started it with. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    private static final int MAX_ROWS = 40;

    private final List<Entry> stack = new ArrayList<>();
    /** AsyncTask runs here, one task at a time as on a device, so the shell can wait for it. */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private Intent pendingExternal;
    private int toastsShown;

    public AppShell() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // As on a device, the public folders (e.g. Download) lie in the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Opens the app from the launcher. */
    public AppShell launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** Opens the screen that the system resolves for an intent, as another app's start would. */
    public AppShell open(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        push(intent, null);
        settle();
        return this;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Runs one typed action and waits until the app is idle again. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type": {
                String[] a = rest.split("\\s+", 2);
                ((TextView) find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "click":
                find(rest).performClick();
                break;
            case "menu":
                choose(rest);
                break;
            case "row": {
                ListView list = list();
                int n = Integer.parseInt(rest);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
                break;
            }
            case "spinner": {
                String[] a = rest.split("\\s+");
                ((Spinner) find(a[0])).setSelection(Integer.parseInt(a[1]));
                break;
            }
            case "nav":
                ((AppCompatActivity) top()).getSupportActionBar().setSelectedNavigationItem(Integer.parseInt(rest));
                break;
            case "page":
                pager(top().getWindow().getDecorView()).setCurrentItem(Integer.parseInt(rest));
                break;
            case "date": {
                String[] a = rest.split("\\s+");
                DatePickerDialog d = (DatePickerDialog) dialog();
                d.updateDate(Integer.parseInt(a[0]), Integer.parseInt(a[1]) - 1, Integer.parseInt(a[2]));
                d.getButton(Dialog.BUTTON_POSITIVE).performClick();
                break;
            }
            case "time": {
                String[] a = rest.split("\\s+");
                TimePickerDialog d = (TimePickerDialog) dialog();
                d.updateTime(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                d.getButton(Dialog.BUTTON_POSITIVE).performClick();
                break;
            }
            case "file":
                shadowOf(top()).receiveResult(pendingExternal, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(rest))));
                pendingExternal = null;
                break;
            case "share": {
                String[] a = rest.split("\\|", 2);
                open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, a[0].trim()).putExtra(Intent.EXTRA_TEXT, a[1].trim()));
                break;
            }
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "rotate":
                // As on a device, a screen that has locked its orientation (while it loads) stays.
                if (top().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    stack.get(stack.size() - 1).controller.recreate();
                }
                break;
            case "home":
                // The user leaves the app, which saves the screen's state, and comes back to it.
                stack.get(stack.size() - 1).controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
                break;
            case "screen":
                break;
            default:
                throw new IllegalArgumentException("Unknown action: " + line);
        }
        settle();
    }

    /** Waits for the background work and the main thread, then follows started and finished screens. */
    private void settle() {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (followScreens()) {
                continue;
            }
            if (executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new IllegalStateException("The app did not become idle");
    }

    /** Starts the screens the app asked for and removes the finished ones; true when anything changed. */
    private boolean followScreens() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            if (component != null && component.getPackageName().equals(top().getPackageName())) {
                push(started.intent, top());
                changed = true;
            } else {
                pendingExternal = started.intent;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                entry.controller.pause();
            }
            if (entry.caller != null && !entry.caller.isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(entry.caller).receiveResult(entry.request, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
            entry.controller.stop().destroy();
            changed = true;
        }
        return changed;
    }

    private void push(Intent intent, Activity caller) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.stop();
        }
        stack.add(new Entry(controller, caller, intent));
    }

    /** The options menu as the app builds it now, with the app's and its fragments' items. */
    private Menu menu() {
        Activity activity = top();
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void choose(String idName) {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && idName.equals(name(item.getItemId()))) {
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + idName);
    }

    private Dialog dialog() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown = d;
            }
        }
        return shown;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Finds a shown view by id name, "#number" or "visible text", in the open dialog first. */
    public View find(String key) {
        // Only shown views count, and of a pager only its current page; list rows are left to "row".
        View view = first(root(), v -> v.isShown() && matches(v, key), v -> v.isShown()
                && !(v.getParent() instanceof AdapterView)
                && !(v.getParent() instanceof ViewPager && v != currentPage((ViewPager) v.getParent())));
        if (view == null) {
            throw new IllegalArgumentException("No view " + key);
        }
        return view;
    }

    private boolean matches(View view, String key) {
        return key.startsWith("\"") ? view instanceof TextView && ((TextView) view).getText().toString().contains(key.replace("\"", ""))
                : key.equals(name(view.getId())) || key.equals("#" + view.getId());
    }

    /** The first view, depth first, that matches, entering only the children that enter allows. */
    private static View first(View view, Predicate<View> match, Predicate<View> enter) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = enter.test(child) ? first(child, match, enter) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ViewPager pager(View view) {
        return (ViewPager) first(view, v -> v instanceof ViewPager, v -> true);
    }

    private View currentPage(ViewPager pager) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The list the user sees: the current issue page's, else the first shown list. */
    private ListView list() {
        ViewPager pager = pager(root());
        if (pager != null) {
            return ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getListView();
        }
        return (ListView) first(root(), v -> v instanceof ListView && v.isShown(), v -> true);
    }

    private String name(int id) {
        if (id == View.NO_ID) {
            return "-";
        }
        if ((id >>> 24) == 0) {
            return "#" + id;
        }
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + id;
        }
    }

    /** What the screen shows now: title, views, menu, open dialog and new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) {
            return toasts(out.append("== the app is closed ==\n"));
        }
        Activity activity = top();
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(title).append(" ==\n");
        describe(activity.findViewById(android.R.id.content), out, "  ");
        ViewPager pager = pager(activity.getWindow().getDecorView());
        if (pager != null) {
            out.append("  pages:");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                out.append(i == pager.getCurrentItem() ? " [" : " ").append(i).append(' ')
                        .append(pager.getAdapter().getPageTitle(i)).append(i == pager.getCurrentItem() ? "]" : "");
            }
            out.append('\n');
        }
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getNavigationMode() != 0) {
            describe(first(activity.getWindow().getDecorView(), v -> v instanceof Spinner,
                    v -> v.getId() != android.R.id.content), out, "  nav ");
        }
        Menu menu = menu();
        out.append("  menu:");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                out.append(" [").append(name(menu.getItem(i).getItemId())).append("] ").append(menu.getItem(i).getTitle()).append(';');
            }
        }
        out.append('\n');
        Dialog d = dialog();
        if (d != null) {
            out.append("  -- dialog ").append(d.getClass().getSimpleName()).append(" --\n");
            describe(d.getWindow().getDecorView(), out, "    ");
        }
        if (pendingExternal != null) {
            out.append("  [asked another app: ").append(pendingExternal.getAction())
                    .append(pendingExternal.getData() != null ? " " + pendingExternal.getData() : "").append("]\n");
        }
        return toasts(out);
    }

    private String toasts(StringBuilder out) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            out.append("  toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text")).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "[" + name(view.getId()) + "] ";
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append(indent).append(id).append("Spinner:");
            for (int i = 0; i < spinner.getCount(); i++) {
                out.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(i).append(' ')
                        .append(spinner.getItemAtPosition(i)).append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            out.append('\n');
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            out.append(indent).append(id).append("list of ").append(count).append('\n');
            for (int i = 0; i < Math.min(count, MAX_ROWS); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getAdapter().getView(i, null, (ViewGroup) list), row, "");
                out.append(indent).append("  row ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof ViewPager) {
            describe(currentPage((ViewPager) view), out, indent);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(indent).append(id).append(view.getClass().getSimpleName()).append(" \"").append(text.getText()).append('"');
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
            }
            out.append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            out.append(indent).append(id).append("Image").append(view.isClickable() ? " (clickable)" : "").append('\n');
        }
    }

    /** Prints the screen, then reads actions from standard input until "quit" or its end. */
    public void interact() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print(screen());
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (RuntimeException e) {
                System.out.println("  ! " + e);
            }
            System.out.print(screen());
        }
    }

    /** The full build, as the manifest names it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Full {
        @Test
        public void run() throws Exception {
            new AppShell().launch().interact();
        }
    }

    /** The lite build. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = MantisDroidLite.class)
    public static class Lite {
        @Test
        public void run() throws Exception {
            new AppShell().launch().interact();
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean lite = args.length > 0 && args[0].equalsIgnoreCase("lite");
        org.junit.runner.Result result = new JUnitCore().run(lite ? Lite.class : Full.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
