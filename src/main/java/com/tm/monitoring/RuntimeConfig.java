package com.tm.monitoring;

import com.tm.speedtest.SpeedTestConfig;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value configuration of the monitoring. Its defaults come from the settings file that
 * {@link ConfigLoader} loads; the host app or the server may overwrite single keys.
 */
public final class RuntimeConfig {

	private final Properties values;
	private boolean active = false;

	RuntimeConfig(Properties values) {
		this.values = values;
	}

	public String getString(String key, String defValue) {
		String value = values.getProperty(key);
		return value != null ? value : defValue;
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = values.getProperty(key);
		return value != null ? Boolean.parseBoolean(value.trim()) : defValue;
	}

	/**
	 * Flags are kept as 0/1 as the server sends them; true/false is read too.
	 */
	public boolean getBooleanFlag(String key, boolean defValue) {
		String value = values.getProperty(key);
		if (value == null) {
			return defValue;
		}
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public int getInt(String key, int defValue) {
		try {
			return Integer.parseInt(values.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public void put(String key, Object value) {
		values.setProperty(key, String.valueOf(value));
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	private SpeedTestConfig speedTestConfig;

	/** The speed-test settings, read once from the tm.core.st.* and core.st.* keys (flags 1/0). */
	public synchronized SpeedTestConfig getSpeedTestConfig() {
		if (speedTestConfig == null) {
			JSONObject json = new JSONObject();
			for (String key : values.stringPropertyNames()) {
				try {
					if (key.startsWith("tm.core.st.") || key.startsWith("core.st.")) json.put(key, values.getProperty(key).trim());
				} catch (JSONException ignored) {
				}
			}
			speedTestConfig = new SpeedTestConfig();
			speedTestConfig.loadFromJson(json);
		}
		return speedTestConfig;
	}

	public String getDbName() {
		return getString("core.db.name", "ro_core.db");
	}

	public int getVersionCode() {
		return getInt("core.app.vcode", 0);
	}

	public String getPrimaryServerUrl() {
		return getString("core.url.primary", null);
	}

	public String getSecondaryServerUrl() {
		return getString("core.url.secondary", getPrimaryServerUrl());
	}

	public String getRealtimeServerUrl() {
		return getString("core.url.realtime", getPrimaryServerUrl());
	}

	public String getRealtimeIcServerUrl() {
		return getString("core.url.realtime.ic", getRealtimeServerUrl());
	}

	public String getFormatUrl() {
		return getString("core.url.format", getPrimaryServerUrl());
	}

	public String getConfigUrl() {
		return getString("core.url.config", getPrimaryServerUrl());
	}

	/**
	 * Packages whose running service makes this one hold back its message transfer.
	 */
	public String[] getMsgTransPackages() {
		String packages = getString("core.msgtrans.packages", "");
		return packages.length() == 0 ? null : packages.split(",");
	}
}
