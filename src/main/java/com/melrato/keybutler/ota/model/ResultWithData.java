/*
 * Immutable triple returned by server calls. ModelUpdater reads data only after checking that
 * result is SUCCESS.
 */
package com.melrato.keybutler.ota.model;

/**
 * A Result with its parsed payload (null on failure) and the server's error text, if any.
 */
public class ResultWithData<T> {
	public final Result result;
	public final T data;
	public final String error;

	public ResultWithData(Result result, T data) {
		// The two-argument form leaves error null.
		this(result, data, null);
	}

	public ResultWithData(Result result, T data, String error) {
		this.result = result;
		this.data = data;
		this.error = error;
	}
}
