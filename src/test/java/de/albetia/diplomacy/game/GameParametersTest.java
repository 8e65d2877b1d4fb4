/*
 * Checks that setParameters throws IllegalArgumentException when one map holds the same key in two
 * cases.
 */
package de.albetia.diplomacy.game;

import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The game parameters, kept in a case-insensitive NormalizedMap.
 */
public class GameParametersTest {

    @Test
    public void sameKeyInAnotherCaseIsRejected() throws Exception {
        GameGroup group = new GameGroup();
        group.setMapPath("maps");
        Game game = group.createGame("testgame", "USDP", "Standard");
        // A HashMap keeps both spellings apart, so the clash first shows inside setParameters;
        // fail runs only if nothing was thrown.
        Map twice = new HashMap();
        twice.put("Flags", "a");
        twice.put("FLAGS", "b");
        try {
            game.setParameters(twice);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
