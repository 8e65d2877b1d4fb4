/*
 * Builds and shows a non-modal dialog that turns one turn's order list into a judge message,
 * checks those orders against the turn's known positions, and either copies the message to the
 * clipboard or e-mails it to a judge. The static show method checks the judge and e-mail account
 * before anything is built. The constructor then runs processOrders to fill OrdersText and
 * Warnings, and init lays out only the sections that apply: orders and warnings when orders are
 * given, commands and templates when a judge is given, and password rows when needed. Every button
 * reaches action through one listener, which inserts templates or re-validates the game, turn,
 * judge and passwords, assembles the SIGNON to SIGNOFF text and marks turns as sent. With null
 * orders the dialog is a plain commands editor.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Judge;
import de.albetia.diplomacy.game.Order;
import de.albetia.diplomacy.game.Unit;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Province;
import de.albetia.helper.MathHelper;
import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;
import de.albetia.util.IntegerMap;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Orders dialog.
 */
class CommandsDialog extends JDialog {

    /**
     * List of commands templates.
     */
    private static final String[] TEMPLATE_TEXTS = {"Absense", "Address",
                                                    "Broadcast",
                                                    "Broadcast (anonymous)",
                                                    "Deadline",
                                                    "Diary (record)",
                                                    "Diary (delete)",
                                                    "Enable press for EOGs in a no-press game",
                                                    "Draw",
                                                    "Grace", "List game (no)",
                                                    "List game (yes)",
                                                    "Password",
                                                    "Press",
                                                    "Press (anonymous)",
                                                    "Reveal players after the game ended",
                                                    "Summary", "Wait flag (set)",
                                                    "Wait flag (clear)",
                                                    "Who game"};

    /**
     * List of commands templates (indexes mapping to the
     * TEMPLATE_TEXTS), with { and } indicating where the cursor should
     * be positioned after a command has been inserted.
     */
    private static final String[] TEMPLATE_COMMANDS = {"SET ABSENCE {<mmm dd>} TO <mmm dd>\n",
                                                       "SET ADDRESS {<email1,email2,...>}\n",
                                                       "BROADCAST\n{}\nENDBROADCAST\n",
                                                       "BROADCAST GREY\n{}\nENDBROADCAST\n",
                                                       "SET DEADLINE {<mmm dd>}\n",
                                                       "DIARY RECORD\n{}\nENDPRESS\n",
                                                       "DIARY DELETE {<n>}\n",
                                                       "SET WHITE PRESS\nSET NO PARTIAL PRESS\n{}",
                                                       "SET DRAW\n{}",
                                                       "SET GRACE {<mmm dd>}\n",
                                                       "SET PRIVATE\n{}",
                                                       "SET PUBLIC\n{}",
                                                       "SET PASSWORD {<password>}\n",
                                                       "PRESS TO {<power(s)>}\n\nENDPRESS\n",
                                                       "PRESS GREY TO {<power(s)>}\n\nENDPRESS\n",
                                                       "RESUME\nSET REVEAL\nTERMINATE\n{}",
                                                       "SUMMARY\n{}",
                                                       "SET WAIT\n{}",
                                                       "SET NO WAIT\n{}",
                                                       "WHO GAME FULL\n{}"};

    /**
     * The Game.
     */
    private DipGame Game;

    /**
     * The Turn for the orders.
     */
    private DipTurn Turn;

    /**
     * The list of new orders to send.
     */
    private List Orders;

    /**
     * The name of the judge.
     */
    private String JudgeName;

    /**
     * The string with the warnings.
     */
    private String Warnings;

    /**
     * The string with the orders.
     */
    private String OrdersText;

    /**
     * Is the password shown?
     */
    private boolean PasswordShown;

    /**
     * @param  owner  The frame of which the dialog is a child.
     * @param  game  The Game.
     * @param  turn  The Turn for the orders.
     * @param  orders  The list of new orders to send.
     * @param  judge  The name of the judge.
     */
    public static void show(Frame owner, DipGame game, DipTurn turn, List orders,
                            String judge) {
        // Check the judge name.
        if (judge != null) {
            // A judge name is only validated when one is given, because a null name means
            // clipboard mode, which needs no judge or account. Each failed check shows an error
            // and returns before any dialog is constructed, so the caller gets no window at all.
            Judge j = Judge.getJudge(DipTool.Preferences.getJudges(),
                                     judge, null);
            if (j == null) {
                JOptionPane.showMessageDialog(owner,
                                              "The judge " + judge +
                                              " is unknown (you can " +
                                              "edit the " +
                                              "judges in the preferences " +
                                              "dialog).",
                                              "DipTool",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The account must exist and be able to send, because the Send path later calls
            // sendMessage on it and init reads its SMTP password state and name when a judge is
            // set.
            EmailAccount account = game.getEmailAccount();
            if (account == null) {
                JOptionPane.showMessageDialog(owner,
                                              "No e-mail account entered " +
                                              "for the game (s. game " +
                                              "properties).",
                                              "DipTool",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!account.canSendMessage()) {
                JOptionPane.showMessageDialog(owner,
                                              "No SMTP server entered " +
                                              "for the e-mail account " +
                                              account.getName() +
                                              " (s. e-mail account " +
                                              "properties).",
                                              "DipTool",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Open the dialog.
        new CommandsDialog(owner, game, turn, orders, judge);
    }

    /**
     * @param  owner  The frame of which the dialog is a child.
     * @param  game  The Game.
     * @param  turn  The Turn for the orders.
     * @param  orders  The list of new orders to send.
     * @param  judge  The name of the judge.
     */
    private CommandsDialog(Frame owner, DipGame game, DipTurn turn, List orders,
                           String judge) {
        // Passing false makes the dialog non-modal, so setVisible at the end returns at once and
        // show does not wait for the user. The title starts with Orders when an order list is
        // given and with Commands otherwise, followed by the game name.
        super(owner, (((orders != null) ? "Orders " :
                                          "Commands ") +
                      game.getName()), false);
        Turn = turn;
        Game = game;
        Orders = orders;
        JudgeName = judge;

        // Is the password shown?
        PasswordShown = (DipTool.decodePassword(Game.PasswordData).length() ==
                         0);

        // PasswordShown was set just above: when the stored encoded password decodes to an empty
        // string, the user has to type one. processOrders must run before init, because init reads
        // Warnings to size the warnings area; in the commands-only branch both strings are set to
        // empty for the same reason and because action later appends OrdersText to the message.
        if (Orders != null) {
            processOrders();
            init();
            // processOrders ends each order line and each warning line with a newline, so cutting
            // the last character only drops the final one. Warnings is only trimmed when it is
            // non-empty. Setting the caret to 0 scrolls each area back to its first line.
            JOrdersTextArea.setText(OrdersText.substring(0,
                                                         OrdersText.length() -
                                                         1));
            JOrdersTextArea.setCaretPosition(0);
            if (Warnings.length() > 0) {
                JWarningsTextArea.setText(Warnings.substring(0,
                                                             Warnings.length() -
                                                             1));
                JWarningsTextArea.setCaretPosition(0);
            }
        } else {
            OrdersText = "";
            Warnings = "";
            init();
        }
        // A session password kept from an earlier copy or send in this run pre-fills the field so
        // it need not be retyped. Whether the field is read at all depends on PasswordShown in
        // action.
        if (Game.SessionPassword != null) {
            JPasswordTextField.setText(Game.SessionPassword);
        }
        // pack sizes the dialog from the row and column counts set in init, and the window is then
        // centred on its owner before being shown.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * Process the order texts, check for warnings.
     */
    private void processOrders() {
        // One pass over Orders fills two buffers: the judge text with one order per line, and
        // warning lines that each end in a newline. The identity decides which units and builds
        // get reminders later: the master is reminded about every country, a country only about
        // its own.
        StringBuffer warnings = new StringBuffer();
        StringBuffer orders = new StringBuffer();
        Person person = Game.getIdentity();

        // If the player is the master, and wants to enter a waive order,
        // the person must use the BECOME command instead.
        boolean waiveFlag = true;

        // Game is a master game?
        if (person == Person.MASTER) {
            warnings.append("You are the master of the game.\n");
        }

        // Is the information for the Turn complete?
        if (Turn != Game.getMostRecentTurn()) {
            // Checks are skipped, but the text is still built, when the turn is not the most
            // recent one or lacks information; getMissingInformation names what is absent. The
            // not-current case is tested first, so an old incomplete turn only reports that it is
            // not current.
            warnings.append("Orders not checked (the orders are not " +
                            "from the current turn).\n");
        } else if (!Turn.isComplete(true)) {
            warnings.append("Orders not checked (the information " +
                            "about the " + Turn.getMissingInformation(true) +
                            " is missing).\n");
        }

        // Complete information?
        boolean complete = Turn == Game.getMostRecentTurn() &&
                           Turn.isComplete();

        // Create the orders text.
        Set usedUnits = new TreeSet();
        // usedUnits collects the sub-provinces that received an order, for the missing-order
        // reminder. usedTacticalArmies holds the second location of every railway move, and
        // doubleTacticalArmies records the ones seen again so each repeat is reported only once.
        Set usedTacticalArmies = new TreeSet();
        Set doubleTacticalArmies = new TreeSet();
        // builds starts as a copy of the turn's per-country adjustment counts, positive for builds
        // owed and negative for removes owed; copying into a new HashMap lets the loop count them
        // down without touching the turn's own map. When builds are unknown the map starts empty.
        // Example: a count of 2 becomes 1 after the first build order and 0 after the second, so a
        // third build order is warned about.
        IntegerMap builds =
                (Turn.areBuildsKnown()) ? new IntegerMap(
                                                         new HashMap(Turn.getBuilds()),
                                                         0) :
                          new IntegerMap();
        for (Iterator iterator = Orders.iterator(); iterator.hasNext(); ) {
            Order order = (Order) iterator.next();
            // Each order is rendered in the short judge form and appended whether or not it passes
            // the checks below; a warning never removes an order from the message.
            String orderText = order.toString(Order.TOSTRING_SHORT | Order.TOSTRING_JUDGE, null);
            orders.append(orderText);
            orders.append("\n");

            // Is the player the master, and entered a waive order?
            if ((person == Person.MASTER) &&
                (order.getType() == Order.TYPE_WAIVE)) {
                // waiveFlag keeps the master's waive warning to a single line however many waive
                // orders the list holds.
                if (waiveFlag) {
                    warnings.append("Master cannot use waive orders " +
                                    "(BECOME command necessary).\n");
                    waiveFlag = false;
                }
            }

            // Check the orders (warnings).
            if (complete) {
                // country is the power the order was entered for; comparing it with the owner of
                // the unit found below detects orders for foreign units.
                Country country = order.getCountry();
                switch (order.getType()) {
                case Order.TYPE_HOLD:
                case Order.TYPE_MOVE:
                case Order.TYPE_MOVECONVOY:
                case Order.TYPE_SUPPORTHOLD:
                case Order.TYPE_SUPPORTMOVE:
                case Order.TYPE_CONVOY:
                case Order.TYPE_PROXY:
                case Order.TYPE_MOVERAILWAY:
                case Order.TYPE_MOVEGATEWAY:
                case Order.TYPE_GATEWAY:

                    // Find the unit (TYPE_GATEWAY is ordered through the gatekeeper).
                    Unit unit =
                            (order.getType() == Order.TYPE_GATEWAY) ? Turn.getUnit(order
                            .getFirst().getProvince().getGatekeeper()) :
                            Turn.getUnit(order
                            .getFirst().getProvince());
                    // A warning is given when no unit stands in the province, or, for every type
                    // except gateway orders, when the unit found sits on a different sub-province
                    // than the one named in the order. The break leaves the outer switch, so the
                    // unit is not marked as used and none of the later checks run for it.
                    if ((unit == null) ||
                        ((order.getType() != Order.TYPE_GATEWAY) &&
                         (unit.getSubProvince() != order.getFirst()))) {
                        warnings.append("The unit doesn't exist: " +
                                        orderText + ".\n");
                        break;
                    }

                    // Add the unit.
                    usedUnits.add(order.getFirst());

                    // Entered a proxy order?
                    if ((unit.getCountry() != country) && (person != Person.MASTER) &&
                        (order.getType() != Order.TYPE_PROXY)) {
                        // Type 7 is exempt from this warning. The master gets its own warning
                        // below for every order of a foreign unit, TYPE_PROXY included.
                        warnings.append("Proxy needed: " + orderText +
                                        ".\n");
                    }
                    // The master gets this warning for foreign units independently of the proxy
                    // test above, so each such master order produces one line here.
                    if ((unit.getCountry() != country) &&
                        (person == Person.MASTER)) {
                        warnings.append("Master cannot enter proxy orders " +
                                        "(BECOME command necessary): " +
                                        orderText + ".\n");
                    }

                    // The inner switch adds type-specific checks; hold, proxy and gateway orders
                    // have no case and need nothing beyond the unit checks above. Breaks inside it
                    // only leave the inner switch, and the break after it ends the outer case.
                    switch (order.getType()) {
                    case Order.TYPE_MOVE:
                    case Order.TYPE_MOVECONVOY:
                    case Order.TYPE_MOVEGATEWAY:
                        // destination is the order the same country entered for the province being
                        // moved into, if any, so both checks below only look at that country's own
                        // orders.
                        Order destination = Turn.getOrder(country,
                                                          order.getLast().getProvince());
                        // Warns when that order is a support (TYPE_SUPPORTHOLD, or TYPE_SUPPORTMOVE not aimed at this
                        // unit's origin province) and the destination unit belongs to a different
                        // country than the moving unit. A support into the attacker's own province
                        // is excluded, because under the standard rules an attack from that
                        // province does not cut it.
                        if ((destination != null) &&
                            ((destination.getType() == Order.TYPE_SUPPORTHOLD) ||
                             ((destination.getType() == Order.TYPE_SUPPORTMOVE) &&

                              // Support order is the own unit?
                              (
                                      order.getFirst().
                                      getProvince() !=
                                      destination.getLast().getProvince()))) &&
                            (unit.getCountry() !=
                             Turn.getUnitCountry(order.getLast().getProvince())
                            )
                        ) {
                            warnings.append("The order cuts an own support " +
                                            "order: " + orderText + ".\n");
                        }
                        // The second check fires when the same country's unit in the target
                        // province has an order that is not a move, for example a hold or a
                        // support, so the mover would run into a unit of its own power that stays
                        // put.
                        if ((destination != null) &&
                            !destination.isMove() &&
                            (unit.getCountry() ==
                             Turn.getUnitCountry(order.getLast().getProvince())))
                        {
                            warnings.append("The unit in the destination " +
                                            "province doesn't move: " +
                                            orderText + ".\n");
                        }

                        // Convoyed move: check the route and the fleets on it.
                        if (order.getType() == Order.TYPE_MOVECONVOY) {
                            // The route lists sub-provinces from the army's start to its
                            // destination. A size of 2 holds only those two ends, which is warned
                            // about; otherwise only the inner positions 1 to size-2 are checked as
                            // fleet positions. Example: a route of four entries checks indexes 1
                            // and 2.
                            List route = order.getSubProvinces();
                            if (route.size() == 2) {
                                warnings.append("The convoy route must be " +
                                                "specified for the judge: " +
                                                orderText + ".\n");
                            } else {
                                for (int index = 1; index < route.size() - 1;
                                     index++) {
                                    Order fleet = Turn.getOrder(country,
                                                                order.getSubProvince(index).
                                            getProvince());
                                    // A fleet on the route that has an order must convoy exactly
                                    // this army: TYPE_CONVOY, from this army's sub-province, to its
                                    // destination. Fleets without an order, or whose order is for
                                    // another sub-province, are not reported.
                                    if ((fleet != null) &&
                                        (fleet.getFirst() ==
                                         order.getSubProvince(index)) &&
                                        ((fleet.getType() != Order.TYPE_CONVOY) ||
                                         (fleet.getSecond() != order.getFirst()) ||
                                         (fleet.getLast() != order.getLast()))) {
                                        warnings.append("The order for the " +
                                                        "convoying fleet in " +
                                                        fleet.getFirst().getAbbreviation() +
                                                        " doesn't match: " +
                                                        orderText + ".\n");
                                    }
                                }
                            }
                        }
                        break;
                    case Order.TYPE_SUPPORTHOLD:
                    case Order.TYPE_SUPPORTMOVE:

                        // Order must be not use the coast hint (chance of different
                        // interpretation of judges).
                        if (order.getCoastHint() != 0) {
                            warnings.append("The coast hint support is " +
                                            "dependent on the judge " +
                                            "version: " + orderText +
                                            ".\n");
                        }

                        // If the move goes to a specific sea and (not a multi-coast
                        // land), then the coast is arbitrary.
                        if (order.getType() == Order.TYPE_SUPPORTMOVE &&
                            order.getSecond().isSea() && !order.getLast()
                            .isSea()) {
                            warnings.append("The judge chooses an " +
                                            "arbitrary coast: " +
                                            orderText + ".\n");
                        }

                        // Does the order for the supported unit match?
                        Order support = Turn.getOrder(country,
                                                      order.getSecond().
                                getProvince());
                        // support is the same country's order for the province of the supported
                        // unit; when that unit has no order yet, nothing is reported here.
                        if (support != null) {

                            // Found another order for the unit?
                            if (support.getFirst() ==
                                order.getSecond()) {
                                // Only an order for the very same sub-province is compared. Type 4
                                // warns if the supported unit moves; TYPE_SUPPORTMOVE warns unless the unit
                                // moves to the destination the support names.
                                if (((order.getType() ==
                                      Order.TYPE_SUPPORTHOLD) &&
                                     support.isMove()) ||
                                    ((order.getType() ==
                                      Order.TYPE_SUPPORTMOVE) &&
                                     !(support.isMove() &&
                                       (support.getLast() == order.getLast()
                                       )))) {
                                    warnings.append("The order for the supported " +
                                                    "unit doesn't match: " +
                                                    orderText + ".\n");
                                }
                            }
                        }
                        break;
                    case Order.TYPE_CONVOY:
                        // The support variable is reused for the convoyed army's order, looked up
                        // by the province of the army named second in the convoy order.
                        support = Turn.getOrder(country,
                                                order.getSecond().getProvince());
                        if (support != null) {

                            // Found another order for the unit?
                            if (support.getFirst() ==
                                order.getSecond()) {
                                // convoyed holds the army's listed route; subList(1, size-1) skips
                                // its start and destination so that only the convoying positions
                                // are compared with this fleet's sub-province.
                                List convoyed = support.getSubProvinces();
                                // The convoy matches when the army's order is TYPE_MOVECONVOY with the same
                                // destination, and either names no route (size 2 or less) or lists
                                // this fleet among its inner sub-provinces.
                                if (!(((support.getType() == Order.TYPE_MOVECONVOY) &&
                                       // Same destination?
                                       (support.getLast() ==
                                        order.getLast()) &&
                                       // and no route given
                                       ((convoyed.size() <= 2) ||
                                        // or the route of the convoyed army includes this fleet?
                                        (convoyed.subList(1,
                                                          convoyed.size() - 1).contains(order.getFirst())))
                                      )
                                     )) {
                                    warnings.append("The order for " +
                                                    "the convoyed " +
                                                    "army doesn't " +
                                                    "match: " +
                                                    orderText + ".\n");
                                }
                            }
                        }
                        break;
                    case Order.TYPE_MOVERAILWAY:
                        // A railway move into a province where the same country's unit has a
                        // non-move order is flagged like an ordinary move; unlike ordinary moves
                        // there is no own-support check here.
                        Order jump = Turn.getOrder(country,
                                                   order.getLast().getProvince());
                        if ((jump != null) && !jump.isMove()) {
                            warnings.append("The unit in the destination " +
                                            "province doesn't move: " +
                                            orderText + ".\n");
                        }
                        // Set.add returns false for a value already present, and the add on the
                        // second set returns true only the first time that repeat is seen.
                        // Example: three railway moves naming the same second location give
                        // exactly one warning, on the second of them.
                        if (!usedTacticalArmies.add(order.getSecond())) {
                            if (doubleTacticalArmies.add(order.getSecond()
                                    )) {
                                warnings.append("More than one army uses the " +
                                                order.getSecond() + ".\n");
                            }
                        }
                        break;
                    }
                    break;
                // Retreats and disbands only mark the unit as ordered for the reminder pass; they
                // get no further check.
                case Order.TYPE_RETREAT:
                case Order.TYPE_DISBAND:
                    usedUnits.add(order.getFirst());
                    break;
                // A build needs a remaining positive count. The inner test on the turn's original
                // count tells a power that had builds but has used them up (cannot build another)
                // from one that had none (cannot build a unit).
                case Order.TYPE_BUILD:
                    if (builds.get(country) <= 0) {
                        if (Turn.getBuilds(country) > 0) {
                            warnings.append(country + " cannot build " +
                                            "another unit: " + orderText +
                                            ".\n");
                        } else {
                            warnings.append(country + " cannot build " +
                                            "an unit: " + orderText +
                                            ".\n");
                        }
                    } else {
                        builds.decrement(country);
                    }
                    break;
                case Order.TYPE_REMOVE:
                    // Mirror of the build case with the signs reversed: a remove needs a remaining
                    // negative count and moves it one step toward zero. Example: -1 becomes 0
                    // after one remove, and a second remove is then warned about as another.
                    if (builds.get(country) >= 0) {
                        if (Turn.getBuilds(country) < 0) {
                            warnings.append(country + " cannot remove " +
                                            "another unit: " + orderText +
                                            ".\n");
                        } else {
                            warnings.append(country + " cannot remove " +
                                            "an unit: " + orderText +
                                            ".\n");
                        }
                    } else {
                        builds.increment(country);
                    }
                    break;
                // A waive uses up a build exactly as a build order does and shares the same
                // remaining count, so two builds and a waive against a count of 2 warn on the
                // third.
                case Order.TYPE_WAIVE:
                    if (builds.get(country) <= 0) {
                        if (Turn.getBuilds(country) > 0) {
                            warnings.append(country + " cannot waive " +
                                            "another build: " + orderText +
                                            ".\n");
                        } else {
                            warnings.append(country + " cannot waive " +
                                            "a build: " + orderText +
                                            ".\n");
                        }
                    } else {
                        builds.decrement(country);
                    }
                    break;
                // The assert only fires when assertions are enabled; without them an unknown type
                // passes without any warning.
                default:
                    assert false : "Unknown order type";
                }
            }
        }

        // Order for all gateways (HOLD)?
        if (Turn.getPhase().isMovement()) {
            // In movement phases, each gateway whose gatekeeper got an order is given a hold line,
            // unless some TYPE_GATEWAY order uses it. This runs even when the orders were not checked.
            Set gateways = new TreeSet();
            // gateways collects candidate hold lines, and active the gateway provinces already
            // named as the first location of a gateway order, which are removed from the
            // candidates below.
            Set active = new TreeSet();

            // Add all gateways of all entered units.
            for (Iterator iterator = Orders.iterator(); iterator.hasNext(); ) {
                Order order = (Order) iterator.next();

                // Jump-order?
                if (order.getType() == Order.TYPE_GATEWAY) {

                    // Add the active gateway.
                    active.add(order.getFirst().getProvince());
                } else {
                    // For any other order, each special province of the ordered unit's province
                    // that is a gateway with that very province as its gatekeeper becomes a
                    // candidate, so only gatekeepers that received some order produce hold lines.
                    Collection specialProvinces =
                            order.getFirst().getProvince().getSpecialProvinces();
                    for (Iterator specialIterator = specialProvinces.
                         iterator();
                         specialIterator.hasNext(); ) {
                        Province special = (Province) specialIterator.next();
                        if (special.isGateway()) {
                            if (special.getGatekeeper() ==
                                order.getFirst().
                                getProvince()) {
                                gateways.add(special);
                            }
                        }
                    }
                }
            }

            // Remove active gateways.
            gateways.removeAll(active);

            // Add all inactive gateways.
            for (Iterator iterator = gateways.iterator(); iterator.hasNext(); ) {
                // Each remaining gateway adds its abbreviation followed by H after the player's
                // orders; these lines have no Order object, so the orders text can have more lines
                // than Orders has entries.
                Province province = (Province) iterator.next();
                orders.append(province.getAbbreviation());
                orders.append(" H\n");
            }
        }

        // Reminders for missing orders and builds.
        if (complete) {
            // Missing Hold/Move orders?
            if (!Turn.getPhase().isAdjustment()) {
                // In movement phases every unit on the board is expected to have an order; in the
                // other non-adjustment phases only dislodged units are. Adjustment phases are
                // covered by the build counts below instead.
                Map unitLocations = (Turn.getPhase().isMovement()) ?
                                    Turn.getUnits() :
                                    Turn.getDislodgedUnits();
                for (Iterator iterator = unitLocations.values().iterator();
                     iterator.hasNext(); ) {
                    Unit unit = (Unit) iterator.next();
                    // A non-master only gets reminders for the units of its own country; the
                    // identity is compared by reference with the unit's owner.
                    if ((person != Person.MASTER) && (unit.getCountry() !=
                                                      person)) {
                        continue;
                    }
                    // A unit counts as ordered when its sub-province is in usedUnits, which only
                    // the unit-checking case and the retreat and disband case fill. Units whose
                    // order failed the existence check are therefore reminded about too.
                    if (!usedUnits.contains(unit.getSubProvince())) {
                        warnings.append("No order for the " +
                                        unit.toString(Unit.TOSTRING_COUNTRY) +
                                        ".\n");
                    }
                }
            }

            // Missing or unneeded builds and removes?
            for (Iterator iterator = builds.iterator(); iterator.hasNext(); ) {
                // Iterating builds visits the countries of the copied map; what remains there
                // after the order loop is the number of builds (positive) or removes (negative)
                // still without an order. The same identity filter as for units applies.
                Country country = (Country) iterator.next();
                if ((person != Person.MASTER) && (country != person)) {
                    continue;
                }
                int count = builds.get(country);
                // The wording switches between singular and plural: a remaining 1 gives "1 missing
                // ... build order" and 3 gives "3 missing ... build orders"; a negative count is
                // negated for removes, so -2 gives "2 missing ... remove orders".
                if (count > 0) {
                    if (count == 1) {
                        warnings.append("1 missing " + country.getOwnerName() +
                                        " build order.\n");
                    } else {
                        warnings.append(count + " missing " +
                                        country.getOwnerName() +
                                        " build orders.\n");
                    }
                } else {
                    if (count == -1) {
                        warnings.append("1 missing " + country.getOwnerName() +
                                        " remove order.\n");
                    } else {
                        warnings.append((-count) + " missing " +
                                        country.getOwnerName() +
                                        " remove orders.\n");
                    }
                }
            }
        }

        // Both strings are kept in fields because the constructor shows them and action appends
        // OrdersText to the outgoing message.
        Warnings = warnings.toString();
        OrdersText = orders.toString();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void init() {
        // default "closing"
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // With the close operation set above, the window's close box does nothing by itself; the
        // dialog goes away through dispose in action, on Cancel or after a successful copy or
        // send.
        setResizable(true);

        // Help
        HelpDialog.addF1Listener(this, "dialog-orders");

        // The content pane has two rows: JPanel1 with every input takes all extra space through
        // weights of 1.0, and JPanel2 with the buttons keeps its preferred height.
        getContentPane().setLayout(GridBagLayout0);
        getContentPane().add(JPanel1,
                             new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 5, 0), 0,
                                                    0));
        getContentPane().add(JPanel2,
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 5, 5, 5), 0,
                                                    0));
        JPanel1.setLayout(GridBagLayout1);
        // row is the next free grid row in JPanel1. Each optional section takes two rows and
        // advances it by 2, so sections that are left out shift the later ones up without gaps.
        int row = 0;
        if (Orders != null) {
            JPanel1.add(JOrdersLabel,
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            // The orders area is the only component with vertical weight 1.0 when orders are
            // shown, so resizing the dialog grows it rather than the warnings or commands areas.
            JPanel1.add(JOrdersScrollPane,
                        new GridBagConstraints(1, row, 1, 1, 1.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JWarningsLabel,
                        new GridBagConstraints(0, row + 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JWarningsScrollPane,
                        new GridBagConstraints(1, row + 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            row += 2;
        }
        if (JudgeName != null) {
            JPanel1.add(JCommandsLabel,
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            // The commands area takes the extra vertical space only in commands-only mode, where
            // it is also made 80 columns by 20 rows further down.
            JPanel1.add(JCommandsScrollPane,
                        new GridBagConstraints(1, row, 1, 1, 1.0,
                                               (Orders != null) ? 0.0 : 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JTemplateLabel,
                        new GridBagConstraints(0, row + 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JPanel3,
                        new GridBagConstraints(1, row + 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel3.setLayout(GridBagLayout3);
            JPanel3.add(JTemplateComboBox,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
            JPanel3.add(JInsertButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 5, 0, 0), 0, 0));
            row += 2;
        }

        // Password shown?
        if (PasswordShown) {
            // The password row and its save checkbox appear only when no password is stored in the
            // game; otherwise action decodes the stored one.
            JPanel1.add(JPasswordLabel,
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JPasswordTextField,
                        new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JSavePasswordCheckBox,
                        new GridBagConstraints(1, row + 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            row += 2;
        }

        // SMTP password shown?
        if ((JudgeName != null) &&
            Game.getEmailAccount().isSMTPPasswordUnknown()) {
            // The SMTP rows need a judge, because only the e-mail path reads them and show has
            // ensured an account exists in that case. No row increment follows since this is the
            // last section.
            JPanel1.add(JSMTPPasswordLabel,
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JSMTPPasswordTextField,
                        new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
            JPanel1.add(JSaveSMTPPasswordCheckBox,
                        new GridBagConstraints(1, row + 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(5, 5, 0, 5), 0, 0));
        }

        JPanel2.setLayout(BorderLayout2);
        JPanel2.add(JOKButton, BorderLayout.WEST);
        JPanel2.add(JCancelButton, BorderLayout.EAST);

        // When the identity is a country the label reads its owner name followed by "orders"; for
        // any other identity, such as the master, it is plain Orders.
        JOrdersLabel.setText(((Game.getIdentity() instanceof Country) ?
                              ((Country) Game.getIdentity()).getOwnerName() +
                              " orders" : "Orders"));
        JOrdersLabel.setDisplayedMnemonic('r');
        JOrdersLabel.setLabelFor(JOrdersTextArea);

        JOrdersScrollPane.getViewport().add(JOrdersTextArea, null);
        JOrdersTextArea.setEditable(false);
        JOrdersTextArea.setColumns(60);
        if (Orders != null) {
            // The orders area's height comes from the number of orders plus one, passed through
            // MathHelper.into together with 5 and 17.
            JOrdersTextArea.setRows(MathHelper.into(Orders.size() + 1, 5, 17));
        }

        JWarningsLabel.setText("Warnings");
        JWarningsLabel.setDisplayedMnemonic('w');
        JWarningsLabel.setLabelFor(JWarningsTextArea);

        JWarningsScrollPane.getViewport().add(JWarningsTextArea, null);
        JWarningsTextArea.setEditable(false);
        // The warnings area is 2 rows when there are no warnings and 5 otherwise, and it takes the
        // label's font instead of the text area's default font.
        if (Warnings.length() == 0) {
            JWarningsTextArea.setRows(2);
        } else {
            JWarningsTextArea.setRows(5);
        }

        JWarningsTextArea.setFont(JWarningsLabel.getFont());

        JCommandsLabel.setText("Commands");
        JCommandsLabel.setDisplayedMnemonic('o');
        JCommandsLabel.setLabelFor(JCommandsTextArea);

        JCommandsScrollPane.getViewport().add(JCommandsTextArea, null);
        // With orders present the commands area is a 3-row addition below them; without orders it
        // becomes the main editor.
        if (Orders != null) {
            JCommandsTextArea.setRows(3);
        } else {
            JCommandsTextArea.setColumns(80);
            JCommandsTextArea.setRows(20);
        }

        JTemplateLabel.setText("Template");
        JTemplateLabel.setDisplayedMnemonic('t');
        JTemplateLabel.setLabelFor(JTemplateComboBox);

        // The combo's indexes line up with TEMPLATE_COMMANDS, which action reads by the selected
        // index; a maximum row count equal to the number of templates lets the popup list every
        // entry at once.
        JTemplateComboBox.setModel(new DefaultComboBoxModel(TEMPLATE_TEXTS));
        JTemplateComboBox.setSelectedIndex(0);
        JTemplateComboBox.setMaximumRowCount(TEMPLATE_TEXTS.length);

        JInsertButton.setText("Insert");
        JInsertButton.setMnemonic('i');
        JInsertButton.setActionCommand("Insert");
        // The Insert and Cancel buttons are not default-capable, so Enter keeps triggering the OK
        // button set as the root pane default below.
        JInsertButton.setDefaultCapable(false);
        JInsertButton.addActionListener(ActionForwarder);

        JPasswordLabel.setText("Password (" + Game.getIdentity() + ")");
        JPasswordLabel.setDisplayedMnemonic('p');
        JPasswordLabel.setLabelFor(JPasswordTextField);

        JSavePasswordCheckBox.setText("Save the password in the game properties");
        JSavePasswordCheckBox.setMnemonic('a');

        // The SMTP label needs the account's name, and an account is only ensured to exist when a
        // judge is set.
        if (JudgeName != null) {
            JSMTPPasswordLabel.setText("SMTP Password (" + Game.getEmailAccount().getName() +
                                       ")");
        }
        JSMTPPasswordLabel.setDisplayedMnemonic('m');
        JSMTPPasswordLabel.setLabelFor(JSMTPPasswordTextField);

        JSaveSMTPPasswordCheckBox.setText("Save the password in the e-mail " +
                                          "account properties");
        JSaveSMTPPasswordCheckBox.setMnemonic('v');

        // One OK action either copies or sends depending on whether a judge was given; the action
        // command stays OK in both cases and only the text and mnemonic differ.
        if (JudgeName == null) {
            JOKButton.setText("Copy");
            JOKButton.setMnemonic('y');
        } else {
            JOKButton.setText("Send");
            JOKButton.setMnemonic('s');
        }
        JOKButton.setActionCommand("OK");
        JOKButton.addActionListener(ActionForwarder);
        getRootPane().setDefaultButton(JOKButton);

        JCancelButton.setText("Cancel");
        JCancelButton.setMnemonic('c');
        JCancelButton.setActionCommand("Cancel");
        JCancelButton.setDefaultCapable(false);
        JCancelButton.addActionListener(ActionForwarder);
    }

    /**
     * Handles button actions.
     * 
     * @param  event  The ActionEvent.
     */
    void action(ActionEvent event) {
        // Insert takes the template selected in the combo, which indexes TEMPLATE_COMMANDS in step
        // with TEMPLATE_TEXTS, so both arrays must keep the same order and length. Each template
        // needs a '{' followed later by a '}' for the index arithmetic below.
        if (event.getActionCommand().equals("Insert")) {
            String text = TEMPLATE_COMMANDS[JTemplateComboBox.getSelectedIndex()];
            int start = text.indexOf('{');
            int end = text.indexOf('}', start);
            // The braces are cut out while their positions are kept. For "SET DEADLINE {<mmm
            // dd>}\n", start is 13 and end is 22; after removal the text is "SET DEADLINE <mmm
            // dd>\n" and end becomes 21, so the placeholder spans offsets 13 to 21. For "SET
            // DRAW\n{}", start is 9 and end also ends up 9, leaving an empty selection.
            text = text.substring(0, start) + text.substring(start + 1, end) +
                   text.substring(end + 1);
            --end; // the '{' has been removed
            int caret = JCommandsTextArea.getCaretPosition();
            // When the caret is in the middle of a line, a newline is inserted first so the
            // command starts on its own line, and caret is moved past it.
            if ((caret != 0) &&
                (JCommandsTextArea.getText().charAt(caret - 1) != '\n')) {
                JCommandsTextArea.insert("\n", caret);
                ++caret;
            }
            JCommandsTextArea.insert(text, caret);
            // Setting the caret at the end offset and then moving it to the start offset selects
            // the placeholder, so typing replaces it; with an empty brace pair the caret just sits
            // at that spot.
            JCommandsTextArea.setCaretPosition(caret + end);
            JCommandsTextArea.moveCaretPosition(caret + start);
            JCommandsTextArea.requestFocusInWindow();
        } else if (event.getActionCommand().equals("OK")) {

            // Is the game or turn still valid?
            boolean valid = false;
            // Because the dialog is non-modal, the game data can change while it is open. The game
            // must still be found, by reference, in some group of the current file, and the turn
            // must still be the object stored under its number, before anything is sent.
            for (Iterator iterator = DipTool.CurrentDTF.Groups.values().iterator();
                 iterator.hasNext(); ) {
                DipGameGroup group = (DipGameGroup) iterator.next();
                if (group.getGame(Game.getName(), Game.getJudge()) == Game) {
                    if ((Turn != null) && (Game.getTurn(Turn.getNumber()) !=
                                           Turn)) {
                        JOptionPane.showMessageDialog(this,
                                                      "The turn doesn't exist " +
                                                      "anymore.",
                                                      "DipTool",
                                                      JOptionPane.ERROR_MESSAGE
                                                      );
                        return;
                    }
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                JOptionPane.showMessageDialog(this,
                                              "The game doesn't exist " +
                                              "anymore.",
                                              "DipTool",
                                              JOptionPane.ERROR_MESSAGE
                                              );
                return;
            }

            // Check the judge name.
            Judge judge = null;
            EmailAccount account = null;
            if (JudgeName != null) {
                // The judge and account are looked up again with the same three checks as in show,
                // since the preferences and the game's account can be edited while this dialog is
                // open.
                judge = Judge.getJudge(DipTool.Preferences.getJudges(),
                                       JudgeName, null);
                if (judge == null) {
                    JOptionPane.showMessageDialog(this,
                                                  "The judge " + JudgeName +
                                                  " is unknown " +
                                                  "(you can edit the " +
                                                  "judges in " +
                                                  "the " +
                                                  "preferences dialog).",
                                                  "DipTool",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                account = Game.getEmailAccount();
                if (account == null) {
                    JOptionPane.showMessageDialog(this,
                                                  "No e-mail account entered " +
                                                  "for the game (s. game " +
                                                  "properties).",
                                                  "DipTool",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!account.canSendMessage()) {
                    JOptionPane.showMessageDialog(this,
                                                  "No SMTP server entered " +
                                                  "for the e-mail account " +
                                                  account.getName() +
                                                  " (s. e-mail account " +
                                                  "properties).",
                                                  "DipTool",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // Make sure the commands end with a newline.
            String commands =
                    (JudgeName == null) ? "" :
                              JCommandsTextArea.getText();
            // Commands are only taken in judge mode, where the commands area is displayed. A
            // missing final newline is added so the first order, or SIGNOFF, starts on its own
            // line.
            if ((commands.length() > 0) && !(commands.endsWith("\n"))) {
                commands += "\n";
            }

            // Password ok?
            String password;
            // With the field shown, a trimmed entry is required when sending; in clipboard mode an
            // empty password is allowed and ends up empty in the SIGNON line. A non-empty entry is
            // either stored encoded in the game, marking the file as changed, or kept as session
            // password for later dialogs in this run.
            if (PasswordShown) {
                password = new String(JPasswordTextField.getPassword()).trim();
                if (password.length() == 0) {
                    if (JudgeName != null) {
                        JPasswordTextField.requestFocusInWindow();
                        JOptionPane.showMessageDialog(this,
                                                      "Please enter the " +
                                                      "password for " +
                                                      Game.getIdentity() +
                                                      ".");
                        return;
                    }
                } else if (JSavePasswordCheckBox.isSelected()) {
                    Game.PasswordData = DipTool.encodePassword(password);
                    DipTool.changed();
                } else {
                    Game.SessionPassword = password;
                }
            } else {
                // Without the field, the password stored in the game is decoded and used as it is.
                password = DipTool.decodePassword(Game.PasswordData);
            }

            // The message is SIGNON with the identity abbreviation directly followed by the game
            // name, a space and the password, then the commands, the orders text and SIGNOFF, all
            // separated by \n. Example: abbreviation F, game alpha and password pw give the first
            // line "SIGNON Falpha pw".
            String message = "SIGNON " +
                             Game.getIdentity().getAbbreviation() +
                             Game.getName() + " " + password + "\n" + commands +
                             OrdersText + "SIGNOFF\n";

            // Use Clipboard as output target?
            if (JudgeName == null) {
                // Clipboard text uses the platform line separator so it pastes with native line
                // ends; the e-mail path converts to \r\n instead.
                String newline = System.getProperty("line.separator");
                String text = StringHelper.replaceAll(message, "\n", newline);
                try {
                    SwingHelper.setClipboardText(text);
                    // Only order messages mark turns: the dialog's turn and the game's most recent
                    // turn are each flagged as sent if not already flagged, and each change
                    // notifies the tree model and marks the file as changed.
                    if (Orders != null) {
                        if (!Turn.areOrdersSend()) {
                            Turn.setOrdersSend(true);
                            DipTool.Model.nodeChanged(Turn.getGame());
                            DipTool.changed();
                        }
                        DipTurn mostRecentTurn =
                                (DipTurn) Game.getMostRecentTurn();
                        if (!mostRecentTurn.areOrdersSend()) {
                            mostRecentTurn.setOrdersSend(true);
                            DipTool.Model.nodeChanged(mostRecentTurn.getGame());
                            DipTool.changed();
                        }
                    }
                } catch (IllegalStateException ex) {
                    // The dialog stays open after this error, so the user can press Copy again
                    // once the clipboard is free.
                    JOptionPane.showMessageDialog(this,
                                                  "The clipboard is " +
                                                  "currently unavailable.",
                                                  "DipTool",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else {

                // SMTP password ok?
                String smtpPassword;
                // When the account has no known SMTP password the field must be filled. The prompt
                // names the login, which is the main account name when the same-authentication
                // option is active and the separate SMTP account otherwise. When the password is
                // known, null is passed to sendMessage.
                if (Game.getEmailAccount().isSMTPPasswordUnknown()) {
                    smtpPassword =
                            new String(JSMTPPasswordTextField.getPassword()).
                            trim();
                    if (smtpPassword.length() == 0) {
                        String user;
                        if (account.isActive(EmailAccount.OPTION_SMTP_AUTHENTICATION_SAME)) {
                            user = account.Account;
                        } else {
                            user = account.SMTPAccount;
                        }
                        JOptionPane.showMessageDialog(this,
                                                      "Please enter the " +
                                                      "password for the " +
                                                      "account " +
                                                      account.getName() +
                                                      " (" + user + " on " +
                                                      account.SMTPServer + ").");
                        return;
                    }
                } else {
                    smtpPassword = null;
                }

                // Send the message.
                message = StringHelper.replaceAll(message, "\n", "\r\n");
                try {
                    if (Orders != null) {
                        // The subject carries the game name and the short phase text for orders,
                        // or only the game name for commands. The save checkbox state is passed
                        // along with the SMTP password entered in this dialog.
                        account.sendMessage(this, judge.getEmail(),
                                            "Orders " + Game.getName() + " " +
                                            Turn.getPhase().toShortString(),
                                            message, smtpPassword,
                                            JSaveSMTPPasswordCheckBox.isSelected());
                        // Turns are only marked after sendMessage returns without an exception, so
                        // a failed send leaves them unflagged.
                        if (!Turn.areOrdersSend()) {
                            Turn.setOrdersSend(true);
                            DipTool.Model.nodeChanged(Turn.getGame());
                            DipTool.changed();
                        }
                        DipTurn mostRecentTurn =
                                (DipTurn) Game.getMostRecentTurn();
                        if (!mostRecentTurn.areOrdersSend()) {
                            mostRecentTurn.setOrdersSend(true);
                            DipTool.Model.nodeChanged(mostRecentTurn.getGame());
                            DipTool.changed();
                        }
                    } else {
                        account.sendMessage(this, judge.getEmail(),
                                            "Commands " + Game.getName(),
                                            message, smtpPassword,
                                            JSaveSMTPPasswordCheckBox.isSelected());
                    }

                } catch (Exception ex) {
                    // Any exception from sending is shown with its message and keeps the dialog
                    // open so the user can correct settings and press Send again.
                    JOptionPane.showMessageDialog(this,
                                                  "E-mail message not send:\n" +
                                                  StringHelper.getMessage(ex),
                                                  "DipTool",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Reached only after a successful copy or send; every error path above returns first
            // and leaves the dialog open.
            dispose();
        } else if (event.getActionCommand().equals("Cancel")) {
            dispose();
        }
    }

    /**
     * The ActionForwarder.
     */
    private ActionListener ActionForwarder = new ActionListener() {
        // Every button forwards to action, which dispatches on the action command string. The
        // listener is a field initializer, and field initializers run before the constructor body,
        // so it already exists when init registers it.
        public void actionPerformed(ActionEvent event) {
            action(event);
        }
    };

    /**
     * Layout and component fields are created by their initializers before the constructor body
     * runs, which is what allows init to use them right away.
     */
    private GridBagLayout GridBagLayout0 = new GridBagLayout();

    /**
     * JPanel1 holds every labelled input row, placed on GridBagLayout1 with the label in column 0
     * and the component in column 1.
     */
    private JPanel JPanel1 = new JPanel();

    private GridBagLayout GridBagLayout1 = new GridBagLayout();

    /**
     * JPanel2 holds the button row, with OK on the west side and Cancel on the east side of
     * BorderLayout2.
     */
    private JPanel JPanel2 = new JPanel();

    private BorderLayout BorderLayout2 = new BorderLayout();

    /**
     * JPanel3 puts the template combo, which takes the horizontal extra space, next to the Insert
     * button.
     */
    private JPanel JPanel3 = new JPanel();

    private GridBagLayout GridBagLayout3 = new GridBagLayout();

    private JLabel JOrdersLabel = new JLabel();

    private JScrollPane JOrdersScrollPane = new JScrollPane();

    /**
     * Read-only display of OrdersText without its last newline; its rows are only set when orders
     * are given.
     */
    private JTextArea JOrdersTextArea = new JTextArea();

    private JLabel JWarningsLabel = new JLabel();

    private JScrollPane JWarningsScrollPane = new JScrollPane();

    /**
     * Read-only display of Warnings; it stays empty when processOrders found nothing.
     */
    private JTextArea JWarningsTextArea = new JTextArea();

    private JLabel JCommandsLabel = new JLabel();

    private JScrollPane JCommandsScrollPane = new JScrollPane();

    /**
     * The only editable text area; its text is sent as commands before the orders, and only in
     * judge mode.
     */
    private JTextArea JCommandsTextArea = new JTextArea();

    private JLabel JTemplateLabel = new JLabel();

    private JComboBox JTemplateComboBox = new JComboBox();

    private JButton JInsertButton = new JButton();

    private JLabel JPasswordLabel = new JLabel();

    /**
     * Only read when PasswordShown is true; it may be pre-filled with the game's session password.
     */
    private JPasswordField JPasswordTextField = new JPasswordField();

    private JCheckBox JSavePasswordCheckBox = new JCheckBox();

    private JLabel JSMTPPasswordLabel = new JLabel();

    /**
     * Only read when a judge is set and the account reports that its SMTP password is unknown.
     */
    private JPasswordField JSMTPPasswordTextField = new JPasswordField();

    private JCheckBox JSaveSMTPPasswordCheckBox = new JCheckBox();

    /**
     * Labelled Copy without a judge and Send with one; it is the root pane's default button, so
     * Enter triggers it.
     */
    private JButton JOKButton = new JButton();

    private JButton JCancelButton = new JButton();
}
