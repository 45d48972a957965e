/*
 * Drives haSetupProcess through a replication save, a failover save and a disaster-recovery save.
 * After each one it checks the ha.conf and other files written on both shares, the values stored
 * and the history entries recorded. The methods run in @Order sequence and depend on each other.
 * The stored passwords read in tests 2 and 5, the history counts in tests 2, 5 and 6, and the
 * secondary ha.conf read in test 5 all come from the saves before them. A single method can't be
 * run alone or moved without changing what it sees.
 */
package com.zoho.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The three saves, replication first, as an install may take them, then what they leave in the
 * history.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SDPHAUtilSaveTest {

	@Test
	@Order(1)
	void replicationSaveGivesEachNodeItsPeersCredentials() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		// SUCCESS is the only return that means the save went through. Any other string is the
		// message shown to the user, as the validation test checks.
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(HATest.request("repl")));

		String primary = HATest.read(HATest.PRIMARY + "/conf/ha.conf");
		// Each node's ha.conf gets its peer's account. The primary's file holds the secondary's
		// user name and the stored SECONDARY_PASSWORD value, written as stored, not decrypted,
		// followed by a newline.
		assertTrue(primary.contains("repl.username = secondaryadmin\nrepl.password = " + sdphaUtil.getHAConfigValue("SECONDARY_PASSWORD") + "\n"), primary);
		String secondary = HATest.read(HATest.SECONDARY + "/conf/ha.conf");
		assertTrue(secondary.contains("repl.username = primaryadmin\nrepl.password = " + sdphaUtil.getHAConfigValue("PRIMARY_PASSWORD") + "\n"), secondary);
		// The stored form decrypts to the plain text that was sent RSA-encrypted. So the request
		// password was decrypted and kept in the host's own encrypted form, not stored as
		// received.
		assertEquals("primary-secret", sdphaUtil.getDecryptPassword("PRIMARY_PASSWORD"));
		assertEquals("secondary-secret", sdphaUtil.getDecryptPassword("SECONDARY_PASSWORD"));
	}

	@Test
	@Order(2)
	void replicationKeepsTheStoredPasswordForTheMaskAndRecordsNoDiffWhenUnchanged() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		// These are snapshots of the stored values. Equality after the save shows the save left
		// them untouched.
		String storedPrimary = sdphaUtil.getHAConfigValue("PRIMARY_PASSWORD");
		String storedSecondary = sdphaUtil.getHAConfigValue("SECONDARY_PASSWORD");
		JSONObject request = HATest.request("repl");
		// This is the mask the page shows for an unchanged password. The save must read it as
		// "keep the stored one" and not store the asterisks.
		request.put("password_primary_server", HATest.rsa("*****"));
		// The secret is the same as the one stored, though its RSA ciphertext differs from the
		// sample's, so the secondary password counts as unchanged too.
		request.put("password_secondary_server", HATest.rsa("secondary-secret"));
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(request));

		assertEquals(storedPrimary, sdphaUtil.getHAConfigValue("PRIMARY_PASSWORD"));
		assertEquals(storedSecondary, sdphaUtil.getHAConfigValue("SECONDARY_PASSWORD"));
		// The secondary's ha.conf is rewritten with the kept primary value, not with anything made
		// from the mask.
		assertTrue(HATest.read(HATest.SECONDARY + "/conf/ha.conf").contains("repl.password = " + storedPrimary + "\n"));
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(HATest.request("repl")));
		// There have been three replication saves so far (one in the first test, two here) but
		// only one entry. Saves whose values equal the stored ones record nothing.
		assertEquals(1, sdphaUtil.getHistoryForModule("fosReplication", "desc").getJSONArray("history").length());
		// No key of the replication view contains "password", so the stored values don't reach the
		// JSON sent to the page.
		assertFalse(sdphaUtil.getHAConfAsJSON("getHAConfigrepl").keySet().toString().contains("password"));
	}

	@Test
	@Order(3)
	void failoverSaveRewritesTheFilesStoresTheValuesAndReachesTheSecondary() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(HATest.request("fos")));

		String primary = HATest.read(HATest.PRIMARY + "/conf/ha.conf");
		// The primary ha.conf must hold these keys in this order, each followed by a newline. The
		// NIC keeps its braces. repl.remoteinstallationDir is the share path after the host,
		// written in the file with two backslashes per separator (four in this Java literal).
		assertTrue(primary.contains("ipaddr = 127.0.0.1\npublicIP.enabled = true\npublicIP.ipaddr = 192.0.2.10\n"
				+ "publicIP.Ifname = {1A2B-3C4D}\npublicIP.netmask = 255.255.255.0\n"
				+ "repl.remoteinstallationDir = ManageEngine\\\\ServiceDesk\n"), primary);
		// Failover writes false here. The DR test expects true after its save.
		assertTrue(primary.contains("repl.ignore.ontakeover = false"), primary);
		// The secondary's file is first built in tools/HighAvailability on the primary share.
		String secondary = HATest.read(HATest.PRIMARY + "/tools/HighAvailability/ha.conf");
		assertTrue(secondary.contains("ipaddr = 127.0.0.2\npublicIP.enabled = true\npublicIP.ipaddr = 192.0.2.10\n"
				+ "publicIP.Ifname = 5E6F-7A8B\n"), secondary);
		// It is then copied to the secondary, so the two must be equal character for character.
		assertEquals(secondary, HATest.read(HATest.SECONDARY + "/conf/ha.conf"));
		// The secondary's wrapper.conf gets the virtual IP as argument 2 of the command run when
		// the wrapper stops.
		assertTrue(HATest.read(HATest.SECONDARY + "/conf/wrapper.conf").contains("wrapper.event.wrapper_stop.command.argv.2=192.0.2.10\n"));
		// The save enables HA on the secondary by adding the HA processor to its module XML. The
		// values test checks the same edit on the primary through updateMode.
		assertTrue(HATest.read(HATest.SECONDARY + "/conf/Persistence/module-startstop-processors.xml").contains("PROCESSOR_NAME=\"HA\""));

		// Stored values are kept as the request gives them. The NIC is stored with its braces.
		assertEquals("{1A2B-3C4D}", sdphaUtil.getHAConfigValue("PRIMARY_NIC"));
		assertEquals("192.0.2.10", sdphaUtil.getHAConfigValue("VIRTUAL_IP"));
		assertEquals("Enabled", sdphaUtil.getHAConfigValue("HAMODE"));
		assertEquals("FOS", sdphaUtil.getHAConfigValue("MODE_OF_OPERATION"));
		assertEquals("admin@example.com,ops@example.com", sdphaUtil.getHAConfigValue("EMAIL_ID"));
	}

	@Test
	@Order(4)
	void disasterRecoverySaveTurnsThePublicIPOffAndStoresTheAlias() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(HATest.request("dr")));

		// DR turns the public IP off and sets repl.ignore.ontakeover on both nodes, the opposite
		// of what the failover save just wrote.
		for (String file : new String[] { HATest.PRIMARY + "/conf/ha.conf", HATest.SECONDARY + "/conf/ha.conf" }) {
			String haConf = HATest.read(file);
			assertTrue(haConf.contains("publicIP.enabled = false\n") && haConf.contains("repl.ignore.ontakeover = true\n"), haConf);
		}
		assertEquals("helpdesk.example.com", sdphaUtil.getHAConfigValue("COMMON_ALIAS_NAME"));
		assertEquals("DR", sdphaUtil.getHAConfigValue("MODE_OF_OPERATION"));

		// A directory put in place of the secondary's ha.conf makes the copy fail. The save then
		// returns a message with the copy tool's exit code instead of SUCCESS.
		Path secondaryHAConf = Paths.get(HATest.SECONDARY, "conf", "ha.conf");
		Files.delete(secondaryHAConf);
		Files.createDirectory(secondaryHAConf);
		assertEquals("Copying ha.conf to the secondary server failed (robocopy exit code 8).", sdphaUtil.haSetupProcess(HATest.request("dr")));
		// Removes the directory and leaves the secondary with no ha.conf. The replication save in
		// the next test writes it again.
		Files.delete(secondaryHAConf);
	}

	@Test
	@Order(5)
	void replicationEditWithAnEmptyOrNoStoredPasswordIsSavedAndCopied() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		String storedPrimary = sdphaUtil.getHAConfigValue("PRIMARY_PASSWORD");
		// With no stored secondary password, the save has nothing to keep and must store the
		// request's value.
		sdphaUtil.updateHAConfigValue("SECONDARY_PASSWORD", null);
		// An empty primary password means keep the stored one. JSONObject.put returns the object,
		// which allows the chained call.
		assertEquals("SUCCESS", sdphaUtil.haSetupProcess(HATest.request("repl").put("password_primary_server", "")));

		assertEquals(storedPrimary, sdphaUtil.getHAConfigValue("PRIMARY_PASSWORD"));
		assertEquals("secondary-secret", sdphaUtil.getDecryptPassword("SECONDARY_PASSWORD"));
		// This file exists again only because this save rewrote it after the DR test removed it.
		assertTrue(HATest.read(HATest.SECONDARY + "/conf/ha.conf").contains("repl.password = " + storedPrimary + "\n"));
		// With desc the newest entry comes first, so index 0 is this save's entry.
		JSONArray diff = sdphaUtil.getHistoryForModule("fosReplication", "desc").getJSONArray("history").getJSONObject(0).getJSONArray("diff");
		assertEquals(1, diff.length());
		// The single changed field has no previous_value, as nothing was stored for it before.
		assertFalse(diff.getJSONObject(0).has("previous_value"));
	}

	@Test
	@Order(6)
	void historyListsTheEntriesOfAModuleInEitherOrder() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		JSONArray desc = sdphaUtil.getHistoryForModule("fosConfiguration", "desc").getJSONArray("history");
		JSONArray asc = sdphaUtil.getHistoryForModule("fosConfiguration", "asc").getJSONArray("history");
		// The test expects two entries: the failover save and the DR save. The DR save whose copy
		// failed adds none.
		assertEquals(2, desc.length());
		// The newest entry, first in desc, is the last in asc.
		assertEquals(desc.getJSONObject(0).get("id"), asc.getJSONObject(1).get("id"));

		JSONObject add = asc.getJSONObject(0);
		// The first save of a module is an add, and none of an add's diff entries has a previous
		// value.
		assertEquals("add", add.get("operation_name"));
		// by.name is the logged-in user's name from users.properties, picked by host.user.id (1 by
		// default).
		assertEquals("administrator", add.getJSONObject("by").get("name"));
		for (Object diff : add.getJSONArray("diff")) {
			assertFalse(((JSONObject) diff).has("previous_value"));
		}
		JSONArray editDiff = asc.getJSONObject(1).getJSONArray("diff");
		// The test relies on mode of operation being the last field of the DR edit's diff. Its
		// previous value is the mode the failover save stored.
		assertEquals("mode of operation", editDiff.getJSONObject(editDiff.length() - 1).get("field"));
		assertEquals("FOS", editDiff.getJSONObject(editDiff.length() - 1).get("previous_value"));

		// isMDH is left out, not set to false, unless host.mdh is set. The property is cleared
		// again so later calls don't see it.
		assertFalse(sdphaUtil.getHistoryForModule("fosConfiguration", "asc").has("isMDH"));
		System.setProperty("host.mdh", "true");
		assertTrue(sdphaUtil.getHistoryForModule("fosConfiguration", "asc").getBoolean("isMDH"));
		System.clearProperty("host.mdh");
		// A blank module name gives an empty object with no history key at all.
		assertEquals(0, sdphaUtil.getHistoryForModule(" ", "asc").length());
	}
}
