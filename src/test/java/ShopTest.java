/*
 * Right soft with nothing selected opens the shop; the GPS, the camera capacity and the
 * weapon upgrade each send their request and are answered unpaid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShopTest {

    @Test
    public void eachOfferIsRequestedAndAnsweredUnpaid() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        TombScene scene = Phone.scene();
        String[] words = {"GPS", "相机", "武器"};
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals("shop", 17, scene.state);
            while ((Integer) Phone.get(scene, "shopSel") != i) {
                Phone.press(Phone.DOWN);
            }
            GameProfile.getInstance().smsText = null;
            Phone.press(Phone.FIRE);
            String request = GameProfile.getInstance().smsText;
            assertEquals(words[i], true, request != null && request.indexOf(words[i]) >= 0);
            assertEquals("unpaid: back to exploration", 3, scene.state);
            assertFalse(((boolean[]) Phone.get(scene, "bought"))[i]);
        }
        assertEquals(0, GameProfile.getInt("gps") + GameProfile.getInt("photo11") + GameProfile.getInt("attack"));
        assertEquals(40, Snapshot.points[0]);
    }
}
