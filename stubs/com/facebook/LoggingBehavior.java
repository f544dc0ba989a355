// Stand-in for the Facebook SDK's log categories (service not available here).
package com.facebook;

public enum LoggingBehavior { APP_EVENTS }
