/*
 * Orders speed-test history entries by one of five criteria by passing the chosen ORDER_BY code to
 * ROSTHistoryEntry.compareBy.
 */
package com.tm.stlib;

import java.util.Comparator;

public class ROSTEntryComparator implements Comparator<ROSTHistoryEntry>{

    public static final int ORDER_BY_DATE = 0;
    public static final int ORDER_BY_NETWORK = 1;
    public static final int ORDER_BY_DOWNLOAD = 2;
    public static final int ORDER_BY_UPLOAD = 3;
    public static final int ORDER_BY_PING = 4;

    private final int orderBy;

    public ROSTEntryComparator(int orderBy) {
        switch(orderBy){
            case ORDER_BY_DATE:
            case ORDER_BY_NETWORK:
            case ORDER_BY_DOWNLOAD:
            case ORDER_BY_UPLOAD:
            case ORDER_BY_PING:
                this.orderBy = orderBy;
                break;
            // An unknown code, such as 7 or -1, falls back to date order, so orderBy always holds
            // one of the five constants.
            default:
                this.orderBy = ORDER_BY_DATE;
                break;
        }
    }

	@Override
	public int compare(ROSTHistoryEntry reference, ROSTHistoryEntry entry) {
		// compareBy returns -1 when this entry's value is larger, so date and speeds sort largest
		// first. For ping it swaps the operands, so the lowest ping comes first.
		return reference.compareBy(entry, orderBy);
	}

}
