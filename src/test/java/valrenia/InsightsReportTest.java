/*
 * Runs InsightsReport end to end against a Python stub fed hosts from a temporary JSON file. It
 * then checks the count lines printed and the insights_inventory.csv written in the working
 * directory. runReport points both URL properties at the stub and captures System.out and
 * System.err around main. stopStub ends the stub after each test.
 */
package valrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class InsightsReportTest {
	private Process stub;
	private Path csv = Paths.get("insights_inventory.csv");

	@After
	public void stopStub() {
		if (stub != null) {
			stub.destroy();
		}
	}

	/**
	 * A null type makes put drop infrastructure_type, and with no products installed_products is
	 * left out entirely.
	 */
	private static JSONObject host(int i, String type, int sockets, int coresPerSocket, String... products) {
		JSONObject systemProfile = new JSONObject().put("infrastructure_type", type).put("number_of_sockets", sockets).put("cores_per_socket", coresPerSocket);
		for (String product : products) {
			systemProfile.append("installed_products", new JSONObject().put("name", product));
		}
		return new JSONObject().put("id", "h" + i).put("display_name", "n" + i).put("fqdn", "h" + i + ".example.com").put("system_profile", systemProfile);
	}

	/**
	 * Serves the hosts from the stub and runs the report against it; returns what it printed to
	 * System.out and System.err.
	 */
	private String[] runReport(String token, JSONArray hosts) throws Exception {
		Path hostsFile = Files.createTempFile("hosts", ".json");
		Files.writeString(hostsFile, hosts.toString());
		stub = new ProcessBuilder("python3", "stubs/insights_api.py", "0", hostsFile.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// The first line the stub prints is taken as the port of the URL below.
		String url = "http://localhost:" + new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		System.setProperty("insights.sso.url", url);
		System.setProperty("insights.api.url", url);
		// Removing an old CSV first lets the tests tell whether this run wrote one.
		Files.deleteIfExists(csv);
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		System.setErr(new PrintStream(errors));
		try {
			InsightsReport.main(new String[] { token });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { printed.toString(), errors.toString() };
	}

	private static List<String> counts(String printed) {
		List<String> counts = new ArrayList<String>();
		for (String line : printed.split("\n")) {
			// Only lines starting with "(" hold counts; the value kept is the text after the last
			// space.
			if (line.startsWith("(")) {
				counts.add(line.substring(line.lastIndexOf(' ') + 1));
			}
		}
		return counts;
	}

	@Test
	public void helpPrintsUsageAndExitsZero() throws Exception {
		for (String[] args : new String[][] { {}, { "--help" } }) {
			// The report runs in its own JVM so its exit status can be checked.
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "valrenia.InsightsReport"));
			command.addAll(Arrays.asList(args));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String printed = new String(process.getInputStream().readAllBytes());
			assertEquals(0, process.waitFor());
			assertTrue(printed, printed.startsWith("Type 'java -jar InsightsReport.jar \"insights api token\"'"));
		}
	}

	@Test
	public void reportCountsEveryPageAndWritesCsv() throws Exception {
		JSONArray hosts = new JSONArray().put(host(0, "virtual", 2, 2, "Red Hat Enterprise Linux Server", "Red Hat Enterprise Linux High Availability"))
				.put(host(1, "physical", 2, 4, "Red Hat Virtualization", "Red Hat JBoss Enterprise Application Platform"))
				.put(host(2, "physical", 4, 2, "Red Hat Enterprise Linux for SAP Applications"))
				.put(host(3, "virtual", 1, 4, "Red Hat Enterprise Linux for SAP Applications", "Red Hat JBoss Web Server"));
		// Hosts h4 to h50 have no type and no products, giving 51 hosts, one more than the full
		// page of the next test.
		for (int i = 4; i < 51; i++) {
			hosts.put(host(i, null, 1, 1));
		}
		String[] printed = runReport("TOKEN", hosts);
		// 1 HA host, 2 RHV sockets, 48 physical RHEL (h1 plus 47 typeless hosts), 1 virtual RHEL,
		// 8 EAP cores from h1's 2x4, 4 JWS cores from h3, then 1 each for physical and virtual
		// SAP.
		assertEquals(Arrays.asList("1", "2", "48", "1", "8", "4", "1", "1"), counts(printed[0]));
		List<String> rows = Files.readAllLines(csv);
		assertEquals(52, rows.size());
		assertEquals("id,display_name,fqdn,infrastructure_type,number_of_sockets,cores,installed_products", rows.get(0));
		assertTrue(rows.contains("h1,n1,h1.example.com,physical,2,8,Red Hat Virtualization;Red Hat JBoss Enterprise Application Platform"));
		// A typeless host with no products leaves the type and product columns empty.
		assertTrue(rows.contains("h50,n50,h50.example.com,,1,1,"));
	}

	@Test
	public void reportEndsOnMissingPageAfterFullOne() throws Exception {
		JSONArray hosts = new JSONArray();
		for (int i = 0; i < 50; i++) {
			hosts.put(host(i, "virtual", 1, 1));
		}
		String[] printed = runReport("TOKEN", hosts);
		assertEquals("", printed[1]);
		// The fourth count is the virtual RHEL total.
		assertEquals("50", counts(printed[0]).get(3));
		assertEquals(51, Files.readAllLines(csv).size());
	}

	@Test
	public void refusedTokenPrintsErrorAndNoCounts() throws Exception {
		// With an empty token the error must mention access_token, and neither counts nor a CSV
		// may follow.
		String[] printed = runReport("", new JSONArray().put(host(0, "virtual", 1, 1)));
		assertTrue(printed[1], printed[1].contains("access_token"));
		assertEquals(Collections.emptyList(), counts(printed[0]));
		assertFalse(Files.exists(csv));
	}
}
