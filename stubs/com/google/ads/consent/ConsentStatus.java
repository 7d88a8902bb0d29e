/* Stand-in for the ad network's consent library (not served here): the user's consent choice. */
package com.google.ads.consent;

/**
 * The library's enum also has UNKNOWN.
 */
public enum ConsentStatus {
    NON_PERSONALIZED,
    PERSONALIZED
}
