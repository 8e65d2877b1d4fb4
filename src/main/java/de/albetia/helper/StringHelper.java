package de.albetia.helper;

import de.albetia.util.Normalizer;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * Helper class provides common string manipulation routines.
 */
public final class StringHelper
{
    /**
     * Default normalizer implementation for ignoring case.
     */
    public static final Normalizer CASE_NORMALIZER = new CaseNormalizer();

    /**
     * Hide class constructor.
     */
    private StringHelper()
    {
    }

    /**
     * Normalizes a text. All tabulators and newlines are
     * replaced by one space and the amount of spaces
     * between two words is no longer than one space.<br>
     * @param text The text to be normalized.<br>
     * @return The normalized text.
     */
    public static String normalize(String text)
    {
        if (text == null) {
            return null;
        }

        // Carriage returns, newlines and tabs each become one space, so "\r\n" first turns into
        // two spaces.
        String result =
            StringHelper.replaceAll(
                StringHelper.replaceAll(StringHelper.replaceAll(text, "\r", " "), "\n", " "),
                "\t",
                " ");

        // One pass halves each run of spaces without collapsing it, because "    " becomes "  ".
        // The loop repeats until no double space is left.
        while (result.indexOf("  ") != -1) {
            result = StringHelper.replaceAll(result, "  ", " ");
        }

        // After collapsing there is at most one space at either end, so removing a single
        // character is enough. For example, "\r\n a\tb " becomes "a b".
        if (result.startsWith(" ")) {
            result = result.substring(1);
        }
        if (result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Normalize case of a string to be all upper or lower.
     * @param text string to normalize.
     * @return string converted into all upper or lower cases.
     */
    public static String normalizeCase(String text)
    {
        // Each character is folded through upper case and then lower case. A null text throws
        // NullPointerException.
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Copying starts at the first character that folding changes. If none changes, the
            // same instance is returned.
            if (ch != Character.toLowerCase(Character.toUpperCase(ch))) {
                char[] chars = text.toCharArray();
                while (i < length) {
                    chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
                    i++;
                }
                return new String(chars);
            }
        }
        return text;
    }

    /**
     * Normalizes the whitespace of a text and ignore case
     * (see {@link #normalize(String)}
     * and {@link #normalizeCase(String)}.
     * All tabulators and newlines are
     * replaced by one space and the amount of spaces
     * between two words is no longer than one space. Furthermore
     * all characters are either lower or upper cases.
     * @param text The text to be normalized.<br>
     * @return The normalized text.
     */
    public static String normalizeIgnoreCase(String text)
    {
        return normalizeCase(normalize(text));
    }

    /**
     * All occurrences of <code>oldtext</code> in
     * <code>text</code> are replaced by
     * <code>newtext</code>.
     *
     * @param text The text in which <code>oldtext</code>
     *        is to be replaced with <code>newtext</code>.
     * @param oldtext The text to be replaced.
     * @param newtext The replacement text.
     * @return The result of <code>text</code> by
     *        replacing all occurrences of <code>oldtext</code>
     *        with <code>newtext</code>.
     */
    public static String replaceAll(String text, String oldtext, String newtext)
    {
        // An empty oldtext would match at every position and never advance the search, so it is
        // rejected. With no match the same instance is returned unchanged.
        if (oldtext.length() == 0) {
            throw new IllegalArgumentException("oldtext must not be the empty string");
        }

        int pos = text.indexOf(oldtext);
        int oldpos = 0;

        if (pos == -1) {
            return text;
        } else {
            StringBuffer sb;
            // The capacity only presizes the buffer. When the replacement is longer, it adds
            // max(16, 2 * growth) of headroom, so growing by 1 reserves 16 extra characters.
            if (newtext.length() <= oldtext.length()) {
                sb = new StringBuffer(text.length());
            } else {
                sb =
                    new StringBuffer(text.length() + Math.max(16, 2
                        * (newtext.length() - oldtext.length())));
            }

            do {
                sb.append(text.substring(oldpos, pos));

                sb.append(newtext);

                // Searching resumes after the match, so inserted text is never rescanned and
                // matches do not overlap. For example, replaceAll("aaa", "aa", "b") gives "ba".
                oldpos = pos + oldtext.length();

                pos = text.indexOf(oldtext, oldpos);

            } while (pos != -1);

            sb.append(text.substring(oldpos));

            return sb.toString();
        }
    }

    /**
     * Splits the given text <code>text</code> into
     * a set of strings determined by the separator
     * string <code>separator</code>.
     *
     * Similar to
     * <pre>String[] substrings = string.split(separator);</pre>
     *
     * @param text The text to split.
     * @param separator The separator string.
     * @return An array of the resulting substrings.
     */
    public static String[] split(String text, String separator)
    {
        // The first pass only counts, so the array can be sized exactly. Adjacent separators and a
        // leading separator give empty strings. A trailing separator adds no element, and an empty
        // text gives an empty array.
        int start = 0;
        int count = 0;

        // count the substrings
        while (start < text.length()) {
            int pos = text.indexOf(separator, start);

            if (pos == -1) {
                pos = text.length();
            }

            start = pos + separator.length();

            count++;
        }

        // The second pass repeats the same boundaries as the counting pass, so both loops must
        // stay identical.
        String[] substrings = new String[count];

        start = 0;
        int i = 0;

        // split the string
        while (start < text.length()) {
            int pos = text.indexOf(separator, start);

            if (pos == -1) {
                pos = text.length();
            }

            substrings[i] = text.substring(start, pos);

            start = pos + separator.length();

            i++;
        }

        return substrings;
    }

    /**
     * Concatenates parts of strings and inserts separators between them
     * similar to
     * <pre>
     *   return substrings[firstString] + separator + ... + separator + substrings[firstString + numberOfStrings - 1];
     * </pre>
     * @param substrings The set of strings to concatenate.
     * @param firstString The first substring to concatenate.
     * @param numberOfStrings The number of substrings to concatenate.
     * @param separator The separator to insert between the strings.
     * @return The concatenation of the strings with the separator.
     */
    public static String concatenate(
        String[] substrings,
        int firstString,
        int numberOfStrings,
        String separator)
    {
        // The exact length is computed first so the buffer never grows. A numberOfStrings of zero
        // or less yields "". Indexes beyond the array throw ArrayIndexOutOfBoundsException.
        int len = 0;
        if (numberOfStrings > 0) {
            len = substrings[firstString].length();
        }
        for (int i = 1; i < numberOfStrings; i++) {
            len += separator.length() + substrings[firstString + i].length();
        }

        StringBuffer sb = new StringBuffer(len);

        int index = 0;
        if (numberOfStrings > 0) {
            index = substrings[firstString].length();
            // Replacing an empty range at the current end works like an append.
            sb.replace(0, index, substrings[firstString]);
        }
        for (int i = 1; i < numberOfStrings; i++) {
            int offset = index;
            index += separator.length();
            sb.replace(offset, index, separator);
            offset = index;
            index += substrings[firstString + i].length();
            sb.replace(offset, index, substrings[firstString + i]);
        }

        return new String(sb);
    }

    /**
     * Returns the given text in title case where the first letter of each
     * word is a title-case character and the remaining letters are lower-case.
     * @param text String to convert to title case.
     * @return given String in title case.
     */
    public static String toTitleCase(String text)
    {
        if (text == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer(text);
        int length = sb.length();

        for (int i = 0; i < length; i++) {
            char ch = sb.charAt(i);

            // A word starts only at an identifier-start character, so a digit does not start one.
            // For example, "2nd" becomes "2Nd".
            if (Character.isUnicodeIdentifierStart(ch)) {
                sb.setCharAt(i, Character.toTitleCase(ch));
                i++;
                // The loop stops on a non-part character, which the outer i++ then skips. Such a
                // character can never be an identifier start, so nothing is missed.
                for (; i < length; i++) {
                    ch = sb.charAt(i);
                    if (!Character.isUnicodeIdentifierPart(ch)) {
                        break;
                    }
                    sb.setCharAt(i, Character.toLowerCase(ch));
                }
            }
        }

        return new String(sb);
    }

    /**
     * Returns the index of the next occurrence of the
     * specified character in the specified string.
     * If the specified character does not occur in
     * the specified string then the length of the
     * string is returned (and not -1 as in String.indexOf(String)).
     *
     * @param text The string to search for the character.
     * @param ch The character to be searched.
     * @return The index of the specified character or
     *         the length of the string if the character
     *         does not occur.
     */
    public static int indexOf(String text, char ch)
    {
        int result = text.indexOf(ch);

        // Returning the length instead of -1 lets the result serve directly as an exclusive
        // substring end.
        if (result == -1) {
            result = text.length();
        }

        return result;
    }

    /**
     * Returns the index of the next occurrence of the
     * specified character in the specified string starting
     * at <code>pos</code>.
     * If the specified character does not occur in
     * the specified string then the length of the
     * string is returned (and not -1 as in String.indexOf(String)).
     *
     * @param text The string to search for the character.
     * @param ch The character to be searched.
     * @param pos The position where to start searching.
     * @return The index of the specified character or
     *         the length of the string if the character
     *         does not occur.
     */
    public static int indexOf(String text, char ch, int pos)
    {
        int result = text.indexOf(ch, pos);

        if (result == -1) {
            result = text.length();
        }

        return result;
    }

    /**
     * Returns a string that removes whitespace at the end and start of the string.
     * This differs from the builtin method String.trim in that the builtin method
     * trims the end of the string based on the unicode value of the character whereas
     * this method only trims whitespace (i.e. spaces, tabs, carriage returns and
     * line feeds).
     *
     * @param text String to trim.
     * @return The trimmed string.
     */
    public static String trim(String text)
    {
        // Only space, tab, CR and LF are trimmed. An all-whitespace text leaves behind at -1 and
        // yields "".
        int behind = text.length() - 1;

        for (; behind >= 0; behind--) {
            char ch = text.charAt(behind);

            if (!(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
                break;
            }
        }

        int start = 0;

        // The bound start < behind keeps start <= behind + 1, so the substring range stays valid.
        for (; start < behind; start++) {
            char ch = text.charAt(start);

            if (!(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
                break;
            }
        }

        return text.substring(start, behind + 1);
    }

    /**
     * Returns a string that right-trims whitespace at the end of the string.
     * @param text String to trim.
     * @return The trimmed string.
     */
    public static String rtrim(String text)
    {
        int behind = text.length() - 1;

        for (; behind >= 0; behind--) {
            char ch = text.charAt(behind);

            if (!(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
                break;
            }
        }

        return text.substring(0, behind + 1);
    }

    /**
     * Repeat a string <code>repeats</code> times.
     * @param text The string to be repeated.
     * @param repeats The number of times to repeat <code>text</code>.
     * @return The string repeated <code>repeats</code>
     */
    public static String repeat(String text, int repeats)
    {
        // Empty text or a single repeat returns the same instance. Zero repeats gives "", and a
        // negative count throws NegativeArraySizeException from the array allocation.
        if (text.length() == 0 || repeats == 1) {
            return text;
        } else {
            char[] result;

            if (text.length() == 1) {
                char ch = text.charAt(0);

                result = new char[repeats];

                for (int i = 0; i < repeats; i++) {
                    result[i] = ch;
                }
            } else {
                char[] textarray = text.toCharArray();

                result = new char[repeats * textarray.length];

                for (int i = 0; i < repeats; i++) {
                    System.arraycopy(textarray, 0, result, i * textarray.length, textarray.length);
                }
            }

            return new String(result);
        }
    }

    /**
     * Returns <code>true</code> if the string <code>text</code>
     * starts with the string <code>prefix</code> ignoring case.
     * @param text A string.
     * @param prefix A prefix string.
     * @return <code>true</code>, if <code>text</code> starts
     *         with <code>prefix</code> ignoring case.
     */
    public static boolean startsWithIgnoreCase(String text, String prefix)
    {
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Returns <code>true</code> if the string <code>text</code>
     * ends with the string <code>suffix</code> ignoring case.
     * @param text A string.
     * @param suffix A suffix string.
     * @return <code>true</code>, if <code>text</code> ends
     *         with <code>suffix</code> ignoring case.
     */
    public static boolean endsWithIgnoreCase(String text, String suffix)
    {
        // If the suffix is longer than the text, the offset is negative and regionMatches returns
        // false instead of throwing.
        return text.regionMatches(
            true,
            text.length() - suffix.length(),
            suffix,
            0,
            suffix.length());
    }

    /**
     * Searches a string ignoring case and returns the position.
     * @param text The string to search in.
     * @param search The string to search for.
     * @return The position of the <code>search</code> string
     *         or <code>-1</code> if the entire string was completely parsed.
     */
    public static int indexOfIgnoreCase(String text, String search)
    {
        char[] chars = search.toCharArray();
        int n = chars.length;

        // Convert 'search' to the same case as 'text'.
        // ('text' is converted character by character to avoid
        // problems with different cases in unicode).
        for (int i = 0; i < n; i++) {
            chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
        }

        // This is the number of start positions where search still fits. A longer search makes it
        // zero or less and yields -1. An empty search matches at 0.
        int endcount = text.length() - n + 1;

        for (int i = 0; i < endcount; i++) {
            int j = 0;

            // Text characters are folded one by one in the same upper-then-lower way as the
            // search, so no copy of the text is made.
            while (j < n && Character.toLowerCase(Character.toUpperCase(text.charAt(i + j))) == chars[j]) {
                j++;
            }

            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps the given string into lines.
     * That is, adds newlines to a text, preferably at existing newlines
     * or spaces; words longer than the width are cut.
     * The character for a newline is '\n'.
     * @param text The text to wrap.
     * @param width The maximum width of each line.
     */
    public static String wrapLines(final String text, final int width)
    {
        final StringBuffer buffer = new StringBuffer();

        int start = 0;
        final int end = text.length();

        while ((end - start) > width) {
            // width + 1 characters are taken so that a space or newline sitting just past the
            // limit can still be the break.
            final String blocktext = text.substring(start, start + width + 1);
            int index = blocktext.indexOf('\n');

            // The first newline in the block wins over the last space. The break character is
            // dropped and replaced by the appended '\n'.
            if (index == -1) {
                index = blocktext.lastIndexOf(' ');
            }
            if (index != -1) {
                buffer.append(blocktext.substring(0, index));
                start += index + 1;
            } else {
                // With no break character the word is cut hard after exactly width characters.
                buffer.append(blocktext.substring(0, width));
                start += width;
            }

            buffer.append('\n');
        }

        buffer.append(text.substring(start));

        return buffer.toString();
    }

    /**
     * Converts a string so that it can be used inside a
     * XML tag's body.
     * @param text String to convert.
     * @return String that can be used inside XML tags.
     */
    public static String toXML(String text)
    {
        int len = text.length();
        int pos = 0;
        char ch;

        // This scan finds the first character that needs escaping. If there is none, the same
        // instance is returned without any buffer.
        while (true) {
            if (pos == len) {
                return text;
            }
            ch = text.charAt(pos);
            if (ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '&' || ch >= 128) {
                break;
            }
            pos++;
        }

        StringBuffer buffer = new StringBuffer();
        int start = 0;

        // On entry pos indexes a character that needs escaping and ch holds it.
        while (true) {
            buffer.append(text.substring(start, pos));

            if (ch == '"') {
                buffer.append("&quot;");
            } else if (ch == '<') {
                buffer.append("&lt;");
            } else if (ch == '>') {
                buffer.append("&gt;");
            } else if (ch == '&') {
                buffer.append("&amp;");
            } else {
                // apostrophes and non-ASCII characters become numeric character references
                buffer.append("&#");
                // The code is written in decimal, so an apostrophe becomes "&#39;" and 'é' (233)
                // becomes "&#233;". A surrogate pair is one character and one reference.
                int code = text.codePointAt(pos);
                buffer.append(Integer.toString(code));
                buffer.append(';');
                pos += Character.charCount(code) - 1;
            }

            start = pos + 1;
            pos = start;

            while (true) {
                if (pos == len) {
                    buffer.append(text.substring(start));
                    return buffer.toString();
                }
                ch = text.charAt(pos);
                if (ch == '"'
                    || ch == '\''
                    || ch == '<'
                    || ch == '>'
                    || ch == '&'
                    || ch >= 128) {
                    break;
                }
                pos++;
            }
        }
    }

    /**
     * Writes the stack trace to a string.
     * @param throwable The throwable to print.
     * @return The throwable as printed with
     *         <code>throwable.printStackTrace(new PrintWriter())</code>.
     */
    public static String getStackTrace(final Throwable throwable)
    {
        final CharArrayWriter sw = new CharArrayWriter();
        final PrintWriter pw = new PrintWriter(sw);

        throwable.printStackTrace(pw);
        pw.flush();

        // CharArrayWriter does no I/O, so the PrintWriter is not expected to record an error.
        assert !pw.checkError() : "Unexpected error";

        // Platform line separators are turned into "\n", so "\r\n" traces come out the same as on
        // Unix.
        final String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator.equals("\n")) {
            return sw.toString();
        } else {
            return StringHelper.replaceAll(sw.toString(), lineSeparator, "\n");
        }
    }

    /**
     * Returns a message for a "throwable". This is the "message"
     * of the "throwable" if available or otherwise the simple class name
     * split into words and followed by a period.
     * Example: <code>NullPointerException</code> is returned as "Null pointer exception.".
     * @param throwable The "throwable" to get the "message" of.
     * @return The "message" of the "throwable".
     */
    public static String getMessage(final Throwable throwable)
    {
        final String message = throwable.getMessage();

        // An empty message counts as absent.
        if (message == null || message.length() == 0) {
            final String name = throwable.getClass().getName();
            // Only the part after the last '.' is kept. Nested classes keep the '$' from
            // getName().
            final String shortname = name.substring(name.lastIndexOf('.') + 1);

            final StringBuffer result = new StringBuffer();
            final char[] chars = shortname.toCharArray();

            if (shortname.length() > 0) {
                result.append(Character.toUpperCase(chars[0]));
            }

            for (int i = 1; i < shortname.length(); i++) {
                final char ch = chars[i];

                // A space and lower case are used only before a capital followed by a non-capital,
                // so runs of capitals survive. For example, IOException gives "IO exception.".
                if (Character.isUpperCase(ch)
                    && i + 1 < shortname.length()
                    && !Character.isUpperCase(chars[i + 1])) {
                    result.append(' ');
                    result.append(Character.toLowerCase(ch));
                } else {
                    result.append(ch);
                }
            }

            result.append('.');

            return result.toString();
        }

        return message;
    }
}
