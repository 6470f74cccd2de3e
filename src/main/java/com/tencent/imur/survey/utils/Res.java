/*
 * Looks up resources by name at run time in the host app's package, for an id, a layout or a
 * string.
 */
package com.tencent.imur.survey.utils;

import android.content.Context;

public class Res {
    public static int getId(Context ctx, String id) {
        return ctx.getResources().getIdentifier(id, "id", ctx.getPackageName());
    }

    public static int getLayoutId(Context ctx, String id) {
        return ctx.getResources().getIdentifier(id, "layout", ctx.getPackageName());
    }

    public static String getString(Context ctx, String id) {
        // getIdentifier returns 0 when no resource of that name exists, and getString(0) then
        // throws Resources.NotFoundException.
        int stringId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
        return ctx.getResources().getString(stringId);
    }
}
