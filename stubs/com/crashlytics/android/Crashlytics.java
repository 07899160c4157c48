// Stand-in for the Crashlytics kit: crash reports are not sent anywhere here.
package com.crashlytics.android;

/**
 * This stub has no members, unlike the real kit class, which has static logging methods such as
 * logException.
 */
public class Crashlytics {
}
