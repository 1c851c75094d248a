/*
 * Process-wide store of the key/value user info the game hands in; a key never set reads back as
 * an empty string.
 */
package com.alvelia.sdk;

import java.util.HashMap;
import java.util.Map;

/*
 * 游戏传入的用户信息
 */
class USUserInfo {
    /**
     * Static, so the values last for the whole process, and a later input under the same key
     * replaces the earlier value.
     */
    private static Map<String, String> info = new HashMap<String, String>();

    static void input(String key, String value) {
        info.put(key, value);
    }

    static String output(String key) {
        String value = info.get(key);
        return value == null ? "" : value;
    }

    /**
     * Copies the value stored under key into params under the name given, and returns it too.
     */
    static String output(Map<String, String> params, String key, String name) {
        String value = output(key);
        params.put(name, value);
        return value;
    }

    static String getIMEI() {
        return output("imei");
    }
}
