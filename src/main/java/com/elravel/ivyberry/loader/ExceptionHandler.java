package com.elravel.ivyberry.loader;

/**
 * An object that can be used to handle any errors that may occur during the loading
 * process.
 */
public interface ExceptionHandler {

	/**
	 * When implemented, this method will usually be used to display an error notification
	 * to the user.
	 * @param ex A reference to the {@link Exception} thrown from the error.
	 */
	public abstract void handleError(Exception ex);
}
