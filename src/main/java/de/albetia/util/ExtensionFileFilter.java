package de.albetia.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter with a list of extensions (extension filters as used by the
 * operating system). The list of extension can be in the description of this
 * filter. The matching of extension is not case sensitive.
 */
public class ExtensionFileFilter extends javax.swing.filechooser.FileFilter {

    /**
     * Keys are lower-cased extensions without the dot. The value is this filter and is only tested
     * for non-null.
     */
    private Hashtable Filters = null;
    private String Description = null;
    /**
     * Cached result of getDescription. Every setter resets it to null so it is rebuilt on the next
     * call.
     */
    private String FullDescription = null;
    /**
     * Defaults to true, so the extension list is appended unless turned off.
     */
    private boolean UseExtensionsInDescription = true;

    public ExtensionFileFilter() {
	this.Filters = new Hashtable();
    }

    /**
     * Create a file filter that filters on the given extension.
     */
    public ExtensionFileFilter(String extension) {
	this(extension, null);
    }

    /**
     * Create a file filter that filters on the given extension and uses the
     * given description.
     */
    public ExtensionFileFilter(String extension, String description) {
	this();
	if (extension != null)
	    addExtension(extension);
	if (description != null)
	    setDescription(description);
    }

    /**
     * Creates a file filter from the given string array. Example: String
     * {"gif", "jpg"} will filter on .gif and .jpg extensions.
     */
    public ExtensionFileFilter(String[] extensions) {
	this(extensions, null);
    }

    /**
     * Creates a file filter from the given string array and the given
     * description. Example: String {"gif", "jpg"} will filter on .gif and .jpg
     * extensions.
     */
    public ExtensionFileFilter(String[] extensions, String description) {
	this();
	// extensions and each of its elements must be non-null, because addExtension lower-cases each
	// one.
	for (int i = 0; i < extensions.length; i++) {
	    // add filters one by one
	    addExtension(extensions[i]);
	}
	if (description != null)
	    setDescription(description);
    }

    /**
     * Returns true if this file should be shown in the directory pane, false if
     * it shouldn't.
     * 
     * @see #getExtension
     */
    public boolean accept(File file) {
	if (file != null) {
	    // Directories are always accepted so the user can still navigate.
	    if (file.isDirectory())
		return true;
	    // Files without an extension are rejected.
	    if (getExtension(file) != null
		    && this.Filters.get(getExtension(file)) != null)
		return true;
	}
	return false;
    }

    /**
     * Return the extension portion of the file's name .
     * 
     * @see #getExtension
     * @see FileFilter#accept
     */
    public String getExtension(File file) {
	if (file != null) {
	    String filename = file.getName();
	    int i = filename.lastIndexOf('.');
	    // i > 0 means a leading dot is not an extension, so ".profile" has none. The upper bound
	    // rejects a trailing dot. For example, "Photo.JPG" gives "jpg".
	    if (i > 0 && i < filename.length() - 1) {
		return filename.substring(i + 1).toLowerCase();
	    }
	}
	return null;
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     * 
     * For example: the following code will create a filter that filters out all
     * files except those that end in ".jpg" and ".tif":
     * 
     * ExtensionFileFilter filter = new ExtensionFileFilter();
     * filter.addExtension("jpg"); filter.addExtension("tif");
     */
    public void addExtension(String extension) {
	if (this.Filters == null) {
	    this.Filters = new Hashtable(5);
	}
	// Lower-casing here and in getExtension makes matching case-insensitive. Adding the same
	// extension again has no further effect.
	this.Filters.put(extension.toLowerCase(), this);
	// The extension list changed, so the cached description must be rebuilt.
	this.FullDescription = null;
    }

    /**
     * Returns the human readable description of this filter. For example: "JPEG
     * and GIF Image Files (.jpg, .gif)"
     */
    public String getDescription() {
	if (this.FullDescription == null) {
	    // The list is appended when there is no description or the flag is set. Order follows
	    // Hashtable iteration, not insertion. With no description and no extensions the result is
	    // "()". "Images" with only jpg gives "Images (.jpg)".
	    if (this.Description == null || isExtensionListInDescription()) {
		this.FullDescription = (this.Description == null) ? "(" : this.Description + " (";
		// build the description from the extension list
		Enumeration extensions = this.Filters.keys();
		if (extensions.hasMoreElements()) {
		    this.FullDescription += "." + (String) extensions.nextElement();
		    while (extensions.hasMoreElements()) {
			this.FullDescription += ", ."
				+ (String) extensions.nextElement();
		    }
		}
		this.FullDescription += ")";
	    } else {
		this.FullDescription = this.Description;
	    }
	}
	return this.FullDescription;
    }

    /**
     * Sets the human readable description of this filter. For example:
     * filter.setDescription("Gif and JPG Images");
     * 
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public void setDescription(String description) {
	this.Description = description;
	this.FullDescription = null;
    }

    /**
     * Determines whether the extension list (.jpg, .gif, etc) should show up in
     * the human readable description. Only relevent if a description was
     * provided in the constructor or using setDescription();
     * 
     * @see getDescription
     * @see setDescription
     * @see isExtensionListInDescription
     */
    public void setExtensionListInDescription(boolean b) {
	this.UseExtensionsInDescription = b;
	this.FullDescription = null;
    }

    /**
     * Returns whether the extension list (.jpg, .gif, etc) should show up in the
     * human readable description.
     * 
     * @see getDescription
     * @see setDescription
     * @see setExtensionListInDescription
     */
    public boolean isExtensionListInDescription() {
	return this.UseExtensionsInDescription;
    }
}
