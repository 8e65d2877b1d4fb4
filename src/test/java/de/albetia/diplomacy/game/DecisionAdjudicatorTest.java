/*
 * Adjudicates hand-built turns on the Standard map. setUp creates a game through a GameGroup,
 * turn() starts the first turn and can replace its units, and order() parses a compact text into
 * an Order. adjudicate() then sets the orders and runs DecisionAdjudicator, which fills the units,
 * dislodged, centers, builds, nmr and errors fields. The helpers unit, result and retreats read
 * those fields and the turn's orders afterwards. Each adjudicate call resets the shared fields,
 * and tests that adjudicate one turn twice call game.rollback in between.
 */
package de.albetia.diplomacy.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.SubProvince;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Adjudicates turns on the Standard map the way DipTool's Adjudicate command does.
 */
public class DecisionAdjudicatorTest {

    private Game game;

    private MapData map;

    /**
     * Filled by the last adjudicate call; units and dislodged are keyed by Province, which is how
     * unit() and retreats() look them up.
     */
    private Map units, dislodged, centers, builds;

    /**
     * nmr receives the orders the adjudicator supplied for units left without one, and errors
     * receives its messages; both are new lists on every call.
     */
    private List nmr, errors;

    @Before
    public void setUp() throws Exception {
        GameGroup group = new GameGroup();
        group.setMapPath("maps");
        game = group.createGame("testgame", "USDP", "Standard");
        map = game.getMap();
    }

    /** "F A Par" is a French army in Paris, "R F StP/sc" a Russian fleet on the south coast. */
    private SubProvince sub(String text, boolean fleet) {
        // "StP/sc" splits into province and coast and is looked up by both, while a bare name
        // picks sub-province 1 for a fleet and 0 for an army.
        String[] t = text.split("/");
        if (t.length == 2)
            return map.getSubProvince(t[0], t[1]);
        return map.getSubProvince(t[0], fleet ? 1 : 0);
    }

    /** The first turn with the start position, or with the given units. */
    private Turn turn(String[] unitList) {
        // processTurns runs right after createTurn so the turn carries the start position; the
        // opening test relies on this for its 22 units.
        Turn turn = game.createTurn(1, map.getStartPhase(), null);
        game.processTurns();
        if (unitList != null) {
            List list = new ArrayList();
            for (int i = 0; i < unitList.length; i++) {
                // "R F StP/sc" gives country "R", type "F" and location "StP/sc"; only "F" marks a
                // fleet, and any other type is an army.
                String[] t = unitList[i].split(" ");
                list.add(new Unit(map.getCountry(t[0]), sub(t[2], t[1].equals("F"))));
            }
            // setUnits replaces the whole start position, so only the listed units exist in the
            // turn.
            turn.setUnits(list);
        }
        return turn;
    }

    /**
     * "F A Par-Bur", "F A Par H", "F A Mar S A Par-Bur", "F A Mar S A Par", "E F Nth C A Lon-Bel";
     * "E A Lon~Bel" is a convoyed move.
     */
    private Order order(String text) {
        // Traced for "F A Mar S A Par-Bur": the parts are F, A, Mar, S, A, Par-Bur. Mar has no
        // dash, t[3] is not H and n is Par and Bur, so the result is a supported move with army
        // sub-provinces.
        String[] t = text.split(" ");
        Country c = map.getCountry(t[0]);
        boolean fleet = t[1].equals("F");
        // Splitting on either '-' or '~' gives two parts for any move, and the presence of '~'
        // alone decides between a plain and a convoyed move.
        String[] m = t[2].split("[-~]");
        SubProvince first = sub(m[0], fleet);
        if (m.length == 2)
            return new Order(c, t[2].indexOf('~') != -1 ? Order.TYPE_MOVECONVOY : Order.TYPE_MOVE, first, sub(m[1], fleet));
        if (t[3].equals("H"))
            return new Order(c, Order.TYPE_HOLD, first);
        boolean fleet2 = t[4].equals("F");
        String[] n = t[5].split("-");
        if (t[3].equals("C"))
            return new Order(c, Order.TYPE_CONVOY, first, sub(n[0], false), sub(n[1], false));
        if (n.length == 1)
            return new Order(c, Order.TYPE_SUPPORTHOLD, first, sub(n[0], fleet2));
        return new Order(c, Order.TYPE_SUPPORTMOVE, first, sub(n[0], fleet2), sub(n[1], fleet2));
    }

    /** Adjudicates like DipTool's Adjudicate command, with the flags it uses. */
    private Phase adjudicate(Turn turn, String[] orderList, int flags) {
        List list = new ArrayList();
        for (int i = 0; i < orderList.length; i++)
            list.add(order(orderList[i]));
        turn.setOrders(list);
        // Fresh maps and lists on every call keep the results of an earlier run out of the
        // asserts.
        units = new TreeMap();
        dislodged = new TreeMap();
        centers = new TreeMap();
        builds = new TreeMap();
        nmr = new ArrayList();
        errors = new ArrayList();
        // The given flags are added to 0x20000. The result is the next phase, or null when the
        // turn is not adjudicated, as the incomplete-orders test shows.
        return new DecisionAdjudicator(0x20000 | flags).adjudicate(turn, map, game.getSpecialPhaseCenters(turn.getPhase()), units, dislodged, centers,
                builds, nmr, null, errors);
    }

    private int result(Turn turn, String province) {
        // The result is a bit set, so tests mask single flags such as RESULT_BOUNCE, and 0 means
        // no flag is set.
        return turn.getOrder(map.getProvince(province)).getResult();
    }

    private Unit unit(String province) {
        return (Unit) units.get(map.getProvince(province));
    }

    private String retreats(String province) {
        // A TreeSet sorts the retreat abbreviations, so the string does not depend on the
        // adjudicator's order; the province must be a key of dislodged.
        SortedSet names = new TreeSet();
        for (Iterator i = ((Unit) dislodged.get(map.getProvince(province))).getRetreats().iterator(); i.hasNext();)
            names.add(((SubProvince) i.next()).getProvince().getAbbreviation());
        return names.toString();
    }

    @Test
    public void adjudicatesTheOpeningIntoTheNextTurn() {
        Turn turn = turn(null);
        Phase next = adjudicate(turn, new String[] { "A A Bud-Ser", "A A Vie-Gal", "A F Tri-Alb", "E A Lvp-Yor", "E F Edi-Nwg", "E F Lon-Nth",
                "F A Mar S A Par-Bur", "F A Par-Bur", "F F Bre-Mao", "G A Ber-Kie", "G A Mun-Bur", "G F Kie-Den", "I A Rom-Apu", "I A Ven H",
                "I F Nap-Ion", "R A Mos-Ukr", "R A War H", "R F Sev-Bla", "R F StP/sc-Bot", "T A Con-Bul", "T A Smy-Con", "T F Ank-Bla" }, 0);
        assertTrue(errors.toString(), errors.isEmpty());
        // Spring movement leads to the fall movement of the same year.
        assertEquals(new Phase("F1901M"), next);
        // No unit is lost, so all 22 starting units are still on the board.
        assertEquals(22, units.size());
        // Paris has Marseilles' support, 2 against Munich's 1, so France takes Burgundy and Munich
        // bounces; Sevastopol and Ankara both bounce out of the Black Sea.
        assertEquals(map.getCountry("F"), unit("Bur").getCountry());
        assertNotNull(unit("Mun"));
        assertNotNull(unit("Sev"));
        assertNotNull(unit("Ank"));
        assertNull(unit("Par"));
        assertTrue((result(turn, "Mun") & Order.RESULT_BOUNCE) != 0);
        assertTrue((result(turn, "Sev") & Order.RESULT_BOUNCE) != 0);
        // Zero means the successful move carries no result flag at all.
        assertEquals(0, result(turn, "Par"));
        assertTrue(dislodged.isEmpty());
        assertEquals(22, centers.size());

        // The next turn as DipTool creates it.
        Turn newTurn = game.createTurn(2, next, null);
        newTurn.setUnits(units.values());
        newTurn.setCenters(centers);
        // The fleet that moved out of London stands in the North Sea of the new turn.
        assertEquals(map.getCountry("E"), newTurn.getUnit(map.getProvince("Nth")).getCountry());
    }

    @Test
    public void equalAttacksStandOff() {
        Turn turn = turn(new String[] { "F A Par", "G A Mun", "I A Ven", "A A Tri" });
        // Paris and Munich each bring strength 1 into Burgundy, so neither gets in, while Venice
        // and Trieste try to swap places.
        adjudicate(turn, new String[] { "F A Par-Bur", "G A Mun-Bur", "I A Ven-Tri", "A A Tri-Ven" }, 0);
        assertNull(unit("Bur"));
        assertNotNull(unit("Par"));
        assertTrue((result(turn, "Par") & Order.RESULT_BOUNCE) != 0);
        // A head-to-head without support: both stay.
        assertEquals(map.getCountry("I"), unit("Ven").getCountry());
        assertTrue(dislodged.isEmpty());
    }

    @Test
    public void supportIsCutOnlyByAnAttackFromElsewhere() {
        // Cut: the support of Marseilles is cut from Piedmont, so Paris does not beat Burgundy.
        Turn turn = turn(new String[] { "F A Par", "F A Mar", "G A Bur", "I A Pie" });
        adjudicate(turn, new String[] { "F A Par-Bur", "F A Mar S A Par-Bur", "G A Bur H", "I A Pie-Mar" }, 0);
        // Piedmont attacks Marseilles from outside, so the support is cut and Paris meets
        // Burgundy's hold at strength one against one.
        assertTrue((result(turn, "Mar") & Order.RESULT_CUT) != 0);
        assertEquals(map.getCountry("G"), unit("Bur").getCountry());
        assertTrue(dislodged.isEmpty());

        // Not cut: the attack comes from the province the support goes into; Burgundy is
        // dislodged and may not retreat to where the attack came from or into a standoff.
        game.rollback(1, true);
        adjudicate(turn, new String[] { "F A Par-Bur", "F A Mar S A Par-Bur", "G A Bur-Mar", "I A Pie H" }, 0);
        assertEquals(0, result(turn, "Mar"));
        assertEquals(map.getCountry("F"), unit("Bur").getCountry());
        assertTrue((result(turn, "Bur") & Order.RESULT_DISLODGED) != 0);
        // Paris is left out as the attacker's origin, and Marseilles is left out because the
        // French army still stands there.
        assertEquals("[Bel, Gas, Mun, Pic, Ruh]", retreats("Bur"));
    }

    @Test
    public void convoysAndCircularMovement() {
        Turn turn = turn(new String[] { "E A Lon", "E F Nth", "T F Ank", "T A Con", "T A Smy" });
        // The London army goes by convoy through the North Sea. The three Turkish units move round
        // in a circle, each leaving the province the next one enters.
        Phase next = adjudicate(turn, new String[] { "E A Lon~Bel", "E F Nth C A Lon-Bel", "T F Ank-Con", "T A Con-Smy", "T A Smy-Ank" }, 0);
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(new Phase("F1901M"), next);
        assertEquals(map.getCountry("E"), unit("Bel").getCountry());
        // After the rotation the fleet from Ankara is in Constantinople and the two armies are in
        // Smyrna and Ankara.
        assertTrue(unit("Con").isFleet());
        assertFalse(unit("Smy").isFleet());
        assertFalse(unit("Ank").isFleet());
    }

    @Test
    public void convoyParadoxFailsTheConvoy() {
        // The convoyed army would cut the support that dislodges its convoying fleet.
        Turn turn = turn(new String[] { "E F Lon", "E F Wal", "F A Bre", "F F Eng" });
        adjudicate(turn, new String[] { "E F Lon S F Wal-Eng", "E F Wal-Eng", "F A Bre~Lon", "F F Eng C A Bre-Lon" }, 0);
        // The convoy fails, so the army stays in Brest; the supported fleet from Wales takes the
        // Channel and dislodges the French fleet there.
        assertEquals(map.getCountry("F"), unit("Bre").getCountry());
        assertEquals(map.getCountry("E"), unit("Eng").getCountry());
        assertTrue(dislodged.containsKey(map.getProvince("Eng")));
    }

    @Test
    public void incompleteOrdersNeedDefaultOrders() {
        Turn turn = turn(new String[] { "F A Par", "G A Mun" });
        turn.setOrders(Arrays.asList(new Order[] { order("F A Par-Bur") }));
        // Munich has no order, so the turn counts as incomplete.
        assertTrue(DecisionAdjudicator.areOrdersIncomplete(turn, map, false));

        // Without extra flags the adjudicator gives up: it returns null and reports errors.
        assertNull(adjudicate(turn, new String[] { "F A Par-Bur" }, 0));
        assertFalse(errors.isEmpty());

        game.rollback(1, true);
        // With 0x10000 added the same orders adjudicate: Munich gets a hold, which is listed in
        // nmr, and both armies stay on the board.
        assertNotNull(adjudicate(turn, new String[] { "F A Par-Bur" }, 0x10000));
        assertEquals(1, nmr.size());
        assertEquals(Order.TYPE_HOLD, ((Order) nmr.get(0)).getType());
        assertNotNull(unit("Mun"));
        assertNotNull(unit("Bur"));
    }
}
