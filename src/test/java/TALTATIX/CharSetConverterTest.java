package TALTATIX;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CharSetConverterTest
{
	@Test
	void convertsToGSMAndBackUnchanged()
	{
		String text = "Pay $5 @ 10_00 [a] {b} ~c";
		String gsm = CharSetConverter.convertToGSM(text);

		assertEquals("\u0002\u0000\u0011\u001B<\u001B>\u001B(\u001B)\u001B=",
			CharSetConverter.convertToGSM("$@_[]{}~"));
		assertEquals(text, CharSetConverter.convertToASCII(
			gsm.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("a b", CharSetConverter.convertToGSM("a`b"));
	}
}
