package com.tm.autotest;

import com.tm.storage.PrefsEditor;

public final class TaskTicket {

	public int type = TicketType.ONE;
	public long taskId = 0;
	public long initTime = 0;

	public enum TicketType {;
		public final static int ONE = 1;
		public final static int TWO = 2;
		private final static int[] values = {ONE, TWO};
		public static int[] getValues() { return values.clone(); }
	}

	/**
	 * Type is stored as its index (type - 1). A null ticket clears all three keys.
	 */
	public static void saveTicket(TaskTicket ticket) {
		PrefsEditor store = new PrefsEditor();
		if(ticket != null) {
			store.putInt("CALL_TICKET_TYPE", ticket.type-1);
			store.putLong("CALL_TICKET_TASK_ID", ticket.taskId);
			store.putLong("CALL_TICKET_TASK_INIT", ticket.initTime);
		} else {
			store.remove("CALL_TICKET_TASK_ID");
			store.remove("CALL_TICKET_TYPE");
			store.remove("CALL_TICKET_TASK_INIT");
		}
		store.commit();
	}

}
