/*
 * Wraps a SharedPreferences.Editor so that each put skips a null or empty key and reports it
 * through Monitor.logException instead of writing it. Writes are staged on the single editor made
 * in the constructor and reach storage only when commit is called.
 */
package com.tm.storage;

import android.content.SharedPreferences;

import com.tm.monitoring.Monitor;

public final class PrefsEditor
{
	private SharedPreferences			prefs;
	private SharedPreferences.Editor	editor;

	/**
	 * Uses the app-wide store that PrefsStore opens lazily.
	 */
	public PrefsEditor()
	{
		this.prefs = PrefsStore.getPrefs();
		editor = prefs.edit();
	}

	public PrefsEditor(SharedPreferences prefs)
	{
		this.prefs = prefs;
		editor = prefs.edit();
	}

	public final void putString(String key, String value)
	{
		// Only the key is checked, so a null string value is passed to the editor unchanged.
		if(editor != null && key != null && key.length() > 0)
		{
			editor.putString(key, value);
		}
		else
		{
			logNullKeyError(key, value);
		}
	}

	public final void putInt(String key, int value)
	{
		if(editor != null && key != null && key.length() > 0)
		{
			editor.putInt(key, value);
		}
		else
		{
			logNullKeyError(key, value);
		}

	}

	public final void putLong(String key, long value)
	{
		if(editor != null && key != null && key.length() > 0)
		{
			editor.putLong(key, value);
		}
		else
		{
			logNullKeyError(key, value);
		}
	}

	public final void putFloat(String key, float value)
	{
		if(editor != null && key != null && key.length() > 0)
		{
			editor.putFloat(key, value);
		}
		else
		{
			logNullKeyError(key, value);
		}
	}

	public final void putBoolean(String key, boolean value)
	{
		if(editor != null && key != null && key.length() > 0)
		{
			editor.putBoolean(key, value);
		}
		else
		{
			logNullKeyError(key, value);
		}
	}

	public final void remove(String key)
	{
		// An invalid key is skipped here without being logged.
		if(editor != null && key != null && key.length() > 0)
		{
			editor.remove(key);
		}
	}

	public final boolean commit()
	{
		// Returns the editor's commit result, or false when there is no editor.
		if(editor != null)
		{
			return editor.commit();
		}
		else
		{
			return false;
		}
	}

	private void logNullKeyError(String key, Object value)
	{
		// The exception is only a carrier for the message and is never thrown.
		Exception ex = new NullPointerException("key or value have to be referenced - key: " + key + " value: " + value + " editor: " + editor);
		Monitor.logException(ex);
	}

}
