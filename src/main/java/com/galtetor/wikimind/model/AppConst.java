/*
 * Holds one public, mutable array of ad test device identifiers, whose first entry is the ad
 * library's emulator constant.
 */
package com.galtetor.wikimind.model;

import com.google.android.gms.ads.AdRequest;

public class AppConst {	
	public static String[] adTestDevice = {
		AdRequest.DEVICE_ID_EMULATOR,	// emulator
		"73B0129C764F984C8D0E3ED8D8F64666",	// web tablet
		"5877D9A09D0A7B051A6647340FA4BD8B", // Note2
		"62B6AD830E0394C686E0C6DAF76DD327",	// S1(Note3)
		"814034C86A775DD4884CC6282F60B66F"	// Note8
	}; 
}
