/*
 * Holds the fields of one stream-map entry, found by plain substring search. parse pulls the
 * quality, itag, sig, url and fallback_host values through extractValue, and URL-decodes only the
 * url value, as UTF-8; it leaves mimeType and lastError unset. selectStream maps a quality level
 * from 1 to 5 to itag markers and returns the first stream, in list order, whose decoded URL
 * contains any of them.
 */
package com.tm.speedtest;

import com.tm.monitoring.Monitor;

import java.net.URLDecoder;
import java.util.List;

public final class VideoStreamInfo {
    String      quality;
    String      itag;
    String      signature;
    String      streamUrl;
    String      fallbackHost;
    String      mimeType;
    String      lastError = null;

    public static VideoStreamInfo parse(String streams) {
        VideoStreamInfo info = new VideoStreamInfo();
        info.quality      = extractValue("quality=", streams);
        info.itag         = extractValue("itag=", streams);
        info.signature    = extractValue("sig=", streams);
        info.streamUrl    = extractValue("url=", streams);
        if (info.streamUrl != null) {
            try {
                // On a decoding failure the raw, still-encoded value is kept.
                info.streamUrl = URLDecoder.decode(info.streamUrl, "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                Monitor.logException(e);
            }
        }
        info.fallbackHost = extractValue("fallback_host=", streams);
        return info;
    }
    
    // Value after the key, ending at the nearest escaped '&', ',' or escaped quote
    private static String extractValue(String key, String streams) {
        int keyPos = streams.indexOf(key);
        // The marker is the literal six-character text backslash-u0026 and not an ampersand,
        // because the doubled backslash keeps Java from treating it as a Unicode escape.
        int endPos = streams.indexOf("\\u0026", keyPos);
        int altPos = streams.indexOf("\\\\u0026", keyPos);
        if ((altPos != -1) && (altPos < endPos)) {
            endPos = altPos;
        }
        int posComma = streams.indexOf(",", keyPos);
        int posQuote = streams.indexOf("\\\"", keyPos);
        if ((posQuote != -1) && ((posQuote < posComma) || (posComma == -1))) {
            posComma = posQuote;
        }
        if ((endPos == -1) && (posComma == -1)) {
            posComma = streams.length();
        }
        else if (((endPos < posComma) && (endPos != -1)) ||
                (posComma == -1)) {
            posComma = endPos;
        } 
        String value = null;
        if ((keyPos >= 0) && (posComma >= 0) &&
                (keyPos + key.length() < posComma)) {
            value = streams.substring(keyPos + key.length(), posComma);
        }
        return value;
    }

    public static VideoStreamInfo selectStream(
            List<VideoStreamInfo> streams, int quality) {
        String[] itags = null;
        // Quality 1 checks the first pair of markers, and so on down to 5, which has a single
        // marker; any other level returns null.
        switch (quality) {
        case 1:
            itags = new String[] { "itag=37", "itag=137" };
            break;
        case 2:
            itags = new String[] { "itag=22", "itag=136" };
            break;
        case 3:
            itags = new String[] { "itag=18", "itag=134" };
            break;
        case 4:
            itags = new String[] { "itag=36", "itag=133" };
            break;
        case 5:
            itags = new String[] { "itag=17" };
            break;
        }
        if (itags != null) {
            // The stream loop is outside the marker loop, so the first stream matching any marker
            // wins, not the first marker. Matching is by substring, so "itag=18" also matches a
            // URL containing "itag=180".
            for (VideoStreamInfo stream : streams) {
                for (String itag : itags) {
                    if ((stream.streamUrl != null) && (itag != null)) {
                        if (stream.streamUrl.contains(itag)) {
                            return stream;
                        }
                    }
                }
            }
        }
        return null;
    }
}
