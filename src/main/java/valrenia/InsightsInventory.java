package valrenia;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps each host with its system profile, in the order added.
 */
public class InsightsInventory {
	private List<InsightsHostInfo> hosts = new ArrayList<InsightsHostInfo>();
	private List<JSONObject> systemProfiles = new ArrayList<JSONObject>();

	private static InsightsInventory instance = null;

	public static InsightsInventory getInstance() {
		if (instance == null) {
			instance = new InsightsInventory();
		}
		return instance;
	}

	/**
	 * Starts from an empty inventory and has InsightsRHSMAPI fill it through addInventoryItem.
	 */
	public void buildInventory(String insightAPIKey) throws Exception {
		hosts.clear();
		systemProfiles.clear();
		InsightsRHSMAPI.getInstance().getInventoryDetails(insightAPIKey);
	}

	public void addInventoryItem(InsightsHostInfo hostInfo, JSONObject systemProfile) {
		hosts.add(hostInfo);
		systemProfiles.add(systemProfile);
	}

	public InsightsSummary getSummary() {
		return new InsightsSummary(systemProfiles);
	}

	/**
	 * Writes a header row, then one row a host with its product names joined by ";".
	 */
	public void writeInventory(PrintWriter printWriter) {
		printWriter.println("id,display_name,fqdn,infrastructure_type,number_of_sockets,cores,installed_products");
		for (int i = 0; i < hosts.size(); i++) {
			InsightsHostInfo host = hosts.get(i);
			JSONObject systemProfile = systemProfiles.get(i);
			printWriter.println(host.id + "," + host.displayName + "," + host.fqdn + "," + systemProfile.optString("infrastructure_type") + ","
					+ systemProfile.optInt("number_of_sockets") + "," + InsightsSummary.getCores(systemProfile) + "," + InsightsSummary.getProducts(systemProfile));
		}
	}
}
