package com.tm.util;

import org.json.JSONObject;

/**
 * Callbacks for server responses, one method per kind of result.
 */
public abstract interface ServerHelperResponseListener
{
  public abstract void onStringReceived(String paramString);

  public abstract void onJsonReceived(JSONObject paramJSONObject);

  public abstract void onTimeReceived(long paramLong);

  public abstract void onDelayReceived(long paramLong);

  public abstract void onFailure();
}
