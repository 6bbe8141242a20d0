// Device stand-in: a Robolectric shadow of android.content.pm.SigningInfo, registered with
// shadows= in src/test/resources/robolectric.properties.
package com.lorvoro.device;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own SigningInfo shadow answers from fields only its test API sets, so the signers
 * the platform's APK parser found were lost. This empty shadow replaces it: the real SigningInfo
 * code runs and reports the signers of the parsed archive.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
