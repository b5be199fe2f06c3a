package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS purchase (UiUtil.runWithWait starts it and waits on UiUtil.loading): a text
 * message to the decoded address through the Wireless Messaging API. UiUtil.loadResult tells
 * whether the send went through, and UiUtil.loading is always cleared. Where no SMS service
 * exists the connection cannot be opened, so the purchase answers unpaid.
 */
public final class DecodeThread extends Thread {
	private final String address;
	private final String text;

	public DecodeThread(String address, String text) {
		this.address = address;
		this.text = text;
	}

	public void run() {
		boolean sent = false;
		MessageConnection connection = null;

		try {
			connection = (MessageConnection) Connector.open("sms://" + address);

			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);

			connection.send(message);
			sent = true;
		} catch (Exception e) {
			sent = false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}

			// The result is set before the flag, because the waiting thread reads it once the
			// flag is clear.
			UiUtil.loadResult = sent;
			UiUtil.loading = false;
		}
	}
}
