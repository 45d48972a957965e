/*
 * Each method makes one field of a sample request invalid, calls haSetupProcess and checks the
 * exact message it returns instead of SUCCESS. Every case fails a check before anything is
 * written, so the methods need no order. The methods that change a share file put it back before
 * they return.
 */
package com.zoho.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Each check haSetupProcess makes before it saves, once. Nothing is saved here.
 */
class SDPHAUtilValidationTest {

	/**
	 * Loads a fresh sample, overwrites one field and returns whatever the save returns.
	 */
	private static String save(String sample, String field, String value) throws Exception {
		JSONObject request = HATest.request(sample).put(field, value);
		return SDPHAUtil.getInstance().haSetupProcess(request);
	}

	@Test
	void primaryIPMustBeGivenAndValidUnlessValidationIsSkipped() throws Exception {
		assertEquals("The primary server IP cannot be empty.", save("fos", "primary_server_IP", ""));
		// An octet of 300 fails the IPv4 check.
		assertEquals("Invalid Primary Server IP.", save("fos", "primary_server_IP", "127.0.0.300"));

		String haConf = HATest.PRIMARY + "/conf/ha.conf";
		// Keeps the original text so it can be written back once the check is done.
		String text = HATest.read(haConf);
		// skip.validation, added to the primary ha.conf, turns off the IP checks, so the bad
		// address gets as far as the file check.
		HATest.write(haConf, text + "skip.validation = true\n");
		// let through, the invalid IP names a share that is not there
		assertEquals("ha.conf is missing from tools/HighAvailability of the primary server or is not accessible.",
				save("fos", "primary_server_IP", "127.0.0.300"));
		HATest.write(haConf, text);
	}

	@Test
	void secondaryMustDifferFromThePrimaryAndAnswer() throws Exception {
		// The primary's own address given as the secondary is refused before any reachability
		// test.
		assertEquals("The primary and secondary server IPs cannot be the same.", save("fos", "secondary_server_IP", "127.0.0.1"));
		// An address nothing answers on fails the reachability check. This means the sample's own
		// secondary must answer in the test environment.
		assertEquals("The secondary server is not reachable.", save("fos", "secondary_server_IP", "192.0.2.20"));
	}

	@Test
	void primaryFilesMustBeThere() throws Exception {
		Path temp = Paths.get(HATest.PRIMARY, "tools", "HighAvailability", "ha.conf");
		Path aside = Paths.get(HATest.PRIMARY, "tools", "ha.conf");
		// Moving the file aside, rather than deleting it, lets it be put back unchanged.
		Files.move(temp, aside);
		assertEquals("ha.conf is missing from tools/HighAvailability of the primary server or is not accessible.",
				SDPHAUtil.getInstance().haSetupProcess(HATest.request("fos")));
		Files.move(aside, temp);
	}

	@Test
	void virtualIPMustNotBeBound() throws Exception {
		assertEquals("The virtual IP is already bound to a machine.", save("fos", "virtual_IP", "127.0.0.3"));
	}

	@Test
	void primaryNICMustBeValidAndUp() throws Exception {
		// eth0 is rejected as invalid, while 9A9B is accepted as a name but reported as down. The
		// two checks give different messages.
		assertEquals("The NIC of the primary server is invalid.", save("fos", "nic_primary_server", "eth0"));
		assertEquals("The network interface of the primary server is down.", save("fos", "nic_primary_server", "9A9B"));
	}

	@Test
	void subnetsMustBeValidAndTheSame() throws Exception {
		assertEquals("The subnet mask of the primary server is invalid.", save("fos", "subnet_primary_server", "255.255.255.1"));
		// Each mask can be valid on its own yet differ from the other. This case is reported
		// separately.
		assertEquals("The subnet masks of the primary and secondary servers must be the same.",
				save("fos", "subnet_secondary_server", "255.255.0.0"));
	}

	@Test
	void mailAddressesMustBeValid() throws Exception {
		// One bad entry in the comma-separated list fails the whole field.
		assertEquals("Invalid email address.", save("fos", "email_addresses", "admin@example.com,ops.example.com"));
	}

	@Test
	void disasterRecoveryNeedsAnAlias() throws Exception {
		// A DR save requires a common alias name.
		assertEquals("The common alias name cannot be empty.", save("dr", "common_alias_name", ""));
	}
}
