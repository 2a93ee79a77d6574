package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import operator.OperatorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: it opens the app by its launcher intent, starts each activity
 * that the app asks for, keeps the intents meant for other apps, and runs the looper until every
 * request of the app to the operator's replacement (stubs/server) has been answered.
 */
public class AppHost {

    private static OperatorServer server;
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();   // one task at a time, as AsyncTask.execute on a device

    public Activity current;
    private ActivityController<? extends Activity> controller;
    public final List<Intent> external = new ArrayList<>();

    /** Starts the replacement once per JVM, and points the app's connections at it. */
    public static OperatorServer server() {
        if (server == null) {
            server = OperatorServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** A fresh process: the app's singletons start empty, and the replacement holds its data file's state. */
    public AppHost() throws Exception {
        server().reset();
        for (String name : new String[]{"Models.ServiceSettings", "Models.JSCompiler"}) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            inFlight.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        });
    }

    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** A saved login of msisdn (password pass1234): router logs in again on launch. */
    public Activity launchLoggedIn(String msisdn) {
        RuntimeEnvironment.getApplication().getSharedPreferences("uplan_variables", 0).edit()
                .putString("msisdn", msisdn).putString("password", "pass1234").putBoolean("isFirstAccess", false)
                .putBoolean("isRegistered", true).putBoolean("isVerified", true).putBoolean("isLoggedIn", true).commit();
        return launch();
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** Runs the main looper until nothing is queued or in flight, following each activity the app starts. */
    public Activity settle() {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    return start(next);
                }
                external.add(next);
            } else if (inFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                if (controller != null) {
                    current = controller.get();   // a screen that recreate() rebuilt is a new instance
                }
                return current;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** The current screen has finished with a result: hands it to the one that started it for a result, and shows that one again. */
    public Activity returnTo(Activity caller) {
        Activity done = current;
        controller = null;
        current = caller;
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return settle();
    }

    /** A new holder of the list bound to these rows in turn, as scrolling recycles one holder. */
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder recycled(int listId, int... positions) {
        RecyclerView list = view(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(positions[0]));
        for (int position : positions) adapter.bindViewHolder(holder, position);
        return holder;
    }

    public <T extends View> T view(int id) {
        return current.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The fragment that MainActivity shows, or null. */
    public Fragment fragment() {
        return current.getFragmentManager().findFragmentById(R.id.main_activity_fragments_container);
    }
}
