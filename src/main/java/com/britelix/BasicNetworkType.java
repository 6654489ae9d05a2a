/*
 * Lists coarse network kinds; toString returns the constant name upper-cased with English locale
 * rules.
 */
package com.britelix;

import java.util.Locale;

public enum BasicNetworkType{
	GSM_2 , GSM_3 , GSM_4 , WIFI , OTHER , NONE;
	
	public String toString(){
		return name().toUpperCase(Locale.ENGLISH);
	}
}
