/*
 * Bundles Sentence objects to send as one command, together with a requiresAck flag and an
 * optional callback. Every constructor ends in the list constructor, so sentences is never null,
 * and the other overloads only supply defaults (false, null) or add a single sentence.
 */
package com.obmelio.core.network;

import com.obmelio.core.async.ICallback;
import com.obmelio.core.nmea.Sentence;

import java.util.ArrayList;
import java.util.List;

public class OutgoingCommand {

    public final List<Sentence> sentences;
    public final boolean requiresAck;
    public final ICallback callback;

    public OutgoingCommand(List<Sentence> sentences, boolean requiresAck, ICallback callback) {
        // A supplied list is stored as given, not copied, so later changes by the caller show up
        // in the command.
        if(sentences == null)
            this.sentences = new ArrayList<>();
        else
            this.sentences = sentences;

        this.requiresAck = requiresAck;
        this.callback = callback;
    }

    public OutgoingCommand(Sentence sentence, boolean requiresAck, ICallback callback) {
        this(new ArrayList<Sentence>(), requiresAck, callback);
        addSentence(sentence);
    }

    public OutgoingCommand(Sentence sentence) {
        this(sentence, false, null);
    }

    public OutgoingCommand(List<Sentence> sentences) {
        this(sentences, false, null);
    }

    public OutgoingCommand(boolean requiresAck, ICallback callback) {
        this(new ArrayList<Sentence>(), requiresAck, callback);
    }

    public OutgoingCommand() {
        this(new ArrayList<Sentence>(), false, null);
    }

    public void addSentence(Sentence sentence) {
        if(sentence != null)
            sentences.add(sentence);
    }

    /**
     * Returns the first sentence and throws IndexOutOfBoundsException when no sentence was added.
     */
    public Sentence getSentence() {
        return sentences.get(0);
    }
}
