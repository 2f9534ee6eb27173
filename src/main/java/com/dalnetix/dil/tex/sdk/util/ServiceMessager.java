/*
 * Starts the given service class with an intent that carries the action and, when the bundle is
 * non-null, its extras.
 */
package com.dalnetix.dil.tex.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ServiceMessager {

	public static void sendActionToService(Context ctx, Class classOfService, String action, Bundle bundle) {
        Intent i = new Intent(ctx, classOfService);
        i.setAction(action);
        if (bundle != null) {
			i.putExtras(bundle);
		}
        ctx.startService(i);
    }
}
