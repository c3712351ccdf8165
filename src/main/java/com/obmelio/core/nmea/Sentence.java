/*
 * Holds one raw sentence as bytes plus its decoded text, and splits it into fields the first time
 * a field or the field count is requested. The package-private byte constructor selects a byte
 * scanner that understands "{size}" length-prefixed fields and keeps their raw bytes. The
 * protected constructors decode as US-ASCII and select a plain string split on a delimiter
 * character class, cut at the earliest end pattern. The split is cached in m_arrStringFields, so
 * the first accessor call fixes the fields for the object's lifetime.
 */
package com.obmelio.core.nmea;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Sentence {
	
	private String		m_strData			= null;
	private byte[]		m_arrData			= null;
    private String[]    m_arrStringFields	= null;
    private byte[][]    m_arrBinaryFields	= null;
    /**
     * Any byte equal to one of these chars ends a field; the byte scanner compares them after a
     * cast to byte.
     */
    private char[]      m_arrDelimiters		= new char[]{ ',', '*', '\r' };
    private boolean     m_bUseUtf8Encoding	= false;
    
    /**
     * Read only by the string-split path, which cuts the text at whichever pattern occurs first.
     */
    private String[]    m_arrEndPattern	= new String[]{ "*", "\r" };
    
    /**
     * Decodes as UTF-8 and selects the byte scanner with "{size}" support.
     */
    Sentence(byte[] bytes) throws UnsupportedEncodingException {
        m_strData   = new String(bytes, "UTF-8");
        m_arrData = bytes;
        m_bUseUtf8Encoding = true;
    }
    
    /**
     * Runs the UTF-8 constructor first, then replaces the text with a US-ASCII decoding and
     * selects the string-split path.
     */
    protected Sentence(byte[] bytes, boolean bUseUtf8) throws UnsupportedEncodingException {
        this(bytes);
        m_strData   = new String(bytes, "US-ASCII");
        m_arrData = bytes;
        m_bUseUtf8Encoding = false;
    }
    
    /**
     * A null argument keeps the default delimiters or end patterns.
     */
    protected Sentence(byte[] bytes, char[] delimiters, String[] endPattern) throws UnsupportedEncodingException {
        this(bytes, true);
        if (delimiters != null) {
            m_arrDelimiters = delimiters;
        }
        if (endPattern != null) {
			m_arrEndPattern = endPattern;
		}
        m_bUseUtf8Encoding = false;
    }
    
    protected Sentence(byte[] bytes, char[] delimiters) throws UnsupportedEncodingException {
        this(bytes, delimiters, null);
    }
    
    /**
     * An index outside the split fields gives null rather than an exception.
     */
    public String getField(int index) throws UnsupportedEncodingException {
        m_MakeFields();
        if (index < 0 || index >= m_arrStringFields.length) {
            return null;
        }
        return m_arrStringFields[index];
    }
    
    /**
     * A field without a "{size}" prefix, or any field of a sentence split as a string, has no
     * stored bytes, so its text is re-encoded as UTF-8.
     */
    public byte[] getBinaryField(int index) throws UnsupportedEncodingException {
    	m_MakeFields();
    	if (index < 0 || index >= m_arrStringFields.length) {
    		return null;
    	}
    	// The string-split path keeps no bytes, so every field there is re-encoded.
    	byte[] binary = m_arrBinaryFields != null ? m_arrBinaryFields[index] : null;
    	if (binary == null) {
    		return m_arrStringFields[index].getBytes("UTF-8");
    	}
    	else {
    		return binary;
    	}
    }
    
    public int findField(String search) throws UnsupportedEncodingException {
        return findField(search, 0);
    }
    
    /**
     * Compares case-insensitively from startIndex upward; -1 when nothing matches or startIndex is
     * at or past the field count.
     */
    public int findField(String search, int startIndex) throws UnsupportedEncodingException {
        for (int x = startIndex; x < getFieldCount(); x++) {
            if (getField(x).equalsIgnoreCase(search)) {
                return x;
            }
        }
        return -1;
    }

    public String getCommand() throws UnsupportedEncodingException {
        return getField(0);
    }
    
    /**
     * Keeps the last index characters, e.g. command "GPRMC" with index 3 gives substring(2) =
     * "RMC"; an index at or above the length returns the whole command.
     */
    public String getCommand(int index) throws UnsupportedEncodingException {
        String strCommand = getCommand();
        if (strCommand != null) {
            if (index < strCommand.length()) {
                strCommand = strCommand.substring(strCommand.length() - index);
            }
        }
        return strCommand;
    }
    
    public int getFieldCount() throws UnsupportedEncodingException {
        m_MakeFields();
        return m_arrStringFields.length;
    }
    
    private void m_MakeFields() throws UnsupportedEncodingException {
        if (m_arrStringFields == null) {
            m_arrStringFields = makeFields(m_strData);
        }
    }
    
    /**
     * In byte mode index is a cursor into m_arrData: each pass reads one field, then checks the
     * byte that ended it, stopping on '*', '\r' or end of data and otherwise stepping past it.
     * m_arrBinaryFields is filled in parallel, with null for fields that had no prefix.
     */
    protected String[] makeFields(String strData) throws UnsupportedEncodingException {
        String[] arrRet;
        if (m_bUseUtf8Encoding) {
        	List<String> fieldList = new ArrayList<String>();
        	List<byte[]> binaryFieldList = new ArrayList<byte[]>();
        	String field;
        	int index = 0;
        	while (true) {
        		field = null;
        		byte[] binaryField = null;
        		if (index >= m_arrData.length) {
        			break;
        		}
        		// "{size}" prefix marks a length-escaped field
        		if (m_arrData[index] == '{') {
        			int size = 0;
        			// At most five bytes after '{' are scanned, so the size has at most four
        			// digits. Example: "{3}abc," gives size 3, field "abc", and index = start + 2
        			// + 1 + 3, which lands on the ','.
        			for (int x = 1; x < 6 && index + x < m_arrData.length; x++) {
        				int t = m_arrData[index + x];
        				if (t == '}') {
        					// A declared size longer than the remaining bytes drops the prefix and
        					// falls back to delimiter scanning from the '{' itself.
        					if (size > m_arrData.length - (index + x + 1)) {
        						field = null;
        						break;
        					}
        					field = new String(m_arrData, index + x + 1, size, "UTF-8");
        					binaryField = new byte[size];
        					for (int y = 0; y < size; y++) {
        						binaryField[y] = m_arrData[index + x + 1 + y];
        					}
        					index = index + x + 1 + size;
        					break;
        				}
        				else if (t >= 48 && t <= 57) { // 0-9
        					size = (size * 10) + (t - 48);
        				}
        				else {
        					field = null;
        					break;
        				}
        			}
        		}
        		// Delimiter scan: stops at the first delimiter byte and records the text before
        		// it, "" when it is empty. A field is recorded only when a delimiter follows it.
        		if (field == null) {
        			int start = index;
        			while (index < m_arrData.length) {
        				byte test = m_arrData[index];
        				for (int x = 0; x < m_arrDelimiters.length; x++) {
							if (test == (byte) m_arrDelimiters[x]) {
								if (index == start) {
									field = "";
								}
								else {
									field = new String(m_arrData, start, index - start, "UTF-8");
								}
								start = index;
								break;
							}
						}
        				if (field != null) {
        					break;
        				}
        				index++;
        			}
        			// Rewinds the cursor onto the delimiter so the end check below sees it.
        			index = start;
        		}
        		if (field != null) {
        			fieldList.add(field);
        			binaryFieldList.add(binaryField);
        		}
        		// '*' and '\r' end the sentence whatever the configured delimiters are.
        		boolean bDone = index >= m_arrData.length;
        		if (!bDone) {
        			byte test = m_arrData[index];
        			bDone = (test == '*' || test == '\r');
        		}
        		index++;
        		if (bDone || field == null) {
        			break;
        		}
        	}
        	arrRet = fieldList.toArray(new String[fieldList.size()]);
            m_arrBinaryFields = new byte[binaryFieldList.size()][];
            for (int x = 0; binaryFieldList.size() > x; x++) {
            	m_arrBinaryFields[x] = binaryFieldList.get(x);
            }
        }
        else {
			// String mode: the text is cut at the earliest end pattern before splitting.
			int endIndex = -1;
			for (String strEndPattern : m_arrEndPattern) {
				int index = strData.indexOf(strEndPattern);
				if (index != -1 && (index < endIndex || endIndex == -1)) {
					endIndex = index;
				}
			}
			if (endIndex != -1) {
				strData = strData.substring(0, endIndex);
			}
            // Any one of the delimiters splits, so they form a character class.
            String fallback = "[" + Pattern.quote(new String(m_arrDelimiters)) + "]";
            // String.split drops trailing empty strings, so "A,B,," yields two fields.
            arrRet = strData.split(fallback);
        }
        return arrRet;
    }
    
    @Override
    public String toString() {
        return m_strData;
    }
    
    @Override
    public boolean equals(Object other) {
        // Only an object of exactly the same class can be equal, and then only by decoded text.
        if (other.getClass() != getClass()) {
            return false;
        }
        Sentence real = (Sentence) other;
        return toString().equals(real.toString());
    }

    /**
     * A copy, so callers cannot change the stored bytes.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(m_arrData, m_arrData.length);
    }
    
}
