/*
 * Connects the app to the ad server through a singleton. connect prepares the request builder,
 * then a background task checks the device, fetches the index and parses the delivery settings.
 * Each result is delivered on the main handler: success through onConnectSucceeded into
 * JalveVik.onConnectResponse, and failure through notifyConnectFailed to the listener. The
 * connecting flag and the pending Future together stop a second connect from starting while one is
 * running.
 */
package jp.jalvevik.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.jalvevik.sdk.net.http.Connection;
import jp.jalvevik.sdk.net.http.StringContentLoader;
import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.internal.util.ThreadPool;

public class JalveVikConnect {
	private static JalveVikConnect instance;

	private boolean connecting = false;
	private boolean connected = false;
	private Context context;
	private JalveVikListener listener = null;
	/**
	 * Handle to the last connect task; isConnecting checks it so that a run still in progress
	 * counts as connecting.
	 */
	private static Future<?> connectTask = null;

	private JalveVikConnect(Context context) {
		this.context = context;
	}
	
	/**
	 * The context from the first call is kept, and contexts passed in later calls are ignored.
	 */
	public synchronized static JalveVikConnect getInstance(Context context){
		if(instance == null){
			instance = new JalveVikConnect(context);
		}
		
		return instance;
	}

	private void onConnectSucceeded(final String deliveryRatio, final String deliveryZone) {
		connected = true;
		connecting = false;
		JalveVik.setLastErrorMessage(null);
		JalveVik.onConnectResponse(deliveryRatio, deliveryZone);
	}

	/**
	 * Runs on the main thread. An empty message leaves the last error message as it is, such as
	 * one stored from the server's error list, and the flags are reset only when a listener is
	 * present.
	 */
	private void notifyConnectFailed(final FailConnectReason errorCode, final String errorMessage) {
		ThreadPool.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if(!errorMessage.equals("")) {
					JalveVik.setLastErrorMessage(errorMessage);
				}
				if(listener != null) {
					connected = false;
					connecting = false;
					listener.onConnectFailed(errorCode);
				}
			}
		});
	}

	public boolean isConnect() {
		return connected;
	}

	public boolean isConnecting() {
		boolean isConnecting = connecting;
		// The flag can be cleared on the main thread before the background task has returned, so
		// an unfinished task also counts as connecting.
		if(!isConnecting && connectTask != null && !connectTask.isDone()) {
			isConnecting = true;
		}
		if(isConnecting) {
			ErrorLogger
			.debug("The process Noah.connect() is already running on the background thread.");
		}
		return isConnecting;
	}

	public void connect(Activity activity, final String appId, final String secretKey, List<String> zoneId, final JalveVikListener listener, final int appMode) {
		// Returns at once while a previous connect is still active, without replacing the
		// listener.
		if(isConnecting()) {
			return;
		}

		final ApiRequestBuilder apiBuilder = ApiRequestBuilder.init(context, appId, secretKey, appMode);
		apiBuilder.setConsumerKey(appId);
		apiBuilder.setConsumerSecret(secretKey);
		apiBuilder.setAdMode(appMode);
		// In test mode, third-party SDK versions are loaded here and saved to the server after the
		// index request.
		if(JalveVik.isTestMode()) {
			ApiRequestBuilder.loadThirdSdkVersions();
		}
		connecting = true;
		this.listener = listener;
		connectTask = ThreadPool.getExecutor().submit(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				ErrorLogger
						.info("Noah.connect was called with appId:" + appId);
				String errorMessage = "";

				try {
					ApiRequestBuilder apiBuilder = ApiRequestBuilder
							.getInstance(context);
					Connection connection = null;
					String responseBody = null;
					
					try {
						// Step one is the device check; any status other than HTTP 200 fails with
						// NETWORK and stops before the index request.
						connection = apiBuilder.requestCheckDevice();
						int statusCode = connection.getStatusCode();
						if (statusCode != 200) {
							errorMessage = "Noah Connection failed with status code:" + statusCode;
							ErrorLogger
									.error(errorMessage);
							notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
							return;
						}
						responseBody = connection
								.loadContent(new StringContentLoader());
						ErrorLogger.debug("HTTP BODY:" + responseBody);
					} finally {
						if(connection != null) {
							connection.close();
						}
					}

					JSONObject jPayload = new JSONObject(responseBody);
					// support_flag is compared as the string "true"; any other value fails with
					// UNSUPPORTED.
					if (!jPayload.getString("support_flag").equals("true")) {
						errorMessage = "This device is not supported by Noah SDK";
						ErrorLogger.warn(errorMessage);
						notifyConnectFailed(FailConnectReason.UNSUPPORTED, errorMessage);
						return;
					} else {
						connection = null;
						try {
							connection = apiBuilder.requestIndex();
							int statusCode = connection.getStatusCode();
							if (statusCode != 200) {
								errorMessage = "Noah Connection failed with status code:" + statusCode;
								ErrorLogger
										.error(errorMessage);
								notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
								return;
							}
							responseBody = connection
									.loadContent(new StringContentLoader());
							ErrorLogger.debug("HTTP BODY:" + responseBody);
						} finally {
							if(connection != null) {
								connection.close();
							}
						}
						jPayload = new JSONObject(responseBody);
						// A positive status carries an errors list. Each message is logged and
						// stored as the last error; code 2001 stops with NETWORK, while other
						// codes let the connect go on. Example: errors with codes 1001 then 2001
						// store both messages in turn and fail at the second, keeping its message.
						if(jPayload.getInt("status") > 0) {
							JSONArray errors = jPayload.getJSONArray("errors");
							for(int i = 0; i < errors.length(); i++) {
								JSONObject error = errors.getJSONObject(i);
								String errorMsg = "Noah Connect failed: " + error.getString("message");
								ErrorLogger.error(errorMsg);
								JalveVik.setLastErrorMessage(errorMsg);
								if(error.getInt("code") == 2001) {
									notifyConnectFailed(FailConnectReason.NETWORK, "");
									return;
								}
							}
						} 

						if(JalveVik.isTestMode()) {
							apiBuilder.requestSaveThirdSdkVersion();
						}
						
						// A false delivery_flag fails with NOT_DELIVERY; otherwise delivery_ratio
						// (an array) and delivery_zone (an object) are passed on as JSON text.
						if(!jPayload.getBoolean("delivery_flag")) {
							notifyConnectFailed(FailConnectReason.NOT_DELIVERY, "");
							return;
						}
						final String deliveryRatio = jPayload.getJSONArray("delivery_ratio").toString();
						final String deliveryZone = jPayload.getJSONObject("delivery_zone").toString();
						ThreadPool.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								onConnectSucceeded(deliveryRatio, deliveryZone);
							}
						});
					}
				} catch (IOException e) {
					errorMessage = "Noah.connect() failed." + e.getMessage();
					ErrorLogger.error(e.getMessage(), e);
					notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
				} catch (PackageManager.NameNotFoundException e) {
					errorMessage = "Noah.connect() failed." + e.getMessage();
					ErrorLogger.error(e.getMessage(), e);
					notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
				} catch (NoSuchAlgorithmException e) {
					errorMessage = "Noah.connect() failed." + e.getMessage();
					ErrorLogger.error(e.getMessage(), e);
					notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
				} catch (JSONException e) {
					errorMessage = "Noah.connect() failed." + e.getMessage();
					ErrorLogger.error(e.getMessage(), e);
					notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
				} catch (InvalidKeyException e) {
					errorMessage = "Noah.connect() failed." + e.getMessage();
					ErrorLogger.error(e.getMessage(), e);
					notifyConnectFailed(FailConnectReason.NETWORK, errorMessage);
				}
			}
		});
	}
}
