// Stub of the Wireless Messaging API (JSR 120), which no registry serves: the connection that
// Connector.open gives for an "sms://" address. Only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks receive, setMessageListener and BINARY_MESSAGE of the real interface.
 */
public interface MessageConnection extends Connection {

	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	public void send(Message message) throws IOException;
}
