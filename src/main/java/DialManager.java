import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS dialog SmsPurchaseScreen hands drawing and keys to in its state 7. A confirm page
 * shows the item's note, the charge, the pay channel's text and how many messages are still to
 * go; each confirm sends the next message on a thread of its own. The listener hears the outcome
 * once, from draw or handleKey, so on the game thread: 0 when every message went out, 1 when the
 * player backed out or refused the network, 2 when a send failed.
 */
final class DialManager implements Runnable {
    /** The pay channels (DialEntry) the pay server told of; kept for the whole run. */
    private static Vector entries;
    /** The pay server's answer: 3 the player refused the network, 4 go on. */
    private static byte state;
    /** Not 0 while a pay-server request or a send runs; keys wait until it is 0 again. */
    private byte status;
    private boolean useStart;
    private int width;
    private int height;
    private String[] numbers;
    private String[] messages;
    private String[] notes;
    private String sureNote;
    private IntListener listener;
    /** Messages sent so far. */
    private int sent;
    /** -1 while the dialog runs, then the outcome for the listener. */
    private int result;
    private DialEntry channel;
    private TextPanel page;

    /** Starts a fresh dialog. Without useStart every message goes out with no confirm. */
    final void init(final boolean useStart) {
        this.useStart = useStart;
        this.sent = 0;
        this.result = -1;
        this.status = 0;
        DialManager.state = 4;
    }

    final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Opens the confirm page for numbers.length messages: numbers[i] gets messages[i], and
     * notes[i] tells its charge.
     */
    final void send(final String[] numbers, final String[] messages, final String[] notes, final String sureNote, final IntListener listener) {
        this.numbers = numbers;
        this.messages = messages;
        this.notes = notes;
        this.sureNote = sureNote;
        this.listener = listener;
        refreshView(this);
    }

    /**
     * As send, with textG, textF, modelNo, payCode, channel and textD added to every message
     * body. The pay server is asked first for the text of the channel (channel as a number),
     * sending payCode, the first number and the price; keys wait for its answer.
     */
    final void sendWithCodes(final int price, final String[] numbers, final String[] messages, final String[] notes, final String textG, final String textF, final String modelNo, final String payCode, final String channel, final String textD, final String sureNote, final IntListener listener) {
        for (int i = 0; i < messages.length; ++i) {
            messages[i] = messages[i] + textG + textF + modelNo + payCode + channel + textD;
        }
        this.send(numbers, messages, notes, sureNote, listener);
        final DialResultHandler handler = new DialResultHandler(this);
        handler.channelId = TextUtil.toInt(channel);
        this.status = 1;
        handler.sendRequest(payCode, numbers[0], price);
    }

    final void draw(final Graphics g) {
        if (this.status == 0) {
            if (this.result >= 0) {
                this.finish(this.result);
                return;
            }
            if (DialManager.state == 3) {
                this.finish(1);
                return;
            }
            if (!this.useStart) {
                this.sendNext();
            }
        }
        TextUtil.fillBackground(g);
        this.page.draw(g, this.page, 0, true, false);
        if (this.status != 0) {
            g.setColor(0xFF0000);
            g.drawString("\u8bf7\u7a0d\u5019\u2026\u2026", this.width / 2, this.height - 25, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Fire or the left soft key sends the next message, the right soft key backs out. */
    final void handleKey(final int key) {
        if (this.status != 0 || this.result >= 0 || DialManager.state == 3) {
            return;
        }
        if (key == 8 || key == Keys.leftSoft) {
            this.sendNext();
        } else if (key == Keys.rightSoft) {
            this.finish(1);
        }
    }

    private void sendNext() {
        this.status = 1;
        new Thread(this).start();
    }

    /** Sends message number sent; the last one sent makes the result 0, a failure makes it 2. */
    public void run() {
        try {
            final MessageConnection connection = (MessageConnection) Connector.open("sms://" + this.numbers[this.sent]);
            try {
                final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(this.messages[this.sent]);
                connection.send(message);
            } finally {
                connection.close();
            }
            if (++this.sent == this.numbers.length) {
                this.result = 0;
            }
        } catch (final Exception e) {
            // A refused permission (SecurityException) or a send the operator did not take.
            e.printStackTrace();
            this.result = 2;
        }
        refreshView(this);
        this.status = 0;
    }

    /** Hands result to the listener; only the first call of a dialog does. */
    private void finish(final int result) {
        final IntListener listener = this.listener;
        this.listener = null;
        if (listener != null) {
            listener.onEvent(result);
        }
    }

    static Vector getEntries() {
        return DialManager.entries;
    }

    static void setEntries(final Vector entries) {
        DialManager.entries = entries;
    }

    static void setState(final byte state) {
        DialManager.state = state;
    }

    static void setStatus(final DialManager dialManager, final byte status) {
        dialManager.status = status;
    }

    /** Makes the entry of channelId the dialog's channel, or none when there is no such entry. */
    static void selectChannel(final DialManager dialManager, final int channelId) {
        dialManager.channel = null;
        for (int i = 0; DialManager.entries != null && i < DialManager.entries.size(); ++i) {
            final DialEntry entry = (DialEntry) DialManager.entries.elementAt(i);
            if (entry.mode == channelId) {
                dialManager.channel = entry;
            }
        }
        refreshView(dialManager);
    }

    /** Builds the confirm page anew from the note, the charge, the channel and the count. */
    static void refreshView(final DialManager dialManager) {
        final TextPanel page = new TextPanel();
        final int wrap = dialManager.width - 20;
        page.addLine(dialManager.sureNote, wrap, null, 1710360);
        page.addLine(dialManager.notes[0], wrap, null, 255);
        if (dialManager.channel != null && dialManager.channel.visible) {
            page.addLine(dialManager.channel.label, wrap, null, 255);
        }
        page.addLine("\u5df2\u6210\u529f\u53d1\u9001" + dialManager.sent + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" + (dialManager.numbers.length - dialManager.sent) + "\u6761\u3002\u662f\u5426\u53d1\u9001\uff1f", wrap, null, 1710360);
        page.setBounds(10, 10, dialManager.width - 10, dialManager.height - 30, (dialManager.height - 30) / TextUtil.lineHeight);
        dialManager.page = page;
    }
}
