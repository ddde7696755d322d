/*
 * Stand-in for the premium-SMS billing service the game calls; the real service is not part of
 * this project. requestSms prints the request and answers unpaid at once, through the listener's
 * onSmsFailed with the same object. getInt and setInt keep the purchase values in memory, 0 when
 * unset.
 */
import java.util.Hashtable;

public final class GameProfile {
    private static GameProfile instance;
    private static Hashtable values = new Hashtable();
    public TombScene listener;
    public String smsText;
    public int port;
    public int finished;

    public static GameProfile getInstance() {
        if (instance == null) {
            instance = new GameProfile();
        }
        return instance;
    }

    public void requestSms(Object param) {
        System.out.println("SMS request " + param + ": " + smsText);
        listener.onSmsFailed(param);
    }

    public static int getInt(String key) {
        Integer value = (Integer) values.get(key);
        return value == null ? 0 : value.intValue();
    }

    public static void setInt(String key, int value) {
        values.put(key, new Integer(value));
    }
}
