package com.tellevan.strategylibrary.docs;

/**
 * One template parameter of a unit sheet.
 */
public class UnitInfoAtom {
	public String title;
	public String value;

	public UnitInfoAtom(String title, String value) {
		this.title = title;
		this.value = value;
	}

	/**
	 * A unit's value next to its type's base value: "5" when equal, "6 (+1)" when changed.
	 */
	public UnitInfoAtom(String title, float value, float sampleValue) {
		this.title = title;
		this.value = format(value);
		if (value != sampleValue) {
			float diff = value - sampleValue;
			this.value += " (" + (diff > 0 ? "+" : "") + format(diff) + ")";
		}
	}

	static String format(float f) {
		return f == Math.round(f) ? String.valueOf(Math.round(f)) : String.valueOf(f);
	}
}
