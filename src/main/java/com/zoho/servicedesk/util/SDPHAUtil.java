/*
 * Configures a two-server high-availability setup from a JSON request and keeps the stored
 * settings, the configuration files and the audit trail in step. haSetupProcess is the entry
 * point: it validates the submitted IPs, interface ids, subnet masks and mail list, rewrites
 * ha.conf, wrapper.conf and the module XML on the primary host through UNC-style paths, writes
 * changed values into the HAConfig table, records an audit entry through addHistory, copies the
 * edited files to the secondary host with an external copy command and finally mails the
 * configured recipients. Stored values are read through getHAConfigValue and getHAConfAsJSON, both
 * backed by CacheUtil entries registered against the HAConfig table. getHistoryForModule reads the
 * audit rows back as JSON, and updateScheduleTimePeriod copies a polling period from ha.conf into
 * the scheduler table.
 */
package com.zoho.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.sdpod.v3api.FieldDiff;
import com.manageengine.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDPHAUtil {

	private static final Logger LOG = Logger.getLogger(SDPHAUtil.class.getName());

	/**
	 * Shared instance created on the first getInstance call; the class has no other fields, so all
	 * of its state lives in CacheUtil, the database and the files it edits.
	 */
	private static SDPHAUtil sdphaUtil = null;

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static SDPHAUtil getInstance() throws Exception {
		if (sdphaUtil == null) {
			sdphaUtil = new SDPHAUtil();
		}
		return sdphaUtil;
	}

	/**
	 * Returns a JSON view of the stored settings for the given action, taken from the HA cache
	 * group when present. On a miss each value is read through getHAConfigValue: both IPs are
	 * always put, "getHAConfig" adds the network, mail, mode and alias keys, "getHAConfigrepl"
	 * adds the two user names, and any other action gets only the IPs. org.json's put with a null
	 * value removes the key, so a setting stored as null is absent from the result rather than
	 * present as null, which is why addHistory tests keys with has().
	 */
	public JSONObject getHAConfAsJSON(String action) throws Exception {
		JSONObject haConf = (JSONObject) CacheUtil.getFromCache("HA", action);
		LOG.log(Level.FINE, "cached data for {0}", action);
		if (haConf == null) {
			LOG.log(Level.INFO, "Cached data object is empty hence getting data from database");
			haConf = new JSONObject();
			haConf.put("primary_server_IP", getHAConfigValue("PRIMARY_IP"));
			haConf.put("secondary_server_IP", getHAConfigValue("SECONDARY_IP"));
			if ("getHAConfig".equals(action)) {
				haConf.put("nic_primary_server", getHAConfigValue("PRIMARY_NIC"));
				haConf.put("nic_secondary_server", getHAConfigValue("SECONDARY_NIC"));
				haConf.put("virtual_IP", getHAConfigValue("VIRTUAL_IP"));
				haConf.put("subnet_primary_server", getHAConfigValue("PRIMARY_SUBNET"));
				haConf.put("subnet_secondary_server", getHAConfigValue("SECONDARY_SUBNET"));
				haConf.put("email_addresses", getHAConfigValue("EMAIL_ID"));
				haConf.put("is_HA_enabled", getHAConfigValue("HAMODE"));
				haConf.put("common_alias_name", getHAConfigValue("COMMON_ALIAS_NAME"));
				haConf.put("mode_of_operation", getHAConfigValue("MODE_OF_OPERATION"));
			} else if ("getHAConfigrepl".equals(action)) {
				haConf.put("username_primary_server", getHAConfigValue("PRIMARY_USERNAME"));
				haConf.put("username_secondary_server", getHAConfigValue("SECONDARY_USERNAME"));
			}
			ArrayList<String> tableNames = new ArrayList<>();
			tableNames.add("HAConfig");
			tableNames.add("GlobalConfig");
			// On a miss the object returned is the same instance placed in the cache, so a caller
			// that adds keys to it must copy it first, as haSetupProcess does for the replication
			// view.
			CacheUtil.addToCache("HA", action, haConf, tableNames);
			LOG.log(Level.INFO, "extracted from db - haconfig table values:");
			LOG.log(Level.FINE, haConf.toString());
		}
		LOG.log(Level.INFO, "the value returned by the method gethaconfasjson:");
		LOG.log(Level.FINE, haConf.toString());
		return haConf;
	}

	private boolean isValidEmailAddress(String email_address) throws Exception {
		int posdot = email_address.indexOf(".");
		int posat = email_address.indexOf("@");
		int lastposat = email_address.lastIndexOf("@");
		if (posdot >= 0 && posat >= 0 && lastposat == posat) {
			int email_length = email_address.length();

			if ((email_address.charAt(email_length - 1) != '.') && (email_address.charAt(0) != '@')
					&& (email_address.charAt(email_length - 1) != '@') && (email_address.charAt(0) != '.')
					&& (email_address.charAt(0) != '-') && (email_address.charAt(email_length - 1) != '-')
					&& (email_address.charAt(email_length - 1) != '_')
					&& (email_address.charAt(email_length - 2) != '.')
					&& (email_address.charAt(email_length - 2) != '-')
					&& (email_address.charAt(email_length - 2) != '_')) {

				int indexForDot = email_address.indexOf(".");
				if (!(email_address.charAt(indexForDot - 1) == '.' || email_address.charAt(indexForDot + 1) == '.')) {

					int indexforAt = email_address.indexOf("@");
					if (!(Character.toString(email_address.charAt(indexforAt - 1)).matches("[a-zA-Z0-9]")
							&& Character.toString(email_address.charAt(indexforAt + 1)).matches("[a-zA-Z0-9]"))) {
						return false;
					}

				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Accepts strings made only of hex digits, '-', '{' and '}', so a braced or bare interface id
	 * both pass. The '*' quantifier also matches the empty string, which is why haSetupProcess
	 * tests for empty input before calling this.
	 */
	private boolean isValidNICAddress(String nic_address) {
		String ePattern = "^[A-Fa-f0-9-{}]*$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(nic_address);
		return m.matches();
	}

	private boolean isSubnetValid(String subnetMask) {
		int octate_value = 0;
		int counter = 0;
		boolean bool_subnetValid = false;
		// Octet values made of leading one bits followed by zero bits, from none set (0) to all
		// eight set (255).
		int[] validOctate = { 0, 128, 192, 224, 240, 248, 252, 254, 255 };
		String[] subnet_octate = subnetMask.split("\\.");
		if (subnet_octate.length < 4) {
			return bool_subnetValid;
		} else {
			for (int iter = 0; iter < subnet_octate.length; iter++) {
				octate_value = Integer.parseInt(subnet_octate[iter]);
				if (octate_value == 0 && iter == 0) {
					break;
				} else {
					for (int j = 0; j < validOctate.length; j++) {
						if (octate_value == validOctate[j]) {
							counter++;
							break;
						}
					}
				}
			}
			if (counter == subnet_octate.length) {
				bool_subnetValid = true;
			}
			return bool_subnetValid;
		}
	}

	/**
	 * Adds or removes the HA start/stop processor entry in the module XML at the given path,
	 * acting only when the requested mode differs from the HAMODE value currently stored. The file
	 * is parsed into a DOM, changed in memory and written back over itself by the same
	 * Transformer; when neither branch applies, the file is not rewritten. The caller must run
	 * this before storing the new HAMODE, because after that the comparison finds the two equal
	 * and nothing changes.
	 */
	public void updateMode(String is_HA_enabled, String fileLocation_Module_Primary) throws Exception {

		String hamode_db = getHAConfigValue("HAMODE");
		File file = new File(fileLocation_Module_Primary);
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		Document document = builder.parse(file);
		document.getDocumentElement().normalize();
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		// The output target is the parsed file itself, so each transform replaces its contents
		// with the whole modified document.
		StreamResult result = new StreamResult(file);
		NodeList nList = document.getElementsByTagName("ModuleStartStopProcessor");

		// module-startstop-processors.xml is only changed when the requested HA mode
		// differs from the HAMODE stored in the database
		if ("Enabled".equalsIgnoreCase(is_HA_enabled) && !is_HA_enabled.equals(hamode_db)) {
			// The first matched element gets a new processor element appended as its child, and
			// the file is written once before leaving the loop. The NodeList is live, and the
			// break also keeps the loop from reaching the element just appended.
			for (int i = 0; i < nList.getLength(); i++) {
				Node node = nList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					Element property = document.createElement("ModuleStartStopProcessor");
					property.setAttribute("PROCESSOR_NAME", "HA");
					property.setAttribute("CLASSNAME", "com.zoho.mickey.ha.HAImpl");
					eElement.appendChild(property);
					transformer.setOutputProperty(OutputKeys.INDENT, "no");
					transformer.transform(source, result);
					break;
				}
			}
		}

		// Removes the first processor element whose PROCESSOR_NAME is HA, writes the file and
		// stops; if no element has that name, nothing is written.
		if ("Disabled".equalsIgnoreCase(is_HA_enabled) && !is_HA_enabled.equals(hamode_db)) {
			for (int i = 0; i < nList.getLength(); i++) {
				Node node = nList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					if ("HA".equals(eElement.getAttribute("PROCESSOR_NAME"))) {
						eElement.getParentNode().removeChild(eElement);
						transformer.setOutputProperty(OutputKeys.INDENT, "no");
						transformer.transform(source, result);
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes value into PARAMVALUE of the HAConfig rows selected by CATEGORY through an update
	 * query. Nothing is inserted, so a category with no row stays absent.
	 */
	public void updateHAConfigValue(String category, String value) throws Exception {

		UpdateQuery updateQuery = new UpdateQueryImpl("HAConfig");
		updateQuery.setCriteria(new Criteria(Column.getColumn("HAConfig", "CATEGORY"), category, 0));
		updateQuery.setUpdateColumn("PARAMVALUE", value);
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Removes the node-details rows recorded for one IP, querying first and deleting with the same
	 * criteria only when rows exist. haSetupProcess calls it with the old stored IP just before
	 * storing a new one.
	 */
	private void deleteFOSNodeDetails(String ipAddress) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("FOSNodeDetails", "IP"), ipAddress, 0);
		DataObject nodeDataObject = ResourcesUtil.getInstance().get("FOSNodeDetails", criteria);
		if (nodeDataObject != null && !nodeDataObject.isEmpty()) {
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	/**
	 * Runs the program at filePath, adding adapterName as one extra argument when given, and
	 * treats exit code 0 as the interface being up. ProcessBuilder passes arguments without a
	 * shell, so the braced interface id reaches the program as a single argument.
	 */
	private boolean isInterfaceUp(String adapterName, String filePath) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(filePath);
		if (adapterName != null) {
			pb.command().add(adapterName);
		}
		int status = execute(pb);
		return status == 0;
	}

	/**
	 * Starts the command with stderr merged into stdout, blocks until it exits and returns the
	 * exit code. Any start or wait failure, including interruption, is rethrown as an unchecked
	 * RuntimeException naming the command, so callers of isInterfaceUp get that exception rather
	 * than a false result.
	 */
	private static int execute(ProcessBuilder pb) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("EXECUTE: " + concat(pb.command()));
		}
		pb.redirectErrorStream(true);
		try {
			Process proc = pb.start();
			int status = proc.waitFor();
			LOG.log(Level.INFO, "{0}. ret-code: {1}", new Object[] { concat(pb.command()), status });
			return status;
		} catch (Exception exp) {
			throw new RuntimeException("Error while executing the command [" + concat(pb.command()) + "]", exp);
		}
	}

	/**
	 * Joins the command parts with single spaces for log messages; null or an empty list gives an
	 * empty string. Each part is followed by a space and the last space is deleted, so
	 * ["ifcheck.exe", "{1A}"] becomes "ifcheck.exe {1A}".
	 */
	private static String concat(List<String> strList) {
		if (strList == null || strList.isEmpty()) {
			return "";
		}

		StringBuilder buff = new StringBuilder();
		for (String str : strList) {
			buff.append(str).append(' ');
		}
		buff.deleteCharAt(buff.length() - 1);
		return buff.toString();
	}

	/**
	 * Sends a configuration-success mail to the stored EMAIL_ID list, one message per
	 * comma-separated address. The body depends on the action and, for "haConfig", on the stored
	 * MODE_OF_OPERATION; any other combination sends an empty body. Every return statement yields
	 * "SUCCESS", including the no-address and exception paths, which are only logged, so the
	 * caller cannot tell a failed send from a sent one.
	 */
	private String sendEMailNotification(String action) throws Exception {
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String email_address = getHAConfigValue("EMAIL_ID");
			if (email_address != null && !email_address.isEmpty()) {
				// String.split drops trailing empty strings, so a value made only of commas, such
				// as ",,", yields an empty array and falls to the else branch, which mails the raw
				// string. Any other non-empty value gives at least one element.
				String[] toaddress = email_address.split(",");
				String message = "";
				if (toaddress.length > 0) {
					for (String mailto : toaddress) {
						if ("haConfig".equalsIgnoreCase(action)) {
							if ("FOS".equals(getInstance().getHAConfigValue("MODE_OF_OPERATION"))) {

								message = bnd.getString("sdp.fos.configuration.success", new String[] { "Failover Service" });
							} else if ("DR".equals(getInstance().getHAConfigValue("MODE_OF_OPERATION"))) {
								message = bnd.getString("sdp.fos.configuration.success", new String[] { "Disaster Recovery" });
							}
						} else if ("haConfig_repl".equalsIgnoreCase(action)) {
							message = bnd.getString("sdp.fos.configuration.success", new String[] { "File Replication" });
						}
						// The subject comes from the sdp.fos.notification.message key; the body is
						// the text chosen above for this action and mode.
						NotificationFactory.getInstance().sendMailNotification(mailto,
								bnd.getString("sdp.fos.notification.message"), message);
					}
					return "SUCCESS";
				} else {
					if ("haConfig".equalsIgnoreCase(action)) {
						if ("FOS".equals(getInstance().getHAConfigValue("MODE_OF_OPERATION"))) {

							message = bnd.getString("sdp.fos.configuration.success", new String[] { "Failover Service" });
						} else if ("DR".equals(getInstance().getHAConfigValue("MODE_OF_OPERATION"))) {
							message = bnd.getString("sdp.fos.configuration.success", new String[] { "Disaster Recovery" });
						}
					} else if ("haConfig_repl".equalsIgnoreCase(action)) {
						message = bnd.getString("sdp.fos.configuration.success", new String[] { "File Replication" });
					}

					NotificationFactory.getInstance().sendMailNotification(email_address,
							bnd.getString("sdp.fos.notification.message"), message);
					return "SUCCESS";
				}
			} else {
				LOG.log(Level.SEVERE, "email address is not specified");
				return "SUCCESS";
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "exception while sending mail notification", e);
			return "SUCCESS";
		}
	}

	/**
	 * Returns PARAMVALUE for one category from a cached copy of the whole HAConfig table, stored
	 * under HACONFIG_DO and registered against HAConfig. The table is reloaded only when the cache
	 * is empty or the cached object lacks the table, so one database read serves the later
	 * lookups. The value may be null, which haSetupProcess takes to mean the setting was never
	 * saved.
	 */
	public String getHAConfigValue(String category) throws Exception {

		ArrayList tblName = new ArrayList();
		tblName.add("HAConfig");
		DataObject haDob = (DataObject) CacheUtil.getFromCache("HACONFIG_DO");
		if (haDob == null || !haDob.containsTable("HAConfig")) {
			LOG.log(Level.INFO, "Cached DO is null, extracting data from db");
			haDob = ResourcesUtil.getInstance().get("HAConfig", (Criteria) null);
			CacheUtil.addToCache("HACONFIG_DO", haDob, tblName);
		}
		Criteria criteria = new Criteria(Column.getColumn("HAConfig", "CATEGORY"), category, 0);
		Row row = haDob.getRow("HAConfig", criteria);

		String returnValue = row.getString("PARAMVALUE");
		LOG.log(Level.FINE, "value returned by getHAConfigValue is {0} for category {1}",
				new String[] { returnValue, category });
		return returnValue;
	}

	/**
	 * Reads an encrypted setting and decrypts it. A null stored value is returned as null and an
	 * empty one as empty, without decrypting. When the read or the decryption throws, the
	 * exception is logged and the value held so far is returned, which is "" if the read itself
	 * failed.
	 */
	public String getDecryptPassword(String category) {
		String returnVal = "";
		try {
			returnVal = getHAConfigValue(category);
			if (returnVal != null && !returnVal.isEmpty()) {
				returnVal = CryptoUtil.decrypt(returnVal);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception occured during read operation", e.getMessage());
		}
		return returnVal;
	}

	/**
	 * Records an admin audit entry for an HA save. paramMap carries a fixed entity id of 1, the
	 * operation and the module chosen by actionmode. For "add" the whole submitted JSON is
	 * attached as currentValue and no field diffs are computed. For "edit" each changed setting
	 * becomes a FieldDiff holding a localized label, the old value and the new value. isupgrade
	 * skips the subnet and HA-mode comparisons. oldJson must be the stored state captured before
	 * the save.
	 */
	public void addHistory(final String actionmode, boolean is_action_updated, final JSONObject jsonResponse, final JSONObject oldJson, final boolean isupgrade)
			throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		String modeHA = "disaster";
		paramMap.put("entityId", 1L);
		if (is_action_updated) {
			paramMap.put("operation", "edit");
		} else {
			paramMap.put("operation", "add");
			paramMap.put("currentValue", jsonResponse);
		}
		if ("haConfig".equals(actionmode)) {
			paramMap.put("module", "fosConfiguration");
		} else if ("haConfig_repl".equals(actionmode)) {
			paramMap.put("module", "fosReplication");
		}
		if (is_action_updated) {
			// get throws JSONException when a key is absent, so when is_action_updated is true
			// both objects must hold both IPs.
			if (!jsonResponse.get("primary_server_IP").equals(oldJson.get("primary_server_IP"))) {
				fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.primaryserver"), oldJson.get("primary_server_IP"), jsonResponse.get("primary_server_IP")));
			}
			if (!jsonResponse.get("secondary_server_IP").equals(oldJson.get("secondary_server_IP"))) {
				fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.secondaryserver"), oldJson.get("secondary_server_IP"), jsonResponse.get("secondary_server_IP")));
			}
			if ("haConfig".equals(actionmode)) {
				// The network fields exist only in failover mode, and modeHA switches the later
				// email label from "disaster" to "failover".
				if (jsonResponse.get("mode_of_operation").equals("FOS")) {
					modeHA = "failover";
					// The value is compared only when both objects hold the NIC key; otherwise the
					// branch below may log the submitted value against a null previous value.
					if (jsonResponse.has("nic_primary_server") && oldJson.has("nic_primary_server")) {
						if (!jsonResponse.get("nic_primary_server").equals(oldJson.get("nic_primary_server"))) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.nicprimary"), oldJson.get("nic_primary_server"), jsonResponse.get("nic_primary_server")));
						}
					} else {
						if (jsonResponse.has("nic_primary_server") && jsonResponse.get("nic_secondary_server") != null) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.nicprimary"), null, jsonResponse.get("nic_primary_server")));
						}
					}
					// Empty strings are not treated as changes here. A changed pair is logged only
					// when both old and new are non-empty, a key present only in the new JSON is
					// logged only when non-empty, and a key present only in the old JSON is logged
					// only when the old value was non-empty.
					if (!isupgrade) {
						if (jsonResponse.has("subnet_primary_server")) {
							if (oldJson.has("subnet_primary_server")) {
								if (!(jsonResponse.get("subnet_primary_server").equals(oldJson.get("subnet_primary_server"))) && !(jsonResponse.getString("subnet_primary_server").isEmpty()) && jsonResponse.get("subnet_primary_server") != null && !(oldJson.getString("subnet_primary_server").isEmpty()) && oldJson.get("subnet_primary_server") != null ){
									fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetprimary"), oldJson.get("subnet_primary_server"), jsonResponse.get("subnet_primary_server")));
								}
							} else {
								if (!(jsonResponse.getString("subnet_primary_server").isEmpty()) && jsonResponse.get("subnet_primary_server") != null) {
								fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetprimary"), null, jsonResponse.get("subnet_primary_server")));	
								}
							}
						} else {
							if (oldJson.has("subnet_primary_server")) {
								if (!(oldJson.getString("subnet_primary_server").isEmpty()) && oldJson.get("subnet_primary_server") != null) {
									fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetprimary"), oldJson.get("subnet_primary_server"), null));
								}
							}
						}
					}
					if (jsonResponse.has("nic_secondary_server") && oldJson.has("nic_secondary_server")) {
						if (!jsonResponse.get("nic_secondary_server").equals(oldJson.get("nic_secondary_server"))) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.nicsecondary"), oldJson.get("nic_secondary_server"), jsonResponse.get("nic_secondary_server")));
						}
					} else {
						if (jsonResponse.has("nic_secondary_server") && jsonResponse.get("nic_secondary_server") != null) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.nicsecondary"), null, jsonResponse.get("nic_secondary_server")));
						}
					}

					if (!isupgrade) {
						if (jsonResponse.has("subnet_secondary_server")) {
							if (oldJson.has("subnet_secondary_server")) {
								if (!(jsonResponse.get("subnet_secondary_server").equals(oldJson.get("subnet_secondary_server"))) && !(jsonResponse.getString("subnet_secondary_server").isEmpty()) && jsonResponse.get("subnet_secondary_server") != null && !(oldJson.getString("subnet_secondary_server").isEmpty()) && oldJson.get("subnet_secondary_server") != null ) {
									fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetsecondary"), oldJson.get("subnet_secondary_server"), jsonResponse.get("subnet_secondary_server")));
								}
							} else {
								if (!(jsonResponse.getString("subnet_secondary_server").isEmpty()) && jsonResponse.get("subnet_secondary_server") != null) {
								fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetsecondary"), null, jsonResponse.get("subnet_secondary_server")));	
								}
							}
						} else {
							if (oldJson.has("subnet_secondary_server")) {
								if (!(oldJson.getString("subnet_secondary_server").isEmpty()) && oldJson.get("subnet_secondary_server") != null) {
									fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.subnetsecondary"), oldJson.get("subnet_secondary_server"), null));
								}
							}
						}
					}

					// The virtual IP follows the same has-then-compare pattern as the NIC fields.
					if (jsonResponse.has("virtual_IP")&& oldJson.has("virtual_IP")) {
						if (!jsonResponse.get("virtual_IP").equals(oldJson.get("virtual_IP"))) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.virtualip"), oldJson.get("virtual_IP"), jsonResponse.get("virtual_IP")));
						}
					} else {
						if (jsonResponse.has("virtual_IP")  && jsonResponse.get("virtual_IP") != null) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.virtualip"), null, jsonResponse.get("virtual_IP")));
						}
					}
				}
				// Alias and email diffs run for both failover and disaster-recovery saves and use
				// the same empty-value rules as the subnets.
				if (jsonResponse.has("common_alias_name")) {
					if (oldJson.has("common_alias_name")) {
						if (!(jsonResponse.get("common_alias_name").equals(oldJson.get("common_alias_name"))) && !(jsonResponse.getString("common_alias_name").isEmpty()) && jsonResponse.get("common_alias_name") != null && !(oldJson.getString("common_alias_name").isEmpty()) && oldJson.get("common_alias_name") != null ) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.commonaliasname"), oldJson.get("common_alias_name"), jsonResponse.get("common_alias_name")));
						}
					} else {
						if (!(jsonResponse.getString("common_alias_name").isEmpty()) && jsonResponse.get("common_alias_name") != null) {
						fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.commonaliasname"), null, jsonResponse.get("common_alias_name")));	
						}
					}
				} else {
					if (oldJson.has("common_alias_name")) {
						if (!(oldJson.getString("common_alias_name").isEmpty()) && oldJson.get("common_alias_name") != null) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.fos.configuration.commonaliasname"), oldJson.get("common_alias_name"), null));
						}
					}
				}

				if (jsonResponse.has("email_addresses")) {
					if (oldJson.has("email_addresses")) {
						if (!(jsonResponse.get("email_addresses").equals(oldJson.get("email_addresses"))) && !(jsonResponse.getString("email_addresses").isEmpty()) && jsonResponse.get("email_addresses") != null && !(oldJson.getString("email_addresses").isEmpty()) && oldJson.get("email_addresses") != null ) {
							// The email label is filled with modeHA, so the same bundle key reads
							// as failover or disaster text depending on the new mode.
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.backup.settings.fos.mailto.text",new String[]{modeHA}), oldJson.get("email_addresses"), jsonResponse.get("email_addresses")));
						}
					} else {
						if (!(jsonResponse.getString("email_addresses").isEmpty()) && jsonResponse.get("email_addresses") != null) {
						fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.backup.settings.fos.mailto.text",new String[]{modeHA}), null, jsonResponse.get("email_addresses")));	
						}
					}
				} else {
					if (oldJson.has("email_addresses")) {
						if (!(oldJson.getString("email_addresses").isEmpty()) && oldJson.get("email_addresses") != null) {
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.backup.settings.fos.mailto.text",new String[]{modeHA}), oldJson.get("email_addresses"), null));
						}
					}
				}

				// A mode change is logged with a literal English label rather than a bundle key,
				// and an empty new mode is not logged.
				if (!(jsonResponse.get("mode_of_operation").equals(oldJson.get("mode_of_operation"))) && !(jsonResponse.getString("mode_of_operation").isEmpty()) && jsonResponse.get("mode_of_operation") != null) {
					fieldDiffArrayList.add(new FieldDiff(
							"mode of operation",
							oldJson.get("mode_of_operation"),
							jsonResponse.get("mode_of_operation")));
				}

				// When the two modes differ, the HA-enabled label follows the old mode. Traced:
				// new FOS with old FOS uses the failover label, new FOS with old DR the
				// disaster-recovery label, new DR with old DR the disaster-recovery label, and new
				// DR with old FOS the failover label; any other old mode adds nothing.
				if (!isupgrade) {
					if (!(jsonResponse.get("is_HA_enabled").equals(oldJson.get("is_HA_enabled")))) {
						if (jsonResponse.get("mode_of_operation").equals("FOS")) {
							if (oldJson.get("mode_of_operation").equals("FOS")) {
								fieldDiffArrayList.add(new FieldDiff(
										bnd.getString("sdp.fos.configuration.mode"),
										oldJson.get("is_HA_enabled"),
										jsonResponse.get("is_HA_enabled")));
							} else if (oldJson.get("mode_of_operation").equals("DR")) {
								fieldDiffArrayList.add(new FieldDiff(
										bnd.getString("dr.configuration.mode"),
										oldJson.get("is_HA_enabled"),
										jsonResponse.get("is_HA_enabled")));
							}
						} else if (jsonResponse.get("mode_of_operation").equals("DR")) {
							if (oldJson.get("mode_of_operation").equals("DR")) {
								fieldDiffArrayList.add(new FieldDiff(
										bnd.getString("dr.configuration.mode"),
										oldJson.get("is_HA_enabled"),
										jsonResponse.get("is_HA_enabled")));
							} else if (oldJson.get("mode_of_operation").equals("FOS")) {
								fieldDiffArrayList.add(new FieldDiff(
										bnd.getString("sdp.fos.configuration.mode"),
										oldJson.get("is_HA_enabled"),
										jsonResponse.get("is_HA_enabled")));
							}
						}
					}
				}
			} else if ("haConfig_repl".equals(actionmode)) {
				// Replication saves compare only the user names and the encrypted password keys,
				// in addition to the IP diffs above, which apply to both actions.
				if (!(jsonResponse.get("username_primary_server").equals(oldJson.get("username_primary_server")))) {
					LOG.log(Level.INFO, "inside username of primary");
					fieldDiffArrayList
							.add(new FieldDiff(
									bnd.getString("sdp.fos.configuration.primary") + " "
											+ bnd.getString("common.username"),
									oldJson.get("username_primary_server"),
									jsonResponse.get("username_primary_server")));
				}
				if (!(jsonResponse.get("username_secondary_server").equals(oldJson.get("username_secondary_server")))) {
					LOG.log(Level.INFO, "inside username of secondary");
					fieldDiffArrayList
							.add(new FieldDiff(
									bnd.getString("sdp.fos.configuration.secondary") + " "
											+ bnd.getString("common.username"),
									oldJson.get("username_secondary_server"),
									jsonResponse.get("username_secondary_server")));

				}

				// "*****" is the masked placeholder for an unchanged password and is never logged
				// as a change. The values compared and recorded are the encrypted strings, not
				// plaintext. haSetupProcess adds an encrypted key to jsonResponse only when a
				// password was supplied, and to oldJson only when one is stored.
				if (jsonResponse.has("password_primary_server_encrypted") && !jsonResponse.get("password_primary_server_encrypted")
						.equals(oldJson.opt("password_primary_server_encrypted"))
						&& !"*****".equals(jsonResponse.get("password_primary_server_encrypted"))) {
					LOG.log(Level.INFO, "inside password of primary");
					fieldDiffArrayList
							.add(new FieldDiff(
									bnd.getString("sdp.fos.configuration.primary") + " "
											+ bnd.getString("common.password"),
									oldJson.opt("password_primary_server_encrypted"),
									jsonResponse.get("password_primary_server_encrypted")));

				}

				if (jsonResponse.has("password_secondary_server_encrypted") && !jsonResponse.get("password_secondary_server_encrypted")
						.equals(oldJson.opt("password_secondary_server_encrypted"))
						&& !"*****".equals(jsonResponse.get("password_secondary_server_encrypted"))) {
					LOG.log(Level.INFO, "inside username of secondary");
					fieldDiffArrayList
							.add(new FieldDiff(
									bnd.getString("sdp.fos.configuration.secondary") + " "
											+ bnd.getString("common.password"),
									oldJson.opt("password_secondary_server_encrypted"),
									jsonResponse.get("password_secondary_server_encrypted")));
				}
			}
		}
		LOG.log(Level.FINE, "paramap ->{0} ,actionupdated->{1}", new String[] { paramMap.toString(),
				String.valueOf(is_action_updated) });
		// An "edit" entry is written only when at least one diff was found. An "add" entry is
		// written even with an empty diff list, because the full JSON travels in currentValue.
		if (fieldDiffArrayList.size() > 0 || "add".equals(paramMap.get("operation"))) {
			try {

				// The thread-local flag is set only around this call and removed in finally, so it
				// does not stay on the thread after either success or failure; the catch rethrows
				// the exception unchanged.
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			} catch (Exception ex) {
				throw ex;
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
		}
	}

	/**
	 * Builds the diff list for one audit row from the already-loaded object, selecting
	 * AdminAuditHistoryDiff rows by HISTORYID without another database read. Entries of an "add"
	 * operation carry only field and current_value; any other operation also gets previous_value.
	 * Errors are logged and the entries built so far are returned.
	 */
	private JSONArray getDiffJson(DataObject historyDO, Row historyRow, Long historyID) {
		JSONArray diffJSONArray = new JSONArray();
		try {
			if (historyDO != null && historyDO.containsTable("AdminAuditHistoryDiff")) {
				DataObject historyDiffDO = historyDO.getDataObject("AdminAuditHistoryDiff", new Criteria(new Column("AdminAuditHistoryDiff", "HISTORYID"), historyID,
						0));
				if (historyDiffDO.containsTable("AdminAuditHistoryDiff")) {
					Iterator diffRowItr = historyDiffDO.getRows("AdminAuditHistoryDiff");
					while (diffRowItr.hasNext()) {
						Row diffRow = (Row) diffRowItr.next();
						JSONObject diffJSON = new JSONObject();
						// The operation comes from the parent audit row, so it is the same for
						// every diff row in this loop.
						String operation = (String) historyRow.get("OPERATION");
						if ("add".equals(operation)) {
							diffJSON.put("field", diffRow.get("COLUMNNAME"));
							diffJSON.put("current_value", diffRow.get("CURRENT_VALUE"));
							diffJSONArray.put(diffJSON);
						} else {
							diffJSON.put("field", diffRow.get("COLUMNNAME"));
							diffJSON.put("previous_value", diffRow.get("PREV_VALUE"));
							diffJSON.put("current_value", diffRow.get("CURRENT_VALUE"));
							diffJSONArray.put(diffJSON);
						}
					}
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.INFO, "Exception occurred", ex);
		}
		return diffJSONArray;
	}

	/**
	 * Returns the audit history of one module as {"history": [...]}, each element holding its
	 * diffs, id, operation name, time, client time and author. A null or blank module returns an
	 * empty object with no history key. Any exception is logged, and whatever was filled in so far
	 * is returned.
	 */
	public JSONObject getHistoryForModule(String module, String sort_order) {
		LOG.log(Level.INFO, "Going to get fos history");
		JSONObject historyObject = new JSONObject();
		if (module == null || module.trim().isEmpty()) {
			return historyObject;
		}

		try {
			JSONArray historyArray = new JSONArray();
			ArrayList<String> tableList = new ArrayList<>();
			tableList.add("AdminAuditHistory");
			tableList.add("AdminAuditHistoryDiff");
			// One query loads both tables for rows whose ENTITY matches module, and getDiffJson
			// later picks each entry's diffs out of this same object.
			Criteria moduleCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), module, 0);
			DataObject fosHistoryDO = ResourcesUtil.getInstance().get(tableList, moduleCriteria);
			if (!fosHistoryDO.isEmpty() && fosHistoryDO.containsTable("AdminAuditHistory")) {
				// The sort flag is true only for the exact string "asc"; null or any other value,
				// such as "desc", gives false.
				fosHistoryDO.sortRows("AdminAuditHistory", new SortColumn[]{new SortColumn(new Column("AdminAuditHistory", "HISTORYID"), "asc".equals(sort_order))});
				Iterator historyItr = fosHistoryDO.getRows("AdminAuditHistory");
				while (historyItr.hasNext()) {
					Row adminAuditHistoryRow = (Row) historyItr.next();
					Long historyId = (Long) adminAuditHistoryRow.get("HISTORYID");
					JSONObject historyJSON = new JSONObject();
					JSONArray diffJSONArray = getDiffJson(fosHistoryDO, adminAuditHistoryRow, historyId);
					historyJSON.put("diff", diffJSONArray);
					historyJSON.put("id", historyId);
					historyJSON.put("operation_name", adminAuditHistoryRow.get("OPERATION"));
					Long userID = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
					// The time display is formatted with the logged-in user's id, while
					// client_time passes the author's id, so the two are produced for different
					// users from the same OPERATIONTIME.
					Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
					Long modifiedTime = (Long) adminAuditHistoryRow.get("OPERATIONTIME");
					JSONObject timeObj = new JSONObject();
					timeObj.put("value", modifiedTime);
					timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(loggedInUserId, modifiedTime, "-"));
					historyJSON.put("time", timeObj);
					JSONObject clientTimeObj = new JSONObject();
					clientTimeObj.put("date", ServiceDeskUtil.getDateAsString(userID, modifiedTime, "N/A", true));
					clientTimeObj.put("time", ServiceDeskUtil.getTimeOnlyAsString(userID, modifiedTime, "N/A", "HH:mm"));
					historyJSON.put("client_time", clientTimeObj);
					Long ownerId = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
					JSONObject byJSON = new JSONObject();
					byJSON.put("id", ownerId);
					byJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownerId));
					historyJSON.put("by", byJSON);

					historyArray.put(historyJSON);
				}
			}
			historyObject.put("history", historyArray);

			// isMDH is added only when both checks pass; otherwise the key is absent rather than
			// set to false.
			if((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){
				historyObject.put("isMDH", true);
			}

			LOG.log(Level.FINE, "history Object :: {0}", historyObject);
			return historyObject;
		} catch (Exception ex) {
			LOG.log(Level.INFO, "Exception occurred", ex);
			return historyObject;
		}
	}

	/**
	 * Copies peer.status.check.time.period from ../conf/ha.conf, relative to the server's user
	 * directory, into the TIME_PERIOD column of the Periodic row for the FOSSDPSchedule schedule.
	 * A missing file or an empty property leaves the schedule unchanged. Parse and database errors
	 * are logged, not thrown; only closing the stream can raise an exception to the caller.
	 */
	public void updateScheduleTimePeriod() throws Exception {
		FileInputStream fis = null;
		try {
			String haFile = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "ha.conf";
			File file = new File(haFile);
			if (file.exists()) {
				fis = new FileInputStream(haFile);
				Properties prop = new Properties();
				prop.load(fis);
				String timePeriod = prop.getProperty("peer.status.check.time.period");
				if (timePeriod != null && !timePeriod.isEmpty() && timePeriod != "5") {
					// Long.parseLong accepts only a plain integer, so a value such as "5s" throws
					// and is logged by the catch below.
					Long scheduleTimePeriod = Long.parseLong(timePeriod);
					Long scheduleId = PersistenceUtil.getIDByNameForSchedule("FOSSDPSchedule");
					ResourcesUtil.getInstance().constructDataObject();
					UpdateQuery updateQuery = new UpdateQueryImpl("Periodic");
					updateQuery.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,0));
					updateQuery.setUpdateColumn("TIME_PERIOD", scheduleTimePeriod);
					ResourcesUtil.getInstance().update(updateQuery);
					LOG.log(Level.INFO, "SDPFOSSchedule time period updated");
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception while updating time period for FOSSDPSchedule", e);
		}
		finally {
			if(fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Returns the product directory name used to build install paths; the checks run in order and
	 * the first match wins. The isSCPLicense branch appends ".." to user.dir without normalizing
	 * and climbs two parents: for user.dir "D:\apps\X\bin" the path is "D:\apps\X\bin\..", its
	 * parent is "D:\apps\X\bin", the next parent is "D:\apps\X", and the result is "X". When no
	 * build type matches or a check throws, a single space is returned, and it then becomes a
	 * directory segment in the paths.
	 */
	protected String getProductName() throws Exception {
		try {
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				return "AssetExplorer";
			}
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				return "ServiceDeskPlus-MSP";
			}
			if (ServiceDeskUtil.getInstance().isSCPLicense()) {
				String SERVER_HOME = System.getProperty("user.dir");
				Path path = Paths.get(SERVER_HOME, "../");
				String dirName = path.getParent().getParent().getFileName().toString();
				return dirName;
			}
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				return "ServiceDesk";
			}
			return " ";
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception while getting product type:", e);
			return " ";
		}
	}

	/**
	 * Runs the copy command built by haSetupProcess for one file. The command string is split on
	 * whitespace into separate arguments and the file name is appended, so "robocopy
	 * //<primary>\…\conf //<secondary>\…\conf" with "ha.conf" becomes four arguments. Output is
	 * read to the end before waitFor, so the child cannot stall on a full pipe, and each line is
	 * logged. Returns "SUCCESS", an error text with the exit code, or the exception message.
	 */
	private String copyFilesToPeer(String argument, String fileName) throws Exception {
		try {
			List<String> commandList = new ArrayList<>();
			for (String part : argument.trim().split("\\s+")) {
				if (!part.isEmpty()) {
					commandList.add(part);
				}
			}
			commandList.add(fileName);

			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			Process process = processBuilder.start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String str = null;
			// Exit codes below 8 mean the copy went through, 8 or above that it failed.
			while ((str = stdInput.readLine()) != null) {
				LOG.log(Level.INFO, str);
			}
			stdInput.close();
			int exitCode = process.waitFor();
			if (exitCode >= 8) {
				LOG.log(Level.SEVERE, "robocopy failed with exit code {0}", exitCode);
				return "Copying " + fileName + " to the secondary server failed (robocopy exit code " + exitCode + ").";
			}
			LOG.log(Level.INFO, "robocopy successfully completed");
			return "SUCCESS";
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception!", e);
			return e.getMessage();
		}
	}

	/**
	 * Applies one HA save request and returns "SUCCESS" or an error text, which is either a
	 * localized bundle message or an exception message. Action "haConfig" carries the failover
	 * (FOS) or disaster-recovery (DR) settings; "haConfig_repl" carries the replication user names
	 * and RSA-encrypted passwords. The steps run in a fixed order: read the input and the old
	 * state, validate, rewrite the files on the primary, update HAConfig rows, write the audit
	 * entry, copy the files to the secondary, then send mail. A failure at any step returns at
	 * once and leaves earlier file or database changes in place.
	 */
	public String haSetupProcess(JSONObject jsonResponse) throws Exception {
		String directory_name = "";
		String action = "";
		String out = "";
		boolean is_action_updated = true;
		String fileLocation_Wrapper_Primary = "";
		String fileLocation_HA_Primary = "";
		String fileLocation_Secondary = "";
		String fileLocation_HA_Temp_secondary = "";
		String fileLocation_Secondary_module = "";
		String fileLocation_Module_Primary = "";
		String robocopy_to_secondary_HA = "";
		String robocopy_to_secondary_Wrapper = "";
		String robocopy_to_secondary_module = "";
		String primary_server_IP = "";
		String secondary_server_IP = "";
		String nic_primary_server = "";
		String nic_secondary_server = "";
		String virtual_IP = "";
		String is_HA_enabled = "";
		String remote_installation_dir = "";
		String subnet_primary_server = "";
		String subnet_secondary_server = "";
		String email_addresses = "";
		String common_alias_name = "";
		String username_primary_server = "";
		String username_secondary_server = "";
		String password_primary_server = "";
		String password_secondary_server = "";
		String password_primary_server_encrypted = "";
		String password_secondary_server_encrypted = "";
		String nic_prefix = "{";
		String nic_suffix = "}";
		// This stays "" when ha.conf is missing or unreadable. The IP and subnet checks are
		// enforced only when it equals "false", so with "" they are skipped. The virtual IP check
		// is enforced unless it equals "true", so it still runs.
		String isSkipValidation="";
		String mode_of_operation="";
		JSONObject oldJson = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// getString throws JSONException for a missing key, so action and both IPs must be present
		// in every request, and the network fields must be present whenever mode_of_operation is
		// FOS.
		action = jsonResponse.getString("action");
		primary_server_IP = jsonResponse.getString("primary_server_IP");
		secondary_server_IP = jsonResponse.getString("secondary_server_IP");
		if ("haConfig".equalsIgnoreCase(action)) {
			mode_of_operation = jsonResponse.getString("mode_of_operation");
			LOG.log(Level.INFO, "mode_of_operation value ->{0}", mode_of_operation);
			if ("FOS".equals(mode_of_operation)) {
				nic_primary_server = jsonResponse.getString("nic_primary_server");
				// The primary interface id is later passed as an argument to ifcheck.exe, so it
				// goes through removeOSCommandInjectionChars first; the secondary id is only
				// validated, stored and written to ha.conf.
				nic_primary_server = com.manageengine.servicedesk.security.SecurityUtil.getInstance().removeOSCommandInjectionChars(nic_primary_server);
				nic_secondary_server = jsonResponse.getString("nic_secondary_server");
				virtual_IP = jsonResponse.getString("virtual_IP");
				subnet_primary_server = jsonResponse.getString("subnet_primary_server");
				subnet_secondary_server = jsonResponse.getString("subnet_secondary_server");
			}
			email_addresses = jsonResponse.getString("email_addresses");
			common_alias_name = jsonResponse.getString("common_alias_name");
			is_HA_enabled = jsonResponse.getString("is_HA_enabled");
			// A null MODE_OF_OPERATION means no failover or disaster-recovery setup has been saved
			// yet (a replication save stores only the IPs), so the audit entry is recorded as "add"
			// rather than "edit".
			if (getHAConfigValue("MODE_OF_OPERATION") == null) {
				is_action_updated = false;
			}
			// This snapshot of the stored settings is taken before any write, so addHistory
			// compares against the values as they were before the save.
			oldJson = getHAConfAsJSON("getHAConfig");
		}
		if ("haConfig_repl".equalsIgnoreCase(action)) {
			LOG.log(Level.FINE, "input json valus is -->{0}", jsonResponse.toString());
			username_primary_server = jsonResponse.getString("username_primary_server");
			username_secondary_server = jsonResponse.getString("username_secondary_server");
			// Passwords arrive RSA-encrypted and are decrypted to plaintext here. They are later
			// compared with the decrypted stored value and, when new, encrypted again with
			// CryptoUtil for storage.
			password_primary_server = com.manageengine.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(jsonResponse.getString("password_primary_server"));
			password_secondary_server = com.manageengine.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(jsonResponse.getString("password_secondary_server"));
			// A null PRIMARY_USERNAME marks the first replication save, which is then recorded as
			// "add".
			if (getHAConfigValue("PRIMARY_USERNAME") == null) {
				is_action_updated = false;
			}
			// The object from getHAConfAsJSON can be the cached instance, so it is copied through
			// toMap before the password keys are added; adding them directly would change what
			// later cache readers see.
			oldJson = new JSONObject(getHAConfAsJSON("getHAConfigrepl").toMap());
			oldJson.put("password_primary_server_encrypted", getHAConfigValue("PRIMARY_PASSWORD"));
			oldJson.put("password_secondary_server_encrypted", getHAConfigValue("SECONDARY_PASSWORD"));
		}
		// The literal yields two backslash characters in the value. When ha.conf is loaded as
		// Properties, as this class does, the pair reads back as one separator between the fixed
		// parent folder and the product directory.
		directory_name = getProductName();
		remote_installation_dir = "ManageEngine\\\\" + directory_name;
		FileInputStream fis = null;
		try {
			// Only skip.validation is read from the local ha.conf here; a present file with an
			// empty or absent property gives "false".
			String haFile = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "ha.conf";
			File fileHA = new File(haFile);
			if (fileHA.exists()) {
				fis = new FileInputStream(haFile);
				Properties prop = new Properties();
				prop.load(fis);
				if ((prop.getProperty("skip.validation") != null)
						&& (!prop.getProperty("skip.validation").isEmpty())) {
					isSkipValidation = prop.getProperty("skip.validation");
				} else {
					isSkipValidation = "false";
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.INFO,
					"Exception while getting skip.validation property", ex);
		} finally {
			if(fis!=null){
				fis.close();
			}
		}
		//Validation for Primary server IP
		if (primary_server_IP != null && !primary_server_IP.isEmpty()) {
			// A null or empty primary IP skips every later step and returns the primary IP error
			// from the outer else.
			boolean primary_server_valid = IPUtil.isValidIPv4(primary_server_IP);
			if (!primary_server_valid&&"false".equals(isSkipValidation)) {
				LOG.log(Level.SEVERE, "Invalid primary Server IP");
				out = bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("sdp.fos.configuration.primaryserver")});
				return out;
			} else {
				if (primary_server_IP != null && !primary_server_IP.isEmpty()) {
					// On Windows File.separator is a backslash, so these build UNC-style paths of
					// the form //<primary>\…\X\conf\ha.conf that reach the primary's install
					// folder through the network.
					fileLocation_HA_Primary = "//" + primary_server_IP + File.separator + "ManageEngine" + File.separator +
							directory_name + File.separator + "conf" + File.separator+"ha.conf";
					fileLocation_Wrapper_Primary = "//" + primary_server_IP + File.separator + "ManageEngine" + File.separator + directory_name +
							File.separator + "conf" + File.separator+"wrapper.conf";
					// This second ha.conf under tools\HighAvailability is the copy edited with the
					// secondary's values; the copy step later sends that directory's ha.conf to
					// the secondary's conf folder.
					fileLocation_HA_Temp_secondary = "//" + primary_server_IP + File.separator + "ManageEngine" + File.separator + directory_name +
							File.separator + "tools" + File.separator+"HighAvailability"+File.separator+"ha.conf";
					fileLocation_Module_Primary = "//" + primary_server_IP + File.separator + "ManageEngine" + File.separator + directory_name +
							File.separator + "conf" + File.separator+"Persistence"+File.separator+"module-startstop-processors.xml";
					// Each copy command ends with a trailing space and is completed with the
					// secondary destination once that IP has been checked.
					robocopy_to_secondary_HA = "robocopy //" + primary_server_IP + File.separator+"ManageEngine"+File.separator+directory_name+File.separator+
							"tools"+File.separator+"HighAvailability "; 
					robocopy_to_secondary_Wrapper = "robocopy //" + primary_server_IP + File.separator+"ManageEngine"+File.separator+directory_name+File.separator+
							"conf ";
					robocopy_to_secondary_module = "robocopy //" + primary_server_IP + File.separator+"ManageEngine"+File.separator+directory_name
							+File.separator+"conf"+File.separator+"Persistence ";
					BufferedReader reader_primary = null;
					BufferedWriter writer_primary = null;
					BufferedReader reader_wrapper = null;
					BufferedWriter writer_wrapper = null;
					BufferedReader reader_secondary = null;
					BufferedWriter writer_secondary = null;
					String line_secondary = null;
					String line_primary = null;  
					String line_wrapper = null;  		
					// All required files and folders are checked before anything is written, so a
					// missing one returns its error with no file or database change. Exceptions
					// here, such as an unknown host name, return the exception message.
					try {
						//Checking whether ha.conf file is present in primary server temp file location					
						if(!(new File(fileLocation_HA_Temp_secondary).exists())) {
							LOG.log(Level.SEVERE, "ha.conf File Not Found in /tools/HighAvailability or it is not accesible");
							out = bnd.getString("sdp.fos.ha.file.error.primary.temp");
							return out;
						}
						//Checking whether wrapper.conf file is present in primary server conf directory					
						if(!(new File(fileLocation_Wrapper_Primary).exists())) {
							LOG.log(Level.SEVERE, "wrapper.conf File Not Found in /conf or it is not accessible");
							out = bnd.getString("sdp.fos.wrapper.file.error.primary");
							return out;
						}
						//Checking whether ha.conf file is present in primary server conf directory					
						if(!(new File(fileLocation_HA_Primary).exists())) {
							LOG.log(Level.SEVERE, "ha.conf File Not Found in /conf directory or it is not accesible");
							out = bnd.getString("sdp.fos.ha.file.error.primary");
							return out;
						}

						// The secondary IP must be present, differ from the primary and answer
						// isReachable within 8000 ms. Reachability is tested before the format
						// check below, so an unreachable value returns the reachability error
						// first.
						if (secondary_server_IP == null || secondary_server_IP.isEmpty()) {
							LOG.log(Level.SEVERE, "secondary server IP address cannot be null!");
							out = bnd.getString("sdp.fos.secondaryip.error");
							return out;
						} else if (secondary_server_IP.equals(primary_server_IP)) {
							LOG.log(Level.SEVERE, "Primary and Secondary Server IP address cannot be same!");
							out = bnd.getString("sdp.fos.sameip.error");
							return out;
						} else if (!InetAddress.getByName(secondary_server_IP).isReachable(8000)) {
							LOG.log(Level.SEVERE, "Secondary Server IP is not reachable!");
							out = bnd.getString("sdp.fos.secondaryip.reachable.error");
							return out;
						}
						boolean secondary_ip_valid=IPUtil.isValidIPv4(secondary_server_IP);
						// The secondary IP format check follows the same skip rule as the primary
						// IP check.
						if(!secondary_ip_valid&&"false".equals(isSkipValidation)){
							LOG.log(Level.SEVERE, "invalid secondary ip");
							out=bnd.getString("common.invalid.field.error.msg", new String[]{bnd.getString("sdp.fos.configuration.secondaryserver")});
							return out;
						}
						// These are the destination folders on the secondary: conf receives
						// ha.conf and wrapper.conf, and conf\Persistence receives the module XML.
						fileLocation_Secondary = "//" + secondary_server_IP + File.separator + "ManageEngine" + File.separator + directory_name +
								File.separator + "conf";
						fileLocation_Secondary_module = "//" + secondary_server_IP + File.separator + "ManageEngine" + File.separator + directory_name +
								File.separator + "conf" + File.separator + "Persistence";
						robocopy_to_secondary_HA = robocopy_to_secondary_HA + fileLocation_Secondary;
						robocopy_to_secondary_Wrapper = robocopy_to_secondary_Wrapper + fileLocation_Secondary;
						robocopy_to_secondary_module = robocopy_to_secondary_module + fileLocation_Secondary_module;
						//Checking module-start-stop-processor.xml file in primary server location					
						if(!(new File(fileLocation_Module_Primary).exists())) {
							LOG.log(Level.SEVERE, "module-startstop-processors.xml File Not Found");
							out = bnd.getString("sdp.fos.module.file.error.primary");
							return out;
						}
						//Checking conf directory is present in secondary server location
						if(!(new File(fileLocation_Secondary).exists())) {
							LOG.log(Level.SEVERE, "conf Directory Not Found");
							out = bnd.getString("sdp.fos.conf.secondary.error");
							return out;
						}
						//Checking persistence directory is present in secondary server location
						if(!(new File(fileLocation_Secondary_module).exists())) {
							LOG.log(Level.SEVERE, "persistence directory Not Found");
							out = bnd.getString("sdp.fos.persistence.secondary.error");
							return out;
						}
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "Exception occured while reading configuration files", e);
						out = e.getMessage();
						return out;
					}

					//Validation for HAconfig values
					if ("haConfig".equalsIgnoreCase(action)) {
						if("FOS".equals(mode_of_operation)) {
							//Validation for Virtual IP
							if (!virtual_IP.equals(getHAConfigValue("VIRTUAL_IP"))) {
								// This is reached only when the virtual IP differs from the stored
								// value. A stored null never equals the input, so a first save is
								// always validated. A virtual IP that answers within 8000 ms is
								// rejected, because it must not already be bound to a machine.
								if (virtual_IP == null || virtual_IP.isEmpty()) {
									LOG.log(Level.SEVERE, "virtual ip cannot be null");
									out = bnd.getString("sdp.fos.virtualip.error");
									return out;
								} else {
									boolean isVirtualIP_valid = IPUtil.isValidIPv4(virtual_IP);
									if (!isVirtualIP_valid && !"true".equals(isSkipValidation)) {
										LOG.log(Level.SEVERE, "Invalid Virtual IP or Common IP or Public IP!");
										out = bnd.getString("sdp.fos.virtualip.invalid.class");
										return out;
									} else if (InetAddress.getByName(virtual_IP).isReachable(8000)) {
										LOG.log(Level.SEVERE, "Invalid Virtual IP.Virtual IP should not be bound to any machine!");
										out = bnd.getString("sdp.fos.virtualip.invalid.bounded");
										return out;
									}
								}
							}

							//Validation for private Interface of primary server.
							if (!nic_primary_server.equals(getHAConfigValue("PRIMARY_NIC"))) {

								// The primary interface is validated only when it differs from the
								// stored PRIMARY_NIC; an unchanged value skips both the character
								// check and the ifcheck run.
								if (nic_primary_server == null || nic_primary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "NIC address of primary server cannot be null");
									out = bnd.getString("sdp.fos.primary.nic.error");
									return out;
								} else if (!isValidNICAddress(nic_primary_server)) {
									LOG.log(Level.SEVERE, "Invalid Primary NIC address");
									out = bnd.getString("sdp.fos.primary.nic.invalid");
									return out;
								} else {
									String filePath = "//" + primary_server_IP + File.separator+"ManageEngine"+File.separator+directory_name+File.separator+
											"bin"+File.separator+"ifcheck.exe";
									// ifcheck.exe is looked up in the primary's bin folder through
									// the same UNC-style path.
									if (!(new File(filePath).exists())) {
										LOG.log(Level.SEVERE, "ifcheck.exe file not found");
										out = "ifcheck.exe file not found";
										return out;
									} else {
										// Braces are added only where missing, so "1A2B", "{1A2B"
										// and "{1A2B}" all become "{1A2B}". The braced form is
										// what ifcheck receives, what ha.conf and PRIMARY_NIC
										// store, and what a later save compares against.
										if(!nic_primary_server.startsWith(nic_prefix)) {
											nic_primary_server = nic_prefix + nic_primary_server;
										}

										if(!nic_primary_server.endsWith(nic_suffix)) {
											nic_primary_server = nic_primary_server + nic_suffix;
										}
										// A non-zero exit code from ifcheck returns the interface
										// error. A failure to run it throws RuntimeException out
										// of this method, because this step is outside any try.
										boolean isInterfaceUp = isInterfaceUp(nic_primary_server,filePath);
										if (!isInterfaceUp) {
											LOG.log(Level.SEVERE, "Interface is down");
											out = bnd.getString("fos.interface.error");
											return out;
										}
									}
								}
							}

							//Validation for private Interface of secondary server.
							if (!nic_secondary_server.equals(getHAConfigValue("SECONDARY_NIC"))) {

								// The secondary interface is checked only for presence and allowed
								// characters, not with ifcheck, and it is stored without added
								// braces.
								if (nic_secondary_server == null || nic_secondary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "NIC address of secondary server cannot be null");
									out = bnd.getString("sdp.fos.secondary.nic.error");
									return out;
								} else if (!isValidNICAddress(nic_secondary_server)) {
									LOG.log(Level.SEVERE, "Invalid secondary NIC address");
									out = bnd.getString("sdp.fos.secondary.nic.invaild");
									return out;
								}
							}

							//Validation for subnet mask values of both servers.
							if (!subnet_primary_server.equals(getHAConfigValue("PRIMARY_SUBNET"))) {
								// An empty primary subnet is accepted with a log message. The
								// ha.conf rewrite then keeps the existing netmask line, and
								// PRIMARY_SUBNET is set to empty if it differed.
								if (subnet_primary_server == null || subnet_primary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "Subnet mask of primary server is null!Default value will be taken");
								} else {
									boolean subnet_primary_valid = isSubnetValid(subnet_primary_server);
									if (!subnet_primary_valid && "false".equals(isSkipValidation)) {
										LOG.log(Level.SEVERE, "invalid primary subnet mask");
										out = bnd.getString("sdp.fos.primary.subnet.invalid");
										return out;
									}

								}
							}

							// The same rules apply to the secondary mask; an empty value keeps the
							// netmask line in the secondary's ha.conf.
							if (!subnet_secondary_server.equals(getHAConfigValue("SECONDARY_SUBNET"))) {
								if (subnet_secondary_server == null || subnet_secondary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "Subnet mask of secondary server is null!Default subnet mask will be taken");
								} else {
									boolean subnet_secondary_valid = isSubnetValid(subnet_secondary_server);
									if (!subnet_secondary_valid && "false".equals(isSkipValidation)) {
										LOG.log(Level.SEVERE, "invalid secondary subnet");
										out = bnd.getString("sdp.fos.secondary.subnet.invalid");
										return out;
									}
								}
							}

							// When both masks are given they must be identical, whether or not
							// either one changed.
							if (!(subnet_primary_server == null || subnet_primary_server.isEmpty())) {
								if (!(subnet_secondary_server == null || subnet_secondary_server.isEmpty())) {
									if (!subnet_primary_server.equals(subnet_secondary_server)) {
										LOG.log(Level.SEVERE, "Primary and Secondary server subnet mask should be the same!");
										out = bnd.getString("sdp.fos.subnet.error");
										return out;
									}
								}
							}
						}else if("DR".equals(mode_of_operation)){
							// Disaster recovery needs only a non-empty alias name; its network
							// fields are never read.
							if (common_alias_name == null || common_alias_name.isEmpty()) {
								LOG.log(Level.SEVERE,"common alias name cannot be empty");
								out=bnd.getString("sdp.fos.aliasname.error");
								return out;
							}
						}
						//validation for email address
						if (!(email_addresses == null || email_addresses.isEmpty())) {
							boolean isValidEmail = false;
							String[] toaddress = email_addresses.split(",");
							if(toaddress.length > 0){
								for (String mailto : toaddress) {
									isValidEmail = isValidEmailAddress(mailto);
									if (!isValidEmail) {
										LOG.log(Level.SEVERE, "Invalid Email Address");
										out = bnd.getString("sdp.requests.fieldFormRules.invalidEmail");
										return out;
									}
								}
							}else{		
								isValidEmail = isValidEmailAddress(email_addresses);
								if (!isValidEmail) {
									LOG.log(Level.SEVERE, "Invalid Email Address");
									out = bnd.getString("sdp.requests.fieldFormRules.invalidEmail");
									return out;
								}
							}
						} else {
							LOG.log(Level.INFO, "Email address is not specified!");
						}
					}
					try {
						if("haConfig_repl".equalsIgnoreCase(action)) {
							// Each password falls into one of three cases. A new value is
							// encrypted with CryptoUtil. A value equal to the decrypted stored one
							// reuses the stored ciphertext. The "*****" placeholder uses the
							// stored ciphertext for ha.conf while jsonResponse keeps the
							// placeholder. The encrypted key put into jsonResponse is what
							// addHistory compares.
							if (!(password_primary_server == null || password_primary_server.isEmpty())) {
								if (!"*****".equals(password_primary_server)) {
									if (!password_primary_server.equals(getDecryptPassword("PRIMARY_PASSWORD"))) {
										password_primary_server_encrypted = CryptoUtil.encrypt(password_primary_server);

									} else {
										password_primary_server_encrypted = getHAConfigValue("PRIMARY_PASSWORD");
									}
									jsonResponse.put("password_primary_server_encrypted", password_primary_server_encrypted);
								} else {
									password_primary_server_encrypted=getHAConfigValue("PRIMARY_PASSWORD");
									jsonResponse.put("password_primary_server_encrypted", password_primary_server);
								}
							}
							// The secondary password follows the same three cases as the primary.
							if (!(password_secondary_server == null || password_secondary_server.isEmpty())) {
								if (!"*****".equals(password_secondary_server)) {

									if (!password_secondary_server.equals(getDecryptPassword("SECONDARY_PASSWORD"))) {
										password_secondary_server_encrypted = CryptoUtil.encrypt(password_secondary_server);
									} else {
										password_secondary_server_encrypted = getHAConfigValue("SECONDARY_PASSWORD");
									}
									jsonResponse.put("password_secondary_server_encrypted", password_secondary_server_encrypted);

								} else {
									password_secondary_server_encrypted=getHAConfigValue("SECONDARY_PASSWORD");
									jsonResponse.put("password_secondary_server_encrypted", password_secondary_server);
								}
							}
						}
						//Rewriting the ha.conf entries of the secondary server (temp copy on the primary) and of the primary server
						try {
							// Each line is trimmed, and a line whose start matches a known key is
							// replaced whole with "key = value"; then all lines are written back
							// trimmed, whether changed or not. Matching is by prefix, so "ipaddr"
							// does not match "publicIP.ipaddr". An empty new value leaves its line
							// as it was.
							reader_secondary = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileLocation_HA_Temp_secondary))));
							List<String> list_secondary = new ArrayList<String>();
							while ((line_secondary = reader_secondary.readLine()) != null) {  
								line_secondary = line_secondary.trim(); 
								if (line_secondary.startsWith("ipaddr") && (secondary_server_IP!=null && !secondary_server_IP.isEmpty())) {
									line_secondary = line_secondary.replace(line_secondary, "ipaddr = "+secondary_server_IP);    
								} 
								if (line_secondary.startsWith("repl.remoteinstallationDir") && (remote_installation_dir != null && !remote_installation_dir.isEmpty())) {
									line_secondary = line_secondary.replace(line_secondary, "repl.remoteinstallationDir = "+remote_installation_dir);    
								}
								// mode_of_operation is "" for a replication save, so neither mode
								// branch touches these lines then.
								if ("FOS".equals(mode_of_operation)){
									if (line_secondary.startsWith("publicIP.ipaddr") && (virtual_IP != null && !virtual_IP.isEmpty())) {
										line_secondary = line_secondary.replace(line_secondary, "publicIP.ipaddr = "+virtual_IP);    
									}
									if (line_secondary.startsWith("publicIP.Ifname") && (nic_secondary_server != null && !nic_secondary_server.isEmpty())) {
										line_secondary = line_secondary.replace(line_secondary, "publicIP.Ifname = "+nic_secondary_server);    
									}
									if (line_secondary.startsWith("publicIP.netmask") && (subnet_secondary_server != null && !subnet_secondary_server.isEmpty())) {
										line_secondary = line_secondary.replace(line_secondary, "publicIP.netmask = "+subnet_secondary_server);    
									}
									// Failover turns the public IP on and sets
									// repl.ignore.ontakeover to false; disaster recovery turns the
									// public IP off and sets it to true.
									if (line_secondary.startsWith("publicIP.enabled")) {
										line_secondary = line_secondary.replace(line_secondary, "publicIP.enabled = true");    
									}
									if (line_secondary.startsWith("repl.ignore.ontakeover")) {
										line_secondary = line_secondary.replace(line_secondary, "repl.ignore.ontakeover = false");    
									}
								}else if("DR".equals(mode_of_operation)) {
									if (line_secondary.startsWith("publicIP.enabled")) {
										line_secondary = line_secondary.replace(line_secondary, "publicIP.enabled = false");    
									}
									if (line_secondary.startsWith("repl.ignore.ontakeover")) {
										line_secondary = line_secondary.replace(line_secondary, "repl.ignore.ontakeover = true");    
									}
								}
								if("haConfig_repl".equalsIgnoreCase(action)) {
									// Each host's file receives the peer's credentials: the
									// secondary's file gets the primary's user name and encrypted
									// password, and the primary's file gets the secondary's.
									if (line_secondary.startsWith("repl.password") && (password_primary_server_encrypted != null && !password_primary_server_encrypted.isEmpty())) {
										line_secondary = line_secondary.replace(line_secondary, "repl.password = "+password_primary_server_encrypted);
									}
									if (line_secondary.startsWith("repl.username") && (username_primary_server != null && !username_primary_server.isEmpty())) {
										line_secondary = line_secondary.replace(line_secondary, "repl.username = "+username_primary_server);
									}
								}
								list_secondary.add(line_secondary);
							}
							// The file is opened for writing only after every line has been read
							// into memory, because FileWriter truncates the file when it opens.
							FileWriter fileWriter_secondary = new FileWriter(fileLocation_HA_Temp_secondary);
							writer_secondary = new BufferedWriter(fileWriter_secondary);
							for (String str:list_secondary) {
								writer_secondary.write(str);
								writer_secondary.newLine();
							}
							writer_secondary.flush();
							writer_secondary.close();
							LOG.log(Level.INFO, "Closed the writer_secondary stream object.");
							reader_secondary.close();
							LOG.log(Level.INFO, "Closed the reader_secondary stream object.");
							LOG.log(Level.INFO, "Update of {0} is successfully completed.",fileLocation_HA_Temp_secondary);
						}catch(IOException ioEx)
						{
							LOG.log(Level.SEVERE, "Error during the ha.conf operation: {0}",ioEx.getMessage());
							LOG.log(Level.SEVERE, "Exception occurred",ioEx);
							out = ioEx.getMessage();
							return out;
						}
						catch(Exception e)
						{
							LOG.log(Level.SEVERE, "Error while updating the ha.conf : {0}",e.getMessage());
							LOG.log(Level.SEVERE, "Exception occurred",e);
							out = e.getMessage();
							return out;
						}
						finally
						{
							// Closing an already closed BufferedReader or BufferedWriter has no
							// effect, so these calls are harmless after the normal path; they
							// close the streams left open when an exception interrupts the
							// rewrite.
							if(reader_secondary != null)
							{
								reader_secondary.close();
							}
							if(writer_secondary != null)
							{
								writer_secondary.close();
							}
						}

						try {
							// The same rewrite is applied to the primary's own conf\ha.conf, using
							// the primary's IP, interface and subnet.
							reader_primary = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileLocation_HA_Primary))));
							List<String> list_primary = new ArrayList<String>();
							while ((line_primary = reader_primary.readLine()) != null) {  
								line_primary = line_primary.trim();
								if (line_primary.startsWith("ipaddr") && (primary_server_IP!=null && !primary_server_IP.isEmpty())){
									line_primary = line_primary.replace(line_primary, "ipaddr = "+primary_server_IP);
								}
								if (line_primary.startsWith("repl.remoteinstallationDir") && (remote_installation_dir!=null && !remote_installation_dir.isEmpty())) {
									line_primary = line_primary.replace(line_primary, "repl.remoteinstallationDir = "+remote_installation_dir);    
								}
								if ("FOS".equals(mode_of_operation)){
									if (line_primary.startsWith("publicIP.ipaddr") && (virtual_IP != null && !virtual_IP.isEmpty())) {
										line_primary = line_primary.replace(line_primary, "publicIP.ipaddr = "+virtual_IP);    
									}
									if (line_primary.startsWith("publicIP.Ifname") && (nic_primary_server != null && !nic_primary_server.isEmpty())) {
										line_primary = line_primary.replace(line_primary, "publicIP.Ifname = "+nic_primary_server);    
									}
									if (line_primary.startsWith("publicIP.netmask") && (subnet_primary_server != null && !subnet_primary_server.isEmpty())) {
										line_primary = line_primary.replace(line_primary, "publicIP.netmask = "+subnet_primary_server);    
									}
									if (line_primary.startsWith("publicIP.enabled")) {
										line_primary = line_primary.replace(line_primary, "publicIP.enabled = true");    
									}
									if (line_primary.startsWith("repl.ignore.ontakeover")) {
										line_primary = line_primary.replace(line_primary, "repl.ignore.ontakeover = false");    
									}
								}else if ("DR".equals(mode_of_operation)) {
									if (line_primary.startsWith("publicIP.enabled")) {
										line_primary = line_primary.replace(line_primary, "publicIP.enabled = false");    
									}
									if (line_primary.startsWith("repl.ignore.ontakeover")) {
										line_primary = line_primary.replace(line_primary, "repl.ignore.ontakeover = true");    
									}
								}
								if("haConfig_repl".equalsIgnoreCase(action)) {
									if (line_primary.startsWith("repl.password") && (password_secondary_server_encrypted != null && !password_secondary_server_encrypted.isEmpty())) {
										line_primary = line_primary.replace(line_primary, "repl.password = "+password_secondary_server_encrypted);    
									}
									if (line_primary.startsWith("repl.username") && (username_secondary_server != null && !username_secondary_server.isEmpty())) {
										line_primary = line_primary.replace(line_primary, "repl.username = "+username_secondary_server);		 
									}
								}
								list_primary.add(line_primary);
							}
							FileWriter fileWriter_primary = new FileWriter(fileLocation_HA_Primary);
							writer_primary = new BufferedWriter(fileWriter_primary);
							for (String str:list_primary) {
								writer_primary.write(str);
								writer_primary.newLine();
							}
							writer_primary.flush();
							writer_primary.close();
							LOG.log(Level.INFO, "Closed the writer_primary stream object.");
							reader_primary.close();
							LOG.log(Level.INFO, "Closed the reader_primary stream object.");
							LOG.log(Level.INFO, "Update of {0} is successfully completed.",fileLocation_HA_Primary);
						}catch(IOException ioEx)
						{
							LOG.log(Level.SEVERE, "Error during the ha.conf operation: {0}",ioEx.getMessage());
							LOG.log(Level.SEVERE, "Exception occurred",ioEx);
							out = ioEx.getMessage();
							return out;
						}
						catch(Exception e)
						{
							LOG.log(Level.SEVERE, "Error while updating the ha.conf : {0}",e.getMessage());
							LOG.log(Level.SEVERE, "Exception occurred",e);
							out = e.getMessage();
							return out;
						}
						finally
						{
							if(reader_primary != null)
							{
								reader_primary.close();
							}
							if(writer_primary != null)
							{
								writer_primary.close();
							}
						}
						//updating the Virtual_IP in wrapper.conf file when the mode of operation is FOS
						if("FOS".equals(mode_of_operation)) {
							// Only failover mode sets wrapper argument argv.2 to the virtual IP,
							// and the file is copied to the secondary in that mode only.
							try {  
								reader_wrapper = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileLocation_Wrapper_Primary))));
								List<String> list_wrapper = new ArrayList<String>();
								while ((line_wrapper = reader_wrapper.readLine()) != null) {  
									line_wrapper = line_wrapper.trim();
									if (line_wrapper.startsWith("wrapper.event.wrapper_stop.command.argv.2")) {
										line_wrapper = line_wrapper.replace(line_wrapper, "wrapper.event.wrapper_stop.command.argv.2="+virtual_IP);    
									}
									// Every other wrapper line is kept but trimmed, so leading and
									// trailing whitespace is lost on rewrite.
									list_wrapper.add(line_wrapper);
								}
								FileWriter fileWriter = new FileWriter(fileLocation_Wrapper_Primary);
								writer_wrapper = new BufferedWriter(fileWriter);
								for (String str:list_wrapper) {
									writer_wrapper.write(str);
									writer_wrapper.newLine();
								}
								writer_wrapper.flush();
								writer_wrapper.close();
								LOG.log(Level.INFO, "Closed the writer_wrapper stream object.");
								reader_wrapper.close();
								LOG.log(Level.INFO, "Closed the reader_wrapper stream object.");
								LOG.log(Level.INFO, "Update of {0} is successfully completed.",fileLocation_Wrapper_Primary);
							}catch(IOException ioEx)
							{
								LOG.log(Level.SEVERE, "Error during the wrapper.conf operation: {0}",ioEx.getMessage());
								LOG.log(Level.SEVERE, "Exception occurred",ioEx);
								out = ioEx.getMessage();
								return out;
							}
							catch(Exception e)
							{
								LOG.log(Level.SEVERE, "Error while updating the wrapper.conf : {0}",e.getMessage());
								LOG.log(Level.SEVERE, "Exception occurred",e);
								out = e.getMessage();
								return out;
							}
							finally
							{
								if(reader_wrapper != null)
								{
									reader_wrapper.close();
								}
								if(writer_wrapper != null)
								{
									writer_wrapper.close();
								}
							}
						}

						//updating the database values for IP address of both servers, clearing stale node details
						if (!primary_server_IP.equals(getHAConfigValue("PRIMARY_IP"))) {
							// Database writes start only after all file rewrites have succeeded.
							// Node details for the old IP are deleted before the new IP is stored,
							// because the old value is read back from HAConfig for the delete.
							deleteFOSNodeDetails(getHAConfigValue("PRIMARY_IP"));
							updateHAConfigValue("PRIMARY_IP", primary_server_IP);
						}
						if (!secondary_server_IP.equals(getHAConfigValue("SECONDARY_IP"))) {
							deleteFOSNodeDetails(getHAConfigValue("SECONDARY_IP"));
							updateHAConfigValue("SECONDARY_IP", secondary_server_IP);
						}
						if("haConfig".equalsIgnoreCase(action)) {
							if("FOS".equals(mode_of_operation)) {
								// Each setting is written only when it differs from the stored
								// value.
								if (!virtual_IP.equals(getHAConfigValue("VIRTUAL_IP"))) {
									updateHAConfigValue("VIRTUAL_IP", virtual_IP);
								}
								if (!nic_secondary_server.equals(getHAConfigValue("SECONDARY_NIC"))) {
									updateHAConfigValue("SECONDARY_NIC", nic_secondary_server);
								}
								if (!subnet_secondary_server.equals(getHAConfigValue("SECONDARY_SUBNET"))) {
									updateHAConfigValue("SECONDARY_SUBNET", subnet_secondary_server);
								}
								if (!subnet_primary_server.equals(getHAConfigValue("PRIMARY_SUBNET"))) {
									updateHAConfigValue("PRIMARY_SUBNET", subnet_primary_server);
								}
								if (!nic_primary_server.equals(getHAConfigValue("PRIMARY_NIC"))) {
									updateHAConfigValue("PRIMARY_NIC", nic_primary_server);
								}
							}
							//updating mail address
							if (!(email_addresses == null || email_addresses.isEmpty())) {
								// Email and alias are written only when non-empty, so clearing
								// them in the request leaves the stored values unchanged.
								updateHAConfigValue("EMAIL_ID", email_addresses);
							}
							if (!(common_alias_name == null || common_alias_name.isEmpty())) {
								updateHAConfigValue("COMMON_ALIAS_NAME",common_alias_name);
							}
							// updateMode compares against the stored HAMODE, so it has to run
							// before HAMODE is overwritten.
							if (!(is_HA_enabled == null || is_HA_enabled.isEmpty())) {
								updateMode(is_HA_enabled,fileLocation_Module_Primary);
								updateHAConfigValue("HAMODE", is_HA_enabled);
							}
							// MODE_OF_OPERATION is stored last for this action, after the values
							// it governs.
							if ("FOS".equals(mode_of_operation)) {
								try {
									updateHAConfigValue("MODE_OF_OPERATION", "FOS");
								}catch(Exception e) {
									LOG.log(Level.SEVERE,"Exception while settings publicIP.enabled property");
									out = e.getMessage();
									return out;
								}
							}else if("DR".equals(mode_of_operation)) {
								try {
									updateHAConfigValue("MODE_OF_OPERATION", "DR");

								}catch(Exception e) {
									LOG.log(Level.SEVERE,"Exception while settings publicIP.enabled property");
									out = e.getMessage();
									return out;
								}
							}
						}
						if("haConfig_repl".equalsIgnoreCase(action)) {
							// A password is stored only when it differs from the decrypted stored
							// one. For the placeholder, the stored ciphertext read earlier is
							// written back unchanged, and a null ciphertext is skipped.
							if (!(password_primary_server == null || password_primary_server.isEmpty()) && (!password_primary_server.equals(getDecryptPassword("PRIMARY_PASSWORD")))) {
								if(!(password_primary_server_encrypted == null || password_primary_server_encrypted.isEmpty()))
									updateHAConfigValue("PRIMARY_PASSWORD", password_primary_server_encrypted);
							} 
							if (!(password_secondary_server == null || password_secondary_server.isEmpty()) && !password_secondary_server.equals(getDecryptPassword("SECONDARY_PASSWORD"))) {
								if(!(password_secondary_server_encrypted == null || password_secondary_server_encrypted.isEmpty()))
									updateHAConfigValue("SECONDARY_PASSWORD", password_secondary_server_encrypted);
							} 
							// User names are checked here, after the passwords and other values
							// have been written, so an empty user name returns its error with
							// those earlier changes already applied.
							if (!(username_primary_server.equals(getHAConfigValue("PRIMARY_USERNAME")))) {
								if (username_primary_server == null || username_primary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "Username of primary server cannot be null");
									out = bnd.getString("sdp.fos.primaryusername.error");
									return out;
								} else {
									updateHAConfigValue("PRIMARY_USERNAME", username_primary_server);
								}
							}
							if (!(username_secondary_server.equals(getHAConfigValue("SECONDARY_USERNAME")))) {
								if (username_secondary_server == null || username_secondary_server.isEmpty()) {
									LOG.log(Level.SEVERE, "Username of secondary server cannot be null");
									out = bnd.getString("sdp.fos.secondaryusername.error");
									return out;
								} else {
									updateHAConfigValue("SECONDARY_USERNAME", username_secondary_server);
								}
							}
						}
						// The audit entry is written after the database updates and before any
						// copy; isupgrade is false, so subnet and HA-mode changes are included.
						LOG.log(Level.SEVERE, "adding HA history");
						//ha Audit History Action Starts
						addHistory(action, is_action_updated, jsonResponse, oldJson, false);
						LOG.log(Level.SEVERE, "added HA history");
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "Exception occured while saving configuration" ,e);
						out = e.getMessage();
						return out;
					}
					// Copies run only after the save and the audit entry have succeeded. ha.conf
					// goes for both actions, wrapper.conf only for failover, and the module XML
					// for any "haConfig" save; the first failed copy returns its message.
					out = copyFilesToPeer(robocopy_to_secondary_HA, "ha.conf");
					if (!("SUCCESS".equals(out))) {
						return out;
					}
					if ("haConfig".equalsIgnoreCase(action)) {
						if("FOS".equals(mode_of_operation)) {
							out = copyFilesToPeer(robocopy_to_secondary_Wrapper, "wrapper.conf");
							if (!("SUCCESS".equals(out))) {
								return out;
							}
						}
						out = copyFilesToPeer(robocopy_to_secondary_module, "module-startstop-processors.xml");
						if (!("SUCCESS".equals(out))) {
							return out;
						}
					}
					LOG.log(Level.INFO, "HA configuration is completed successfully");
					// The mail result replaces out. sendEMailNotification returns "SUCCESS" from
					// every return statement, so a save that reaches this point ends with
					// "SUCCESS".
					try {
						MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
						String message = sendEMailNotification(action);
						LOG.log(Level.INFO, message);
						out=message;
					} catch (Exception e) {
						LOG.log(Level.SEVERE, "Exception while sending mail:",e);
					} finally{
						MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
					}
					return out;
				} else {
					LOG.log(Level.SEVERE, "primary server IP address cannot be null!");
					out = bnd.getString("sdp.fos.primaryip.error");
					return out;
				}
			}
		} else {
			LOG.log(Level.SEVERE, "Primary IP cannot be null");
			out = bnd.getString("sdp.fos.primaryip.error");
			return out;
		}

	}

}
