/*
 * Connects Cordova JavaScript actions to a native library that is loaded when the class loads.
 * execute hands each call to Cordova's thread pool inside an AsyncAction; the public action
 * methods read positional JSON arguments, call the matching native method and parse the JSON text
 * it returns into the callback result. Native code calls back into this class through
 * onInitCompleted, onInitProgress, the import handlers and static helpers for HTTP, wake and Wi-Fi
 * locks, brightness, and device and app info. Those helpers read sAppContext, so they need
 * pluginInitialize to have run first. Pending imports are drained only after init has completed
 * and JS has registered the import callback, in whichever order those two happen.
 */
package com.galsanex.srt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SrtPlugin extends CordovaPlugin {
	static {
		// The native library is loaded when the class is first loaded, before any action can run.
		// The action methods below depend on the native methods declared at the end of the class,
		// so a load failure ends the process with status 1 instead of leaving a plugin that cannot
		// work.
		try {
			//load the c++ standard library before the native library that depends on it
			System.loadLibrary("c++_shared");
			System.loadLibrary("srt_android");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
			System.exit(1);
		}
	}

	/**
	 * Static, so every instance of the plugin shares it. onInitCompleted sets it and destroy
	 * clears it. It makes a second init answer at once, and it gates the draining of pending and
	 * failed imports.
	 */
	static boolean initialized = false;

	/**
	 * Set to the Cordova activity in pluginInitialize. The static helpers cast it to MainActivity
	 * or use it for system services, so they are only usable after pluginInitialize.
	 */
	static Context sAppContext;
	/**
	 * Non-null only while keepCpuAlive holds the partial wake lock, which lets repeated enables
	 * acquire it just once.
	 */
	static PowerManager.WakeLock sWakeLock;
	/**
	 * Created on first use and then kept. It is reference counted, so each acquire needs its own
	 * release.
	 */
	static WifiManager.WifiLock sWifiLock;
	/**
	 * Created on first use and reference counted, like sWifiLock.
	 */
	static WifiManager.MulticastLock sWifiMulticastLock;

	/**
	 * Held from init until onInitCompleted answers it once and sets it back to null.
	 */
	CallbackContext initializationCallbackContext;
	/**
	 * Stays null until JS registers for progress. Progress reported before then is dropped.
	 */
	CallbackContext onInitProgressCallbackContext;
	/**
	 * Kept open with keepCallback, so one registration receives every later import success or
	 * failure.
	 */
	CallbackContext onGameSessionImportedByNativeSideCallbackContext;

	@Override
	protected void pluginInitialize() {
		// The activity itself is stored, not the application context, because the static helpers
		// call MainActivity methods and change its window.
		sAppContext = cordova.getActivity();
		
		//forward file import/export results from the main activity to the native side
		((MainActivity)cordova.getActivity()).importExportFileEventListener = new MainActivity.OnImportExportFileEventListener() {
			@Override
			public void onExportFileCompleted(boolean success) {
				SrtPlugin.this.onExportFileCompleted(success);
			}
			
			@Override
			public void onImportFileCompleted(String filePath) {
				SrtPlugin.this.onImportFileCompleted(filePath);
			}
		};
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		try {
			// Every action runs off the WebView thread, so true only means the action was queued;
			// the callback is answered later. When the pool rejects the work, execute returns false.
			cordova.getThreadPool().execute(new AsyncAction(this, action, args, callbackContext));
			return true;
		}
		catch (RejectedExecutionException e) {
			Log.e("SrtPlugin", "rejected execution.");
			return false;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Expects args as [externalFilesDir, screenWidth, screenHeight], with the dimensions narrowed
	 * from double to float. The native init does not answer JS itself; onInitCompleted answers
	 * later with the callback stored here.
	 */
	public void init(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		//avoid recalling this, since we are not supporting multiple initializations
		if (initialized) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
			return;
		}

		String filesDirectoryPath = cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
		
		String externalFilesDirectoryPath = args.getString(0);
		float screenWidth = (float)args.getDouble(1);
		float screenHeight = (float)args.getDouble(2);

		//we call init and hold the callback for later so we can return to JS when the initialization completes
		initializationCallbackContext = callbackContext;
		// The callback is stored before this call, so a completion reported while the native init
		// is still running still finds it.
		init(
			sAppContext.getAssets(),
			filesDirectoryPath,
			externalFilesDirectoryPath,
			screenWidth,
			screenHeight
		);
	}

	/// called from the c/++ backend
	private void onInitCompleted(boolean success) {
		// Answers the init call with the native success flag and releases the callback. Marking
		// initialized before draining lets consumePendingImports and logFailedImports pass their
		// guards.
		initializationCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, success));
		initializationCallbackContext = null;
		initialized = true;

		//handle imports that arrived before initialization finished
		consumePendingImportsFromMainActivity();
	}
	
	/// called from the c/++ backend
	private void onInitProgress(String label, int current, int total) {
		// Sends a multipart OK result made of label, current and total. For example, ("Loading",
		// 3, 10) arrives as those three parts. keepCallback leaves the JS callback open for the
		// next update.
		if (onInitProgressCallbackContext != null) {
			List<PluginResult> results = new ArrayList<>();
			results.add(new PluginResult(PluginResult.Status.OK, label));
			results.add(new PluginResult(PluginResult.Status.OK, current));
			results.add(new PluginResult(PluginResult.Status.OK, total));
			PluginResult result = new PluginResult(PluginResult.Status.OK, results);
			result.setKeepCallback(true);
			onInitProgressCallbackContext.sendPluginResult(result);
		}
	}
	
	/**
	 * Called both when init completes and when the import callback is registered. Whichever
	 * happens second finds both conditions met and imports the queued files.
	 */
	private void consumePendingImportsFromMainActivity() {
		MainActivity main = (MainActivity)cordova.getActivity();
		consumePendingImports(main.pendingImports);
		logFailedImports(main.failedImports);
	}
	
	/**
	 * Imports run only once both init has completed and JS has registered the import callback.
	 * Whichever of those happens last drains the list. Null entries are skipped, and the list is
	 * taken and cleared at once, so a later or concurrent call does not import the same files again.
	 */
	public void consumePendingImports(List<String> urls) {
		if (!initialized)
			return;
		
		if (onGameSessionImportedByNativeSideCallbackContext == null) //defer to until after register
			return; 
		for (String pendingImport : takeAll(urls)) {
			if (pendingImport != null) {
				importGameSessionFromFilename(pendingImport);
				Log.v("SrtPlugin", "Consumed pending import: " + pendingImport);
			}
		}
	}
	
	/**
	 * Logged once the native side is initialized, each error once.
	 */
	public void logFailedImports(List<Pair<String, String>> failedImports) {
		// Unlike imports, failures need only the native side to be up, not a registered JS
		// callback. Each Pair is passed to the native logError as first = label and second =
		// description.
		if (!initialized)
			return;

		for (Pair<String, String> failedImport : takeAll(failedImports)) {
			logError(failedImport.first, failedImport.second);
		}
	}

	/**
	 * Copies and clears the list at once, so two threads draining it never take the same entries.
	 */
	private static <T> List<T> takeAll(List<T> list) {
		// Locks the list object itself, so the copy and clear are atomic only against writers that
		// also synchronize on that same list.
		synchronized (list) {
			List<T> taken = new ArrayList<>(list);
			list.clear();
			return taken;
		}
	}

	/**
	 * Runs as Cordova's lifecycle hook and from the release action. The initialized guard makes
	 * the native release happen at most once per successful init.
	 */
	public void destroy() {
		if (initialized) {
			// The thread pool is Cordova's, shared by all plugins, so it stays up; release frees
			// the native core, and init can start it again.
			Log.d("SrtPlugin", "releasing srt-core...");
			release();
			initialized = false;
			Log.d("SrtPlugin", "srt-core released.");
		}
	}

	/**
	 * Releases the native core, then answers success even if it was not initialized.
	 */
	public void release(final JSONArray args, final CallbackContext callbackContext) {
		destroy();
		callbackContext.success();
	}

	/**
	 * The native side returns JSON text. Text that cannot be parsed throws JSONException out of
	 * this method instead of answering the callback.
	 */
	public void getGameList(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedArray = getSupportedGames();
		callbackContext.success(new JSONArray(serializedArray));
	}

	public void getGameStats(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = getGameStats(args.getString(0));
		callbackContext.success(new JSONObject(serializedObject));
	}

	public void getGameSessionListByGame(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String gameId = args.getString(0);
		String serializedArray = getGameSessions(gameId);
		callbackContext.success(new JSONArray(serializedArray));
	}

	/**
	 * A null from the native side becomes an error with an empty message. Otherwise the parsed
	 * object is sent.
	 */
	public void getNativeGameBundle(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = getNativeGameBundle(args.getString(0));
		if (serializedObject != null) {
			callbackContext.success(new JSONObject(serializedObject));
		}
		else
			callbackContext.error("");
	}

	public void getGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = getGameSession(args.getString(0));
		callbackContext.success(new JSONObject(serializedObject));
	}

	public void getLapListByGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String asset_lapQuery = args.getString(0);
		String serializedArray = getGameSessionLaps(asset_lapQuery);
		callbackContext.success(new JSONArray(serializedArray));
	}

	public void getTelemetryParameters(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedArray = getTelemetryParameters(args.getString(0));
		callbackContext.success(new JSONArray(serializedArray));
	}

	/**
	 * Expects args as [sessionId, lapNumber, parameterIds]. The JSON id list is copied into an
	 * int[] for the native call, so [3, 7] becomes int[]{3, 7}.
	 */
	public void getTelemetryData(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String sessionId = args.getString(0);
		int lapNumber = args.getInt(1);
		JSONArray parameterIdsJSONArray = args.getJSONArray(2);
		int[] parameterIds = new int[parameterIdsJSONArray.length()];
		for (int i = 0; i < parameterIdsJSONArray.length(); ++i) {
			parameterIds[i] = parameterIdsJSONArray.getInt(i);
		}
		String serializedArray = getTelemetryData(sessionId, lapNumber, parameterIds);
		// The native JSON text is parsed into a JSONArray for Cordova.
		PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONArray(serializedArray));
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Expects args as [gameId, parameterId, lapIds]. The lap ids are converted to int[] in the
	 * same way as getTelemetryData.
	 */
	public void getStatsForParameter(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String gameId = args.getString(0);
		String parameterId = args.getString(1);
		JSONArray lapIdsJSONArray = args.getJSONArray(2);
		int[] lapIds = new int[lapIdsJSONArray.length()];
		for (int i = 0; i < lapIdsJSONArray.length(); ++i) {
			lapIds[i] = lapIdsJSONArray.getInt(i);
		}
		String serializedArray = getStatsForParameter(gameId, parameterId, lapIds);
		PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONArray(serializedArray));
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Modifiers are flattened into id/value pairs. [{id:"a",value:true},{id:"b",value:"x"}]
	 * becomes ["a","1","b","x"]. A null third argument sends an empty array.
	 */
	public void startGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String asset_game = args.getString(0);
		String mode = args.getString(1);
		String[] modifiers = new String[0];

		if (!args.isNull(2)) {
			JSONArray modifiersJSONArray = args.getJSONArray(2);
			modifiers = new String[modifiersJSONArray.length() * 2];
			for (int i = 0; i < modifiersJSONArray.length(); ++i) {
				JSONObject modifierJSON = modifiersJSONArray.getJSONObject(i);
				String modifierId = modifierJSON.getString("id");
				String modifierValue;
				try { //Support booleans, json doesn't have get type function.
					// org.json's getBoolean also accepts the strings "true" and "false", so those
					// become "1" or "0" too. Other values, such as numbers or other strings, fall
					// through to getString.
					modifierValue = modifierJSON.getBoolean("value") ? "1" : "0";
				}
				catch (JSONException e) {
					modifierValue = modifierJSON.getString("value");
				}
				modifiers[i * 2 + 0] = modifierId;
				modifiers[i * 2 + 1] = modifierValue;

			}
		}

		startGameSession(asset_game, mode, modifiers);
		callbackContext.success();
	}

	/**
	 * When the native tick returns null, JS gets an error with code 0 instead of a parsed object.
	 */
	public void tickCurrentGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = tickCurrentGameSession();
		if (serializedObject != null)
			callbackContext.success(new JSONObject(serializedObject));
		else
			callbackContext.error(0);
	}

	public void stopGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = stopGameSession();
		callbackContext.success(new JSONObject(serializedObject));
	}

	public void notifyTelemetryCaptureUserInteraction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		notifyTelemetryCaptureUserInteraction();
		callbackContext.success();
	}

	public void deleteSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String asset_sessionQuery = args.getString(0);
		deleteGameSession(asset_sessionQuery);
		callbackContext.success();
	}

	public void deleteLap(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String asset_sessionQuery = args.getString(0);
		int lapNumber = args.getInt(1);
		deleteSessionLap(asset_sessionQuery, lapNumber);
		callbackContext.success();
	}
	
	/**
	 * Expects args as [game, product], where product carries title, description, price,
	 * priceAmount and currency. This method sends no reply; the callback goes to the native side,
	 * which answers it.
	 */
	public void purchaseGame(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String game = args.getString(0);
		JSONObject product = args.getJSONObject(1);
		purchaseGame(game, product.getString("title"), product.getString("description"), product.getString("price"), (float)product.getDouble("priceAmount"), product.getString("currency"), callbackContext);
	}

	/**
	 * The native side answers the callback. Nothing is sent from here.
	 */
	public void isGamePurchased(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		isGamePurchased(args.getString(0), callbackContext);
	}
	
	public void getGameDetails(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		getGameDetails(args.getString(0), callbackContext);
	}
	
	/**
	 * The native side answers the callback, so the action completes whenever the native restore
	 * does.
	 */
	public void restoreAllGames(final JSONArray args, final CallbackContext callbackContext) {
		restoreAllGames(callbackContext);
	}

	public void hasTrackData(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = hasTrackData(args.getString(0), args.getString(1));
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
	}

	/**
	 * A missing track is an OK result carrying a null string, not an error, so JS must check the
	 * value.
	 */
	public void getTrackData(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String serializedObject = getTrackData(args.getString(0), args.getString(1));
		if (serializedObject != null)
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(serializedObject)));
		else
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, serializedObject));
	}

	/**
	 * A null read becomes an error with code 0. Otherwise the file text is sent as a string.
	 */
	public void readFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String text = readFile(args.getString(0));
		if (text != null)
			callbackContext.success(text);
		else
			callbackContext.error(0);
	}

	public void importGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		importGameSession(args.getString(0), callbackContext);
	}

	/**
	 * The native getGameSession runs before the callback check. The JSON it returns is parsed and
	 * sent with keepCallback, so the registration stays open for later imports. Any exception
	 * during parsing or sending is only printed.
	 */
	public void onSuccessImportGameSessionFromOutside(String serializedGameSession) {
		String serializedObject = getGameSession(serializedGameSession);
		if (onGameSessionImportedByNativeSideCallbackContext != null) {
			// prepare to throw the data into callback.
			try {
				PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(serializedObject));
				result.setKeepCallback(true);
				Log.w("SrtPlugin", "onSuccessImportGameSessionFromOutside");
				onGameSessionImportedByNativeSideCallbackContext.sendPluginResult(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			Log.e("SrtPlugin", "onGameSessionImportedByNativeSideCallbackContext is null");
	}

	/**
	 * Sends an ERROR result carrying the message, but keeps the callback open so later imports can
	 * still report.
	 */
	public void onFailureImportGameSessionFromOutside(String message) {
		if (onGameSessionImportedByNativeSideCallbackContext != null) {
			// prepare to throw the data into callback.
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
			result.setKeepCallback(true);
			Log.w("SrtPlugin", "onFailureImportGameSessionFromOutside");
			onGameSessionImportedByNativeSideCallbackContext.sendPluginResult(result);
		}
		else
			Log.e("SrtPlugin", "onGameSessionImportedByNativeSideCallbackContext is null");
	}

	public void shareGameSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		shareGameSession(args.getString(0), args.getString(1), callbackContext);
	}

	public void exportGameSessionAsCSV(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		exportGameSessionAsCSV(args.getString(0), callbackContext);
	}
	
	/**
	 * Registering drains any imports that queued up before JS was ready, provided init has already
	 * completed.
	 */
	public void registerCallbackForOnGameSessionImportedByNativeSide(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		onGameSessionImportedByNativeSideCallbackContext = callbackContext;
		consumePendingImportsFromMainActivity();
	}

	public void registerCallbackForOnInitProgress(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		onInitProgressCallbackContext = callbackContext;
	}

	public void writeFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		writeFile(args.getString(0), args.getString(1));
		callbackContext.success();
	}
	
	/**
	 * Expects args as [screenName, idParams]. A null second argument is sent to the native side as
	 * an empty string.
	 */
	public void logScreenView(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		logScreenView(args.getString(0), args.isNull(1) ? "" : args.getString(1));
		callbackContext.success();
	}

	public void logError(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		logError(args.getString(0), args.getString(1));
		callbackContext.success();
	}

	public void shouldRequestRating(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = shouldRequestRating();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
	}

	public void markRatingRequest(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		markRatingRequest();
		callbackContext.success();
	}

	public void getHostPreferredAddressesForCapturing(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		getHostPreferredAddressesForCapturing(callbackContext);
	}

	public static String getWifiIpAddress() {
		// get wifi manager
		WifiManager wifiManager = (WifiManager)sAppContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// get wifi adress and format it
		int ipAddress = wifiInfo.getIpAddress();
		ipAddress = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress;
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
		String ipAddressFormated = null;
		try {
			ipAddressFormated = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
			Log.e("SrtPlugin", "Unable to get host address.");
		}
		return ipAddressFormated;
	}

	public void getPreferredLanguage(final JSONArray args, final CallbackContext callbackContext) {
		callbackContext.success(getPreferredLanguage_native());
	}

	public void getRatingSubmissionURL(final JSONArray args, final CallbackContext callbackContext) {
		callbackContext.success(getRatingSubmissionURL_native());
	}

	public void getAppVersion(final JSONArray args, final CallbackContext callbackContext) {
		callbackContext.success(getAppVersion());
	}

	/**
	 * Called from the native side with a request id. The work runs in an AsyncTask, and the
	 * outcome goes back through onHTTPRequestComplete or onHTTPRequestError with the same id.
	 * AsyncTask.execute runs tasks one after another on its serial executor.
	 */
	public static void sendHTTPRequest(final int httpRequestId, final String httpRequestMethod, final String httpRequestUrlString, final String httpRequestBodyString, final String[] headers) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(httpRequestUrlString);
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod(httpRequestMethod);
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(3000);
					//headers come as a flat list of name/value pairs
					for (int i = 0; i < headers.length; i += 2) {
						urlConnection.setRequestProperty(headers[i], headers[i + 1]);
					}
					// A body is written only when it is non-empty. Content-length is the byte
					// count in the platform default charset, which is the same encoding that write
					// uses.
					if (httpRequestBodyString != null && !httpRequestBodyString.isEmpty()) {
						urlConnection.setRequestProperty("Content-length", "" + httpRequestBodyString.getBytes().length);
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						urlConnection.setUseCaches(false);
						OutputStream wr = urlConnection.getOutputStream();
						wr.write(httpRequestBodyString.getBytes());
						wr.close();
					}
					int responseCode = urlConnection.getResponseCode();
					// A non-null error stream means the server sent an error body, for example
					// with a 404. That body is read and passed on with the status code, so an HTTP
					// error still takes the complete path, not the error path.
					boolean isError = urlConnection.getErrorStream() != null;
					InputStream in = new BufferedInputStream(isError ? urlConnection.getErrorStream() : urlConnection.getInputStream());
					ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					while (true) {
						int count = in.read(buffer);
						if (count == -1)
							break;
						responseBytes.write(buffer, 0, count);
					}
					// Decoded once, so characters split between two reads stay whole.
					onHTTPRequestComplete(httpRequestId, responseCode, responseBytes.toString());
				}
				catch(Exception ex) {
					// This covers failures to connect or read, time-outs (3 s to connect, 5 s to
					// read) and malformed URLs. The native side gets the exception's localized
					// message.
					ex.printStackTrace();
					onHTTPRequestError(httpRequestId, ex.getLocalizedMessage());
				}
				finally {
					// Disconnects in every case, including after an exception.
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Read directly without switching to the UI thread. A value of -1 means the window follows the
	 * system brightness.
	 */
	public static float getWindowBrightness() {
		MainActivity mainActivity = (MainActivity)sAppContext;
		return mainActivity.getWindow().getAttributes().screenBrightness;
	}
	/**
	 * Window attributes are changed on the UI thread, so this returns before the new brightness
	 * takes effect.
	 */
	public static void setWindowBrightness(final float brightness) {
		final MainActivity mainActivity = (MainActivity)sAppContext;
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams layoutParams = mainActivity.getWindow().getAttributes();
				layoutParams.screenBrightness = brightness;
				mainActivity.getWindow().setAttributes(layoutParams);
			}
		});
	}

	/**
	 * Enable and disable calls should come in pairs. The two Wi-Fi locks are reference counted,
	 * while the wake lock is held at most once.
	 */
	public static void keepCpuAndWifiAlive(boolean enable) {
		keepCpuAlive(enable);
		keepWiFiAlive(enable);
		enableSupportForWiFiMulticast(enable);
	}

	/**
	 * The keep-screen-on flag is changed on the UI thread. The wake lock is created and acquired
	 * only when none is held, so repeated enables do not stack, and one disable releases it and
	 * sets it back to null.
	 */
	private static void keepCpuAlive(boolean enable) {
		if (enable) {
			PowerManager powerManager = (PowerManager)sAppContext.getSystemService(Context.POWER_SERVICE);
			final MainActivity mainActivity = (MainActivity)sAppContext;
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			//acquire cpu wake lock and keep it until we don't need it anymore
			if (sWakeLock == null && powerManager != null) {
				sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SrtPlugin:wakelock");
				sWakeLock.acquire();
			}
		}
		else {
			final MainActivity mainActivity = (MainActivity)sAppContext;
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			if (sWakeLock != null)
				sWakeLock.release();
			sWakeLock = null;
		}
	}

	/**
	 * Each enable adds one count to the lock, and each disable removes only one. Two enables
	 * therefore need two disables before Wi-Fi is allowed to sleep. The isHeld check avoids
	 * releasing a lock that is not held.
	 */
	private static void keepWiFiAlive(boolean enable) {
		if (sWifiLock == null) {
			WifiManager wifiManager = (WifiManager)sAppContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				sWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SrtPlugin:wifilock");
				sWifiLock.setReferenceCounted(true);
			}
		}
		if (sWifiLock != null) {
			if (enable) {
				sWifiLock.acquire();
			}
			else {
				if (sWifiLock.isHeld())
					sWifiLock.release();
			}
		}
	}

	/**
	 * Holds the multicast lock with the same counting as keepWiFiAlive, which lets the device
	 * receive multicast packets while it is held.
	 */
	private static void enableSupportForWiFiMulticast(boolean enable) {
		if (sWifiMulticastLock == null) {
			WifiManager wifiManager = (WifiManager)sAppContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				sWifiMulticastLock = wifiManager.createMulticastLock("SrtPlugin");
				sWifiMulticastLock.setReferenceCounted(true);
			}
		}
		if (sWifiMulticastLock != null) {
			if (enable) {
				sWifiMulticastLock.acquire();
			}
			else {
				if (sWifiMulticastLock.isHeld())
					sWifiMulticastLock.release();
			}
		}
	}

	/**
	 * Looks up the string resource by name at run time. If the package has no such resource,
	 * getIdentifier returns 0 and the method returns an empty string.
	 */
	public static String getAppRevisionNumber() {
		Resources res = sAppContext.getResources();
		int stringId = res.getIdentifier("VCS_CODE", "string", sAppContext.getPackageName());
		if (stringId != 0)
			return res.getString(stringId);
		else
			return "";
	}

	/**
	 * Uses the same lookup as getAppRevisionNumber, with a different resource name. It also
	 * returns an empty string when the resource is missing.
	 */
	public static String getAppRevisionCode() {
		Resources res = sAppContext.getResources();
		int stringId = res.getIdentifier("VCS_HASH", "string", sAppContext.getPackageName());
		if (stringId != 0)
			return res.getString(stringId);
		else
			return "";
	}

	public static String getAppSemanticVersion() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Builds a Play Store market link for this app's own package name.
	 */
	public static String getRatingSubmissionURL() {
		return "market://details?id=" + sAppContext.getPackageName();
	}

	public static String getPreferredLanguage() {
		return Locale.getDefault().getLanguage();
	}
	/**
	 * Joins the fields with single spaces: manufacturer, model, Android release, then the code
	 * name found by getVersionCodeName.
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + getVersionCodeName();
	}
	// The name of the Build.VERSION_CODES field whose value is SDK_INT.
	private static String getVersionCodeName() {
		// Scans the public fields of Build.VERSION_CODES and returns the name of the first field
		// whose int value equals SDK_INT. A field that is not an int throws and is skipped. If
		// nothing matches, the result is an empty string.
		for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (field.getInt(null) == Build.VERSION.SDK_INT)
					return field.getName();
			} catch (Exception e) {
				// not an int constant
			}
		}
		return "";
	}
	/**
	 * Synchronized so that two first calls cannot each create and store a different id. apply
	 * writes to disk in the background, but the in-memory preferences are updated at once, so the
	 * next call reads the same UUID.
	 */
	public synchronized static String getDeviceUUID() {
		SharedPreferences sharedPref = sAppContext.getSharedPreferences("com.galsanex.srt.uuid", Context.MODE_PRIVATE);
		String key = "deviceUUID";
		String uuid = sharedPref.getString(key, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, uuid);
			editor.apply();
		}
		return uuid;
	}
	/**
	 * Creates a new random id on every call, unlike getDeviceUUID, which keeps one per install.
	 */
	public static String randomUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * The result comes back through the listener set in pluginInitialize, which forwards it to the
	 * native onImportFileCompleted.
	 */
	public static void importFile() {
		((MainActivity)sAppContext).startFileImport();
	}
	
	/**
	 * Completion is reported through the same listener, which calls the native
	 * onExportFileCompleted with the success flag.
	 */
	public static void exportFile(String filename) {
		((MainActivity)sAppContext).startFileExport(filename);
	}


	/**
	 * Returns without waiting for the result. The native side reports progress through
	 * onInitProgress and completion through onInitCompleted.
	 */
	private native void init(AssetManager applicationAssets, String internalDirPath, String externalDirPath, float screenWidth, float screenHeight);

	private native void release();

	private native String getSupportedGames();
	private native String getGameStats(String asset_gameId);

	private native String getGameSessions(String gameId);
	private native String getNativeGameBundle(String asset_game);
	private native String getGameSession(String asset_gameSession);
	
	private native String getGameSessionLaps(String asset_lapQuery);
	
	private native String getTelemetryParameters(String asset_gameLap);
	private native String getTelemetryData(String asset_gameLap, int lapNumber, int[] parameterIds);
	private native String getStatsForParameter(String asset_gameSession, String parameterId, int[] lapIds);
	
	private native void startGameSession(String asset_game, String mode, String[] modifiers);
	private native String tickCurrentGameSession();
	private native String stopGameSession();
	private native void notifyTelemetryCaptureUserInteraction();
	
	private native void deleteGameSession(String asset_gameSession);
	private native void deleteSessionLap(String asset_gameSession, int lapNumber);
	
	/**
	 * The callback is passed as Object so the native side can answer it later, after the purchase
	 * flow ends. The same applies to every native method below that takes callbackContext.
	 */
	private native void purchaseGame(String game, String title, String description, String price, float priceAmount, String currency, Object callbackContext);
	private native void isGamePurchased(String game, Object callbackContext);
	private native void getGameDetails(String game, Object callbackContext);
	private native void restoreAllGames(Object callbackContext);
	
	private native boolean hasTrackData(String asset_game, String sessionId);
	private native String getTrackData(String asset_game, String sessionId);

	private native String readFile(String filename);
	private native void importGameSession(String filePath, Object callbackContext);
	/**
	 * Used only by consumePendingImports. Unlike importGameSession, it takes no callback, and its
	 * results reach JS through the registered import callback.
	 */
	private native void importGameSessionFromFilename(String filename);
	private native void onExportFileCompleted(boolean success);
	private native void onImportFileCompleted(String filename);
	private native void shareGameSession(String filePath, String appId, Object callbackContext);
	private native void exportGameSessionAsCSV(String sessionId, Object callbackContext);
	private native void writeFile(String filename, String data);
	private native void logScreenView(String screenName, String idParams);
	/**
	 * Public and used by logFailedImports as well as by the logError action.
	 */
	public native void logError(String errorLabel, String errorDescription);

	private native boolean shouldRequestRating();
	private native void markRatingRequest();

	private native void getHostPreferredAddressesForCapturing(Object callbackContext);

	/**
	 * Receive the results of sendHTTPRequest on the AsyncTask's worker thread, matched to the
	 * original call by requestId.
	 */
	private static native void onHTTPRequestComplete(int requestId, int statusCode, String body);
	private static native void onHTTPRequestError(int requestId, String message);

	/**
	 * The native counterpart that the getPreferredLanguage action returns. It is separate from the
	 * static Java getPreferredLanguage above.
	 */
	private native String getPreferredLanguage_native();
	/**
	 * The native counterpart that the getRatingSubmissionURL action returns. It is separate from
	 * the static Java method with the same base name.
	 */
	private native String getRatingSubmissionURL_native();

	private native String getAppVersion();
}
