/*
 * Records the state of one game turn: its number and phase, units and dislodged units keyed by
 * province, center owners, build counts per country, the set of orders and a deadline. Each
 * collection field stays null until its setter fills it, so the are...Known methods, isComplete
 * and getMissingInformation can tell known data from unknown. The single-item add, remove and set
 * methods need their collection to be set first. Orders are checked against the phase and kept in
 * a set sorted by Order.UNIQUE_ORDER. toString(int) renders orders, dislodged units, builds and
 * centers as plain text or HTML.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.helper.CollectionHelper;
import de.albetia.util.IntegerMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Ordering, equality and hashing use Number alone, so two turns with the same number but different
 * phases or contents are equal.
 */
public class Turn implements Comparable, Serializable
{ private static final long serialVersionUID = 4477819139692300523L;      
  private int Number;
  private Phase Phase;
  /**
   * Province to non-dislodged Unit, keyed by the province of the unit's sub-province; null means
   * the units are not known.
   */
  private TreeMap Units;
  /**
   * Province to dislodged Unit; it can only be set in a retreat phase.
   */
  private TreeMap DislodgedUnits;
  /**
   * Province to owning Country; unowned centers have no entry, because setCenters drops null
   * owners.
   */
  private TreeMap Centers;
  /**
   * Built by setOrders with the Order.UNIQUE_ORDER comparator, so there is at most one non-waive
   * order per country and province.
   */
  private TreeSet Orders;
  /**
   * Country to build count, where positive means builds and negative means removals; zero counts
   * are never stored.
   */
  private TreeMap Builds;
  private Date Deadline;
  
  /**
   * The lowest turn number the constructor accepts.
   */
  public static final int NUMBER_FIRST            = 1;  
  /**
   * Bit flags for toString(int), combined with |; for example TOSTRING_HTML | TOSTRING_CENTERS (2
   * + 64 = 66) prints only the centers block, in HTML.
   */
  public static final int TOSTRING_SHORT          = 1;
  public static final int TOSTRING_HTML           = 2;
  public static final int TOSTRING_CSS            = 4;
  public static final int TOSTRING_ORDERS         = 8;
  public static final int TOSTRING_DISLODGEDUNITS = 16;
  public static final int TOSTRING_BUILDS         = 32;
  public static final int TOSTRING_CENTERS        = 64;
  
  /**
   * All collections start as null, so a new turn knows nothing beyond its number and phase.
   */
  public Turn(int number, Phase phase)
  { if ( phase == null )
      throw new NullPointerException();
    if ( number < NUMBER_FIRST )
      throw new IllegalArgumentException();
    Number= number;
    Phase = phase;
  }

  public int getNumber()
  { return Number;
  }

  public Phase getPhase()
  { return Phase;
  }
  
  public boolean areUnitsKnown()
  { if ( Units != null )
      return true;
    else
      return false;
  }
  
  /**
   * Units must be known, or the lookup throws NullPointerException; the result is null for an
   * empty province.
   */
  public Unit getUnit(Province province)
  { return (Unit) Units.get(province);
  }
  
  /**
   * Returns a read-only view, so later addUnit and removeUnit calls show through it; a later
   * setUnits replaces the map and the old view does not see that change.
   */
  public Map/*<Province,Unit>*/ getUnits()
  { return (Units==null) ? null : Collections.unmodifiableMap(Units);
  } 
  
  public boolean areDislodgedUnitsKnown()
  { if ( DislodgedUnits != null )
      return true;
    else
      return false;
  }
  
  /**
   * DislodgedUnits must be known, or this throws NullPointerException.
   */
  public Unit getDislodgedUnit(Province province)
  { return (Unit) DislodgedUnits.get(province);
  }
  
  public Map/*<Province,Unit>*/ getDislodgedUnits()
  { return (DislodgedUnits==null) ? null : Collections.unmodifiableMap(DislodgedUnits);
  } 
  
  public Date getDeadline()
  { return Deadline; 
  }
  
  public void setDeadline(Date deadline)
  { Deadline= deadline;
  }
  
  public boolean areCentersKnown()
  { if ( Centers != null )
      return true;
    else
      return false;
  }
  
  /**
   * Returns null for an unowned center and for a province that is not a center; Centers must be
   * known.
   */
  public Country getCenter(Province province)
  { return (Country) Centers.get(province);
  }
  
  public Map/*<Province,Country>*/ getCenters()
  { return (Centers==null) ? null : Collections.unmodifiableMap(Centers);
  } 
  
  /**
   * Scans every center and matches owners by identity (==). It returns an unmodifiable copy, which
   * is empty when the country owns nothing.
   */
  public SortedSet/*<Province>*/ getCenters(Country country)
  { if ( country == null )
      throw new NullPointerException();
    TreeSet ret= new TreeSet();
    Iterator iter= Centers.entrySet().iterator();
    while ( iter.hasNext() )
    { Map.Entry entry= (Map.Entry) iter.next();
      if ( entry.getValue() == country )
        ret.add(entry.getKey());
    }
    return Collections.unmodifiableSortedSet(ret);
  }
  
  public boolean areBuildsKnown()
  { if ( Builds != null )
      return true;
    else
      return false;
  }
  
  /**
   * A country with no entry yields 0, which matches setBuilds stripping zero counts; Builds must
   * be known.
   */
  public int getBuilds(Country country)
  { Integer ret= (Integer) Builds.get(country);
    if ( ret == null )
      return 0;
    else
      return ret.intValue();
  }
  
  public Map/*<Country,Integer>*/ getBuilds()
  { return (Builds==null) ? null : Collections.unmodifiableMap(Builds);
  } 
  
  public boolean areOrdersKnown()
  { if ( Orders != null )
      return true;
    else
      return false;
  }
  
  /**
   * Scans the orders linearly and matches both country and province by identity. Waive orders are
   * skipped and never returned.
   */
  public Order getOrder(Country country, Province src)
  { Iterator iter= Orders.iterator();
    while ( iter.hasNext() )
    { Order order= (Order) iter.next();
      if ( order.getCountry() == country )
      { if ( order.getType() != Order.TYPE_WAIVE )
        { if ( order.getFirst().getProvince() == src )
            return order;
        }
      }
    }
    return null;    
  }
  
  /**
   * Collects every waive order the country has; any phase other than adjustment throws
   * IllegalArgumentException.
   */
  public Collection/*<Order>*/ getWaiveOrders(Country country)
  { if ( !Phase.isAdjustment() )
      throw new IllegalArgumentException();

    List ret= new ArrayList(4);
    
    Iterator iter= Orders.iterator();
    while ( iter.hasNext() )
    { Order order= (Order) iter.next();
      if ( order.getCountry() == country )
        if ( order.getType() == Order.TYPE_WAIVE )
          ret.add(order);
    }
    
    return Collections.unmodifiableCollection(ret);    
  }
  
  /**
   * Movement phase only. A gateway province is replaced by its gatekeeper before the lookup, so
   * the result is the owner of the unit there, or null.
   */
  public Country getUnitCountry(Province src)
  { if ( !Phase.isMovement() )
      throw new IllegalArgumentException();
    
    // gateways do not have units
    if ( src.isGateway() )
      src= src.getGatekeeper();
    
    Unit unit= getUnit(src);
    if ( unit == null )
      return null;
    else
      return unit.getCountry();
  }
  
  /**
   * Finds the order for the unit in src and follows TYPE_PROXY orders from country to proxy country.
   * Visited countries are recorded: if A hands over to B and B hands back to A, the second visit
   * of A ends the chain with null.
   */
  public Order getOrder(Province src)
  { TreeSet visited= new TreeSet();

    // The check is explicit so that unknown orders fail before the unit lookup.
    if ( Orders == null )
      throw new NullPointerException();
     
    // The chain always starts at the owner of the unit in src, so an order that a non-owner gives
    // for src is reached only through a proxy. For example, if A owns the unit and proxies to B,
    // and B moves it, the result is B's move.
    Country country= getUnitCountry(src);
    if ( country == null )
      return null;

    for ( ; ; )
    { 
      Order order= getOrder(country, src);
      if ( order == null )
        return null;

      if ( order.getType() != Order.TYPE_PROXY )
      { return order;
      }
      else
      { if ( visited.add(country) == false )  
        { // the proxy chain loops
          return null;
        } 
        // The next pass looks up the proxy country's own order for the same province; if it has
        // none, the loop returns null.
        country= order.getProxy();
      }
    }
  }

  public SortedSet/*<Order>*/ getOrders()
  { return (Orders==null)?  null : Collections.unmodifiableSortedSet(Orders);
  }
    
  /**
   * Units and centers are always required, and orders are required unless orders_not_needed is
   * set. Adjustment phases also need builds and retreat phases need dislodged units. Deadline is
   * not checked.
   */
  public boolean isComplete(boolean orders_not_needed)
  { if ( (Units == null) || (Centers == null) || (!orders_not_needed && (Orders == null)) )
      return false;

    if ( Phase.isAdjustment() )
    { if ( Builds == null )
        return false;
    }
    else if ( Phase.isRetreat() )
    { if ( DislodgedUnits == null )
        return false;
    }
    
    return true;
  }
  
  /**
   * Checks the same items as isComplete, in a fixed order, and returns null when nothing is
   * missing.
   */
  public String getMissingInformation(boolean orders_not_needed)
  { List missing= new ArrayList(5);
    
    if ( !areUnitsKnown() )
      missing.add("units");
    if ( !areCentersKnown() )
      missing.add("centers");
    if ( getPhase().isRetreat() && !areDislodgedUnitsKnown() )
      missing.add("dislodged units");
    if ( getPhase().isAdjustment() && !areBuildsKnown() )
      missing.add("builds");
    if ( !orders_not_needed && !areOrdersKnown() )
      missing.add("orders");
    
    switch ( missing.size() )
    { case 0:
      { return null;
      }
      case 1:
      { return (String) missing.get(0);
      }
      // With two items, for example "units and orders".
      case 2:
      { return missing.get(0) + " and " + missing.get(1);
      }
      // With three or more items the last one gets ", and "; for example units, centers and orders
      // give "units, centers, and orders".
      default:
      { StringBuffer buf= new StringBuffer();
        Iterator iter= missing.iterator();
        buf.append((String) iter.next());
        while ( iter.hasNext() )
        { String str= (String) iter.next();
          if ( iter.hasNext() )
            buf.append(", ");
          else
            buf.append(", and "); 
          buf.append(str);
        }
        return buf.toString();
      }
    }
  }

  //--------------------------------------------------------------------------
  
  public void setUnits(Collection/*<Unit>*/ units)
  { if ( units == null )
    { Units= null;
    }
    else
    { TreeMap newUnits= new TreeMap();
      
      // Builds into a new map and assigns it only at the end, so a rejected collection leaves the
      // previous Units in place.
      Iterator iter= units.iterator();
      while ( iter.hasNext() )
      { Unit unit= (Unit) iter.next();
        if ( unit.isDislodged() )
          throw new IllegalArgumentException("The unit is dislodged");
        // put returns the previous value, so a second unit in the same province is caught even
        // when it sits on a different sub-province.
        if ( newUnits.put(unit.getSubProvince().getProvince(), unit) != null )
          throw new IllegalArgumentException("Two units in the same province");
      }
      Units= newUnits;
    }
  }
  
  /**
   * Units must be known; this checks the same rules as setUnits.
   */
  public void addUnit(Unit unit)
  { if ( unit.isDislodged() )
      throw new IllegalArgumentException("The unit is dislodged");
    if ( getUnit(unit.getSubProvince().getProvince()) != null )
      throw new IllegalArgumentException("Two units in the same province");
    Units.put(unit.getSubProvince().getProvince(), unit);
  }
  
  /**
   * Throws NoSuchElementException when the province has no unit.
   */
  public void removeUnit(Province province)
  { if ( Units.remove(province) == null )
      throw new NoSuchElementException("No such unit.");
  }
  
  /**
   * The phase check applies even when clearing with null.
   */
  public void setDislodgedUnits(Collection/*<Unit>*/ units)
  { if ( !Phase.isRetreat() )
      throw new IllegalArgumentException("Not a retreat phase");
    
    if ( units == null )
    { DislodgedUnits= null;
    }
    else
    { TreeMap newDislodgedUnits= new TreeMap();
      
      // Same build-then-assign pattern as setUnits, so a rejected collection leaves DislodgedUnits
      // unchanged.
      Iterator iter= units.iterator();
      while ( iter.hasNext() )
      { Unit unit= (Unit) iter.next();
        if ( !unit.isDislodged() )
          throw new IllegalArgumentException("The unit is not dislodged");
        if ( newDislodgedUnits.put(unit.getSubProvince().getProvince(), unit) != null )
          throw new IllegalArgumentException("Two units in the same province");
      }
      DislodgedUnits= newDislodgedUnits;
    }
  }

  /**
   * DislodgedUnits must already be set, or the lookup throws NullPointerException.
   */
  public void addDislodgedUnit(Unit unit)
  { if ( !Phase.isRetreat() )
      throw new IllegalArgumentException("Not a retreat phase");
    if ( !unit.isDislodged() )
      throw new IllegalArgumentException("The unit is not dislodged");
    if ( getDislodgedUnit(unit.getSubProvince().getProvince()) != null )
      throw new IllegalArgumentException("Two units in the same province");
    DislodgedUnits.put(unit.getSubProvince().getProvince(), unit);
  }

  public void removeDislodgedUnit(Province province)
  { if ( !Phase.isRetreat() )
      throw new IllegalArgumentException("Not a retreat phase");
    if ( DislodgedUnits.remove(province) == null )
      throw new NoSuchElementException("No such unit.");
  }
    
  public void setCenters(Map/*<Province,Country>*/ centers)
  { if ( centers == null )
    { Centers= null;
    }
    else
    { TreeMap newCenters= new TreeMap();
      
      Iterator iter= centers.entrySet().iterator();
      while ( iter.hasNext() )
      { Map.Entry entry= (Map.Entry) iter.next();
        // Every key must be a center province, even when its owner is null.
        if ( !((Province) entry.getKey()).isCenter() )
          throw new IllegalArgumentException("No center in the province");
        if ( newCenters.containsKey(entry.getKey()) )
          throw new IllegalArgumentException("Two owners for the same center");
        // A null owner is dropped, so the center counts as unowned.
        if ( entry.getValue() != null )
          newCenters.put(entry.getKey(), (Country) entry.getValue());
      }
      // Assigned only after every entry passes, so an invalid map leaves Centers unchanged.
      Centers= newCenters;
    }
  }
  
  /**
   * Centers must be known. A null country removes the entry, which keeps the rule that unowned
   * centers have no entry.
   */
  public void setCenter(Province province, Country country)
  { if ( !province.isCenter() )
      throw new IllegalArgumentException("No center in the province");
    if ( country == null )
    { Centers.remove(province);
    }
    else
    { Centers.put(province, country);
    }
  }
  
  /**
   * Class objects for Country and Integer, looked up by name on the first setBuilds call and
   * reused afterwards.
   */
  static Class countryClassCache;
  static Class integerClassCache;
  
  /**
   * Adjustment phase only, even when clearing with null.
   */
  public void setBuilds(Map/*<Country,Integer>*/ builds)
  { if ( !Phase.isAdjustment() )
      throw new IllegalArgumentException("Not a adjustment phase");
    
    if ( builds == null )
    { Builds= null;
    }
    else
    { TreeMap newBuilds= new TreeMap();

      Class countryClass= countryClassCache;
      if ( countryClass == null )
      { try 
        { countryClass= Class.forName("de.albetia.diplomacy.map.Country");
        } 
        catch (ClassNotFoundException e) 
        { throw new NoClassDefFoundError(e.getMessage());
        }
        countryClassCache= countryClass;
      }
      Class integerClass= integerClassCache;
      if ( integerClass == null )
      { try 
        { integerClass= Class.forName("java.lang.Integer");
        } 
        catch (ClassNotFoundException e) 
        { throw new NoClassDefFoundError(e.getMessage());
        }
        integerClassCache= integerClass;
      }
      // Copies builds into newBuilds through CollectionHelper.putAll, passing the Country and
      // Integer classes, and uses the returned map as the new TreeMap.
      newBuilds= (TreeMap) CollectionHelper.putAll(builds, newBuilds, countryClass, integerClass);

      // Strips zero counts so Builds holds only countries that must build or remove; getBuilds and
      // areNoOrdersNeeded read a missing entry as 0.
      Iterator iter= newBuilds.values().iterator();
      while ( iter.hasNext() )
      { if ( ((Integer) iter.next()).intValue() == 0 )
          iter.remove();
      }
      
      Builds= newBuilds;
    }
  }
  
  /**
   * Has no phase check, and Builds must be known. A zero count removes the entry; for example
   * setBuilds(c, -2) records two removals.
   */
  public void setBuilds(Country country, int nr)
  { if ( country == null )
      throw new NullPointerException();
    if ( nr == 0 )
      Builds.remove(country);
    else
      Builds.put(country, new Integer(nr));
  }
  
  public void setOrders(Collection/*<Order>*/ orders)
  { if ( orders == null )
    { Orders= null;
    }
    else
    { TreeSet previousOrders= Orders;

      try 
      { Orders= new TreeSet(Order.UNIQUE_ORDER);
        
        Iterator iter= orders.iterator();
        while ( iter.hasNext() )
        { if ( addOrder((Order) iter.next()) == false )
            throw new IllegalArgumentException("Multiple orders for one unit");
        }
      }
      catch (RuntimeException e)
      { Orders= previousOrders;
        throw e;
      } 
    }
  }

  /**
   * In adjustment phases this is true only when builds are known and the country's count is 0. In
   * other phases it is true only when the relevant units (dislodged ones in retreat) are known and
   * none belongs to the country.
   */
  public boolean areNoOrdersNeeded(Country country)
  { if ( getPhase().isAdjustment() )
    { if ( !areBuildsKnown() )
        return false;
      else if ( getBuilds(country) == 0 )
        return true;
      else
        return false;
    }
    else
    { Map units;
      if ( getPhase().isRetreat() )
        units= DislodgedUnits;
      else
        units= Units;
      
      if ( units == null )
        return false;
      Iterator iter= units.values().iterator();
      while ( iter.hasNext() )
      { if ( ((Unit) iter.next()).getCountry() == country )
          return false;
      }
      return true;
    }
  }

  /**
   * Orders must be known. Each order type is allowed only in its own phase, and an unrecognised
   * type throws IllegalStateException. The result is false when a duplicate is already stored.
   */
  public boolean addOrder(Order order)
  { switch ( order.getType() )
    { case Order.TYPE_HOLD: 
      case Order.TYPE_MOVE: case Order.TYPE_MOVECONVOY:
      case Order.TYPE_SUPPORTHOLD: case Order.TYPE_SUPPORTMOVE: case Order.TYPE_CONVOY:
      case Order.TYPE_PROXY:
      case Order.TYPE_MOVERAILWAY: case Order.TYPE_MOVEGATEWAY: case Order.TYPE_GATEWAY:
      if ( !Phase.isMovement() )
        throw new IllegalArgumentException("Not a movement order.");
      break;

      case Order.TYPE_RETREAT: case Order.TYPE_DISBAND:
      if ( !Phase.isRetreat() )
        throw new IllegalArgumentException("Not a retreat order.");
      break;

      case Order.TYPE_BUILD: case Order.TYPE_REMOVE: case Order.TYPE_WAIVE:
      if ( !Phase.isAdjustment() )
        throw new IllegalArgumentException("Not an adjustment order.");
      break;

      default:
      throw new IllegalStateException();
    }
    
    // TreeSet.add uses the comparator, so a second non-waive order for the same country and
    // province is rejected rather than replaced.
    return Orders.add(order);  
  }
  
  /**
   * TreeSet.remove also matches by the comparator, so any order with the same country and province
   * removes the stored one.
   */
  public boolean removeOrder(Order order)
  { return Orders.remove(order);
  } 

  public boolean equals(Object obj)
  { if ( obj == this )
      return true;
    else if ( obj instanceof Turn )
      return (compareTo(obj) == 0)? true : false;
    else
      return false;
  }
  
  /**
   * Both numbers are at least NUMBER_FIRST, so the subtraction cannot overflow. A non-Turn
   * argument throws ClassCastException.
   */
  public int compareTo(Object other)
  { return Number - ((Turn) other).Number;
  }
 
  public int hashCode()
  { return Number;
  }
  
  public String toString()
  { return Phase.toString();
  }

  public String toString(int flags)
  { int flags_order= Order.TOSTRING_COUNTRY | Order.TOSTRING_OWNER | Order.TOSTRING_RESULT;       
    int flags_unit= Unit.TOSTRING_LIST | Unit.TOSTRING_COUNTRY | Unit.TOSTRING_RETREATS;        
    int flags_country= 0;   
    
    if ( (flags & TOSTRING_SHORT) != 0 )
    { flags_order|= Order.TOSTRING_SHORT;
      flags_unit|= Unit.TOSTRING_SHORT;
      flags_country|= Country.TOSTRING_SHORT;
    }
    if ( (flags & TOSTRING_HTML) != 0 )
    { flags_order|= Order.TOSTRING_HTML;
      flags_unit|= Unit.TOSTRING_HTML;
      flags_country|= Country.TOSTRING_HTML;
    }
    if ( (flags & TOSTRING_CSS) != 0 )
    { flags_order|= Order.TOSTRING_CSS;
      flags_unit|= Unit.TOSTRING_CSS;
      flags_country|= Country.TOSTRING_CSS;
    }
    
    String nl= ((flags & TOSTRING_HTML) != 0) ? "<br/>\n" : "\n";
    
    StringBuffer buffer= new StringBuffer();
    
    // Orders are printed only when known and non-empty. Movement phases also need the units,
    // because the grouping below calls getUnitCountry.
    if ( ((flags & TOSTRING_ORDERS) != 0) && areOrdersKnown() && (Orders.size() != 0) )
    { if ( !getPhase().isMovement() || areUnitsKnown() )
      { Country country;
        Iterator iter;
        Map units= getUnits();

        // The first pass prints only TYPE_PROXY orders, with a blank line between countries.
        country= null;
        iter= getOrders().iterator();
        while ( iter.hasNext() )
        { Order order= (Order) iter.next();
          if ( order.getType() == Order.TYPE_PROXY )
          { if ( (country != null) && (country != order.getCountry()) )
              buffer.append(nl);
            buffer.append(order.toString(flags_order, units));
            buffer.append(nl);
            country= order.getCountry();
          }
        }
        
        
        Country proxy= null;
        // Orders given by the current country for units it does not own, grouped per owning
        // country in a TreeMap and printed after that country's own orders.
        Map other= new TreeMap();

        country= null;
        iter= getOrders().iterator();
        while ( iter.hasNext() )
        { Order order= (Order) iter.next();
          if ( order.getType() != Order.TYPE_PROXY )
          { if ( getPhase().isMovement() )
            { if ( (country == null) && buffer.length() != 0 )
                buffer.append(nl);
              // When the ordering country changes, the held orders for other countries' units are
              // printed first, then a blank line.
              if ( (country != null) && (country != order.getCountry()) )
              { Iterator groupIter= other.values().iterator();
                while ( groupIter.hasNext() )
                { Iterator orderIter= ((Collection) groupIter.next()).iterator();
                  while ( orderIter.hasNext() )
                  { Order other_order= (Order) orderIter.next();
                    buffer.append(other_order.toString(flags_order, units));
                    buffer.append(nl);
                  }
                }
                other.clear();
                buffer.append(nl);
              }
              
              // For example, if A orders the unit in P owned by B through a proxy, that order is
              // held under B and printed after the rest of A's orders.
              Country src_country= getUnitCountry(order.getFirst().getProvince());
              if ( src_country == order.getCountry() )
              { buffer.append(order.toString(flags_order, units));
                buffer.append(nl);
              }
              else
              { if ( !other.containsKey(src_country) )
                { other.put(src_country, new TreeSet());
                }
                ((Collection) other.get(src_country)).add(order);
              }
              
              country= order.getCountry();
            }
            else
            { buffer.append(order.toString(flags_order, units));
              buffer.append(nl);
            }
          }
        }

        // Prints the held orders of the last country, which the loop never reaches because no
        // country change follows it.
        if ( country != null )
        { Iterator groupIter= other.values().iterator();
          while ( groupIter.hasNext() )
          { Iterator orderIter= ((Collection) groupIter.next()).iterator();
            while ( orderIter.hasNext() )
            { Order order= (Order) orderIter.next();
              buffer.append(order.toString(flags_order, units));
              buffer.append(nl);
            }
          }
        }
      }
    }
    
    // Each section after the first is preceded by a blank line.
    if ( ((flags & TOSTRING_DISLODGEDUNITS) != 0) && areDislodgedUnitsKnown() && (DislodgedUnits.size() != 0) )
    { if ( buffer.length() != 0 )
        buffer.append(nl);
      Iterator iter= getDislodgedUnits().values().iterator();
      while ( iter.hasNext() )
      { Unit unit= (Unit) iter.next();
        buffer.append(unit.toString(flags_unit));
        buffer.append(nl);
      }
    }

    if ( ((flags & TOSTRING_BUILDS) != 0) && areBuildsKnown() && (Builds.size() != 0) )
    { if ( buffer.length() != 0 )
        buffer.append(nl);
      Iterator iter= getBuilds().entrySet().iterator();
      while ( iter.hasNext() )
      { Map.Entry entry= (Map.Entry) iter.next();
        buffer.append(((Country) entry.getKey()).toString(flags_country));
        int cnt= ((Integer) entry.getValue()).intValue();
        // For example, -2 prints "Removes 2 units" and 1 prints "Builds 1 unit".
        if ( cnt > 0 )
          buffer.append(": Builds ");
        else
          buffer.append(": Removes ");
        if ( Math.abs(cnt) == 1 )
          buffer.append("1 unit");
        else
        { buffer.append(Math.abs(cnt));
          buffer.append(" units");
        }
        buffer.append(nl);
      }
    }
    
    if ( ((flags & TOSTRING_CENTERS) != 0) && areCentersKnown() )
    { if ( buffer.length() != 0 )
        buffer.append(nl);
      if ( (flags & TOSTRING_HTML) != 0 )
        buffer.append("<b>Centers</b>");
      else
        buffer.append("Centers");
      buffer.append(nl);
      buffer.append(nl);
      // Counts centers per owner with a default of 0. Unowned centers have no entry in Centers, so
      // they are never counted.
      IntegerMap centerCounts= new IntegerMap(new TreeMap(), 0);
      Iterator iter= getCenters().values().iterator();
      while ( iter.hasNext() )
      { Country country= (Country) iter.next();
        centerCounts.increment(country);
      }
      iter= centerCounts.iterator();
      while ( iter.hasNext() )
      { Country country= (Country) iter.next();
        buffer.append(country.toString(flags_country));
        buffer.append(": ");
        buffer.append(centerCounts.get(country));
        buffer.append(nl);
      }
    }
    
    // Trims the last line break, which is 6 characters with HTML ("<br/>\n") and 1 without.
    if ( buffer.length() > 0 )
      buffer.setLength(buffer.length() - nl.length());
    
    return buffer.toString();
  }
}
