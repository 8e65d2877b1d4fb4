package de.albetia.diplomacy.map;

import de.albetia.helper.SerializationHelper;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A SubProvince is a Province coast (or the inland part) which may have
 * units (part of a Province may be sea)
 */
public final class SubProvince implements Comparable, Serializable
{
    private static final long serialVersionUID = -3916437008350769328L;
    
    Province Province;
    int         CoastType;    // 0 is the inland part
    transient Point2D Position = new Point2D.Double();
    /**
     * Kept sorted by compareTo: by province name ignoring case, then by coast type.
     */
    TreeSet     Moves = new TreeSet();

    SubProvince() { }

    void write(MapData mapData, PrintWriter writer) throws IOException
    {
        Country start = null;
        for (Iterator it = mapData.Countries.iterator(); it.hasNext(); ) {
            Country c = (Country) it.next();
            // Only the first country listing this as a start unit is written.
            if (c.StartUnits.contains(this)) {
                start = c;
                break;
            }
        }
        writer.println("\t\t<COAST Type=\"" 
            + Coast.getCoastAbbreviation(CoastType)
            + "\" X=\"" + Position.getX() + "\" Y=\"" + Position.getY()
            + "\"" 
            + (start == null ? "" 
                : " StartUnit=\"" + start.getAbbreviation() + "\"")
            + ">");
        // Write moves to:
        //	for railways/gateways the connections in list order,
        //	for all other provinces alphabetic order
        for (Iterator it = (Province.isRailway() || Province.isGateway()) 
            ? Province.SpecialSubProvinces.iterator() : Moves.iterator(); 
            it.hasNext(); ) {
            SubProvince sub = (SubProvince) it.next();
            // Coast types 0 and 1 are written without a Coast attribute.
            writer.println("\t\t\t<MOVE Province=\"" 
                + sub.Province.Abbreviation + "\""
                    + (sub.CoastType == Coast.LAND
                        || sub.CoastType == Coast.SEA
                        ? ""
                        : " Coast=\"" + Coast.getCoastAbbreviation(sub.CoastType) 
                            + "\"" )
                    + "/>");  
        }
        writer.println("\t\t</COAST>");
    }

    /** returns a reference to the Province containing this SubProvince */
    public Province getProvince() {
        return Province;
    }

    /** 
     * returns the coast of this SubProvince 
     * @see de.albetia.diplomacy.map.Coast
     */
    public int getCoast() {
        return CoastType;
    }

    /**
     * returns true, when this section is a sea connection
     */
    public boolean isSea() {
        // Every coast type other than 0 counts as sea, including 1, which isCoast excludes.
        if (CoastType != Coast.LAND)
            return true;
        return false;
    }

    /** returns all SubProvinces which are reachable 
    */
    public SortedSet getMoves() {
        return Collections.unmodifiableSortedSet(Moves);
    }

    /** returns true, if this unit can move to dest without checking its order */
    public boolean canMoveTo(SubProvince dest) {
        return Moves.contains(dest);
    }

    /** Checks whether there exists a connection to the Province given */
    public boolean canSupport(Province prov) {
        // Compared by identity against each destination's Province.
        for (Iterator it = Moves.iterator(); it.hasNext(); )
            if (prov == ((SubProvince) it.next()).getProvince())
                return true;                  
        return false;
    }

    /** returns true if this Unit can be used for a convoy without checking its order */
    public boolean canConvoy() {
        // Needs a non-inland part in a sea Province or in a coastal-convoy Province.
        if (CoastType != Coast.LAND && (getProvince().isSea() || getProvince().coastalConvoy()))
            return true;
        return false;
    }

    public String getUnitText() {
        return (isSea())
            ? ((getProvince().isSea())
                 ? ("fleet in the " + this)
                 : ("fleet in " + this))
            : ("army in " + this);
    }

    public boolean equals(Object other) {
        if (other == this || ((other instanceof SubProvince) && compareTo(other) == 0))
            return true;
        return false;
    }

    /**
     * Orders by Province name ignoring case, then by coast type; equals and hashCode follow this.
     */
    public int compareTo(Object other) {
        SubProvince that = (SubProvince) other;
        int ret = Province.compareTo(that.Province);
        return ret == 0 ? (CoastType - that.CoastType) : ret;
    }

    public int hashCode() {
        // Equal SubProvinces share Province and coast, so they hash alike; e.g. a Province hash of
        // 100 with coast 2 gives 602.
        return Province.hashCode() * 6 + CoastType;
    }

    public String getAbbreviation() {
        return Province.Abbreviation + Coast.getCoastShortName(CoastType);
    }

    public boolean isCoast() {
        if (CoastType != Coast.LAND && CoastType != Coast.SEA)
            return true;
        return false;
    }

    public String toString() {
        return Province + Coast.getCoastName(CoastType);
    }

    ////// SERIALIZATION //////

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Position is transient and is written after the default fields; readObject reads it back
        // in this order.
        out.defaultWriteObject();
        SerializationHelper.writePoint2D(out, Position);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Position = SerializationHelper.readPoint2D(in);
    }
}
/* end of file SubProvince.java */
