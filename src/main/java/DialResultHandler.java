/*
 * Applies the outcome of a request of type 10 to DialManager's shared static entry list and state.
 * On success with non-empty info, the entry whose mode equals channelId gets info as its label and
 * is made visible, or a new entry is appended, and the view is refreshed. Each outcome then
 * selects the channel, sets state 3 or 4, and resets status to 0.
 */
import java.util.Vector;

final class DialResultHandler extends PayClient
{
    private DialManager dialManager;
    /**
     * Matched against each entry's mode and passed to selectChannel; it is 0 unless assigned
     * before the callback runs.
     */
    public int channelId;
    
    DialResultHandler(final DialManager dialManager) {
        this.dialManager = dialManager;
    }
    
    @Override
    public final void onResult(final int requestType, final int resultCode, final String info) {
        // Other request types are ignored entirely, including the status reset.
        if (requestType == 10) {
            if (resultCode == 0) {
                if (info != null && !info.equals("")) {
                    // The shared list is created lazily so the search below never sees null.
                    if (DialManager.getEntries() == null) {
                        DialManager.setEntries(new Vector());
                    }
                    boolean found = false;
                    // Only the first entry with a matching mode is updated, so duplicate modes
                    // later in the list stay untouched.
                    for (int i = 0; i < DialManager.getEntries().size(); ++i) {
                        final DialEntry entry;
                        if ((entry = (DialEntry) DialManager.getEntries().elementAt(i)).mode == this.channelId) {
                            entry.label = info;
                            entry.visible = true;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        final DialEntry entry2;
                        (entry2 = new DialEntry()).mode = this.channelId;
                        entry2.label = info;
                        entry2.visible = true;
                        DialManager.getEntries().addElement(entry2);
                    }
                    DialManager.refreshView(this.dialManager);
                    System.out.println("\u8054\u7f51\u83b7\u53d6\u901a\u9053\u4fe1\u606f");
                }
                // Also reached when info is null or empty, so success still selects the channel
                // without changing any entry.
                DialManager.selectChannel(this.dialManager, this.channelId);
                DialManager.setState((byte)4);
            }
            else if (resultCode == 1) {
                System.out.println("\u7528\u6237\u62d2\u7edd\u8054\u7f51");
                DialManager.selectChannel(this.dialManager, this.channelId);
                // Result code 1 alone yields state 3; success and every other code yield state 4.
                DialManager.setState((byte)3);
            }
            else {
                System.out.println("\u8054\u7f51\u5931\u8d25");
                DialManager.selectChannel(this.dialManager, this.channelId);
                DialManager.setState((byte)4);
            }
            DialManager.setStatus(this.dialManager, (byte)0);
        }
    }
}
