package com.rennenia.applib.recom;

/**
 * One stored action report: the recommendation method, the action (e.g. "INSTALLED") and the
 * package it concerns.
 */
public class Action {

	/**
	 * The recommendation method as a number; nothing here checks its range.
	 */
	public int method;
	public String action;
	public String packa;

	/**
	 * Stores the values as given: a null action or package is kept, not rejected.
	 */
	public Action(int method, String action, String packa) {
		this.method = method;
		this.action = action;
		this.packa = packa;
	}

}
