/*
 * Unit tests fix the behaviour of SentenceBuilder and the Sentence it produces. The static helpers
 * are checked first: they format doubles, hex, time, date and coordinates into field strings. The
 * builder holds a command in field 0 and numbered fields, and keeps them across calls to
 * toSentence, so setting one field and rebuilding changes only that field and the checksum. Later
 * tests cover reset, setLength, out-of-range indexes, binary fields, the length-prefixed escaping
 * of awkward values and case-insensitive field lookup on the built Sentence.
 */
package com.obmelio.core.tests.nmea;

import com.obmelio.core.nmea.NmeaBuildException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class when_using_sentence_builder {


    @Test
     public void buildnmeadouble_builds_correctly_formatted_nmea_doubles() {
        assertEquals("1", SentenceBuilder.buildNmeaDouble(1, 0, 0));
        // The second argument is a minimum count of integer digits padded with leading zeros, so
        // 23 with 3 becomes "023"; 234 with 2 is not cut down.
        assertEquals("023", SentenceBuilder.buildNmeaDouble(23, 3, 0));
        assertEquals("234", SentenceBuilder.buildNmeaDouble(234, 2, 0));
        // With zero decimals the value is rounded, not truncated: 234.56 gives "235" and 1.5 gives
        // "2", so halves round up.
        assertEquals("235", SentenceBuilder.buildNmeaDouble(234.56, 2, 0));
        assertEquals("3.4", SentenceBuilder.buildNmeaDouble(3.4, 0, 1));
        assertEquals("1.30", SentenceBuilder.buildNmeaDouble(1.299, 0, 2));
        assertEquals("1.299", SentenceBuilder.buildNmeaDouble(1.299, 0, 3));
        assertEquals("1.5", SentenceBuilder.buildNmeaDouble(1.499, 0, 1));
        assertEquals("2", SentenceBuilder.buildNmeaDouble(1.5, 0, 0));
        assertEquals("-7200.02", SentenceBuilder.buildNmeaDouble(-7200.020, 0, 2));
        assertEquals("01.30", SentenceBuilder.buildNmeaDouble(1.3, 2, 2));
        // The sign goes in front of the zero padding, giving "-01.30" rather than "0-1.30".
        assertEquals("-01.30", SentenceBuilder.buildNmeaDouble(-1.3, 2, 2));
        assertEquals("0.00", SentenceBuilder.buildNmeaDouble(0.0, 0, 2));
    }

    @Test
    public void buildnmeahex_builds_correctly_formatted_sentence() {
        // 16383 is 0x3FFF, four hex digits, so one leading zero pads it to the requested width of
        // 5, with upper-case letters.
        assertEquals("03FFF", SentenceBuilder.buildNmeaHex(16383,5));
    }


    @Test
    public void buildnmeatime_builds_correctly_formatted_nmea_time() {
        // The time and date tests use the same instant, so the hhmmss.sss string here and the
        // ddmmyy string below come from one value.
        assertEquals("150536.733", SentenceBuilder.buildNmeaTime(new Date(1398351936733l)));
    }




    @Test
    public void buildnmeadate_builds_correctly_formatted_nmea_date() {
        assertEquals("240414", SentenceBuilder.buildNmeaDate(new Date(1398351936733l)));
    }


    @Test
    public void buildnmeacoordinate_builds_correctly_formatted_nmea_positions() {
        // Decimal degrees become degrees and minutes: 45.505 keeps 45 degrees, and 0.505 × 60 =
        // 30.3 minutes, written with five decimals as "4530.30000".
        assertEquals("4530.30000", SentenceBuilder.buildNmeaCoordinate(45.505));
        assertEquals("1540.50000", SentenceBuilder.buildNmeaCoordinate(15.675));

        // The sign is dropped, so a negative input gives the same digits as its absolute value.
        assertEquals("4530.30000", SentenceBuilder.buildNmeaCoordinate(-45.505));
        assertEquals("1540.50000", SentenceBuilder.buildNmeaCoordinate(-15.675));

        assertEquals("4500.30000", SentenceBuilder.buildNmeaCoordinate(45.005));
        assertEquals("1501.50000", SentenceBuilder.buildNmeaCoordinate(15.025));

        // Both the degrees and the whole minutes are padded to two digits: 9.005 gives 9 degrees
        // and 0.3 minutes, so "0900.30000".
        assertEquals("0900.30000", SentenceBuilder.buildNmeaCoordinate(9.005));
        assertEquals("0801.50000", SentenceBuilder.buildNmeaCoordinate(8.025));

        // 0.0005 × 60 = 0.03 minutes, which lands in the second decimal place of the minutes.
        assertEquals("4500.03000", SentenceBuilder.buildNmeaCoordinate(45.0005));
        assertEquals("1500.03000", SentenceBuilder.buildNmeaCoordinate(15.0005));

        assertEquals("0000.00000", SentenceBuilder.buildNmeaCoordinate(0.0));
    }



    @Test
    public void nmeabuilder_builds_correctly_formatted_nmea_integers() throws Exception {
        // Integer fields are written without padding. Their output matches the all-string version
        // in the next test, including the checksum 44.
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$GPGSV");
        sb.setField(1, 3);
        sb.setField(2, 3);
        sb.setField(3, 11);

        sb.setField(4, 30);
        sb.setField(5, 11);
        sb.setField(6, 145);

        // Field 7 is never set, so it comes out as an empty field between 145 and 25.
        sb.setField(8, 25);
        // buildNmeaInt pads to the given width, so 6 with 2 gives "06". A bare int would give "6".
        sb.setField(9, SentenceBuilder.buildNmeaInt(6, 2));
        sb.setField(10, 209);

        sb.setField(11, "");
        sb.setField(12, SentenceBuilder.buildNmeaInt(3, 2));
        sb.setField(13, SentenceBuilder.buildNmeaInt(5, 2));
        sb.setField(14, 277);
        sb.setField(15, "");

        // The two hex digits after '*' are the checksum, and "\r\n" ends every built sentence.
        assertEquals(sb.toSentence().toString(), "$GPGSV,3,3,11,30,11,145,,25,06,209,,03,05,277,*44\r\n");
    }


    @Test
    public void nmeabuilder_can_build_basic_sentence() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRRSH");

        // Incomplete builder
        sb.toString();

        // Calling setCommand again replaces the "$FRRSH" command that was set earlier. The
        // toString call above it shows that an incomplete builder can be printed without throwing.
        sb.setCommand("$GPGSV");
        sb.setField(1, "3");
        sb.setField(2, "3");
        sb.setField(3, "11");

        sb.setField(4, "30");
        sb.setField(5, "11");
        sb.setField(6, "145");

        sb.setField(8, "25");
        sb.setField(9, "06");
        sb.setField(10, "209");

        sb.setField(11, "");
        sb.setField(12, "03");
        sb.setField(13, "05");
        sb.setField(14, "277");
        sb.setField(15, "");


        String exp1 = "$GPGSV,3,3,11,30,11,145,,25,06,209,,03,05,277,*44\r\n";
        assertEquals(exp1,sb.toSentence().toString());
        // After reset no fields from the GPGSV sentence remain. Only the fields set next appear.
        sb.reset();
        sb.setCommand("$GPGSA");
        sb.setField(1, "A");
        sb.setField(2, "3");
        sb.setField(3, "18");
        sb.setField(4, "21");
        sb.setField(5, "09");
        sb.setField(6, "17");
        // Fields 7 to 14 are unset, so they come out as eight empty fields between "17" and
        // "25.2".
        sb.setField(15, "25.2");
        sb.setField(16, "15.3");
        sb.setField(17, "20.0");
        Sentence exp2s = sb.toSentence();
        assertEquals("$GPGSA,A,3,18,21,09,17,,,,,,,,,25.2,15.3,20.0*07\r\n", exp2s.toString());
        // The builder's toString gives the same text as the Sentence it builds.
        assertEquals(exp2s.toString(), sb.toString());

        sb.reset();
        sb.setCommand("$FRSES");
        sb.setField(1, "sessionid");
        String exp3 = "$FRSES,sessionid*0E\r\n";
        assertEquals(exp3, sb.toSentence().toString());

    }


    @Test
    public void nmeabuilder_can_build_long_sentence() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRTST");
        sb.setField(16, "data16");
        // Field indexes up to at least 32 are accepted, and the field list grows to reach them.
        sb.setField(32, "data32");
        Sentence sentence = sb.toSentence();

        assertEquals("$FRTST",sentence.getField(0));
        assertEquals("data16", sentence.getField(16));
        assertEquals("data32",sentence.getField(32));
        // Skipped fields read back as empty strings, not null.
        assertEquals("", sentence.getField(31));

    }

    @Test
    public void nmeabuild_can_rebuild_accurately() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRTST");
        sb.setField(1, "data1");
        sb.setField(2, "data2");
        assertEquals("$FRTST,data1,data2*44\r\n",sb.toSentence().toString());
        // Building a second time gives the same result, so toSentence does not use up the
        // builder's fields.
        assertEquals("$FRTST,data1,data2*44\r\n",sb.toSentence().toString());
        // Only field 2 changes. The checksum is worked out again, 44 becomes 55, and field 1 is
        // kept.
        sb.setField(2, "modified2");
        assertEquals("$FRTST,data1,modified2*55\r\n", sb.toSentence().toString());

    }


    @Test
    public void nmeabuilder_accepts_set_length() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRTST");
        sb.setLength(13);
        // The field count includes the command in field 0, so setLength(13) gives field 0 plus 12
        // empty fields.
        assertEquals(13, sb.toSentence().getFieldCount());
    }


    @Test(expected = IndexOutOfBoundsException.class)
    public void nmeabuilder_should_throw_friendly_on_high_index() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        // Index 1024 is outside the range the builder accepts, so setField throws
        // IndexOutOfBoundsException.
        sb.setField(1024, "data");
    }


    @Test(expected = IndexOutOfBoundsException.class)
    public void nmeabuilder_should_throw_friendly_on_negative_index() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setField(-1, "data");
    }



    @Test
    public void nmeabuilder_works_at_edge_cases() {
        // Whole degrees must give exactly zero minutes, with no "59.99999" caused by
        // floating-point rounding.
        assertEquals("4600.00000", SentenceBuilder.buildNmeaCoordinate(46.0));
        assertEquals("3500.00000", SentenceBuilder.buildNmeaCoordinate(35.0));
    }

    @Test(expected = NmeaBuildException.class)
    public void nmeabuilder_should_throw_with_no_sentence_data() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        // Building with neither a command nor any fields throws NmeaBuildException and does not
        // return an empty sentence.
        sb.toSentence();
    }


    @Test
    public void nmeabuilder_can_build_with_binary_fields() throws Exception {
        byte[] data = new byte[] {(byte)0xA1, 0x08, 0x00, 0x00, 0x02, 0x00, 0x01, 0x00, 0x02, 0x00, 0x52, 0x10, 0x03  };
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRTUN");
        // A binary field survives the round trip byte for byte through setBinaryField and
        // getBinaryField.
        sb.setBinaryField(1, data);
        Sentence s = sb.toSentence();
        byte[] bin = s.getBinaryField(1);
        assertEquals(Arrays.toString(data), Arrays.toString(bin));
    }


    @Test
    public void nmeabuilder_correctly_handles_escaped_sentences() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$TEST");

        sb.setField(1, "å");
        // A field holding a non-ASCII or delimiter character is prefixed with "{n}", where n
        // matches its UTF-8 byte count. "å" is two bytes, so "{2}".
        assertEquals("$TEST,{2}å*68\r\n", sb.toSentence().toString());

        sb.setField(1, "$");
        Sentence s1 = sb.toSentence();
        // The count stays at 2 because the escaped "$" is read as the contents of field 1, not as
        // the start of a new sentence.
        assertEquals(2, s1.getFieldCount());
        assertEquals("$TEST,{1}$*29\r\n" , s1.toString());


        sb.setField(1, ",");
        Sentence s2 = sb.toSentence();
        assertEquals(2, s2.getFieldCount());
        assertEquals("$TEST,{1},*21\r\n" , s2.toString());

        sb.setField(1, "!");
        Sentence s3 = sb.toSentence();
        assertEquals(2, s3.getFieldCount());
        assertEquals("$TEST,{1}!*2C\r\n" , s3.toString());

        sb.setField(1, "*");
        Sentence s4 = sb.toSentence();
        assertEquals(2, s4.getFieldCount());
        assertEquals("$TEST,{1}**27\r\n" , s4.toString());

        sb.setField(1, "a*b*c");
        Sentence s5 = sb.toSentence();
        assertEquals(2, s5.getFieldCount());
        // Even the '*' characters inside the value do not end the field early. The prefix {5}
        // covers all five bytes.
        assertEquals("$TEST,{5}a*b*c*69\r\n" , s5.toString());

        sb.setField(1, "$abc£åäö");
        sb.setField(2, "normal");
        // A null value is written as an empty field.
        sb.setField(3, null);
        sb.setField(4, "sune\r\nsune,,,");

        Sentence s5b = sb.toSentence();
        assertEquals(5, s5b.getFieldCount());
        // "$abc£åäö" is four one-byte characters plus four two-byte ones, which gives {12}.
        // "sune\r\nsune,,," is 4+2+4+3 bytes, which gives {13}. "normal" needs no prefix.
        assertEquals("$TEST,{12}$abc£åäö,normal,,{13}sune\r\nsune,,,*7E\r\n" , s5b.toString());

    }


    @Test
    public void nmeabuider_correctly_handles_hdhcm_without_throwing() throws UnsupportedEncodingException {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$HCHDM");
        sb.setField(1, "040.5");
        sb.setField(2, "M");
        // The test passes as long as toString does not throw for this heading-style sentence.
        sb.toString();

    }




    @Test
    public void findfield_finds_multiple_fields() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRXXX");
        sb.setField(1, "bertil");
        sb.setField(2, "sune");
        sb.setField(3, "bertil");

        Sentence sentence = sb.toSentence();

        assertEquals(2, sentence.findField("sune"));
        // Matching is on the whole field, so the prefix "berti" finds nothing and gives -1.
        assertEquals(-1, sentence.findField("berti"));
        assertEquals(2, sentence.findField("SuNe"));
        // The second argument is the index the search starts at, so field 1 is skipped and the
        // later "bertil" at 3 is found.
        assertEquals(3, sentence.findField("BERTIL", 2));
        // Field 0, the command, can also be searched.
        assertEquals(0, sentence.findField("$FRXXX"));
    }

    @Test
    public void setlength_after_a_build_adds_the_empty_fields_to_the_next_build() throws Exception {
        SentenceBuilder sb = new SentenceBuilder();
        sb.setCommand("$FRCMD");
        sb.setField(1, "a");
        assertEquals(2, sb.toSentence().getFieldCount());

        // A length set after an earlier build still pads the next build, from 2 fields to 4.
        sb.setLength(4);
        assertEquals(4, sb.toSentence().getFieldCount());
    }

    /**
     * A sentence made with its own delimiters splits as a string: on any one delimiter, with no
     * bytes kept for its fields.
     */
    @Test
    public void a_sentence_split_as_a_string_gives_each_field_and_its_bytes() throws Exception {
        // The empty braces create an anonymous subclass of Sentence, built straight from raw bytes
        // and a chosen set of delimiters.
        Sentence sentence = new Sentence("$FRCMD,1,_Ping*5A\r\n".getBytes("US-ASCII"), new char[] { ',', '*', '\r' }) { };

        // Only "$FRCMD", "1" and "_Ping" count as fields. Nothing after '*' adds to the count.
        assertEquals(3, sentence.getFieldCount());
        assertEquals("_Ping", sentence.getField(2));
        // getBinaryField gives the raw bytes of field 1, which decode back to "1".
        assertEquals("1", new String(sentence.getBinaryField(1), "UTF-8"));
    }

}
