// Stand-in for Azure Mobile Engagement's EngagementNativePushToken (not served here). Only its type is used
// (by service.r).
package com.microsoft.azure.engagement;

public final class EngagementNativePushToken {
}
