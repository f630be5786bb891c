import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class StartTest {
    @Test
    public void logoGivesWayToCoverWhoseCursorWraps() throws Exception {
        Phone.boot();
        Phone.waitFor("the cover", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 0;
            }
        });
        assertEquals(0, GameCanvas.instance.coverIndex);
        Phone.press(-1);
        assertEquals(2, GameCanvas.instance.coverIndex);
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(1, GameCanvas.instance.coverIndex);
    }
}
