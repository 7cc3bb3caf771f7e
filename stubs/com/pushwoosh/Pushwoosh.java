// Stand-in for the Pushwoosh push SDK's entry class, on the test classpath only: the real SDK registers
// through Firebase and the push service's servers, which these machines lack. MainActivity finds it by
// reflection; it only records that the app registered for push notifications.
package com.pushwoosh;

public class Pushwoosh {
    private static final Pushwoosh INSTANCE = new Pushwoosh();
    public boolean registered;

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public void registerForPushNotifications() {
        registered = true;
    }
}
