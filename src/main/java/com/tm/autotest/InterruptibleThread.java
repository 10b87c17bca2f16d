package com.tm.autotest;

public final class InterruptibleThread extends Thread {

    AutoTestController callTask = null;
    CallController controller = null;
    DataTransmissionController handler = null;

    InterruptibleThread(final Runnable runnable) {
        super(runnable);
    }

    @Override
    public final void interrupt() {
        super.interrupt();
        if (callTask != null) {
            callTask.stop();
        }
    }
}
