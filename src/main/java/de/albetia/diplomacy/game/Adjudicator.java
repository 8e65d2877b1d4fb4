/*
 * Adjudicates one turn of a board game played on a province map. From a turn's units, orders and
 * centers, it fills the caller's empty maps with the resulting units, dislodged units and center
 * owners and returns the next phase, or returns null after adding messages to errors. Movement
 * turns build a strength table (Moves: target province to origin province to Move) and the
 * ConvoyFleets table, then settle void, cut and dislodged supports, convoy paradoxes and move
 * circles in a fixed order. Retreat turns bounce retreats that share a target, and adjustment
 * turns check builds, removes and waives, with OPTION_NMR_YES turning missing orders into default
 * orders collected in nmrOrders. Moves, ConvoyFleets and RealOrders are instance fields rebuilt on
 * each call, and the DFS fields hold state only during one adjustConvoyFleets call, so an instance
 * carries one adjudication at a time.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Coast;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.CollectionHelper;
import de.albetia.util.IntegerMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Rule variants come from one option bit field fixed at construction; each adjudicate call reuses
 * the instance fields below as working state.
 */
public class Adjudicator {

	  /**
	   * Each option is a pair: the zero value is the default and the other is its bit. OR the
	   * chosen bits together for the constructor, e.g. OPTION_NMR_YES | OPTION_RULE_IX7_STRICT
	   * gives 0x10004.
	   */
	  public static final int OPTION_RULE_XII5_ARMYNOTCONVOYED     = 0x0;
	  public static final int OPTION_RULE_XII5_SUPPORTNOTCUT       = 0x1;
	  public static final int OPTION_RULE_IX7_RELAXED              = 0x0;
	  public static final int OPTION_RULE_IX7_STRICT               = 0x4;
	  public static final int OPTION_RULE_XII3_ONE_SUCCESSFUL      = 0x0;
	  public static final int OPTION_RULE_XII3_ALL_SUCCESSFUL      = 0x8;
	  public static final int OPTION_NMR_NO                        = 0x0;
	  public static final int OPTION_NMR_YES                       = 0x10000;
	  public static final int OPTION_PROXY_NO                      = 0x0;
	  public static final int OPTION_PROXY_YES                     = 0x20000;
	  public static final int OPTION_NOORDER_NORMAL                = 0x0;
	  public static final int OPTION_NOORDER_IGNORE                = 0x40000;

	/**
	 * Masks isolate one option from Options before it is compared with its value constants. The
	 * XII5 mask covers two bits, so any non-zero value in them, not only 0x1, takes the
	 * non-ARMYNOTCONVOYED path in the cyclic paradox step.
	 */
	public static final int OPTION_RULE_XII5_MASK        = 0x00003;
	    public static final int OPTION_RULE_IX7_MASK         = 0x00004;
	    public static final int OPTION_RULE_XII3_MASK        = 0x00008;
	    public static final int OPTION_NMR_MASK              = 0x10000;
	    public static final int OPTION_PROXY_MASK            = 0x20000;
	    public static final int OPTION_NOORDER_MASK          = 0x40000;
	
	private int Options;
	
	/**
	 * Strength table of the movement phase: a target province maps to a TreeMap from origin
	 * province to Move. A unit that stays put is stored under its own province as both key and
	 * origin, so moves.containsKey(to) tells whether a unit holds the target.
	 */
	private TreeMap Moves;
	
	/**
	 * Maps an army's origin province to the provinces of fleets whose convoy orders match that
	 * army's convoyed move; adjustConvoyFleets prunes these collections in place, and isConvoyed
	 * and the paradox step read them.
	 */
	private TreeMap ConvoyFleets;
	
	/**
	 * Orders of the turn that survive setRealOrders, kept in a TreeSet ordered by
	 * Order.UNIQUE_ORDER, which getOrder searches.
	 */
	private SortedSet RealOrders;
	
	/**
	 * Depth-first discovery number of each vertex, with -1 as the default that marks an unvisited
	 * one; set only during adjustConvoyFleets.
	 */
	private IntegerMap DFSTree;
	
	/**
	 * The very collection passed to adjustConvoyFleets, so fleets that doDFS removes here also
	 * vanish from the ConvoyFleets entry.
	 */
	private Collection DFSFleets;
	
	/**
	 * Graph vertices for doDFS: the candidate fleets plus the army's origin and, when different,
	 * its destination.
	 */
	private Collection DFSVertices;
	
	/**
	 * Army origin and destination of the current search; doDFS gives their edges special rules.
	 */
	private Province DFSFrom;
	
	private Province DFSTo;
	
	/**
	 * One attempt on a target province, either a move or a hold. TotalPower is 1 plus each support
	 * added. DislodgePower is the part that may dislodge the unit in the target: it is 0 when
	 * Self, and supports given by the target unit's own country are not counted. Example: an
	 * attack with one support from the attacker's country and one from the defender's ends at
	 * TotalPower 3 and DislodgePower 2.
	 */
	private static class Move {
		Order Order;
		boolean Self;
		int TotalPower;
		int DislodgePower;
	}
	
	public Adjudicator(int options) {
		Options = options;
	}
	
	/**
	 * units, dislodgedUnits, centers, builds and errors must be empty and are filled by the call.
	 * nmrOrders may be null or empty and receives generated default orders. If results is given,
	 * it must be empty and sorted by a UniqueOrderComparator; otherwise results are written into
	 * the orders themselves. The call returns null whenever errors is non-empty, else the
	 * successor phase, and it mutates the turn's orders through AdjudicatorFlags.
	 */
	public Phase adjudicate(final Turn turn, final MapData map, final Map centersOfHomePhase, Map units, Map dislodgedUnits, Map centers, Map builds, Collection nmrOrders, SortedMap results, List errors) {
		if (turn == null)
			throw new IllegalArgumentException("Illegal parameter turn");
		if (map == null)
			throw new IllegalArgumentException("Illegal parameter map");
		if (units == null || !units.isEmpty())
			throw new IllegalArgumentException("Illegal parameter units");
		if (dislodgedUnits == null || !dislodgedUnits.isEmpty())
			throw new IllegalArgumentException("Illegal parameter dislodgedunits");
		if (centers == null || !centers.isEmpty())
			throw new IllegalArgumentException("Illegal parameter centers");
		if (builds == null || !builds.isEmpty())
			throw new IllegalArgumentException("Illegal parameter builds");
		if (nmrOrders != null && !nmrOrders.isEmpty())
			throw new IllegalArgumentException("Illegal parameter nmrorders");
		if (results != null && (!results.isEmpty() || !(results.comparator() instanceof UniqueOrderComparator)))
			throw new IllegalArgumentException("Illegal parameter results");
		if (errors == null || !errors.isEmpty())
			throw new IllegalArgumentException("Illegal parameter errors");

		// A private list replaces null so that default orders can still be collected and given
		// results; the caller does not see them.
		if (nmrOrders == null)
			nmrOrders = new ArrayList();

		  /*
		   * Check turn status.
		   */
		  if (!turn.isComplete(false))
		    errors.add("The information about the "+turn.getMissingInformation(false)+" is missing");

		  /*
		   * Home centers type 4 takes the centers of the home centers phase.
		   */
		  Map Centers;
		  // Once the turn is past the home-centers phase, home centers are judged by the ownership
		  // recorded in centersOfHomePhase. Centers is used later for build legality and for the
		  // removal distances.
		  if (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getPhase().compareTo(map.getHomeCentersPhase()) > 0) {
		    Centers = centersOfHomePhase;
		    if (Centers == null)
		      errors.add("The information about the centers of "+map.getHomeCentersPhase().toShortString()+" is missing");
		  } else {
		    Centers = turn.getCenters();
		  }
		  // The completeness check and the home-phase check are reported together before the call
		  // gives up.
		  if (!errors.isEmpty())
		    return null;

		  // Any unsupported order type aborts the whole adjudication with a single message.
		  if (!setRealOrders(turn.getOrders(), errors))
		    return null;

		  if (turn.getPhase().isMovement()) {
		    for (Iterator it = RealOrders.iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      
		      // Units are found by province, so a unit in a different subprovince of that
		      // province, such as another coast, is reported as missing.
		      Unit unit = turn.getUnit(order.getFirst().getProvince());
		      if (unit == null || unit.getSubProvince() != order.getFirst()) {
		        errors.add("No "+order.getFirst().getUnitText());
		        continue;
		      }
		      
		      /*
		       * Check proxy orders (type 7 is a proxy order).
		       */
		      if ((Options & OPTION_PROXY_MASK) == OPTION_PROXY_NO)
		        if (unit.getCountry() != order.getCountry() || order.getType() == Order.TYPE_PROXY)
		          errors.add("Proxy order not allowed: "+order.toString(3, turn.getUnits()));
		    }


		    /*
		     * Enforce move order existence.
		     */
		    TreeMap orders = new TreeMap();
		    // Every unit gets exactly one entry in orders, keyed by province. Under NMR a missing
		    // order becomes a hold marked RESULT_NOORDER.
		    for (Iterator it = turn.getUnits().values().iterator(); it.hasNext(); ) {
		      Unit unit = (Unit)it.next();
		      boolean addDefault = false;
		      // The default hold is issued in this country's name; a proxy result switches it to
		      // the country that the proxy order names.
		      Country filter = unit.getCountry();
		      
		      /*
		       * Get order.
		       */
		      Order order = getOrder(RealOrders, unit);
		      if (order == null) {
		        if ((Options & OPTION_NMR_MASK) == OPTION_NMR_YES)
		          addDefault = true;
		        else
		          errors.add("The order for "+unit.toString(4)+" is missing");
		      }
		      else if (order.getType() == Order.TYPE_PROXY) {
		        // getOrder returns a proxy order only when the delegation chain found no real
		        // order or looped, so the unit falls back to a default hold under the named proxy
		        // country.
		        filter = order.getProxy();
		        addDefault = true;
		      }
		      else {
		        // Flags are cleared because the steps below only OR result bits into
		        // AdjudicatorFlags, and the order object may carry bits from an earlier run.
		        orders.put(unit.getSubProvince().getProvince(), order);
		        
		        /*
		         * Set unresolved flag.
		         */
		        order.AdjudicatorFlags = 0;
		      }
		      
		      /*
		       * Process missing order with a default hold (type 1), marked as not ordered (0x40).
		       */
		      if (addDefault) {
		        // Default holds are stored like real orders and are also listed in nmrOrders so
		        // that they receive a result later.
		        order = new Order(filter, Order.TYPE_HOLD, unit.getSubProvince());
		        orders.put(unit.getSubProvince().getProvince(), order);
		        nmrOrders.add(order);
		        order.AdjudicatorFlags = Order.RESULT_NOORDER;
		      }
		    }
		    
		    // Missing-order and proxy errors stop the call here, before any strength is computed.
		    if (!errors.isEmpty())
		      return null;

		    
		    /*
		     * Collect convoy fleets (type 6) for convoyable army moves (type 3).
		     */
		    ConvoyFleets = new TreeMap();
		    // A convoy counts only when the fleet is in a sea province and the army in its second
		    // subprovince has a convoyed move with the same start and end subprovinces. If that
		    // move names a route, the fleet must be on it.
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      if (order.getType() == Order.TYPE_CONVOY) {
		        if (!order.getFirst().getProvince().isSea())
		          continue;
		        
		        Order chorder = (Order)orders.get(order.getSecond().getProvince());
		        if (chorder == null || chorder.getType() != Order.TYPE_MOVECONVOY)
		          continue;
		        
		        if (chorder.getFirst() != order.getSecond() || chorder.getLast() != order.getLast())
		          continue;
		        
		        // Strips the army's start and end. For example, the route [origin, F1, F2,
		        // destination] leaves [F1, F2]; an empty list means no route was named.
		        List subprovinces = chorder.getSubProvinces().subList(1, chorder.getSubProvinces().size()-1);
		        if (!subprovinces.isEmpty() && !subprovinces.contains(order.getFirst()))
		          continue;
		        
		        // Fleets are grouped by the army's origin province, the key that isConvoyed and
		        // the paradox step use.
		        Collection fleets = (Collection)ConvoyFleets.get(order.getSecond().getProvince());
		        if (fleets == null) {
		          fleets = new ArrayList();
		          ConvoyFleets.put(order.getSecond().getProvince(), fleets);
		        }
		        
		        fleets.add(order.getFirst().getProvince());
		      }
		    }


		    /*
		     * Resolve convoy routes (0x10) and void supports (0x20).
		     */
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      switch (order.getType()) {
		        case Order.TYPE_MOVECONVOY:
		          {
		            // Null here means that no convoy order matched this army at all.
		            Collection fleets = (Collection)ConvoyFleets.get(order.getFirst().getProvince());
		            // Four cases follow. There may be no matching fleet, or a move back to its own
		            // start subprovince. A route named in the order is checked for missing fleets.
		            // If no route is named, adjustConvoyFleets prunes the fleets and searches for
		            // a path.
		            if (fleets == null) {
		              /*
		               * No convoy fleets.
		               */
		              order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
		            }
		            else if (order.getFirst() == order.getLast()) {
		              /*
		               * Returning convoy.
		               */
		              order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
		            }
		            else if (order.getSubProvinces().size() > 2) {
		              /*
		               * Provided convoy.
		               */
		              if (order.getSubProvinces().size()-2 > fleets.size()) {
		                /*
		                 * Missing convoy.
		                 */
		                for (Iterator fl = order.getSubProvinces().subList(1, order.getSubProvinces().size()-1).iterator(); fl.hasNext(); ) {
		                  // Only fleets on the named route were collected, so the collection is a
		                  // subset of that route, and a shortfall can appear only when more fleets
		                  // are named than collected. Example: with the route [origin, F1, F2,
		                  // destination] and only F1 convoying, 2 > 1 holds, and F2 being absent
		                  // from the collection sets RESULT_NOCONVOY.
		                  Province fleet = ((SubProvince)fl.next()).getProvince();
		                  if (!fleets.contains(fleet)) {
		                    /*
		                     * Missing convoy fleet.
		                     */
		                    order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
		                  }
		                }
		              }
		            }
		            else {
		              /*
		               * Adjusted convoy.
		               */
		              if (!adjustConvoyFleets(fleets, order.getFirst().getProvince(), order.getLast().getProvince()))
		                order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
		            }
		          }
		          break;
		        
		        // A hold support is void unless the supported province has an order that is not a
		        // move and whose unit stands in exactly the supported subprovince.
		        case Order.TYPE_SUPPORTHOLD:
		          {
		            Order chorder = (Order)orders.get(order.getSecond().getProvince());
		            if (chorder == null) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (chorder.isMove()) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (chorder.getFirst() != order.getSecond()) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		          }
		          break;
		        
		        // A move support is void unless the supported unit has a plain or convoyed move
		        // from the supported subprovince into the same target province, and that move is
		        // not a convoy back to its start.
		        case Order.TYPE_SUPPORTMOVE:
		          {
		            Order supOk = (Order)orders.get(order.getSecond().getProvince());
		            if (supOk == null) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (supOk.getType() != Order.TYPE_MOVE && supOk.getType() != Order.TYPE_MOVECONVOY) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (supOk.getFirst() != order.getSecond()) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (supOk.getLast().getProvince() != order.getLast().getProvince()) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (supOk.getType() == Order.TYPE_MOVECONVOY && supOk.getFirst() == supOk.getLast()) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		            else if (supOk.getLast() != order.getLast() && supOk.getLast().isSea() && supOk.getLast().getCoast() != Coast.SEA && order.getLast().getCoast() != Coast.LAND) {
		              order.AdjudicatorFlags |= Order.RESULT_VOID;
		            }
		          }
		          break;
		      }
		    }


		    /*
		     * Build move orders map.
		     */
		    Moves = new TreeMap();
		    // Plain moves, and convoyed moves that are still possible, enter the table at their
		    // target. Every other listed type, and every failed convoy, becomes a hold in the
		    // unit's own province.
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      switch (order.getType()) {
		        case Order.TYPE_MOVE:
		          addMove(order, turn);
		          break;
		        
		        case Order.TYPE_MOVECONVOY:
		          if ((order.AdjudicatorFlags & Order.RESULT_NOCONVOY) == 0) {
		            addMove(order, turn);
		          }
		          else {
		            /*
		             * Failed convoy order.
		             */
		            addHold(order);
		          }
		          break;
		        
		        case Order.TYPE_HOLD:
		        case Order.TYPE_SUPPORTHOLD:
		        case Order.TYPE_SUPPORTMOVE:
		        case Order.TYPE_CONVOY:
		          /*
		           * Add hold order.
		           */
		          addHold(order);
		          break;
		      }
		    }


		    /*
		     * Add valid supports.
		     */
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      // Supports depend on the move table: addSupport only strengthens a Move that already
		      // exists, so a support for a move that was turned into a hold adds nothing.
		      Order order = (Order)it.next();
		      if (order.isSupport() && (order.AdjudicatorFlags & Order.RESULT_VOID) == 0)
		        addSupport(order, turn);
		    }


		    /*
		     * Build support cutting list.
		     */
		    List SupportCut = new ArrayList();
		    // Only plain moves cut supports here. cutSupport cuts at once and returns false unless
		    // the attack comes from the province the support is aimed at; those supports are
		    // collected and cut later only if their unit is dislodged. Convoyed attacks wait for
		    // the paradox steps, because their convoy may depend on the support they attack.
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      if (order.getType() == Order.TYPE_MOVE) {
		        Order supOk = (Order)orders.get(order.getLast().getProvince());
		        if (supOk != null && supOk.isSupport() && !sameOwner(turn, order.getFirst().getProvince(), supOk.getFirst().getProvince())) {
		          if (cutSupport(supOk, order, turn))
		            SupportCut.add(supOk);
		        }
		      }
		    }


		    /*
		     * Build convoy paradox list: each convoyed move attacking a support is mapped
		     * to the convoyed move whose convoy that support attacks, if any.
		     */
		    TreeMap Paradox = new TreeMap();
		    // Example: convoyed army A attacks supporter S; S supports a move into the province of
		    // fleet F; F convoys army B. Then Paradox[A] = B, because B's convoy depends on
		    // whether A's attack cuts S. Without such a chain the value is null.
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      if (order.getType() != Order.TYPE_MOVECONVOY || (order.AdjudicatorFlags & Order.RESULT_NOCONVOY) != 0)
		        continue;

		      Province from = null;
		      Order supOk = (Order)orders.get(order.getLast().getProvince());
		      if (supOk == null || !supOk.isSupport() ||
		          sameOwner(turn, order.getFirst().getProvince(), supOk.getFirst().getProvince()) ||
		          (supOk.AdjudicatorFlags & (Order.RESULT_VOID | Order.RESULT_CUT)) != 0) {
		        /*
		         * No enabling convoy order.
		         */
		      }
		      else {
		        Order chorder = (Order)orders.get(supOk.getLast().getProvince());
		        if (chorder == null || chorder.getType() != Order.TYPE_CONVOY)
		          /*
		           * No enabling convoy order.
		           */
		          ;
		        else {
		          Order chOk = (Order)orders.get(chorder.getSecond().getProvince());
		          // The ConvoyFleets lookup cannot be null here. An army without fleets carries
		          // RESULT_NOCONVOY, which the previous clause has already excluded.
		          if (chOk == null || chOk.getType() != Order.TYPE_MOVECONVOY || chOk.getLast() != chorder.getLast() ||
		              (chOk.AdjudicatorFlags & Order.RESULT_NOCONVOY) != 0 ||
		              !((Collection)ConvoyFleets.get(chOk.getFirst().getProvince())).contains(chorder.getFirst().getProvince()))
		            /*
		             * No enabling convoy order.
		             */
		            ;
		          else
		            from = chOk.getFirst().getProvince();
		        }
		      }
		      Paradox.put(order.getFirst().getProvince(), from);
		    }
		    
		    
		    /*
		     * Resolve convoy paradox dependencies.
		     */
		    {
		      // Convoys are settled one at a time. An army is taken only when no remaining entry
		      // points at it, meaning no unresolved attack threatens its convoy. Removing its
		      // entry may free the army it pointed at, which is queued again. Example: with {A→B,
		      // B→null}, B is skipped while A points at it; once A is settled, B is queued again
		      // and judged with A's cut already applied.
		      SortedSet Resolving = new TreeSet();

		      Resolving.addAll(Paradox.keySet());
		      
		      while (Resolving.size() > 0) {
		        /*
		         * Get next province.
		         */
		        Province from = (Province)Resolving.first();
		        Resolving.remove(from);
		        
		        if (!Paradox.containsValue(from)) {
		          /*
		           * Remove paradox and convoy path.
		           */
		          Province via = (Province)Paradox.remove(from);
		          
		          /*
		           * Repair dependency.
		           */
		          if (via != null && Paradox.containsKey(via))
		            Resolving.add(via);
		          
		          /*
		           * Get paradox move order.
		           */
		          Order parOrder = (Order)orders.get(from);
		          
		          /*
		           * Resolve paradox move order.
		           */
		          if (isConvoyed(parOrder)) {
		            /*
		             * Get move support order.
		             */
		            Order supOk = (Order)orders.get(parOrder.getLast().getProvince());
		            
		            // A convoy that arrives cuts the support at its target exactly as a plain move
		            // would.
		            if (supOk != null && supOk.isSupport() && cutSupport(supOk, parOrder, turn))
		              SupportCut.add(supOk);
		          }
		          else {
		            /*
		             * Disrupted convoy.
		             */
		            parOrder.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
		            // Taking the move out of its target's table and adding a hold makes the army
		            // defend its origin with strength 1 instead of attacking.
		            removeMove(parOrder);
		            addHold(parOrder);
		          }
		        }
		      }
		    }

		    
		    /*
		     * Remove remaining cyclic paradox dependencies.
		     */
		    {
		      // Every entry left has some other entry pointing at it, so each lies on a cycle of
		      // mutually dependent convoys, and following the values from any of them returns to
		      // it.
		      SortedSet Unresolved = new TreeSet();
		      Unresolved.addAll(Paradox.keySet());
		      
		      for (Iterator it = Unresolved.iterator(); it.hasNext(); ) {
		        Province province = (Province)it.next();
		        if (!Paradox.containsKey(province))
		          /*
		           * Cyclic paradox, already resolved.
		           */
		          continue;
		        
				/*
				 * Test move outcomes.
				 */
				boolean allSucceeded = true;
				List allResults = new ArrayList();
				boolean noneSucceeded = false;
				List noneResults = new ArrayList();
				Province current = province;
				do {
				  Province next = (Province)Paradox.get(current);
				  Order supOk = (Order)orders.get(((Order)orders.get(current)).getLast().getProvince());
				  boolean result, outcome = isConvoyed((Order)orders.get(next));
				  
				  if ((supOk.AdjudicatorFlags & Order.RESULT_CUT) != 0) {
				    /*
				     * Already cut support.
				     */
				    result = outcome;
				  }
				  else {
				    /*
				     * Get target and destination of support move.
				     */
				    Province from = supOk.getSecond().getProvince();
				    Province to = supOk.getLast().getProvince();
				    
				    /*
				     * Test the outcome with the support cut.
				     */
				    Move support = (Move)((Map)Moves.get(to)).get(from);
				    // The support's contribution is lowered only for this test and restored right
				    // after, using the same DislodgePower rule as addSupport.
				    boolean dislodged = !support.Self && !sameOwner(turn, to, supOk.getFirst().getProvince());
				    
				    support.TotalPower--;
				    if (dislodged)
				      support.DislodgePower--;
				    result = isConvoyed((Order)orders.get(next));
				    support.TotalPower++;
				    if (dislodged)
				      support.DislodgePower++;
				  }
				  
				  if (allSucceeded)
				    allSucceeded = result;
				  else
				    allSucceeded = outcome;
				  allResults.add(new Boolean(allSucceeded));
				  
				  if (noneSucceeded)
				    noneSucceeded = result;
				  else
				    noneSucceeded = outcome;
				  noneResults.add(new Boolean(noneSucceeded));
				  
				  current = next;
				} while (current != province);
				
				if (!allSucceeded)
				  allResults = null;
				if (noneSucceeded)
				  noneResults = null;

				// Exactly one consistent hypothesis gives a result for each step; when both or
				// neither hold, consistentResults stays null and the XII5 option decides.
				List consistentResults;
				if (allResults == null)
				  consistentResults = noneResults;
				else if (noneResults == null)
				  consistentResults = allResults;
				else
				  consistentResults = null;

				int count = 0;
				current = province;
				do {
				  /*
				   * Remove paradox dependencies.
				   */
				  Province next = (Province)Paradox.remove(current);

				  /*
				   * Resolve paradox move order.
				   */
				  Order parOrder = (Order)orders.get(next);
				  // count indexes the lists because this walk starts at the same province and
				  // follows the same links as the test walk, so entry count belongs to army next.
				  if (consistentResults != null) {
				    if (!((Boolean)consistentResults.get(count)).booleanValue()) {
				      /*
				       * Disrupted convoy.
				       */
				      parOrder.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
				      removeMove(parOrder);
				      addHold(parOrder);
				    }
				    else {
				      /*
				       * Get move support order.
				       */
				      Order supOk = (Order)orders.get(parOrder.getLast().getProvince());
				      
				      if (cutSupport(supOk, parOrder, turn))
				        SupportCut.add(supOk);
				    }
				  }
				  else if ((Options & OPTION_RULE_XII5_MASK) == OPTION_RULE_XII5_ARMYNOTCONVOYED) {
				    /*
				     * Disrupted convoy.
				     */
				    parOrder.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
				    // Under ARMYNOTCONVOYED, with no single consistent outcome, every army in the
				    // cycle fails. Other values fall to the next branch, which keeps the supports
				    // uncut and judges each convoy on the current table.
				    removeMove(parOrder);
				    addHold(parOrder);
				  }
				  else if (!isConvoyed(parOrder)) {
				    /*
				     * Disrupted convoy.
				     */
				    parOrder.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
				    removeMove(parOrder);
				    addHold(parOrder);
				  }
				  current = next;
				  count++;
				} while (current != province);
		      }
		    }


		    /*
		     * Remove supports of dislodged supporting units.
		     */
		    for (Iterator it = SupportCut.iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      if ((order.AdjudicatorFlags & Order.RESULT_CUT) == 0) {
		        if (isDislodged(order.getFirst().getProvince())) {
		          dislodgeSupport(order, turn);
		        }
		      }
		    }


		    /*
		     * Resolve remaining move orders.
		     */
		    {
		      // Waiting maps the origin of each move still in play to its target.
		      SortedMap Waiting = new TreeMap();

		      /*
		       * Build waiting move list.
		       */
		      for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		        Order order = (Order)it.next();
		        switch (order.getType()) {
		          case Order.TYPE_MOVE:
		            Waiting.put(order.getFirst().getProvince(), order.getLast().getProvince());
		            break;
		          case Order.TYPE_MOVECONVOY:
		            if ((order.AdjudicatorFlags & Order.RESULT_NOCONVOY) == 0)
		              Waiting.put(order.getFirst().getProvince(), order.getLast().getProvince());
		            break;
		        }
		      }
		      
		      List Resolve = new LinkedList();

		      /*
		       * Order the non-cyclic moves so that each move is resolved after the moves into its origin.
		       */
		      SortedSet Resolving = new TreeSet();
		      Resolving.addAll(Waiting.keySet());
		      
		      // A move is taken once no waiting move targets its origin, and it is put at the
		      // front of Resolve, so moves found later are resolved earlier. Example: with A→B and
		      // B→C, A is taken first, then B is queued again and taken next, giving Resolve [B,
		      // A]. B's result, and any hold it leaves in B, is therefore known before A→B is
		      // judged.
		      while (Resolving.size() > 0) {
			/*
			 * Get next province.
			 */
			Province from = (Province)Resolving.first();
			Resolving.remove(from);
			
			if (!Waiting.containsValue(from)) {
			  Province to = (Province)Waiting.remove(from);
			  if (to != null && Waiting.containsKey(to))
			    Resolving.add(to);
			  Resolve.add(0, from);
			}
		      }

		      /*
		       * Resolve the remaining move circles.
		       */
		      Resolving = new TreeSet();
		      Resolving.addAll(Waiting.keySet());
		      
		      // Whatever remains forms circles. A circle with a dislodging move is queued from
		      // that move onward, which leaves the dislodging move last among the circle's moves.
		      // A circle with a bounce and no dislodging move bounces every move in it; otherwise
		      // every move succeeds and nothing is queued.
		      for (Iterator it = Resolving.iterator(); it.hasNext(); ) {
			Province from = (Province)it.next();
			if (!Waiting.containsKey(from))
			  continue;
			
			boolean bounced = false;
			boolean dislodging = false;
			Province next = from;
			do {
			  Province to = (Province)Waiting.get(next);
			  int result = getMovementResult(next, to);
			  if (result == 4) {
			    /*
			     * Circle is broken by a dislodging move.
			     */
			    dislodging = true;
			    from = next;
			    break;
			  }
			  if (result == 1)
			    bounced = true;
			  next = to;
			} while (next != from);
			
			next = from;
			do {
			  if (dislodging)
			    Resolve.add(0, next);
			  else if (bounced) {
			    Order order = (Order)orders.get(next);
			    order.AdjudicatorFlags |= Order.RESULT_BOUNCE;
			    if (order.getFirst() != order.getLast())
			      addHold(order);
			  }
			  next = (Province)Waiting.remove(next);
			} while (next != from);
		      }
		      
		      // Moves run in Resolve order; a bounce adds a hold in the origin, so later moves
		      // into that province meet the unit there.
		      for (Iterator it = Resolve.iterator(); it.hasNext(); ) {
			/*
			 * Resolve move order.
			 */
			Province from = (Province)it.next();
			Order order = (Order)orders.get(from);
			
			Province to = order.getLast().getProvince();
			switch (getMovementResult(from, to)) {
			  case 1:
			    /*
			     * Bounced move.
			     */
			    order.AdjudicatorFlags |= Order.RESULT_BOUNCE;
			    addHold(order);
			    break;
			  
			  case 4:
			    // getMovementResult can return 4 for an empty target when the move is supported,
			    // so dislodgement is applied only when a unit holds the target.
			    if (((Map)Moves.get(to)).containsKey(to)) {
			      Order ch = (Order)orders.get(to);
			      ch.AdjudicatorFlags |= Order.RESULT_DISLODGED;
			      // In a head-to-head, the dislodged unit's move back into the attacker's origin
			      // is dropped from the table. STRICT does this for plain and convoyed moves;
			      // otherwise it happens only when both moves are plain.
			      if ((Options & OPTION_RULE_IX7_MASK) == OPTION_RULE_IX7_STRICT) {
				if ((ch.getType() == Order.TYPE_MOVE || ch.getType() == Order.TYPE_MOVECONVOY) && ch.getLast().getProvince() == from) {
				  removeMove(ch);
				}
			      }
			      else if (order.getType() == Order.TYPE_MOVE &&
				       ch.getType() == Order.TYPE_MOVE &&
				       ch.getLast().getProvince() == from) {
				removeMove(ch);
			      }
			    }
			    break;
			}
		      }
		    }


		    /*
		     * Insert units and dislodged units.
		     */
		    for (Iterator it = orders.values().iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      // The country comes from the turn's unit, not from the order, so orders issued by
		      // proxy keep the unit's owner.
		      Country ctry = turn.getUnit(order.getFirst().getProvince()).getCountry();
		      if ((order.AdjudicatorFlags & Order.RESULT_DISLODGED) != 0) {
		        List moves = new ArrayList();
		        // A retreat target must have no entry at all in the move table, so nothing stayed,
		        // arrived or bounced there. It also must not be the origin of the unit that moved
		        // into this province.
		        for (Iterator mit = order.getFirst().getMoves().iterator(); mit.hasNext(); ) {
		          SubProvince sp = (SubProvince)mit.next();
		          if (!Moves.containsKey(sp.getProvince())) {
		            Order ch = (Order)orders.get(sp.getProvince());
		            // The three ifs nest into one condition that guards only the continue; the add
		            // runs for every other target.
		            if (ch != null)
		          if (ch.getType() == Order.TYPE_MOVE || ch.getType() == Order.TYPE_MOVECONVOY)
		          if (ch.getLast().getProvince() == order.getFirst().getProvince())
		            continue;
		            moves.add(sp);
		          }
		        }
		        
		        if (!moves.isEmpty()) {
		          dislodgedUnits.put(order.getFirst().getProvince(), new Unit(ctry, order.getFirst(), moves));
		        } else {
		          // With no retreat left, the unit goes into neither units nor dislodgedUnits, and
		          // its result carries RESULT_DESTROYED.
		          order.AdjudicatorFlags |= Order.RESULT_DESTROYED;
		        }
		      } else if ((order.getType() == Order.TYPE_MOVE || order.getType() == Order.TYPE_MOVECONVOY) && (order.AdjudicatorFlags & (Order.RESULT_NOCONVOY | Order.RESULT_BOUNCE)) == 0) {
			// A move reaches its target only with neither a bounce (RESULT_BOUNCE) nor a failed convoy
			// (RESULT_NOCONVOY).
			units.put(order.getLast().getProvince(), new Unit(ctry, order.getLast()));
		      } else {
			units.put(order.getFirst().getProvince(), new Unit(ctry, order.getFirst()));
		      }
		    }
		      
		      
		    /*
		     * Set order results.
		     */
		    {
		      // Every real and default order gets a result. An order that is not the one stored
		      // for its unit's province, such as a proxy order replaced by a default hold, gets 0.
		      Collection allOrders = new ArrayList(RealOrders);
		      allOrders.addAll(nmrOrders);
		      for (Iterator it = allOrders.iterator(); it.hasNext(); ) {
			Order order = (Order)it.next();
			if (orders.get(order.getFirst().getProvince()) != order)
			  /*
			   * Set default result.
			   */
			  setResult(results, order, 0);
			else
			  /*
			   * Set order result.
			   */
			  setResult(results, order, order.AdjudicatorFlags);
		      }
		    }
		  } else if (turn.getPhase().isRetreat()) {
		    // Fleets collects the subprovinces of dislodged units that have a valid order.
		    // RetreatTargets maps a target province to TRUE when one retreat goes there and to
		    // FALSE when two or more do.
		    TreeSet Fleets = new TreeSet();
		    Map RetreatTargets = new TreeMap();

		    for (Iterator it = RealOrders.iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      
		      // Flags are cleared because the results below are built from them.
		      order.AdjudicatorFlags = 0;

		      Unit unit = turn.getDislodgedUnit(order.getFirst().getProvince());
		      if (unit == null || order.getFirst() != unit.getSubProvince()) {
		        errors.add("The "+order.getFirst().getUnitText()+" cannot disband or retreat");
		        continue;
		      }
		      
		      if (unit.getCountry() != order.getCountry()) {
		        errors.add("The "+unit.toString(4)+" cannot be ordered by "+order.getCountry());
		        continue;
		      }
		      
		      Fleets.add(order.getFirst());
		      
		      /*
		       * Retreat (type 8); a target chosen twice bounces.
		       */
		      if (order.getType() == Order.TYPE_RETREAT) {
		        Province to = order.getLast().getProvince();
		        if (RetreatTargets.containsKey(to))
		          RetreatTargets.put(to, Boolean.FALSE);
		        else
		          RetreatTargets.put(to, Boolean.TRUE);
		      }
		    }

		    for (Iterator it = turn.getDislodgedUnits().values().iterator(); it.hasNext(); ) {
		      Unit unit = (Unit)it.next();
		      if (Fleets.contains(unit.getSubProvince()))
		        continue;

		      if ((Options & OPTION_NMR_MASK) == OPTION_NMR_YES) {
		        // Under NMR, a dislodged unit without an order is disbanded (TYPE_DISBAND).
		        Order order = new Order(unit.getCountry(), Order.TYPE_DISBAND, unit.getSubProvince());
		        nmrOrders.add(order);
		        order.AdjudicatorFlags = Order.RESULT_NOORDER;
		      } else {
		        errors.add("The order for "+unit.toString(4)+" is missing");
		      }
		    }
		    if (!errors.isEmpty())
		      return null;

		    // Units that were not dislodged stay where they are; retreating units are added only
		    // if their target is uncontested.
		    for (Iterator it = turn.getUnits().values().iterator(); it.hasNext(); ) {
		      Unit unit = (Unit)it.next();
		      units.put(unit.getSubProvince().getProvince(), new Unit(unit.getCountry(), unit.getSubProvince()));
		    }
		      
		    {
		      Collection allOrders = new ArrayList(RealOrders);
		      allOrders.addAll(nmrOrders);
		      for (Iterator it = allOrders.iterator(); it.hasNext(); ) {
		        Order order = (Order)it.next();
		        
		        switch (order.getType()) {
		        case Order.TYPE_RETREAT:
		          // Example: two retreats into the same province both find FALSE, so both bounce
		          // and are destroyed, while a lone retreat lands.
		          if (((Boolean)RetreatTargets.get(order.getLast().getProvince())).booleanValue()) {
		            units.put(order.getLast().getProvince(), new Unit(order.getCountry(), order.getLast()));
		            setResult(results, order, order.AdjudicatorFlags);
		          } else {
		            setResult(results, order, order.AdjudicatorFlags | Order.RESULT_BOUNCE | Order.RESULT_DESTROYED);
		          }
		          break;
		        case Order.TYPE_DISBAND:
		          setResult(results, order, order.AdjudicatorFlags);
		        }
		      }
		    }
		  } else {
		    IntegerMap Builds;
		    // On the first turn with phase-based home centers, each country owes exactly one
		    // build. Otherwise the counts come from the turn: positive for builds owed, negative
		    // for removals owed, and 0 by default.
		    if (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == Turn.NUMBER_FIRST) {
		      Builds = new IntegerMap();
		      for (Iterator cit = map.getCountries().iterator(); cit.hasNext(); )
		        Builds.set(cit.next(), 1);
		    } else
		      Builds = new IntegerMap(new HashMap(turn.getBuilds()), 0);
		      
		    TreeSet removedUnits = new TreeSet();
		    for (Iterator it = RealOrders.iterator(); it.hasNext(); ) {
		      Order order = (Order)it.next();
		      
		      order.AdjudicatorFlags = 0;
		      Country country = order.getCountry();
		      int buildCount = Builds.get(country);
		      
		      switch (order.getType()) {
		      case Order.TYPE_BUILD:
		        // A build needs a build still owed and a center that the country owns, that is
		        // empty, and that is a home center by Centers. Each accepted build lowers the
		        // count.
		        if (buildCount <= 0 || turn.getCenter(order.getFirst().getProvince()) != country || turn.getUnit(order.getFirst().getProvince()) != null || !map.isHomeCenter(country, order.getFirst().getProvince(), Centers))
		          errors.add(country+" cannot build another unit in "+order.getFirst());
		        else
		          Builds.decrement(country);
		        break;
		        
		      case Order.TYPE_REMOVE:
		        Unit unit = turn.getUnit(order.getFirst().getProvince());
		        // A remove needs a removal still owed and the country's own unit in exactly that
		        // subprovince. It raises the count toward 0, and removedUnits keeps default
		        // removals from picking the same unit.
		        if (buildCount >= 0 || unit == null || unit.getCountry() != country || unit.getSubProvince() != order.getFirst())
		          errors.add(country+" cannot remove another unit");
		        else {
		          Builds.increment(country);
		          removedUnits.add(unit.getSubProvince());
		        }
		        break;
		        
		      case Order.TYPE_WAIVE:
		        // A waive uses up a build, except on the first phase-based turn, where every build
		        // must be placed.
		        if (buildCount <= 0 || (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == Turn.NUMBER_FIRST))
		          errors.add(country+" cannot waive another build");
		        else
		          Builds.decrement(country);
		        break;
		      }
		    }
		    
		    // Leftover counts are errors unless NMR is on and this is not the first phase-based
		    // turn. In that case surplus builds become waives, and owed removals become removals
		    // of the units farthest from home.
		    for (Iterator it = Builds.iterator(); it.hasNext(); ) {
		      Country country = (Country)it.next();
		      int buildCount = Builds.get(country);
		      
		      if (buildCount == 0)
		        ;
		      else if ((Options & OPTION_NMR_MASK) != OPTION_NMR_YES || (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == Turn.NUMBER_FIRST)) {
		        if (buildCount > 1)
		          errors.add(buildCount+" missing "+country.getOwnerName()+" builds");
		        else if (buildCount == 1)
		          errors.add("One missing "+country.getOwnerName()+" build");
		        else if (buildCount < -1)
		          errors.add((-buildCount)+" missing "+country.getOwnerName()+" removes");
		        else if (buildCount == -1)
		          errors.add("One missing "+country.getOwnerName()+" remove");
		      }
		      else if (buildCount > 0) {
		        for (int bc = buildCount; bc > 0; bc--) {
		          Order order = new Order(country, Order.TYPE_WAIVE);
		          nmrOrders.add(order);
		          order.AdjudicatorFlags = Order.RESULT_NOORDER;
		        }
		      }
		      else {
			/*
			 * Remove the units farthest from the home centers first.
			 */
			final IntegerMap distances = getDistances(map, country, Centers);
			SortedSet regions = new TreeSet(new Comparator() {
			  public int compare(Object subprovince1, Object subprovince2) {
			    // A larger distance sorts first, with ties broken by subprovince order. Example:
			    // distances 5 and 3 give 3 - 5 = -2, so the unit at 5 is removed first.
			    int result = distances.get(subprovince2) - distances.get(subprovince1);
			    if (result != 0)
			      return result;
			    return ((SubProvince)subprovince1).compareTo(subprovince2);
			  }
			});
			for (Iterator uit = turn.getUnits().values().iterator(); uit.hasNext(); ) {
			  Unit unit = (Unit)uit.next();
			  if (unit.getCountry() == country && !removedUnits.contains(unit.getSubProvince()))
			    regions.add(unit.getSubProvince());
			}
			// Units are taken from the front until the count reaches 0; for example, a count of -2
			// removes the two farthest units.
			for (Iterator rit = regions.iterator(); buildCount < 0; buildCount++) {
			  Order order = new Order(country, Order.TYPE_REMOVE, (SubProvince)rit.next());
			  nmrOrders.add(order);
			  order.AdjudicatorFlags = Order.RESULT_NOORDER;
			}
		      }
		    }
		    if (!errors.isEmpty())
		      return null;

		    for (Iterator it = turn.getUnits().values().iterator(); it.hasNext(); ) {
		      Unit unit = (Unit)it.next();
		      units.put(unit.getSubProvince().getProvince(), new Unit(unit.getCountry(), unit.getSubProvince()));
		    }

		    {
		      Collection allOrders = new ArrayList(RealOrders);
		      allOrders.addAll(nmrOrders);
		      for (Iterator it = allOrders.iterator(); it.hasNext(); ) {
		        Order order = (Order)it.next();
		        
		        // A build adds a new unit and a remove takes the unit away; a waive only records a
		        // result.
		        switch (order.getType()) {
		        case Order.TYPE_BUILD:
		          units.put(order.getFirst().getProvince(), new Unit(order.getCountry(), order.getFirst()));
		          setResult(results, order, order.AdjudicatorFlags);
		          break;
		          
		        case Order.TYPE_REMOVE:
		          units.remove(order.getFirst().getProvince());
		          setResult(results, order, order.AdjudicatorFlags);
		          break;
		          
		        case Order.TYPE_WAIVE:
		          setResult(results, order, order.AdjudicatorFlags);
		          break;
		          
		        }
		      }
		    }
		  }

		  boolean adjust;
		  // Centers change hands only after a fall movement phase with no dislodged units, or
		  // after a fall retreat phase.
		  if (turn.getPhase().isFall() && (turn.getPhase().isRetreat() || turn.getPhase().isMovement() && dislodgedUnits.isEmpty())) {
		    // Adjustments starts from builds, gains one per owned center and loses one per unit,
		    // so it ends as centers minus units for each country.
		    IntegerMap Adjustments = new IntegerMap(builds, 0);
		    for (Iterator it = map.getCenters().iterator(); it.hasNext(); ) {
		      Province province = (Province)it.next();
		      Unit unit = (Unit)units.get(province);
		      Country country;
		      // An empty center keeps the turn's owner and an occupied one goes to the occupier;
		      // the center is recorded only if province.isCenter holds for that country.
		      if (unit == null)
			country = turn.getCenter(province);
		      else
			country = unit.getCountry();
		      if (country != null && province.isCenter(country)) {
			centers.put(province, country);
			Adjustments.increment(country);
		      }
		    }
		    for (Iterator it = units.values().iterator(); it.hasNext(); ) {
		      Unit unit = (Unit)it.next();
		      Adjustments.decrement(unit.getCountry());
		    }
		    adjust = false;
		    // An adjustment phase follows when a country has more units than centers, or when
		    // another country owns an empty home center. Example: 4 centers, 3 units and an owned,
		    // empty home center give adjust = true.
		    for (Iterator it = Adjustments.iterator(); !adjust && it.hasNext(); ) {
		      Country country = (Country)it.next();
		      
		      if (Adjustments.get(country) < 0) {
			adjust = true;
		      } else {
			Map Home;
			// Past the home phase, home centers come from centersOfHomePhase; otherwise they come
			// from the ownership just computed.
			if (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getPhase().compareTo(map.getHomeCentersPhase()) > 0)
			  Home = centersOfHomePhase;
			else
			  Home = centers;
			for (Iterator kit = map.getHomeCenters(country, Home).iterator(); !adjust && kit.hasNext(); ) {
			  Province province = (Province)kit.next();
			  if (centers.get(province) == country && !units.containsKey(province))
			    adjust = true;
			}
		      }
		    }
		  } else {
		    // On the first phase-based turn, only centers that now hold a unit are kept as owned.
		    if (turn.getPhase().isAdjustment() && map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == Turn.NUMBER_FIRST) {
		      centers.putAll(turn.getCenters());
		      for (Iterator it = centers.keySet().iterator(); it.hasNext(); ) {
			Province province = (Province)it.next();
			if (!units.containsKey(province))
			  it.remove();
		      }
		    } else {
		      centers.putAll(turn.getCenters());
		    }
		    adjust = false;
		  }
		  // The successor depends on whether retreats are pending and whether an adjustment is
		  // needed.
		  return turn.getPhase().getSuccessor(!dislodgedUnits.isEmpty(), adjust);
	}
	
	/**
	 * Orders that are equal under Order.UNIQUE_ORDER collapse to the first one added. With
	 * OPTION_NOORDER_IGNORE, orders whose stored result carries RESULT_NOORDER, the mark set on
	 * default orders, are dropped so that they count as absent.
	 */
	private boolean setRealOrders(Collection allOrders, List errors) {
		RealOrders = new TreeSet(Order.UNIQUE_ORDER);
		for (Iterator it = allOrders.iterator(); it.hasNext(); ) {
			Order order = (Order)it.next();
			if ((order.getResult() & Order.RESULT_NOORDER) != 0 &&
					(Options & Adjudicator.OPTION_NOORDER_MASK) != Adjudicator.OPTION_NOORDER_NORMAL)
				continue;
			if (order.getType() == Order.TYPE_MOVERAILWAY ||
					order.getType() == Order.TYPE_MOVEGATEWAY ||
					order.getType() == Order.TYPE_GATEWAY ||
					(order.getType() == Order.TYPE_CONVOY && order.getFirst().getProvince().coastalConvoy())) {
				errors.add("Railways, gateways, and coastal convoys not yet supported");
				return false;
			}
			RealOrders.add(order);
		}
		return true;
	}
	
	  /**
	   * Returns true when the turn lacks information, or when a unit (movement) or a dislodged
	   * unit (retreat) has no order that getOrder can find, or when build counts are not used up.
	   * With exempt, default orders marked RESULT_NOORDER do not count. In adjustment phases, each
	   * remove moves a negative count one step toward 0 and any other order moves a positive count
	   * one step; orders beyond the count change nothing.
	   */
	  public static boolean areOrdersIncomplete(Turn turn, MapData map, boolean exempt) {
		    if (!turn.isComplete(false))
		      return true;

		    SortedSet Orders = new TreeSet(Order.UNIQUE_ORDER);
		    if (exempt) {
		    	for (Iterator it = turn.getOrders().iterator(); it.hasNext(); ) {
		    		Order order = (Order)it.next();
		    		if ((order.getResult() & Order.RESULT_NOORDER) == 0) {
		    			Orders.add(order);
		    		}
		    	}
		    } else {
		    	Orders.addAll(turn.getOrders());
		    }

		    if (turn.getPhase().isMovement() || turn.getPhase().isRetreat()) {
		      Iterator it;
		      if (turn.getPhase().isMovement())
		        it = turn.getUnits().values().iterator();
		      else
		        it = turn.getDislodgedUnits().values().iterator();
		      
		      for (; it.hasNext(); )
		        if (getOrder(Orders, (Unit)it.next()) == null)
		          return true;
		    } else {
		      IntegerMap Builds;
		      if (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == Turn.NUMBER_FIRST) {
		        Builds = new IntegerMap();
		        for (Iterator cit = map.getCountries().iterator(); cit.hasNext(); )
		          Builds.set(cit.next(), 1);
		      } else
		        Builds = new IntegerMap(new HashMap(turn.getBuilds()), 0);

		      for (Iterator oit = Orders.iterator(); oit.hasNext(); ) {
		        Order order = (Order)oit.next();
		        
		        Country country = order.getCountry();
		        if (order.getType() == Order.TYPE_REMOVE) {
		          if (Builds.get(country) < 0)
		            Builds.increment(country);
		        } else {
		          if (Builds.get(country) > 0)
		            Builds.decrement(country);
		        }
		      }
		      
		      if (Builds.size() > 0)
		        return true;
		    }
		    
		    return false;
		  }
	
	/**
	 * Ranks subprovinces by their steps from the country's home centers. Armies get even distances
	 * (0 at home land, +2 per step) and fleets get odd ones (1 at home sea subprovinces, +2 per
	 * step), so at equal steps a fleet counts as farther than an army. Unreached sea subprovinces
	 * get Integer.MAX_VALUE and unreached land ones Integer.MAX_VALUE-1.
	 */
	private static IntegerMap getDistances(MapData map, Country country, Map centers) {
		Set homes = map.getHomeCenters(country, centers);
		// The default -1 lets contains tell which subprovinces have been visited.
		IntegerMap distances = new IntegerMap(new HashMap(), -1);
		List seaDistances = new ArrayList();
		List processing = new ArrayList();
		for (Iterator it = homes.iterator(); it.hasNext(); ) {
			Province home = (Province)it.next();
			for (Iterator sit = home.getSubProvinces().iterator(); sit.hasNext(); ) {
				SubProvince subprovince = (SubProvince)sit.next();
				if (subprovince.isSea()) {
					seaDistances.add(subprovince);
				} else {
					distances.set(subprovince, 0);
					processing.add(subprovince);
				}
			}
		}
		/*
		 * Army distances, coast 0 being the mainland.
		 */
		int distance = 2;
		// Army search: land moves extend directly, and convoyable seas are entered so that later
		// steps can cross them. Reaching any subprovince of a province that has a LAND part also
		// reaches that LAND part.
		while (!processing.isEmpty()) {
			Iterator it = processing.iterator();
			processing = new ArrayList();
			for (; it.hasNext(); ) {
				SubProvince from = (SubProvince)it.next();
				for (Iterator tit = from.getMoves().iterator(); tit.hasNext(); ) {
					SubProvince to = (SubProvince)tit.next();
					if (!to.isSea() && !distances.contains(to)) {
						distances.set(to, distance);
						processing.add(to);
						continue;
					}
					if (to.canConvoy() && !distances.contains(to)) {
						distances.set(to, distance);
						processing.add(to);
					}
					if (to.getProvince().hasSubProvince(Coast.LAND)) {
						SubProvince mainland = to.getProvince().getSubProvince(Coast.LAND);
						if (!distances.contains(mainland)) {
							distances.set(mainland, distance);
							processing.add(mainland);
						}
					}
				}
				// From a LAND subprovince, the search also enters convoyable seas next to any of
				// the province's coasts, since an army there can start a convoy.
				if (from.getCoast() == Coast.LAND) {
					for (Iterator sit = from.getProvince().getSubProvinces().iterator(); sit.hasNext(); ) {
						SubProvince coast = (SubProvince)sit.next();
						if (coast.getCoast() != Coast.LAND) {
							for (Iterator tit = coast.getMoves().iterator(); tit.hasNext(); ) {
								SubProvince to = (SubProvince)tit.next();
								if (to.canConvoy() && !distances.contains(to)) {
									distances.set(to, distance);
									processing.add(to);
								}
							}
						}
					}
				}
			}
			distance += 2;
		}
		// Sea entries served only as convoy stepping stones for armies; they are dropped before
		// the fleet search fills them in.
		for (Iterator it = distances.iterator(); it.hasNext(); ) {
			if (((SubProvince)it.next()).isSea())
				it.remove();
		}
		/*
		 * Fleet distances.
		 */
		for (Iterator it = seaDistances.iterator(); it.hasNext(); ) {
			distances.set(it.next(), 1);
		}
		distance = 3;
		List processed = seaDistances;
		// The fleet search leaves every distance already set unchanged, so land subprovinces keep
		// their army value.
		while (!processed.isEmpty()) {
			Iterator it = processed.iterator();
			processing = new ArrayList();
			for (; it.hasNext(); ) {
				SubProvince from = (SubProvince)it.next();
				for (Iterator tit = from.getMoves().iterator(); tit.hasNext(); ) {
					SubProvince to = (SubProvince)tit.next();
					if (!distances.contains(to)) {
						distances.set(to, distance);
						processing.add(to);
					}
				}
			}
			processed = processing;
			distance += 2;
		}
		for (Iterator pit = map.getProvinces().iterator(); pit.hasNext(); ) {
			Province province = (Province)pit.next();
			for (Iterator it = province.getSubProvinces().iterator(); it.hasNext(); ) {
				SubProvince subprovince = (SubProvince)it.next();
				if (!distances.contains(subprovince)) {
					if (subprovince.isSea())
						distances.set(subprovince, Integer.MAX_VALUE);
					else
						distances.set(subprovince, Integer.MAX_VALUE-1);
				}
			}
		}
		return distances;
	}
	
	/**
	 * Adds or replaces the entry for this origin at the order's target. Self is judged by the
	 * units at the start of the turn, so a move into a province held by the same country gets
	 * DislodgePower 0.
	 */
	private void addMove(Order order, Turn turn) {
		Province from = order.getFirst().getProvince();
		Province to = order.getLast().getProvince();

		Map moves = (Map)Moves.get(to);
		if (moves == null) {
			moves = new TreeMap();
			Moves.put(to, moves);
		}
		
		Move move = new Move();
		move.Order = order;
		move.Self = sameOwner(turn, from, to);
		move.TotalPower = 1;
		if (move.Self)
			move.DislodgePower = 0;
		else
			move.DislodgePower = 1;
		
		moves.put(from, move);
	}
	
	/**
	 * A target's map is dropped once it is empty, so the retreat check then treats the target as
	 * free.
	 */
	private void removeMove(Order order) {
		Province to = order.getLast().getProvince();
		
		Map moves = (Map)Moves.get(to);
		if (moves != null) {
			moves.remove(order.getFirst().getProvince());
			if (moves.isEmpty())
				Moves.remove(to);
		}
	}
	
	/**
	 * Keyed by the unit's own province, which getMovementResult and the dislodge step use to tell
	 * that a unit stays in the target; a hold never counts toward dislodging.
	 */
	private void addHold(Order order) {
		Province province = order.getFirst().getProvince();
		Map moves = (Map)Moves.get(province);
		if (moves == null) {
			moves = new TreeMap();
			Moves.put(province, moves);
		}
		
		Move move = new Move();
		move.Order = order;
		move.Self = true;
		move.TotalPower = 1;
		move.DislodgePower = 0;
		
		moves.put(province, move);
	}
	
	/**
	 * Strengthens only a Move already in the table; a support whose supported move is gone, or has
	 * become a hold elsewhere, adds nothing.
	 */
	private void addSupport(Order order, Turn turn) {
		Province from = order.getSecond().getProvince();
		Province to = order.getLast().getProvince();
		
		Map moves = (Map)Moves.get(to);
		if (moves != null) {
			Move move = (Move)moves.get(from);
			if (move != null) {
				move.TotalPower++;
				if (!move.Self && !sameOwner(turn, to, order.getFirst().getProvince())) {
					move.DislodgePower++;
				}
			}
		}
	}
	
	/**
	 * Returns true only when the attacker comes from the province the support is aimed at; such a
	 * support is cut later, and only if it is dislodged. Otherwise the support is marked
	 * RESULT_CUT and its power taken back, and the method returns false. It also returns false
	 * when the support is void, dislodged, already cut, or attacked by its own country.
	 */
	private boolean cutSupport(Order order, Order parOrder, Turn turn) {
		/*
		 * Test already cut, dislodged or void support.
		 */
		if ((order.AdjudicatorFlags & (Order.RESULT_VOID | Order.RESULT_DISLODGED | Order.RESULT_CUT)) != 0)
			return false;
		
		/*
		 * Get target and destination of support.
		 */
		Province from = order.getSecond().getProvince();
		Province to = order.getLast().getProvince();
		
		/*
		 * Check same owner.
		 */
		if (sameOwner(turn, order.getFirst().getProvince(), parOrder.getFirst().getProvince()))
			return false;
		
		/*
		 * Support against the attacking unit is only cut by dislodgement.
		 */
		if (to == parOrder.getFirst().getProvince())
			return true;
		
		order.AdjudicatorFlags |= Order.RESULT_CUT;
		
		/*
		 * Cut support.
		 */
		Map moves = (Map)Moves.get(to);
		if (moves != null) {
			Move move = (Move)moves.get(from);
			if (move != null) {
				move.TotalPower--;
				if (!move.Self && !sameOwner(turn, to, order.getFirst().getProvince())) {
					move.DislodgePower--;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Takes back the support's power only if nothing has done so yet, so a support is never
	 * subtracted twice, and then marks it RESULT_DISLODGED in every case.
	 */
	private void dislodgeSupport(Order order, Turn turn) {
		/*
		 * Test already cut, dislodged or void support.
		 */
		if ((order.AdjudicatorFlags & (Order.RESULT_VOID | Order.RESULT_DISLODGED | Order.RESULT_CUT)) == 0) {
			/*
			 * Get target and destination of support.
			 */
			Province from = order.getSecond().getProvince();
			Province to = order.getLast().getProvince();
			
			/*
			 * Cut support.
			 */
			Map moves = (Map)Moves.get(to);
			if (moves != null) {
				Move move = (Move)moves.get(from);
				if (move != null) {
					move.TotalPower--;
					if (!move.Self && !sameOwner(turn, to, order.getFirst().getProvince())) {
						move.DislodgePower--;
					}
				}
			}
		}
		
		order.AdjudicatorFlags |= Order.RESULT_DISLODGED;
	}
	
	  /**
	   * With ALL_SUCCESSFUL, or with a route named in the order, every collected fleet must
	   * survive. Otherwise a breadth-first search runs over the undislodged fleets, starting from
	   * fleets adjacent to the army's origin, and it succeeds when a reached fleet is adjacent to
	   * the destination.
	   */
	  private boolean isConvoyed(Order order) {
		    Collection fleets = (Collection)ConvoyFleets.get(order.getFirst().getProvince());
		    if ((Options & OPTION_RULE_XII3_MASK) == OPTION_RULE_XII3_ALL_SUCCESSFUL || order.getSubProvinces().size() > 2) {
		      /*
		       * All-must-succeed convoy fleets mode.
		       */
		      for (Iterator it = fleets.iterator(); it.hasNext(); ) {
		        Province fleet = (Province)it.next();
		        if (isDislodged(fleet))
		          return false;
		      }
		      return true;
		    }
		    Province from = order.getFirst().getProvince();
		    Province to = order.getLast().getProvince();
		    /*
		     * Search a convoy route over the fleets that are not dislodged.
		     */
		    LinkedList regular = new LinkedList(), adjacent = new LinkedList();
		    for (Iterator it = fleets.iterator(); it.hasNext(); ) {
		      Province fleet = (Province)it.next();
		      if (isDislodged(fleet))
			continue;
		      if (fleet.getSubProvince(Coast.SEA).canSupport(from))
			adjacent.add(fleet);
		      else
			regular.add(fleet);
		    }
		    // The destination sits among the unreached vertices, so reaching it ends the search.
		    regular.add(to);
		    while (!adjacent.isEmpty()) {
		      Province fleet = (Province)adjacent.removeFirst();
		      for (Iterator rit = regular.iterator(); rit.hasNext(); ) {
			Province province = (Province)rit.next();
			if (fleet.getSubProvince(Coast.SEA).canSupport(province)) {
			  if (province == to)
			    return true;
			  adjacent.add(province);
			  rit.remove();
			}
		      }
		    }
		    return false;
		  }
	
	/**
	 * Callers pass provinces of convoying or supporting units, whose hold entries keep moves
	 * non-null. The strongest attacker by DislodgePower (the first on a tie) must reach at least 2
	 * and beat the TotalPower of every other entry, the hold included. A plain move must also beat
	 * a plain move coming back from this province. Example: an attack with DislodgePower 2 against
	 * a hold of 1 dislodges, but a rival attack of 2 prevents it.
	 */
	private boolean isDislodged(Province from) {
		Map moves = (Map)Moves.get(from);
		
		Iterator it = moves.values().iterator();
		Move move = (Move)it.next();
		while (it.hasNext()) {
			Move amove = (Move)it.next();
			if (amove.DislodgePower > move.DislodgePower)
				move = amove;
		}
		
		if (move.DislodgePower <= 1)
			/*
			 * No move has more than 1 dislodge power.
			 */
			return false;
		
		for (Iterator mit = moves.values().iterator(); mit.hasNext(); ) {
			Move amove = (Move)mit.next();
			if (amove == move)
				continue;
			
			if (amove.TotalPower >= move.DislodgePower)
				/*
				 * Move has same power as strongest move.
				 */
				return false;
		}
		
		if (move.Order.getType() == Order.TYPE_MOVE) {
			moves = (Map)Moves.get(move.Order.getFirst().getProvince());
			if (moves != null) {
				Move cmove = (Move)moves.get(from);
				if (cmove != null && cmove.Order.getType() == Order.TYPE_MOVE && cmove.TotalPower >= move.DislodgePower) {
					/*
					 * Head to head move not won.
					 */
					return false;
				}
			}
		}
		
		return true;
	}
	
	/*
	 * Returns 1 for a bounced move, 4 for a move that dislodges and 0 otherwise.
	 */
	private int getMovementResult(Province from, Province to) {
		// When a unit holds the target, the mover's strength against rivals is its DislodgePower,
		// so support from the holder's own country cannot push the holder out; otherwise
		// TotalPower counts. Example: a supported attack (2/2) against a hold of 1 gives 4; adding
		// a rival attack of strength 2 makes it return 1.
		Map moves = (Map)Moves.get(to);
		Move move = (Move)moves.get(from);
		
		/*
		 * Test dislodge.
		 */
		boolean dislodging = move.DislodgePower > 1;
		int totalPower;
		if (moves.containsKey(to))
			totalPower = move.DislodgePower;
		else
			totalPower = move.TotalPower;
		
		for (Iterator mit = moves.values().iterator(); mit.hasNext(); ) {
			Move amove = (Move)mit.next();
			if (amove == move)
				continue;
			
			if (amove.TotalPower >= totalPower)
				/*
				 * Rival move is at least as strong.
				 */
				return 1;
			else if (amove.TotalPower >= move.DislodgePower)
				/*
				 * No dislodge.
				 */
				dislodging = false;
		}
		
		if (move.Order.getType() == Order.TYPE_MOVE) {
			moves = (Map)Moves.get(from);
			if (moves != null) {
				Move cmove = (Move)moves.get(to);
				if (cmove != null && cmove.Order.getType() == Order.TYPE_MOVE && cmove.TotalPower >= move.DislodgePower) {
					/*
					 * Head to head move not won.
					 */
					return 1;
				}
			}
		}
		
		if (dislodging)
			return 4;
		else
			return 0;
	}
	
	
	/*
	 * Tree traversal.
	 */
	private int doDFS(Province root) {
		// Numbers each vertex in visit order and returns the lowest number met from its subtree,
		// or Integer.MAX_VALUE if none. When a child's subtree cannot reach above the root (low >=
		// rootNum), it hangs off the root alone. If the destination is not inside that subtree,
		// every fleet numbered from the child on lies in it and cannot be on a route, so it is
		// removed. Edges: the origin links only to adjacent fleets, never straight to the
		// destination; the destination links to the origin and to adjacent fleets.
		int rootNum = DFSTree.size();
		DFSTree.set(root, rootNum);
		
		int min = Integer.MAX_VALUE;
		for (Iterator it = DFSVertices.iterator(); it.hasNext(); ) {
			Province vertex = (Province)it.next();
			
			/*
			 * Test direct convoy reachability.
			 */
			boolean path;
			if (root == vertex)
				/*
				 * Equal fleets.
				 */
				path = false;
			else if (root == DFSFrom) {
				/*
				 * Check first fleet path.
				 */
				if (vertex == DFSTo)
					/*
					 * Skip direct path to the destination.
					 */
					path = false;
				else
					path = vertex.getSubProvince(Coast.SEA).canSupport(root);
			}
			else if (root == DFSTo)
				/*
				 * Check last fleet path.
				 */
				path = vertex == DFSFrom || vertex.getSubProvince(Coast.SEA).canSupport(root);
			else
				/*
				 * Check general fleet path.
				 */
				path = root.getSubProvince(Coast.SEA).canSupport(vertex);
			
			if (path) {
				/*
				 * Check processed state.
				 */
				int num = DFSTree.get(vertex);
				
				if (num == -1) {
					/*
					 * Search vertex recursively.
					 */
					int low = doDFS(vertex);
					
					/*
					 * Update low number.
					 */
					if (low < min)
						min = low;
					
					/*
					 * Check critical path.
					 */
					if (low >= rootNum) {
						/*
						 * Get vertex number.
						 */
						num = DFSTree.get(vertex);
						
						/*
						 * Check path to target.
						 */
						boolean target;
						// For a move back to the start province, the subtree is cut off unless the
						// root is the origin.
						if (DFSFrom != DFSTo)
							target = !DFSTree.contains(DFSTo) || DFSTree.get(DFSTo) < num;
						else
							target = root != DFSFrom;
						
						if (target) {
							/*
							 * Remove fleets from convoy route definition.
							 */
							for (Iterator tit = DFSFleets.iterator(); tit.hasNext(); ) {
								Province fleet = (Province)tit.next();
								int fleetnum = DFSTree.get(fleet);
								if (fleetnum >= num)
									tit.remove();
							}
						}
					}
				}
				else if (num < min)
					/*
					 * Update low number.
					 */
					min = num;
			}
		}
		
		return min;
	}
	
	  /**
	   * Searches the fleet graph from the army's origin and prunes the caller's collection in
	   * place: dead-end branches go inside doDFS, and unreached fleets go afterwards. It returns
	   * whether the destination was reached, or, for a return to the same province, whether any
	   * fleet is left. The DFS fields are cleared so that no state carries into the next call.
	   */
	  private boolean adjustConvoyFleets(Collection fleets, Province from, Province to) {
		    DFSTree = new IntegerMap(new HashMap(), -1);
		    DFSFleets = fleets;
		    DFSVertices = new ArrayList(fleets.size()+2);
		    DFSVertices.addAll(fleets);
		    DFSVertices.add(from);
		    if (from != to) {
			DFSVertices.add(to);
		    }
		    DFSFrom = from;
		    DFSTo = to;
		    
		    doDFS(from);
		    
		    /*
		     * Remove unreached fleets.
		     */
		    for (Iterator it = fleets.iterator(); it.hasNext(); ) {
			Province fleet = (Province)it.next();
			if (!DFSTree.contains(fleet))
			  it.remove();
		    }
		    
		    boolean convoyed;
		    if (from != to)
			convoyed = DFSTree.contains(to);
		    else
			convoyed = fleets.size() > 0;
		    
		    DFSTree = null;
		    DFSFleets = null;
		    DFSVertices = null;
		    DFSFrom = null;
		    DFSTo = null;
		    
		    return convoyed;
		  }
	
	/*
	 * Helper.
	 */
	private static boolean sameOwner(Turn turn, Province from, Province to) {
		// Compares the units at the start of the turn; the result is false when either province is
		// empty.
		Unit unit = turn.getUnit(from);
		Unit chunit = turn.getUnit(to);
		if (unit != null && chunit != null && unit.getCountry() == chunit.getCountry())
			return true;
		else
			return false;
	}
	
	/*
	 * Looks up the order of a unit, following proxy orders (type 7) to the proxy's order.
	 */
	private static Order getOrder(SortedSet orders, Unit unit) {
		// Follows proxy orders from country to country. Example: X's unit has a proxy to Y, and Y
		// gives it a move, so the move is returned. If Y instead proxies back to X, the loop is
		// detected and X's proxy order, whose proxy is Y, is returned. A real order ends the
		// chain; a missing order ends it with the last proxy found, or with null.
		Order postalOrder = null;
		Set proxies = null;
		Order findOrder, order;
		
		Country country = unit.getCountry();
		for (;;) {
			try {
				findOrder = new Order(country, Order.TYPE_HOLD, unit.getSubProvince());
				order = (Order)CollectionHelper.get(orders, findOrder);
			}
			catch (NoSuchElementException e) {
				return postalOrder;
			}
			
			// Rejects any order the lookup returns for a different subprovince.
			if (order.getFirst() != unit.getSubProvince()) {
				return postalOrder;
			}
			
			if (order.getType() != Order.TYPE_PROXY) {
				/*
				 * Return non postal order.
				 */
				return order;
			}
			
			if (proxies == null) {
				/*
				 * First get.
				 */
				proxies = new TreeSet();
				proxies.add(country);
				postalOrder = order;
			}
			
			/*
			 * Remember postal order.
			 */
			country = order.getProxy();

			if (!proxies.add(country)) {
				/*
				 * Proxy loop.
				 */
				return postalOrder;
			}
			
			postalOrder = order;
		}
	}
	
	/**
	 * With no results map, the result is written into the order itself.
	 */
	private static void setResult(Map results, Order order, int result) {
		if (results != null) {
			results.put(order, new Integer(result));
		}
		else
			order.setResult(result);
	}
	
}
