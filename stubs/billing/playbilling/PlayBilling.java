// Stand-in for Google Play billing (the Play Store's purchase service): unpaid unless a test calls setPaid(true).
package playbilling;

import java.util.UUID;

public class PlayBilling {
    static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    // Buys the subscription: a new purchase token when paid, null when not.
    public static String purchase() {
        return paid ? UUID.randomUUID().toString() : null;
    }
}
