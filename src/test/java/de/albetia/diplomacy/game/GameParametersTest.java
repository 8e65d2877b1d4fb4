package de.albetia.diplomacy.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The game parameters, kept in a case-insensitive NormalizedMap.
 */
public class GameParametersTest {

    private Game game;

    @Before
    public void setUp() throws Exception {
        GameGroup group = new GameGroup();
        group.setMapPath("maps");
        game = group.createGame("testgame", "USDP", "Standard");
        Map parameters = new HashMap();
        parameters.put("VARIANT", "Standard, Gunboat, NoPress");
        parameters.put("judge", "USDP");
        parameters.put("Flags", "NoNMR, DIAS");
        game.setParameters(parameters);
    }

    @Test
    public void variantSetsTheOptionsAndIsDropped() {
        assertEquals(2, game.getOptions().size());
        assertTrue(game.hasOption("gunboat"));
        assertTrue(game.hasOption("NoPress"));
        assertNull(game.getParameter("Variant"));
        assertNull(game.getParameter("Judge"));
        assertEquals(1, game.getParameters().size());
        assertTrue(game.hasParameterFlag("FLAGS", "DIAS"));
        assertEquals("Flags", game.getParameters().keySet().iterator().next());

        // The same key twice, in another case, is rejected.
        Map twice = new HashMap();
        twice.put("Flags", "a");
        twice.put("FLAGS", "b");
        try {
            game.setParameters(twice);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void parametersSurviveSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(game);
        out.close();
        Game copy = (Game) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("NoNMR, DIAS", copy.getParameter("flags"));
        assertTrue(copy.hasOption("GUNBOAT"));
    }
}
