/*
 * An in-memory map from keys to untyped values, with typed getters; each getter casts the stored
 * object and returns the default when the key is missing, maps to null, or holds another type.
 */
package com.tm.util;

import java.util.HashMap;

public class SettingsStore
{
  private final HashMap<String, Object> values = new HashMap();
  
  public final void put(String key, Object value)
  {
    this.values.put(key, value);
  }
  
  public final String getString(String key, String defValue)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        return (String)v;
      }
    }
    catch (Exception localException) {}
    return defValue;
  }
  
  public final int getInt(String key, int defValue)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        // A Long stored under the key throws ClassCastException here, which is caught below, so
        // getInt returns defValue rather than converting.
        return ((Integer)v).intValue();
      }
    }
    catch (Exception localException) {}
    return defValue;
  }
  
  public final long getLong(String key, long defValue)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        return ((Long)v).longValue();
      }
    }
    catch (Exception localException) {}
    return defValue;
  }
  
  public final double getDouble(String key)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        return ((Double)v).doubleValue();
      }
    }
    catch (Exception localException) {}
    // With no default parameter, a missing or non-Double value yields 15.0.
    return 15.0D;
  }
  
  public final boolean getBoolean(String key, boolean defValue)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        return ((Boolean)v).booleanValue();
      }
    }
    catch (Exception localException) {}
    return defValue;
  }
  
  public final String[] getStringArray(String key, String[] defValue)
  {
    Object v = this.values.get(key);
    try
    {
      if (v != null) {
        // Returns the stored array reference itself, so changes made by the caller show up in the
        // store.
        return (String[])v;
      }
    }
    catch (Exception localException) {}
    return defValue;
  }
}
