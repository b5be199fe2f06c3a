/*
 * Stand-in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.TextMessage,
 * so that DecodeThread compiles; no registry serves that API. It declares only the member the
 * game calls, and no service stands behind it: the host opens no "sms" connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
