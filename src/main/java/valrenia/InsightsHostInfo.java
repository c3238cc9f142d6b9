package valrenia;

import org.json.JSONObject;

/**
 * One host of the inventory list; a field missing from the JSON is kept as "".
 */
public class InsightsHostInfo {
	String id = "";
	String displayName = "";
	String fqdn = "";

	public InsightsHostInfo() {
	}

	public InsightsHostInfo(JSONObject host) {
		id = host.optString("id");
		displayName = host.optString("display_name");
		fqdn = host.optString("fqdn");
	}
}
