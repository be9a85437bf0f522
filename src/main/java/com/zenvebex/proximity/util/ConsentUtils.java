/*
 * Keys of the IAB consent values stored by a consent tool, the string values of the
 * GDPR-applicability flag, and vendor ids to look up in the parsed vendor consents.
 */
package com.zenvebex.proximity.util;

public class ConsentUtils
{
	public static final String CMP_PRESENT = "IABConsent_CMPPresent";
	public static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
	public static final String PARSED_VENDORS = "IABConsent_ParsedVendorConsents";
	public static final String PARSED_PURPOSES = "IABConsent_ParsedPurposeConsents";

	public static final String CMPGDPRUnknown = "-1";
	public static final String CMPGDPRDisabled = "0";
	public static final String CMPGDPREnabled = "1";

	private ConsentUtils() { }

	public static final class Vendors
	{
		public static final int ZENVEBEX = 568;
		public static final int SIGNALS = 429;
	}
}
