/*
 * Stand-in for the phone's "sms://" connections and the operator's SMS billing behind them, for
 * the emulator (MicroEmulator opens the scheme "sms" through this class). The operator answers
 * every message unpaid: send always fails, so no purchase is ever paid. Tests may put another
 * Operator in Protocol.operator.
 */
package com.sun.cdc.io.j2me.sms;

import com.sun.cdc.io.ConnectionBaseInterface;
import java.io.IOException;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Protocol implements ConnectionBaseInterface {
    /** The operator that bills each message; this one takes none. */
    public static Operator operator = new Operator();

    public static class Operator {
        /** Whether the operator billed the text sent to number; the stand-in never does. */
        public boolean charge(String number, String text) {
            return false;
        }
    }

    /** name is what follows "sms:", e.g. "//10000". */
    public Connection openPrim(String name, int mode, boolean timeouts) {
        return new Sms(name.startsWith("//") ? name.substring(2) : name);
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }

    static final class Sms implements MessageConnection {
        private final String number;

        Sms(String number) {
            this.number = number;
        }

        public Message newMessage(String type) {
            return new Text();
        }

        public void send(Message msg) throws IOException {
            if (!operator.charge(number, ((Text) msg).text)) {
                throw new IOException("the operator did not bill the message to " + number);
            }
        }

        public void close() {
        }
    }
}
