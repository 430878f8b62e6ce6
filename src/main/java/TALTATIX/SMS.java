/*
 * Holds the fields of one outgoing SMS as strings, where an empty string means unset, and builds
 * the request query string from them in toString. Each setter checks its input with a regular
 * expression or a range and throws SMSClientException on failure. The full constructor calls every
 * setter, and toString returns an empty string until destination, source and message are all set.
 * setDelayUntil calls setLocalTime(null), so a delay always gets a local time stamp. The
 * constructor then calls setLocalTime(ct) after it, so a given ct replaces that stamp.
 */
package TALTATIX;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Class SMS uses a getter/setter apporach to managing the variables
    describing an SMS, having multiple methods of setting the variables.
 */
public class SMS 
{

	/**
	 * Digits only, with any + or 00 prefix removed, joined by commas, e.g.
	 * "447700900123,61400000000".
	 */
	private String DESTADDR = "";
	private String SOURCEADDR = "";
	private String SOURCEADDRTON = "";
	private String MESSAGE = "";
	private String DC = "";
	private String DR = "";
	private String UD = "";
	private String USERREFERENCE = "";
	private String VALIDITYPERIOD = "";
	private String DELAYUNTIL = "";
	private String LOCALTIME = "";
	/**
	 * Defaults to true and is only read through retry(); toString does not send it.
	 */
	private boolean retry = true;

	/**
	 * Counts characters of the raw message, before GSM conversion or URL encoding.
	 */
	public static final int MAXMSGLENGTH = 1000;
	/**
	 * Inclusive upper bound; setValidityPeriod accepts 0 up to this value.
	 */
	public static final int MAXVALIDITYPERIOD = 10080;
      
	public String toString()
        {
		if (DESTADDR.equals("") || SOURCEADDR.equals("") || MESSAGE.equals(""))
			return "";
		StringBuffer tmp = new StringBuffer();
		tmp.append("DA=");
		tmp.append(DESTADDR);
		tmp.append("&SA=");
		try
		{
			// The source address is converted to GSM and URL-encoded. The destination is appended
			// as is, since setDestination stores only digits and commas.
			tmp.append( URLEncoder.encode(CharSetConverter.convertToGSM
						(SOURCEADDR),"ISO-8859-15"));
		} catch (UnsupportedEncodingException e)
		{
			System.err.println("ISO-8859-15 encoding not supported.");
		}
		tmp.append("&M=");
		String dc = DC;
		// Any DC other than empty, "0" or "1" sends the message text unconverted and unencoded,
		// with DC passed through, e.g. DC "4" gives M=text&DC=4.
		if ((DC.length() != 0) && (!DC.equals("0")) && (!DC.equals("1")))
		{
			tmp.append(MESSAGE);
		}
		else
		{
			// An empty DC or "1" is sent as DC=6, and "0" as DC=7. In both cases the text is
			// GSM-converted and URL-encoded, so dc is never empty after this branch.
			if (!DC.equals("0"))
				dc = "6";
			else	
				dc = "7";
			
			try 
			{	
				tmp.append(URLEncoder.encode(CharSetConverter.convertToGSM(
							MESSAGE),"ISO-8859-15"));
			} catch(UnsupportedEncodingException e)
			{
				System.err.println("ISO-8859-15 encoding not supported.");
			}
		}
		
		if (SOURCEADDRTON.length() > 0)
		{	
			tmp.append("&ST=");
			tmp.append(SOURCEADDRTON);
		}
		else
		{
			// lookingAt only tests the first character, so with no explicit TON, "Shop1" adds ST=5
			// and "447700" adds nothing.
			Pattern p = Pattern.compile("[^0-9]");
			Matcher m = p.matcher(SOURCEADDR);
			if (m.lookingAt())
			{
				tmp.append("&ST=");
				tmp.append("5");
			}	
		}	
		if (dc.length() > 0)
		{
			tmp.append("&DC=");
			tmp.append(dc);
		}
		if (DR.length() > 0)
		{
			tmp.append("&DR=");
			tmp.append(DR);
		}
		if (UD.length() > 0)
		{
			tmp.append("&UD=");
			tmp.append(UD);
		}
		if (USERREFERENCE.length() > 0)
		{
			tmp.append("&UR=");
			tmp.append(USERREFERENCE);
		}
		if (VALIDITYPERIOD.length() > 0)
		{
			tmp.append("&V=");
			tmp.append(VALIDITYPERIOD);
		}
		if (DELAYUNTIL.length() > 0)
		{
			tmp.append("&DU=");
			tmp.append(DELAYUNTIL);
		}
		if (LOCALTIME.length() > 0)
		{
			tmp.append("&L=");
			tmp.append(LOCALTIME);
		}
		return tmp.toString();
	}
	
	public void setRetry(boolean doWeRetry)
	{
		retry = doWeRetry;
	}
	
	public boolean retry()
	{
		return retry;
	}
	
	public SMS()
	{
	}
	
	/**
	 * setDelayUntil runs before setLocalTime so that a non-null ct overrides the stamp it
	 * generates.
	 */
	public SMS (String[] dest, String sourceaddr, String sourceaddrton,
			String msg, String dc, String dr, String ud,
			String userref, String vp, String by, String ct)
		throws SMSClientException
	{
		setDestination(dest);
		setSourceAddr(sourceaddr);
		setSourceAddrTON(sourceaddrton);
		setDC(dc);
		setMessage(msg);
		setDR(dr);
		setUD(ud);
		setUserReference(userref);
		setValidityPeriod(vp);
		setDelayUntil(by);
		setLocalTime(ct);
	}
	
	public void setDestination(String[] dest) throws SMSClientException	
	{
		// Destinations are stored as a comma separated list (no spaces)
		if(dest == null)
			throw new SMSClientException("setDestination@SMS: no" + 
						     " destinations given");
		
		int len = dest.length;
		// Also checked before any number is parsed; an empty array gives an empty DESTADDR.
		if (len > SendSMS.BATCHSENDSIZE)
			throw new SMSClientException("setDestination@SMS: must have" +
						     " 10 or fewer destinations");
		
		Pattern p = null;
		Matcher m = null;
		
		StringBuffer tmp = new StringBuffer();
		
		for (int i = 0; i < len; i++)
		{
			// An optional + or 00, then 8 to 16 digits starting 1-9. Group 2 drops the prefix,
			// e.g. "+447700900123" gives "447700900123". One bad number throws and leaves DESTADDR
			// unchanged.
			p = Pattern.compile("^(\\+|00)?([1-9][0-9]{7,15})$");
			m = p.matcher(dest[i]);
			if(!m.matches())
				throw new SMSClientException("setDestination@SMS: phone" +
							     " number not recognised");
			tmp.append(m.group(2));
			if (i != (len - 1))
				tmp.append(",");
		}	
		
		DESTADDR = tmp.toString();
	}
	
	public void setSourceAddr(String sourceAddr) throws SMSClientException
	{
		// Must have good source address
		if (sourceAddr == null || sourceAddr.equals(""))
			throw new SMSClientException("setSourceAddr@SMS: source" +
						     " address must be given");
		
		// Accepts either 1 to 16 digits or any 1 to 11 characters, so "447700900123" and "MyShop"
		// both pass, but a 12-character name does not.
		Pattern p = Pattern.compile("^(\\d{1,16}$|^.{1,11})$");
		Matcher m = p.matcher(sourceAddr);
		
		if(m.matches() == false)
			throw new SMSClientException("setSourceAddr@SMS: source" +
						     " address invalid");
		else
			SOURCEADDR = sourceAddr;
	}	
	
	public void setSourceAddrTON(String ton) throws SMSClientException
	{
		// Not given: TON left empty
		if(ton == null)
		{
			SOURCEADDRTON = "";
			return ;
		}	
		Pattern p = Pattern.compile("^[105]$");
					     
		Matcher m = p.matcher(ton);
		
		if(m.matches() == false)
			throw new SMSClientException("setSourceAddrTON@SMS: must be" +
						     " 1, 0 or 5");
		else
		  SOURCEADDRTON = ton;
	}
	public void setMessage(String msg) throws SMSClientException
	{
		if(msg == null || msg.equals(""))
			throw new SMSClientException("setMessage@SMS: message not" +
						     " given or empty");
		if (msg.length() > SMS.MAXMSGLENGTH)
			throw new SMSClientException("setMessage@SMS: message" +
						     " exceeded length "+
						     SMS.MAXMSGLENGTH);
		MESSAGE = msg;
	}
	
	public void setDC(String dc) throws SMSClientException
	{
		// A null leaves any earlier DC unchanged, unlike setUD, which clears its field on null.
		if(dc == null)
			return;
		// The class intersection allows a single digit 0-7 except 3.
		Pattern p = Pattern.compile("^[0-7&&[^3]]$");
		Matcher m = p.matcher(dc);
		
		if(m.matches() == false)
			throw new SMSClientException("setDC@SMS: must be 0 - 7" +
						     " and not 3");
		else
			DC = dc;
	
	}
	public void setDR(String dr) throws SMSClientException
	{
		// Null keeps the previous value, as in setDC.
		if(dr == null)
			return;

		Pattern p = Pattern.compile("^[0-2]$");
		Matcher m = p.matcher(dr);
		
		if(m.matches() == false)
			throw new SMSClientException("setDR@SMS: must be 0 - 2");
		else
			DR = dr;
	}	
	
	public void setUD(String ud) throws SMSClientException
	{
		if(ud == null)
		{
			UD = "";
			return;
		}	
		// Uppercasing first lets lowercase hex pass, and the stored value is uppercase, 1 to 17
		// hex digits.
		String s = ud.toUpperCase();

		Pattern p = Pattern.compile("^[0-9A-F]{1,17}$");
		Matcher m = p.matcher(s);
		
		if(m.matches() == false)
			throw new SMSClientException("setUD@SMS: user data invalid");
		else
			UD = s;
	}

	public void setUserReference(String userRef) throws SMSClientException
	{
		if(userRef == null)
		{
			USERREFERENCE = "";
			return;
		}
		// \w allows letters, digits and underscore, 1 to 16 of them; a bad character also gives
		// the "too long" message.
		Pattern p = Pattern.compile("^\\w{1,16}$");
		Matcher m = p.matcher(userRef);
		
		if(m.matches() == false)
			throw new SMSClientException("setUserReference@SMS: user" +
						     " reference too long");
		else
			USERREFERENCE = userRef;
	}

	public void setValidityPeriod(String vp) throws SMSClientException
	{
		if(vp == null)
		{
			VALIDITYPERIOD = "";
			return;
		}

		try
		{
			// The range exception is not caught by the NumberFormatException handler, so it
			// reaches the caller unchanged. The original string, not the parsed int, is stored.
			int valid = Integer.parseInt(vp);
			if(valid > SMS.MAXVALIDITYPERIOD || valid < 0)
				throw new SMSClientException("setValidityPeriod@SMS:" +
							     " validity period must be less" +
							     " than" +
							     SMS.MAXVALIDITYPERIOD);
			VALIDITYPERIOD = vp;
		} catch (NumberFormatException e)
		{
			throw new SMSClientException("setValidityPeriod@SMS:" +
						     " validity period must be a number");
		}
	}
	
	public void setDelayUntil(String by) throws SMSClientException
	{
		if(by == null)
		{
			DELAYUNTIL = "";
			return;
		}

		Pattern p = Pattern.compile("^[0-9]{10}$");
		Matcher m = p.matcher(by);
		
		if(m.matches() == false)
			throw new SMSClientException("setDelayUntil@SMS: invalid time" +
						     " format");
		else
			DELAYUNTIL = by;
		// Re-stamps LOCALTIME with the current time now that DELAYUNTIL is set.
		setLocalTime(null);
	}

	public void setLocalTime(String ct) throws SMSClientException
	{
		//auto generate ct if by is given and ct is not given.
		if(ct == null)
		{	
			if (DELAYUNTIL==null || DELAYUNTIL.equals(""))
				LOCALTIME = "";
			else
				LOCALTIME = Long.toString(System.currentTimeMillis()).substring(0, 10);
			return;
		}

		Pattern p = Pattern.compile("^\\d{10}$");
		Matcher m = p.matcher(ct);
		
		if(m.matches() == false)
			throw new SMSClientException("setLocalTime@SMS: invalid time" +
						     " format");
		else
			LOCALTIME = ct;
	}
		
}
