/*
 * Orders provinces for summaries: nulls first, then centers by ascending SummaryOrder, then
 * non-centers, with ties broken by case-insensitive name. Province.SUMMARY_CENTER_ORDER holds a
 * shared instance.
 */
package de.albetia.diplomacy.map;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sort Provinces by their SummaryOrder (non-centers must be last in order)
 */
class SummaryComparator implements Comparator, Serializable
{
    private static final long serialVersionUID = 2468257488268062225L;
    
    public int compare(Object a, Object b) {
        Province aProv = (Province) a;
        Province bProv = (Province) b;
        if (aProv == null)
            if (bProv == null)
                return 0;
            else
                return -1;
        if (bProv == null)
            return 1;
        // A non-center sorts after any center; two non-centers compare by name only.
        if (!aProv.Center)
            if (!bProv.Center)
                return aProv.compareTo(bProv);
            else
                return 1;
        if (!bProv.Center)
            return -1;
        // Example: orders 2 and 5 give -1 without comparing names.
        if (aProv.SummaryOrder < bProv.SummaryOrder)
            return -1;
        if (aProv.SummaryOrder > bProv.SummaryOrder)
            return 1;
        return aProv.compareTo(bProv);
    }

    /**
     * All instances are equal, so hashCode returns a constant.
     */
    public boolean equals(Object a) {
        if (a instanceof SummaryComparator)
            return true;
        return false;
    }

    public int hashCode() {
        return 1;
    }
}
/* end of file SummaryComparator.java */
