package com.tm.util;

import android.os.SystemClock;

import com.tm.connection.ConnectionHelper;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.RealtimeSession;
import com.tm.monitoring.RuntimeConfig;
import com.tm.storage.PrefsStore;
import com.tm.storage.TxCounters;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Sends telemetry messages to the servers with queue management.
 *
 * This class:
 * - Sends telemetry messages to primary/secondary servers
 * - Queues messages that could not be sent immediately
 * - Retries queued messages from the database
 * - Handles server response callbacks (config updates, task definitions)
 * - Manages message counters and statistics
 */
final class MessageSender implements Runnable {

    /**
     * Message record for database storage.
     */
    final class MessageRecord {
        int id;         // Row id in TxMessages
        int type;       // Message type
        long timestamp; // Timestamp (Unix millis)
        /**
         * The low byte holds attempts, the next 16 bits the sequence number and the top byte the
         * message code. drainQueue increments only the low byte.
         */
        int attempts;   // Message code, sequence number and attempt count
        int category;   // Message category
        int channel;    // Message channel
        String message; // Encoded message content
    }

    // Lock object for synchronizing message sending
    private static final Object LOCK = new Object();

    // Message configuration
    private String message;                 // Message payload
    private final int type;                 // Message type
    private final boolean skipImmediateSend; // When set, the message is not sent immediately
    private final int category;             // Message category
    private final int channel;              // Message channel
    private final boolean timestampEnabled; // Whether to add timestamps
    private final String header;            // Optional header prepended to the payload
    private ServerHelperResponseListener listener;  // Response callback listener
    private boolean queueWhenOffline;       // Flag to queue message when it was not sent
    private int connectTimeout;             // Connect timeout of the HTTP request

    /**
     * Creates a message sender with specified settings.
     *
     * @param settings Connection settings containing:
     *                 - Message string
     *                 - Message type
     *                 - Immediate send configuration
     *                 - Header configuration
     *                 - Timestamp and listener settings
     */
    public MessageSender(ConnectionSettings settings) {
        message = settings.message;
        type = settings.type;
        skipImmediateSend = settings.skipImmediateSend;
        category = settings.category;
        channel = settings.channel;
        timestampEnabled = settings.timestampEnabled;
        header = settings.header;
        listener = settings.listener;
        queueWhenOffline = settings.queueWhenOffline;
        connectTimeout = settings.connectTimeout;
    }

    /**
     * Main message sending logic with queue management.
     *
     * Execution flow:
     * 1. If payload is null: Drain the message queue
     * 2. Otherwise:
     *    a. Assign sequence number and format message
     *    b. Try immediate send if online
     *    c. Queue message if requested and not sent
     *    d. Drain queue on successful send
     *
     * Thread-synchronized to prevent concurrent access.
     */
    @Override
    public final void run() {
        // This stays false unless the immediate send succeeds, so a drain-only run or a queued
        // message reports failure to the realtime session.
        boolean sent = false;
        TrafficDatabase database = Monitor.getStorage();
        int messageCode = Monitor.getMessageCode();
        // LOCK is static, so all senders run one at a time across threads, including their HTTP
        // calls and queue draining.
        synchronized (LOCK) {
            try {
                TxCounters txCounters = PrefsStore.getTxCounters();

                try {
                    // A null payload drains the queue. A later run() on the same instance does
                    // this too, because the payload is cleared after every run.
                    if (message == null) {
                        // Empty payload signals queue drain
                        drainQueue(txCounters, listener);
                    } else {
                        // Normal message processing
                        int seq = 0;
                        Date now = new Date();

                        // Type 103 messages carry no sequence number
                        if (type != 103) {
                            // Add message code and sequence number
                            int code = messageCode;
                            // The code is kept in 1..255 to fit the top byte, and 0 or any
                            // out-of-range value becomes 255. Example: code 7 and number 0x1234
                            // give seq 0x07123400, with attempt byte 0. A code of 128 or more
                            // makes seq negative.
                            if (code <= 0 || code > 255)
                                code = 255;

                            // Format: [code:8bit][seqnum:16bit][attempts:8bit]
                            seq = (code << 24) | ((txCounters.number & 0xffff) << 8);

                            // Increment sequence number
                            txCounters.number++;
                            // After 0xffff the counter wraps to 0, so sequence numbers repeat
                            // every 65536 messages.
                            txCounters.number &= 0xffff;  // Keep in 16-bit range
                        }

                        // Add timestamp header if enabled
                        if (timestampEnabled)
                            message = HeaderFormatter.getFormattedHeader(true, now) + message;
                        else if (header != null && header.length() > 0)
                            message = header + message;

                        // Only a failed or skipped immediate send leaves this set, because a
                        // success clears it.
                        boolean queueIt = queueWhenOffline;

                        // Try immediate send if online (type 102 is tried regardless of connectivity)
                        if (DeviceUtils.isWifiOrMobileConnected() || type == 102) {
                            if (!skipImmediateSend) {
                                // This sets the attempt byte to 1 before the first try. The same
                                // value is stored in record.attempts, so a message queued after a
                                // failed try already counts one attempt, while one never tried
                                // keeps 0.
                                seq++;
                                if (sendMessage(message, type, now, txCounters, seq, false, category, channel, listener, connectTimeout)) {
                                    sent = true;
                                    queueIt = false;
                                    drainQueue(txCounters, listener);  // Drain queue on success
                                }
                            }
                        }

                        if (queueIt) {
                            // Queue message for later delivery
                            addQueuedCount(txCounters);
                            // The queue holds at most 30 records. The check comes before push, so
                            // a full queue drops the new message rather than an old one.
                            if (database.txCount() < 30) {
                                MessageRecord record = new MessageRecord();
                                // The record is stored encoded, and drainQueue decodes it with
                                // decodeBase64Aes before resending.
                                record.message = PayloadCodec.encodeBase64Aes(message);
                                record.type = type;
                                record.timestamp = now.getTime();
                                record.attempts = seq;
                                record.category = category;
                                record.channel = channel;

                                database.insertTx(record);
                            } else {
                                // Queue full: drop message
                                txCounters.dropped++;
                            }
                        }
                    }

                } catch (Exception e) {
                    // Exceptions here are only logged, so counter changes made so far are still
                    // saved below.
                    Monitor.logException(e);
                }

                // Save updated counters to preferences
                PrefsStore.saveCounters(txCounters, null);

            } catch (Exception e) {
                Monitor.logException(e);
            }

        } // Release LOCK

        // Clear payload
        message = null;

        // Report the result of realtime messages on channel 4
        RealtimeSession session;
        // The session is looked up only for category 26200 on channel 4, and it is told the
        // outcome after LOCK is released.
        if (26200 == category && 4 == channel && (session = Monitor.getRealtimeSession()) != null) {
            if (sent) {
                session.onSendSuccess();
            } else {
                session.onSendFailure();
            }
        }

        // Handle version code change callback
        if (6 == channel) {
            // This runs for every channel 6 message, whether or not it was sent.
            int newVersionCode = Monitor.getRuntimeConfig().getVersionCode();
            PrefsStore.setLastVersionCode(newVersionCode);
            Monitor.onVersionCodeChanged(newVersionCode);
        }
    }

    /**
     * Adds the expired records purged from the queue to the dropped message counter.
     *
     * @param txCounters Counter object to update (ignored if null)
     */
    private static void addQueuedCount(TxCounters txCounters) {
        TrafficDatabase database = Monitor.getStorage();
        int queuedCount;

        // Null counters are skipped, and expired records are purged (and counted) only while the
        // database holds records.
        if (database.txCount() > 0 && (queuedCount = database.deleteExpiredTx()) > 0 && txCounters != null) {
            txCounters.dropped += queuedCount;
        }
    }

    /**
     * Drains the message queue by attempting to send queued messages.
     *
     * Process:
     * 1. At most 30 loop iterations per drain session
     * 2. Different limits for WiFi (20 messages) vs mobile (5 messages)
     * 3. Continue with the next message after each successful send
     * 4. On failure, increment the attempt counter and stop
     * 5. Remove a message after 3 failed attempts
     *
     * @param counters Transmission counters for this session (may be null)
     * @param listener Server response listener (may be null)
     */
    private void drainQueue(TxCounters counters, ServerHelperResponseListener listener) {
        try {
            TrafficDatabase database = Monitor.getStorage();

            // Update dropped counter from queue
            addQueuedCount(counters);

            // Messages allowed per drain session on WiFi
            final int MAX_SEND_ATTEMPTS = 20;

            // Different limits for WiFi vs mobile
            int maxAttemptsThisSession = MAX_SEND_ATTEMPTS;
            // Off WiFi only 5 messages are sent per drain, and the 30-iteration cap bounds the
            // loop either way.
            if (!DeviceUtils.isWifiConnected()) {
                maxAttemptsThisSession = 5;
            }

            int attemptCount = 0;   // Total loop iterations this session
            int lastId = -1;        // Row id of the previous message

            // Send queued messages until one fails or a limit is reached
            while (attemptCount < 30 && maxAttemptsThisSession > 0 && database.txCount() > 0) {
                attemptCount++;
                MessageRecord record = new MessageRecord();

                // If loadTx yields the same id twice in a row, the loop stops rather than sending
                // that record again.
                if (database.loadTx(record)) {
                    // Stop if the same message is returned again
                    if (attemptCount > 1 && lastId == record.id) {
                        break;
                    }
                    lastId = record.id;

                    // Increment per-message attempt count
                    int newAttemptCount = record.attempts & 0xff;
                    newAttemptCount++;

                    // Store incremented count for potential requeue
                    if (newAttemptCount < 256) {
                        // At 255 the byte is left as is, so the increment never carries into the
                        // sequence bits.
                        record.attempts++;
                    }

                    // The session budget drops for every record tried, whether it is sent or not.
                    maxAttemptsThisSession--;

                    // Try sending this message
                    boolean sent = sendMessage(
                            PayloadCodec.decodeBase64Aes(record.message),
                            record.type,
                            new Date(),
                            counters,
                            record.attempts,
                            true,
                            record.category,
                            record.channel,
                            listener,
                            0);

                    if (sent) {
                        // Success: remove from queue and continue with the next message
                        if (!database.deleteTx(record.id)) {
                            // If a sent record cannot be removed, stop here so it is not polled
                            // and sent again.
                            break;
                        }
                    } else {
                        // Failure: remove after 3 attempts, otherwise keep and update
                        if (newAttemptCount >= 3) {
                            // Example: a record stored with 1 attempt fails here as 2 and is kept,
                            // and the next failure makes 3 and removes it. sendMessage counts it
                            // as dropped on that same try.
                            database.deleteTx(record.id);  // Give up on this message
                            break;
                        }
                        // Update attempt count
                        database.updateTxFlags(record.id, record.attempts);
                        // One failure ends the drain, so the remaining records wait for the next
                        // call.
                        break;  // Stop after first failure
                    }
                } else {
                    break;  // Could not poll message
                }
            }

        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Sends a telemetry message to the server(s).
     *
     * Server selection logic:
     * - Category 26200: realtime server only
     * - Category 1: in-call realtime server only
     * - Category 2: format URL with "/Tag/"
     * - Other categories: primary and secondary servers, order chosen
     *   by current timestamp modulo 2
     *
     * Message encoding:
     * - Adds date header for queued messages (unless type 103)
     * - Builds the payload via PayloadCodec
     * - Attempts the second server if the first fails
     *
     * Response handling:
     * - Status 10 or 100 without transport error counts as success
     * - Extracts 'config' field
     * - Extracts 'taskdef' field
     *
     * @param message     Message content (may be null)
     * @param msgType     Message type
     * @param timestamp   Timestamp for this message
     * @param txCounters  Transmission counters (updated with success/failure)
     * @param msgCount    Message code, sequence number and attempt count
     * @param isQueued    True if message is from queue (not immediate send)
     * @param category    Message category for server routing
     * @param channel     Message channel
     * @param listener    Server response callback handler
     * @param connectTimeout Connect timeout of the HTTP request
     * @return True if message was successfully delivered to server
     */
    private static boolean sendMessage(String message, int msgType, Date timestamp, TxCounters txCounters, int msgCount, boolean isQueued, int category, int channel, ServerHelperResponseListener listener, int connectTimeout) {
        // This stays false if an exception occurs before any server answers.
        boolean delivered = false;
        try {
            // Get runtime configuration (URLs and settings)
            RuntimeConfig runtimeConfig = Monitor.getRuntimeConfig();

            // Build server URLs
            String storeMessageUrl = runtimeConfig.getString("core.url.service.store", "/Services/StoreMessage/");
            String[] urls;

            if (26200 == category) {
                // Realtime category: use realtime server
                String primaryUrl = runtimeConfig.getRealtimeServerUrl() + storeMessageUrl;
                // Both entries are the same URL, so a failure is retried once on the same server.
                // The same holds for categories 1 and 2.
                String secondaryUrl = runtimeConfig.getRealtimeServerUrl() + storeMessageUrl;
                urls = new String[] { primaryUrl, secondaryUrl };

            } else if (1 == category) {
                // In-call category: use in-call realtime server
                String primaryUrl = runtimeConfig.getRealtimeIcServerUrl() + storeMessageUrl;
                String secondaryUrl = runtimeConfig.getRealtimeIcServerUrl() + storeMessageUrl;
                urls = new String[] { primaryUrl, secondaryUrl };

            } else if (2 == category) {
                // Tag category: use format URL
                String tagUrl = runtimeConfig.getFormatUrl() + "/Tag/";
                String secondaryUrl = runtimeConfig.getFormatUrl() + "/Tag/";
                urls = new String[] { tagUrl, secondaryUrl };

            } else if (System.currentTimeMillis() % 2L == 0L) {
                // Use secondary first for even timestamps
                urls = new String[] { runtimeConfig.getSecondaryServerUrl() + storeMessageUrl, runtimeConfig.getPrimaryServerUrl() + storeMessageUrl };
            } else {
                // Use primary first for odd timestamps
                urls = new String[] { runtimeConfig.getPrimaryServerUrl() + storeMessageUrl, runtimeConfig.getSecondaryServerUrl() + storeMessageUrl };
            }

            // Determine action and flags based on message type
            String action = "PostPlain";
            // Type 103 gets no date header, and its result leaves txCounters unchanged.
            boolean doAction = msgType != 103;
            boolean compress = msgType != 103;
            boolean doCount = msgType != 103;

            // Format message content
            String szMessage = message;
            // A null message is sent as the text null.
            if (szMessage == null)
                szMessage = "null";

            // Add date header to queued messages
            if (doAction && isQueued)
                szMessage = HeaderFormatter.buildDateHeader(timestamp) + szMessage;

            // Performance measurement (result unused)
            SystemClock.elapsedRealtime();
            // Build payload for transmission
            String payload = PayloadCodec.buildPayload(szMessage, compress, doAction, txCounters, msgCount, channel);

            // Message size (result unused)
            if (message != null) {
                String.valueOf(message.length());
            }

            // Try each server until successful
            for (int count = 0; count < urls.length; count++) {
                String url = urls[count];

                try {
                    // Send HTTP request and get response
                    String strError = "";
                    byte[] result = null;
                    try {
                        result = HttpRequests.postForm(url + action, payload, connectTimeout);
                    } catch (IOException e) {
                        strError = e.getMessage();
                    }

                    // Decode response
                    ConnectionHelper.init();
                    String resultString = "";
                    // new String decodes the bytes with the platform default charset.
                    if (result != null)
                        resultString = new String(result);
                    String jsonString = ConnectionHelper.decodeResponse(resultString);

                    // Unescape embedded JSON
                    jsonString = jsonString.replace("\\\"", "\"");
                    // Quoted JSON inside a string field becomes a nested object, and any other
                    // value holding these character pairs is changed too.
                    jsonString = jsonString.replace("\"{", "{");
                    jsonString = jsonString.replace("}\"", "}");

                    // Parse JSON response
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A missing status reads as -1 and counts as failure.
                    int status = jsonObject.optInt("status", -1);
                    jsonObject.optInt("length", -1);

                    // Status 10 or 100 without transport error means success
                    delivered = (status == 10 || 100 == status) && strError.length() == 0;

                    // Success needs both an accepted status and no IOException.
                    if (delivered) {
                        // Success: notify listener with full response
                        if (listener != null) {
                            listener.onJsonReceived(jsonObject);
                        }

                        if (jsonObject.has("config")) {
                            try {
                                // getLong throws if the field is not a number, and the catch lets
                                // taskdef still be read.
                                long config = jsonObject.getLong("config");
                                if (listener != null) {
                                    listener.onTimeReceived(config);
                                }
                            } catch (Exception e) {
                                Monitor.logException(e);
                            }
                        }

                        if (jsonObject.has("taskdef")) {
                            try {
                                long taskdef = jsonObject.getLong("taskdef");
                                if (listener != null) {
                                    listener.onDelayReceived(taskdef);
                                }
                            } catch (Exception e) {
                                Monitor.logException(e);
                            }
                        }
                        break;  // Stop trying servers on success

                    } else {
                        // Failure: notify listener with error message
                        if (listener != null) {
                            listener.onStringReceived(strError);
                        }
                    }

                } catch (Exception e) {
                    // An exception for one URL is logged and the next URL is tried, so delivered
                    // keeps its last value.
                    Monitor.logException(e);
                }
            }

            // The listener hears of a failure once all servers were tried
            if (!delivered && listener != null) {
                listener.onFailure();
            }

            // Update transmission counters
            if (txCounters != null && doCount) {
                if (delivered) {
                    if (doAction) {
                        // Success: reset all counters
                        txCounters.success = 1;
                        txCounters.failed = 0;
                        txCounters.dropped = 0;
                    } else {
                        txCounters.success++;
                    }
                } else {
                    // Send failed
                    txCounters.failed++;
                    // This matches drainQueue, which removes a record on its third failed try, so
                    // each record given up is counted once here.
                    if ((msgCount & 0xff) >= 3) {
                        // Give up after 3 attempts: increment dropped counter
                        txCounters.dropped++;
                    }
                }
            }
            return delivered;
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return delivered;
    }
}
