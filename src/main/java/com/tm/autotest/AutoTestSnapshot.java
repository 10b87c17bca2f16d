package com.tm.autotest;

import com.tm.autotest.AutoTestTask2.TaskState;
import com.tm.autotest.AutoTestTask2.TaskType;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CallStatistics;
import com.tm.monitoring.Monitor;
import com.tm.util.DateUtil;
import com.tm.util.DeviceUtils;

/**
 * 每个测量任务对应一个AutoTestSnapshot，
 * 包括：任务类型，开始/创建/结束时间，运行状态，电池电量，电池温度，电池充电状态，网络连接状态，通话统计，内存使用，时间戳等信息；
 */
public class AutoTestSnapshot {
    public TaskType taskType = TaskType.UNDEFINED;
    public long taskId = 0L;
    public long createdTime = 0L;
    public long endTime = 0L;
    public boolean finished = false;
    public TaskState runStatus = TaskState.INIT;
    public TaskType blockingTaskType = TaskType.UNDEFINED;
    public long blockingTaskId = 0L;
    private int batteryLevel;
    private int batteryTemp;
    private int batteryPlugged;
    private boolean connected;
    private long autoTimeSeconds = 0L;
    private int connectionCount = 0;
    private int dropCount = 0;
    private int freeMemory = 0;
    private int usedMemory = 0;
    private int totalMemory = 0;
    private long timestamp = 0L;

    /**
     * taskType, taskId and createdTime are set only here. Everything else is refreshed by
     * captureFrom, so calling it again updates the snapshot while keeping the start fields.
     */
    public AutoTestSnapshot(AutoTestTask2 task) {
        this.batteryLevel = BatteryInfo.getLevel();
        this.batteryTemp = BatteryInfo.getTemperature();
        this.batteryPlugged = BatteryInfo.getPlugged();
        this.connected = DeviceUtils.isNetworkConnected();   //若当前连接未断网则为true
        this.createdTime = System.currentTimeMillis();   //时间
        if (task != null) {
            this.taskType = task.taskType;    //即任务类型
            this.taskId = task.taskId;   //即任务ID
        }

        //为AutoTestSnapshot变量赋值
        this.captureFrom(task);
    }
    void captureFrom(AutoTestTask2 task) {
        // With a null task, finished, endTime and runStatus keep their previous values, which are
        // false, 0 and INIT on a new snapshot.
        if (task != null) {
            this.finished = task.finished;
            this.endTime = System.currentTimeMillis();
            this.runStatus = task.state;
        }
        this.batteryLevel = BatteryInfo.getLevel();
        this.batteryTemp = BatteryInfo.getTemperature();
        this.batteryPlugged = BatteryInfo.getPlugged();
        this.connected = DeviceUtils.isNetworkConnected();
        CallStatistics cs = Monitor.getCallStatistics();
        if (cs != null) {
            // updateAutoTime runs first so autoTimeSeconds is current when copied. Without
            // CallStatistics the three counters keep their earlier values.
            cs.updateAutoTime();
            this.autoTimeSeconds = cs.autoTimeSeconds;   //测量时间
            this.connectionCount = cs.connectionCount;    //连接数
            this.dropCount = cs.dropCount;            //断开数
        }
        this.freeMemory = DeviceUtils.getMemoryUsage().free;
        this.usedMemory = DeviceUtils.getMemoryUsage().used;
        this.totalMemory = DeviceUtils.getMemoryUsage().total;
        this.timestamp = Monitor.getTimestamp();

    }

    /**
     * Pipe form: ordinals, 1/0 and formatted created and end times.
     */
    final StringBuilder pipeBuilder() {
        return buildFields("|", false, true);
    }

    /**
     * Semicolon form: enum names, true/false and raw millisecond times.
     */
    final StringBuilder semicolonBuilder() {
        return buildFields(";", true, false);
    }

    /**
     * Field order is fixed and shared by both forms: task type, task id, created, end, finished,
     * run state, blocking task type, blocking task id, battery level, temperature, plugged, connected,
     * auto time, connections, drops, timestamp, free, used, total memory. Ordinal output depends
     * on the declaration order of TaskType and TaskState.
     */
    private StringBuilder buildFields(String sep, boolean names, boolean timeFormat) {
        TaskType[] taskTypes = TaskType.values();
        TaskState[] runStates = TaskState.values();
        StringBuilder singleTask = new StringBuilder();
        if (names) {
            singleTask.append(taskTypes[this.taskType.ordinal()]);
        } else {
            singleTask.append(this.taskType.ordinal());
        }
        //将该Sanp信息转换成String类型
        singleTask.append(sep).append(String.valueOf(this.taskId));
        // Unlike taskId, which is always written raw, created and end times follow the
        // timeFormat flag.
        singleTask.append(sep).append(formatTime(this.createdTime, timeFormat));
        singleTask.append(sep).append(formatTime(this.endTime, timeFormat));
        if (names) {
            singleTask.append(sep).append(String.valueOf(this.finished));
            singleTask.append(sep).append(runStates[this.runStatus.ordinal()]);
            singleTask.append(sep).append(taskTypes[this.blockingTaskType.ordinal()]);
        } else {
            singleTask.append(sep).append(this.finished ? "1" : "0");
            singleTask.append(sep).append(this.runStatus.ordinal());
            singleTask.append(sep).append(this.blockingTaskType.ordinal());
        }
        singleTask.append(sep).append(this.blockingTaskId);
        singleTask.append(sep).append(this.batteryLevel);
        singleTask.append(sep).append(this.batteryTemp);
        singleTask.append(sep).append(this.batteryPlugged);
        if (names) {
            singleTask.append(sep).append(String.valueOf(this.connected));
        } else {
            singleTask.append(sep).append(this.connected ? "1" : "0");
        }
        singleTask.append(sep).append(this.autoTimeSeconds);
        singleTask.append(sep).append(this.connectionCount);
        singleTask.append(sep).append(this.dropCount);
        singleTask.append(sep).append(this.timestamp);
        singleTask.append(sep).append(this.freeMemory);
        singleTask.append(sep).append(this.usedMemory);
        singleTask.append(sep).append(this.totalMemory);
        return singleTask;

    }

    private static String formatTime(long t, boolean format) {
        if (!format) {
            return String.valueOf(t);
        }
        return DateUtil.formatTimestamp(t);
    }

    String toPipeString() {
        return this.pipeBuilder().toString();
    }

    String toSemicolonString() {
        return this.semicolonBuilder().toString();
    }
}
