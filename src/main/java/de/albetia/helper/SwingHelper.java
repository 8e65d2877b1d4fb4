package de.albetia.helper;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Class provides several static methods for  swing GUI
 * programming.
 */
public final class SwingHelper
{
    /**
     * Hide default constructor.
     */
    private SwingHelper()
    {
    }

    /**
     * Gets the hexadecimal string representation of a color.
     * @param color The color to convert to a string.
     * @return The string representation of the color <code>color</code>.
     */
    public static String getString(final Color color)
    {
        // Setting bit 24 forces seven hex digits so leading zeros survive. Dropping the first
        // digit leaves six, so Color(0, 0, 255) gives "#0000ff". Alpha is discarded.
        final String rgb = Integer.toHexString(0x1000000 | (color.getRGB() & 0xffffff));
        return new StringBuffer("#").append(rgb.substring(1)).toString();
    }

    /**
     * Gets the color represented by a string.
     * @param string The string representation of a color.
     * @return The color represented by the string <code>string</code>.
     * @throws IllegalArgumentException Thrown when the string could not be parsed.
     */
    public static Color getColor(final String string) throws IllegalArgumentException
    {
        final int rgb;

        try {
            if (!string.startsWith("#") || string.length() != 7) {
                throw new IllegalArgumentException();
            }

            // The leading "0" makes a '+' or '-' after '#' a parse error instead of a sign. The
            // resulting color is always opaque.
            rgb = Integer.parseInt(new StringBuffer("0").append(string.substring(1)).toString(), 16);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException(new StringBuffer("Unknown color '").append(string).append("'").toString());
        }

        return new Color(rgb);
    }

    /**
     * Gets the angle in rad between two line segments.
     * @param a The first line.
     * @param b The second line.
     * @return The angle between the two line segments in the range from 0 to 2 PI (360 degress).
     */
    public static double getAngle(final Line2D a, final Line2D b)
    {
        final double dxa = a.getX2() - a.getX1();
        final double dya = a.getY2() - a.getY1();
        final double la = Math.sqrt(dxa * dxa + dya * dya);

        final double dxb = b.getX2() - b.getX1();
        final double dyb = b.getY2() - b.getY1();
        final double lb = Math.sqrt(dxb * dxb + dyb * dyb);

        // Rounding can push the cosine slightly outside [-1, 1], where acos would return NaN. That
        // is why it is clamped.
        double cosangle = (dxa * dxb + dya * dyb) / (la * lb);

        if (cosangle > 1) {
            cosangle = 1;
        } else if (cosangle < -1) {
            cosangle = -1;
        }

        double angle = Math.acos(cosangle);

        // When b turns the other way from a, the acos result is reflected so the full result lies
        // in [0, 2π). Only directions count, not positions. A zero-length line gives NaN.
        if (Line2D.relativeCCW(0, 0, dxa, dya, dxb, dyb) == -1) {
            angle = 2 * Math.PI - angle;
        }

        return angle;
    }

    /**
     * Generates a shape at point <code>to</code> that is pointing from <code>from</code>
     * to this shape.
     * @param from The start point of the arrow.
     * @param to The end point of the the arrow (the tip)
     * @param length The length from the tip to the opposite edge.
     * @param width The width of the arrow.
     * @param filled <code>true</code>, if the arrow should be filled.
     * @return The shape representing an arrow
     */
    public static Shape getArrowHead(
        final Point2D from,
        final Point2D to,
        final double length,
        final double width,
        final boolean filled)
    {
        final GeneralPath arrow = new GeneralPath();
        final double dist = from.distance(to);

        if (dist != 0) {
            // (dx, dy) is the unit direction and (-dy, dx) the perpendicular. For from (0,0), to
            // (10,0), length 4 and width 2, the corners are (6,1) and (6,-1) around the tip
            // (10,0).
            final double dx = (to.getX() - from.getX()) / dist;
            final double dy = (to.getY() - from.getY()) / dist;

            arrow.moveTo(
                (float)(to.getX() - length * dx - width / 2 * dy),
                (float)(to.getY() - length * dy + width / 2 * dx));
            arrow.lineTo((float)to.getX(), (float)to.getY());
            arrow.lineTo(
                (float)(to.getX() - length * dx + width / 2 * dy),
                (float)(to.getY() - length * dy - width / 2 * dx));

            // A filled head returns to the first corner before closing, so it forms a triangle. An
            // unfilled head stays an open V.
            if (filled) {
                arrow.lineTo(
                    (float)(to.getX() - length * dx - width / 2 * dy),
                    (float)(to.getY() - length * dy + width / 2 * dx));
            }
        } else {
            // Coincident points would divide by zero, so the path holds only the tip.
            arrow.moveTo((float)to.getX(), (float)to.getY());
        }

        if (filled) {
            arrow.closePath();
        }
        return arrow;
    }

    /**
     * Generates a color between two colors.
     * @param a The first color.
     * @param b The second color.
     * @param weight Gewichtung der Farben <br>
     *               0=Farbe a, 255=Farbe b
     * @return A color between both <code>a</code> and <code>b</code>.
     */
    public static Color mixColor(
        final Color a,
        final Color b,
        final int weight)
    {
        // Weight is expected in 0..255. Integer division truncates, so black and white at 128 give
        // 128. Components outside 0..255 make the Color constructor throw. Alpha is dropped.
        return new Color(
            (a.getRed() * (255 - weight) + b.getRed() * weight) / 255,
            (a.getGreen() * (255 - weight) + b.getGreen() * weight) / 255,
            (a.getBlue() * (255 - weight) + b.getBlue() * weight) / 255);
    }

    /**
     * Shortens a file path to fit the given width by replacing middle
     * directories with "...".
     * @param name The path to shorten.
     * @param width The available width.
     * @param metric The font metrics used to measure the text.
     * @return The possibly shortened path.
     */
    public static String shrinkPath(final String name, final int width, final FontMetrics metric)
    {
        if (metric.stringWidth(name) <= width) {
            return name;
        }
        // Paths with fewer than two separators are returned unshortened even when too wide.
        int left = name.indexOf(File.separatorChar);

        int right = name.lastIndexOf(File.separatorChar);

        if (left == right) { // keine 2 '/'
            return name;
        }
        // hier bei 2 Slashes
        int limit = metric.stringWidth(name.substring(0, left + 1) + "..." + name.substring(right));

        // If the minimal form "first/.../last" is already too wide, the loop is skipped and it is
        // returned anyway.
        int oldright = right;

        // Wie viel Strings koennen wir einsetzen?
        while (limit <= width) { // hier ist da neue name kleiner als gewolt
            // oldright keeps the last boundary that still fit. The directory added in the final
            // pass that overflows is not used. Widths are summed piece by piece rather than
            // remeasured.
            oldright = right;
            right = name.lastIndexOf(File.separatorChar, right - 1);
            if (right == left) { // nun haben wir 2 Slashes
                break;
            }
            String newtext = name.substring(right, oldright);
            limit += metric.stringWidth(newtext);
        }

        return name.substring(0, left + 1) + "..." + name.substring(oldright);
    }

    /**
     * Invokes a runnable in the swing AWT GUI thread in a synchronized fashion. This call blocks
     * until the runnable has been run. If called from the right thread, it just calls
     * <code>runnable.run()</code>.
     * @param runnable The runnable to invoke.
     */
    public static void invokeAndWait(final Runnable runnable)
    {
        // SwingUtilities.invokeAndWait throws when called on the event dispatch thread, so the
        // runnable is run directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InvocationTargetException e) {
                // Errors and runtime exceptions are rethrown unwrapped, so callers see them as if
                // run() had been called directly. Anything else is only logged.
                if (e.getTargetException() instanceof Error) {
                    throw (Error)e.getTargetException();
                } else if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)e.getTargetException();
                } else {
                    Logger
                        .getLogger("de.albetia")
                        .log(Level.SEVERE, "Unexpected target exception", e.getTargetException());
                }
            } catch (InterruptedException e) {
                // After an interrupt the method returns without further waiting, and the interrupt
                // is kept for the caller. The runnable may still run later.
                Logger.getLogger("de.albetia").log(Level.WARNING, "Execution interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Displays a message dialog in the form of {@link JOptionPane#showMessageDialog(java.awt.Component, Object, String, int)}
     * except that long texts are put into a scrollpane.
     * @param parent The parent window.
     * @param message The message of the dislog.
     * @param text A long additional text to readup.
     * @param title The title of the dialog window.
     * @param messageType The message type as pased to <code>showMessageDialog()</code>.
     */
    public static void showMessageDialog(
        final Window parent,
        final String message,
        final String text,
        final String title,
        final int messageType)
    {
        if (text != null && text.length() != 0) {

            // The line count is the number of newlines plus one. It sets the text area rows
            // through MathHelper.into with 5 and 25.
            int lines = 1;
            final int len = text.length();
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) == '\n') {
                    lines++;
                }
            }

            final JTextArea area = new JTextArea(text, MathHelper.into(lines, 5, 25), 80);
            area.setEditable(false);
            // The caret is set to 0 so the scroll pane opens at the top of the text.
            area.setCaretPosition(0);

            JOptionPane.showMessageDialog(
                parent,
                new Object[] { message, new JScrollPane(area) },
                title,
                messageType);
        } else {
            JOptionPane.showMessageDialog(parent, message, title, messageType);
        }
    }

    /**
     * Gets a list of files from the clipboard.
     * @return The list of files in the clipboard.
     */
    public static List getClipboardFiles()
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable transferable = clipboard.getContents(null);

        if (transferable == null) {
            return null;
        }

        try {
            // Returns a raw List as supplied for javaFileListFlavor. null covers an empty
            // clipboard, a missing flavor and an I/O failure.
            return (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
        } catch (UnsupportedFlavorException ignored) {
            return null;
        } catch (IOException e) {
            Logger
                .getLogger("de.albetia")
                .log(Level.SEVERE, "Exception during clipboard access", e);
            return null;
        }
    }

    /**
     * Determines whether the clipboard currently contains a list of files.
     * @return <code>true</code> if the clipboard currently a list of files.
     */
    public static boolean areFilesInClipboard()
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable transferable = clipboard.getContents(null);

        if (transferable != null) {
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a string from the clipboard.
     * @return The string from the clipboard or <code>null</code> when the clipboard
     *         does not currently contain a string.
     */
    public static String getClipboardText()
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable transferable = clipboard.getContents(null);

        if (transferable == null) {
            return null;
        }

        try {
            return (String)transferable.getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException ignored) {
            return null;
        } catch (IOException e) {
            Logger
                .getLogger("de.albetia")
                .log(Level.SEVERE, "Exception during clipboard access", e);
            return null;
        }
    }

    /**
     * Determines whether the clipboard currently contains a string.
     * @return <code>true</code> if the clipboard currently a string.
     */
    public static boolean isTextInClipboard()
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable transferable = clipboard.getContents(null);

        if (transferable != null) {
            if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a readable description of the data flavors of a transferable.
     * @param transferable The transferable to examine.
     * @return A readable description of the transferable or the empty string when
     *         <code>transferable == null</code>.
     */
    public static String getTransferableDescription(final Transferable transferable)
    {
        final StringBuffer result = new StringBuffer();

        if (transferable == null) {
            return "";
        }

        // Flavors are listed one per line with no trailing newline.
        final DataFlavor[] flavors = transferable.getTransferDataFlavors();

        for (int i = 0; i < flavors.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(flavors[i].toString());
        }

        return result.toString();
    }

    /**
     * Sets a string into the clipboard.
     * @param text The string to set into the clipboard.
     * @throws IllegalStateException Thrown when clipboard busy.
     */
    public static void setClipboardText(final String text) throws IllegalStateException
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null owner means no lostOwnership notification. setContents throws
        // IllegalStateException while the clipboard is unavailable.
        clipboard.setContents(new StringSelection(text), null);
    }

    /**
     * Adds a row to a form in a GridBagLayout: the label, if any, in the first column and the
     * field filling the second.
     */
    public static void addRow(JPanel panel, int row, JLabel label, JComponent field)
    {
        if (label != null) {
            panel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        }
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    }

    /**
     * Sets the text of a label, its mnemonic unless 0, and the field it labels unless
     * <code>null</code>.
     */
    public static void setLabel(JLabel label, String text, int mnemonic, JComponent field)
    {
        label.setText(text);
        if (mnemonic != 0) {
            label.setDisplayedMnemonic(mnemonic);
        }
        if (field != null) {
            label.setLabelFor(field);
        }
    }
}
