/*
 * Holds fixed arrays of field names for profiles, time limits and devices, and each array begins
 * with identifier and displayName. The getters return the shared static arrays themselves, so
 * writing an element changes it for every caller.
 */
package com.garvivel.data.model;

final class FieldNames
{
	/**
	 * This is the only instance, and it carries no state because every array is static.
	 */
	public static final FieldNames instance = new FieldNames();

	private FieldNames(){}

	//region profile fields
	private static final String[] profileFields = new String[]
		{
			"identifier",
			"displayName",
			"gender",
			"birthDate",
			"locale",
			"timezone",
			"webfilterMode",
			"downloadFilterEnabled"
		};

	public static String[] getProfileFields(){ return profileFields; }

	//end region


	//region rule
	private static final String[] timeLimitFields = new String[]
		{
			"identifier",
			"displayName",
			"blocked",
			"timeSettings",
			"extraTime",
		};

	public static String[] getTimeLimitFields(){
		return timeLimitFields;
	}

	private static final String[] deviceFields = new String[]
		{
			"identifier",
			"displayName",
			"blocked",
			"label",
		};

	public static String[] getDeviceFields(){
		return deviceFields;
	}
	//endregion

}
