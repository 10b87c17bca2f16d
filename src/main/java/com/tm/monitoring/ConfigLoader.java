package com.tm.monitoring;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a {@link RuntimeConfig} from a settings file shipped with the library.
 */
public final class ConfigLoader {

	private ConfigLoader() {
	}

	public static RuntimeConfig load(Context context, String name) throws IOException {
		Properties values = new Properties();
		InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			in = context.getAssets().open(name);
		}
		try {
			values.load(in);
		} finally {
			in.close();
		}
		return new RuntimeConfig(values);
	}
}
