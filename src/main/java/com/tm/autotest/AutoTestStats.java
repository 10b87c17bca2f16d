/*
 * Keeps per-task attempt, success and fail counters in preferences, plus a "|"-joined list of the
 * task ids that have counters. record adds a task id to that list the first time it is seen and
 * raises one counter. flush walks the same list to delete each id's keys and then the list itself,
 * so only ids in the list have their keys removed.
 */
package com.tm.autotest;

import com.tm.monitoring.Monitor;
import com.tm.storage.PrefsEditor;
import com.tm.storage.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public final class AutoTestStats {

	private String keySetKey = "KEY_CNT_KEYSET";
	
	private String typePrefix = "CNT_TYPE_";
	private String successPrefix = "CNT_SUCCESS_";
	private String attemptPrefix = "CNT_ATTEMPT_";
	private String failPrefix = "CNT_FAIL_";
	
	private PrefsEditor store;
	
	private String[] emptyKeys = {};
	
	/**
	 * Plain int constants inside an enum with no members; record compares its type argument
	 * against them.
	 */
	public enum CountType{;
		public final static int ATTEMPT = 1;
		public final static int SUCCESS = 2;
		public final static int FAIL = 3;
		private final static int[] values = {ATTEMPT, SUCCESS, FAIL};
	}
	
	AutoTestStats() {
		store = new PrefsEditor();
	}
	
	/**
	 * Stores the task type's ordinal and raises at most one counter; a type other than the three
	 * CountType values only rewrites the type key. A null task is ignored.
	 */
	final void record(AutoTestTask2 task, int type) {
		if(task == null) { return; }
		long taskId = task.taskId;
		List<Long> keySet = loadTaskIds();
		if(!keySet.contains(taskId)) {
			keySet.add(taskId);
			if(!keySet.isEmpty()) {
				// Ids are joined in list order, e.g. ids 5 then 9 give "5|9".
				String flatSet = new String();
				for(int i = 0; i < keySet.size(); i++) {
					if(i == 0) {
						flatSet = String.valueOf(keySet.get(i));
					} else {
						flatSet = flatSet+"|"+String.valueOf(keySet.get(i));
					}
				}
				store.putString(keySetKey, flatSet);
				store.commit();
			}
		}
		Integer numSuccess = 0;
		Integer numAttempt = 0;
		Integer numFail = 0;
		String key = String.valueOf(task.taskId);
		store.putInt(typePrefix+key, task.getType().ordinal());
		if(type == CountType.SUCCESS) {
			// Reads through PrefsStore and writes through the editor, with 0 when the key is
			// absent.
			numSuccess = PrefsStore.readInt(successPrefix+key, 0);
			numSuccess++;
			store.putInt(successPrefix+key, numSuccess);
		}
		if(type == CountType.ATTEMPT) {
			numAttempt = PrefsStore.readInt(attemptPrefix+key, 0);
			numAttempt++;
			store.putInt(attemptPrefix+key, numAttempt);
		}
		if(type == CountType.FAIL) {
			numFail = PrefsStore.readInt(failPrefix+key, 0);
			numFail++;
			store.putInt(failPrefix+key, numFail);
		}
		store.commit();
	}
	
	final void flush() {
		List<Long> keySet = loadTaskIds();
		if(!keySet.isEmpty()) {
			for(Long taskId : keySet) {
				store.remove(typePrefix+taskId);
				store.remove(successPrefix+taskId);
				store.remove(attemptPrefix+taskId);
				store.remove(failPrefix+taskId);
			}
			store.remove(keySetKey);
			store.commit();
		}
	}
	
	/**
	 * An absent or empty list gives an empty result; a piece that is not a valid long is logged
	 * and skipped, so "5|x|9" yields 5 and 9.
	 */
	private List<Long> loadTaskIds() {
		String idFlat = PrefsStore.readString(keySetKey, "");
		List<Long> idArray = new ArrayList<Long>();
		if(idFlat.length() > 0) {
			if(idFlat.contains("|")) {				
				String[] taskIds = idFlat.split("\\|");
				for(String id : taskIds) {
					try {
						idArray.add(Long.valueOf(id));
					} catch(NumberFormatException nfe) {
						Monitor.logException(nfe);
					}
				}
			} else {
				try {
					idArray.add(Long.valueOf(idFlat));
				} catch(NumberFormatException nfe) {
					Monitor.logException(nfe);
				}
			}
		}
		return idArray;
	}

}
