package com.mivavan.graphics.image.composite;

// SKELETON: to be written for real (issue 4)
public class CompositeFactory {
	public static Composite getInstance(int id, float alpha) {
		return null;
	}
}
