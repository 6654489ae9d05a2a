/*
 * Names the supported cloud storage backends, of which Google Drive is the only one, and parses
 * them from text.
 */
package com.britelix;

import java.util.Locale;

public enum CloudStorageService{
	GOOGLE_DRIVE;
	
	public String toString(){
		return name();
	}
		
	/**
	 * Matching ignores case using English rules; any other text gives null.
	 */
	public static CloudStorageService fromString(final String value)	{
		CloudStorageService cloudStorageService = null;
		switch(value.toUpperCase(Locale.ENGLISH)){
		case "GOOGLE_DRIVE":				
		    cloudStorageService = GOOGLE_DRIVE;
			break;		
		}
		return cloudStorageService;
	}
	
	public static CloudStorageService getSelectedStorageService(){
		return GOOGLE_DRIVE;
	}

}
