/*
 * Tallies, from a list of system profiles, how many hosts, sockets or cores carry each billed
 * product. Products are matched by substring in the ";"-joined names that getProducts builds. The
 * inventory's CSV writer reuses getProducts and getCores for its columns. All counts are fixed
 * when the constructor ends, and the getters only read them.
 */
package valrenia;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts the on-demand billing units from the system profiles of the inventory.
 */
public class InsightsSummary {
	private int systemsWithHA = 0;
	private int socketsOfRHV = 0;
	private int physicalSystemsWithRHEL = 0;
	private int virtualSystemsWithRHEL = 0;
	private int physicalSystemsWithRHELforSAP = 0;
	private int virtualSystemsWithRHELforSAP = 0;
	private int coresOfEAP = 0;
	private int coresOfJWS = 0;

	InsightsSummary(List<JSONObject> systemProfiles) {
		for (JSONObject systemProfile : systemProfiles) {
			// The products sought hold no ";", so the joined names contain one only where a single
			// name does.
			String products = getProducts(systemProfile);
			// Only the exact value "virtual" counts as virtual; a missing or other type counts as
			// physical.
			boolean virtual = "virtual".equals(systemProfile.optString("infrastructure_type"));
			if (products.contains("High Availability")) {
				systemsWithHA++;
			}
			if (products.contains("Red Hat Virtualization")) {
				socketsOfRHV += systemProfile.optInt("number_of_sockets");
			}
			// Every profile lands in exactly one of the four RHEL counters: "for SAP" picks SAP or
			// plain RHEL, and the type picks virtual or physical.
			if (products.contains("for SAP")) {
				if (virtual) {
					virtualSystemsWithRHELforSAP++;
				} else {
					physicalSystemsWithRHELforSAP++;
				}
			} else if (virtual) {
				virtualSystemsWithRHEL++;
			} else {
				physicalSystemsWithRHEL++;
			}
			if (products.contains("JBoss Enterprise Application Platform")) {
				coresOfEAP += getCores(systemProfile);
			}
			if (products.contains("JBoss Web Server")) {
				coresOfJWS += getCores(systemProfile);
			}
		}
	}

	static int getCores(JSONObject systemProfile) {
		// Missing fields read as 0, so a profile without cores_per_socket adds no cores; 2 sockets
		// of 4 cores give 8.
		return systemProfile.optInt("number_of_sockets") * systemProfile.optInt("cores_per_socket");
	}

	/**
	 * Joins the names of installed_products with ";"; none gives "".
	 */
	static String getProducts(JSONObject systemProfile) {
		List<String> names = new ArrayList<String>();
		// A missing array yields no names, and each element must be a JSON object or the cast
		// fails.
		for (Object product : systemProfile.optJSONArray("installed_products", new JSONArray())) {
			names.add(((JSONObject) product).optString("name"));
		}
		return String.join(";", names);
	}

	public int getSystemsWithHA() {
		return systemsWithHA;
	}

	public int getSocketsOfRHV() {
		return socketsOfRHV;
	}

	public int getPhysicalSystemsWithRHEL() {
		return physicalSystemsWithRHEL;
	}

	public int getVirtualSystemsWithRHEL() {
		return virtualSystemsWithRHEL;
	}

	public int getPhysicalSystemsWithRHELforSAP() {
		return physicalSystemsWithRHELforSAP;
	}

	public int getVirtualSystemsWithRHELforSAP() {
		return virtualSystemsWithRHELforSAP;
	}

	public int getCoresOfEAP() {
		return coresOfEAP;
	}

	public int getCoresOfJWS() {
		return coresOfJWS;
	}
}
