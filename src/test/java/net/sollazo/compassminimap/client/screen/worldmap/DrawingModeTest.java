package net.sollazo.compassminimap.client.screen.worldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.render.state.GuiRenderState;
import standin.TestClient;
import standin.Vertices;

/** Job 5: drawing on the world map, kept in the drawings file and shown on the HUD minimap. */
class DrawingModeTest {
    @TempDir
    Path dir;

    private JsonArray drawings() throws Exception {
        Path file = dir.resolve("config/compass-styled-minimap/drawings/sp_world.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("drawings");
    }

    /** The RGB colours of every vertex the frame submitted. */
    private static List<Integer> colours(GuiRenderState frame) {
        return frame.drawn().stream().filter(d -> d instanceof GuiRenderState.Element)
                .flatMap(d -> Vertices.of(((GuiRenderState.Element) d).state()).stream()).map(v -> v.argb() & 0xFFFFFF).toList();
    }

    @Test
    void toolsDrawAndEraseWithUndoTheFileIsReadBackShownOnTheHudAndCleared() throws Exception {
        // The toolbar on a 427 x 240 map: tools in two columns from (375, 36), 22 apart; fill at (397, 102);
        // the palette from (375, 142), 11 apart; undo (375, 179), redo (397, 179), clear (375, 201). The eraser takes
        // the pen stroke, two undos bring it and take the text back, a redo the text again.
        TestClient.inAnotherProcess(dir, "run 40 ticks", "key M", "run 5 ticks", "click 301 16",
                "drag 100 100 150 120",
                "click 385 68", "click 412 146", "drag 60 150 120 150",
                "click 407 112", "click 385 90", "drag 150 150 200 190",
                "click 385 112", "click 300 60", "type Hi", "key ENTER",
                "click 407 46", "drag 95 100 160 122",
                "click 385 189", "click 385 189", "click 407 189", "key ESCAPE", "key ESCAPE");
        JsonArray saved = drawings();
        List<String> tools = new ArrayList<>();
        for (JsonElement drawing : saved) tools.add(drawing.getAsJsonObject().get("tool").getAsString());
        assertEquals(List.of("pen", "line", "rectangle", "text"), tools, saved.toString());
        JsonObject line = saved.get(1).getAsJsonObject(), text = saved.get(3).getAsJsonObject();
        assertEquals("#FB8C00", line.get("color").getAsString());
        assertTrue(saved.get(2).getAsJsonObject().get("filled").getAsBoolean());
        assertEquals("Hi", text.get("text").getAsString());

        try (TestClient client = new TestClient(dir)) {
            client.run("run 40 ticks");
            assertTrue(colours(client.game.lastFrame()).contains(0xFB8C00), "the line on the HUD");

            String cleared = client.run("key M", "run 5 ticks", "click 301 16", "click 385 211", "click 170 130", "run 5 ticks");
            assertTrue(cleared.contains("Screen: ConfirmOverlay"), cleared);
            assertEquals(0, drawings().size());
        }
    }
}
