package com.fenrero.android.streamdata.internal;

import com.google.common.base.Preconditions;
import com.fenrero.android.log.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TaskQueueThread is a Thread that processes the queued tasks in order until it is interrupted.
 * 
 *
 */
public final class TaskQueueThread extends Thread {

	/**
	 * Unbounded queue, so enqueue never blocks and tasks run in insertion order.
	 */
	private final BlockingQueue<Runnable> tasks;

	/**
	 * Creates a new instance of {@code TaskQueueThread}.
	 * 
	 * @param aThreadName a {@link String} representing the thread's name.
	 */
	public TaskQueueThread(final String aThreadName) {
		super(aThreadName);
		tasks = new LinkedBlockingQueue<Runnable>();
	}

	/**
	 * Enqueue a task to be executed by this thread.
	 * 
	 * @param aTask the task to be executed.
	 */
	final void enqueue(final Runnable aTask) {
		Preconditions.checkNotNull(aTask, "aTask cannot be null");
		tasks.add(aTask);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		boolean theStream = true;
		while (theStream) {
			try {
				// The 2 s poll timeout only bounds each wait; the loop ends only on interruption.
				Runnable theTask = tasks.poll(2L, TimeUnit.SECONDS);
				if (theTask != null) {
					// An exception thrown by a task is not caught and ends the thread, dropping
					// every queued task.
					theTask.run();
				}
			} catch (InterruptedException exception) {
				theStream = false;
			}
		}

		// Tasks still queued when interrupted are not run.
		Logger.i(getName(), "Thread %s stopped", new Object[] { getName() });
	}
}
