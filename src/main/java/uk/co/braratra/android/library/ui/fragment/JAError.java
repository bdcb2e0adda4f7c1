/*
 * Wraps the exception a job threw. getMessage passes through the exception's message, which may be
 * null.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.annotation.NonNull;

/**
 * Why a {@link Job} failed: the exception it threw.
 */
public class JAError {

	private final Exception exception;

	public JAError(@NonNull Exception exception) {
		this.exception = exception;
	}

	@NonNull
	public Exception getException() {
		return exception;
	}

	public String getMessage() {
		return exception.getMessage();
	}
}
