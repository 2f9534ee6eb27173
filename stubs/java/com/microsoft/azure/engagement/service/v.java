// Stand-in for an Azure Mobile Engagement internal type (service.v, not served here). Only its type is used
// (by r).
package com.microsoft.azure.engagement.service;

final class v {
}
