/*
 * Measures transfer throughput using two worker threads and one collector thread. Each worker
 * writes timed transfer entries into its own ThroughputLog. The collector polls a shared queue,
 * cuts both logs at a common end time into Samples, snapshots the device traffic counters, and
 * posts progress and rolling-rate messages to the handler. The queue carries progress percentages
 * and a stop marker from cancel, onTaskFinished and the collector's own timeout checks. The stop
 * marker makes the collector report errors and completion, cancel the workers and exit. A start
 * method must run before the rate getters and writeReport, which read the samples and counters it
 * leaves behind.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.util.DataTable;
import com.tm.util.DateUtil;
import com.tm.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeedTestCollector
{
    /**
     * One target path per upload worker, picked by worker index modulo 2.
     */
    private static final String[] filePaths = {"/testfolder/ds3jhgs7_01.php", "/testfolder/ds3jhgs7_02.php" };
    // Queue marker that ends the collector loop.
    private static final Integer stopSignal = -999;

    /**
     * Target for all progress, error and completion messages posted by the collector thread.
     */
    private final Handler handler;
    /**
     * Per-worker logs, rebuilt by reset. Workers add entries while the collector advances each
     * log's readIndex.
     */
    private final ThroughputLog[] logs;
    private final CancellableTask[] tasks;
    private final Thread[] threads;
    /**
     * Bounded to 100 items. updateProgress uses offer, so a full queue drops that progress value,
     * while cancel and onTaskFinished use put, which waits for space.
     */
    private final ArrayBlockingQueue<Integer> queue;
    /**
     * Orders samples by rate, fastest first, with nulls last, so getTrimmedRate can skip the
     * fastest samples by index.
     */
    private final Comparator<Sample> sampleOrder = new Comparator<Sample>()
    {
        public final int compare(final Sample a, final Sample b)
        {
            if (a == null && b == null) return 0;
            if (a != null)
            {
                if (b == null) return -1;
                if (b.rate == a.rate) return 0;
                if (a.rate > b.rate) return -1;
            }
            return 1;
        }
    };
    private String tag;
    private boolean download;
    private boolean running;
    private boolean wifiFlag;
    /**
     * Aggregated intervals, at most 128; a sample arriving after that is not stored.
     */
    private Sample[] samples;
	/**
	 * Elapsed-time and traffic-counter snapshots that share sampleIndex. The collector adds one
	 * pair per sample, and recordSample or recordSampleAt can add others.
	 */
	private long[] times;
    private long[] byteCounts;
    private int[] errorCodes;
    String url;
    private String[] errorMessages;
    /**
     * Elapsed-clock start used by collectLoop's 20-second hard stop.
     */
    private long startElapsedMs;
    /**
     * Workers still running; when this reaches zero the stop marker is queued.
     */
    private int pendingTasks;
    private int sampleIndex;
    int sampleCount;
    private int limitBytes;
    /**
     * Highest percentage queued so far, so only rising values are sent.
     */
    private int lastProgress;
    /**
     * End time of the last sample cut; zero until the first sample, then seeded from getStartTime.
     */
    private long baseTime;
    /**
     * Earliest first entry across both logs, cached once positive; reset clears it.
     */
    private long cachedStart;
	/**
	 * Wall-clock start written into the report's dt section.
	 */
	private long startTimeMs;
    public SpeedTestCollector(final Handler handler, final boolean download)
    {
        this.handler = handler;
        this.download = download;
        tag = download ? "RO.STCollectorDL" : "RO.STCollectorUL";
        logs = new ThroughputLog[2];
        tasks = new CancellableTask[2];
        threads = new Thread[2];
        errorCodes = new int[2];
        errorMessages = new String[2];
        byteCounts = new long[128];
		times = new long[128];
        samples = new Sample[128];
        queue = new ArrayBlockingQueue<Integer>(100);
    }

    public final void startTest(final String url, final int limit)
    {
		// State is cleared before the collector starts, so a stop marker left from an earlier run
		// cannot end the new loop. Both workers here are DownloadTasks on the same url.
		startTimeMs = System.currentTimeMillis();
        startElapsedMs = SystemClock.elapsedRealtime();
        this.url = url;
        reset();
        startCollector();
        limitBytes = limit;
        for (int i = 0; i < 2; i++)
        {
            tasks[i] = new DownloadTask(this, logs[i], url);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < 2; i++)
        {
            threads[i].start();
        }
    }

    public final void startFileTest(final String baseUrl, final int limit)
    {
		startTimeMs = System.currentTimeMillis();
        startElapsedMs = SystemClock.elapsedRealtime();
        // Read once per run. When download is false, collectLoop uses it to choose the
        // floored-duration rate.
        wifiFlag = DeviceUtils.isWifiConnected();
        reset();
        startCollector();
        limitBytes = limit;
        for (int i = 0; i < 2; i++)
        {
            // Worker 0 gets the first path and worker 1 the second.
            final String uploadUrl = baseUrl + filePaths[i % 2];
            tasks[i] = new UploadTask(this, logs[i], uploadUrl);
            threads[i] = new Thread(tasks[i]);
        }
        for (int i = 0; i < 2; i++)
        {
            threads[i].start();
        }
    }

    public final void cancel()
    {
        try {
			// put waits while the queue holds 100 items; if it is interrupted or fails, the error
			// is ignored and nothing is queued.
			queue.put(stopSignal);
		}
		catch (final Exception ex) {}
    }

    public final void onTaskFinished(final int errorCode, final String errorMessage)
    {
        // Only positive codes are kept, each in the first free of two slots. A third failure in
        // one run finds no free slot and is dropped.
        if (errorCode > 0)
        {
            for (int i = 0; i < 2; i++)
            {
                if (errorCodes[i] == 0)
                {
                    errorCodes[i] = errorCode;
                    errorMessages[i] = errorMessage;
                    break;
                }
            }
        }
        // Because reset sets this to 2, the second call queues the stop marker whether or not
        // either worker failed.
        if (--pendingTasks <= 0)
        {
            try {
				queue.put(stopSignal);
			}
			catch (final Exception ex) {}
        }
    }

    private void reset()
    {
        for (int i = 0; i < 2; i++)
            logs[i] = new ThroughputLog();
        Arrays.fill(times, 0L );
		Arrays.fill(byteCounts, 0L);
        Arrays.fill(samples, null);
        Arrays.fill(errorCodes, 0);
        Arrays.fill(errorMessages, null);
        sampleIndex = 0;
        sampleCount = 0;
        // Matches the two workers that each start method launches.
        pendingTasks = 2;
        lastProgress = 0;
        baseTime = 0L;
        cachedStart = 0L;
        // Drops stale progress values and stop markers so the new collector starts with an empty
        // queue.
        queue.clear();
    }

    public final boolean updateProgress()
    {
        final int duration = getDuration();
        final int totalBytes = getTotalBytes();
        // The time share of a 10-second test and the size share of limitBytes are compared, and
        // the larger wins, capped at 100. Example: 2500 ms gives 25 and 3 MB of a 10 MB limit
        // gives 30, so 30 is offered.
        final int timeProgress = (int)(duration * 100.0 / 10000.0);
        final int sizeProgress = (int)(totalBytes * 100.0 / limitBytes);
        final int progress = Math.min(100, Math.max(timeProgress, sizeProgress));
        if (progress > lastProgress)
        {
            lastProgress = progress;
            try {
				queue.offer(Integer.valueOf(progress));
			}
			catch (final Exception ex) {}
        }
        // Reaching either 10 s of measured transfer or limitBytes tells collectLoop to stop.
        return duration >= 10000 || totalBytes >= limitBytes;
    }

    public final int getTotalBytes()
    {
        int total = 0;
        for (int i = 0; i < 2; i++)
            total += logs[i].totalBytes;
        return total;
    }

    /**
     * Span from the earliest entry start to the latest entry end over both logs. Logs without
     * entries are skipped, and with no entries at all the result is 0.
     */
    private int getDuration()
    {
        long maxEnd = 0L;
        for (int i = 0; i < 2; i++)
        {
            final long lt = logs[i].lastTime;
            if (lt > 0L)
            {
                if (maxEnd == 0L)
                    maxEnd = lt;
                else if (lt > maxEnd)
                    maxEnd = lt;
            }
        }
        return (int)(maxEnd - getStartTime());
    }

    public final int getErrorCode()
    {
        // Reports the largest code when both workers failed.
        int maxCode = 0;
        for (final int code : errorCodes)
            maxCode = Math.max(maxCode, code);
        return maxCode;
    }

    public final String getErrorMessage()
    {
        // Takes the last non-null message, so slot 1 wins over slot 0; it may belong to a
        // different failure than the code getErrorCode returns.
        String msg = null;
        for (final String s : errorMessages)
        {
            if (s != null)
                msg = s;
        }
        return (msg != null) ? msg : "";
    }

    public final void recordSample(final long timestamp, final long byteCount)
    {
        // Appends at sampleIndex; once 128 entries exist, further snapshots are silently dropped.
        if (sampleIndex >= 0 && sampleIndex < times.length)
        {
            times[sampleIndex] = timestamp;
            byteCounts[sampleIndex] = byteCount;
            ++sampleIndex;
        }
    }

    public final void recordSampleAt(final int index, final long timestamp, final long byteCount)
    {
        // Writes a slot only while its byte count is still zero, so a filled slot is never
        // overwritten. sampleIndex moves past the slot, and any skipped slots stay zero.
        if (index >= 0 && index < byteCounts.length && byteCounts[index] == 0L)
        {
            times[index] = timestamp;
            byteCounts[index] = byteCount;
            sampleIndex = Math.max(sampleIndex, index + 1);
        }
    }

    private long getStartTime()
    {
        // Once positive, the value holds until reset. While no entries exist it stays 0 and is
        // recomputed on the next call.
        if (cachedStart > 0L)
            return cachedStart;
        long minFirst = 0L;
        for (int i = 0; i < 2; i++)
        {
            final long ft = logs[i].firstTime;
            if (ft > 0L)
            {
                if (minFirst == 0L)
                    minFirst = ft;
                else if (ft < minFirst)
                    minFirst = ft;
            }
        }
        cachedStart = minFirst;
        return minFirst;
    }

    public final int getAverageRate()
    {
        // computeRate's upper bound is inclusive, but slot sampleCount is null or clamped away, so
        // this averages exactly the stored samples.
        return computeRate(samples, 0, sampleCount);
    }

    public final int getTrimmedRate()
    {
        // After sorting fastest first, the top 10% are skipped and about half of the samples are
        // taken. Example: 20 samples give start 2 and end 10, so sorted indices 2 through 12 are
        // summed, clamped to the copy's last index.
        final int start = (int) (sampleCount * 0.1);
        final int end = (int) (sampleCount * 0.5);
        final Sample[] copy = new Sample[sampleCount];
        System.arraycopy(samples, 0, copy, 0, sampleCount);
        Arrays.sort(copy, sampleOrder);
        return computeRate(copy, start, start + end);
    }
    
    /**
     * Sums bytes and durations from index from to index to inclusive, clamped to the array and
     * skipping nulls. The result is bits per millisecond, i.e. kbit/s; for example, 125000 bytes
     * over 1000 ms gives 1000. A zero total duration gives 0.
     */
    private static int computeRate(final Sample[] samples, final int from, final int to)
    {
        int totalDurationMs = 0;
        int totalTx = 0;
        for (int i = Math.max(0, from), len = Math.min(samples.length - 1, to); i <= len; ++i)
        {
            final Sample s = samples[i];
            if (s != null)
            {
                totalDurationMs += s.durationMs;
                totalTx += s.bytes;
            }
        }
        if (totalDurationMs > 0)
        	return (int)((totalTx * 8d) / (totalDurationMs));
        return 0;
    }

	/**
	 * Uses each sample's duration, but takes its bytes from the traffic-counter delta at index
	 * i+5. That index lines up with sample i when five snapshots precede the first sample, as
	 * writeReport's leading rows assume.
	 */
	public final int getBufferRate()
	{
		final Sample[] samples = this.samples;
		final long[] indexedBytes = this.byteCounts;
		int totalDurationMs = 0;
		int totalTx = 0;
		final int count = this.sampleCount;
		for (int i = 0, len = Math.min(samples.length - 1, count); i <= len; ++i)
		{
			final Sample s = samples[i];
			final int idx = i + 5;
			if (s != null && idx > 0 && idx < indexedBytes.length)
			{
				totalDurationMs += s.durationMs;
				totalTx += (int) ( indexedBytes[idx] - indexedBytes[idx - 1]);
			}
		}
		if (totalDurationMs > 0)
			return (int)((totalTx * 8d) / (totalDurationMs));
		return 0;
	}

    public final int getLimitMb()
    {
        // Shifts bytes down by 20 bits to whole MiB, truncating: 10485760 gives 10 and 15000000
        // gives 14.
        return limitBytes >> 20;
    }

    public static int getSlotCount()
    {
        return 10;
    }

	final void collectLoop()
	{
		final Thread thread = Thread.currentThread();
		// Runs until the stop branch breaks or the interrupt flag is seen. An exception inside an
		// iteration is swallowed and the loop goes on.
		while (running && !thread.isInterrupted())
		{
			try
			{
				// Waits up to one second for a progress value or the stop marker.
				Integer progress = queue.poll(1000L, TimeUnit.MILLISECONDS);
				if (progress == null)
				{
					// On a timeout, the test ends when updateProgress reports the time or byte
					// limit, or once 20 s of elapsed realtime have passed since start, whatever
					// the transfer state.
					final int elapsedMs = (int)(SystemClock.elapsedRealtime() - startElapsedMs);
					if (updateProgress() || elapsedMs > 20000)
					{
						progress = stopSignal;
					}
				}
				if (!stopSignal.equals(progress))
				{
					// A timeout that does not end the test leaves progress null and builds no
					// sample. Any value updateProgress queued is picked up on the next poll.
					if (progress != null)
					{
                        // The first sample is measured from the earliest entry start over both
                        // logs.
                        if (this.baseTime == 0L)
                        {
                            this.baseTime = getStartTime();
                        }
                        // Picks the cut time: for each log, the first unread entry ending at least
                        // 100 ms after baseTime, then the later of the two ends. Example: with
                        // baseTime 1000, log 0 first qualifies at 1150 and log 1 at 1220, so the
                        // cut is 1220.
                        long maxEndSample = 0;
                        for (int i = 0; i < 2; i++)
                        {
                            final ThroughputLog log = this.logs[i];
                            final long baseTime = this.baseTime;
                            final int count = log.count;
                            long first = 0;
                            int idx = log.readIndex;
                            while (idx < count) {
                                if (((int) (log.ends[idx] - baseTime)) >= 100) {
                                    first = log.ends[idx];
                                    break;
                                }
                                idx++;
                            }
                            if (maxEndSample == 0) {
                                maxEndSample = first;
                            }
                            if (first > maxEndSample) {
                                maxEndSample = first;
                            }
                        }
						// If neither log has such an entry, no sample is made and the unread
						// entries wait for the next value.
						Sample sample = null;
						if (maxEndSample > 0) {
							int combinedBytes = 0;
							for (int i = 0; i < 2; i++) {
								final ThroughputLog log = this.logs[i];
								final int count = log.count;

								// Consumes every unread entry that ends at or before the cut from
								// both logs, so each entry counts toward exactly one sample.
								while (log.readIndex < count && log.ends[log.readIndex] <= maxEndSample) {
                                    combinedBytes += log.sizes[log.readIndex];
									log.readIndex++;
								}
							}
							// Continuing the example, 30000 bytes over 220 ms gives a rate of 1090
							// kbit/s, and baseTime advances to 1220 for the next cut.
							final int durationMs = (int) (maxEndSample - this.baseTime);
                            sample = new Sample();
                            sample.durationMs = durationMs;
                            sample.bytes = combinedBytes;
							if (durationMs > 0) {
								sample.rate = (sample.durationMs > 0)
                                        ? (int)(sample.bytes * 8d / sample.durationMs)
                                        : 0;
								this.baseTime = maxEndSample;
							}
						}
						if (sample != null) {
							// Snapshots the device-wide received or sent byte counter alongside
							// each sample; getBufferRate and writeReport pair these snapshots with
							// samples.
							if (sampleIndex >= 0 && sampleIndex < times.length) {
								times[sampleIndex] = SystemClock.elapsedRealtime();
								if (download) {
									byteCounts[sampleIndex] = TrafficStats.getTotalRxBytes();
								}
								else {
									byteCounts[sampleIndex] = TrafficStats.getTotalTxBytes();
								}
								++ sampleIndex;
							}
							if (sampleCount >= 0 && sampleCount < samples.length) {
								samples[sampleCount] = sample;
								++sampleCount;
							}
							int rate;
							if (download || !wifiFlag)
							{
								// Rolling rate over the last 15 samples; the inclusive upper bound
								// lands on the still-empty next slot.
								rate = computeRate(samples, sampleCount - 15, sampleCount);
							}
							else
							{
								// Same 15-sample sum, but the total duration is floored at 750 ms.
								// For example, 20000 bytes over 200 ms gives 213 instead of 800.
								final Sample[] samples = this.samples;
								final int start = sampleCount - 15;
								final int end = sampleCount;
								int totalDurationMs = 0;
								int totalTx = 0;
								for (int i = Math.max(0, start), len = Math.min(samples.length - 1, end); i <= len; ++i)
								{
									final Sample s = samples[i];
									if (s != null)
									{
										totalDurationMs += s.durationMs;
										totalTx += s.bytes;
									}
								}
								rate = 0;
								totalDurationMs = Math.max(totalDurationMs, 750);
								if (totalDurationMs > 0)
									rate = (int)(totalTx * 8d / totalDurationMs);
							}
							// The message object carries the latest progress percentage and the
							// rolling rate.
							final int[] result = new int[2];
							result[0] = progress;
							result[1] = rate;
							final int pdWhat = download ? 802 : 902;
							handler.obtainMessage(pdWhat, result).sendToTarget();
						}
					}
				}
				else
				{
					// On stop, a failed transfer's error code (501 to 507) is sent first, then 803/903
					// before 800/900; then both workers are cancelled and interrupted before the loop exits.
					if (getErrorCode() > 0)
						handler.obtainMessage(getErrorCode(), getErrorMessage()).sendToTarget();
					int pcWhat = download ? 803 : 903;
					handler.sendEmptyMessage(pcWhat);
					pcWhat = download ? 800 : 900;
					handler.sendEmptyMessage(pcWhat);
					for (int i = 0; i < 2; i++)
					{
						if (tasks[i] != null)
						{
							tasks[i].cancel();
							tasks[i] = null;
						}
						if (threads[i] != null)
						{
							try
							{
								threads[i].interrupt();
								threads[i] = null;
							}
							catch (final Exception ex)
							{
							}
						}
					}
					break;
				}
			}
			catch (final Exception ex)
			{
			}
		}
		// Cleared on every exit so a later start can launch a new collector.
		running = false;
	}

	private void startCollector()
    {
        // Only one collector thread runs at a time. running is set before start, so the new
        // thread's loop condition already holds when it begins.
        if (!running)
        {
            final Thread thread = new Thread(new Runnable()
            {
				@Override
				public final void run()
				{
					collectLoop();
				}
			});
			running = true;
			thread.start();
        }
    }
    
    /**
     * Appends a summary section mul{2#duration#totalBytes|...} holding each log's first time, last
     * time, count, time sum and byte sum. A dt section with the start time follows, then a
     * four-column table.
     */
    public final void writeReport(final StringBuilder out)
    {
		final int duration = this.getDuration();
		final int totalBytes = this.getTotalBytes();
		out.append("mul{").append(2).append("#")
				.append(duration).append("#")
				.append(totalBytes);
		for (int i = 0; i < 2; i++)
		{
			out.append("|")
					.append(this.logs[i].firstTime).append("#")
					.append(this.logs[i].lastTime).append("#")
					.append(this.logs[i].count).append("#")
					.append(this.logs[i].totalTime).append("#")
					.append(this.logs[i].totalBytes);
		}
		out.append("}");
		// Constant written into every row of the BUF requested column.
		final int bufReqKbit = this.download ? 131072 : 1024;
		ByteArrayOutputStream dBytes = null;
		ByteArrayOutputStream bufBytes = null;
		ByteArrayOutputStream apiBytes = null;
		ByteArrayOutputStream bufReqBytes = null;
		DataOutputStream dStream = null;
		DataOutputStream bufStream = null;
		DataOutputStream apiStream = null;
		DataOutputStream bufReqStream = null;
		try {
			final String dtName = download ? "TableDL" : "TableUL";
			// Row count is four leading counter rows, one row per sample and, for upload, two
			// trailing rows. Buffers are sized at 2 bytes per row for the 16-bit Delay column and
			// 4 for the others.
			final int segmentCount = sampleCount + 4 + (download ? 0 : 2);
			out.append("dt{");
			out.append(DateUtil.formatTimestamp(this.startTimeMs));
			out.append("}");
			dBytes = new ByteArrayOutputStream(segmentCount * 2);
			bufBytes = new ByteArrayOutputStream(segmentCount * 4);
			apiBytes = new ByteArrayOutputStream(segmentCount * 4);
			bufReqBytes = new ByteArrayOutputStream(segmentCount * 4);
			dStream = new DataOutputStream(dBytes);
			bufStream = new DataOutputStream(bufBytes);
			apiStream = new DataOutputStream(apiBytes);
			bufReqStream = new DataOutputStream(bufReqBytes);
			// Leading rows from the first recorded traffic counters
			for (int i = 1; i < 5; i++)
			{
				// Deltas between counter snapshots 0 through 4; BUF is written as 0 in these rows.
				final int dtime = (int)(this.times[i] - this.times[i - 1]);
				final int bytes = (int)(this.byteCounts[i] - this.byteCounts[i - 1]);
				dStream.writeShort(dtime);
				bufStream.writeInt(0);
				apiStream.writeInt(bytes);
				bufReqStream.writeInt(bufReqKbit);
			}
			for (int i = 0; i < this.sampleCount; i++)
			{
				final Sample sample = this.samples[i];
				dStream.writeShort(sample.durationMs);
				bufStream.writeInt(sample.bytes);
				// Same i+5 pairing as getBufferRate; if that snapshot was never recorded, API is
				// 0.
				final int idx = i + 5;
				int apiBytesEstimated = 0;
				if (idx > 0 && idx < sampleIndex)
				{
					apiBytesEstimated = (int)(byteCounts[idx] - byteCounts[idx - 1]);
				}
				apiStream.writeInt(apiBytesEstimated);
				bufReqStream.writeInt(bufReqKbit);
			}
			if (!download)
			{
				// Upload only: the last two snapshots, if recorded after the sample-paired ones,
				// become extra rows marked -1 and -2 in API. Otherwise, zero rows with the same
				// markers keep the row count fixed.
				final int j = this.sampleIndex - 2;
				if (j > sampleCount && j > 0)
				{
					final int dtime = (int)(this.times[j] - this.times[j - 1]);
					final int bufDelta = (int)(this.byteCounts[j] - this.byteCounts[j - 1]);
					dStream.writeShort(dtime);
					bufStream.writeInt(bufDelta);
					apiStream.writeInt(-1);
					bufReqStream.writeInt(bufReqKbit);
				}
				else
				{
					dStream.writeShort(0);
					bufStream.writeInt(0);
					apiStream.writeInt(-1);
					bufReqStream.writeInt(bufReqKbit);
				}
				final int k = this.sampleIndex - 1;
				if (k > sampleCount && k > 0)
				{
					final int dtime = (int)(this.times[k] - this.times[k - 1]);
					final int bufDelta = (int)(this.byteCounts[k] - this.byteCounts[k - 1]);
					dStream.writeShort(dtime);
					bufStream.writeInt(bufDelta);
					apiStream.writeInt(-2);
					bufReqStream.writeInt(bufReqKbit);
				}
				else
				{
					dStream.writeShort(0);
					bufStream.writeInt(0);
					apiStream.writeInt(-2);
					bufReqStream.writeInt(bufReqKbit);
				}
			}
			// Flushing before reading the byte arrays makes sure every written value is included.
			dStream.flush();
			bufStream.flush();
			apiStream.flush();
			bufReqStream.flush();
			// Each column holds the Base64 of big-endian values, without line breaks.
			final DataTable dt = new DataTable(dtName, this.sampleCount);
			dt.addColumn("Delay", "ms", "ui16",
					Base64.encodeToString(dBytes.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("BUF", "bytes", "i32",
					Base64.encodeToString(bufBytes.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("API", "bytes", "i32",
					Base64.encodeToString(apiBytes.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("BUF requested", "bytes", "i32",
					Base64.encodeToString(bufReqBytes.toByteArray(), Base64.NO_WRAP));
			dt.appendTo(out);
		}
		catch (final Exception e)
		{
			// On failure the exception is logged, and any sections already appended stay in out.
			Monitor.logException(e);
		}
		finally {
			// Closes all eight streams one at a time, ignoring errors.
			if (apiBytes != null) {
				try {
					apiBytes.close();
				}
				catch (final IOException ex) {}
			}
			if (bufBytes != null) {
				try {
					bufBytes.close();
				}
				catch (final IOException ex2) {}
			}
			if (bufReqBytes != null) {
				try {
					bufReqBytes.close();
				}
				catch (final IOException ex3) {}
			}
			if (dBytes != null) {
				try {
					dBytes.close();
				}
				catch (final IOException ex4) {}
			}
			if (apiStream != null) {
				try {
					apiStream.close();
				}
				catch (final IOException ex5) {}
			}
			if (bufStream != null) {
				try {
					bufStream.close();
				}
				catch (final IOException ex6) {}
			}
			if (bufReqStream != null) {
				try {
					bufReqStream.close();
				}
				catch (final IOException ex7) {}
			}
			if (dStream != null) {
				try {
					dStream.close();
				}
				catch (final IOException ex8) {}
			}
		}
	}

	/**
	 * Append-only record of one worker's transfers: parallel start, end and size arrays that
	 * double from 2048 when full, plus running totals.
	 */
	public final class ThroughputLog
    {
        int capacity;
        int count;
        /**
         * First entry not yet folded into a sample; only collectLoop advances it.
         */
        int readIndex;
        long[] starts;
        long[] ends;
        int[] sizes;
        int totalBytes;
        int totalTime;
        /**
         * Start of the first entry and end of the latest one, feeding getStartTime and
         * getDuration.
         */
        long firstTime;
        long lastTime;

        public ThroughputLog()
        {
            capacity = 2048;
            starts = new long[capacity];
            ends = new long[capacity];
            sizes = new int[capacity];
        }

        public final void addSample(final long start, final long end, final int bytes)
        {
            // All three arrays double together, e.g. from 2048 to 4096, so their indices stay
            // aligned.
            if (count >= capacity)
            {
                final int newCapacity = capacity * 2;
                final long[] ns = new long[newCapacity];
                System.arraycopy(starts, 0, ns, 0, starts.length);
                starts = ns;
                final long[] ne = new long[newCapacity];
                System.arraycopy(ends, 0, ne, 0, ends.length);
                ends = ne;
                final int[] nz = new int[newCapacity];
                System.arraycopy(sizes, 0, nz, 0, sizes.length);
                sizes = nz;
                capacity = newCapacity;
            }
            starts[count] = start;
            ends[count] = end;
            sizes[count] = bytes;
            totalBytes += bytes;
            totalTime += (int)(end - start);
            if (firstTime == 0L)
                firstTime = start;
            lastTime = end;
            ++count;
        }
    }
    
    /**
     * One interval between collector cuts: bytes from both logs, the interval's length, and
     * bytes*8/durationMs in kbit/s.
     */
    public final class Sample
    {
        int rate;
        int bytes;
        int durationMs;
    }
}
