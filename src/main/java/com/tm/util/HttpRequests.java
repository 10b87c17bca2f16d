/*
 * Sends feedback and incident requests over HTTP(S) and hands the parsed JSON to an Android
 * Handler. The three public send methods differ only in the message codes, comment index and
 * timeout they pass to sendRequest, which runs on a new thread. That thread reads base URLs and
 * paths from RuntimeConfig, picks a GET through fetchBytes or a POST through postForm from the
 * method and appId, parses the reply, and posts an okCode message or, on any exception, an errCode
 * message carrying an empty JSONObject. fetchBytes and postForm block their caller and throw
 * IOException; runInBackground only starts a thread for a MessageSender.
 */
package com.tm.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.RuntimeConfig;

public abstract class HttpRequests {
   public static void sendFeedback(String service, String method, String appId, Handler handler, int timeout) {
      // Success and failure both arrive with what 601; success carries the parsed reply, failure
      // an empty JSONObject.
      sendRequest(service, method, appId, handler, 601, null, Integer.valueOf(601), timeout);
   }

   public static void sendFeedbackIndexed(String service, String method, String appId, Handler handler, int commentIndex) {
      // The non-null index switches delivery to a Bundle holding the reply text and the index; no
      // connect timeout is set.
      sendRequest(service, method, appId, handler, 601, Integer.valueOf(commentIndex), Integer.valueOf(601), -1);
   }

   public static void sendFeedbackWithCodes(String service, String method, String appId, Handler handler, SparseIntArray codes) {
      // The codes come from keys 200 (success) and 201 (failure) of the array, or -1 when a key is
      // missing.
      sendRequest(service, method, appId, handler, codes.get(200, -1), null, Integer.valueOf(codes.get(201, -1)), -1);
   }

   /**
    * service becomes the query text for a GET or the form body for a POST.
    */
   private static void sendRequest(final String service, final String method, final String appId, final Handler handler, final int okCode, final Integer commentIndex, final Integer errCode, final int timeout) {
      (new Thread(new Runnable() {
         public final void run() {
            try {
               JSONObject json = new JSONObject();
               RuntimeConfig cfg = Monitor.getRuntimeConfig();
               String feedbackPath = cfg.getString("core.url.service.feedback", "/Services/Feedback/");
               String incidentPath = cfg.getString("core.url.service.incident", "/Services/Incidents/");
               String fullUrl = cfg.getString("core.url.fbk.QoS", "https://feedback.vendor.example:443") + feedbackPath + appId;
               byte[] res = null;
               // Only a GET with s2, i2, c2 or sr2, or any POST, sends a request; other
               // combinations leave res null, and the handler gets okCode with an empty
               // JSONObject.
               if("GET".equals(method) && "s2".equals(appId)) {
                  res = HttpRequests.fetchBytes(fullUrl, service, timeout);
               } else if("GET".equals(method) && ("i2".equals(appId) || "c2".equals(appId))) {
                  res = HttpRequests.fetchBytes(cfg.getString("core.url.fbk.Incident", "https://incidents.vendor.example:19292") + incidentPath + appId, service, timeout);
               } else if("POST".equals(method)) {
                  res = HttpRequests.postForm(cfg.getString("core.url.fbk.App", "https://app-feedback.vendor.example:443") + feedbackPath + appId, service, timeout);
               } else if("GET".equals(method) && "sr2".equals(appId)) {
                  res = HttpRequests.fetchBytes(cfg.getString("core.url.fbk.SpeedOthers", "https://feedback.vendor.example:444") + feedbackPath + appId, service, timeout);
               }

               if(res != null && res.length > 0) {
                  // The server returns JSON with escaped quotes and quoted nested objects
                  String input = (new String(res)).replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
                  // E.g. the reply "{\"a\":1}", quotes included, becomes {"a":1} after the three
                  // replacements.
                  json = new JSONObject(input);
               }

               if(commentIndex == null) {
                  // With no index, the JSONObject itself is the message's obj.
                  handler.obtainMessage(okCode, json).sendToTarget();
               } else {
                  Bundle b = new Bundle();
                  b.putString("FB_INCIDENT_COMMENTS", json.toString());
                  b.putInt("FB_INCIDENT_COMMENT_INDEX", commentIndex.intValue());
                  Message msg = new Message();
                  msg.what = okCode;
                  msg.setData(b);
                  handler.sendMessage(msg);
               }
            } catch (Exception ex) {
               Monitor.logException(ex);

               // A failure while reporting the error is only logged, so the handler may receive
               // nothing.
               try {
                  if(handler != null) {
                     handler.obtainMessage(errCode.intValue(), new JSONObject()).sendToTarget();
                  }
               } catch (Exception ex2) {
                  Monitor.logException(ex2);
               }
            }

         }
      })).start();
   }

   /**
    * Sends urlParameters as a form-encoded POST body and returns the whole response.
    * Content-Length counts the same default-charset bytes that are written. Only the connect
    * timeout is set, and error statuses make getInputStream throw IOException to the caller.
    */
   public static byte[] postForm(String urlString, String urlParameters, int timeout) throws IOException {
      URL url = new URL(urlString);
      HttpURLConnection connection;
      if(url.getProtocol().equals("https")) {
         connection = (HttpsURLConnection)url.openConnection();
      } else {
         connection = (HttpURLConnection)url.openConnection();
      }

      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Length", String.valueOf(urlParameters.getBytes().length));
      if(timeout > 0) {
         connection.setConnectTimeout(timeout);
      }

      connection.connect();
      try {
         OutputStream os = connection.getOutputStream();
         os.write(urlParameters.getBytes());
         os.flush();
         os.close();
         InputStream in = connection.getInputStream();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         int read;
         for(byte[] buffer = new byte[1024]; (read = in.read(buffer)) >= 0; baos.write(buffer, 0, read)) {
            ;
         }

         in.close();
         byte[] resData = baos.toByteArray();
         baos.close();
         return resData;
      } finally {
         // disconnect runs even when writing or reading throws.
         connection.disconnect();
      }
   }

   /**
    * Appends queryParams verbatim, so callers supply any '?' and encoding. A timeout of 0 or less
    * leaves the connect timeout unset. Returns the whole body or throws IOException.
    */
   public static byte[] fetchBytes(String urlString, String queryParams, int timeout) throws IOException {
      URL url = new URL(urlString + queryParams);
      HttpURLConnection connection;
      if(url.getProtocol().equals("https")) {
         connection = (HttpsURLConnection)url.openConnection();
      } else {
         connection = (HttpURLConnection)url.openConnection();
      }

      connection.setDoInput(true);
      connection.setRequestMethod("GET");
      if(timeout > 0) {
         connection.setConnectTimeout(timeout);
      }

      connection.connect();
      try {
         InputStream inputStream = connection.getInputStream();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         int read;
         // Reads until -1; a zero-length read keeps the loop going.
         for(byte[] buffer = new byte[1024]; (read = inputStream.read(buffer)) >= 0; baos.write(buffer, 0, read)) {
            ;
         }

         inputStream.close();
         byte[] resData = baos.toByteArray();
         baos.close();
         return resData;
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Only errors thrown while building the sender or starting the thread are caught here; anything
    * thrown later on the new thread is not.
    */
   public static void runInBackground(ConnectionSettings settings) {
      try {
         MessageSender sender = new MessageSender(settings);
         (new Thread(sender)).start();
      } catch (Exception ex) {
         Monitor.logException(ex);
      }

   }
}
