/*
 * Holder for a username; the empty constructor leaves it null.
 */
package org.linphone.navigation;

public class FCMToken {
    public String username;
    public FCMToken() {
    }
    public FCMToken(String username) {
        this.username = username;
    }
}
