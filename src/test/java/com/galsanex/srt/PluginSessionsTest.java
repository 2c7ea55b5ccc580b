/*
 * Runs the core's session handling through the plugin: init with progress, release and re-init,
 * live capture of telemetry datagrams, browsing and statistics of stored sessions, deleting laps
 * and sessions, file writes and reads, and import. Each test starts from a launched activity, and
 * init is always called before the actions that depend on it. Sessions are written to sessions/ in
 * the files directory, which is how one survives a release followed by a new init.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** The core's sessions through the plugin's actions: init, capture, browse, delete, files, import. */
public class PluginSessionsTest extends AppTest {
    @Before
    public void launchApp() throws Exception {
        launch(launcherIntent());
    }

    @Test
    public void initReportsProgressThenCompletes() throws Exception {
        // Registered before init so every progress step is seen. The callback is kept for further
        // steps.
        Call progress = call("registerCallbackForOnInitProgress");
        Call init = exec("init", "/external", 1080, 1920);
        // init answers with the string true.
        assertEquals("true", init.message());
        assertTrue(plugin.isInitialized());
        // Progress arrives as multipart results: a quoted stage name, then two numbers. In the
        // last result both numbers are 2.
        progress.await(2);
        PluginResult last = progress.last();
        assertEquals("\"sessions\"", last.getMultipartMessage(0).getMessage());
        assertEquals("2", last.getMultipartMessage(1).getMessage());
        assertEquals("2", last.getMultipartMessage(2).getMessage());
        assertTrue(progress.last().getKeepCallback());
    }

    @Test
    public void releaseFreesTheCoreAndInitStartsItAgain() throws Exception {
        init();
        String id = importSession();
        assertTrue(exec("release").ok());
        assertFalse(plugin.isInitialized());
        init();
        // After the core restarts, the imported session is read back from disk.
        assertEquals(id, exec("getGameSessionListByGame", "F12020").array().getJSONObject(0).getString("id"));
    }

    @Test
    public void captureOfDatagramsBecomesASessionToBrowse() throws Exception {
        init();
        // Ticking fails while no session is running.
        assertFalse(exec("tickCurrentGameSession").ok());
        JSONArray modifiers = new JSONArray().put(new JSONObject().put("id", "assists").put("value", true));
        // Each modifier is an id and a value. True is stored as assists=1, as getGameSession shows
        // later.
        assertTrue(exec("startGameSession", "F12020", "race", modifiers).ok());
        idle();
        // Starting a session dims the window to 0.1. Stopping sets -1, Android's value for no
        // brightness override.
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        try (DatagramSocket game = new DatagramSocket()) {
            // Skips the header line and sends each sample line as one UDP datagram to localhost.
            for (String line : SESSION.substring(SESSION.indexOf('\n') + 1).split("\n")) {
                byte[] data = line.getBytes();
                game.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 20777));
            }
        }
        JSONObject tick = exec("tickCurrentGameSession").object();
        // Datagrams arrive asynchronously, so the tick repeats up to 100 times, 10 ms apart, until
        // all 3 samples count. lap then shows 2, from the last sample.
        for (int i = 0; i < 100 && tick.getInt("samples") < 3; i++, Thread.sleep(10))
            tick = exec("tickCurrentGameSession").object();
        assertEquals(3, tick.getInt("samples"));
        assertEquals(2, tick.getInt("lap"));

        String id = exec("stopGameSession").object().getString("id");
        idle();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(id, exec("getGameSessionListByGame", "F12020").array().getJSONObject(0).getString("id"));
        JSONObject session = exec("getGameSession", id).object();
        assertEquals("assists=1", session.getString("modifiers"));
        assertEquals(2, session.getJSONArray("laps").length());
        // Lap 1 holds two samples and lap 2 holds one.
        assertEquals(2, exec("getLapListByGameSession", id).array().getJSONObject(0).getInt("samples"));
        assertEquals(1, exec("getGameStats", "F12020").object().getInt("sessions"));

        // For lap 1, parameters 0 and 1 give speed [200,210] and rpm [9000,9500].
        JSONArray data = exec("getTelemetryData", id, 1, new JSONArray().put(0).put(1)).array();
        assertEquals("[200,210]", data.getJSONObject(0).getJSONArray("values").toString());
        assertEquals("[9000,9500]", data.getJSONObject(1).getJSONArray("values").toString());
        // The first entry covers lap 1's speeds, 200 and 210: min 200, max 210, mean (200+210)/2 =
        // 205.
        JSONObject stats = exec("getStatsForParameter", id, "0", new JSONArray().put(1).put(2)).array().getJSONObject(0);
        assertEquals(200, stats.getDouble("min"), 0);
        assertEquals(210, stats.getDouble("max"), 0);
        assertEquals(205, stats.getDouble("mean"), 0);
        assertEquals("true", exec("hasTrackData", "F12020", id).message());
        // Track x values come from all three samples, in order.
        assertEquals("[10,11,12]", exec("getTrackData", "F12020", id).object().getJSONArray("x").toString());
    }

    @Test
    public void deletesRemoveFromMemoryAndFile() throws Exception {
        init();
        String id = importSession();
        File stored = new File(activity.getFilesDir(), "sessions/" + id + ".srt");
        // Deleting lap 1 leaves one lap. The file is rewritten to the header plus the lap 2 line,
        // so it has two lines.
        assertTrue(exec("deleteLap", id, 1).ok());
        assertEquals(1, exec("getGameSession", id).object().getJSONArray("laps").length());
        assertEquals(2, new String(java.nio.file.Files.readAllBytes(stored.toPath())).split("\n").length);
        // Deleting the session removes it from memory and deletes its file.
        assertTrue(exec("deleteSession", id).ok());
        assertFalse(exec("getGameSession", id).ok());
        assertFalse(stored.exists());
    }

    @Test
    public void filesAreWrittenAndRead() throws Exception {
        init();
        assertTrue(exec("writeFile", "settings.json", "{\"units\":\"metric\"}").ok());
        assertEquals("{\"units\":\"metric\"}", exec("readFile", "settings.json").last().getStrMessage());
        // Reading a file that doesn't exist fails.
        assertFalse(exec("readFile", "missing.json").ok());
    }

    @Test
    public void importOfAFilePathGivesANewSessionOrAnError() throws Exception {
        init();
        String id = importSession();
        assertEquals(3, exec("getGameSession", id).object().getInt("samples"));
        // A missing path and an empty file both fail the import.
        assertFalse(exec("importGameSession", "/no/such/file.srt").ok());
        assertFalse(exec("importGameSession", file("empty.srt", "").getPath()).ok());
    }
}
