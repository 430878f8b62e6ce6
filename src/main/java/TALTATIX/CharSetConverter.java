package TALTATIX;

/** This class will be used to convert from GSM character set to ASCII and back again.
*/
public class CharSetConverter 
{
	static int [] gsmConChar = {0x24,0x02,0x40,0x00,0x5F,0x11,0xA1,0x40,
					    0xA3,0x01,0xA5,0x03,0xA7,0x5F,0xBF,0x60,
					    0xC0,0x41,0xC1,0x41,0xC2,0x41,0xCD,0x49,
					    0xCE,0x49,0xCF,0x49,0xD0,0x44,0xD1,0x5D,
					    0xD2,0x4F,0xD3,0x4F,0xD4,0x4F,0xD5,0x4F,
					    0xD6,0x5C,0xD8,0x0B,0xD9,0x55,0xDA,0x55,
					    0xDB,0x55,0xDC,0x5E,0xDD,0x59,0xDF,0x1E,	
					    0xE0,0x7F,0xE1,0x61,0xE2,0x61,0xE3,0x61,
					    0xE4,0x7B,0xE5,0x0F,0xE6,0x1D,0xE7,0x63,
					    0xE8,0x04,0xE9,0x05,0xEA,0x65,0xEB,0x65,
					    0xEC,0x07,0xED,0x69,0xEE,0x69,0xEF,0x69,
					    0xF0,0x64,0xF1,0x7D,0xF2,0x08,0xF3,0x6F,
					    0xF4,0x6F,0xF5,0x6F,0xF6,0x7C,0xF8,0x0C,
					    0xF9,0x06,0xFA,0x75,0xFB,0x75,0xFC,0x7E,
					    0xFD,0x79,0x13,0x13,0x10,0x10,0x19,0x19,
					    0x14,0x14,0x1A,0x1A,0x16,0x16,0x18,0x18,
					    0x12,0x12,0x17,0x17,0x15,0x15,0xC4,0x5B,
					    0xC5,0x0E,0xC9,0x1F,0xC7,0x09,0xCA,0x45,
					    0xCB,0x45,0xCC,0x49,0xC6,0x1C,0xC3,0x41,
					    0xC3,0x41,0xC8,0x45};
	static int [] uniCodeChar = {0x5B,0x3C,0x5C,0x2F,0x5D,0x3E,0x5E,0x14,
					     0x7B,0x28,0x7C,0x40,0x7D,0x29,0x7E,0x3D,
					     0x80,0x65,0xA4,0x65};
	
	/*****************************************************************************
	Method: convertToASCII
	Parameters: gsmMsg - The bytes to be converted
	Description: Takes english based multi-byte character strings and converts
		     to ASCII, replacing the unknown characters with a space.
	Return: message: Returns the converted ASCII message
	Package Exceptions:None
	Throws Exceptions: None
	*****************************************************************************/
	public static  String convertToASCII(byte [] gsmMsg)
	{
		String message = "";
			
		for(int i=0; i<gsmMsg.length; i++)
		{
			//First check if the character is in the safe range
			if(isCharInSafeRange(gsmMsg[i]) == true)			{
			message = message + (char)gsmMsg[i];	
			}
			//Check if std character can be replaced
			else if(getASCIIReplacementCharacter((char)gsmMsg[i]) != null)
			{
				message = message + getASCIIReplacementCharacter((char)
											gsmMsg[i])[0];
			}
			//Escaped character: needs a following byte
			else if(i + 1 < gsmMsg.length &&
				  getUnicodeASCIIReplacementCharacter((char)gsmMsg[i],(char)
				  gsmMsg[i+1]) != null)
			{
				message = message + getUnicodeASCIIReplacementCharacter
					(((char)gsmMsg[i]),((char)gsmMsg[i+1]))[0];
				
				i++;
			}	
			else 
			{
				message = message + ' '; 
			}

		}
		return message;
	}
	
	/*****************************************************************************
	Method: isCharInSafeRange
	Parameters: x - The character to be checked if it is within range
	Description: Compares given character with character set
	Return: boolean - decision whether character is within range
	Throws Exceptions: None
	*****************************************************************************/
	public static  boolean isCharInSafeRange(int x)
	{
		
		if(x == 10 || x == 13 || x == 18 || (x >= 33 && x <= 35) || (x >= 37 && x <= 63)
			|| (x >= 65 && x<= 90) || (x >= 97 && x <= 122))
			return true;
		else 
			return false;
	}
	
	/*****************************************************************************
	Method: getASCIIReplacementCharacter
	Description: Looks up the ASCII replacement for a GSM character
	Return: The replacement character, or null if there is none
	Package Exceptions: None
	Throws Exceptions: None
	*****************************************************************************/
	public static char[] getASCIIReplacementCharacter(char c)
	{
		char[] retVal = new char [1];

		for(int i=1; i<gsmConChar.length; i+=2)
		{
			if(((char)gsmConChar[i]) == c)
			{
				retVal[0] = (char)gsmConChar[i-1];
				return retVal;
			}
		}	
		
		return null;
	}
	
	public static char[] getUnicodeASCIIReplacementCharacter(char c, char d)
	{
		if(c != '\u001B')
			return null;
		
		char[] retVal = new char [1];

		for(int i=1; i<uniCodeChar.length; i+=2)
		{
			if(((char)uniCodeChar[i]) == d)
			{
				retVal[0] = (char)uniCodeChar[i-1];
				return retVal;
			}
		}	
		
		return null;
	}	
		
			
	/*****************************************************************************
	Method: convertToGSM
	Parameters: msg - The string to be converted
	Description: Takes ASCII and converts to english based multi-byte character 
		string
	Return: Returns the converted message
	Package Exceptions: None
	Throws Exceptions: None
	*****************************************************************************/
	public static String convertToGSM(String msg)
	{
		String message = "";
		char [] msgAsChar = null;
		
		msgAsChar = msg.toCharArray();
		
		for(int i=0; i<msgAsChar.length; i++)
		{	
			// First Check if character is within the standard range 
			if(isCharInSafeRange(msgAsChar[i]) == true)
			{
				message += msgAsChar[i];
			}
			else if(getGSMReplacementCharacter(msgAsChar[i]) != null)
			{
				message += getGSMReplacementCharacter(
							msgAsChar[i])[0];
			}	
			else if(getUnicodeReplacementCharacter(msgAsChar[i]) != null)
			{
				//Add the special escape character as described in GSM spec:
				message += '\u001B';
				//Add the character
				message += getUnicodeReplacementCharacter(msgAsChar[i])[0];
			}
			//If any character goes undetected, set replace with ' '
			else 
			{	
				message += ' '; 
			}

		}
		return message;
	}
	

	
	public static char[] getGSMReplacementCharacter(char c)
	{
		char[] retVal = new char [1];

		for(int i=0; i<gsmConChar.length; i+=2)
		{
			if(((char)gsmConChar[i]) == c)
			{
				retVal[0] = (char)gsmConChar[i+1];
				return retVal;
			}
		}	
		
		return null;
	}
	
	public static char[] getUnicodeReplacementCharacter(char c)
	{
		char[] retVal = new char [1];

		for(int i=0; i<uniCodeChar.length; i+=2)
		{
			if(((char)uniCodeChar[i]) == c)
			{
				retVal[0] = (char)uniCodeChar[i+1];
				return retVal;
			}
		}	
		
		return null;
	}
}
