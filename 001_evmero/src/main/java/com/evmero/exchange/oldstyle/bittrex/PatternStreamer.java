/*
 * Gathers every capture group of every match, in order, and returns them as a stream.
 */
package com.evmero.exchange.oldstyle.bittrex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** uses a regex pattern to stream the captured groups of every match */
public final class PatternStreamer {
    private final Pattern pattern;

    public PatternStreamer(String regex) {
        pattern = Pattern.compile(regex);
    }

    public PatternStreamer(Pattern regex) {
        pattern = regex;
    }

    /**
     * Groups are collected eagerly into a list first. A group that took no part in a match adds
     * null, and a pattern without groups yields an empty stream.
     */
    public Stream<String> results(CharSequence input) {
        List<String> list = new ArrayList<String>();
        Matcher m = pattern.matcher(input);
        while (m.find())
            for (int idx = 1; idx <= m.groupCount(); ++idx) {
                list.add(m.group(idx));
            }
        return list.stream();
    }
}
