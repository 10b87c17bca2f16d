/*
 * Immutable holder of an application's display label, icon and package name; the one-argument
 * constructor leaves the icon and package name null.
 */
package com.lanberio.tracing;

import android.graphics.drawable.Drawable;

public final class AppInfo
{
	private final String label;

	public final String getLabel()
	{
		return label;
	}

	private final Drawable icon;

	private final String packageName;

	public AppInfo(String label)
	{
		this(label, null, null);
	}

	public AppInfo(String label, Drawable icon, String packageName)
	{
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
	}

	public final String getPackageName()
	{
		return packageName;
	}
}
