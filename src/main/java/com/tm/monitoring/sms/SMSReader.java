/*
 * Counts SMS parts and failed messages in a time range by querying the platform SMS content
 * provider. countSent and countReceived pass message type 2 or 1 to countParts, which counts one
 * part per matching row plus extra parts for long bodies. countErrors groups failed messages, type
 * 5, by error code. Every query covers [start, end), and exceptions are logged, with the count or
 * error pairs gathered up to that point returned.
 */
package com.tm.monitoring.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tm.monitoring.Monitor;

/**
 * SMS counter
 *
 */
public final class SMSReader {
    /**
     * Cached for the process: null until the first countErrors probe, then whether the provider
     * exposes type, date and error_code.
     */
    private static Boolean hasTypeColumns = null;

    private static final Uri smsUri = Uri.parse("content://sms");

    // characters per single sms part
    private static final int MAXSMS = 160;

    private static int countParts(long start, long end, int type) {
        int count = 0;
        try {
            // projection:
            // retrieve field length(message body)
            String[] projection = {"ifnull(length(body), 0)"};

            // selection:
            // - type of sms as given by the caller
            // - date of sms sent/received being in period
            StringBuilder payload = new StringBuilder();
            payload.append("type = ");
            payload.append(type);
            payload.append(" AND date >= ");
            payload.append(start);
            payload.append(" AND date < ");
            payload.append(end);
            String selection = payload.toString();


            ContentResolver resolver = Monitor.getContext().getContentResolver();
            Cursor cursor = resolver.query(smsUri, projection, selection, null, null);
            // A null cursor counts as zero messages.
            if (cursor == null) {
                return count;
            }

            count = cursor.getCount();

            // The count starts at the row count, one part per message, and only extra parts are
            // added. E.g. a 350-character body gives len 190: one full extra part plus one for the
            // remaining 30, so 3 parts. A null body counts as length 0, so one part.
            if (count > 0 && cursor.moveToFirst()) {
                do {
                    // body length beyond the first 160 characters = number of additional sms parts
                    int len = cursor.getInt(0) - MAXSMS;
                    if (len > 0) {
                        count += len / MAXSMS;
                        if (len % MAXSMS > 0) {
                            count++;
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Monitor.logException(e);
        }
        // If an exception occurs after getCount, the count gathered so far is returned.
        return count;
    }

    public static int countSent(long start, long end) {
        return countParts(start, end, 2);
    }

    public static int countReceived(long start, long end) {
        return countParts(start, end, 1);
    }

    public static int[] countErrors(long start, long end) {
        int[] errors = new int[0];
        try {
            ContentResolver resolver = Monitor.getContext().getContentResolver();

            String[] projection = {
                    "error_code",
                    "COUNT(*)"
            };

            StringBuilder payload = new StringBuilder();
            payload.append("type = ");
            payload.append(5);
            // The parentheses only balance once the provider wraps the selection in its own,
            // giving (type = 5) AND (date >= start AND date < end) GROUP BY (error_code), one row
            // per error code.
            payload.append(") AND (date >= ");
            payload.append(start);
            payload.append(" AND date < ");
            payload.append(end);
            payload.append(") GROUP BY (error_code");

            String selection = payload.toString();

            // The probe reads only the column names of an unfiltered query. If it returns no
            // cursor, false is cached and error counting stays off for the process.
            if (hasTypeColumns == null) {
                Cursor c = resolver.query(smsUri, null, null, null, null);
                if (c == null) {
                    hasTypeColumns = false;
                    return errors;
                }

                String[] columns = c.getColumnNames();
                c.close();
                if (columns == null) {
                    hasTypeColumns = false;
                } else {
                    int count = 0;
                    for (String col : columns) {
                        if (col == null) {
                            continue;
                        }

                        if (col.equals("type") || col.equals("date") || col.equals("error_code")) {
                            count++;
                        }
                    }
                    // All three names must appear; without them no error query is made and an
                    // empty array is returned.
                    if (count >= 3) {
                        hasTypeColumns = true;
                    } else {
                        hasTypeColumns = false;
                    }
                }
            }

            Cursor cursor = null;
            if (hasTypeColumns) {
                cursor = resolver.query(smsUri, projection, selection, null, null);
            }
            if (cursor == null) {
                return errors;
            }

            int count = cursor.getCount();

            if (count > 0 && cursor.moveToFirst()){
                // Rows are flattened into code, count pairs; e.g. two groups give {codeA, 2,
                // codeB, 1}.
                errors = new int[count * 2];
                int i = 0;
                do {
                    errors[i++] = cursor.getInt(0);
                    errors[i++] = cursor.getInt(1);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return errors;
    }
}
