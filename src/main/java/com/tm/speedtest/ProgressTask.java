/*
 * Posts an animated progress value as message 11 carrying an Integer, one value every 20 ms. The
 * value climbs from 100, growing by half each step while below limit, then falls from limit,
 * shrinking by a third each step while above 50. Two zeros follow 200 ms apart, then message 10.
 */
package com.tm.speedtest;

import android.os.Handler;

final class ProgressTask extends CancellableTask
{
	private int limit;
	private final Handler handler;
	private boolean running;

	public ProgressTask(Handler handler, int maxProgress)
	{
        this.running = true;
        this.handler = handler;
		this.limit = maxProgress;
    }

	@Override
	public final void run()
	{
		Thread thread = Thread.currentThread();
		int i = 0;
		
		while ((!thread.isInterrupted()) && (this.running)) {
			try {
				// With limit 300 this sends 100, 150 and 225, then 300, 200, 133, 88 and 58 from
				// the loop below.
				for (i = 100; i < this.limit; i = (i * 3) / 2) {
					Thread.sleep(20L);
					handler.obtainMessage(11, Integer.valueOf(i)).sendToTarget();
				}
				
				for (i = this.limit; i > 50; i = (i * 2) / 3) {
					Thread.sleep(20L);
					handler.obtainMessage(11, Integer.valueOf(i)).sendToTarget();
				}
				
				Thread.sleep(200L);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
				
				Thread.sleep(200L);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
			} catch (InterruptedException ie) {
			}
			// Clearing running makes the outer loop a single pass; an interrupt cuts the pass
			// short, but message 10 still follows.
			this.running = false;
		}

		handler.sendEmptyMessage(10);
	}

	@Override
	public final void cancel() 
	{
        this.running = false;
    }
}
