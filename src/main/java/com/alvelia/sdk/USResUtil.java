/*
 * Looks up resource ids by name and type in the host app's package at run time, so the SDK needs
 * no compiled R class.
 */
package com.alvelia.sdk;

import android.content.Context;

/*
 * 按名字取资源id
 */
class USResUtil {
    static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    static int getAnimId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource with that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
