/*
 * Collects fields set by index, then serialises them on demand into bytes wrapped in a Sentence.
 * Setters store each field already encoded as bytes in m_arrFields and mark the builder dirty;
 * m_BuildSentence writes prefix, the fields joined by delimiters, an optional '*' with two hex
 * checksum digits, and postfix, and caches the result until the next setter or reset. Values
 * needing escaping are stored with a "{size}" byte-count prefix that the Sentence byte scanner
 * reads back. Protected hooks let subclasses change framing, checksum, trimming, escaping and the
 * Sentence created, and static helpers format coordinates, dates, times and numbers as field text.
 */
package com.obmelio.core.nmea;

import com.obmelio.core.utility.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SentenceBuilder {
	
	/**
	 * Static, so every instance hands out this same array from getDelimiter.
	 */
	private static byte[]		m_arrDelimiter	= new byte[] { ',' };
	    
    private boolean				m_bDirty		= true;
    private final int			m_iDefaultBufferLength = 16;
    /**
     * One past the highest index set so far; slots below it that were never set build as empty
     * fields.
     */
    private int					m_iUsedFieldsLength = 0;
    private byte[][]     		m_arrFields		= new byte[m_iDefaultBufferLength][];  
    Sentence					m_sentence		= null;

    /**
     * Any of these characters in a value forces a "{size}" prefix on it.
     */
    private char[] m_arrEscape = new char[]{ '$', '!', ',', '*', '\r', '\n' };

	protected byte[] getPostfix() {
		return new byte[]{ '\r', '\n' };
	}

	/**
	 * No delimiter follows the last used field, so the checksum '*' comes right after it.
	 */
	protected byte[] getDelimiter(int index) {
		if (index == m_iUsedFieldsLength - 1) {
			return null;
		}
		else {
			return m_arrDelimiter;
		}
	}

	/**
	 * Walks backward from the end and XORs every byte from the one just before the last '*' down
	 * to index 1. During a build the still-zero checksum and postfix bytes lie after that '*' and
	 * are not counted.
	 */
	protected byte calcChecksum(byte[] arrNmea) {
		byte bChecksum = 0x00;
		boolean bChecksumValue = false;
		for (int i = arrNmea.length - 1; i > 0; i--) {
			if (bChecksumValue) {
				// XOR till checksum value found:
				bChecksum ^= arrNmea[i];
			}
			if (arrNmea[i] == (byte)'*') {
				// Checksum value found:
				bChecksumValue = true;
			}
		}
		return bChecksum;
	}

	protected byte[] getPrefix() {
		return null;
	}

	public static String buildNmeaCoordinate(double dValue) {
		return buildNmeaCoordinate(dValue, 4, 5);
	}

	/**
	 * Drops the sign and writes whole degrees times 100 plus minutes. Example: 48.5 gives 48
	 * degrees and 30 minutes, 4830.0, formatted as "4830.00000" with the defaults.
	 */
	public static String buildNmeaCoordinate(double dValue, int iIntegerPlaces, int iDecimalPlaces) {
		double dDecValue = Math.abs(dValue);
		int iIntValue = (int)dDecValue;
		dDecValue -= iIntValue;
		dDecValue *= 60;
		int iMinValue = (int)dDecValue;
		dDecValue -= iMinValue;
		if (iMinValue >= 60) {
			iIntValue += 1;
			iMinValue = 59;
		}
		if (iMinValue < 0) {
			iIntValue -= 1;
			iMinValue = 0;
		}
		dDecValue = iIntValue * 100.0 + iMinValue + dDecValue;
		return buildNmeaDouble(dDecValue, iIntegerPlaces, iDecimalPlaces);
	}
	
	public static String buildNmeaDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String buildNmeaTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Pads the integer part with zeros and forces '.' and '-' whatever the locale; e.g. 5.25 with
	 * 3 and 2 gives "005.25". A width of 0 becomes 1, and the pad string allows widths up to 16.
	 */
	public static String buildNmeaDouble(double dValue, int iIntegerPlaces, int iDecimalPlaces) {
		if (iIntegerPlaces == 0) {
			iIntegerPlaces = 1;
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setMinusSign('-');
		String strformat = "0000000000000000".substring(0, iIntegerPlaces);
		if (iDecimalPlaces > 0) {
			strformat += ".";
			strformat += "0000000000000000".substring(0, iDecimalPlaces);
		}
		DecimalFormat df = new DecimalFormat(strformat, dfs);
		return df.format(dValue);
	}
	
	/**
	 * Zero-padded to the given width, e.g. 7 with 3 gives "007".
	 */
	public static String buildNmeaInt(int iNumberToParse, int iLeadingZeroCount) {
		return String.format("%0" + iLeadingZeroCount + "d", iNumberToParse);
	}

	public static String buildNmeaHex(int iValue, int iLeadingZeroCount) {
		return String.format("%0" + iLeadingZeroCount + "X", iValue);
	}
	
	public static String buildNmeaBool(boolean value) {
		return value ? "1" : "0";
	}
	
	public SentenceBuilder() {
		m_arrEscape = new char[]{ '$', '!', ',', '*', '\r', '\n' };
	}

	/**
	 * Throws NmeaBuildException when field 0 was never set.
	 */
	public Sentence toSentence() throws NmeaBuildException, UnsupportedEncodingException {
		m_BuildSentence();
		return m_sentence;
	}

	public byte[] toByteArray() throws Exception {
		return toSentence().toByteArray();
	}

	/**
	 * Prints the stack trace and returns null if the build fails.
	 */
	@Override
	public String toString(){
		try {
			return this.toSentence().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setCommand(String strCommand) throws UnsupportedEncodingException {
		m_SetField(0, strCommand);
	}

	public void setField(int index, String strValue) throws UnsupportedEncodingException {
		m_SetField(index, strValue);
	}

	/**
	 * Always stores "{n}" followed by the raw bytes, e.g. three bytes become "{3}" plus those
	 * bytes, so Sentence reads them back as one field even if they contain delimiters.
	 */
	public void setBinaryField(int index, byte[] data) throws UnsupportedEncodingException {
		m_CheckLength(index);
		String strLen = "{" + data.length + "}";
		byte[] strField = new byte[strLen.length() + data.length];
		ByteBuffer bb = ByteBuffer.wrap(strField);
		bb.put(strLen.getBytes("UTF-8"));
		for (int x = 0; x < data.length; x++) {
			strField[strLen.length() + x] = data[x];
		}
		m_arrFields[index] = strField;
		m_bDirty = true;
	}

	public void setField(int index, int iValue) throws UnsupportedEncodingException {
		m_SetField(index, Integer.toString(iValue));
	}
	
	/**
	 * Raises the field count to at least length and never lowers it; length must be 1 to 1024.
	 */
	public void setLength(int length){
		this.m_CheckLength(length - 1);
		m_bDirty = true;
	}

	/**
	 * A null value keeps any bytes already in the slot but still extends the field count.
	 */
	private void m_SetField(int index, String strValue) throws UnsupportedEncodingException {
		m_bDirty = true;
		m_CheckLength(index);
		if (strValue != null) {
			if (getTrimFields()) {
				strValue = strValue.trim();
			}
			// The command at index 0 is never escaped.
			int fieldLen = m_GetFieldLength(strValue, (getEscapeUTF8() && index != 0));
			ByteBuffer bb = ByteBuffer.wrap(new byte[fieldLen]);
			// A length different from the character count means a prefix is needed: "a,b" has 3
			// characters, escaped length 3 + 2 + 1 = 6, stored as "{3}a,b".
			boolean bUseBinary = fieldLen != strValue.length();
			if (bUseBinary) {
				byte[] encoded = strValue.getBytes("UTF-8");
				String strLen = "{" + encoded.length + "}";
				bb.put(strLen.getBytes("UTF-8"));
			}
			bb.put(strValue.getBytes("UTF-8"));
			m_arrFields[index] = bb.array();
		}
	}

	public void reset() {
		m_bDirty = true;
		m_sentence = null;
		m_iUsedFieldsLength = 0;
		m_arrFields = new byte[m_iDefaultBufferLength][];
	}

	/**
	 * The first pass sizes the array exactly; the fill below must write the same parts in the same
	 * order.
	 */
	private void m_BuildSentence() throws NmeaBuildException, UnsupportedEncodingException {
		if (m_bDirty) {
			// Check Contract...
			if (m_arrFields[0] == null) {
				throw new NmeaBuildException("Cannot build a sentence without a command set.");
			}
			
			int iIndex = 0;
			boolean bHasChecksum = this.hasChecksum();
			byte[] arrOutPrefix = this.getPrefix();
			int iPrefixLength = (arrOutPrefix != null) ? arrOutPrefix.length : 0;
			byte[] arrOutPostfix = this.getPostfix();
			int iPostfixLength = (arrOutPostfix != null) ? arrOutPostfix.length : 0;
			
			// Calculate Sentence Length!
			int iSentenceLength = 0;
			iSentenceLength += iPrefixLength;
			for (int i = 0; i < m_iUsedFieldsLength; i++) {
				iSentenceLength += (m_arrFields[i] != null) ? m_arrFields[i].length : 0;
				byte[] arrFieldDelimiter = this.getDelimiter(i);
				iSentenceLength += (arrFieldDelimiter != null) ? arrFieldDelimiter.length : 0;
			}
			
			if (bHasChecksum) {
				// '*' plus two hex digits.
				iSentenceLength += 3;
			}
			iSentenceLength += iPostfixLength;
			
			// Create Array to Fill:
			byte[] arrSentence = new byte[iSentenceLength];
			
			// Prefix Data:
			for (int j = 0; j < iPrefixLength; j++) {
				arrSentence[iIndex++] = arrOutPrefix[j];
			}
			
			// Main Data:
			for (int j = 0; j < m_iUsedFieldsLength; j++) {
				if (m_arrFields[j] != null) {
					for (int x = 0; x < m_arrFields[j].length; x++) {
						arrSentence[iIndex++] = m_arrFields[j][x];
					}
				}
				byte[] arrFieldDelimiter = this.getDelimiter(j);
				int iFieldDelimiterLength = (arrFieldDelimiter != null) ? arrFieldDelimiter.length : 0;
				for (int x = 0; x < iFieldDelimiterLength; x++) {
					arrSentence[iIndex++] = arrFieldDelimiter[x];
				}
			}
			
			// Checksum Data:
			if (bHasChecksum) {
				arrSentence[iIndex++] = (byte)'*';
				// Taken once '*' is written, so the checksum digits and postfix are excluded.
				byte bChecksum = this.calcChecksum(arrSentence);
				// High nibble first, e.g. 0x4A writes "4A".
				arrSentence[iIndex++] = m_NibbleToAsciiByte(bChecksum >> 4);
				arrSentence[iIndex++] = m_NibbleToAsciiByte(bChecksum);
			}
			
			// Postfix Data:
			for (int i = 0; i < iPostfixLength; i++) {
				arrSentence[iIndex++] = arrOutPostfix[i];
			}
			
			// Cast Sentence Data to Sentence Object:
			m_sentence = this.createSentence(arrSentence);
					
			m_bDirty = false;
		}
	}

	protected Sentence createSentence(byte[] arrSentenceData) throws UnsupportedEncodingException {
		return new Sentence(arrSentenceData);
	}

	protected boolean getEscapeUTF8() {
		return true;
	}

	protected boolean getTrimFields() {
		return false;
	}

	protected boolean hasChecksum() {
		return true;
	}

	/**
	 * Accepts 0 to 1023; growing allocates index plus 16 slots and copies only the used ones.
	 */
	private void m_CheckLength(int iIndex) {
		if (iIndex < 0) {
			throw new IndexOutOfBoundsException("Field index may not negative");
		}
		if (iIndex >= 1024) {
			throw new IndexOutOfBoundsException("Field index may not exceed 1023");
		}
		if (iIndex >= m_arrFields.length) {
			byte[][] tmp = new byte[iIndex + this.m_iDefaultBufferLength][];
			for (int i = 0; i < m_iUsedFieldsLength; i++) {
				tmp[i] = m_arrFields[i];
			}
			m_arrFields = tmp;
		}
		m_iUsedFieldsLength = Math.max(m_iUsedFieldsLength, iIndex + 1);
	}

	private byte m_NibbleToAsciiByte(int iNibble) {
		byte b;
		iNibble = iNibble & 0xF;
		if (iNibble <= 9) {
			b = (byte) (iNibble + '0');
		}
		else {
			b = (byte) (iNibble + 'A' - 10);
		}
		return b;
	}

	/**
	 * Without escaping this is the character count; otherwise the UTF-8 byte count, plus the "{n}"
	 * overhead when it differs from the character count or an escape character appears, e.g. "é"
	 * gives 2 + 2 + 1 = 5 for "{2}é".
	 */
	private int m_GetFieldLength(String strBuilderValue, boolean escapeUTF8) throws UnsupportedEncodingException {
		int iFieldLength = 0;
		if (strBuilderValue != null) {
			if (escapeUTF8 == false) {
				iFieldLength = strBuilderValue.length();
			}
			else {
				int len = strBuilderValue.getBytes("UTF-8").length;
				boolean bEscape = StringUtils.indexOfAny(strBuilderValue, m_arrEscape) != -1;
				if ((len != strBuilderValue.length()) || bEscape) {
					String strLen = Integer.toString(len);
					len += 2 + strLen.length();
				}
				iFieldLength = len;
			}
		}
		return iFieldLength;
	}

	/**
	 * Public static form of m_NibbleToAsciiByte; only the low four bits are used, e.g. 11 gives
	 * 'B'.
	 */
	public static byte nibbleToAsciiByte(int nibble) {
		nibble = nibble & 0xF;
		if (nibble <= 9) {
			return (byte) (nibble + '0');
		}
		else {
			return (byte) (nibble + 'A' - 10);
		}
	}

}
