/*
 * Stand-in for Google Analytics v3's Tracker, which no registry here serves: DalnoNix only names
 * the type. For compiling; not shipped in the SDK's jar.
 */
package com.google.analytics.tracking.android;

public interface Tracker {
}
