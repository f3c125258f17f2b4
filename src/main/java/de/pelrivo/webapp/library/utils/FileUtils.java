package de.pelrivo.webapp.library.utils;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {

    /**
     * Makes a name the page gives usable as a file name: path separators, characters that file
     * systems reject and control characters become "_", and surrounding blanks and dots are
     * dropped. "My Show: Part 1/2.mp3" gives "My Show_ Part 1_2.mp3". Null gives null.
     */
    public static String createValidFileName(String name) {
        if (name == null) {
            return null;
        }
        String valid = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return StringUtils.strip(valid, " .");
    }
}
