// Stub of the Wireless Messaging API (JSR 120), which no registry serves: a message that carries
// text. Only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

/**
 * Has no getPayloadText, unlike the real one.
 */
public interface TextMessage extends Message {

	public void setPayloadText(String text);
}
