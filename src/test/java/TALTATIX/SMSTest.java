/*
 * Checks two things about SMS: each setter throws SMSClientException on a value outside its rule,
 * and toString turns the constructor arguments into the exact request parameter string. That
 * string includes the ST and DC values that toString derives from the source and coding arguments,
 * and an L value it appends after DU.
 */
package TALTATIX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The rules of SMS's setters and the request parameters that toString builds. */
class SMSTest
{
	/**
	 * The number has a leading plus, but every expected string has DA=447700900001, so toString
	 * drops the plus.
	 */
	static final String[] DEST = { "+447700900001" };

	@Test
	void settersRefuseWhatTheyCheck() throws Exception
	{
		SMS sms = new SMS();
		// Eleven copies of a valid number, so the count alone makes setDestination refuse them.
		String[] eleven = new String[11];
		Arrays.fill(eleven, "447700900001");

		assertThrows(SMSClientException.class, () -> sms.setDestination(new String[] { "0123" }));
		assertThrows(SMSClientException.class, () -> sms.setDestination(eleven));
		assertThrows(SMSClientException.class, () -> sms.setSourceAddr("Twelve chars"));
		assertThrows(SMSClientException.class, () -> sms.setSourceAddrTON("2"));
		assertThrows(SMSClientException.class, () -> sms.setDC("3"));
		assertThrows(SMSClientException.class, () -> sms.setDR("3"));
		assertThrows(SMSClientException.class, () -> sms.setUD("XYZ"));
		assertThrows(SMSClientException.class, () -> sms.setUserReference("seventeen_chars_x"));
		assertThrows(SMSClientException.class, () -> sms.setValidityPeriod("10081"));
		assertThrows(SMSClientException.class, () -> sms.setValidityPeriod("soon"));
		assertThrows(SMSClientException.class, () -> sms.setDelayUntil("179700000"));
		assertThrows(SMSClientException.class, () -> sms.setLocalTime("17970000000"));
		// An SMS with no fields set fails in sendSMS, and the message puts the class name and a
		// (method@class) tag before the text.
		SMSClientException e = assertThrows(SMSClientException.class,
			() -> SendSMS.sendSMS(new SMS()));
		assertEquals("SMSClientException: (sendSMS@SendSMS) Required field or fields missing",
			e.getMessage());
	}

	@Test
	void toStringAddsSourceTypeCodingAndLocalTime() throws Exception
	{
		// With null coding, '@' becomes %00. An alphanumeric source with null type gives ST=5 and
		// DC=6, a numeric source with coding 0 gives DC=7 and no ST, and coding 4 below keeps '@'
		// as it is.
		assertEquals("DA=447700900001&SA=Example&M=a%00b&ST=5&DC=6",
			new SMS(DEST, "Example", null, "a@b", null, null, null, null, null, null,
				null).toString());
		assertEquals("DA=447700900001&SA=447700900002&M=a%00b&DC=7",
			new SMS(DEST, "447700900002", null, "a@b", "0", null, null, null, null, null,
				null).toString());
		assertEquals("DA=447700900001&SA=Example&M=a@b&ST=1&DC=4",
			new SMS(DEST, "Example", "1", "a@b", "4", null, null, null, null, null,
				null).toString());

		// before and after bracket the toString call in whole seconds, so L is checked against a
		// window rather than an exact time. The pattern also requires DU to be copied unchanged.
		long before = System.currentTimeMillis() / 1000;
		String delayed = new SMS(DEST, "Example", null, "Hi", null, null, null, null, null,
			"1797000000", null).toString();
		long after = System.currentTimeMillis() / 1000;
		Matcher m = Pattern.compile(".*&DU=1797000000&L=(\\d{10})").matcher(delayed);
		assertTrue(m.matches(), delayed);
		long localTime = Long.parseLong(m.group(1));
		assertTrue(localTime >= before && localTime <= after, delayed);
	}
}
