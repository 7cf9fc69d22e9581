// Stand-in for the SMS billing service (the carrier that charges for a premium SMS), which is not
// rebuilt. MicroEmulator's Connector loads this class for "sms://" addresses. It keeps the last
// message's address and text and answers unpaid: every send fails, unless a test's own call sets
// paid. No start, setting or run sets it.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	public static boolean paid;
	public static String lastAddress;
	public static String lastText;

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	/**
	 * The type is ignored and a text message always comes back, where JSR 120 throws
	 * IllegalArgumentException for an unknown type.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		lastAddress = address;
		lastText = ((Text) message).text;
		if(!paid) {
			throw new IOException("not paid");
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {

		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
