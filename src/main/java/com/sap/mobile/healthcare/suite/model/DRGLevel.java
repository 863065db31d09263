/*
 * Turns an integer code into a DRG level, where 1, 2 and 3 give LOW, MID and HIGH.
 */
package com.sap.mobile.healthcare.suite.model;

/**
 * DRG levels
 * 
 */
public enum DRGLevel
{
	LOW, MID, HIGH, NONE;

	public static DRGLevel fromValue(int val) {

		DRGLevel drgLevel = null;
		switch (val) {
		case 0:
			drgLevel = DRGLevel.NONE;
			break;
		case 1:
			drgLevel = DRGLevel.LOW;
			break;
		case 2:
			drgLevel = DRGLevel.MID;
			break;
		case 3:
			drgLevel = DRGLevel.HIGH;
			break;
		// Any code outside 1 to 3, like 0, falls back to NONE.
		default:
			drgLevel = DRGLevel.NONE;
		}
		return drgLevel;
	}
}
