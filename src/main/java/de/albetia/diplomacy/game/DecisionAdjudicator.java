package de.albetia.diplomacy.game;

import de.albetia.ai.Decision;
import de.albetia.ai.DecisionMaker;
import de.albetia.ai.ParadoxResolver;
import de.albetia.ai.ValueMap;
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
import java.util.Collections;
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
 * Diplomacy adjudicator using the ai.DecisionMaker
 */
public class DecisionAdjudicator
{

    /**
     * Option for rule XII.5.
     */
    public final static int OPTION_RULE_XII5_ARMYNOTCONVOYED = 0;

    /**
     * Option for rule IX.7.
     */
    public final static int OPTION_RULE_IX7_RELAXED = 0;

    /**
     * Option for rule XII.3: one successful or all successful.
     */
    public final static int OPTION_RULE_XII3_ONE_SUCCESSFUL = 0;
    /**
     * Options are combined by OR into the int given to the constructor. Each group is read by
     * ANDing with its mask and comparing with one of its values.
     */
    public final static int OPTION_RULE_XII3_ALL_SUCCESSFUL = 8;

    /**
     * Generate default orders for missing orders, yes or no.
     */
    public final static int OPTION_NMR_NO = 0;
    public final static int OPTION_NMR_YES = 0x10000;

    /**
     * Allow proxy orders, yes or no.
     */
    public final static int OPTION_PROXY_NO = 0;
    public final static int OPTION_PROXY_YES = 0x20000;

    /**
     * Ignore orders whose result is tagged as generated, yes or no.
     */
    public final static int OPTION_NOORDER_NORMAL = 0;
    public final static int OPTION_NOORDER_IGNORE = 0x40000;

    /**
     * Mask for OPTION_RULE_XII5
     */
    public final static int OPTION_RULE_XII5_MASK = 3;

    /**
     * Mask for OPTION_RULE_IX7
     */
    public final static int OPTION_RULE_IX7_MASK = 4;

    /**
     * Mask for OPTION_RULE_XII3
     */
    public final static int OPTION_RULE_XII3_MASK = 8;

    /**
     * Mask for OPTION_NMR_*
     */
    public final static int OPTION_NMR_MASK = 0x10000;

    /**
     * Mask for OPTION_PROXY_*
     */
    public final static int OPTION_PROXY_MASK = 0x20000;

    /**
     * Mask for OPTION_NOORDER_*
     */
    public final static int OPTION_NOORDER_MASK = 0x40000;

    /**
     * A bit set of OPTION_* values, read only through the *_MASK constants.
     */
    private int Options;

    /**
     * Maps the provinces of convoyed armies to collections of convoying fleet provinces.
     */
    private TreeMap ConvoyFleets;

    /**
     * The orders of the current turn used for adjudication.
     */
    private SortedSet RealOrders;

    /**
     * Maps the provinces of convoyed armies to convoy decisions.
     */
    private Map ConvoyDecisions;

    /**
     * Maps the provinces to movement decisions.
     */
    private Map MovementDecisions;

    /**
     * Maps the provinces of supporting units to decisions.
     */
    private Map SupportDecisions;

    /**
     * The set of orders indexed by province of the current turn.
     */
    private Map Orders;

    /**
     * The current turn.
     */
    private Turn Turn;

    /**
     * Map for DFS, maps vertices to number.
     */
    private IntegerMap DFSTree;
    /**
     * Fleets for DFS.
     */
    private Collection DFSFleets;
    /**
     * Vertices for DFS.
     */
    private Collection DFSVertices;
    /**
     * From vertex for DFS.
     */
    private Province DFSFrom;
    /**
     * To vertex for DFS.
     */
    private Province DFSTo;

    /**
     * The decision representing the success or failure of a convoy.
     */
    private class ConvoyDecision
            extends Decision
    {

        /**
         * The convoyed move order.
         */
        private Order Order;

        ConvoyDecision()
        {
        }

        public int getMinValue()
        {
            return 0;
        }

        public int getMaxValue()
        {
            return 1;
        }

        /**
         * 1 means the convoy succeeds, 0 that it fails.
         */
        public int evaluate(ValueMap values)
        {
            // convoy route already broken
            if ((Order.AdjudicatorFlags & Order.RESULT_NOCONVOY) != 0)
            {
                return 0;
            }

            // Not null here: an army with no entry in ConvoyFleets has RESULT_NOCONVOY and returned
            // above.
            Collection convoy = (Collection) ConvoyFleets.get(Order.getFirst().getProvince());

            // The chain search runs only when no route is written out (just source and target) and
            // one successful route is enough. An explicit route, or the all-successful option,
            // fails as soon as any listed fleet is dislodged.
            if ((Options & OPTION_RULE_XII3_MASK) != OPTION_RULE_XII3_ALL_SUCCESSFUL && Order.getSubProvinces().size() <= 2)
            {
                Province source;
                Province target;

                source = Order.getFirst().getProvince();
                target = Order.getLast().getProvince();

                // fleets reachable from the source
                LinkedList fleetsfrom = new LinkedList();
                // fleets not yet reached and the target
                LinkedList fleetsto = new LinkedList();

                Iterator iter_f = convoy.iterator();
                while (iter_f.hasNext())
                {
                    Province fleet = (Province) iter_f.next();
                    // only fleets that are not dislodged
                    MovementDecision decision_md = (MovementDecision) MovementDecisions.get(fleet);
                    // A fleet whose province has no winning move stays in place. Any other value
                    // means a move into the fleet's province won.
                    if (decision_md == null || values.get(decision_md) == -1)
                    {
                        // canSupport of sub province 1 is the adjacency test for every convoy link
                        // here and in doDFS.
                        if (fleet.getSubProvince(Coast.SEA).canSupport(source))
                        {
                            fleetsfrom.add(fleet);
                        } else
                        {
                            fleetsto.add(fleet);
                        }
                    }
                }

                // The target goes last among the unreached, so reaching it ends the search with
                // success. With no fleet next to the source the loop never runs and the convoy
                // fails.
                fleetsto.add(target);

                while (!fleetsfrom.isEmpty())
                {
                    Province fleet = (Province) fleetsfrom.removeFirst();

                    Iterator provinces = fleetsto.iterator();
                    while (provinces.hasNext())
                    {
                        Province fleet2 = (Province) provinces.next();

                        if (fleet.getSubProvince(Coast.SEA).canSupport(fleet2))
                        {
                            if (fleet2 == target)
                            {
                                return 1;
                            }
                            // continue the chain from this fleet
                            fleetsfrom.add(fleet2);
                            // Each reached fleet leaves fleetsto, so every fleet is queued at most
                            // once and the search ends.
                            provinces.remove();
                        }
                    }
                }
                return 0;
            } else
            {
                Iterator iter_f = convoy.iterator();
                while (iter_f.hasNext())
                {
                    Province fleet = (Province) iter_f.next();
                    MovementDecision decision_md = (MovementDecision) MovementDecisions.get(fleet);
                    if (decision_md != null)
                    {
                        if (values.get(decision_md) != -1)
                        {
                            // a convoying fleet is dislodged
                            return 0;
                        }
                    }
                }
                return 1;
            }
        }

        /**
         * Must list the same movement decisions evaluate reads. A broken route reads none, so it
         * has no inputs.
         */
        public Collection getInput()
        {
            if ((Order.AdjudicatorFlags & Order.RESULT_NOCONVOY) != 0)
            {
                return Collections.EMPTY_LIST;
            }
            // movement decisions into the provinces of the convoying fleets
            Collection convoy = (Collection) ConvoyFleets.get(Order.getFirst().getProvince());
            List decisions = new ArrayList(convoy.size());
            Iterator i = convoy.iterator();
            while (i.hasNext())
            {
                MovementDecision decision = (MovementDecision) MovementDecisions.get(i.next());
                if (decision != null)
                {
                    decisions.add(decision);
                }
            }
            return decisions;
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer("Convoy ");
            result.append(Order.toString(8, null));
            return result.toString();
        }
    }

    /**
     * The decision representing the success of a support.
     */
    private class SupportDecision
            extends Decision
    {

        /**
         * The support order.
         */
        private Order Order;

        /**
         * Convoy decisions of convoyed moves attacking the supporting unit.
         */
        private List Convoys;

        /**
         * Movement decision into the supporting unit's province, if it is attacked from the support target.
         */
        private MovementDecision DislodgeMove;

        /**
         * True if the support is cut regardless of other decisions.
         */
        boolean Cut;

        SupportDecision()
        {
        }

        public int getMinValue()
        {
            return 0;
        }

        public int getMaxValue()
        {
            return 1;
        }

        /**
         * 1 means the support is given, 0 that it is cut or the supporter is dislodged.
         */
        public int evaluate(ValueMap values)
        {
            if (Cut)
            {
                return 0;
            }
            if (Convoys != null)
            {
                Iterator i = Convoys.iterator();
                while (i.hasNext())
                {
                    if (values.get((ConvoyDecision) i.next()) == 1)
                    {
                        return 0;
                    }
                }
            }
            // is the supporting unit dislodged?
            if (DislodgeMove != null && values.get(DislodgeMove) != -1)
            {
                return 0;
            }
            return 1;
        }

        public Collection getInput()
        {
            // Convoys, DislodgeMove and Cut are rebuilt here. evaluate and the cut-flag pass in
            // adjudicate read them, so they reflect the last call.
            Convoys = null;
            DislodgeMove = null;

            // invalid support
            if ((Order.AdjudicatorFlags & Order.RESULT_VOID) != 0)
            {
                Cut = true;
                return Collections.EMPTY_LIST;
            }
            // get all moves into the province of the supporting unit
            MovementDecision decision = (MovementDecision) MovementDecisions.get(Order.getFirst().getProvince());
            if (decision == null)
            {
                // not attacked
                Cut = false;
                return Collections.EMPTY_LIST;
            }
            Iterator i = decision.Moves.iterator();
            while (i.hasNext())
            {
                Order Order2 = (Order) i.next();
                // attacks by the same country do not cut
                if (!sameOwner(Order.getFirst().getProvince(), Order2.getFirst().getProvince()))
                {
                    boolean cut = false;
                    // A unit attacked from the province it supports into keeps its support unless
                    // that attack dislodges it. DislodgeMove records the decision to watch.
                    if (Order.getLast().getProvince() == Order2.getFirst().getProvince())
                    {
                        // attack from the support target cuts only by dislodgement
                        cut = false;
                        DislodgeMove = decision;
                    } else
                    {
                        // A convoyed attack cuts only if its convoy succeeds, so only its
                        // ConvoyDecision becomes an input. Every type-3 move has one, keyed by
                        // army province.
                        if (Order2.getType() == Order.TYPE_MOVECONVOY)
                        {
                            // convoyed attack cuts if the convoy succeeds
                            ConvoyDecision convoy = (ConvoyDecision) ConvoyDecisions.get(Order2.getFirst().getProvince());
                            if (Convoys == null)
                            {
                                Convoys = new ArrayList();
                            }
                            Convoys.add(convoy);
                            cut = false;
                        } else
                        {
                            cut = true;
                        }
                    }
                    // One plain attack by another country cuts outright. Pending dependencies are
                    // dropped so evaluate returns 0 with no inputs.
                    if (cut)
                    {
                        Cut = true;
                        Convoys = null;
                        DislodgeMove = null;
                        return Collections.EMPTY_LIST;
                    }
                }
            }

            // Inputs are exactly what evaluate reads: the convoys, plus DislodgeMove when set.
            if (Convoys != null)
            {
                List decisions = new ArrayList(Convoys.size() + 1);

                decisions.addAll(Convoys);

                if (DislodgeMove != null)
                {
                    decisions.add(DislodgeMove);
                }
                return decisions;
            } else if (DislodgeMove != null)
            {
                return Collections.singletonList(DislodgeMove);
            }
            return Collections.EMPTY_LIST;
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer("Support ");
            result.append(Order.toString(8, null));
            return result.toString();
        }
    }

    /**
     * The decision adjudicating movements to a province.
     */
    private class MovementDecision
            extends Decision
    {

        /**
         * The target province.
         */
        private Province Province;

        /**
         * The order of the unit in this province.
         */
        private Order ProvinceOrder;

        /**
         * The movement decision for the target of the unit in this province.
         */
        private MovementDecision ProvinceMovementDecision;

        /**
         * The moves into this province.
         */
        private List Moves = new ArrayList();

        /**
         * The collection of support decisions.
         */
        private List SupportDecisions = new ArrayList();

        MovementDecision()
        {
        }

        public int getMinValue()
        {
            return -1; // no move
        }

        public int getMaxValue()
        {
            return Moves.size() - 1;
        }

        /**
         * Value -1 means no unit enters; any other value indexes the winning order in Moves. With
         * three moves the range is -1 to 2.
         */
        public int evaluate(ValueMap values)
        {
            // targetSupport is the defence the winner must beat: 0 for an empty or vacated
            // province, 1 for a unit whose own move failed, or the hold strength of a unit that
            // stays.
            int targetSupport = 0;
            int providedstrength = -1;
            int allowStandOff = 0;
            if (ProvinceOrder != null)
            {
                // Hold strength is 1 plus each successful support naming this province's unit.
                // Supports for this unit's own move are also in SupportDecisions, so the same
                // value serves as its head-to-head strength.
                providedstrength = 1;
                // count support for the unit in the province
                Iterator iter_td = SupportDecisions.iterator();
                while (iter_td.hasNext())
                {
                    SupportDecision support = (SupportDecision) iter_td.next();
                    if (support.Order.getSecond().getProvince() == Province &&
                            values.get(support) == 1)
                    {
                        providedstrength++;
                    }
                }
                if (ProvinceMovementDecision != null)
                {
                    // 0 if the unit in the province does not move away
                    allowStandOff = ProvinceMovementDecision.getMove(values) != Province ? 1 : 0;
                    // A unit whose move failed defends with strength 1; supports given for its
                    // move do not help it hold.
                    targetSupport = allowStandOff;
                } else
                {
                    // the unit stays
                    targetSupport = providedstrength;
                }
            }

            // strongest and second strongest attack onto Province
            int maxattack = -1;
            int secondattack = -1;
            // index of the strongest attack
            int maxorder = -1;
            int maxblocked = 0;
            // iterate through moves
            Iterator iter_m = Moves.iterator();
            for (int i = 0; iter_m.hasNext(); i++)
            {
                Order Order2 = (Order) iter_m.next();
                // Convoyed moves count only when their convoy succeeds; other moves always count.
                if (Order2.getType() != Order.TYPE_MOVECONVOY ||
                        values.get((Decision) ConvoyDecisions.get(Order2.getFirst().getProvince())) == 1)
                {
                    // attack strength
                    int strength = 1;
                    // strength against the unit in the province
                    int blocked = 1;
                    Iterator iter_td = SupportDecisions.iterator();
                    while (iter_td.hasNext())
                    {
                        SupportDecision support = (SupportDecision) iter_td.next();
                        // strength counts every successful support for this attacker. blocked
                        // leaves out support from the defender's own country, so that support
                        // cannot dislodge its own unit.
                        if (support.Order.getSecond().getProvince() == Order2.getFirst().getProvince() && values.get(support) == 1)
                        {
                            strength++;
                            // support from the owner of the attacked unit does not count against it
                            if (!sameOwner(Province, support.Order.getFirst().getProvince()))
                            {
                                blocked++;
                            }
                        }
                    }
                    // a unit cannot dislodge a unit of the same country
                    if (sameOwner(Order2.getFirst().getProvince(), Province))
                    {
                        blocked = 0;
                    }
                    // head to head battle
                    if (ProvinceOrder != null && ProvinceOrder.isMove() &&
                            ProvinceOrder.getLast().getProvince() == Order2.getFirst().getProvince() &&
                            ProvinceOrder.getType() != Order.TYPE_MOVECONVOY && Order2.getType() != Order.TYPE_MOVECONVOY)
                    {
                        // Head to head needs both moves non-convoyed and aimed at each other's
                        // province. If the occupant's move won, the attacker gets strength -1,
                        // which never wins and never ties a real attack.
                        if (allowStandOff == 0)
                        {
                            // the attacker loses the head to head battle
                            strength = -1;
                        } else
                        {
                            // Otherwise the occupant stayed, and an occupant at least as strong
                            // head to head cannot be dislodged. Example: occupant with one support
                            // (2) against attacker with one foreign support (blocked 2) sets
                            // blocked to 0.
                            if (providedstrength >= blocked)
                            {
                                blocked = 0;
                            }
                        }
                    }

                    // A tie clears maxorder but keeps maxattack, so a later stronger move can
                    // still win. Strengths 2, 2, 3 give maxorder 2 and secondattack 2.
                    if (strength > maxattack)
                    {
                        secondattack = maxattack;
                        maxattack = strength;
                        maxorder = i;
                        maxblocked = blocked;
                    } else
                        if (strength == maxattack)
                        {
                            // equal attacks bounce
                            secondattack = strength;
                            maxorder = -1;
                        } else if (strength > secondattack)
                        {
                            secondattack = strength;
                        }
                }
            }

            if (maxorder == -1)
            {
                // standoff: no one reaches the province
                return -1;
            } else if (targetSupport == 0)
            {
                return maxorder;
            } else
            if (maxblocked > targetSupport && maxblocked > secondattack)
            {
                return maxorder;
            } else
            {
                return -1;
            }
        }

        public Collection getInput()
        {
            List list = new ArrayList();

            // ProvinceOrder and ProvinceMovementDecision are assigned only here. evaluate and the
            // later passes in adjudicate read them.
            ProvinceOrder = (Order) Orders.get(Province);
            if (ProvinceOrder != null && ProvinceOrder.isMove())
            {
                // Never null: the occupant's move created a decision for its own target when the
                // decisions were built.
                ProvinceMovementDecision = (MovementDecision) MovementDecisions.get(ProvinceOrder.getLast().getProvince());
                list.add(ProvinceMovementDecision);
            }
            Iterator iter_m = Moves.iterator();
            while (iter_m.hasNext())
            {
                Order order = (Order) iter_m.next();
                if (order.getType() == Order.TYPE_MOVECONVOY)
                {
                    // This must match evaluate, which reads the convoy decision of every type-3
                    // move.
                    list.add((Decision) ConvoyDecisions.get(order.getFirst().getProvince()));
                }
            }
            list.addAll(SupportDecisions);
            return list;
        }

        /**
         * Returns the origin province of the winning move, or null when no one enters.
         */
        public Province getMove(ValueMap values)
        {
            int index = values.get(this);
            if (index == -1)
            {
                return null;
            }
            Order Order_t = (Order) Moves.get(index);
            return Order_t.getFirst().getProvince();
        }


        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append("Move to ");
            result.append(Province.getAbbreviation());
            result.append(" [");
            Iterator i = Moves.iterator();
            while (i.hasNext())
            {
                result.append(((Order) i.next()).getFirst().getProvince().getAbbreviation());
                if (i.hasNext())
                {
                    result.append(", ");
                }
            }
            result.append("]");
            return result.toString();
        }
    }
    /**
     * Combined ParadoxResolver for MovementDecisions and ConvoyDecisions.
     */
    private static class CycleAndParadoxResolver
            implements ParadoxResolver
    {

        CycleAndParadoxResolver()
        {
        }

        /**
         * Tells the two cases apart by type. If every decision is a MovementDecision, decision_t
         * ends on the last one and the group is a movement cycle. Otherwise decision_t is the
         * first other decision and the group is treated as a convoy paradox.
         */
        public void evaluate(Set decisions, List valueMaps, ValueMap values)
        {
            Decision decision_t = null;

            Iterator iter_d = decisions.iterator();

            // find the first decision that is not a MovementDecision
            while (iter_d.hasNext())
            {
                decision_t = (Decision) iter_d.next();

                if (!(decision_t instanceof MovementDecision))
                {
                    break;
                }
            }

            if (decision_t instanceof MovementDecision)
            {
                // handle cycle of MovementDecisions.

                ValueMap values_t = null;

                // get the first value map with a move.
                Iterator iter_v = valueMaps.iterator();
                // The first candidate map in which that decision has a move is applied to the
                // whole group, so a rotation is carried out rather than all moves failing. If no
                // map has a move, the last map is used.
                while (iter_v.hasNext())
                {
                    values_t = (ValueMap) iter_v.next();

                    if (values_t.get(decision_t) != -1)
                    {
                        break;
                    }
                }

                // use this value map for all decisions
                iter_d = decisions.iterator();
                while (iter_d.hasNext())
                {
                    decision_t = (Decision) iter_d.next();

                    values.set(decision_t, values_t.get(decision_t));
                }

                return;
            }

            // handle paradoxes of ConvoyDecisions.

            // all convoys fail
            iter_d = decisions.iterator();
            while (iter_d.hasNext())
            {
                decision_t = (Decision) iter_d.next();

                if (decision_t instanceof ConvoyDecision)
                {
                    values.set(decision_t, 0);
                }
            }
            // evaluate the support decisions
            iter_d = decisions.iterator();
            while (iter_d.hasNext())
            {
                decision_t = (Decision) iter_d.next();

                if (decision_t instanceof SupportDecision)
                {
                    values.set(decision_t, decision_t.evaluate(values));
                }
            }
            // evaluate the movement decisions
            iter_d = decisions.iterator();
            while (iter_d.hasNext())
            {
                decision_t = (Decision) iter_d.next();

                if (decision_t instanceof MovementDecision)
                {
                    values.set(decision_t, decision_t.evaluate(values));
                }
            }
        }
    }

    /**
     * Creates a new DecisionAdjudicator.
     *
     * @param options the options to use.
     */
    public DecisionAdjudicator(int options)
    {
        Options = options;
    }

    /**
     * Adjudicate a Diplomacy turn.
     *
     * @param turn           the turn to adjudicate.
     * @param data           the map and rule data.
     * @param homecenters    the centers used as home centers once they have been set.
     * @param units          receives the units after adjudication. Must be initially empty.
     * @param dislodgedunits receives the dislodged units after adjudication. Must be initially empty.
     * @param centers        receives the centers after adjudication. Must be initially empty.
     * @param builds         receives the center balance of the countries. Must be initially empty.
     * @param nmrorders      receives the orders generated for missing orders. Must be empty or <code>null</code>.
     * @param results        receives the result flags of all orders. Must be empty or <code>null</code>,
     *                       in which case the results are stored in the orders.
     * @param errors         receives the reasons why adjudication isn't carried out. Must be initially empty.
     * @return the next phase, or <code>null</code> if errors were found.
     * @throws IllegalArgumentException if the parameters are not prepared correctly.
     */
    public Phase adjudicate(Turn turn, MapData data, Map homecenters,
                            Map units, Map dislodgedunits, Map centers, Map builds, Collection nmrorders,
                            SortedMap results, List errors)
    {
        if (turn == null)
        {
            throw new IllegalArgumentException("Illegal parameter turn");
        }
        if (data == null)
        {
            throw new IllegalArgumentException("Illegal parameter map");
        }
        if (units == null || !units.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter units");
        }
        if (dislodgedunits == null || !dislodgedunits.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter dislodgedunits");
        }
        if (centers == null || !centers.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter centers");
        }
        if (builds == null || !builds.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter builds");
        }
        if (nmrorders != null && !nmrorders.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter nmrorders");
        }
        if (results != null && (!results.isEmpty() || !(results.comparator() instanceof UniqueOrderComparator)))
        {
            throw new IllegalArgumentException("Illegal parameter results");
        }
        if (errors == null || !errors.isEmpty())
        {
            throw new IllegalArgumentException("Illegal parameter errors");
        }
        if (nmrorders == null)
        {
            // avoid null checks on some places
            nmrorders = new ArrayList();
        }

        // check state
        if (!turn.isComplete(false))
        {
            errors.add(new StringBuffer("The information about the ").append(turn.getMissingInformation(false)).append(" is missing").toString());
        }

        // select source for home centers
        Map homeSource;
        // Home centers come from this turn's centers unless HOME_CENTERS_PHASE applies and the
        // turn lies after the home-centers phase. Then the homecenters argument is required.
        if (data.getHomeCentersType() != MapData.HOME_CENTERS_PHASE ||
                turn.getPhase().compareTo(data.getHomeCentersPhase()) <= 0)
        {
            homeSource = turn.getCenters();
        } else if (homecenters == null)
        {
            errors.add(new StringBuffer("The information about the centers of ").append(data.getHomeCentersPhase().toShortString()).append(" is missing").toString());
            // homeSource stays null here, but the error makes the method return before it is used.
            homeSource = homecenters;
        } else
        {
            homeSource = homecenters;
        }

        if (!errors.isEmpty())
        {
            return null;
        }

        // This also rejects order types the adjudicator cannot handle.
        if (!setRealOrders(turn.getOrders(), errors))
        {
            return null;
        }

        if (turn.getPhase().isMovement())
        {
            // check the orders against the units
            Iterator iter_ro = RealOrders.iterator();
            while (iter_ro.hasNext())
            {
                Order order = (Order) iter_ro.next();
                Unit unit = turn.getUnit(order.getFirst().getProvince());
                // unit on correct sub province?
                if (unit == null
                        || unit.getSubProvince() != order.getFirst())
                {
                    errors.add(new StringBuffer("No ").append(order.getFirst().getUnitText()).toString());
                } else if ((Options & OPTION_PROXY_MASK) == OPTION_PROXY_NO &&
                        (unit.getCountry() != order.getCountry() ||
                        order.getType() == Order.TYPE_PROXY))
                {
                    errors.add(new StringBuffer("Proxy order not allowed: ").append(order.toString(3, turn.getUnits())).toString());
                }
            }

            // mapping provinces to the orders used for adjudication
            TreeMap orders = new TreeMap();
            Iterator units_it = turn.getUnits().values().iterator();
            while (units_it.hasNext())
            {
                Unit unit = (Unit) units_it.next();

                Country owner = unit.getCountry();
                Order order;
                boolean nmr = false;
                // getOrder follows proxy chains. A type-7 result means the chain ended without a
                // real order.
                if ((order = getOrder(RealOrders, unit)) == null)
                {
                    if ((Options & OPTION_NMR_MASK) == OPTION_NMR_YES)
                    {
                        nmr = true;
                    } else
                    {
                        errors.add(new StringBuffer("The order for ").append(unit.toString(4)).append(" is missing").toString());
                    }
                } else if (order.getType() == Order.TYPE_PROXY)
                {
                    // a proxied unit holds on behalf of the proxy country
                    nmr = true;
                    owner = order.getProxy();
                } else
                {
                    // Only the chosen order enters orders; the others in RealOrders later get
                    // result 0.
                    orders.put(unit.getSubProvince().getProvince(), order);
                    // reset result flags
                    order.AdjudicatorFlags = 0;
                }

                if (nmr)
                {
                    // generate a hold order
                    Order missing = new Order(owner, Order.TYPE_HOLD, unit.getSubProvince());
                    orders.put(unit.getSubProvince().getProvince(), missing);
                    nmrorders.add(missing);
                    // RESULT_NOORDER is the generated tag that setRealOrders checks under
                    // OPTION_NOORDER_IGNORE.
                    missing.AdjudicatorFlags = Order.RESULT_NOORDER;
                }
            }

            // All missing or illegal orders are reported together before anything is adjudicated.
            if (!errors.isEmpty())
            {
                return null;
            }

            // The decision classes and sameOwner read these fields, so they must be set before
            // DecisionMaker runs.
            Orders = orders;

            Turn = turn;

            // map from army to list of convoying fleets
            ConvoyFleets = new TreeMap();

            Iterator iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                // convoy order of a fleet at sea
                if (order.getType() != Order.TYPE_CONVOY || !order.getFirst().getProvince().isSea())
                {
                    continue;
                }
                // matching convoyed move of the army
                Order Order2 = (Order) orders.get(order.getSecond().getProvince());
                // A convoy counts only if the army's order is a type-3 move from the convoyed sub
                // province to the same destination.
                if (Order2 == null ||
                        Order2.getType() != Order.TYPE_MOVECONVOY ||
                        Order2.getFirst() != order.getSecond() ||
                        Order2.getLast() != order.getLast())
                {
                    continue;
                }

                // the fleet must be on the given route, if there is one
                Collection convoy = Order2.getSubProvinces().subList(1, Order2.getSubProvinces().size() - 1);
                if (!convoy.isEmpty() && !convoy.contains(order.getFirst()))
                {
                    continue;
                }

                // add to fleet list
                Collection convoy_t = (Collection) ConvoyFleets.get(order.getSecond().getProvince());
                if (convoy_t == null)
                {
                    convoy_t = new ArrayList();
                    ConvoyFleets.put(order.getSecond().getProvince(), convoy_t);
                }
                // Keyed by army province and listing fleet provinces, in the province order of
                // orders.
                convoy_t.add(order.getFirst().getProvince());
            }

            // mark invalid convoyed moves and supports
            iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                switch (order.getType())
                {
                    case Order.TYPE_MOVECONVOY:
                        Collection convoys = (Collection) ConvoyFleets.get(order.getFirst().getProvince());
                        if (convoys == null)
                        {
                            // no fleets at all
                            order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
                        } else if (order.getFirst() == order.getLast())
                        {
                            // source is target
                            order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
                        } else if (order.getSubProvinces().size() <= 2)
                        {
                            // check for complete convoy chain
                            if (!adjustConvoyFleets(convoys, order.getFirst().getProvince(), order.getLast().getProvince()))
                            {
                                order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
                            }
                        } else
                        {
                            // check for complete convoy route
                            int convoy_fleets = convoys.size();
                            if (order.getSubProvinces().size() - 2 > convoy_fleets &&
                                    !convoys.containsAll(order.getSubProvinces().subList(1, order.getSubProvinces().size() - 1)))
                            {
                                order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
                            }
                        }
                        break;
                    case Order.TYPE_SUPPORTHOLD:
                        // support hold
                        Order Order2 = (Order) orders.get(order.getSecond().getProvince());
                        // The supported unit must not be moving and must sit on the named sub
                        // province.
                        if (Order2 == null)
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.isMove())
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getFirst() != order.getSecond())
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        }
                        break;
                    case Order.TYPE_SUPPORTMOVE:
                        // support move
                        Order2 = (Order) orders.get(order.getSecond().getProvince());
                        // The supported order must be TYPE_MOVE or TYPE_MOVECONVOY, from the named sub province,
                        // into the same province.
                        if (Order2 == null)
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getType() != Order.TYPE_MOVE && Order2.getType() != Order.TYPE_MOVECONVOY)
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getFirst() != order.getSecond())
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getLast().getProvince() != order.getLast().getProvince())
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getType() == Order.TYPE_MOVECONVOY && Order2.getFirst() == Order2.getLast())
                        {
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        } else if (Order2.getLast() != order.getLast() && Order2.getLast().isSea() && Order2.getLast().getCoast() != Coast.SEA && order.getLast().getCoast() != Coast.LAND)
                        {
                            // supported move goes to another coast
                            order.AdjudicatorFlags |= Order.RESULT_VOID;
                        }
                        break;
                    default:
                        break;
                }
            }

            // create the decision maps
            ConvoyDecisions = new HashMap();
            MovementDecisions = new HashMap();
            SupportDecisions = new HashMap();

            // create decisions for all moves
            iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                if (order.isMove())
                {
                    // One decision per target province. Moves keeps insertion order, which fixes
                    // the decision's index values; the list must not be reordered afterwards.
                    MovementDecision decision = (MovementDecision) MovementDecisions.get(order.getLast().getProvince());

                    if (decision == null)
                    {
                        decision = new MovementDecision();
                        decision.Province = order.getLast().getProvince();
                        MovementDecisions.put(decision.Province, decision);
                    }
                    decision.Moves.add(order);

                    if (order.getType() == Order.TYPE_MOVECONVOY)
                    {
                        // Every type-3 move gets a ConvoyDecision, even one already flagged
                        // broken; its evaluate then returns 0.
                        ConvoyDecision convoyDecision = new ConvoyDecision();
                        convoyDecision.Order = order;
                        ConvoyDecisions.put(order.getFirst().getProvince(), convoyDecision);
                    }
                }
            }

            iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                if (order.isSupport())
                {
                    SupportDecision decision = new SupportDecision();
                    decision.Order = order;
                    SupportDecisions.put(order.getFirst().getProvince(), decision);

                    MovementDecision movementDecision = (MovementDecision) MovementDecisions.get(order.getLast().getProvince());
                    // The support joins the decision for its target province, if any move goes
                    // there.
                    if (movementDecision != null)
                    {
                        movementDecision.SupportDecisions.add(decision);
                    }

                    if (order.getType() == Order.TYPE_SUPPORTMOVE)
                    {
                        // also relevant for moves into the province of the supported unit
                        movementDecision = (MovementDecision) MovementDecisions.get(order.getSecond().getProvince());
                        if (movementDecision != null)
                        {
                            movementDecision.SupportDecisions.add(decision);
                        }
                    }
                }
            }

            // All three kinds go into one list for a single DecisionMaker run.
            List decisions = new ArrayList(MovementDecisions.size() + ConvoyDecisions.size() + SupportDecisions.size());
            decisions.addAll(MovementDecisions.values());
            decisions.addAll(ConvoyDecisions.values());
            decisions.addAll(SupportDecisions.values());

            // adjudicate
            ValueMap res = new DecisionMaker().evaluate(decisions, new CycleAndParadoxResolver());

            // process failed convoys
            Iterator iter_d = ConvoyDecisions.values().iterator();
            while (iter_d.hasNext())
            {
                ConvoyDecision decision = (ConvoyDecision) iter_d.next();

                // Failed convoys get RESULT_NOCONVOY like broken routes, so the later passes treat them as
                // moves that never left.
                if (res.get(decision) == 0)
                {
                    decision.Order.AdjudicatorFlags |= Order.RESULT_NOCONVOY;
                }
            }
            // process conflicts
            iter_d = MovementDecisions.values().iterator();
            while (iter_d.hasNext())
            {
                MovementDecision decision = (MovementDecision) iter_d.next();

                int move = res.get(decision);

                // the unit in this province is dislodged
                if (decision.ProvinceOrder != null
                        && move != -1 &&
                        (decision.ProvinceMovementDecision == null || decision.ProvinceMovementDecision.getMove(res) != decision.Province))
                {
                    decision.ProvinceOrder.AdjudicatorFlags |= Order.RESULT_DISLODGED;
                }

                // all moves except the winning one fail
                Iterator iter_m = decision.Moves.iterator();
                while (iter_m.hasNext())
                {
                    Order order = (Order) iter_m.next();

                    if (move != 0 && (order.AdjudicatorFlags & Order.RESULT_NOCONVOY) == 0)
                    {
                        order.AdjudicatorFlags |= Order.RESULT_BOUNCE;
                    }
                    move--;
                }
            }

            // check for cut supports
            iter_d = SupportDecisions.values().iterator();
            while (iter_d.hasNext())
            {
                SupportDecision decision = (SupportDecision) iter_d.next();

                // Invalid supports (RESULT_VOID) and supports lost only through dislodgement get no cut
                // flag. Dislodgement shows as RESULT_DISLODGED.
                if (res.get(decision) == 0 && (decision.Order.AdjudicatorFlags & Order.RESULT_VOID) == 0)
                {
                    if (decision.Cut)
                    {
                        decision.Order.AdjudicatorFlags |= Order.RESULT_CUT;
                    } else if (decision.Convoys != null)
                    {
                        Iterator iter_c = decision.Convoys.iterator();
                        while (iter_c.hasNext())
                        {
                            ConvoyDecision convoyDecision = (ConvoyDecision) iter_c.next();
                            // cut by a successful convoyed attack
                            if (res.get(convoyDecision) == 1)
                            {
                                decision.Order.AdjudicatorFlags |= Order.RESULT_CUT;
                            }
                        }
                    }
                }
            }

            // place the units that are not dislodged
            iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                if ((order.AdjudicatorFlags & Order.RESULT_DISLODGED) == 0)
                {
                    // orders holds one entry per unit of the turn, so the unit exists.
                    Country owner = turn.getUnit(order.getFirst().getProvince()).getCountry();
                    switch (order.getType())
                    {
                        case Order.TYPE_MOVE:
                        case Order.TYPE_MOVECONVOY:
                            // A move stays in its origin if its convoy failed (RESULT_NOCONVOY) or it lost
                            // (RESULT_BOUNCE).
                            if ((order.AdjudicatorFlags & (Order.RESULT_NOCONVOY | Order.RESULT_BOUNCE)) == 0)
                            {
                                units.put(order.getLast().getProvince(), new Unit(owner, order.getLast()));
                            } else
                            {
                                units.put(order.getFirst().getProvince(), new Unit(owner, order.getFirst()));
                            }
                            break;
                        default:
                            units.put(order.getFirst().getProvince(), new Unit(owner, order.getFirst()));
                            break;
                    }
                }
            }

            // find the retreats of the dislodged units
            iter_o = orders.values().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                if ((order.AdjudicatorFlags & Order.RESULT_DISLODGED) != 0)
                {
                    List possibleretreats = new ArrayList();

                    Iterator iter_m = order.getFirst().getMoves().iterator();

                    while (iter_m.hasNext())
                    {
                        SubProvince sub = (SubProvince) iter_m.next();

                        Province destination = sub.getProvince();
                        // units already holds every surviving unit at its new place.
                        if (units.containsKey(destination))
                        {
                            // occupied
                            continue;
                        }
                        MovementDecision decision = (MovementDecision) MovementDecisions.get(destination);
                        if (decision != null)
                        {
                            boolean conflict = false;
                            Iterator iter = decision.Moves.iterator();
                            while (iter.hasNext())
                            {
                                Order incoming = (Order) iter.next();
                                if ((incoming.AdjudicatorFlags & Order.RESULT_NOCONVOY) != 0)
                                {
                                    // failed convoy does not block
                                    continue;
                                }
                                // A destination stays open only if every non-failed move into it
                                // was a non-convoyed attack beaten head to head by the occupant
                                // leaving. Any other move there means a standoff, and the province
                                // is barred.
                                if (incoming.getType() == Order.TYPE_MOVECONVOY || decision.ProvinceMovementDecision == null || decision.ProvinceOrder.getType() == Order.TYPE_MOVECONVOY || decision.ProvinceOrder.getLast().getProvince() != incoming.getFirst().getProvince() || decision.ProvinceMovementDecision.getMove(res) != decision.Province)
                                {
                                    // standoff in the province
                                    conflict = true;
                                    break;
                                }
                            }
                            if (conflict)
                            {
                                continue;
                            }
                        }
                        {
                            // Not null: a dislodged unit's province always has a winning move.
                            MovementDecision provinceDecision = (MovementDecision) MovementDecisions.get(order.getFirst().getProvince());
                            Province attackOrigin = provinceDecision.getMove(res);
                            if (attackOrigin == destination)
                            {
                                // no retreat to the province the attack came from
                                continue;
                            }
                        }
                        possibleretreats.add(sub);
                    }

                    if (possibleretreats.isEmpty())
                    {
                        // no retreat possible
                        order.AdjudicatorFlags |= Order.RESULT_DESTROYED;
                    } else
                    {
                        Country owner = turn.getUnit(order.getFirst().getProvince()).getCountry();
                        Unit unit = new Unit(owner, order.getFirst(), possibleretreats);
                        dislodgedunits.put(order.getFirst().getProvince(), unit);
                    }
                }
            }

            // set all orders results
            Collection results_all = new ArrayList(RealOrders);
            results_all.addAll(nmrorders);
            iter_o = results_all.iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();
                // is the order the chosen order?
                if (orders.get(order.getFirst().getProvince()) == order)
                {
                    setResult(results, order, order.AdjudicatorFlags);
                } else
                {
                    // mark as unused order
                    setResult(results, order, 0);
                }
            }
        } else
        if (turn.getPhase().isRetreat())
        {
            Set fromprovinces = new TreeSet();
            // maps retreat destinations to TRUE if unique, FALSE if several units retreat there
            Map destprovinces = new TreeMap();

            Iterator orders = RealOrders.iterator();
            while (orders.hasNext())
            {
                Order order = (Order) orders.next();
                // Results are reset so flags from an earlier run do not leak in.
                order.AdjudicatorFlags = 0;
                Unit unit = turn.getDislodgedUnit(order.getFirst().getProvince());
                // unit on correct sub province?
                if (unit == null ||
                        order.getFirst() != unit.getSubProvince())
                {
                    errors.add(new StringBuffer("The ").append(order.getFirst().getUnitText()).append(" cannot disband or retreat").toString());
                } else if (unit.getCountry() != order.getCountry())
                {
                    errors.add(new StringBuffer("The ").append(unit.toString(4)).append(" cannot be ordered by ").append(order.getCountry()).toString());
                } else
                {
                    fromprovinces.add(order.getFirst());
                    if (order.getType() == Order.TYPE_RETREAT)
                    {
                        Province destination = order.getLast().getProvince();

                        if (destprovinces.containsKey(destination))
                        {
                            // several retreats to the same province
                            destprovinces.put(destination, Boolean.FALSE);
                        } else
                        {
                            destprovinces.put(destination, Boolean.TRUE);
                        }
                    }
                }
            }

            // default order for all not ordered units
            Iterator units_it = turn.getDislodgedUnits().values().iterator();

            while (units_it.hasNext())
            {
                Unit unit = (Unit) units_it.next();
                if (!fromprovinces.contains(unit.getSubProvince()))
                {
                    if ((Options & OPTION_NMR_MASK) == OPTION_NMR_YES)
                    {
                        // disband the unit
                        Order order = new Order(unit.getCountry(), Order.TYPE_DISBAND, unit.getSubProvince());
                        nmrorders.add(order);
                        order.AdjudicatorFlags = Order.RESULT_NOORDER;
                    } else
                    {
                        errors.add(new StringBuffer("The order for ").append(unit.toString(4)).append(" is missing").toString());
                    }
                }
            }

            if (!errors.isEmpty())
            {
                return null;
            }

            Iterator units_existing_it = turn.getUnits().values().iterator();

            // copy current units
            while (units_existing_it.hasNext())
            {
                Unit unit = (Unit) units_existing_it.next();

                // Dislodged units are not copied; only successful retreats put them back.
                units.put(unit.getSubProvince().getProvince(), new Unit(unit.getCountry(), unit.getSubProvince()));
            }
            // process all orders
            Collection allorders = new ArrayList(RealOrders);
            allorders.addAll(nmrorders);

            Iterator iter_o = allorders.iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                switch (order.getType())
                {
                    case Order.TYPE_DISBAND:
                        setResult(results, order, order.AdjudicatorFlags);
                        break;
                    case Order.TYPE_RETREAT:
                        // Every type-8 order reaching here passed the checks above and so has an
                        // entry in destprovinces.
                        if ((Boolean) destprovinces.get(order.getLast().getProvince()))
                        {
                            // the retreat succeeds
                            units.put(order.getLast().getProvince(), new Unit(order.getCountry(), order.getLast()));
                            setResult(results, order, order.AdjudicatorFlags);
                        } else
                        {
                            // retreats bounce, the unit is destroyed
                            setResult(results, order, Order.RESULT_BOUNCE | Order.RESULT_DESTROYED | order.AdjudicatorFlags);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else
        {
            // adjustment phase
            IntegerMap builds_t;
            // builds_t holds per country the builds still allowed (positive) or removes still owed
            // (negative). In the first turn under HOME_CENTERS_PHASE each country gets exactly one build.
            if (data.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == 1)
            {
                // one build for every country
                builds_t = new IntegerMap();
                Iterator i = data.getCountries().iterator();
                while (i.hasNext())
                {
                    builds_t.set(i.next(), 1);
                }
            } else
            {
                builds_t = new IntegerMap(new HashMap(turn.getBuilds()), 0);
            }

            TreeSet removes = new TreeSet();

            // check for valid orders
            Iterator iter_o = RealOrders.iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();
                // reset result
                order.AdjudicatorFlags = 0;
                Country country = order.getCountry();
                // current count of available builds
                int available = builds_t.get(country);
                switch (order.getType())
                {
                    case Order.TYPE_BUILD:
                        // check: builds left, own center, empty, home center
                        if (available <= 0
                                || turn.getCenter(order.getFirst().getProvince()) != country
                                || turn.getUnit(order.getFirst().getProvince()) != null
                                || !data.isHomeCenter(country, order.getFirst().getProvince(),
                                        homeSource))
                        {
                            errors.add(new StringBuffer().append(country).append(" cannot build another unit in ").append(order.getFirst()).toString());
                        } else
                        {
                            builds_t.decrement(country);
                        }
                        break;
                    case Order.TYPE_REMOVE:
                        Unit unit = turn.getUnit(order.getFirst().getProvince());
                        // check: removes left, correct country, correct sub province
                        if (available >= 0
                                || unit == null
                                || unit.getCountry() != country
                                || unit.getSubProvince() != order.getFirst())
                        {
                            errors.add(new StringBuffer().append(country).append(" cannot remove another unit").toString());
                        } else
                        {
                            builds_t.increment(country);
                            // removes keeps the generated removes from picking the same unit
                            // again.
                            removes.add(unit.getSubProvince());
                        }
                        break;
                    case Order.TYPE_WAIVE:
                        // Waiving is barred in the first turn under HOME_CENTERS_PHASE.
                        if (available > 0
                                && (data.getHomeCentersType() != MapData.HOME_CENTERS_PHASE || turn.getNumber() != 1))
                        {
                            // waive a build
                            builds_t.decrement(country);
                        } else
                        {
                            errors.add(new StringBuffer().append(country).append(" cannot waive another build").toString());
                        }
                        break;
                    default:
                        break;
                }
            }

            // process missing builds, removes and waives
            Iterator iter_c = builds_t.iterator();
            while (iter_c.hasNext())
            {
                Country country = (Country) iter_c.next();

                // Leftover: positive means builds not ordered, negative removes not ordered.
                int missing_orders = builds_t.get(country);
                if (missing_orders != 0)
                {
                    // No default orders are generated in the first turn under HOME_CENTERS_PHASE, so missing
                    // builds there are errors.
                    if ((Options & OPTION_NMR_MASK) == OPTION_NMR_YES && !(data.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == 1))
                    {
                        if (missing_orders > 0)
                        {
                            // waive the missing builds
                            while (missing_orders > 0)
                            {
                                Order order = new Order(country, Order.TYPE_WAIVE);
                                nmrorders.add(order);
                                order.AdjudicatorFlags = Order.RESULT_NOORDER;
                                missing_orders--;
                            }
                        } else
                        {
                            // remove the units farthest from the home centers
                            IntegerMap distances = getDistances(data, country, homeSource);

                            // Farthest first by getDistances, ties by sub province order, so
                            // distinct units never compare equal and the set keeps them all.
                            // Distances 4 and 2 put the unit at 4 first.
                            SortedSet list = new TreeSet(new Comparator()
                            {

                                public int compare(Object o1, Object o2)
                                {
                                    int ret = distances.get(o2) - distances.get(o1);
                                    if (ret != 0)
                                    {
                                        return ret;
                                    }
                                    return ((SubProvince) o1).compareTo(o2);
                                }
                            });
                            Iterator units_it = turn.getUnits().values().iterator();
                            while (units_it.hasNext())
                            {
                                Unit unit = (Unit) units_it.next();
                                if (unit.getCountry() == country && !removes.contains(unit.getSubProvince()))
                                {
                                    list.add(unit.getSubProvince());
                                }
                            }

                            Iterator i = list.iterator();

                            while (missing_orders < 0)
                            {
                                Order order = new Order(country, Order.TYPE_REMOVE, (SubProvince) i.next());
                                nmrorders.add(order);
                                order.AdjudicatorFlags = Order.RESULT_NOORDER;
                                missing_orders++;
                            }
                        }
                    } else if (missing_orders > 1)
                    {
                        errors.add(new StringBuffer(String.valueOf(missing_orders)).append(" missing ").append(country.getOwnerName()).append(" builds").toString());
                    } else if (missing_orders == 1)
                    {
                        errors.add(new StringBuffer("One missing ").append(country.getOwnerName()).append(" build").toString());
                    } else if (missing_orders < -1)
                    {
                        errors.add(new StringBuffer(String.valueOf(-missing_orders)).append(" missing ").append(country.getOwnerName()).append(" removes").toString());
                    } else if (missing_orders == -1)
                    {
                        errors.add(new StringBuffer("One missing ").append(country.getOwnerName()).append(" remove").toString());
                    }
                }
            }

            if (!errors.isEmpty())
            {
                return null;
            }

            Iterator units_existing_it = turn.getUnits().values().iterator();
            // copy current units
            while (units_existing_it.hasNext())
            {
                Unit unit = (Unit) units_existing_it.next();

                units.put(unit.getSubProvince().getProvince(), new Unit(unit.getCountry(), unit.getSubProvince()));
            }

            // process all orders
            Collection allorders = new ArrayList(RealOrders);
            allorders.addAll(nmrorders);
            iter_o = allorders.iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                switch (order.getType())
                {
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
                    default:
                        break;
                }
            }
        }

        // true if an adjustment phase is needed
        boolean adjustments = false;
        // Only in fall. A fall movement that dislodged units leads to retreats first, and the
        // check is made after them.
        if (turn.getPhase().isFall() &&
                (turn.getPhase().isRetreat()
                || (turn.getPhase().isMovement() && dislodgedunits.isEmpty())))
        {
            // balance of centers and units per country
            IntegerMap homeCountries = new IntegerMap(builds, 0);

            Iterator iter_p = data.getCenters().iterator();
            while (iter_p.hasNext())
            {
                Province province = (Province) iter_p.next();

                // units is the map after adjudication, so an occupying unit takes its center.
                Unit landunit = (Unit) units.get(province);

                Country country;

                if (landunit == null)
                {
                    country = turn.getCenter(province);
                } else
                {
                    // an occupied center changes ownership
                    country = landunit.getCountry();
                }
                // Only provinces that isCenter accepts for that country enter centers.
                if (country != null && province.isCenter(country))
                {
                    centers.put(province, country);
                    homeCountries.increment(country);
                }
            }

            Iterator iter_u = units.values().iterator();
            while (iter_u.hasNext())
            {
                Unit unit = (Unit) iter_u.next();

                homeCountries.decrement(unit.getCountry());
            }

            Iterator iter_c = homeCountries.iterator();
            // Stops at the first country needing adjustment.
            while (iter_c.hasNext() && !adjustments)
            {
                Country country = (Country) iter_c.next();
                if (homeCountries.get(country) < 0)
                {
                    // more units than centers
                    adjustments = true;
                } else
                {
                    Map homecenters_t;
                    if (data.getHomeCentersType() != MapData.HOME_CENTERS_PHASE ||
                            turn.getPhase().compareTo(data.getHomeCentersPhase()) <= 0)
                    {
                        homecenters_t = centers;
                    } else
                    {
                        homecenters_t = homecenters;
                    }

                    Iterator iter_ho = data.getHomeCenters(country, homecenters_t).iterator();
                    while (iter_ho.hasNext() && !adjustments)
                    {
                        Province home = (Province) iter_ho.next();

                        // owned home center without a unit
                        if (centers.get(home) == country && !units.containsKey(home))
                        {
                            adjustments = true;
                        }
                    }
                }
            }
        } else
        if (turn.getPhase().isAdjustment() &&
                data.getHomeCentersType() == MapData.HOME_CENTERS_PHASE &&
                turn.getNumber() == 1)
        {
            centers.putAll(turn.getCenters());
            // keep only the occupied centers
            Iterator term = centers.keySet().iterator();
            while (term.hasNext())
            {
                Province province = (Province) term.next();

                if (!units.containsKey(province))
                {
                    term.remove();
                }
            }
        } else
        {
            // only transfer centers
            centers.putAll(turn.getCenters());
        }

        // The next phase depends on whether retreats and adjustments are pending.
        return turn.getPhase().getSuccessor(
                !dislodgedunits.isEmpty(),
                adjustments
                );
    }

    /**
     * Collects the orders used for adjudication.
     *
     * @param orders the orders of the turn.
     * @param errors receives the error if an order is not supported.
     * @return false, if an order is not supported.
     */
    private boolean setRealOrders(Collection orders, List errors)
    {
        // UNIQUE_ORDER decides duplicates: a later order equal under it is not added.
        RealOrders = new TreeSet(Order.UNIQUE_ORDER);

        Iterator iter_o = orders.iterator();
        while (iter_o.hasNext())
        {
            Order order = (Order) iter_o.next();

            // skip generated orders if requested
            if ((order.getResult() & Order.RESULT_NOORDER) == 0 ||
                    (Options & OPTION_NOORDER_MASK) != OPTION_NOORDER_IGNORE)
            {

                if (order.getType() == Order.TYPE_MOVERAILWAY ||
                        order.getType() == Order.TYPE_MOVEGATEWAY ||
                        order.getType() == Order.TYPE_GATEWAY ||
                        (order.getType() == Order.TYPE_CONVOY &&
                        order.getFirst().getProvince().coastalConvoy()))
                {

                    errors.add("Railways, gateways, and coastal convoys not yet supported");
                    // The first unsupported order aborts collection.
                    return false;
                }
                RealOrders.add(order);
            }
        }
        return true;
    }

    /**
     * Finds out if orders are not complete.
     *
     * @param turn        the turn containing the units and orders.
     * @param data        the map that is used.
     * @param allowerrors true, if orders whose result is tagged as generated are ignored.
     * @return true, if the adjudication is not executable.
     */
    public static boolean areOrdersIncomplete(Turn turn, MapData data, boolean allowerrors)
    {
        if (!turn.isComplete(false))
        {
            return true;
        }

        SortedSet orders_m = new TreeSet(Order.UNIQUE_ORDER);
        // With allowerrors, orders tagged generated are dropped, as setRealOrders does under the
        // ignore option.
        if (allowerrors)
        {
            Iterator iter_o = turn.getOrders().iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                if ((order.getResult() & Order.RESULT_NOORDER) == 0)
                {
                    orders_m.add(order);
                }
            }
        } else
        {
            orders_m.addAll(turn.getOrders());
        }

        if (turn.getPhase().isMovement() || turn.getPhase().isRetreat())
        {
            Iterator units_it;

            // is there any unit without an order?
            if (turn.getPhase().isMovement())
            {
                units_it = turn.getUnits().values().iterator();
            } else
            {
                units_it = turn.getDislodgedUnits().values().iterator();
            }
            while (units_it.hasNext())
            {
                // getOrder follows proxies, so a proxy order at the end of a chain counts as an
                // order.
                if (getOrder(orders_m, (Unit) units_it.next()) == null)
                {
                    return true;
                }
            }
        } else
        {
            // adjustment phase
            IntegerMap builds;
            if (data.getHomeCentersType() == MapData.HOME_CENTERS_PHASE && turn.getNumber() == 1)
            {
                // one build for every country
                builds = new IntegerMap();
                Iterator i = data.getCountries().iterator();
                while (i.hasNext())
                {
                    builds.set(i.next(), 1);
                }
            } else
            {
                builds = new IntegerMap(new HashMap(turn.getBuilds()), 0);
            }

            Iterator iter_o = orders_m.iterator();
            while (iter_o.hasNext())
            {
                Order order = (Order) iter_o.next();

                Country country = order.getCountry();
                // Each remove cancels one owed remove and any other order uses up one build; no
                // count is pushed past zero.
                if (order.getType() == Order.TYPE_REMOVE)
                {
                    if (builds.get(country) < 0)
                    {
                        builds.increment(country);
                    }
                } else
                {
                    if (builds.get(country) > 0)
                    {
                        builds.decrement(country);
                    }
                }
            }

            return (builds.size() > 0);
        }

        return false;
    }

    /**
     * Gets the minimum distances from the home centers.
     * Land distances are 0, 2, 4, ..., distances from sea home provinces are 1, 3, 5, ...
     *
     * @param data    the data and rules.
     * @param country the country.
     * @param varmap  the map used to find the home centers.
     * @return the distance for each sub province; unreachable land sub provinces get
     * Integer.MAX_VALUE - 1, unreachable sea sub provinces Integer.MAX_VALUE.
     */
    private static IntegerMap getDistances(MapData data, Country country, Map varmap)
    {
        SortedSet homes = data.getHomeCenters(country, varmap);
        // The default -1 marks unvisited sub provinces for contains.
        IntegerMap distance = new IntegerMap(new HashMap(), -1);
        List sea = new ArrayList();
        List to_process = new ArrayList();
        Iterator iter_c = homes.iterator();

        // add home sub provinces
        while (iter_c.hasNext())
        {
            Iterator iter_p = ((Province) iter_c.next()).getSubProvinces().iterator();
            while (iter_p.hasNext())
            {
                SubProvince home = (SubProvince) iter_p.next();
                if (home.isSea())
                {
                    sea.add(home);
                } else
                {
                    // Land home sub provinces start at 0; sea homes wait for the second search.
                    distance.set(home, 0);
                    to_process.add(home);
                }
            }
        }

        // Land steps cost 2, leaving odd values for sea-based distances.
        int currentDistance = 2;

        // breadth first search from the land home sub provinces
        while (!to_process.isEmpty())
        {
            Iterator iter_b = to_process.iterator();
            to_process = new ArrayList();
            while (iter_b.hasNext())
            {
                SubProvince source = (SubProvince) iter_b.next();
                Iterator iter_n = source.getMoves().iterator();
                while (iter_n.hasNext())
                {
                    SubProvince neighbour = (SubProvince) iter_n.next();
                    if (!neighbour.isSea() && !distance.contains(neighbour))
                    {
                        distance.set(neighbour, currentDistance);
                        to_process.add(neighbour);
                    } else
                    {
                        // A sea neighbour that can convoy joins at the same distance, so paths
                        // through convoy seas count like land steps. Its sub province 0 joins too
                        // when present.
                        if (neighbour.canConvoy() && !distance.contains(neighbour))
                        {
                            distance.set(neighbour, currentDistance);
                            to_process.add(neighbour);
                        }
                        if (neighbour.getProvince().hasSubProvince(Coast.LAND))
                        {
                            neighbour = neighbour.getProvince().getSubProvince(Coast.LAND);
                            if (!distance.contains(neighbour))
                            {
                                distance.set(neighbour, currentDistance);
                                to_process.add(neighbour);
                            }
                        }
                    }
                }
                // convoying neighbours of the coasts of the province
                if (source.getCoast() == Coast.LAND)
                {
                    // From a land sub province, seas next to any coast of the same province are
                    // reached as well.
                    iter_n = source.getProvince().getSubProvinces().iterator();
                    while (iter_n.hasNext())
                    {
                        SubProvince coast = (SubProvince) iter_n.next();
                        if (coast.getCoast() != Coast.LAND)
                        {
                            Iterator iter_n2 = coast.getMoves().iterator();
                            while (iter_n2.hasNext())
                            {
                                SubProvince neighbour = (SubProvince) iter_n2.next();
                                if (neighbour.canConvoy() && !distance.contains(neighbour))
                                {
                                    distance.set(neighbour, currentDistance);
                                    to_process.add(neighbour);
                                }
                            }
                        }
                    }
                }
            }

            currentDistance += 2;
        }

        // Sea values from the land search are dropped so the sea search sets them from sea homes
        // alone.
        Iterator iter = distance.iterator();
        // remove all sea province values
        while (iter.hasNext())
        {
            SubProvince ptest = (SubProvince) iter.next();
            if (ptest.isSea())
            {
                iter.remove();
            }
        }

        currentDistance = 1;

        // sea home sub provinces
        iter_c = sea.iterator();
        while (iter_c.hasNext())
        {
            distance.set(iter_c.next(), currentDistance);
        }

        to_process = sea;

        currentDistance = 3;

        // breadth first search from the sea home sub provinces
        while (!to_process.isEmpty())
        {
            Iterator iter_b = to_process.iterator();
            to_process = new ArrayList();
            while (iter_b.hasNext())
            {
                Iterator iter_n = ((SubProvince) iter_b.next()).getMoves().iterator();
                while (iter_n.hasNext())
                {
                    SubProvince neighbour = (SubProvince) iter_n.next();
                    // Land sub provinces keep their even values; only unvisited ones get odd ones.
                    // A sea home has 1, its neighbours 3, theirs 5.
                    if (!distance.contains(neighbour))
                    {
                        distance.set(neighbour, currentDistance);
                        to_process.add(neighbour);
                    }
                }
            }
            currentDistance += 2;
        }

        iter = data.getProvinces().iterator();
        // unreachable sub provinces
        while (iter.hasNext())
        {
            Iterator iter_p = ((Province) iter.next()).getSubProvinces().iterator();
            while (iter_p.hasNext())
            {
                SubProvince sub = (SubProvince) iter_p.next();

                // Unreachable land gets MAX_VALUE - 1 and sea MAX_VALUE, so in the removal order
                // unreachable units rank farthest, sea before land.
                if (!distance.contains(sub))
                {
                    if (sub.isSea())
                    {
                        distance.set(sub, Integer.MAX_VALUE);
                    } else
                    {
                        distance.set(sub, Integer.MAX_VALUE - 1);
                    }
                }
            }
        }
        return distance;
    }

    /**
     * Depth first search from a vertex that removes the fleets not on a path
     * between DFSFrom and DFSTo.
     *
     * @param v the vertex to visit.
     * @return the lowest number reachable from the vertex.
     */
    private int doDFS(Province v)
    {
        // Numbers vertices in visit order. DFSTree.size() gives the next free number because each
        // vertex is stored once, before its neighbours are explored. The returned min is the
        // lowest number this subtree reaches through a back edge, as in the usual
        // articulation-point search.
        int dfscount = DFSTree.size();
        DFSTree.set(v, dfscount);
        int min = Integer.MAX_VALUE;
        Iterator w = DFSVertices.iterator();
        while (w.hasNext())
        {
            Province dst = (Province) w.next();
            boolean edge;
            // The source links only to fleets next to it, never straight to the target, so a plain
            // adjacency is not taken for a convoy. The target links back to the source and to
            // fleets next to it. That extra target-to-source edge closes a cycle, so every fleet
            // on some source-to-target chain shares a biconnected part with the source.
            if (v == dst)
            {
                edge = false;
            } else if (v == DFSFrom)
            {
                edge = dst != DFSTo && dst.getSubProvince(Coast.SEA).canSupport(v);
            } else if (v == DFSTo)
            {
                edge = dst == DFSFrom || dst.getSubProvince(Coast.SEA).canSupport(v);
            } else
            {
                edge = v.getSubProvince(Coast.SEA).canSupport(dst);
            }
            if (edge)
            {
                int num = DFSTree.get(dst);
                // not yet visited vertex?
                if (num == -1)
                {
                    int number = doDFS(dst);
                    if (number < min)
                    {
                        min = number;
                    }
                    // number >= dfscount means nothing in dst's subtree reaches above v, so v cuts
                    // that subtree off from the rest.
                    if (number >= dfscount)
                    {
                        // v separates the subtree of dst
                        int removecount = DFSTree.get(dst);
                        boolean remove;
                        // With different ends, the subtree is dropped only if the target was not
                        // numbered inside it. With equal ends, every cut-off subtree is dropped
                        // except those hanging directly off the source.
                        if (DFSFrom != DFSTo)
                        {
                            // the subtree does not contain the destination
                            remove = !DFSTree.contains(DFSTo) || DFSTree.get(DFSTo) < removecount;
                        } else
                        {
                            remove = v != DFSFrom;
                        }
                        if (remove)
                        {
                            // remove the fleets of the subtree
                            Iterator del = DFSFleets.iterator();
                            while (del.hasNext())
                            {
                                Province province = (Province) del.next();
                                // The subtree was just finished, so the vertices numbered at or
                                // above removecount are exactly its vertices.
                                if (DFSTree.get(province) >= removecount)
                                {
                                    del.remove();
                                }
                            }
                        }
                    }
                } else
                {
                    if (num < min)
                    {
                        min = num;
                    }
                }
            }
        }
        return min;
    }

    /**
     * Removes the fleets that are not on a convoy chain from the source to the
     * destination from the collection.
     *
     * @param fleetsAll the fleet provinces in the convoy.
     * @param from      the source province.
     * @param to        the destination province.
     * @return true, if the destination is reachable, or, if source and destination
     * are the same, if fleets are left.
     */
    private boolean adjustConvoyFleets(Collection fleetsAll, Province from, Province to)
    {
        // The default -1 marks unvisited vertices; doDFS tests for it.
        DFSTree = new IntegerMap(new HashMap(), -1);
        DFSFleets = fleetsAll;
        DFSVertices = new ArrayList(fleetsAll.size() + 2);
        DFSVertices.addAll(fleetsAll);
        DFSVertices.add(from);
        // The target is added only when it differs from the source, so no vertex appears twice.
        if (from != to)
        {
            DFSVertices.add(to);
        }
        DFSFrom = from;
        DFSTo = to;

        // perform depth first search
        doDFS(from);

        Iterator fleets = fleetsAll.iterator();
        boolean changesuccess;
        while (fleets.hasNext())
        {
            Province province = (Province) fleets.next();
            changesuccess = DFSTree.contains(province);
            // This removes from fleetsAll itself, the list held in ConvoyFleets, so ConvoyDecision
            // later sees only the pruned chain.
            if (!changesuccess)
            {
                // delete fleet not reached
                fleets.remove();
            }
        }
        if (from != to)
        {
            changesuccess = DFSTree.contains(to);
        } else
        {
            changesuccess = fleetsAll.size() > 0;
        }

        // doDFS reads these fields, so they are valid only during this call.
        DFSTree = null;
        DFSFleets = null;
        DFSVertices = null;
        DFSFrom = null;
        DFSTo = null;
        return changesuccess;
    }

    /**
     * Checks if the units in two provinces are owned by the same country.
     *
     * @param province1 the first province.
     * @param province2 the second province.
     * @return true, if both provinces have units of the same country.
     */
    private boolean sameOwner(Province province1, Province province2)
    {
        Unit unit1, unit2;
        // Uses the units at the start of the turn; an empty province never matches.
        unit1 = Turn.getUnit(province1);
        unit2 = Turn.getUnit(province2);

        if ((unit1 != null && unit2 != null) &&
                unit1.getCountry() == unit2.getCountry())
        {
            return true;
        }
        return false;
    }

    /**
     * Finds the order that corresponds to a unit, following proxy orders.
     *
     * @param orders the orders to look in.
     * @param unit   the unit.
     * @return the order of the unit, the last proxy order found if the proxy chain
     * ends without an order, or <code>null</code>.
     */
    private static Order getOrder(SortedSet orders, Unit unit)
    {
        Order nmr = null;
        Country owner = unit.getCountry();

        Set proxies = null;

        while (true)
        {
            Order order;
            try
            {
                // The probe is a hold order of the current owner on the unit's sub province. The
                // match is accepted only for that same sub province.
                order = (Order) CollectionHelper.get(orders, new Order(owner, Order.TYPE_HOLD, unit.getSubProvince()));
            } catch (NoSuchElementException e)
            {
                return nmr;
            }
            if (order.getFirst() != unit.getSubProvince())
            {
                // no order of this country for the unit
                return nmr;
            }
            if (order.getType() != Order.TYPE_PROXY)
            {
                // normal order
                return order;
            }
            // proxy order
            if (proxies == null)
            {
                // The first proxy order starts the visited set with the unit's owner.
                proxies = new TreeSet();

                nmr = order;
                proxies.add(owner);
            }
            // continue with the proxy country
            owner = order.getProxy();
            // A country seen before closes a loop and the earlier proxy order is returned. If A
            // proxies to B, B to C, and C has no order, B's proxy order comes back and the unit
            // holds for C.
            if (!proxies.add(owner))
            {
                // proxy loop
                return nmr;
            }
            nmr = order;
        }
    }

    /**
     * Sets a result depending on results dictionary.
     *
     * @param results the results, can be <code>null</code>.
     * @param order   the order of the result.
     * @param result  the result of the order.
     */
    private static void setResult(Map results, Order order, int result)
    {
        // With a results map the order itself is left untouched; otherwise the result is written
        // into the order.
        if (results != null)
        {
            results.put(order, new Integer(result));
        } else
        {
            order.setResult(result);
        }
    }
}
