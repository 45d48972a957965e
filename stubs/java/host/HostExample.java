/*
 * Stand-in for the host: the part of it that drives the HA settings. As the host does when it
 * starts, it takes the peer-check period into the schedule; then it saves each request JSON file
 * named on the command line and prints the answer, and at last prints the stored setup and both
 * audit histories. Run it from the primary's bin folder (stubs/jvm/bin/java does).
 */
package host;

import com.zoho.servicedesk.util.SDPHAUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class HostExample {

	public static void main(String[] args) throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		sdphaUtil.updateScheduleTimePeriod();
		for (String requestFile : args) {
			JSONObject request = new JSONObject(Files.readString(Paths.get(requestFile)));
			System.out.println(requestFile + ": " + sdphaUtil.haSetupProcess(request));
		}
		System.out.println("getHAConfig: " + sdphaUtil.getHAConfAsJSON("getHAConfig"));
		System.out.println("getHAConfigrepl: " + sdphaUtil.getHAConfAsJSON("getHAConfigrepl"));
		System.out.println("fosConfiguration history: " + sdphaUtil.getHistoryForModule("fosConfiguration", "desc"));
		System.out.println("fosReplication history: " + sdphaUtil.getHistoryForModule("fosReplication", "desc"));
	}
}
