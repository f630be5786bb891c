/*
 * Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves: only the members the game calls. The phone provides the real one.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/** What Connector.open("sms://" + number) gives: it makes messages and sends them to number. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    /** Sends msg; an IOException means it did not go out. */
    void send(Message msg) throws IOException;
}
