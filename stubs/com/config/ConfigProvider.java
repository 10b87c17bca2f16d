package com.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the companion config provider that hands the monitoring the radio-log call events
 * as JSON ("alerting-time", "connect-time", "disconnect-cause", "call-fail-cause" arrays). A run
 * puts that JSON in a file and names it with the system property config.provider.file; an
 * optional "version" key is the provider's version tag.
 */
public final class ConfigProvider {

	private static File file() {
		String path = System.getProperty("config.provider.file");
		return path != null ? new File(path) : null;
	}

	public static boolean isAvailable(Context context) {
		File f = file();
		return f != null && f.isFile();
	}

	public static String getVersionTag(Context context) {
		String json = readRemoteValue(context);
		try {
			return json != null ? new JSONObject(json).optString("version", null) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The JSON as the run left it, or null when there is none. */
	public static String readRemoteValue(Context context) {
		try {
			return isAvailable(context) ? new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
