/*
 * Turns changes in the device's SMS store into CDR records and an "sms" message. countSms walks
 * from lastUpdate to now one calendar day at a time, calling countForPeriod for each slice. That
 * method asks SMSReader for sent, received and failed counts in [lastUpdate, end) and adds them to
 * running per-place day counters, which it stores through the monitoring core. It also builds
 * per-interval records for sending and for the events list, then advances lastUpdate to end. The
 * eight counters and lastUpdate are state shared across these calls, and the counters restart at
 * each day boundary.
 */
package com.tm.monitoring.sms;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.tm.config.FeatureFlags;
import com.tm.location.LocationTraffic;
import com.tm.location.LocationTraffic.LocationType;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringCore;
import com.tm.monitoring.TMMessage;
import com.tm.util.CellInfo;
import com.tm.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class SMSMessage implements TMMessage {
    /**
     * Running day totals per place and direction. Type 3 holds counts with no home, work or
     * roaming place, and 14, 15 and 16 hold home, work and roaming. Direction 1 is received and 0
     * sent, matching how SMSHelper reads them. Each call to the core passes the same object with
     * its updated cumulative value.
     */
    final CdrRecord spentReceived = new CdrRecord(3, 1);
    final CdrRecord spentSent = new CdrRecord(3, 0);
    final CdrRecord homeReceived = new CdrRecord(14, 1);
    final CdrRecord homeSent = new CdrRecord(14, 0);
    final CdrRecord workReceived = new CdrRecord(15, 1);
    final CdrRecord workSent = new CdrRecord(15, 0);
    final CdrRecord roamingReceived = new CdrRecord(16, 1);
    final CdrRecord roamingSent = new CdrRecord(16, 0);
    /**
     * Start of the next interval to count; only countForPeriod moves it forward.
     */
    long lastUpdate;
    private LocationTraffic place;
    /**
     * Stays SPENT_OUT until a location source reports a place, which routes counts to the type 3
     * counters.
     */
    private LocationType placeType = LocationType.SPENT_OUT;

    public SMSMessage() {
        // events has a null initializer, so this branch runs on every construction. Stored records
        // are copied into a LinkedList because the list from Arrays.asList cannot grow, and
        // addEvent appends to it.
        if (events == null) {
            if (Monitor.getCore() != null) {
                final CdrRecord[] cdrRecords = Monitor.getCore().getRecords();
                events = new LinkedList<>(Arrays.asList(cdrRecords));
            } else {
                events = new ArrayList<>();
            }
        }
        // Counting starts at construction time, so messages dated before it are not counted.
        lastUpdate = System.currentTimeMillis();
        spentReceived.timestamp = lastUpdate;
        spentSent.timestamp = lastUpdate;
        homeReceived.timestamp = lastUpdate;
        homeSent.timestamp = lastUpdate;
        workReceived.timestamp = lastUpdate;
        workSent.timestamp = lastUpdate;
        roamingReceived.timestamp = lastUpdate;
        roamingSent.timestamp = lastUpdate;
        spentReceived.value = 0;
        spentSent.value = 0;
        homeReceived.value = 0;
        homeSent.value = 0;
        workReceived.value = 0;
        workSent.value = 0;
        roamingReceived.value = 0;
        roamingSent.value = 0;
    }

    public final int countSms() {
        final long now = System.currentTimeMillis();
        // Example: lastUpdate 10:00 on day D and now 08:00 on D+2 give three slices: 10:00 to
        // midnight on D, all of D+1, and midnight to 08:00 on D+2. The counters are reset before
        // the second and third slices.
        final long startDay = DateUtil.getStartOfDay(lastUpdate);
        long period = startDay + DateUtil.DAY_MILLIS;
        // The first slice keeps the current counters, so repeated calls within one day keep adding
        // to the same totals.
        int count = countForPeriod(Math.min(now, period));
        while (period < now) {
            // New day: counters restart at zero and carry that day's midnight as their timestamp.
            spentReceived.timestamp = period;
            spentSent.timestamp = period;
            homeReceived.timestamp = period;
            homeSent.timestamp= period;
            workReceived.timestamp = period;
            workSent.timestamp = period;
            roamingReceived.timestamp = period;
            roamingSent.timestamp = period;
            spentReceived.value = 0;
            spentSent.value = 0;
            homeReceived.value = 0;
            homeSent.value= 0;
            workReceived.value = 0;
            workSent.value = 0;
            roamingReceived.value = 0;
            roamingSent.value = 0;

            count += countForPeriod(Math.min(now, period + DateUtil.DAY_MILLIS));
            period += DateUtil.DAY_MILLIS;
        }

        final MonitoringCore monitoring = Monitor.getCore();
        // Limits are reset after every count, whether or not anything was counted.
        if ((monitoring != null) && (monitoring.getLimits() != null)) {
            monitoring.getLimits().reset();
        }
        return count;
    }

    /**
     * Counts [lastUpdate, end); because the reader's ranges exclude end, consecutive slices meet
     * without overlap or gap.
     */
    private int countForPeriod(long end) {
        final int sent = SMSReader.countSent(lastUpdate, end);
        final int received = SMSReader.countReceived(lastUpdate, end);
        final int[] errors = SMSReader.countErrors(lastUpdate, end);

        // The location source is looked up lazily and kept once found, while the place itself is
        // re-read on every call.
        if (place == null) {
            final Monitor inst = Monitor.getInstance();
            place = (inst != null) ? inst.getLocationTraffic() : null;
        }
        if (place != null) {
            placeType = place.getPlace();
        }

        // Without a monitoring core nothing is stored, but the interval is still counted.
        final MonitoringCore core = Monitor.getCore();
        final ArrayList<CdrRecord> records = new ArrayList<CdrRecord>();
        // Only one place counter gets the interval's count, chosen by placeType; any place other
        // than HOME, WORK or ROAMING goes to the type 3 counter.
        if (sent > 0) {
            if (placeType == LocationType.HOME) {
                homeSent.value += sent;
                if (core != null) core.recordCdr(homeSent);
            } else if (placeType == LocationType.WORK) {
                workSent.value += sent;
                if (core != null) core.recordCdr(workSent);
            } else if (placeType == LocationType.ROAMING) {
                roamingSent.value += sent;
                if (core != null) core.recordCdr(roamingSent);
            } else {
                spentSent.value += sent;
                if (core != null) core.recordCdr(spentSent);
            }

            // Unlike the cumulative counters, this record carries only this interval's count,
            // stamped with the interval start.
            CdrRecord smsRecordSent = new CdrRecord(3, 0);
            smsRecordSent.timestamp = lastUpdate;
            smsRecordSent.value = sent;
            records.add(smsRecordSent);
            addEvent(smsRecordSent);
        }

        if (received > 0) {
            if (placeType == LocationType.HOME) {
                homeReceived.value += received;
                if (core != null) core.recordCdr(homeReceived);
            } else if (placeType == LocationType.WORK) {
                workReceived.value += received;
                if (core != null) core.recordCdr(workReceived);
            } else if (placeType == LocationType.ROAMING) {
                roamingReceived.value += received;
                if (core != null) core.recordCdr(roamingReceived);
            } else {
                spentReceived.value += received;
                if (core != null) core.recordCdr(spentReceived);
            }

            CdrRecord smsRecordReceived = new CdrRecord(3, 1);
            smsRecordReceived.timestamp = lastUpdate;
            smsRecordReceived.value = received;
            records.add(smsRecordReceived);
            addEvent(smsRecordReceived);
        }

        // errors holds code and count pairs; e.g. a pair {code, 2} yields one type 4 record whose
        // direction field carries the code and whose value is 2.
        if (errors.length > 0) {
            CdrRecord cdrRecord = null;
            for (int i = 0; i < errors.length; i += 2) {
                final int errCode = errors[i];
                final int errCount = errors[i + 1];
                if (errCount > 0) {
                    cdrRecord = new CdrRecord(4, errCode);
                    cdrRecord.timestamp = lastUpdate;
                    cdrRecord.value = errCount;
                    if (core != null) core.recordCdr(cdrRecord);
                    records.add(cdrRecord);
                    addEvent(cdrRecord);
                }
            }
        }
        send(records);
        // Must stay last, because every record above is stamped with the old lastUpdate as the
        // interval start.
        lastUpdate = end;

        // Failed messages are recorded but left out of the returned count.
        return sent+received;
    }

    /**
     * Encodes each record as e{time#type#direction#value#operator#networkType}, with |cell info
     * before the closing brace when a cell location was read. All records are joined into one
     * "sms" message, and an empty list sends nothing.
     */
    private static void send(final List<CdrRecord> records) {
        final int size = records.size();

        if (size == 0) {
            return;
        }

        CellLocation location = null;
        final CellInfo cellInfo = new CellInfo();

        String operator = "";
        int networkType = 0;
        final TelephonyManager tmanager = Monitor.getTelephonyManager();
        if (tmanager != null) {
            operator = tmanager.getNetworkOperator();

            networkType = tmanager.getNetworkType();

            // Cell details are added only when the feature flag is on and the telephony manager
            // yields a location.
            if (FeatureFlags.getLocationCell()) {
                location = Monitor.getCellLocation(tmanager);
                cellInfo.update(location);
            }
        }

        final StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < size; i++) {
            final CdrRecord e = records.get(i);
            buffer.append("e{");
            buffer.append(DateUtil.formatTimestamp(e.timestamp));
            buffer.append('#');
            buffer.append(e.type);
            buffer.append('#');
            buffer.append(e.direction);
            buffer.append('#');
            buffer.append(e.value);
            buffer.append('#');
            buffer.append((operator == null) ? "" : operator);

            buffer.append('#');
            buffer.append(networkType);
            if (location != null) {
                buffer.append('|');
                buffer.append(cellInfo.toString());
            }

            buffer.append('}');
        }

        Monitor.getInstance().sendMessage("sms", buffer.toString());
    }

    @Override
    public final String getMessageType() {
        return "sms";
    }

    @Override
    public final String getVersion() {
        return "v{4}";
    }

    @Override
    public final TMMessage.CallBack getCallBack() {
        return null;
    }

    private List<CdrRecord> events = null;
    /**
     * Returns the events as a new array, or null rather than an empty array when there are none.
     */
    public final CdrRecord[] getEvents() {
        if ((events != null) && (!events.isEmpty())) {
            return events.toArray(new CdrRecord[events.size()]);
        }
        return null;
    }

    /**
     * Skips null and zero-count events, and any event whose time, type and direction are already present.
     * Failures are logged and not thrown.
     */
    private void addEvent(final CdrRecord event) {
        try {
            if ((event != null) && (events != null) && (event.value > 0)) {
                boolean found = false;
                if ((events != null) && (!events.isEmpty())) {
                    for (CdrRecord e : events) {
                        // Records from one interval differ by direction, or by error code for type
                        // 4, so a match here means an equal record is already listed, such as one
                        // seeded from the core.
                        if ((e.timestamp == event.timestamp) && (e.type == event.type) && (e.direction == event.direction)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    events.add(event);
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
