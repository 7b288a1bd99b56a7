package com.welralio.doris.sql;

/**
 * The comparison written between a column and its value in a where clause.
 */
public enum QueryMethod {
	EQUALS("="),
	NOT_EQUALS("!="),
	GREATER(">"),
	GREATER_EQUALS(">="),
	LESS("<"),
	LESS_EQUALS("<="),
	/**
	 * LIKE is a word, so it carries its own spaces; the symbols need none.
	 */
	LIKE(" LIKE ");

	private final String method;

	QueryMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}
}
