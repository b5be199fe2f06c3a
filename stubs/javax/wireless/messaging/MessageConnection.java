/*
 * Stand-in for the Wireless Messaging API (JSR 120) interface
 * javax.wireless.messaging.MessageConnection, so that DecodeThread compiles; no registry serves
 * that API. It declares only the members the game calls, and no service stands behind it: the
 * host opens no "sms" connection, so Connector.open("sms://...") fails and no message is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException, InterruptedIOException;
}
