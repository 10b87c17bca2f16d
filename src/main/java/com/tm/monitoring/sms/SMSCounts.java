package com.tm.monitoring.sms;

/**
 * SMS counts of one direction: in total and per place.
 */
public final class SMSCounts {
    public long total;
    public long home;
    public long work;
    public long roaming;

    public void add(SMSCounts other) {
        total += other.total;
        home += other.home;
        work += other.work;
        roaming += other.roaming;
    }
}
