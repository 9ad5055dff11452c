package com.rensatec.milki.model;

/**
 * The character range of one #tag or @mention; end is exclusive.
 */
public class TextSpan {
    private final int start;
    private final int end;

    public TextSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
