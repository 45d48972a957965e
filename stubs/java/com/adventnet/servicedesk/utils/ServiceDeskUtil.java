/*
 * Stand-in for the host: its session and edition. The users come from users.properties; the
 * logged-in one is the system property host.user.id (1 by default), and the edition is
 * host.edition: ServiceDesk (the default), Asset, MSP or SCP. Times are formatted in the
 * machine's time zone.
 */
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class ServiceDeskUtil {

	private static ServiceDeskUtil serviceDeskUtil = null;

	private final Properties users = new Properties();

	private ServiceDeskUtil() throws Exception {
		try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/users.properties")) {
			users.load(in);
		}
	}

	public static synchronized ServiceDeskUtil getInstance() throws Exception {
		if (serviceDeskUtil == null) {
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	public Long getUserId() {
		return Long.valueOf(System.getProperty("host.user.id", "1"));
	}

	public String getUserName(Long userId) {
		return users.getProperty(userId + ".name");
	}

	public boolean isUserContainsRole(String role) {
		return Arrays.asList(users.getProperty(getUserId() + ".roles", "").split(",")).contains(role);
	}

	private static boolean isEdition(String edition) {
		return edition.equals(System.getProperty("host.edition", "ServiceDesk"));
	}

	public boolean isAssetBuild() {
		return isEdition("Asset");
	}

	public boolean isMSPLicense() {
		return isEdition("MSP");
	}

	public boolean isSCPLicense() {
		return isEdition("SCP");
	}

	public boolean isServiceDeskBuild() {
		return isEdition("ServiceDesk");
	}

	private static String format(Long time, String pattern, String defaultText) {
		if (time == null) {
			return defaultText;
		}
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
	}

	public static String getTimeAsString(Long userId, Long time, String defaultText) {
		return format(time, "MMM d, yyyy hh:mm a", defaultText);
	}

	public static String getDateAsString(Long userId, Long time, String defaultText, Boolean withYear) {
		return format(time, withYear ? "MMM d, yyyy" : "MMM d", defaultText);
	}

	public static String getTimeOnlyAsString(Long userId, Long time, String defaultText, String pattern) {
		return format(time, pattern, defaultText);
	}
}
