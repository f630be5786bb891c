/*
 * Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves: only the members the game calls. The phone provides the real one.
 */
package javax.wireless.messaging;

/** A message with a text body. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
