/*
 * Stand-in for the host: its mail service. It logs each mail it would send.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationFactory {

	private static final Logger LOG = Logger.getLogger(NotificationFactory.class.getName());

	private static final NotificationFactory NOTIFICATION_FACTORY = new NotificationFactory();

	public static NotificationFactory getInstance() {
		return NOTIFICATION_FACTORY;
	}

	public void sendMailNotification(String toAddress, String subject, String message) {
		LOG.log(Level.INFO, "Mail to {0}, subject \"{1}\": {2}", new Object[] { toAddress, subject, message });
	}
}
