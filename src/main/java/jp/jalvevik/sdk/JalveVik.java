/*
 * Acts as the static entry point that connects to the server, picks one ad network from the
 * server's reply, and routes readiness checks and show calls to that network's helper. connect
 * stores the activity, context, listener, app id, zone list and secret in static fields, then
 * starts the connector. onConnectResponse parses the two delivery strings into the data manager,
 * then either loads ads or goes through loadMediaType to pick a network. Each public query and
 * show call first needs a stored context and a live connection, then switches on the network
 * chosen during that flow. Test settings must be set before ads load to take effect.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.internal.util.ThreadPool;

/**
 * Provides the library interface.
 */
public class JalveVik {

	/**
	 * An identifier corresponding to Android
	 */
	public static final int TYPE_ANDROID = 0;

	/**
	 * An identifier corresponding to Unity
	 */
	public static final int TYPE_UNITY = 1;

	/**
	 * This SDK version.
	 */
	public static final String VERSION = "1.2.0";

	/**
	 * The class is used only through its static members.
	 */
	private JalveVik() {
	}

	/**
	 * Stays null until setLastErrorMessage is called; getLastErrorMessage returns it as stored.
	 */
	private static String lastErrorMessage = null;
	/**
	 * testMode and testDeviceId are read only inside loadAds, so changing them after ads have
	 * loaded does not reach the network helpers.
	 */
	private static boolean testMode = false;
	private static String testDeviceId = null;

	private static Context appContext= null;
	private static Activity currentActivity = null;
	private static JalveVikListener listener = null;
	/**
	 * Null until onConnectResponse or loadMediaType sets it; isReady and both show methods switch
	 * on it.
	 */
	private static JalveVikDataManager.AdNetType mediaType = null;
	private static String appId = null;
	private static List<String> zoneIdList = null;
	private static String secretKey = null;

	/**
	 * The log filter reads this at each log call, so debug output follows its current value.
	 */
	private static boolean debugFlag = false;

	/**
	 * Checks whether the connection to the server is established.
	 * @return Connection Availability
	 */
	public static boolean isConnect() {
		// With no stored context, this returns false without touching the connector.
		boolean result = true;

		if (appContext == null) {
			ErrorLogger.debug("call first connect.");
			result = false;
		} else {
			JalveVikConnect connector = JalveVikConnect.getInstance(appContext);
			result = connector.isConnect();
		}

		return result;
	}

	/**
	 * Runs at the start of every connect call, including calls that return early because a
	 * connection exists. The anonymous filter turns verbose logging off and reads debugFlag each
	 * time it is asked.
	 */
	private static void initLog(){

		ErrorLogger.setLogFilter(new ErrorLogger.LogFilter() {

			@Override
			public boolean isVerboseEnabled() {
				return false;
			}

			@Override
			public boolean isDebugEnabled() {
				return debugFlag;
			}
		});
		ErrorLogger.setTag("VideoAdsSdk");

		// Two threads serve the background report tasks that the network helpers submit.
		ThreadPool.setPoolSize(2);
	}

	/**
	 * Establishes communication with the server while synchronizing with each ad network.
	 * @param activity  Require for initialize ad network.
	 * @param zoneIds 実際に使用する広告枠のIDリスト
	 * @param appType アプリの種別を表す定数
	 */
	public static void connect(final Activity activity, String videoAdsAppId, String videoAdsSecretKey, List<String> zoneIds, JalveVikListener listener, int appType){

		// Logging and the pool are set up before the state check, so a repeated connect call
		// applies them again.
		initLog();
		// State is checked before anything is stored, so a second connect while connected or
		// connecting keeps the earlier activity, listener and zone list.
		JalveVikConnect connector = JalveVikConnect.getInstance(activity.getApplicationContext());
		if (connector.isConnect()) {
			ErrorLogger.debug("Already connected.");

		} else if (connector.isConnecting()) {
			// Can not connect because connection attempts are in progress.

		} else {
			// onConnectResponse, loadAds and the show methods read these fields later; the new
			// listener replaces any earlier one.
			currentActivity = activity;
			secretKey = videoAdsSecretKey;
			JalveVik.listener = listener;
			appContext = activity.getApplicationContext();
			appId = videoAdsAppId;
			zoneIdList = zoneIds;

			connector = JalveVikConnect.getInstance(appContext);
			connector.connect(activity, videoAdsAppId, videoAdsSecretKey, zoneIds, listener, appType);

		}
	}

	/**
	 * This SDK version.
	 * @return version
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Advances the data manager's media count, then reads the chosen network again. UNKNOWN
	 * repeats this step, NONE reports every zone from connect as unavailable, and any other value
	 * loads ads. The ad network helper calls this after its timeout, which runs the selection
	 * again.
	 */
	static void loadMediaType() {
		JalveVikDataManager.getInstance().addMediaCount();
		mediaType = JalveVikDataManager.getInstance().getMediaType();
		if(mediaType == JalveVikDataManager.AdNetType.UNKNOWN){
			loadMediaType();
		}else if(mediaType == JalveVikDataManager.AdNetType.NONE){
			// Goes through the zone ids passed to connect, in list order, rather than through the
			// data list.
			for(int i=0;i<zoneIdList.size();i++){
				listener.onVideoAdsAvailabilityChange(zoneIdList.get(i), false);
			}
		}else{
			loadAds();
		}
	}

	/**
	 * Receives the two server strings: the first is parsed as a JSON array and the second as a
	 * JSON object. A parse error in either goes to the catch block.
	 */
	static void onConnectResponse(String deliveryRatio,String deliveryZone){
		try{
			JSONArray mediaKeys = new JSONArray(deliveryRatio);
			JSONObject zoneInfo = new JSONObject(deliveryZone);
			// Builds the per-zone data from the appId and zone list that connect stored, so
			// connect must have run first.
			JalveVikDataManager.getInstance().createDataList(appId,zoneIdList, mediaKeys, zoneInfo);
			mediaType = JalveVikDataManager.getInstance().getMediaType();
		}catch(JSONException e){
			// Only a set listener is told; with or without one, no network is loaded.
			if (listener != null) {
				ErrorLogger.info(e.getMessage());
				listener.onConnectFailed(FailConnectReason.NETWORK);
			}
			return;
		}
		// UNKNOWN goes through loadMediaType, which advances the count first. Any other value,
		// NONE included, goes straight to loadAds, where NONE hits the default case and loads
		// nothing.
		if(mediaType == JalveVikDataManager.AdNetType.UNKNOWN){
			loadMediaType();
		}else{
			loadAds();
		}
	}

	static void setLastErrorMessage(String lastErrorMessage) {
		JalveVik.lastErrorMessage = lastErrorMessage;
	}

	/**
	 * Gets an last error message.
	 */
	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * ad test method for ad network.
	 * @param testMode the flag sets test mode.
	 */
	public static void setTestDevice(boolean testMode,String testDeviceId) {
		JalveVik.testMode = testMode;
		JalveVik.testDeviceId = testDeviceId;
	}

	/**
	 * Determines the test mode.
	 * @return test mode flag
	 */
	static boolean isTestMode(){
		return testMode;
	}

	/**
	 * For each entry of the data list, in order, this collects the id that the chosen network uses
	 * into an array of the same size. It then hands that array, the stored activity and the
	 * listener to the network's helper. Example: three data entries give a three-element array,
	 * with element i taken from entry i.
	 */
	private static void loadAds(){
		JalveVikConnect connector = JalveVikConnect.getInstance(appContext);
		if(!connector.isConnect()){
			ErrorLogger.debug("call first connect.");
			return;
		}
		// A null list means the data was never built from a server response.
		List<JalveVikData> lstData = JalveVikDataManager.getInstance().getJalveVikDataList();
		if(lstData == null){
			ErrorLogger.debug("call first connect.");
			return;
		}
		switch(mediaType){
			case NEND:{
				String[] nendIds = new String[lstData.size()];
				for(int i=0;i<lstData.size();i++){
					nendIds[i] = lstData.get(i).nendId;
				}
				JalveVikNend.loadAds(currentActivity,listener,nendIds);
			}
			break;
			case MAIO:{
				// For MAIO and GPA, the test settings are applied before init; ADCOLONY applies
				// its setting after initialize, and APPLOVIN receives the flag as an argument.
				if(testMode){
					JalveVikMaio.setAdTestMode(testMode);
				}
				String[] maioIds = new String[lstData.size()];
				for(int i=0;i<lstData.size();i++){
					maioIds[i] = lstData.get(i).maioId;
				}
				JalveVikMaio.init(currentActivity, JalveVikDataManager.getInstance().getVideoAdsMaioId(), listener, maioIds);
			}
			break;
			case GPA:{
				if(testMode){
					JalveVikGlossom.addTestDevice(testDeviceId);
				}
				String[] gpaIds = new String[lstData.size()];
				for(int i=0;i<lstData.size();i++){
					gpaIds[i] = lstData.get(i).gpaId;
				}
				// The count passed here is the size of the zone list from connect, while the id
				// array follows the data list.
				JalveVikGlossom.init(currentActivity, JalveVikDataManager.getInstance().getVideoAdsGpaId(), gpaIds, listener,zoneIdList.size());
			}
			break;
			case ADCOLONY:{
				String[] adcolonyIds = new String[lstData.size()];
				for(int i=0;i<lstData.size();i++){
					adcolonyIds[i] = lstData.get(i).adColonyId;
				}
				JalveVikAdColony.initialize(currentActivity, JalveVikDataManager.getInstance().getVideoAdsAdColonyId(), adcolonyIds, listener, zoneIdList.size());
				// Test mode is switched on only after initialize has configured the network and
				// requested its zones.
				if(testMode){
					JalveVikAdColony.setTestMode(testMode);
				}
			}
			break;
			case APPLOVIN:{
				String[] applovinIds = new String[lstData.size()];
				for(int i=0;i<lstData.size();i++){
					applovinIds[i] = lstData.get(i).appLovinId;
				}
				JalveVikAppLovin.start(currentActivity, JalveVikDataManager.getInstance().getVideoAdsAppLovinId(), applovinIds, listener, zoneIdList.size(), testMode);
			}
			break;
			default:{
			}
		}
	}


	/**
	 * Check if ads are ready.
	 */
	public static boolean isReady(String zoneId) {
		// Stays false when no context or connection exists, and for the default case (NONE,
		// UNKNOWN); otherwise each network answers with its own readiness check.
		boolean result = false;
		if (appContext == null) {
			ErrorLogger.debug("call first connect.");
			return result;
		}
		JalveVikConnect connector = JalveVikConnect.getInstance(appContext);
		if (! connector.isConnect()) {
			ErrorLogger.debug("call first connect.");
			return result;
		}

		switch (mediaType) {
			case NEND:
				result = JalveVikNend.isReady(zoneId);
				break;
			case GPA:
				result = JalveVikGlossom.isAdAvailable(zoneId);
				break;
			case MAIO:
				result = JalveVikMaio.isAdAvailable(zoneId);
				break;
			case ADCOLONY:
				result = JalveVikAdColony.isReady(zoneId);
				break;
			case APPLOVIN:
				result = JalveVikAppLovin.isAdReady(zoneId);
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Show a movie.
	 */
	public static void showReward(String zoneId) {
		if (appContext == null) {
			ErrorLogger.debug("call first connect.");
			return;
		}
		JalveVikConnect connector = JalveVikConnect.getInstance(appContext);
		if (! connector.isConnect()) {
			ErrorLogger.debug("call first connect.");
			return;
		}
		// Looks up the app's own zone id; only an entry typed REWARD gets past the check.
		JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		if(data == null || data.getType() != JalveVikDataManager.AdType.REWARD){
			ErrorLogger.error("Invalid zoneId");
			return;
		}
		switch (mediaType) {
			case NEND:
				JalveVikNend.showAd(zoneId);
				break;
			case MAIO:
				JalveVikMaio.showAd(zoneId);
				break;
			case GPA:
				// Only the GPA path passes the activity and listener along with the zone id.
				JalveVikGlossom.showRewardVideo(currentActivity, zoneId, listener);
				break;
			case ADCOLONY:
				JalveVikAdColony.showReward(zoneId);
				break;
			case APPLOVIN:
				JalveVikAppLovin.showAd(zoneId);
				break;
			default:
				break;
		}
	}

	/**
	 * Show a movie.
	 */
	public static void showInterstitial(String zoneId) {
		// Same checks as showReward, but the zone must be typed INTERSTITIAL. NEND and MAIO use
		// the same showAd call for both kinds.
		if (appContext == null) {
			ErrorLogger.debug("call first connect.");
			return;
		}
		JalveVikConnect connector = JalveVikConnect.getInstance(appContext);
		if (! connector.isConnect()) {
			ErrorLogger.debug("call first connect.");
			return;
		}
		JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		if(data == null || data.getType() != JalveVikDataManager.AdType.INTERSTITIAL){
			ErrorLogger.error("Invalid zoneId");
			return;
		}
		switch (mediaType) {
			case NEND:
				JalveVikNend.showAd(zoneId);
				break;
			case MAIO:
				JalveVikMaio.showAd(zoneId);
				break;
			case GPA:
				// GPA uses showVideo here, not showRewardVideo.
				JalveVikGlossom.showVideo(currentActivity, zoneId, listener);
				break;
			case ADCOLONY:
				JalveVikAdColony.showInterstitial(zoneId);
				break;
			case APPLOVIN:
				JalveVikAppLovin.showInterstitial(zoneId);
				break;
			default:
				break;
		}
	}

}
