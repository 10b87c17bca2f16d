package com.tm.config;

import android.util.Base64;

import com.tm.corelib.ROContext;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.storage.PrefsStore;
import com.tm.util.ConnectionSettings;
import com.tm.util.DataUtils;
import com.tm.util.HttpRequests;
import com.tm.util.ServerHelperResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the records in memory, persists them through PrefsStore and sends changes to the
 * server. add keeps one record per type, but load restores whatever list was stored.
 */
public final class RecordStore {

    List<ReportRecord> records = new ArrayList();


    /**
     * Returns an anonymous mode by the identified given as the argument. The method will return null if no such mode
     * could be found.
     *
     * @param type The type
     * @return The anonymous mode or null if no such mode could be found
     */
    public final ReportRecord findByType(final int type) {
        // Returns the first record of that type. Returns null when the list is empty or has no
        // match.
        if (!this.records.isEmpty()) {
            for (final ReportRecord record : this.records) {
                if (record.type == type) {
                    return record;
                }
            }
        }
        return null;
    }


    /**
     * Adds an anonymous mode. A stored mode of the same type is replaced, the modes are stored and the added mode is
     * sent to the server.
     *
     * @param record   The anonymous mode
     * @param listener The anonymous mode listener
     */
    public final void add(final ReportRecord record, final ROContext.DeanonymisationModeChanged listener) {
        if (this.records == null) {
            this.records = new ArrayList<>();
        }
        // The old record of the type is removed before the new one is appended. The list is saved
        // before the request, so the failure callback works on the stored state.
        removeByType(record.type);
        this.records.add(record);
        this.save();
        this.submitRequest(record, listener);
    }


    /**
     * Sets the first state and the result flag of the record of the given type and sends it to the server.
     *
     * @param type     The type
     * @param result   The result
     * @param listener The anonymous mode listener
     */
    public final void setResult(final int type, final boolean result, final ROContext.DeanonymisationModeChanged listener) {
        // State FIRST selects request version 12 in submitRequest.
        updateRecord(type, ReportRecord.StateKind.FIRST, result, listener);
    }


    /**
     * Updates a record, stores the records and sends it.
     *
     * @param type     The type
     * @param status    The new status
     * @param result   The result
     * @param listener The anonymous mode listener
     */
    private void updateRecord(final int type, final int status, final boolean result, final ROContext.DeanonymisationModeChanged listener) {
        // With no record of the type, nothing is sent and the listener is not called.
        final ReportRecord record = findByType(type);

        if (record != null) {
            record.state = status;
            record.resultFlag = result;
            this.save();
            this.submitRequest(record, listener);
        }
    }


    /**
     * Removes a record by its type.
     *
     * @param type The type
     */
    final void removeByType(final int type) {
        // Keeps the index of the last match and removes at most one record.
        int index = -1;
        for (int i = 0; i < this.records.size(); ++i) {
            if (this.records.get(i).type == type) {
                index = i;
            }
        }
        if (index >= 0) {
            this.records.remove(index);
        }
    }


    /**
     * Serializes and stores this anonymous modes.
     */
    final void save() {
        if (this.records != null) {
            try {
                final JSONArray json = new JSONArray();

                for (ReportRecord record : this.records) {
                    json.put(record.toJson());
                }

                // The steps are JSON, then bytes, then xorWithTable in place, then Base64 without
                // line breaks. load applies the same xorWithTable call after decoding, so both
                // sides must stay matched, including the default charset used by getBytes and new
                // String.
                final byte[] data = json.toString().getBytes();
                DataUtils.xorWithTable(data, data.length);

                PrefsStore.setAnonModes(Base64.encodeToString(data, Base64.NO_WRAP));
            } catch (Exception e) {
                // If an exception is thrown before setAnonModes, nothing is stored.
                Monitor.logException(e);
            }
        }
    }


    /**
     * Loads and deserializes the anonymous modes.
     */
    public final void load() {
        try {
            final String serialized = PrefsStore.getAnonModes();

            // With nothing stored, the current list is kept.
            if (serialized != null && serialized.length() != 0) {
                final byte[] data = Base64.decode(serialized.getBytes(), Base64.NO_WRAP);
                DataUtils.xorWithTable(data, data.length);

                final JSONArray records = new JSONArray(new String(data));

                // The list is replaced only after the data parses as an array. If an entry fails
                // mid-loop, the list holds the records parsed so far. Entries the parser rejects
                // are skipped.
                this.records = new ArrayList<>();
                if (records.length() > 0) {
                    for (int i = 0; i < records.length(); ++i) {
                        final ReportRecord record = RecordParser.parse(records.getJSONObject(i));
                        if (record != null) {
                            this.records.add(record);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }


    /**
     * Returns whether a record of the given type is stored.
     *
     * @param type The type
     * @return True if a record of the given type is stored, false otherwise
     */
    public final boolean contains(final int type) {
        if (findByType(type) != null) {
            return true;
        }
        return false;
    }


    /**
     * Appends all records to the given string builder.
     *
     * @param buffer The buffer
     */
    public final void appendTo(final StringBuilder buffer) {
        if (this.records != null) {
            // Writes "dAM{e0{...}e1{...}}". An empty list writes "dAM{state{0}}", and a null list
            // writes nothing.
            buffer.append("dAM{");
            if (!this.records.isEmpty()) {
                for (int i = 0; i < this.records.size(); ++i) {
                    buffer.append(new StringBuilder("e").append(i).append(this.records.get(i).toLogString()).toString());
                }
            } else {
                buffer.append(new StringBuilder("state{").append(ReportRecord.StateKind.FIRST - 1).append("}").toString());
            }
            buffer.append("}");
        }
    }


    /**
     * Sends the given record to the backend.
     *
     * @param record   The anonymous mode
     * @param listener The anonymous mode listener
     */
    private void submitRequest(final ReportRecord record, final ROContext.DeanonymisationModeChanged listener) {
        final ConnectionSettings settings = new ConnectionSettings();

        // The request channel depends on the record's state.
        if (record.state == ReportRecord.StateKind.FIRST || record.state == ReportRecord.StateKind.SECOND) {
            settings.channel = 12;
        } else {
            settings.channel = 13;
        }

        // Only failure is handled. Successful responses leave the record unchanged.
        settings.listener = new ServerHelperResponseListener() {
            @Override
            public final void onFailure() {
                if (record.message != null && record.message.length() > 0) {
                    record.message = "";
                }

                // On failure a record in state FIRST or SECOND is dropped, this very record and not
                // a newer one of its type. Random ids are reset first if its result flag is set.
                // Records in state THIRD are kept.
                if (record.state == ReportRecord.StateKind.SECOND || record.state == ReportRecord.StateKind.FIRST) {
                    if (record.resultFlag) {
                        PrefsStore.resetRandomIds();
                    }

                    RecordStore.this.records.remove(record);
                }

                // Saved whether or not anything was removed, so storage follows memory.
                RecordStore.this.save();

                // handleCommand passes a null listener.
                if (listener != null) {
                    listener.onModeStateChanged();
                }
            }

            @Override
            public final void onStringReceived(String value) {
            }

            @Override
            public final void onJsonReceived(JSONObject value) {
            }

            @Override
            public final void onTimeReceived(long command) {
            }

            @Override
            public final void onDelayReceived(long delay) {
            }
        };

        // Without a monitoring core, the message is an empty string.
        StringBuilder trace = new StringBuilder(50000);
        MonitoringCore core = Monitor.getCore();

        if (core != null) {
            core.appendTrace(trace);
        }


        settings.message = trace.toString();
        settings.queueWhenOffline = true;
        settings.type = 102;

        HttpRequests.runInBackground(settings);
    }

    /**
     * Handles a command.
     *
     * @param command The command
     */
    public final void handleCommand(final long command) {
        // Both commands move the SECOND-type record to state SECOND. They differ only in the
        // result flag. Other values are ignored, and nothing happens when no such record is
        // stored.
        if (command == 1992022801L) {
            updateRecord(ReportRecord.RecordType.SECOND, ReportRecord.StateKind.SECOND, false, null);
        } else if (command == 1992022802L) {
            updateRecord(ReportRecord.RecordType.SECOND, ReportRecord.StateKind.SECOND, true, null);
        }
    }
}
