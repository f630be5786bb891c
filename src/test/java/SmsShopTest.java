/*
 * Drives the SMS purchase screen opened by the right soft key on the map, reading private fields
 * of DialManager, TextPanel and the scene by reflection. Billing replaces Protocol.operator with
 * an operator that returns a scripted result for each message sent. JUnit builds a new instance
 * per test, so the fields capture the operator and SmsPurchaseScreen's static counters before each
 * test, and restore() puts them back afterwards, keeping one test's changes out of the next. shop
 * and shopList open the screen and place the cursor, dialog waits for the pay server's answer,
 * page joins the dialog's lines, and until waits for a screen state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.cdc.io.j2me.sms.Protocol;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The SMS shop opened with the right soft key on the map, against the stand-ins: the operator
 * bills nothing unless a test puts in its own, the pay server answers the channel request.
 */
public class SmsShopTest {
    private final Protocol.Operator operator = Protocol.operator;
    private final int spent = SmsPurchaseScreen.spentAmount;
    private final boolean claimed = SmsPurchaseScreen.rewardClaimed;
    private final int multiplier = SmsPurchaseScreen.rewardMultiplier;
    private final byte upgrade = SmsPurchaseScreen.upgradeLevel;

    @After
    public void restore() {
        Protocol.operator = operator;
        SmsPurchaseScreen.spentAmount = spent;
        SmsPurchaseScreen.rewardClaimed = claimed;
        SmsPurchaseScreen.rewardMultiplier = multiplier;
        SmsPurchaseScreen.upgradeLevel = upgrade;
    }

    /**
     * getDeclaredField on the runtime class finds only fields declared by that exact class, not
     * inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The dialog of the shop's purchase once the pay server answered. */
    static DialManager dialog() throws Exception {
        // smsSender is the dialog of the scene's subMenu, the SMS screen.
        final DialManager d = (DialManager) field(GameCanvas.instance.scene.subMenu, "smsSender");
        Phone.waitFor("the pay server's answer", new Phone.Condition() {
            public boolean holds() {
                try {
                    return ((Byte) field(d, "status")).byteValue() == 0;
                } catch (Exception e) {
                    // holds() cannot throw checked exceptions, so reflection failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        return d;
    }

    static String page(DialManager d) throws Exception {
        // The list's toString gives "[a, b]"; dropping ", " joins the lines, so contains can match
        // text that wraps across lines.
        return Arrays.asList(((TextPanel) field(d, "page")).lines).toString().replace(", ", "");
    }

    /** New game, then the right soft key once the map shows its shop label ("秘技"). */
    static GameScene shop() throws Exception {
        final GameScene scene = Phone.newGame();
        Phone.waitFor("the shop label", new Phone.Condition() {
            public boolean holds() {
                return scene.showHint;
            }
        });
        // Right soft opens the SMS shop only once the map shows its label, hence the wait.
        Phone.press(-7);
        return scene;
    }

    /** The shop's item list with the cursor on row down. */
    static GameScene shopList(int down) throws Exception {
        GameScene scene = shop();
        // subState 7 is this shop, and state 0 its first page; fire enters the item list (state
        // 1).
        assertEquals(7, scene.subState);
        assertEquals(0, SmsPurchaseScreen.state);
        Phone.press(-5);
        assertEquals(1, SmsPurchaseScreen.state);
        for (int i = 0; i < down; ++i) {
            Phone.press(-2);
        }
        return scene;
    }

    @Test
    public void itemSentUnpaidIsNotAppliedAndTheListComesBack() throws Exception {
        GameScene scene = shopList(4);
        // Two ups from row 4 select row 2.
        Phone.press(-1);
        Phone.press(-1);
        int level = GameSaveData.roles[0].stats[0];
        int money = GameSaveData.money;
        Phone.press(-5);
        assertEquals(7, SmsPurchaseScreen.state);
        String page = page(dialog());
        assertTrue(page, page.contains("\u8d2d\u4e70\u7acb\u5347\u4e94\u7ea7"));
        assertTrue(page, page.contains(Defaults.textC));
        assertTrue(page, page.contains("\u5df2\u6210\u529f\u53d1\u90010\u6761\uff0c\u8fd8\u9700\u53d1\u90011\u6761"));

        // With no Billing installed, the send is unpaid: the screen returns to the list, and
        // level, money and spentAmount keep their values.
        Phone.press(-5);
        until(1);
        assertEquals(level, GameSaveData.roles[0].stats[0]);
        assertEquals(money, GameSaveData.money);
        assertEquals(spent, SmsPurchaseScreen.spentAmount);
        // Two right softs close the shop, back to walking (subState 1).
        Phone.press(-7);
        Phone.press(-7);
        assertEquals(1, scene.subState);
        assertNull(scene.subMenu);
    }

    /** An operator that bills the messages as told, in turn: the tests' own, not the game's. */
    static final class Billing extends Protocol.Operator {
        /**
         * One result per charge call, in order; sent is volatile because charge may run on another
         * thread than the one reading it.
         */
        final boolean[] bills;
        volatile int sent;

        Billing(boolean... bills) {
            this.bills = bills;
            // Installing in the constructor makes the operator take effect at once; restore() puts
            // the previous one back.
            Protocol.operator = this;
        }

        public boolean charge(String number, String text) {
            // A charge beyond the scripted results throws ArrayIndexOutOfBoundsException.
            return bills[sent++];
        }
    }

    static void until(final int state) throws Exception {
        Phone.waitFor("shop state " + state, new Phone.Condition() {
            public boolean holds() {
                return SmsPurchaseScreen.state == state;
            }
        });
    }

    @Test
    public void itemPaidByTheOperatorIsAppliedAndNotSoldTwice() throws Exception {
        new Billing(true);
        // Reset so the paid item's effect shows as upgradeLevel 4.
        SmsPurchaseScreen.upgradeLevel = 0;
        GameScene scene = shopList(1);
        int money = GameSaveData.money;
        Phone.press(-5);
        dialog();
        Phone.press(-5);
        until(3);
        assertEquals(4, SmsPurchaseScreen.upgradeLevel);
        // The one billed message applies the item: 1000 money and 4 added to spentAmount.
        assertEquals(money + 1000, GameSaveData.money);
        assertEquals(spent + 4, SmsPurchaseScreen.spentAmount);

        // Back to the list and the same row again: the screen stays in state 1 and only shows a
        // toast, so it is not sold twice.
        Phone.press(-6);
        assertEquals(1, SmsPurchaseScreen.state);
        Phone.press(-5);
        assertEquals(1, SmsPurchaseScreen.state);
        assertEquals("\u529f\u80fd\u5df2\u8d2d\u4e70", field(scene, "toastText"));
    }

    @Test
    public void onlyEveryMessageBilledPaysAndARefusedNetworkCancels() throws Exception {
        byte style = Defaults.styleB;
        Defaults.styleB = 1;
        try {
            // The first message is billed and the second refused; with styleB at 1 the first send
            // leaves the dialog open for another.
            final Billing billing = new Billing(true, false);
            shopList(0);
            int money = GameSaveData.money;
            Phone.press(-5);
            DialManager d = dialog();
            assertTrue(page(d), page(d).contains("\u8fd8\u9700\u53d1\u90012\u6761"));
            Phone.press(-5);
            dialog();
            assertEquals(1, billing.sent);
            assertTrue(page(d), page(d).contains("\u5df2\u6210\u529f\u53d1\u90011\u6761"));
            // The refused second message ends the purchase: the list returns with money and
            // spentAmount unchanged.
            Phone.press(-5);
            until(1);
            assertEquals(money, GameSaveData.money);
            assertEquals(spent, SmsPurchaseScreen.spentAmount);

            // The pay request refused by the player (a SecurityException in PayRequest) ends it.
            Phone.press(-5);
            // Feeds the handler a result directly; billing.sent stays at 2, so the cancelled
            // request charged nothing.
            new DialResultHandler(dialog()).onResult(10, 1, null);
            until(1);
            assertEquals(2, billing.sent);
            assertEquals(money, GameSaveData.money);
        } finally {
            Defaults.styleB = style;
        }
    }

    @Test
    public void rewardPageRefusesBelowTwelveSpent() throws Exception {
        // Unclaimed reward with 8 spent, below the 12 the page needs.
        SmsPurchaseScreen.spentAmount = 8;
        SmsPurchaseScreen.rewardClaimed = false;
        GameScene scene = shop();
        int money = GameSaveData.money;
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(8, SmsPurchaseScreen.state);
        Phone.press(-6);
        assertEquals(8, SmsPurchaseScreen.state);
        assertEquals("\u6d88\u8d39\u672a\u8fbe\u523012\u5143", field(scene, "toastText"));
        assertEquals(money, GameSaveData.money);
        assertFalse(SmsPurchaseScreen.rewardClaimed);

        SmsPurchaseScreen.spentAmount = 12;
        // At 12 the claim succeeds: 20000 money, multiplier 2, back to state 0; a second claim
        // only shows a toast.
        Phone.press(-6);
        assertEquals(0, SmsPurchaseScreen.state);
        assertEquals(money + 20000, GameSaveData.money);
        assertEquals(2, SmsPurchaseScreen.rewardMultiplier);
        Phone.press(-5);
        assertEquals("\u5df2\u9886\u53d6", field(scene, "toastText"));
        assertEquals(0, SmsPurchaseScreen.state);
    }

    @Test
    public void payChannelRequestReachesTheStandInAndUpdatesTheChannels() throws Exception {
        // The request count before, so exactly one new request can be checked.
        int asked = PayServer.requests.size();
        shopList(0);
        int money = GameSaveData.money;
        Phone.press(-5);
        String page = page(dialog());
        assertEquals(asked + 1, PayServer.requests.size());
        assertEquals("10 06 " + Defaults.textE + " 200", PayServer.requests.lastElement());
        // The first entry returned from the pay server's answer is shown on the page, and its
        // label ends with the code sent.
        DialEntry channel = (DialEntry) DialManager.getEntries().elementAt(0);
        assertEquals(0, channel.mode);
        assertTrue(channel.visible);
        assertTrue(channel.label, channel.label.endsWith("06"));
        assertTrue(page, page.contains(channel.label));

        // Right soft leaves the dialog for the list without charging.
        Phone.press(-7);
        Phone.frames(2);
        assertEquals(1, SmsPurchaseScreen.state);
        assertEquals(money, GameSaveData.money);
    }
}
