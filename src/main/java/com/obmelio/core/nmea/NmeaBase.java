/*
 * Base for message types that either parse a given Sentence or build one from their own fields.
 * Passing a sentence to the constructor runs the subclass's ParseSentence at once. Otherwise
 * ToSentence calls BuildSentence on first use and caches the result, and toString, ToByteArray and
 * equals all go through ToSentence.
 */
package com.obmelio.core.nmea;

import java.io.UnsupportedEncodingException;

public abstract class NmeaBase {

    private Sentence m_sentence;

    protected NmeaBase() {
        m_sentence = null;
    }

    protected NmeaBase(Sentence sentence) throws UnsupportedEncodingException, NmeaFormatException {
        m_sentence = sentence;
        ParseSentence(m_sentence);
    }

    public Sentence ToSentence() throws Exception {
        // Only a successful build is cached; if BuildSentence throws, the field stays null and the
        // next call tries again.
        if (m_sentence == null) {
            // Build the sentence when needed
            m_sentence = BuildSentence();
        }
        return m_sentence;
    }

    @Override
    public String toString() {
        try {
            return ToSentence().toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public byte[] ToByteArray() throws Exception {
        return ToSentence().toByteArray();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        // Any failure, such as a non-NmeaBase argument, null or a build error, makes equals return
        // false.
        try {
            NmeaBase nmeaObj = (NmeaBase)obj;
            ret = ToSentence().equals(nmeaObj.ToSentence());
        }
        catch (Exception ignored) {
        }

        return ret;
    }

    protected abstract Sentence BuildSentence() throws Exception;
    protected abstract void ParseSentence(Sentence sentence) throws UnsupportedEncodingException, NmeaFormatException;

}
