/*
 * Stand-in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.Message,
 * so that DecodeThread compiles; no registry serves that API. It declares only what the game
 * calls (nothing here) and no service stands behind it: the host opens no "sms" connection.
 */
package javax.wireless.messaging;

public interface Message {
}
