/*
 * Both helpers rely on AsyncTask.SERIAL_EXECUTOR running one task at a time in submission order. A
 * marker queued behind the app's tasks completes only after them, and a blocking task queued ahead
 * of them delays them all. Call hold() before the code that starts the tasks to be delayed, count
 * the latch down, then call runPending().
 */
package com.galvenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's AsyncTasks under Robolectric: their background work runs on real threads, one task
 * after another; what they post to the main thread runs when the test idles it.
 */
public final class AsyncTasks
{
	// Waits for every task started so far, then runs what they posted to the main thread.
	public static void runPending() throws Exception
	{
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// With the 40-second limit, a stuck task ends the test with a TimeoutException instead of
		// hanging it.
		marker.get(40, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Holds back the background work of tasks started from now on until the latch is counted down.
	public static CountDownLatch hold()
	{
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				latch.await(40, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		return latch;
	}
}
