package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

interface r
{
   r a();

   r a(int id, s.c request);

   r a(EngagementNativePushToken token);

   r a(c configuration);

   r a(v vers, long ms);

   r a(String appId);

   r a(String key, s.c value);

   r b();

   r b(int id, s.c builder);

   r c();

   r d();

   boolean e();

   r f();

   r g();

   r h();
}
