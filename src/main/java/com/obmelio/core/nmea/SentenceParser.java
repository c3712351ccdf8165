package com.obmelio.core.nmea;

import com.obmelio.core.DateTime;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class SentenceParser implements IPoolParser {
	private Circular m_cirbuf;
	private boolean m_bPrefixFound;

	private byte[][] m_arrEndPattern;
	// Saves the value regarding the last found EndPattern
	private int m_iUsedEndPatternIndex;
	private boolean m_bCustomEndPattern;

	private byte[][] m_arrStartPrefix;
	private boolean m_bCheckMandatory;
	private boolean m_bUseUtf8Escape;

	public static Date checkMidnightError(DateTime dtDate) {
		// TODO - check midnight error
		return new Date();
	}

	public static double parseNmeaCoordinate(String strVal, String strHemisphere) throws NmeaFormatException {
		double val = 0;
		int iVal;
		int iDigits;
		int iMin;
		double result;

		// value must contain a dot
		if (!strVal.equals("") && !strVal.equals("0") && strVal.indexOf('.') == -1) {
			throw new NmeaFormatException("Value must contain \".\" '" + strVal + "'");
		}

		try {
			val = parseNmeaDouble(strVal);
			iVal = (int) val;
			// the two last characters are minutes, calculate the remaining diggits in front as the degrees.
			iMin = iVal % 100;
			iDigits = (iVal - iMin) / 100;
		} catch (Exception ex) {
			throw new NmeaFormatException(ex.getMessage() + " '" + strVal + "'");
		}

		// add the values to one value as degrees.minutes
		result = (iDigits + (iMin + (val - iVal)) / 60);

		if (result > 360)
			throw new NmeaFormatException("Value to big, cannot be NMEA coordinate. " + result);

		// An empty hemisphere is treated as positive, like N and E.
		if (strHemisphere.equals("") || strHemisphere.equals("E")) {
			// everything ok
		} else if (strHemisphere.equals("W")) {
			result = -result;
		} else if (strHemisphere.equals("N")) {
			// everything ok
		} else if (strHemisphere.equals("S")) {
			result = -result;
		} else {
			// invalid
			throw new NmeaFormatException("Unknown hemisphere. Must be N, S, E or W.");
		}

		return result;
	}

	public static DateTime parseNmeaDateTime(String strDate, String strTime) {
		DateTime dtResult = new DateTime();

		// strDate = ddmmyy, strTime = hhmmss
		try {

			// Validate that both fields are nonempty
			if (strTime.equals("000000") || strTime.equals("") || strDate.isEmpty() || strTime.isEmpty() || strDate.length() > 6) {
				return dtResult;
			}

			// If the date string is shorter than 6, try and pad with leading zeroes
			if (strDate.length() < 6) {
				// For example "51205" becomes "051205". A non-numeric value throws, and the catch
				// returns the empty default.
				strDate = String.format("%06d", Integer.parseInt(strDate));
			}

			// If the time string is shorter than 6, try and pad with leading zeroes
			if (strTime.length() < 6) {
				strTime = String.format("%06d", Integer.parseInt(strTime));
			}

			Integer iYear = tryParseInt(strDate.substring(4, 6));
			Integer iMonth = null;
			if (iYear != null)
				iMonth = tryParseInt(strDate.substring(2, 4));
			Integer iDay = null;
			if (iMonth != null)
				iDay = tryParseInt(strDate.substring(0, 2));
			Integer iHour = null;
			if (iDay != null)
				iHour = tryParseInt(strTime.substring(0, 2));
			Integer iMinute = null;
			if (iHour != null)
				iMinute = tryParseInt(strTime.substring(2, 4));
			Integer iSeconds = null;
			if (iMinute != null)
				iSeconds = tryParseInt(strTime.substring(4, 6));
			Double fMilliseconds = null;
			// A fraction is only read past the seventh character. For "123519.50", ".50" gives 500
			// ms. An unparseable fraction ends in the catch and leaves the default result.
			if (strTime.length() > 7)
				fMilliseconds = tryParseDouble(strTime.substring(6)) * 1000;

			if (iYear != null && iMonth != null && iDay != null && iHour != null && iMinute != null && iSeconds != null) {
				// java.util.Date counts years from 1900
				if (iYear <= 80) {
					iYear += 100;
				}

				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(iYear, iMonth - 1, iDay, iHour, iMinute, iSeconds));

				if (fMilliseconds != null)
					cal.setTimeInMillis(cal.getTime().getTime() + fMilliseconds.intValue());

				dtResult = new DateTime(cal.getTime());
			}
		} catch (Exception nx) {
			// invalid values leave the default result
		}

		return dtResult;
	}

	public static double parseNmeaDouble(String strVal) throws NmeaFormatException {
		double result = 0;

		if (strVal != null && !strVal.equals("")) {
			try {
				result = Double.parseDouble(strVal);
			} catch (Exception ex) {
				throw new NmeaFormatException(ex.getMessage() + " '" + strVal + "'");
			}
		}

		return result;
	}

	public static int parseNmeaInt(String strVal) throws NmeaFormatException {
		int result = 0;

		if (strVal != null && !strVal.equals("")) {
			try {
				result = Integer.parseInt(strVal);
			} catch (Exception ex) {
				throw new NmeaFormatException(ex.getMessage() + " '" + strVal + "'");
			}
		}

		return result;
	}

	/**
	 * Null or empty input yields 0.
	 */
	public static int parseNmeaHex(String strVal) throws NmeaFormatException {
		int result = 0;

		if (strVal != null && !strVal.equals("")) {
			try {
				result = Integer.parseInt(strVal, 16);
			} catch (Exception ex) {
				throw new NmeaFormatException(ex.getMessage() + " '" + strVal + "'");
			}
		}

		return result;
	}

	/**
	 * Only the value 1 is true; an empty string yields false.
	 */
	public static boolean parseNmeaBool(String strVal) throws NmeaFormatException {
		return parseNmeaInt(strVal) == 1;
	}

	/**
	 * No copy is made when one side is null or empty; the other array itself is returned. Both
	 * null gives null.
	 */
	public static byte[] merge(byte[] src1, byte[] src2) {
		byte[] dest;
		if (src2 != null && src2.length != 0) {
			if (src1 != null && src1.length != 0) {
				dest = new byte[src1.length + src2.length];
				System.arraycopy(src1, 0, dest, 0, src1.length);
				System.arraycopy(src2, 0, dest, src1.length, src2.length);
			} else
				dest = src2;
		} else
			dest = src1;

		return dest;
	}

	/**
	 * Default NMEA setup: CRLF end, '!' or '$' start, UTF-8 escapes on. The other constructors
	 * leave escapes off.
	 */
	public SentenceParser() {
		m_cirbuf = new Circular(8 * 1024);
		m_bPrefixFound = false;

		m_arrEndPattern = new byte[][] { { '\r', '\n' } };

		m_iUsedEndPatternIndex = 0;
		m_bCustomEndPattern = false;

		m_arrStartPrefix = new byte[][] { { '!' }, { '$' } };

		m_bCheckMandatory = true;
		m_bUseUtf8Escape = true;
	}

	protected SentenceParser(String strEndPattern) {
		m_cirbuf = new Circular(8 * 1024);
		m_bPrefixFound = false;

		m_iUsedEndPatternIndex = 0;
		m_bCustomEndPattern = false;

		m_arrStartPrefix = new byte[][] { { '!' }, { '$' } };

		m_bCheckMandatory = true;
		m_bUseUtf8Escape = false;

		m_arrEndPattern = new byte[1][];
		m_arrEndPattern[0] = Circular.StringToByteArray(strEndPattern);
		// A custom end pattern disables both fallbacks in nextSentence: next-prefix-as-end and the
		// trailing *XY search.
		m_bCustomEndPattern = true;

		m_bUseUtf8Escape = false;
	}

	protected SentenceParser(String[] params, String strEndPattern) {
		m_cirbuf = new Circular(8 * 1024);
		m_bPrefixFound = false;
		m_arrEndPattern = new byte[][] { { 13, 10 } };
		m_iUsedEndPatternIndex = 0;
		m_bCustomEndPattern = false;
		m_arrStartPrefix = new byte[][] { { '!' }, { '$' } };
		m_bCheckMandatory = true;
		m_bUseUtf8Escape = false;

		if (params != null) {
			m_arrStartPrefix = new byte[params.length][];
			for (int i = 0; i < params.length; i++)
				m_arrStartPrefix[i] = Circular.StringToByteArray(params[i]);
		}

		if (strEndPattern != null) {
			m_arrEndPattern = new byte[1][];
			m_arrEndPattern[0] = Circular.StringToByteArray(strEndPattern);

			m_bCustomEndPattern = true;
		}

		m_bUseUtf8Escape = false;
	}

	protected SentenceParser(String[] params, String[] arrEndPatterns) {
		m_cirbuf = new Circular(8 * 1024);
		m_bPrefixFound = false;

		m_arrEndPattern = new byte[][] { { 13, 10 } };

		m_iUsedEndPatternIndex = 0;
		m_bCustomEndPattern = false;

		m_arrStartPrefix = new byte[][] { { '!' }, { '$' } };

		m_bCheckMandatory = true;
		m_bUseUtf8Escape = false;

		if (params != null) {
			m_arrStartPrefix = new byte[params.length][];
			for (int i = 0; i < params.length; i++)
				m_arrStartPrefix[i] = Circular.StringToByteArray(params[i]);
		}

		if (arrEndPatterns != null) {
			m_arrEndPattern = new byte[arrEndPatterns.length][];

			for (int i = 0; i < arrEndPatterns.length; i++)
				m_arrEndPattern[i] = Circular.StringToByteArray(arrEndPatterns[i]);

			m_bCustomEndPattern = true;
		}

		m_bUseUtf8Escape = false;
	}

	public int write(byte[] buffer, int offset, int length) {

		// When the new data does not fit, everything buffered is discarded first, including any
		// partial sentence.
		if (m_cirbuf.getUsedLength() + length > m_cirbuf.getLength())
			m_cirbuf.reset();

		return m_cirbuf.write(buffer, offset, length);
	}

	@Override
	public int write(byte[] buffer) {
		int nRet = 0;

		if (buffer != null)
			nRet = write(buffer, 0, buffer.length);

		return nRet;
	}

	/**
	 * Only UTF-8 escape mode encodes as UTF-8. Otherwise US-ASCII is used, and unmappable
	 * characters are replaced.
	 */
	public int write(String buffer) throws UnsupportedEncodingException {
		int nRet = 0;

		if (m_bUseUtf8Escape)
			nRet = write(buffer.getBytes("UTF-8"));
		else
			nRet = write(buffer.getBytes("US-ASCII"));

		return nRet;
	}

	public int getEmptyLength() {
		return m_cirbuf.getEmptyLength();
	}

	public boolean getChecksumMandatory() {
		return m_bCheckMandatory;
	}

	public void setChecksumMandatory(boolean bCheckMandatory) {
		m_bCheckMandatory = bCheckMandatory;
	}

	public Sentence nextSentence() throws UnsupportedEncodingException {
		int nPos;
		int nLength;
		byte[] buf1;
		Sentence result = null;
		boolean bContinue;

		do {
			// Is there no start prefix for the certain parser?
			if (getNoStartPrefix())
				m_bPrefixFound = true;

			if (!m_bPrefixFound) {
				nPos = 0;
				if (m_arrStartPrefix != null && m_arrStartPrefix.length > 0)
					nPos = m_cirbuf.findData(m_arrStartPrefix);

				// Without any prefix in the buffer, all buffered bytes are dropped.
				if (nPos == -1) {
					// worst case: no start prefix found but data available
					// eg. if no data because incomplete
					m_cirbuf.reset();
				} else {
					m_cirbuf.seek(nPos);
					m_bPrefixFound = true;
				}
			}

			bContinue = false;

			if (m_bPrefixFound) {
				m_iUsedEndPatternIndex = 0;

				// Search for the end pattern but skip end patterns inside an escape sequence
				int nEndPos = 0;
				int nEndOffset = 0;
				while (true) {
					nEndPos = -1;
					int nPatternIndex = 0;
					// Patterns are tried in array order, and the first one found anywhere wins,
					// even if a later pattern occurs earlier in the buffer. The order of the end
					// patterns therefore matters.
					for (int i = 0; i < m_arrEndPattern.length; i++) {
						int nPosCurrentEndPattern = m_cirbuf.findData(m_arrEndPattern[i], nEndOffset);
						if(nPosCurrentEndPattern != -1)
						{
							nEndPos = nPosCurrentEndPattern;
							nPatternIndex = i;
							break;
						}
					}

					if(nEndPos == -1)
						break;

					boolean bIsEscaped = m_IsEscaped(nEndPos);
					if(bIsEscaped == false) {
						m_iUsedEndPatternIndex = nPatternIndex;
						break;
					}

					// An escaped match is skipped by searching again one byte past it.
					nEndOffset = nEndPos + 1;
				}

				// use prefix only if there is no end pattern in between
				// otherwise start over as soon as possible
				if (!getIgnoreRepeatedStartPrefix() && !getNoStartPrefix()) {
					// Searching from 1 skips the prefix already at position 0. An unescaped prefix
					// before the end means the current start is dropped (seek 1) and the loop
					// retries from the newer one. When no end was found, nEndPos is -1, so this
					// never fires.
					int index = 1;
					while (true) {
						index = m_cirbuf.findData(m_arrStartPrefix, index);
						if (index <= 0)
							break;
						if (index < nEndPos) {
							if(m_IsEscaped(index) == true) {
								index++;
								continue;
							}

							// next start found
							bContinue = true;
							m_bPrefixFound = false;
							m_cirbuf.seek(1);
							nEndPos = -1;
						}
						break;
					}
				}

				// adjust length
				if (nEndPos != -1)
					nLength = m_arrEndPattern[m_iUsedEndPatternIndex].length;
				else {
					nLength = 0;

					// use the next start prefix as the end
					if (!m_bCustomEndPattern) {
						// Only with the default end pattern: the next prefix acts as the end, and
						// the first end pattern is appended so the sentence ends the same way as a
						// terminated one.
						nEndPos = m_cirbuf.findData(m_arrStartPrefix, 1);
						if (nEndPos != -1) {
							if (m_IsEscaped(nEndPos)) {
								nEndPos = -1;
								nLength = 0;
							}
						}
					}
				}

				// sentence found?
				if (nEndPos != -1) {

					// read buffer?
					if (nLength != 0)
						buf1 = m_cirbuf.read(nEndPos + nLength);
					else
						buf1 = m_cirbuf.readAndAppend(nEndPos + nLength, m_arrEndPattern[0]);

					if (getChecksumMandatory() && !validateSentence(buf1)) {
						// checksum is getChecksumMandatory() but invalid
						// a new start has to be found
						bContinue = true;
					} else {
						result = createSentence(buf1);
					}
					m_bPrefixFound = false;

				} else { // search for a trailing *XY sequence
					if (!m_bCustomEndPattern) {
						nEndPos = 0;

						while (true) {
							nEndPos = m_cirbuf.findData((byte) '*', nEndPos + 1);
							if (nEndPos == -1) {
								break;
							}

							// does the sentence end if a *XY sequence?

							// 1. is there enough data
							if ((m_cirbuf.getUsedLength() >= nEndPos + 3)) {

								// the end pattern can not start with a escape character
								// of course *XY can be escaped, but than we found the
								// end in vain
								if(m_IsEscaped(nEndPos + 1)) 
									continue;

								// include CRLF (if existing) in sentence
								buf1 = m_cirbuf.readAndAppend(nEndPos + 3, m_arrEndPattern[0], true);

								// checksum okay?
								if (getChecksumMandatory() && !validateSentence(buf1)) {
									if (m_cirbuf.getUsedLength() >= nEndPos + 3) {
										// find new start
										m_cirbuf.seek(nEndPos + 3);
										m_bPrefixFound = false;
										bContinue = true;
									}
								} else {
									// checksum okay
									result = createSentence(buf1);

									// remove   
									m_bPrefixFound = false;
									m_cirbuf.seek(nEndPos + 3);
								}
								// The buffer has moved on, so the positions found so far are gone.
								break;
							}
						}
					}
				}
			}

		} while (result == null && bContinue);

		return result;
	}

	/**
	 * A byte counts as escaped when it lies in the payload of a "{N}" sequence, where N (up to
	 * four decimal digits) is the number of raw bytes after the '}'. For "{3}abc" with '{' at 0,
	 * the '}' is at 2, so positions 3 to 5 are escaped. This is only active when UTF-8 escaping is
	 * on.
	 */
	private boolean m_IsEscaped(int nEndPos)
	{
		boolean bIsEscaped = false;

		// does the sentence contain a unicode escape sequence {XX} => For example {35} for '$'
		if(m_bUseUtf8Escape)
		{
			boolean bFoundBeginPattern;
			int nIdx = 0;

			bFoundBeginPattern = true;
			while(bIsEscaped == false && bFoundBeginPattern)
			{
				// Find begin of escape sequence '{'
				int posBeginPattern = m_cirbuf.findData((byte)'{', nIdx);

				if(posBeginPattern == -1)
				{
					bFoundBeginPattern = false;
					break;
				}

				// Find the matching end of escape sequence '}'
				int endPattern = m_cirbuf.findData((byte)'}', posBeginPattern);
				if(endPattern == -1)
				{
					bFoundBeginPattern = false;
					break;
				}

				byte nRawValue[] = m_cirbuf.peek(posBeginPattern + 1, endPattern -1 - posBeginPattern);

				// Peeking the value should be valid. Fallback to the bIsEscaped = false otherwise.
				if(nRawValue == null)
				{
					bFoundBeginPattern = false;
					break;
				}

				// Only 0000 to 9999 are allowed. 4 digits at max. -> More is like invalid anyway.
				if(nRawValue.length > 4)
				{
					bFoundBeginPattern = false;
					break;
				}

				int nValue = 0;
				for(byte chVal : nRawValue)
				{
					int nDigit = chVal - '0';
					if(nDigit < 0 || nDigit > 9)
					{
						bFoundBeginPattern = false;
						break;
					}
					nValue = (nValue * 10) + nDigit;
				}

				if(!bFoundBeginPattern)
					break;

				// The index lies inside an escape sequence?
				if(nEndPos > endPattern && nEndPos < (endPattern+1+nValue))
				{
					bIsEscaped = true;
					break;
				}

				// Resume after the payload so that braces inside it are not read as a new
				// sequence.
				nIdx = endPattern + 1 + nValue;
			}
		}

		return bIsEscaped;
	}

	@Override
	public void reset() {
		m_cirbuf.reset();
		m_bPrefixFound = false;
	}

	@Override
	public byte[] readBuffer() {
		byte[] result = null;
		if (m_cirbuf.getUsedLength() > 0)
			result = m_cirbuf.read(m_cirbuf.getUsedLength());
		return result;
	}

	/**
	 * A single empty prefix means any position starts a sentence.
	 */
	protected boolean getNoStartPrefix() {
		return ((m_arrStartPrefix.length == 1) && (m_arrStartPrefix[0].length == 0));
	}

	protected boolean getIgnoreRepeatedStartPrefix() {
		return false;
	}

	/**
	 * XOR runs over every byte after the first one (the prefix) up to a '*' that is either the
	 * third-last byte or sits three bytes before the end pattern last used. For "$A*41" the sum is
	 * 0x41, which matches. A sentence with no such '*' always fails.
	 */
	protected boolean validateSentence(byte[] sentence) {
		// calculate checksum
		byte nCheckSum = 0;
		byte nExpectedChecksum = 0;
		boolean checksumFound = false;
		if (sentence != null) {
			int l = sentence.length;
			// Bytewise XOR
			for (int i = 1; i < l; i++) {
				byte b = sentence[i];
				if (b == '*' && (i + 3 == l || i + 3 + m_arrEndPattern[m_iUsedEndPatternIndex].length == l)) {
					// asterisk found
					// next two bytes should NOT be xor'ed
					nExpectedChecksum = asciiHexToByte(sentence[i + 1], sentence[i + 2]);
					checksumFound = true;
					break;
				} else
					nCheckSum = (byte) (nCheckSum ^ b);
			}
		}

		return checksumFound && nCheckSum == nExpectedChecksum;
	}

	protected Sentence createSentence(byte[] sentence) throws UnsupportedEncodingException {
		return new Sentence(sentence);
	}

	private static Integer tryParseInt(String strVal) {
		try {
			return Integer.valueOf(strVal);
		} catch (NumberFormatException nx) {
			return null;
		}
	}

	private static Double tryParseDouble(String strVal) {
		try {
			return Double.valueOf(strVal);
		} catch (NumberFormatException nx) {
			return null;
		}
	}

	/**
	 * The input is not validated. Only 0-9, A-F and a-f give meaningful results; for example
	 * '4','1' gives 0x41.
	 */
	public static byte asciiHexToByte(byte highCharacter, byte lowCharacter) {
		// convert lower case into upper case
		if (highCharacter >= 'a' && highCharacter <= 'f')
			highCharacter -= 'a' - 'A';

		if (lowCharacter >= 'a' && lowCharacter <= 'f')
			lowCharacter -= 'a' - 'A';

		// convert character into a number
		if (highCharacter >= '0' && highCharacter <= '9')
			highCharacter -= '0';
		else
			highCharacter -= 'A' - 10;

		if (lowCharacter >= '0' && lowCharacter <= '9')
			lowCharacter -= '0';
		else
			lowCharacter -= 'A' - 10;

		return (byte) (16 * highCharacter + lowCharacter);
	}
}
