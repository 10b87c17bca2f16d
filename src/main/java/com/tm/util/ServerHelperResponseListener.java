/*
 * Callback set for server replies: a string, a JSON object, two long values, or failure.
 */
package com.tm.util;

import org.json.JSONObject;

public interface ServerHelperResponseListener
{
  void onStringReceived(String error);

  void onJsonReceived(JSONObject json);

  void onTimeReceived(long config);

  void onDelayReceived(long taskdef);

  void onFailure();
}
