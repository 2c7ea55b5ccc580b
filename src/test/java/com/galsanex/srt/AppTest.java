/*
 * Base class for the Robolectric tests. It launches MainActivity through its full lifecycle, takes
 * the Cordova plugin registered as "srt" from the activity's web view, and calls its actions with
 * a callback that records every result. Before each test it makes sure the AndroidKeyStore
 * provider is registered and empties the billing test store and FileProvider's cache. After each
 * test it tears the activity down. Work posted to the main looper only runs when idle() drains it,
 * so Call.await alternates draining with short sleeps until enough results arrive or ten seconds
 * pass.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.TestBillingStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Launches MainActivity as Android does, and plays the page that calls the plugin's actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<? extends MainActivity> controller;
    protected MainActivity activity;
    protected SrtPlugin plugin;

    /** The device keystore, as the platform installs it. */
    static void installKeyStore() {
        // The provider is added only if none by that name is registered, so calling this before
        // every test adds it just once.
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Before
    public void resetStore() throws Exception {
        installKeyStore();
        TestBillingStore.reset();
        // FileProvider keeps the folders of the first context it saw; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void destroy() {
        // controller is null when a test never launched. Otherwise the remaining lifecycle runs,
        // so each test ends with the activity destroyed.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected void launch(Intent intent) throws Exception {
        launch(MainActivity.class, intent);
    }

    protected void launch(Class<? extends MainActivity> type, Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, in the order Android uses
        // for a launch.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        plugin = pluginOf(activity);
        // Drains anything the activity posted during setup before the test goes on.
        idle();
    }

    static SrtPlugin pluginOf(MainActivity activity) throws Exception {
        // appView is declared on CordovaActivity and can't be reached from this package, so it is
        // read by reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (SrtPlugin) ((org.apache.cordova.CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("srt");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls an action as Cordova does. */
    protected Call call(String action, Object... args) {
        Call call = new Call();
        // execute must accept every action, including unknown ones. The outcome, errors included,
        // arrives only through the callback. The arguments keep their order, so index 0 is the
        // first one.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), call));
        return call;
    }

    /** Calls an action and waits for its first answer. */
    protected Call exec(String action, Object... args) {
        // Returns after the first result, so later results on a kept callback may still be
        // pending.
        return call(action, args).await(1);
    }

    protected void init() {
        // Fails the test unless init answers OK.
        assertTrue(exec("init", "/external", 1080, 1920).ok());
    }

    /** A session file: a header, then a line a sample (lap speed rpm gear x y). */
    static final String SESSION = "F12020 race assists=1\n1 200 9000 5 10 20\n1 210 9500 6 11 21\n2 220 9800 6 12 22\n";

    protected File file(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Imports SESSION from a file path and returns the new session's id. */
    protected String importSession() throws Exception {
        // The file is written to the cache directory. The answer is a JSON object whose id names
        // the new session.
        return exec("importGameSession", file("session.srt", SESSION).getPath()).object().getString("id");
    }

    /** The page's side of a callback: it keeps every result sent to it. */
    static class Call extends CallbackContext {
        /**
         * A copy-on-write list, because results may be added from a plugin thread while await
         * reads the size on the test thread.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call() {
            // With no web view, results go nowhere but into results.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        Call await(int count) {
            // Ten-second deadline. Each pass drains the main looper so results posted there can
            // arrive, then sleeps 5 ms so background threads can progress.
            long end = System.currentTimeMillis() + 10000;
            while (results.size() < count && System.currentTimeMillis() < end) {
                idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // On timeout the test fails with "no answer" instead of returning a short list.
            assertTrue("no answer", results.size() >= count);
            return this;
        }

        PluginResult last() {
            return results.get(results.size() - 1);
        }

        boolean ok() {
            // PluginResult keeps its status as an int, so it is compared by ordinal.
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }

        String message() {
            return last().getMessage();
        }

        JSONObject object() throws Exception {
            // Parses the last message, so this throws if that result is not a JSON object.
            return new JSONObject(message());
        }

        JSONArray array() throws Exception {
            return new JSONArray(message());
        }
    }
}
