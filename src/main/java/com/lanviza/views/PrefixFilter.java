package com.lanviza.views;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a prefix.
 */
public class PrefixFilter implements FilenameFilter {

    private final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Case-sensitive match on the bare file name; dir is ignored.
        return name.startsWith(prefix);
    }
}
