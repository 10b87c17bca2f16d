package com.tm.monitoring;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's tethering service, which Robolectric lacks (its TetheringManager waits for it):
 * nothing is tethered.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

	@Implementation
	protected String[] getTetheredIfaces() {
		return new String[0];
	}
}
