/*
 * Public entry point for the game. Each method forwards to an internal class: user info goes to
 * USUserInfo, the switch check and its callback go to USSwitch, and the two web pages go to
 * USQuesPage and USSVIPPage. The tests hand in user info and the callback before they call
 * startChecking or open pages.
 */
package com.alvelia.sdk;

import android.content.Context;

/*
 * 游戏调用的入口
 */
public class USService {
    public static void setUserInfo(String key, String value) {
        USUserInfo.input(key, value);
    }

    public static void setCallFunc(USListener listener) {
        USSwitch.setCallFunc(listener);
    }

    public static void startChecking(Context context) {
        USSwitch.startChecking(context);
    }

    public static boolean getReadyStatus() {
        return USSwitch.getReadyStatus();
    }

    public static boolean getSwitchStatus() {
        return USSwitch.getSwitchStatus();
    }

    public static void setStatus(boolean status) {
        USSwitch.setStatus(status);
    }

    public static boolean getActiveState() {
        return USQuesPage.getActiveState();
    }

    public static void startQuesPage(Context context, String logPath) {
        USQuesPage.start(context, logPath);
    }

    public static void startSVIPPage(Context context) {
        USSVIPPage.start(context);
    }
}
