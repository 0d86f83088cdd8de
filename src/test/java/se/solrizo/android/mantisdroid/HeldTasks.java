package se.solrizo.android.mantisdroid;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import se.solrizo.android.mantisdroid.start.AppShell;

/**
 * Holds back the app's background work from now until release, as a slow server would, so that a
 * test can act while a screen still loads or saves.
 */
public final class HeldTasks {

    private final List<Runnable> held = new ArrayList<>();
    private final Executor shell;

    public HeldTasks(AppShell app) {
        shell = ReflectionHelpers.getField(app, "executor");
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held work here and now, and later work as before; the app's next action ends it. */
    public void release() {
        ShadowPausedAsyncTask.overrideExecutor(shell);
        held.forEach(Runnable::run);
    }
}
