/*
 * Pulls every host in a Red Hat Insights inventory over HTTP and feeds each host's system profile
 * into the InsightsInventory singleton. getInventoryDetails stores the refresh token and trades it
 * for a bearer access token. getInventory then walks the host list page by page and collects each
 * page's hosts by id. It hands that map to getInventoryItems, which fetches the profiles for all
 * those ids in one request. Base URLs come from system properties with public defaults.
 */
package valrenia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsightsRHSMAPI {
private String refreshToken = "";
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static InsightsRHSMAPI instance = null;
	
	public static InsightsRHSMAPI getInstance() {
		if (instance == null) {
			instance = new InsightsRHSMAPI();
		}
		
		return instance;
	}
	
	public void getInventoryDetails(String insightAPIKey) throws Exception, IOException, InterruptedException {
		// Must be set before getAccessToken runs, since that method reads this field to build its
		// form body.
		refreshToken= insightAPIKey;
		HttpClient client = HttpClient.newHttpClient();
		JSONObject requestTokenResponse = getAccessToken(client);
		// getString throws if the token response lacks access_token, so nothing is fetched when
		// the exchange fails.
		String accessToken = requestTokenResponse.getString("access_token");
		getInventory(client, accessToken);
    }
	
	private void getInventoryItems(HttpClient client, String token, Map<String, InsightsHostInfo> hostsById) throws IOException, InterruptedException {
		// Ids come out in the map's iteration order, so keys a, b and c become the path segment
		// a,b,c.
		String ids = getIdListAsString(hostsById.keySet());

        // Every id from one page goes into a single path, so each page costs one profile request.
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(System.getProperty("insights.api.url", "https://console.redhat.com")+"/api/inventory/v1/hosts/"+ids+"/system_profile")).headers("Content-Type", "application/json").headers("Authorization" ,"Bearer "+token).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		
		JSONObject requestInventoryResponse = new JSONObject(response.body());
		
		JSONArray results = requestInventoryResponse.getJSONArray("results");
		results.forEach(detailItem -> {
			JSONObject inventoryJSONObject = (JSONObject)detailItem;
			JSONObject systemProfile = inventoryJSONObject.getJSONObject("system_profile");
			String id = inventoryJSONObject.getString("id");

			InsightsHostInfo hostInfo = new InsightsHostInfo();
			// A result whose id is not in hostsById is still added, paired with an empty
			// InsightsHostInfo.
			if (hostsById.containsKey(id)) {
				hostInfo = hostsById.get(id);
			} 
			InsightsInventory.getInstance().addInventoryItem(hostInfo, systemProfile);
		});
	}

	/**
	 * Joins the ids with commas and no spaces. An empty set gives an empty string.
	 */
	private String getIdListAsString(Set<String> idList) {
		boolean isFirst = true;
        String ids = "";
		Iterator<String> iterator = idList.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			if (isFirst) {
				isFirst = false;
			} else {
				ids += ",";
			}
			
			ids += id;
		}
		return ids;
	}
    
    
	/**
	 * Get entire inventory from RHSM
	 */
    private void getInventory(HttpClient client, String token) throws IOException, InterruptedException {
    	// Pages are 1-based, and each pass of the loop requests perPage hosts from the current
    	// page.
    	int page = 1;
    	int perPage = 50;
    	boolean more = true;
		// Paging stops on a 404 or when "count" is below perPage. Every page that lists hosts is
		// then passed to getInventoryItems.
		while (more) {

	        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(System.getProperty("insights.api.url", "https://console.redhat.com")+"/api/inventory/v1/hosts?page="+page+"&per_page="+perPage)).headers("Content-Type", "application/json").headers("Authorization" ,"Bearer "+token).GET().build();
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			// The body is parsed before the status is checked, so a body that is not JSON makes
			// the constructor throw, even on a 404.
			JSONObject requestInventoryResponse = new JSONObject(response.body());
			Map<String, InsightsHostInfo> hostsById = new HashMap<String, InsightsHostInfo>();
			if (response.statusCode() == 404) {
				more = false;
			} else {
				// With perPage 50, a count of 50 moves on to the next page. A count of 20 marks
				// this as the last page, and its results are still collected below.
				if (requestInventoryResponse.getInt("count") < perPage) {
					more=false;
				} else {
					page++;
				}
				JSONArray inventoryList = requestInventoryResponse.getJSONArray("results");
				inventoryList.forEach(inventoryItem -> {
					JSONObject inventoryJSONObject = (JSONObject)inventoryItem;
					String id = inventoryJSONObject.getString("id");
					// If an id appears twice within one page, only the last entry is kept.
					InsightsHostInfo item = new InsightsHostInfo(inventoryJSONObject);
					hostsById.put(id, item);
				});
			}
			// A progress line prints only when page*perPage is a multiple of 100. With perPage 50,
			// page 2 prints 100 and page 3 (150) prints nothing. The page may already have been
			// advanced above.
			if (page*perPage % 100 == 0) {
				System.out.println("Processed inventory Overviews: " + page*perPage);
			}
			if (!hostsById.isEmpty()) {
				getInventoryItems(client, token, hostsById);
			}
		}
	}

	/**
	 * Exchange refresh token for access token
	 */
    private JSONObject getAccessToken(HttpClient client) throws IOException, InterruptedException {
        // The token endpoint defaults to the Red Hat SSO host and can be changed with
        // insights.sso.url. The refresh token is concatenated into the form body as is, without
        // URL encoding.
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(System.getProperty("insights.sso.url", "https://sso.redhat.com")+"/auth/realms/redhat-external/protocol/openid-connect/token"))
                .headers("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("&grant_type=refresh_token&client_id=rhsm-api&refresh_token="+refreshToken)).build();
               
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		// Returns the parsed body whatever the HTTP status, so the caller must find access_token
		// in it.
		return new JSONObject(response.body());
	}

}
