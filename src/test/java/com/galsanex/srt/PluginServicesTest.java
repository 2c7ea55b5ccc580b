/*
 * Launches and initializes the app before each test, then calls the plugin actions backed by
 * billing, event logging, rating prompts, device info and error handling. Billing answers come
 * from products and purchases placed in TestBillingStore, and the plugin maps a game name such as
 * F12017 to its product id. Event logging is pointed at a local HttpServer through the
 * srt.analytics.url system property, which is cleared again afterwards. The file log is read back
 * from srt.log.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBillingStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The plugin's actions that reach Java services: purchases, logs, rating, device and errors. */
public class PluginServicesTest extends AppTest {
    static final String SKU = "com.galsanex.srt.f12017";

    @Before
    public void launchApp() throws Exception {
        launch(launcherIntent());
        init();
    }

    JSONObject product() throws Exception {
        return new JSONObject().put("title", "F1 2017").put("description", "Unlock").put("price", "1,99 €").put("priceAmount", 1.99).put("currency", "EUR");
    }

    @Test
    public void purchasesAreUnpaidUnlessApproved() throws Exception {
        // The quotes in the description check that JSON encoding keeps them. The amount 1990000
        // comes back as priceAmount 1.99, so it is divided by a million.
        TestBillingStore.addProduct(new ProductDetails(SKU, "F1 2017", "Say \"go\"", "1,99 €", 1990000, "EUR"));
        JSONObject details = exec("getGameDetails", "F12017").object();
        assertEquals("Say \"go\"", details.getString("description"));
        assertEquals(1.99, details.getDouble("priceAmount"), 0);

        Call unpaid = exec("purchaseGame", "F12017", product());
        // With no approved flow, the purchase fails with "Transaction failed…" and isGamePurchased
        // answers "0".
        assertFalse(unpaid.ok());
        assertTrue(unpaid.last().getStrMessage().startsWith("Transaction failed"));
        assertEquals("0", exec("isGamePurchased", "F12017").message());

        // After approval the next flow returns GPA.1. purchaseGame answers with its orderId, and
        // restoreAllGames lists the game name rather than the product id.
        TestBillingStore.approveNextFlow(new Purchase("GPA.1", "token-1", Collections.singletonList(SKU), Purchase.PurchaseState.PURCHASED, false));
        assertEquals("GPA.1", exec("purchaseGame", "F12017", product()).object().getString("orderId"));
        assertEquals("1", exec("isGamePurchased", "F12017").message());
        assertEquals("[\"F12017\"]", exec("restoreAllGames").message());
    }

    @Test
    public void logsReachTheFileAndALocalServer() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 picks a free port. Each request body is queued and answered with 204 and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The plugin reads its endpoint from this property, so events reach the local server.
        System.setProperty("srt.analytics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/events");
        try {
            assertTrue(exec("logScreenView", "home", null).ok());
            JSONObject event = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals("screen_view", event.getString("event"));
            assertEquals("home", event.getString("name"));
            assertTrue(event.getString("device").endsWith(" VANILLA_ICE_CREAM"));
            assertEquals("1.19.0", event.getString("version"));
            assertTrue(exec("logError", "crash", "stack").ok());
            assertEquals("error", new JSONObject(bodies.poll(10, TimeUnit.SECONDS)).getString("event"));

            File log = new File(activity.getFilesDir(), "srt.log");
            String text = "";
            // The HTTP status is appended to the log after the request, so the loop polls up to
            // 200 times, 10 ms apart, for a tab-204 line end.
            for (int i = 0; i < 200 && !text.contains("\t204\n"); i++, Thread.sleep(10))
                text = new String(Files.readAllBytes(log.toPath()));
            // Entries are tab-separated: event, then name or message, then a third field. That
            // field is empty for the screen view's null and holds the stack for the error.
            assertTrue(text, text.startsWith("screen_view\thome\t\nerror\tcrash\tstack\n"));
            assertTrue(text, text.contains("\t204\n"));
        } finally {
            // Restored even when an assertion fails, so later tests don't post to a stopped
            // server.
            System.clearProperty("srt.analytics.url");
            server.stop(0);
        }
    }

    @Test
    public void ratingIsRequestedUntilMarkedForThisVersion() throws Exception {
        // Answers true until markRatingRequest is called, then false.
        assertEquals("true", exec("shouldRequestRating").message());
        assertTrue(exec("markRatingRequest").ok());
        assertEquals("false", exec("shouldRequestRating").message());
    }

    @Test
    public void addressesLanguageAndVersion() throws Exception {
        assertEquals("[]", exec("getHostPreferredAddressesForCapturing").message());
        assertEquals("en", exec("getPreferredLanguage").last().getStrMessage());
        assertEquals("market://details?id=com.galsanex.srt", exec("getRatingSubmissionURL").last().getStrMessage());
        String version = exec("getAppVersion").last().getStrMessage();
        // The version name is followed by a number and a hex string in parentheses.
        assertTrue(version, version.matches("1\\.19\\.0 \\(\\d+, [0-9a-f]+\\)"));
        assertTrue(exec("getGameList").array().toString().contains("\"PCARS2v1\""));
        // The AC bundle lists five parameters, and an unknown game gives an error.
        assertEquals(5, exec("getNativeGameBundle", "AC").object().getJSONArray("parameters").length());
        assertFalse(exec("getNativeGameBundle", "UNKNOWN").ok());
    }

    @Test
    public void anUnknownActionOrAMissingArgumentEndsInAnError() {
        // Both an unknown action and getGameSession without an id are answered with an error
        // result, because call already asserted that execute accepted them.
        assertFalse(exec("noSuchAction").ok());
        assertFalse(exec("getGameSession").ok());
    }
}
