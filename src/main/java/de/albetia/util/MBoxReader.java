package de.albetia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader for files in mbox format. The messages use a line terminator of
 * <code>\r\n</code>.
 * 
 */
public class MBoxReader {

    private BufferedReader Reader;

    private boolean EOF;

    /**
     * Creates an MBoxReader from an InputStream.
     * 
     * @param in The InputStream.
     * @throws IOException if the InputStream is not in mbox format.
     */
    public MBoxReader(InputStream in) throws IOException {
        // ISO-8859-1 maps every byte to one char, so any byte content decodes without error.
        this.Reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        // The first separator line is read and dropped here, so each readMessage call starts on a
        // message body.
        String firstLine = this.Reader.readLine();
        // An empty stream is accepted as an empty mbox, and readMessage then returns null.
        if (firstLine == null) {
            this.EOF = true;
        } else {
            if (!firstLine.startsWith("From "))
                throw new IOException("The file is not a mbox.");
        }
    }

    /**
     * Returns the next message in the mbox.
     * 
     * @return The next message or <code>null</code> if the end of the stream
     *         was reached.
     * @throws IOException if an error occurs.
     */
    public String readMessage() throws IOException {
        // A separator followed directly by end of stream gives "" first, then null.
        if (this.EOF)
            return null;
        StringBuffer sb = new StringBuffer();
        while(true) {
            String line = this.Reader.readLine();
            if (line == null) {
                this.EOF = true;
                break;
            }
            int l = line.length();
            int i;
            // i ends at the count of leading '>' characters, which tells separators apart from
            // quoted From lines.
            for (i=0; i<l; i++) {
                if (line.charAt(i) != '>')
                    break;
            }
            if (line.startsWith("From ", i)) {
                // The separator line itself is consumed and not kept.
                if (i == 0)
                    // next message starts, so end this one
                    break;
                else
                    // remove the quoting caracter: >From -> From
                    sb.append(line.substring(1));
            } else {
                sb.append(line);
            }
            sb.append("\r\n");
        }
        // Remove last \r\n
        int l = sb.length();
        // Only a message ending in an empty line (two CRLF) loses its final CRLF, so "a\r\n\r\n"
        // becomes "a\r\n". Otherwise the trailing CRLF stays.
        if (l >= 4 && sb.charAt(l - "\r\n".length() * 2) == '\r'
                && sb.charAt(l - "\r\n".length() * 2 + 1) == '\n'
                && sb.charAt(l - "\r\n".length()) == '\r'
                && sb.charAt(l - "\r\n".length() + 1) == '\n') {
            sb.setLength(l - "\r\n".length());
        }
        return sb.toString();
    }

    /**
     * @see java.io.Reader#close()
     */
    public void close() throws IOException {
        this.Reader.close();
    }

}
