/*
 * Holds one zone's ad settings parsed from a JSON object: the ad type and the id each ad network
 * uses for the zone.
 */
package jp.jalvevik.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class JalveVikData {
	private JalveVikDataManager.AdType type;
	public JalveVikDataManager.AdType getType() {
		return type;
	}
	public final String zoneId;
	public final String gpaId;
	public final String maioId;
	public final String nendId;
	public final String adColonyId;
	public final String appLovinId;

	/**
	 * type is read as a string and matched to the AdType whose ordinal equals it, so "1" selects
	 * the second constant; with no match, type stays null, and a non-numeric value throws
	 * NumberFormatException. A missing or JSON-null network key yields an empty string.
	 */
	JalveVikData(String zoneId, JSONObject adNets) throws JSONException {
		int typeId = Integer.parseInt(adNets.getString("type"));
		for (JalveVikDataManager.AdType type : JalveVikDataManager.AdType.values()) {
			if(typeId == type.ordinal()) {
				this.type = type;
				break;
			}
		}
		this.zoneId = zoneId;
		if(!adNets.isNull(JalveVikDataManager.AdNetType.GPA.getKey())) {
			this.gpaId = adNets.getString(JalveVikDataManager.AdNetType.GPA.getKey());
		} else {
			this.gpaId = "";
		}
		if(!adNets.isNull(JalveVikDataManager.AdNetType.MAIO.getKey())) {
			this.maioId = adNets.getString(JalveVikDataManager.AdNetType.MAIO.getKey());
		} else {
			this.maioId = "";
		}
		if(!adNets.isNull(JalveVikDataManager.AdNetType.NEND.getKey())) {
			this.nendId = adNets.getString(JalveVikDataManager.AdNetType.NEND.getKey());
		} else {
			this.nendId = "";
		}
		if(!adNets.isNull(JalveVikDataManager.AdNetType.ADCOLONY.getKey())) {
			this.adColonyId = adNets.getString(JalveVikDataManager.AdNetType.ADCOLONY.getKey());
		} else {
			this.adColonyId = "";
		}
		if(!adNets.isNull(JalveVikDataManager.AdNetType.APPLOVIN.getKey())) {
			this.appLovinId = adNets.getString(JalveVikDataManager.AdNetType.APPLOVIN.getKey());
		} else {
			this.appLovinId = "";
		}
	}
}
