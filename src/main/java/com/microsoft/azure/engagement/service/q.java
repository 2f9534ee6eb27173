/*
 * Sends broadcasts restricted to this app's package through broadcast(). One announces an
 * application id. The other carries a push message tagged with type "dlc", its id and an optional
 * JSON payload, which is stored as a string.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class q
{
   private static final e log = new e();

   private static void broadcast(Intent intent)
   {
      Context context = a.a();
      intent.setPackage(context.getPackageName());
      context.sendBroadcast(intent);
   }

   public static void a(String appId)
   {
      Intent intent = new Intent("com.microsoft.azure.engagement.intent.action.APPID_GOT");
      intent.putExtra("appId", appId);
      broadcast(intent);
   }

   public static void a(String id, JSONObject payload)
   {
      Intent intent = new Intent("com.microsoft.azure.engagement.intent.action.MESSAGE");
      intent.putExtra("type", "dlc");
      intent.putExtra("id", id);
      // A null payload leaves the extra absent, so receivers must handle a missing "payload".
      if (payload != null)
         intent.putExtra("payload", payload.toString());

      log.c("Received push message id=" + id);

      broadcast(intent);
   }
}
