package com.elravel.ivyberry.loader;

import java.io.IOException;

/**
 * A {@link Runnable} which runs {@link #work()} and passes any exception thrown from
 * it to the {@link ExceptionHandler}, if one is given.
 */
public abstract class BackgroundTask implements Runnable {

	protected final ExceptionHandler handler;


	public BackgroundTask(ExceptionHandler errorHandler) {
		this.handler = errorHandler;
	}


	@Override
	public void run() {
		try {
			work();
		} catch (Exception ex) {
			if (handler != null) {
				handler.handleError(ex);
			}
		}
	}

	/**
	 * The work done by this background task.
	 * @throws IOException
	 */
	public abstract void work() throws IOException;
}
