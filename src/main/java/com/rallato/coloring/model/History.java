package com.rallato.coloring.model;

/**
 * One fill: the point it started from and the colors before and after.
 */
public class History {
	public int x;
	public int y;
	public int oldColor;
	public int newColor;
}
