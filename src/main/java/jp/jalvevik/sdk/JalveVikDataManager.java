/*
 * Keeps one shared copy of the ad configuration parsed from server JSON: the app id, one media id
 * per known ad network, the ordered list of network keys, and one JalveVikData per configured
 * zone. createDataList fills all of it and must run before getDataFromZoneId, which scans dataList
 * directly. getMediaType reads the network key at the mediaCount cursor, and addMediaCount moves
 * that cursor on to the next network in server order.
 */
package jp.jalvevik.sdk;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalveVikDataManager {

	private static JalveVikDataManager instance = null;

	private String appId = null;
	/**
	 * Each media id stays null until a matching video_adnet_key entry is parsed, and keeps its old
	 * value if a later createDataList call has no such entry.
	 */
	private String maioId = null;
	private String gpaId = null;
	private String nendId = null;
	private String adColonyId = null;
	private String appLovinId = null;
	/**
	 * Index into mediaKeys of the network currently in use; starts at 0 and only grows through
	 * addMediaCount.
	 */
	private int mediaCount = 0;
	/**
	 * Maps each position in the server's media key array to that entry's video_adnet_key, so key
	 * order is server order.
	 */
	private SparseArray<String> mediaKeys = null;
	private List<JalveVikData> dataList = null;

	private JalveVikDataManager() {
	}

	public void addMediaCount() {
		this.mediaCount++;
	}

	public AdNetType getMediaType() {
		// With three keys stored at 0 to 2, a mediaCount of 3 still passes this check; get(3) then
		// returns null, no enum key matches and UNKNOWN is returned, while 4 or more returns NONE.
		if (this.mediaKeys == null || this.mediaKeys.size() < this.mediaCount) {
			return AdNetType.NONE;
		} else {
			// Any key outside the enum's strings also ends as UNKNOWN; a stored "none" or
			// "unknown" key maps to that constant.
			for(AdNetType adType: AdNetType.values()) {
				if(adType.getKey().equals(this.mediaKeys.get(this.mediaCount))) {
					return adType;
				}
			}
		}

		return AdNetType.UNKNOWN;
	}

	/**
	 * Picks which id field of JalveVikData getDataFromZoneId compares against: one per network, or
	 * JALVEVIK for the SDK's own zone id.
	 */
	enum ZoneIdMethodType {
		GPA,
		MAIO,
		NEND,
		ADCOLONY,
		APPLOVIN,
		JALVEVIK
	}

	/**
	 * Each key is the string matched against the server's video_adnet_key values; UNKNOWN and NONE
	 * also serve as results of getMediaType.
	 */
	enum AdNetType {
		GPA("gpa"),
		MAIO("maio"),
		NEND("nend"),
		ADCOLONY("adcolony"),
		APPLOVIN("applovin"),
		UNKNOWN("unknown"),
		NONE("none");

		private final String key;

		private AdNetType(final String key) {
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}
	}

	enum AdType {
		REWARD,
		INTERSTITIAL,
		UNKNOWN
	}

	/**
	 * synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized JalveVikDataManager getInstance() {
		if(JalveVikDataManager.instance == null) {
			JalveVikDataManager.instance = new JalveVikDataManager();
		}
		return JalveVikDataManager.instance;
	}

	public String getVideoAdsAppId() {
		return this.appId;
	}

	public String getVideoAdsMaioId() {
		return this.maioId;
	}

	public String getVideoAdsGpaId() {
		return this.gpaId;
	}

	public String getVideoAdsNendId() {
		return this.nendId;
	}

	public String getVideoAdsAdColonyId() {
		return this.adColonyId;
	}

	public String getVideoAdsAppLovinId() {
		return this.appLovinId;
	}

	public List<JalveVikData> getJalveVikDataList() {
		return this.dataList;
	}

	/**
	 * getString and getJSONObject throw JSONException when a field is missing, leaving whatever
	 * was assigned so far in place; mediaKeys and dataList are replaced on each call.
	 */
	public void createDataList(String appId, List<String> zoneIdList, JSONArray mediaKeys, JSONObject info) throws JSONException {
		this.appId = appId;

		this.mediaKeys = new SparseArray<>();
		for(int i = 0; i < mediaKeys.length(); i++) {
			JSONObject infos = mediaKeys.getJSONObject(i);

			// For a repeated network key the later entry's media_id wins; keys outside the five
			// networks are still stored in mediaKeys below.
			if(infos.getString("video_adnet_key").equals(AdNetType.GPA.getKey())) {
				this.gpaId = infos.getString("media_id");
			} else if(infos.getString("video_adnet_key").equals(AdNetType.MAIO.getKey())) {
				this.maioId = infos.getString("media_id");
			} else if(infos.getString("video_adnet_key").equals(AdNetType.NEND.getKey())) {
				this.nendId = infos.getString("media_id");
			} else if(infos.getString("video_adnet_key").equals(AdNetType.ADCOLONY.getKey())) {
				this.adColonyId = infos.getString("media_id");
			} else if(infos.getString("video_adnet_key").equals(AdNetType.APPLOVIN.getKey())) {
				this.appLovinId = infos.getString("media_id");
			}

			this.mediaKeys.put(i, infos.getString("video_adnet_key"));
		}

		this.dataList = new ArrayList<JalveVikData>();
		// Zones absent from info are skipped, so dataList can be shorter than zoneIdList but keeps
		// its order.
		for(int i = 0; i < zoneIdList.size(); i++) {
			if(info.has(zoneIdList.get(i))) {
				JalveVikData data = new JalveVikData(zoneIdList.get(i), info.getJSONObject(zoneIdList.get(i)));
				this.dataList.add(data);
			}
		}
	}

	/**
	 * Linear scan in list order; the first entry whose chosen field equals zoneId wins, and null
	 * is returned when none does. zoneId must not be null, since equals is called on it.
	 */
	public JalveVikData getDataFromZoneId(String zoneId, ZoneIdMethodType methodType) {
		int foundIndex = -1;
		switch(methodType) {
		case GPA:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).gpaId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		case MAIO:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).maioId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		case NEND:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).nendId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		case ADCOLONY:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).adColonyId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		case APPLOVIN:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).appLovinId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		case JALVEVIK:
			for(int i = 0; i < this.dataList.size(); i++) {
				if(zoneId.equals(this.dataList.get(i).zoneId)) {
					foundIndex = i;
					break;
				}
			}
			break;
		}

		if(foundIndex == -1) {
			return null;
		} else {
			return this.dataList.get(foundIndex);
		}
	}
}
