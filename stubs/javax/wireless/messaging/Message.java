// Stub of the Wireless Messaging API (JSR 120), which no registry serves: a message that a
// MessageConnection sends. Only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

/**
 * Declares none of the real Message's members, such as getAddress.
 */
public interface Message {
}
