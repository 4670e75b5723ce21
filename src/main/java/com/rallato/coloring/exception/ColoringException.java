package com.rallato.coloring.exception;

/**
 * A failure of the coloring services: a code (0 login, 1 connection, 2 answer, 3 storage) and a
 * message.
 */
public class ColoringException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ColoringException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
