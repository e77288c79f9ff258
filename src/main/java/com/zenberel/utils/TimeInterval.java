/*
 * Named durations in milliseconds, read through the duration field; DAY, for example, is
 * 86,400,000.
 */
package com.zenberel.utils;

public enum TimeInterval {
	/**
	 * The L suffix keeps each product in long arithmetic.
	 */
	HALF_MINUTE(30 * 1000L),
	MINUTE(60 * 1000L),
	FIVE_MINUTES(5 * 60 * 1000L),
	TEN_MINUTES(10 * 60 * 1000L),
	FIFTEEN_MINUTES(15 * 60 * 1000L),
	THIRTY_MINUTES(30 * 60 * 1000L),
	HOUR(60 * 60 * 1000L),
	DAY(60 * 60 * 1000L * 24L),
	;
	
	public final long duration;
	private TimeInterval(long duration) {
		this.duration = duration;
	};
}
