/*
 * Holds one country's order as a type code plus an ordered list of sub-provinces, with an optional
 * proxy country and coast hint. Each constructor accepts only certain types and a certain place
 * layout, and throws if the layout is not legal. After construction only the result bitmask
 * changes: package code sets it through setResult, which checks the flag combinations each type
 * allows. Equality, ordering and hashing use country, places, coast hint, type and proxy.
 * toString(int, Map) renders the order in short, long, HTML or judge styles, optionally naming the
 * owners of units found in a province-to-unit map.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Coast;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.IdentityNumber;
import de.albetia.helper.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Natural ordering groups orders by country first, so sorting a collection of orders clusters each
 * country's orders together; equals is defined through this ordering.
 */
public final class Order implements Comparable, Serializable {

  private static final long serialVersionUID = -3501957757427676291L;

  // ------------------------------------------------------------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------------------------------------------------------------
  
  private static final int SUBPROVINCES_EXPECTED = 3;
  
  // Order
  private Country Country;
  /**
   * One of the TYPE_* codes; fixed by the constructor and never changed afterwards.
   */
  private int Type;
  /**
   * Places in the order they are named: one for hold, disband, remove, build and proxy; two for
   * move, retreat and two-place support-hold or convoyed moves; three for support-move, convoy,
   * railway and gateway orders; three or more for list-built convoyed moves; none for a waive. The
   * list is not modified after construction.
   */
  private ArrayList SubProvinces = new ArrayList(SUBPROVINCES_EXPECTED);  
  /**
   * Set only by the proxy constructor; stays null for every other type.
   */
  private Country Proxy;
  /**
   * Bitmask of RESULT_* flags; 0 until setResult stores a value.
   */
  private int Result;
  /**
   * Created only for waive orders, which have no places; compareTo and hashCode use it to tell
   * waives of the same country apart. Null for all other types.
   */
  private IdentityNumber Identity;
  /**
   * Stays 0 unless one of the two coast-hint constructors set it; it still takes part in compareTo
   * for every type.
   */
  private int CoastHint = 0;
  
  // Adjudication
  transient int AdjudicatorFlags;
    
  // ------------------------------------------------------------------------------------------------------------------
  // Const
  // ------------------------------------------------------------------------------------------------------------------
  
  public static final int TOSTRING_COUNTRY = 1 << 0;
  /**
   * Together with TOSTRING_COUNTRY these are independent bits that callers OR together and pass to
   * toString(int, Map).
   */
  public static final int TOSTRING_OWNER = 1 << 1;
  public static final int TOSTRING_RESULT = 1 << 2;
  public static final int TOSTRING_SHORT = 1 << 3;
  public static final int TOSTRING_JUDGE = 1 << 4;
  public static final int TOSTRING_HTML = 1 << 5;
  public static final int TOSTRING_CSS = 1 << 6;
  
  /**
   * Plain codes, not bits; compareTo uses their numeric difference as a tie-breaker, so
   * renumbering them changes the sort order.
   */
  public static final int TYPE_HOLD = 1;
  public static final int TYPE_MOVE = 2;
  public static final int TYPE_MOVECONVOY = 3;
  public static final int TYPE_SUPPORTHOLD = 4;
  public static final int TYPE_SUPPORTMOVE = 5;
  public static final int TYPE_CONVOY = 6;
  public static final int TYPE_PROXY = 7;
  public static final int TYPE_RETREAT = 8;
  public static final int TYPE_DISBAND = 9;
  public static final int TYPE_BUILD = 10;
  public static final int TYPE_REMOVE = 11;
  public static final int TYPE_WAIVE = 12;
  public static final int TYPE_MOVERAILWAY = 13;
  public static final int TYPE_MOVEGATEWAY = 14;
  public static final int TYPE_GATEWAY = 15;
  
  /**
   * Bit flags that can be combined; setResult decides which combinations each order type may
   * carry.
   */
  public static final int RESULT_BOUNCE = 1 << 0;
  public static final int RESULT_CUT = 1 << 1;
  public static final int RESULT_DISLODGED = 1 << 2;
  public static final int RESULT_DESTROYED = 1 << 3;
  public static final int RESULT_NOCONVOY = 1 << 4;
  public static final int RESULT_VOID = 1 << 5;
  public static final int RESULT_NOORDER = 1 << 6;
  public static final int RESULT_BLOCKED = 1 << 7;
    
  // ------------------------------------------------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------------------------------------------------
  
  public Order(Country aCountry, int aType) {
    // Waive constructor: accepts only TYPE_WAIVE, stores no places, and gives the order its own
    // identity number so that separate waives of one country do not compare equal.
    if (aCountry == null)
      throw new NullPointerException();
    if (aType != TYPE_WAIVE)
      throw new IllegalArgumentException();
    Country = aCountry;
    Type = aType;
    Identity = IdentityNumber.create();
  }
  
  /**
   * Single-place constructor: hold, disband and remove are accepted for any place, and build only
   * when the place's province is a center. For example, TYPE_BUILD on a non-center province throws
   * IllegalArgumentException.
   */
  public Order(Country aCountry, int aType, SubProvince aFirst) {
    if (aCountry == null || aFirst == null)
      throw new NullPointerException();
    if (aType != TYPE_HOLD && aType != TYPE_DISBAND && aType != TYPE_REMOVE &&
        !(aType == TYPE_BUILD && aFirst.getProvince().isCenter()))
      throw new IllegalArgumentException();
    
    Country = aCountry;
    Type = aType;
    SubProvinces.add(aFirst);
  }
  
  /**
   * Proxy constructor: the unit at aFirst is handed to aProxy; only TYPE_PROXY is accepted.
   */
  public Order(Country aCountry, int aType, SubProvince aFirst, Country aProxy) {
    if (aCountry == null || aFirst == null || aProxy == null)
      throw new NullPointerException();
    if (aType != TYPE_PROXY)
      throw new IllegalArgumentException();
 
    Country = aCountry;
    Type = aType;
    SubProvinces.add(aFirst);    
    Proxy = aProxy;
  }
  
  /**
   * The condition rejects unless one case holds: a retreat or move where aFirst.canMoveTo(aSecond)
   * is true, a convoyed move between two non-sea places, or a support-hold where
   * aFirst.canSupport(aSecond's province) is true.
   */
  public Order(Country aCountry, int aType, SubProvince aFirst, SubProvince aSecond) {
    if (aCountry == null || aFirst == null || aSecond == null)
      throw new NullPointerException();
    if ((aType != TYPE_RETREAT || !aFirst.canMoveTo(aSecond)) &&
        (aType != TYPE_MOVE || !aFirst.canMoveTo(aSecond)) && 
        !(aType == TYPE_MOVECONVOY && !aFirst.isSea() && !aSecond.isSea()) &&
        !(aType == TYPE_SUPPORTHOLD && aFirst.canSupport(aSecond.getProvince())))
      throw new IllegalArgumentException();
    
    Country = aCountry;
    Type = aType;
    SubProvinces.add(aFirst);
    SubProvinces.add(aSecond);
  }
  
  /**
   * Support-hold with a coast hint: rejected if the hint is Coast.SEA, or if the supported place
   * is a coast and the hint is anything but Coast.LAND (&& binds tighter than ||).
   */
  public Order(Country aCountry, int aType, SubProvince aFirst, SubProvince aSecond, int aCoastHint) {
    if (aCountry == null || aFirst == null || aSecond == null)
      throw new NullPointerException();
    if (aType != TYPE_SUPPORTHOLD || !aFirst.canSupport(aSecond.getProvince()) || aCoastHint == Coast.SEA || aCoastHint != Coast.LAND && aSecond.isCoast())
      throw new IllegalArgumentException();
    
    Country = aCountry;
    Type = aType;
    CoastHint = aCoastHint;
    SubProvinces.add(aFirst);
    SubProvinces.add(aSecond);
  }
  
  /**
   * Three-place constructor. Railway moves and gateway orders are checked in their own branches.
   * Any other type must be a support-move or a convoy. A support-move needs
   * aFirst.canSupport(aThird's province). It is refused for a non-sea unit at aSecond aimed at a
   * sea part of a land province, and for a sea unit aimed at the non-sea part of a province that
   * has a Coast.SEA sub-province. A convoy needs a sea aFirst and non-sea aSecond and aThird.
   */
  public Order(Country aCountry, int aType, SubProvince aFirst, SubProvince aSecond, SubProvince aThird) {
    if (aCountry == null || aFirst == null || aSecond == null || aThird == null)
      throw new NullPointerException();
    
    // Railway move: aSecond's province must be a railway whose line contains both ends. The ends
    // must be different objects, since == compares identity.
    if (aType == Order.TYPE_MOVERAILWAY) {
      Province gateway = aSecond.getProvince();
      if (!gateway.isRailway() ||
          (aFirst == aThird) ||
          !gateway.getRailway().contains(aFirst) ||
          !gateway.getRailway().contains(aThird))
        throw new IllegalArgumentException();
    }
    else if (aType == Order.TYPE_MOVEGATEWAY) {
      // Gateway move: start and destination must both be sea or both non-sea, and the gateway's
      // side opposite aFirst's province must be aThird's province.
      Province gateway = aSecond.getProvince();
      if (!gateway.isGateway() ||
              (aFirst.isSea() != aThird.isSea()) ||
              (gateway.getGatewaySide(aFirst.getProvince()) != aThird.getProvince()))
        throw new IllegalArgumentException();
    }
    else if (aType == Order.TYPE_GATEWAY) {
      // Gateway order: aFirst names the gatekeeper province, and aSecond and aThird are checked
      // like the ends of a gateway move.
      Province gatekeeper = aFirst.getProvince();
      if (!gatekeeper.isGateway() ||
              (aSecond.isSea() != aThird.isSea()) ||
              (gatekeeper.getGatewaySide(aSecond.getProvince()) != aThird.getProvince()))
        throw new IllegalArgumentException();
    }
    else if (!(aType == Order.TYPE_SUPPORTMOVE && aFirst.canSupport(aThird.getProvince()) && // check for "valid"
            !(!aSecond.isSea() && !aThird.getProvince().isSea() && aThird.isSea()) && // army cannot move to a coast
            !(aSecond.isSea() && !aThird.isSea() && aThird.getProvince().hasSubProvince(Coast.SEA))) && // fleet cannot support interior
            !(aType == Order.TYPE_CONVOY && aFirst.isSea() && !aSecond.isSea() && !aThird.isSea()))
      throw new IllegalArgumentException();
    
    // Reached only when the branch for aType accepted the three places.
    Country = aCountry;
    Type = aType;
    SubProvinces.add(aFirst);
    SubProvinces.add(aSecond);
    SubProvinces.add(aThird);
  }
  
  /**
   * Support-move with a coast hint. The hint must be LAND, NORTH, SOUTH, WEST or EAST, and the
   * army and fleet checks are the same as in the three-place constructor, written with De Morgan.
   * When the supporting unit is at sea and the hint is not LAND, aThird's coast must be SEA or
   * LAND, and aThird must be sea or its province must lack a sub-province for the hinted coast.
   */
  public Order(Country aCountry, int aType, SubProvince aFirst, SubProvince aSecond, SubProvince aThird, int aCoastHint) {
    if (aCountry == null || aFirst == null || aSecond == null || aThird == null)
      throw new NullPointerException();
    if (aType != TYPE_SUPPORTMOVE ||
            !aFirst.canSupport(aThird.getProvince()) || // check for "valid"
            !(aCoastHint == Coast.LAND || aCoastHint == Coast.NORTH || aCoastHint == Coast.SOUTH || aCoastHint == Coast.WEST || aCoastHint == Coast.EAST) ||
            (!(aSecond.isSea() || aThird.getProvince().isSea() || !aThird.isSea())) || // army cannot move to a coast
            (!(!aSecond.isSea() || aThird.isSea() || !aThird.getProvince().hasSubProvince(Coast.SEA))) || // fleet cannot support interior
            (!(!aSecond.isSea() || aCoastHint == Coast.LAND || ((aThird.getCoast() == Coast.SEA || aThird.getCoast() == Coast.LAND) && (aThird.isSea() || !aThird.getProvince().hasSubProvince(aCoastHint)))))) // coast hint restrictions for fleets
      throw new IllegalArgumentException();
    
    Country = aCountry;
    Type = aType;
    CoastHint = aCoastHint;
    SubProvinces.add(aFirst);
    SubProvinces.add(aSecond);
    SubProvinces.add(aThird);
  }
  
  /**
   * Path constructor for convoyed moves: at least three entries, start and end non-sea, every
   * middle entry able to convoy. Each entry must canSupport the province of the entry before it.
   * For example, army start, sea, sea, land end gives a four-entry path.
   */
  public Order(Country aCountry, int aType, List aSubProvinces) {
    if (aCountry == null || aSubProvinces == null)
      throw new NullPointerException();
    if (aType != TYPE_MOVECONVOY || aSubProvinces.size() < 3)
      throw new IllegalArgumentException();
    
    Country = aCountry;
    Type = aType;  
    Iterator it = aSubProvinces.iterator();
    SubProvince last = null;
    // Each entry is checked against the previous one (last) and appended only after passing. A
    // failure anywhere throws before the constructor returns.
    while (it.hasNext()) {
      SubProvince subprovince = (SubProvince)it.next();
      // A null anywhere in the path is rejected as an illegal argument rather than a
      // NullPointerException.
      if (subprovince == null) {
        throw new IllegalArgumentException();
      }
      else if (last == null) {
        // The first entry is the army's position and must not be sea.
        if (subprovince.isSea() )
          throw new IllegalArgumentException();
      }
      else if (it.hasNext()) {
    	  // Middle entries are convoying places. The final entry (the else branch below) must be
    	  // non-sea and reachable by support from the entry before it.
    	  if( !subprovince.canConvoy() || 
    		  !subprovince.canSupport(last.getProvince()))
        throw new IllegalArgumentException();
      }
      else if (subprovince.isSea() || !last.canSupport(subprovince.getProvince()))
        throw new IllegalArgumentException();
      SubProvinces.add(subprovince);
      last = subprovince;
    }
  }
  
  // ------------------------------------------------------------------------------------------------------------------
  // General Interface
  // ------------------------------------------------------------------------------------------------------------------
  
  public Country getCountry() {
    return Country;
  }
  
  public int getType() {
    return Type;
  }
  
  /**
   * True for the four move kinds only; a retreat is not counted as a move.
   */
  public boolean isMove() {
	  if ( Type == TYPE_MOVE || Type == TYPE_MOVECONVOY || Type == TYPE_MOVEGATEWAY || Type == TYPE_MOVERAILWAY )
		  return true;
	  else
		  return false;
  }
  
  public boolean isSupport() {
	  if ( Type == TYPE_SUPPORTHOLD || Type == TYPE_SUPPORTMOVE )
		  return true;
	  else
		  return false;
  }
  
  /**
   * Throws IndexOutOfBoundsException when aIndex is outside the place list, which happens for any
   * index on a waive.
   */
  public SubProvince getSubProvince(int aIndex) {
    return (SubProvince)SubProvinces.get(aIndex);
  }
  
  public SubProvince getFirst() {
    return getSubProvince(0);
  }

  /**
   * Throws IndexOutOfBoundsException for single-place orders.
   */
  public SubProvince getSecond() {
    return getSubProvince(1);
  }
  
  /**
   * For a single-place order this is the same place as getFirst; for a waive the index is -1 and
   * the call throws.
   */
  public SubProvince getLast() {
    return getSubProvince(SubProvinces.size()-1);
  }
  
  /**
   * Read-only view; callers cannot change the order's places through it.
   */
  public List getSubProvinces() {
    return Collections.unmodifiableList(SubProvinces);
  }
  
  /**
   * Only proxy orders carry a proxy country; every other type throws.
   */
  public Country getProxy() {
    if (Type != TYPE_PROXY)
      throw new UnsupportedOperationException();
    
    return Proxy;
  }
  
  /**
   * Allowed only for the two support types; returns 0 when no hint was given at construction.
   */
  public int getCoastHint() {
    if (!isSupport())
	      throw new UnsupportedOperationException();
    return CoastHint;
  }
    
  // ------------------------------------------------------------------------------------------------------------------
  // Resolution Interface
  // ------------------------------------------------------------------------------------------------------------------
  
  public int getResult() {
    // 0 means no outcome recorded; otherwise a combination of RESULT_* bits accepted by setResult.
    return Result;
  }
  
  /**
   * Package-private, so only resolution code in this package records outcomes. For example, a move
   * given BOUNCE|DISLODGED passes both move checks and is stored. A move given DISLODGED alone
   * throws, because a dislodged move must also have bounced.
   */
  void setResult(int aResult) {
    // result without the dislodged / destroyed flags
    int result = aResult & (RESULT_BOUNCE | RESULT_CUT | RESULT_NOCONVOY | RESULT_VOID | RESULT_NOORDER | RESULT_BLOCKED);
    // Most cases validate the masked value, then break to the shared DESTROYED check below. Cases
    // that return early store aResult without that check.
    switch (Type) {
      case TYPE_REMOVE:
      case TYPE_DISBAND:
      case TYPE_WAIVE:
        // These compare the unmasked aResult, so a dislodged or destroyed flag is rejected for
        // removes, disbands and waives.
        if (aResult != 0 && aResult != RESULT_NOORDER)
          throw new IllegalArgumentException();
        Result = aResult; 
        return;
      case TYPE_RETREAT:
        // A retreat result is either nothing or exactly BOUNCE|DESTROYED, a bounced retreat that
        // is destroyed.
        if (aResult != 0 && aResult != (RESULT_BOUNCE | RESULT_DESTROYED))
          throw new IllegalArgumentException();
        Result = aResult;
        return;
      case TYPE_HOLD:
        if (result != 0 && result != RESULT_NOORDER)
          throw new IllegalArgumentException();
        break;
      case TYPE_MOVE:
      case TYPE_MOVERAILWAY:
        if (result != 0 && result != RESULT_BOUNCE)
          throw new IllegalArgumentException();
        // A dislodged move must also carry BOUNCE.
        if ((aResult & RESULT_DISLODGED) != 0 && ((aResult & RESULT_BOUNCE) == 0))
          throw new IllegalArgumentException();
        break;
      case TYPE_MOVEGATEWAY:
        if (result != 0 && result != RESULT_BOUNCE && result != RESULT_BLOCKED)
          throw new IllegalArgumentException();
        // A dislodged gateway move must also carry BOUNCE or BLOCKED.
        if ((aResult & RESULT_DISLODGED) != 0 && ((aResult & (RESULT_BOUNCE | RESULT_BLOCKED)) == 0))
          throw new IllegalArgumentException();
        break;
      case TYPE_SUPPORTHOLD:
      case TYPE_SUPPORTMOVE:
        if (result != 0 && result != RESULT_VOID && result != RESULT_CUT)
          throw new IllegalArgumentException();
        break;
      case TYPE_CONVOY:
        if (result != 0 && result != RESULT_VOID)
          throw new IllegalArgumentException();
        break;
      case TYPE_MOVECONVOY:
        if (result != 0 && result != RESULT_NOCONVOY && result != RESULT_BOUNCE)
          throw new IllegalArgumentException();
        // A dislodged convoyed move must also carry NOCONVOY or BOUNCE.
        if ((aResult & RESULT_DISLODGED) != 0 && ((aResult & (RESULT_NOCONVOY | RESULT_BOUNCE)) == 0))
          throw new IllegalArgumentException();
        break;
      case TYPE_GATEWAY:
        if (result != 0 && result != RESULT_VOID)
            throw new IllegalArgumentException();
        Result = aResult;
        return;
      // Covers the types without a case, proxy and build, which accept only 0.
      default:
        if (aResult != 0)
          throw new IllegalArgumentException();
        Result = aResult;
        return;
    }
    // DESTROYED is only legal together with DISLODGED. For a hold, DISLODGED|DESTROYED is accepted
    // and DESTROYED alone throws.
    if (((aResult & RESULT_DISLODGED) == 0) && ((aResult & RESULT_DESTROYED) != 0))
      throw new IllegalArgumentException();
    Result = aResult;
  }
    
  // ------------------------------------------------------------------------------------------------------------------
  // Comparison
  // ------------------------------------------------------------------------------------------------------------------
  
  public boolean equals(Object aObject) {
    // A non-Order argument gives false before compareTo's cast could throw.
    return (aObject == this) || ((aObject instanceof Order) && (compareTo(aObject) == 0));
  }
  
  /**
   * Compares by country, then waive status, then the place list by
   * CollectionHelper.COLLECTION_ORDER, then coast hint, then type code, then proxy. A non-Order
   * argument throws ClassCastException at the cast.
   */
  public int compareTo(Object aObject) {
    Order rhs = (Order)aObject;
    
    // if countries differ, we don't have to check anything else;
    int cmpCountry = Country.compareTo(rhs.Country);
    if (cmpCountry != 0)
      return cmpCountry;
    
    // if any is a waive, it's either waive-waive, or the non-waive one is less
    if (Type == TYPE_WAIVE || rhs.Type == TYPE_WAIVE) {
      // A non-waive sorts before a waive of the same country; two waives are ordered by their
      // identity numbers.
      if (Type != TYPE_WAIVE)
        return -1;
      if (rhs.Type != TYPE_WAIVE)
        return 1;
      return Identity.compareTo(rhs.Identity);
    }
    
    // compare source and everything
    int cmpSrc = CollectionHelper.COLLECTION_ORDER.compare(SubProvinces, rhs.SubProvinces);
    // The place list is compared before the type, so orders from the same places sort next to each
    // other whatever their type.
    if (cmpSrc != 0)
      return cmpSrc;

    int coast = CoastHint - rhs.CoastHint;
    if (coast != 0)
        return coast;

    // Type codes are 1 to 15, so this subtraction cannot overflow.
    int cmpType = Type - rhs.Type;
    if (cmpType != 0)
      return cmpType;
    
    // Both orders have the same type here, so both proxies are set when this runs.
    if (Type == TYPE_PROXY)
      return Proxy.compareTo(rhs.Proxy);

    return 0;
  }    
  
  /**
   * Non-waive orders hash by the province of their first place; waives have no places and hash by
   * their identity number instead.
   */
  public int hashCode() {
    if (Type == TYPE_WAIVE)
      return Identity.hashCode();
    return getFirst().getProvince().hashCode();
  }
    
  public static final Comparator UNIQUE_ORDER = new UniqueOrderComparator();
  
  /**
   * Uses the abbreviation under TOSTRING_SHORT and the full name otherwise, escaped for XML under
   * TOSTRING_HTML.
   */
  private String getProvinceText(SubProvince aSubProvince, int aFlags) {
    String text;
    if ((aFlags & TOSTRING_SHORT) != 0)
      text = aSubProvince.getAbbreviation();
    else
      text = aSubProvince.toString();
    
    if ((aFlags & TOSTRING_HTML) != 0) {
      return StringHelper.toXML(text);
    }
    
    return text;
  }
  
  /**
   * The unit kind comes from the place: a sea place gives a fleet, anything else an army. For
   * example, a sea place with abbreviation X in short style renders as "F X".
   */
  private String getUnitText(SubProvince aSubProvince, int aFlags) {
    if ((aFlags & TOSTRING_SHORT) != 0) {
      if (aSubProvince.isSea())
        return new StringBuffer("F ").append(getProvinceText(aSubProvince, aFlags)).toString();
      else
        return new StringBuffer("A ").append(getProvinceText(aSubProvince, aFlags)).toString();
    }
    else {
      if (aSubProvince.isSea())
        return new StringBuffer("Fleet ").append(getProvinceText(aSubProvince, aFlags)).toString();
      else
        return new StringBuffer("Army ").append(getProvinceText(aSubProvince, aFlags)).toString();
    }
  }
  
  /**
   * Renders the country prefix, the type-specific body, a closing period in judge style with
   * country, and then the result suffix. aUnits is consulted only when TOSTRING_OWNER is set and
   * the map is not null.
   */
  public String toString(int aFlags, Map aUnits) { // aUnits :: Map<Province, Unit*>
    // Short style uses "-", HTML uses an arrow entity, and plain long style uses " -> ".
    String target = ((aFlags & TOSTRING_SHORT) != 0)
        ? "-"
        : ((aFlags & TOSTRING_HTML) != 0) ? " &#8594; " : " -> ";
    
    // Country has its own flag constants, so the matching bits are translated rather than passed
    // through.
    int countryflags = 0;
    if ((aFlags & TOSTRING_SHORT) != 0)
      countryflags |= Country.TOSTRING_SHORT;
    if ((aFlags & TOSTRING_HTML) != 0)
      countryflags |= Country.TOSTRING_HTML;
    if ((aFlags & TOSTRING_CSS) != 0)
      countryflags |= Country.TOSTRING_CSS;
    
    StringBuffer sb = new StringBuffer();
    
    if ((aFlags & TOSTRING_COUNTRY) != 0)
      sb.append(Country.toString(countryflags)).append(": ");
    
    switch (Type) {
      case TYPE_HOLD:
    	// When the unit in the first province belongs to a different Country object than the
    	// ordering one, that owner is named before the unit.
    	if ((aFlags & TOSTRING_OWNER) != 0 && aUnits != null) {
          Unit u = (Unit)aUnits.get(getFirst().getProvince());
          if (u != null && u.getCountry() != Country) {
            sb.append(u.getCountry().toString(countryflags | Country.TOSTRING_OWNER)).append(" ");
          }
        }
    	
        String orderResult;
        // "No Order Processed" or "NOP" appears only when RESULT, JUDGE and a NOORDER result all
        // apply; otherwise the hold is written as " HOLD" or " H".
        if (((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0) && ((aFlags & TOSTRING_JUDGE) != 0))
        	if ((aFlags & TOSTRING_SHORT) != 0)
        		orderResult = ", " + "NOP";        	 
        	else
        		orderResult =  ", " + "No Order Processed";
        else
        	if ((aFlags & TOSTRING_SHORT) != 0)
        		orderResult = " H";        	 
        	else
        		orderResult = " HOLD";
        	// Runs for every hold, after either branch of the if/else above has chosen
        	// orderResult.
        	sb.append(getUnitText(getFirst(), aFlags)).append(orderResult);        
        
        break;
      case TYPE_MOVE:
      case TYPE_MOVEGATEWAY:
    	  
    	if ((aFlags & TOSTRING_OWNER) != 0 && aUnits != null) {
          Unit u = (Unit)aUnits.get(getFirst().getProvince());
          if (u != null && u.getCountry() != Country) {
            sb.append(u.getCountry().toString(countryflags | Country.TOSTRING_OWNER)).append(" ");
          }
        }
    	 // Only the first and last places are printed, so a gateway move's middle gateway place
    	 // does not appear.
    	 sb.append(getUnitText(getFirst(), aFlags)).append(target).append(getProvinceText(getLast(), aFlags));
    	        	
        break;
      case TYPE_MOVERAILWAY:
      case TYPE_MOVECONVOY:
    	  
    	if ((aFlags & TOSTRING_OWNER) != 0 && aUnits != null) {
          Unit u = (Unit)aUnits.get(getFirst().getProvince());
          if (u != null && u.getCountry() != Country) {
            sb.append(u.getCountry().toString(countryflags | Country.TOSTRING_OWNER)).append(" ");
          }
        }
    	
        // Every place on the path is printed, joined by the target arrow.
        Iterator it = SubProvinces.iterator();
        sb.append(getUnitText((SubProvince)it.next(), aFlags));
        while (it.hasNext())
          sb.append(target).append(getProvinceText(((SubProvince)it.next()), aFlags));
        
        // A two-place convoyed move has no sea places in its list, so " via convoy" marks it;
        // judge style omits the marker.
        if (Type == TYPE_MOVECONVOY && SubProvinces.size() == 2 &&
           !((aFlags & TOSTRING_JUDGE) != 0)) {
          if ((aFlags & TOSTRING_SHORT) != 0)
            sb.append(" vc");
          else
            sb.append(" via convoy");
        }
        break;
      case TYPE_SUPPORTHOLD:
      case TYPE_SUPPORTMOVE:
      case TYPE_CONVOY:
      case TYPE_GATEWAY:
        // Holds the owner of the unit in the second province, inserted just before that unit's
        // text.
        String owner = "";
        if ((aFlags & TOSTRING_OWNER) != 0 && aUnits != null) {
            Unit u;
            // For a gateway order the first owner is looked up at the gatekeeper of the first
            // province, not at the first province itself.
            if (Type == TYPE_GATEWAY)
                u = (Unit) aUnits.get(getFirst().getProvince().getGatekeeper());
            else
                u = (Unit) aUnits.get(getFirst().getProvince());
            if (u != null && u.getCountry() != Country) {
                sb.append(u.getCountry().toString(countryflags | Country.TOSTRING_OWNER)).append(" ");
            }
            u = (Unit) aUnits.get(getSecond().getProvince());
            if (u != null && u.getCountry() != Country) {
                owner = u.getCountry().toString(countryflags | Country.TOSTRING_OWNER) + " ";
            }
        }
        String aorder;
        if ((aFlags & TOSTRING_SHORT) != 0)
        	if (Type == TYPE_CONVOY) 
        		aorder = " C ";        		
        	else
        		aorder = " S ";
        else
        	if (Type == TYPE_CONVOY)
        		aorder = " CONVOY ";
        	else
        		aorder =  " SUPPORT ";
        
        if (Type == TYPE_SUPPORTHOLD  || Type == TYPE_SUPPORTMOVE) {
          
          // The coast hint name, possibly empty, is appended after the support text.
          String suffix = "";
          if ((aFlags & TOSTRING_SHORT) != 0)
            suffix = Coast.getCoastShortName(CoastHint);
          else
            suffix = Coast.getCoastName(CoastHint);
          if ((aFlags & TOSTRING_HTML) != 0)
            suffix = StringHelper.toXML(suffix);
          
          if (Type == TYPE_SUPPORTHOLD)
            sb.append(getUnitText(getFirst(), aFlags)).append(aorder).append(owner).append(getUnitText(getSecond(), aFlags)).append(suffix);
          else
            sb.append(getUnitText(getFirst(), aFlags)).append(aorder).append(owner).append(getUnitText(getSecond(), aFlags))
              .append(target).append(getProvinceText(getLast(), aFlags)).append(suffix);
        }
        else if (Type == TYPE_CONVOY) {
            sb.append(getUnitText(getFirst(), aFlags)).append(aorder).append(owner).append(getUnitText(getSecond(), aFlags)).append(target).append(getProvinceText(getLast(), aFlags));
        }
        else { // TYPE_GATEWAY
            // Judge style puts " SUPPORT " or " S " between the gatekeeper and the unit; other
            // styles use a single space.
            if ((aFlags & TOSTRING_JUDGE) != 0)
                sb.append(getProvinceText(getFirst(), aFlags)).append(aorder).append(owner).append(getUnitText(getSecond(), aFlags)).append(target).append(getProvinceText(getLast(), aFlags));
            else
                sb.append(getProvinceText(getFirst(), aFlags)).append(" ").append(owner).append(getUnitText(getSecond(), aFlags)).append(target).append(getProvinceText(getLast(), aFlags));
        }
        
    	break;
      case TYPE_PROXY:
    	    	
    	// Judge style never prefixes a proxied unit with its owner.
    	if ((aFlags & TOSTRING_OWNER) != 0 && aUnits != null && ((aFlags & TOSTRING_JUDGE) == 0)) {
          Unit u = (Unit)aUnits.get(getFirst().getProvince());
          if (u != null && u.getCountry() != Country)
            sb.append(u.getCountry().toString(countryflags | Country.TOSTRING_OWNER)).append(" ");
        }
    	
    	String porder = "";
    	if ((aFlags & TOSTRING_SHORT) != 0)
    		porder = " P ";
    	else
    	{
    		// The wording " Proxy given to " is used only in judge style with country shown.
    		if (((aFlags & TOSTRING_JUDGE) != 0) && ((aFlags & TOSTRING_COUNTRY) != 0))
    			porder = " Proxy given to ";
    		else
    			porder = " PROXY TO ";
    	}
    	
    	sb.append(getUnitText(getFirst(), aFlags)).append(porder).append(Proxy.toString(countryflags));
    	
        break;
      case TYPE_RETREAT:
    	  // A retreat always has exactly two places, so getSecond is its destination.
    	  sb.append(getUnitText(getFirst(), aFlags)).append(target).append(getProvinceText(getSecond(), aFlags));
    	
    	break;
      case TYPE_DISBAND:
    	String dorder = "";
    	  
      	// Judge style with a NOORDER result rewrites a default disband as "No Order Processed
      	// (DISBAND)" or "NOP (D)".
      	if (((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0) && ((aFlags & TOSTRING_JUDGE) != 0))
      		if ((aFlags & TOSTRING_SHORT) != 0)
      			dorder = ", " + "NOP" + " (D)";
      		else
      			dorder = ", " + "No Order Processed" + " (DISBAND)";
      	else      		
      		if ((aFlags & TOSTRING_SHORT) != 0)
        		dorder = " D";
        	else
        		dorder = " DISBAND";

      	sb.append(getUnitText(getFirst(), aFlags)).append(dorder);
      	
        break;
      case TYPE_BUILD:
    	  
    	  // Short style prints "B " plus the unit; judge style with country writes a sentence;
    	  // every other style writes "BUILD " plus the unit.
    	  if ((aFlags & TOSTRING_SHORT) != 0) {
    		  sb.append("B ").append(getUnitText(getFirst(), aFlags));
    	  }
    	  else 
    	  {
    		  if ((aFlags & TOSTRING_JUDGE) != 0  && (aFlags & TOSTRING_COUNTRY) != 0)
    		  {
        		  if (getFirst().isSea())
        		  {
        			  sb.append("Builds a fleet in ").append(getProvinceText(getFirst(), aFlags));
        		  }
        		  else
        		  {
        			  sb.append("Builds an army in ").append(getProvinceText(getFirst(), aFlags));
        		  }
    		  }
    		  else
    		  {
    			  sb.append("BUILD ").append(getUnitText(getFirst(), aFlags));
    		  }
    	  }
    	  	  
    	  break;
      case TYPE_REMOVE:
    	  
    	  if ((aFlags & TOSTRING_SHORT) != 0) {
    		  // In short style a defaulted remove is marked with a leading "D, ".
    		  if ((((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0) && ((aFlags & TOSTRING_JUDGE) != 0) )) {
    			  sb.append("D, ");
    		  }
    		  
    		  sb.append("R ").append(getUnitText(getFirst(), aFlags));
    	  }
    	  else 
    	  {
    		  if ((aFlags & TOSTRING_JUDGE) != 0 && (aFlags & TOSTRING_COUNTRY) != 0)
    		  {

    			if (((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0))
    				sb.append("Defaults, removing the ");
    			else
    				sb.append("Removes the ");
    				
    			if ((aFlags & TOSTRING_HTML) != 0)
    			{
    				// The sub-province's own unit text is XML-escaped only in HTML style.
    				sb.append(StringHelper.toXML(getFirst().getUnitText()));
    			}
    			else
    			{
    				sb.append(getFirst().getUnitText());
    			}
    				  
    		  }
    		  else
    		  {
    			  if (((aFlags & TOSTRING_JUDGE) != 0) && ((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0))
    				  sb.append("Defaults, ");
    			  
    			  sb.append("REMOVE ").append(getUnitText(getFirst(), aFlags));
    		  }
    	  }
    	  
    	  break;
      case TYPE_WAIVE:
    	  
    	  // A waive has no places, so no branch here reads the place list.
    	  if ((aFlags & TOSTRING_SHORT) != 0) {
    		  sb.append("W");
    	  }
    	  else
    	  {
    		  if ((aFlags & TOSTRING_JUDGE) != 0  && (aFlags & TOSTRING_COUNTRY) != 0)
    		  {
        		  if (((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0))
        			  sb.append("1 build pending");
        		  else
        			  sb.append("Build waived");
    		  }
    		  else
    		  {
    			  if (((aFlags & TOSTRING_JUDGE) != 0) && ((aFlags & TOSTRING_RESULT) != 0) && ((Result & RESULT_NOORDER) != 0))
    				  sb.append("Defaults, ");
				
    			  sb.append("WAIVE");
    		  }
    	  }
    	  
    	  break;
      default:
        // Every constructor accepts only types that have a case above, so this is reached only if
        // Type holds some other value.
        throw new IllegalStateException();
    }
    
    
    // Judge style with country ends the sentence with a period, before any result suffix.
    if (((aFlags & TOSTRING_JUDGE) != 0) && ((aFlags & TOSTRING_COUNTRY) != 0))
    {
    	sb.append(".");
    }

    if ((aFlags & TOSTRING_RESULT) != 0) {
      // The suffix is printed when any bit besides NOORDER is set, or when any result is set
      // outside judge style. Judge style already reports a bare NOORDER in the body. For example,
      // NOORDER alone gives " (*no order*)" without JUDGE and nothing with it.
      if (   ((Result & ~RESULT_NOORDER) != 0)
          || (Result != 0 && (aFlags & TOSTRING_JUDGE) == 0)) {
        // Short codes are each followed by a space, and the last space is cut before the closing
        // brace. For example, BOUNCE|DISLODGED gives " (B DI)".
        if ((aFlags & TOSTRING_SHORT) != 0) {
        	
        	 if ((aFlags & TOSTRING_HTML) != 0)
               sb.append(" <b>(");
        	 else
               sb.append(" (");
        	 
        	if ((((Result & RESULT_NOORDER) != 0) && ((aFlags & TOSTRING_JUDGE) == 0)))
            	sb.append("NO ");
          if ((Result & RESULT_BOUNCE) != 0)
            sb.append("B ");
          if ((Result & RESULT_CUT) != 0)
            sb.append("C ");
          if ((Result & RESULT_VOID) != 0)
            sb.append("V ");
          if ((Result & RESULT_NOCONVOY) != 0)
            sb.append("NC ");
          if ((Result & RESULT_BLOCKED) != 0)
            sb.append("BL ");
          // Outside judge style DESTROYED is shown instead of DISLODGED; judge style never prints
          // DESTROYED and shows DI only when DISLODGED is set.
          if (((Result & RESULT_DESTROYED) != 0) && ((aFlags & TOSTRING_JUDGE) == 0))
            sb.append("DE ");
          else if ((Result & RESULT_DISLODGED) != 0)
            sb.append("DI ");
          
          // remove ending space, add brace
          sb.setLength(sb.length() - " ".length());
          if ((aFlags & TOSTRING_HTML) != 0)
            sb.append(")</b>");
          else
            sb.append(")");
        }
        else { // !TOSTRING_SHORT
        	
        	// In long style the same flags give " (*bounce, dislodged*)", with the trailing ", "
        	// removed before "*)". Judge style adds one more leading space.
        	if ((aFlags & TOSTRING_JUDGE) != 0)
              sb.append(" ");
        	 
        	if ((aFlags & TOSTRING_HTML) != 0)
                sb.append(" <b>(*");
        	else
                sb.append(" (*");
        	 
        	if ((((Result & RESULT_NOORDER) != 0) && ((aFlags & TOSTRING_JUDGE) == 0)))
        		sb.append("no order, ");
        	
          if ((Result & RESULT_BOUNCE) != 0)
            sb.append("bounce, ");
          if ((Result & RESULT_CUT) != 0)
            sb.append("cut, ");
          if ((Result & RESULT_VOID) != 0)
            sb.append("void, ");
          if ((Result & RESULT_NOCONVOY) != 0)
            sb.append("no convoy, ");
          if ((Result & RESULT_BLOCKED) != 0)
              sb.append("blocked, ");
          if (((Result & RESULT_DESTROYED) != 0) && ((aFlags & TOSTRING_JUDGE) == 0))
            sb.append("destroyed, ");
          else if ((Result & RESULT_DISLODGED) != 0)
            sb.append("dislodged, ");
          
          // remove ending separator, add brace
          sb.setLength(sb.length() - ", ".length());
          if ((aFlags & TOSTRING_HTML) != 0)
            sb.append("*)</b>");
          else
            sb.append("*)");
        }
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Plain long style with results and without owners or country, for example "Army X -> Y
   * (*bounce*)".
   */
  public String toString() {
    return toString(Order.TOSTRING_RESULT, null);
  }
   
}
