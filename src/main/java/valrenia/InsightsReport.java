/*
 * Command-line entry point that turns an Insights API token into a billing-style usage report. It
 * builds the inventory through the InsightsInventory singleton, which must happen before
 * getSummary and writeInventory read it. It then prints one line per subscription product code
 * from the summary counts and writes every system to a CSV file.
 */
package valrenia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class InsightsReport {
	
	public static void main (String[] args) {
		String insightAPIKey = "";
		
		// No argument or --help prints usage and exits with status 0. Any other first argument is
		// taken as the token, and any further arguments are ignored.
		if (args.length == 0 || "--help".equals(args[0])) {
			System.out.println("Type 'java -jar InsightsReport.jar \"insights api token\"' where insights api token can be generated from https://access.redhat.com/management/api by clicking the Generate Token button.");
			System.exit(0);
		} else {
			insightAPIKey = args[0];
		}
		
		// Any failure while building or summarising is printed as a stack trace, and main then
		// simply returns.
		try {
			InsightsInventory.getInstance().buildInventory(insightAPIKey);
			InsightsSummary summary = InsightsInventory.getInstance().getSummary();
			System.out.println("(RH00734MO)High Availability (On-Demand, 1 Virtual Node, Monthly, Billing):                                        " + summary.getSystemsWithHA());
			System.out.println("(RH00734MO)Red Hat Virtualization, Premium (On-Demand, Without Guest OS, 1-Socket, Monthly, Billing):              " + summary.getSocketsOfRHV());
			System.out.println("(RH02619MO)Red Hat Enterprise Linux with Smart Management, Premium (On-Demand, 1 Physical Node, Monthly, Billing): " + summary.getPhysicalSystemsWithRHEL());
			System.out.println("(MCT3558MO)Red Hat Enterprise Linux with Smart Management, Premium (On-Demand, 1 Virtual Node, Monthly, Billing):  " + summary.getVirtualSystemsWithRHEL());
			System.out.println("(MW00116MO)Red Hat JBoss Enterprise Application Platform, Premium (1 Core, Monthly, On-Demand, Billing):           " + summary.getCoresOfEAP());
			System.out.println("(MW00124MO)Red Hat JBoss Web Server, Premium (1 Core, Monthly, On-Demand, Billing):                                " + summary.getCoresOfJWS());
			System.out.println("(RH02617MO)Red Hat Enterprise Linux for SAP Applications with Smart Management, Premium (On-Demand, 1 Virtual Node, Monthly, Billing):  " + summary.getVirtualSystemsWithRHELforSAP());
			System.out.println("(RH02618MO)Red Hat Enterprise Linux for SAP Applications with Smart Management, Premium (On-Demand, 1 Physical Node, Monthly, Billing): " + summary.getPhysicalSystemsWithRHELforSAP());
			// Runs after the summary lines, so those are already printed if the file write fails.
			// The closing message below prints either way, because writeDetailFile handles its own
			// IOException.
			writeDetailFile();
			System.out.println("********************************************************************************");
			System.out.println("Details of all systems can be found in insights_inventory.csv");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	private static void writeDetailFile() {
		try {
			// The path is relative, so the file lands in the working directory and replaces any
			// existing file of that name.
			FileWriter fileWriter = new FileWriter("insights_inventory.csv");
			PrintWriter printWriter = new PrintWriter(fileWriter);
			
			InsightsInventory.getInstance().writeInventory(printWriter);
			// Closing the PrintWriter flushes buffered rows and closes the FileWriter beneath it.
			printWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
