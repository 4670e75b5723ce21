package com.mivavan.graphics.image.composite;

/**
 * Ids: 0 add, 1 average, 2 burn, 3 color, 4 color burn, 5 color dodge, 6 darken, 7 difference,
 * 8 dodge, 9 exclusion, 10 hard light, 11 hue, 12 lighten, 13 multiply, 14 negation, 15 overlay,
 * 16 pin light, 17 saturation, 18 screen, 19 soft light, 20 subtract, 21 value, 22 normal,
 * 23 erase to opaque white.
 */
public class CompositeFactory {
	/**
	 * @param alpha the opacity 0..1 that weights every source pixel
	 * @return the composite, or null for an unknown id
	 */
	public static Composite getInstance(int id, float alpha) {
		return id >= 0 && id <= 23 ? new Composite(id, alpha) : null;
	}
}
