/*
 * Tests smaller SDPHAUtil methods one at a time against the in-memory store. Each method sets the
 * values it reads, since the methods run in no set order and share one store and the share files.
 * updateHAConfigValue writes a value, and the JSON views and getDecryptPassword read it back.
 * updateMode edits the module XML. addHistory writes one entry, which getHistoryForModule lists.
 * updateScheduleTimePeriod copies a period from ha.conf into the Periodic row. getProductName
 * reads the edition property.
 */
package com.zoho.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The stored values, their JSON views, the module XML, one audit entry, the schedule and the
 * product name, each on its own.
 */
class SDPHAUtilValuesTest {

	/**
	 * The primary's module XML, which updateMode changes in place.
	 */
	private final String moduleXml = HATest.PRIMARY + "/conf/Persistence/module-startstop-processors.xml";

	@Test
	void jsonViewsShowTheirFieldsWithoutPasswordsAndFollowChanges() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		sdphaUtil.updateHAConfigValue("PRIMARY_IP", "127.0.0.1");
		sdphaUtil.updateHAConfigValue("PRIMARY_NIC", "{1A2B}");
		sdphaUtil.updateHAConfigValue("PRIMARY_USERNAME", "primaryadmin");
		// The password goes in encrypted, as a save would store it.
		sdphaUtil.updateHAConfigValue("PRIMARY_PASSWORD", CryptoUtil.encrypt("primary-secret"));

		// getHAConfig is the failover view. It maps stored keys to request field names and leaves
		// out the user names.
		JSONObject haConfig = sdphaUtil.getHAConfAsJSON("getHAConfig");
		assertEquals("{1A2B}", haConfig.get("nic_primary_server"));
		assertFalse(haConfig.has("username_primary_server"));
		// getHAConfigrepl is the replication view. It has the user names, but no NICs and no
		// password key or value.
		JSONObject repl = sdphaUtil.getHAConfAsJSON("getHAConfigrepl");
		assertEquals("primaryadmin", repl.get("username_primary_server"));
		assertFalse(repl.has("nic_primary_server") || repl.toString().contains("PASSWORD") || repl.toString().contains("password"));
		// Any other view name gives only the primary IP.
		assertEquals("{\"primary_server_IP\":\"127.0.0.1\"}", sdphaUtil.getHAConfAsJSON("other").toString());

		sdphaUtil.updateHAConfigValue("PRIMARY_IP", "127.0.0.9");
		// The new value shows at once. ResourcesUtil.update drops the cache entries registered
		// against the table, so the view is not served stale.
		assertEquals("127.0.0.9", sdphaUtil.getHAConfAsJSON("other").get("primary_server_IP"));
	}

	@Test
	void storedValuesAreReadWrittenAndDecrypted() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		sdphaUtil.updateHAConfigValue("EMAIL_ID", "ops@example.com");
		assertEquals("ops@example.com", sdphaUtil.getHAConfigValue("EMAIL_ID"));
		// Encrypted with the same CryptoUtil that getDecryptPassword undoes.
		sdphaUtil.updateHAConfigValue("SECONDARY_PASSWORD", CryptoUtil.encrypt("secondary-secret"));
		assertEquals("secondary-secret", sdphaUtil.getDecryptPassword("SECONDARY_PASSWORD"));
		// ciphertext that does not decrypt is handed back as stored
		sdphaUtil.updateHAConfigValue("SECONDARY_PASSWORD", "plain");
		assertEquals("plain", sdphaUtil.getDecryptPassword("SECONDARY_PASSWORD"));
	}

	@Test
	void updateModeAddsAndRemovesTheHAProcessorOnlyOnAChange() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		sdphaUtil.updateHAConfigValue("HAMODE", "Disabled");
		// The store says Disabled and the request says Enabled, so the processor is added.
		sdphaUtil.updateMode("Enabled", moduleXml);
		assertTrue(HATest.read(moduleXml).contains("PROCESSOR_NAME=\"HA\""));

		sdphaUtil.updateHAConfigValue("HAMODE", "Enabled");
		sdphaUtil.updateMode("Enabled", moduleXml);
		// Enabled to Enabled adds nothing. Splitting with limit -1 keeps trailing empty parts, so
		// parts minus one counts the matches: one match gives two parts, so the count is 1.
		assertEquals(1, HATest.read(moduleXml).split("PROCESSOR_NAME=\"HA\"", -1).length - 1);

		// Disabled removes the processor even though the store still says Enabled.
		sdphaUtil.updateMode("Disabled", moduleXml);
		assertFalse(HATest.read(moduleXml).contains("PROCESSOR_NAME=\"HA\""));
	}

	@Test
	void editHistoryRecordsOnlyTheChangedFields() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		JSONObject oldJson = HATest.request("fos");
		JSONObject newJson = HATest.request("fos").put("email_addresses", "ops@example.com");
		// The two JSONs differ only in email_addresses. With these arguments the entry is recorded
		// as an edit and listed under fosConfiguration.
		sdphaUtil.addHistory("haConfig", true, newJson, oldJson, false);

		JSONArray history = sdphaUtil.getHistoryForModule("fosConfiguration", "desc").getJSONArray("history");
		assertEquals("edit", history.getJSONObject(0).get("operation_name"));
		JSONArray diff = history.getJSONObject(0).getJSONArray("diff");
		assertEquals(1, diff.length());
		// The field is the label shown to the user, not the request key.
		assertEquals("Send failover notifications to", diff.getJSONObject(0).get("field"));
		// previous_value comes from the old JSON, current_value from the new one.
		assertEquals("admin@example.com,ops@example.com", diff.getJSONObject(0).get("previous_value"));
		assertEquals("ops@example.com", diff.getJSONObject(0).get("current_value"));
	}

	@Test
	void schedulePeriodIsTakenFromHAConfUnlessItIsNoNumber() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		sdphaUtil.updateScheduleTimePeriod();
		// The row must hold a Long, as the store keeps numbers as longs. An Integer 10 would not
		// equal 10L.
		assertEquals(10L, periodicRow().get("TIME_PERIOD"));

		String haConf = HATest.PRIMARY + "/conf/ha.conf";
		// Replaces the period with text that is not a number.
		HATest.write(haConf, HATest.read(haConf).replace("peer.status.check.time.period = 10", "peer.status.check.time.period = soon"));
		sdphaUtil.updateScheduleTimePeriod();
		// A period that is no number leaves the row as it was, still 10.
		assertEquals(10L, periodicRow().get("TIME_PERIOD"));
	}

	private static Row periodicRow() throws Exception {
		// With a null criteria getRow returns the first Periodic row, or null if the table has
		// none.
		return ResourcesUtil.getInstance().get("Periodic", null).getRow("Periodic", null);
	}

	@Test
	void productNameFollowsTheEdition() throws Exception {
		SDPHAUtil sdphaUtil = SDPHAUtil.getInstance();
		// With host.edition unset, the stub's default edition is used.
		assertEquals("ServiceDesk", sdphaUtil.getProductName());
		System.setProperty("host.edition", "Asset");
		assertEquals("AssetExplorer", sdphaUtil.getProductName());
		System.setProperty("host.edition", "MSP");
		assertEquals("ServiceDeskPlus-MSP", sdphaUtil.getProductName());
		String userDir = System.getProperty("user.dir");
		System.setProperty("host.edition", "SCP");
		// The SCP name is taken from user.dir, and the test expects the folder above bin. user.dir
		// is restored afterwards.
		System.setProperty("user.dir", "/opt/SupportCenter/bin");
		assertEquals("SupportCenter", sdphaUtil.getProductName());
		System.setProperty("user.dir", userDir);
		System.setProperty("host.edition", "none");
		// An edition that matches none of the known ones gives a single space, not an empty string
		// or null.
		assertEquals(" ", sdphaUtil.getProductName());
		// Cleared so later tests in this JVM see the default edition.
		System.clearProperty("host.edition");
	}
}
