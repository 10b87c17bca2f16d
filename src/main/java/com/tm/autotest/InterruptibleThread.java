/*
 * Thread whose interrupt also stops the speed-test controller when one is set; the call and
 * data-transmission fields are not used here.
 */
package com.tm.autotest;

public final class InterruptibleThread extends Thread {

    AutoTestController speedTestController = null;
    CallController callController = null;
    AutoTestTask dataTransmissionController = null;

    InterruptibleThread(final Runnable runnable) {
        super(runnable);
    }

    @Override
    public final void interrupt() {
        super.interrupt();
        if (speedTestController != null) {
            speedTestController.stop();
        }
    }
}
