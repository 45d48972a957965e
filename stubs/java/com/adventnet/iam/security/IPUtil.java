/*
 * Stand-in for the host: its IP check, handed on to commons-validator.
 */
package com.adventnet.iam.security;

import org.apache.commons.validator.routines.InetAddressValidator;

public class IPUtil {

	public static boolean isValidIPv4(String ipAddress) {
		return InetAddressValidator.getInstance().isValidInet4Address(ipAddress);
	}
}
