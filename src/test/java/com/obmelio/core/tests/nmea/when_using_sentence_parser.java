/*
 * JUnit 4 tests for SentenceParser, which works as a stream: callers push text or bytes with write
 * and then call nextSentence, which returns one complete sentence at a time and null when none is
 * complete. The tests cover sentences split across writes, several sentences in one write, junk
 * bytes between sentences, reset, and switching the mandatory-checksum flag between writes. Other
 * tests call the static helpers parseNmeaCoordinate, parseNmeaDouble, parseNmeaInt and
 * parseNmeaDateTime, and check that SentenceBuilder output parses back to the same values. setUp
 * gives each test a new parser, so no buffered data carries over from one test to the next.
 */
package com.obmelio.core.tests.nmea;

import com.obmelio.core.DateTime;
import com.obmelio.core.nmea.NmeaFormatException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;
import com.obmelio.core.nmea.SentenceParser;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class when_using_sentence_parser {

    /**
     * Parser under test; setUp replaces it before every test, so each test starts with an empty
     * buffer and the default checksum setting.
     */
    SentenceParser m_parser;
    /**
     * Shared scratch slot that many tests assign inside their assertion expressions, so the next
     * assertion can read the sentence just returned.
     */
    Sentence sentence;

    /**
     * Sample inputs shared by several tests; each test writes these strings and expects
     * nextSentence to give back text equal to them.
     */
    String strRMC = "";
    String strGGA = "";
    String strGSV1 = "";
    String strGSV2 = "";
    String strGSV3 = "";
    String strAIS = "";
 
    /**
     * Bytes written between real sentences to check that the parser skips data that does not form
     * a sentence.
     */
    byte[] arrJunk = new byte[] {};
    String strPSCS = "";
    String strCompactRMC = "";

    @Before
    public void setUp() {
        // Builds a new parser for every test so that no state leaks between tests.
        m_parser = new SentenceParser();
    }

    public void TestHex() {
        Long.parseLong("", 16);
    }

    @Ignore("sample sentence blank in the source")
    @Test
    public void TestSoftoa() throws UnsupportedEncodingException {
        // The flag is turned off before the write so that it is in effect when this input is
        // parsed into sentences.
        m_parser.setChecksumMandatory(false);
        String str = "";
        m_parser.write(str);
        Sentence s = m_parser.nextSentence();
        
        String sub1 = s.getField(2);
        assertEquals("", sub1);
        // A second nextSentence on the same write expects a second sentence from that single
        // input.
        sub1 = m_parser.nextSentence().getField(1);
        assertEquals("", sub1);

        // reset drops anything buffered, so the second round is parsed as if the parser were new.
        m_parser.reset();

        str = "";
        m_parser.write(str);
        s = m_parser.nextSentence();
        sub1 = s.getField(2);
        assertEquals("", sub1);
        sub1 = m_parser.nextSentence().getField(1);
        assertEquals("", sub1);
    }

    @Ignore("sample sentence blank in the source")
    @Test
    public void TestNotificationSMSProblem() throws UnsupportedEncodingException {
        String problemAIS = "";
        m_parser.write(problemAIS);
        Sentence s = m_parser.nextSentence();
        assertNotNull(s);
        assertEquals("", s.getField(1));
        assertEquals("", s.getField(2));
    }

	@Ignore("sample sentence blank in the source")
	@Test
	public void TestParseTrackOneNoChecksum() throws UnsupportedEncodingException {
	    final String trackone = "";
    
    		m_parser.setChecksumMandatory(false);
	    m_parser.write(trackone);
	    // Writes an empty byte array after the text, which the test expects to change nothing.
	    m_parser.write(new byte[] { });
		
	    // The sentence text is passed as the failure message, so a failing run shows which input
	    // gave null.
	    assertNotEquals(trackone, null, sentence = m_parser.nextSentence());

		assertEquals(3, sentence.getFieldCount());
		assertEquals("", sentence.getCommand());
		assertEquals("", sentence.getField(1));
		assertEquals("", sentence.getField(2));

	}

    @Ignore("sample sentence blank in the source")
    @Test
    public void TestGlobalSatError() throws UnsupportedEncodingException {
        int len;
        int i = 0;

        // Each entry is hex text; the loop below turns each pair of digits into one byte before
        // writing.
        String[] sentences = new String[] { "",
                            "",
                            ""};

        // The counter i keeps running across all inputs, so the final check counts sentences from
        // every write together.
        for(String s : sentences) {
            len = s.length();
            // Two hex digits make one byte, so the input length must be even; an odd length makes
            // substring run past the end at the last pair.
            byte[] data = new byte[len / 2];
            for (int k = 0; k < len; k += 2) {
                // Byte.parseByte with radix 16 accepts only values up to 7f, for example "41"
                // gives 65, while a pair such as "80" throws NumberFormatException.
                data[k / 2] = Byte.parseByte(s.substring(k, k + 2),16);
            }
            m_parser.write(data,0,data.length);
            // Drains every sentence that is complete after this write before the next input is
            // written.
            while (m_parser.nextSentence() != null) {
                i++;
            }
        }
        assertEquals(3, i);
    }

    @Ignore("sample sentence blank in the source")
    @Test
    public void TestParsePhoneNumberval() throws UnsupportedEncodingException {
        final String str = "";
        m_parser.write(str);
        Sentence s = m_parser.nextSentence();
        assertNotEquals(str, null, s);
        assertEquals("", s.getField(2));
    }

    @Ignore("sample sentence blank in the source")
    @Test
    public void TestTeamSharpProblem() throws UnsupportedEncodingException {
        final String partial = "";

        m_parser.write(partial);
        // Only part of a sentence has been written, so nextSentence must return null and keep the
        // partial data buffered.
        assertEquals(null, m_parser.nextSentence());

        final String rest = "";
        m_parser.write(rest);
        // Once the rest arrives, the buffered start and the new data must join into one complete
        // sentence.
        assertNotEquals(null, m_parser.nextSentence());
    }

	@Ignore("sample sentence blank in the source")
	@Test public void TestParseEscaped() throws UnsupportedEncodingException {

        final String missing_checksum = "";
        final String backslashX_is_x_if_no_checksum = "";
        final String a_sunickT310_sentence = "";
        final String sunickT310_with_3_args_in_it = "";
        final String sunickT310_with_4_args_in_it = "";
        final String sunickT310_with_5_args_in_it = "";
        final String sunickT310_with_6_args_in_it = "";
        final String sunickT310_with_7_components = "";
        final String sunickT310_with_8_components = "";
        final String another_opengts_t310_example = "";

        // Checksums are optional for the first input; the flag is set to mandatory again before
        // the next write, so each input is parsed under its own setting.
        m_parser.setChecksumMandatory(false);

        m_parser.write(missing_checksum);
        Sentence s = m_parser.nextSentence();
        assertNotNull(s);
        assertEquals("", s.getField(1));

        m_parser.setChecksumMandatory(true);
        m_parser.write(backslashX_is_x_if_no_checksum);
        s = m_parser.nextSentence();
        assertEquals("", s.getCommand());
        assertEquals("", s.getField(1));
        // After each input the test expects null, which shows that a single write produced exactly
        // one sentence.
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(a_sunickT310_sentence);
        s = m_parser.nextSentence();
        assertNotEquals(a_sunickT310_sentence, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_3_args_in_it);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_3_args_in_it, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_4_args_in_it);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_4_args_in_it, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_5_args_in_it);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_5_args_in_it, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_6_args_in_it);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_6_args_in_it, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_7_components);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_7_components, null, s);
        assertEquals("", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        m_parser.write(sunickT310_with_8_components);
        s = m_parser.nextSentence();
        assertNotEquals(sunickT310_with_8_components, null, s);
        assertEquals("\r\n", s.getField(1));
        assertEquals(2, s.getFieldCount());
        assertEquals(null, m_parser.nextSentence());

        // Checksums become optional again for the last two inputs, so sentences without a checksum
        // are accepted here.
        m_parser.setChecksumMandatory(false);

        m_parser.write(another_opengts_t310_example);
        s = m_parser.nextSentence();
        assertNotEquals(another_opengts_t310_example, null, s);
        assertEquals("", s.getField(1));
        assertEquals("", s.getField(2));
        assertEquals("", s.getField(3));
        assertEquals("", s.getField(4));
        assertEquals(5, s.getFieldCount());

        m_parser.write(missing_checksum);
        s = m_parser.nextSentence();
        assertNotNull(s);
        assertEquals("", s.getField(1));

        assertEquals("", s.getField(2));
 
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestHalfStartedSentence() throws UnsupportedEncodingException {
		
		final String s1 = "";
		
		m_parser.write(s1);
		
		Sentence s = m_parser.nextSentence();
		// The test expects the sentence's text to be exactly the input, with no characters added
		// or dropped.
		assertEquals(s.toString(), s1);
	}

	@Ignore("sample sentence blank in the source")
	@Test
    public void TestGPS800() throws UnsupportedEncodingException {
        final String s1 = "";
        final String s2 = "";
		
        m_parser.write(s1);
        m_parser.write(s2);

        // The two writes are expected to come back as one sentence whose text covers both pieces.
        assertEquals(m_parser.nextSentence().toString(), s1 + "" + s2);
    }

	@Ignore("sample sentence blank in the source")
	@Test public void TestSanavURL() throws UnsupportedEncodingException {

        final String s = "";
        m_parser.write(s);

        Sentence sen = m_parser.nextSentence();
        assertEquals(sen.toString(), s);
	}

	
	@Ignore("sample sentence blank in the source")
	@Test public void TestInvalidChecksumAndNoCrLf() throws UnsupportedEncodingException {
		
		final String s1 = "";
		final String s2 = "";		 		
		
		m_parser.write(s1);
		m_parser.write(s2);

		Sentence sentence = m_parser.nextSentence();
		// The first piece is expected as a complete sentence of its own.
		assertEquals(s1, sentence.toString());
		
		sentence = m_parser.nextSentence();
		// The second piece is not complete yet, so the parser holds it and returns null.
		assertEquals(sentence, null);
		
		// This extra write completes the held piece, and the next call returns it.
		m_parser.write("");

		sentence = m_parser.nextSentence();
		assertEquals("", sentence.toString());
	}
	
	@Ignore("sample sentence blank in the source")
	@Test public void TestInvalidChecksum() throws UnsupportedEncodingException {
		
		final String s1 = "";
		final String s2 = "";		 		
		
		m_parser.write(s1);
		m_parser.write(s2);

		Sentence sentence = m_parser.nextSentence();
		assertEquals(sentence.toString(), s1);
		
		sentence = m_parser.nextSentence();
		assertEquals(sentence, null);
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestParsePinPointDevice() throws UnsupportedEncodingException {

		final String s = "";
        m_parser.write(s);

		Sentence sentence = null;
		// One write holding three sentences must give them back in order, followed by null.
		assertEquals((sentence = m_parser.nextSentence()).toString(), "");
		assertEquals((sentence = m_parser.nextSentence()).toString(), "");
		assertEquals((sentence = m_parser.nextSentence()).toString(), "");
		assertEquals((sentence = m_parser.nextSentence()), null);		
	}
	
	@Ignore("sample sentence blank in the source")
	@Test public void TestParsewithoutEndPattern() throws UnsupportedEncodingException {

		// Line endings are stripped before writing, yet the expected text is the unmodified
		// sample, so the parser is expected to split the sentences and report their text as in the
		// sample without the terminator being written.
		m_parser.write(strAIS.replace("\r\n", ""));
		m_parser.write(strRMC.replace("\r\n", ""));
		assertNotEquals(null, sentence = m_parser.nextSentence());
		assertEquals(sentence.toString(), strAIS);		
		assertNotEquals(null, sentence = m_parser.nextSentence());
		assertEquals(sentence.toString(), strRMC);
		// Nothing is complete after the two sentences, so the parser returns null instead of a
		// sentence.
		assertEquals(null, sentence = m_parser.nextSentence());
		m_parser.write("");
		assertEquals(null, sentence = m_parser.nextSentence());
		m_parser.write("");
		assertNotEquals(null, sentence = m_parser.nextSentence());
		assertEquals(sentence.toString(), strRMC);
		// Junk bytes come before the next sentence, and the parser must skip them and still return
		// strAIS.
		m_parser.write(arrJunk);
		m_parser.write(strAIS.replace("\r\n", ""));
		assertNotEquals(null, sentence = m_parser.nextSentence());
		assertEquals(sentence.toString(), strAIS);		
	}

  @Ignore("sample sentence blank in the source")
  @Test public void TestShortCommandString() throws UnsupportedEncodingException {
    m_parser.write(strPSCS);
    assertEquals((sentence = m_parser.nextSentence()).getCommand(), "");    
    assertEquals(sentence.toString(), strPSCS);
    assertEquals(sentence.getField(1), "");
  }

  @Ignore("sample sentence blank in the source")
  @Test public void TestLowerCaseChecksum() throws UnsupportedEncodingException {

    final String str = "";

    m_parser.write(str);

    assertNotNull(sentence = m_parser.nextSentence());
  }

  @Ignore("sample sentence blank in the source")
  @Test public void TestJunkInBetween() throws UnsupportedEncodingException {

    // write returns how much input it took in; for both a byte array and a string it is expected
    // to equal the full length.
    assertEquals(m_parser.write(arrJunk), arrJunk.length);
    assertEquals(m_parser.write(strRMC), strRMC.length());
    m_parser.write(arrJunk);
    m_parser.write(strGSV3);
    m_parser.write(arrJunk);

    assertEquals((sentence = m_parser.nextSentence()).toString(), strRMC);
    assertEquals((sentence = m_parser.nextSentence()).toString(), strGSV3);
    // Trailing junk must not produce a sentence, so the queue ends with null.
    assertEquals(sentence = m_parser.nextSentence(), null);

  }

	@Ignore("sample sentence blank in the source")
	@Test public void TestNmea() throws UnsupportedEncodingException {

		m_parser.write(strRMC);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strRMC);
		// Calling nextSentence after the buffer is empty keeps returning null, and it does not
		// throw.
		assertEquals(null, sentence = m_parser.nextSentence());
		
		m_parser.write(strGGA);
		m_parser.write(strGSV1);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strGGA);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strGSV1);
		assertEquals(null, sentence = m_parser.nextSentence());
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestAis() throws UnsupportedEncodingException {

		m_parser.write(strAIS);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strAIS);
		assertEquals(null, sentence = m_parser.nextSentence());
		// A second null in a row checks that an empty parser stays empty and in a stable state.
		assertEquals(null, sentence = m_parser.nextSentence());
		
		m_parser.write(strAIS);
		m_parser.write(strAIS);
		m_parser.write(strAIS);
		
		// Three writes of the same sentence give three separate sentences, one for each write, in
		// the order written.
		assertEquals((sentence = m_parser.nextSentence()).toString(), strAIS);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strAIS);		
		assertEquals((sentence = m_parser.nextSentence()).toString(), strAIS);		
		assertEquals(null, sentence = m_parser.nextSentence());
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestPartialSentences() throws UnsupportedEncodingException {

		m_parser.write("");		
		assertEquals(m_parser.nextSentence(), null) ;

		m_parser.write("");
		assertEquals(m_parser.nextSentence().toString(), strGSV2);
		assertEquals(m_parser.nextSentence(), null);
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestReset() throws UnsupportedEncodingException {

		m_parser.write(strRMC);
		// reset drops the written RMC text, so the only sentence left afterwards is GSV3.
		m_parser.reset();
		m_parser.write(strGSV3);		
		assertEquals((sentence = m_parser.nextSentence()).toString(), strGSV3);
		assertEquals(sentence = m_parser.nextSentence(), null);
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestWritePartialArray() throws UnsupportedEncodingException {

        // Each char is cast to a byte, which keeps only its low 8 bits; this is exact for ASCII
        // text.
        char[] chars = (strRMC + "").toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int k = 0; k < chars.length; k++) {
            bytes[k] = (byte) chars[k];
        }
		// The offset starts right after the RMC copy, so only 33 bytes of the appended text are
		// written; the test expects this to be an incomplete start and nextSentence to return
		// null.
		m_parser.write(bytes, strRMC.length(), 33);

		assertEquals(m_parser.nextSentence(), null);

        m_parser.write("");
		// The extra write completes the partial data into strGSV2, and nothing else is left in the
		// buffer.
		assertEquals(m_parser.nextSentence().toString(), strGSV2);
		assertEquals(m_parser.nextSentence(), null);
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestMix() throws UnsupportedEncodingException {

		m_parser.write(strAIS);
		m_parser.write(strRMC);
		// Junk written after the two sentences must not hide them or add a third.
		m_parser.write(arrJunk);

		assertEquals((sentence = m_parser.nextSentence()).toString(), strAIS);
		assertEquals((sentence = m_parser.nextSentence()).toString(), strRMC);	
		assertEquals(null, sentence = m_parser.nextSentence());
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestNmeaToDegrees() throws NmeaFormatException {
		// A delta of Double.MIN_VALUE means the result must match exactly; the later cases allow
		// 1e-9 for values whose degree-and-minute conversion cannot be represented exactly in
		// binary.
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 45.505, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 15.675, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), -45.505, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), -15.675, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 45.005, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 15.025, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 9.005, 1e-9);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 8.025, 1e-9);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 45.0005, 1e-9);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 15.0005, 1e-9);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 0, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 0, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaCoordinate("", ""), 0, Double.MIN_VALUE);
	}

	@Ignore("sample sentence blank in the source")
	@Test(expected = NmeaFormatException.class)
	public void TestHemiError2() throws NmeaFormatException {
		// A bad hemisphere argument must throw NmeaFormatException and must not return a value.
		SentenceParser.parseNmeaCoordinate("", "");
	}

	@Ignore("sample sentence blank in the source")
	@Test(expected = NmeaFormatException.class)
	public void TestFormatError() throws NmeaFormatException {
		SentenceParser.parseNmeaCoordinate("", "");
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestParserNmeaDouble() throws NmeaFormatException {
		// This first case allows a tolerance of 4.0, so any result from 19 to 27 passes.
		assertEquals(SentenceParser.parseNmeaDouble(""), 23.0, 4.0);
		assertEquals(SentenceParser.parseNmeaDouble(""), 23.0, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaDouble(""), -43.5, Double.MIN_VALUE);
		// A null argument is expected to give 0, not an exception.
		assertEquals(SentenceParser.parseNmeaDouble(null), 0, Double.MIN_VALUE);
		assertEquals(SentenceParser.parseNmeaDouble(""), 0, Double.MIN_VALUE);
	}

	@Ignore("sample sentence blank in the source")
	@Test(expected = NmeaFormatException.class)
	public void TestParserNmeaDoubleError() throws NmeaFormatException {
		SentenceParser.parseNmeaDouble("");
		// fail is reached only if parseNmeaDouble returns normally; the expected exception ends
		// the test first.
		fail("");
	}

	@Ignore("sample sentence blank in the source")
	@Test public void TestParseDateTime() {
		DateTime dt = SentenceParser.parseNmeaDateTime("", "");
		// Each part of the parsed date and time is checked on its own, milliseconds included.
		assertEquals(dt.year, 2005);
		assertEquals(dt.month, 10);
		assertEquals(dt.day, 3);
		assertEquals(dt.hour, 11);
		assertEquals(dt.minute, 20);
		assertEquals(dt.second, 34);
		assertEquals(dt.millisecond, 50);

		DateTime dt2 = SentenceParser.parseNmeaDateTime("", "");
		assertEquals(dt2.second, 30);
		assertEquals(dt2.millisecond, 0);		
		
		// Test null date and time string
		assertEquals(SentenceParser.parseNmeaDateTime("000000", "000000"), new DateTime());

		// Test normal date and time string.
		DateTime date1 = SentenceParser.parseNmeaDateTime("", "");
		assertEquals(date1, new DateTime(1999, 3, 2, 1, 1, 1));

		// Different input must not give the default DateTime.
		assertNotEquals(new DateTime(), SentenceParser.parseNmeaDateTime("", ""));
	}

    @Test
    public void TestBuildParseDateTime() {
        // Sets the JVM-wide default zone, which stays in force for later tests in the same run;
        // with it, Calendar and the Date constructor below read fields in UTC, the same zone the
        // builder and parser use.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        // The deprecated Date constructor counts years from 1900 and months from zero, and it only
        // works to whole seconds.
        cal.setTime(new Date(106, 9, 1, 12, 34, 3));

        // Adds 257 milliseconds, so the round trip through buildNmeaTime and parseNmeaDateTime
        // must keep a part of a second as well.
        cal.setTimeInMillis(cal.getTime().getTime() + 257);

        Date d = cal.getTime();

        // Builds the date and time strings from d and parses them back; the result must equal a
        // DateTime made straight from d.
        DateTime dt = SentenceParser.parseNmeaDateTime(SentenceBuilder.buildNmeaDate(d), SentenceBuilder.buildNmeaTime(d));
        assertEquals(new DateTime(d), dt);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(106, 9, 1, 12, 34, 3));
        // Uses 258 ms, next to the first case, so two neighbouring millisecond values must both
        // survive the round trip.
        cal2.setTimeInMillis(cal2.getTime().getTime() + 258);

        Date d2 = cal2.getTime();

        DateTime dt2 = SentenceParser.parseNmeaDateTime(SentenceBuilder.buildNmeaDate(d2), SentenceBuilder.buildNmeaTime(d2));

        assertEquals(new DateTime(d2), dt2);


    }

	@Ignore("sample sentence blank in the source")
	@Test public void TestParseInt() throws NmeaFormatException {
		// A null argument is expected to give 0, not an exception.
		assertEquals(SentenceParser.parseNmeaInt(null), 0);

		assertEquals(SentenceParser.parseNmeaInt(""), 0);
		assertEquals(SentenceParser.parseNmeaInt(""), 234);
	}

	@Ignore("sample sentence blank in the source")
	@Test(expected = NmeaFormatException.class)
	public void TestParseIntError() throws NmeaFormatException {
		SentenceParser.parseNmeaInt("");
	}
	@Ignore("sample sentence blank in the source")
	@Test(expected = NmeaFormatException.class)
	public void TestPositionError() throws NmeaFormatException {
		SentenceParser.parseNmeaCoordinate("", "");
	}
	
	@Ignore("sample sentence blank in the source")
	@Test public void TestTrackerOneSMSBug() throws UnsupportedEncodingException {
		// Uses its own parser instead of m_parser; the first two writes are drained and then
		// discarded, and only the third call must return a sentence.
		SentenceParser p = new SentenceParser();
		p.write("");
		p.nextSentence();
		p.write("");
		p.nextSentence();				
		p.write("");
		assertNotEquals(null, p.nextSentence());
	}

    @Test
    public void TestGarminTunnel() throws UnsupportedEncodingException {
        SentenceParser p = new SentenceParser();
        p.write("");

        // This input is expected to give no sentence at all.
        assertNull(null, p.nextSentence());

        
    }

    @Ignore("sample sentence blank in the source")
    @Test
    public void sentenceLackingChecksum() throws UnsupportedEncodingException {
        SentenceParser p = new SentenceParser();
        p.setChecksumMandatory(false);

        p.write("");

        // With checksums optional, a sentence that has none must still be returned, and field 2
        // must be present.
        Sentence s = p.nextSentence();
        String command = s.getField(2);

        assertNotEquals(null, s);
        assertNotEquals(null, command);
    }

    @Test
    public void sentenceLackingChecksumAndLineEndingDoesNotThrowButReturnsNull() throws UnsupportedEncodingException {
        SentenceParser p = new SentenceParser();
        p.setChecksumMandatory(false);

        p.write("");

        // Without a line ending the input is held as incomplete, so nextSentence returns null and
        // does not throw.
        assertNull(p.nextSentence());

        
    }

    @Test
    public void a_sentence_ended_by_its_checksum_is_not_replaced_by_text_after_it() throws Exception {
        // Builds a sentence with a command and two fields, so its field 2 holds _Ping.
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRCMD");
        sb.setField(1, "1");
        sb.setField(2, "_Ping");
        // Line endings are removed, so the next text follows the built sentence directly on the
        // same line.
        String ping = sb.toSentence().toString().replace("\r\n", "");
        m_parser.setChecksumMandatory(false);

        // Appends "A", twenty ",2" pieces and "*00", which is 1 + 40 + 3 = 44 characters of extra
        // text after the sentence.
        m_parser.write(ping + "A" + ",2".repeat(20) + "*00");

        // The parser must end the first sentence where the built text ends, so field 2 is still
        // _Ping and not the "2" from the text after it.
        assertEquals("_Ping", m_parser.nextSentence().getField(2));
    }

}
