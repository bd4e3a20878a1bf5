package net.sollazo.compassminimap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.config.MinimapStyle;
import standin.TestClient;

/** Job 9, the screens: the map's gear opens the settings, a change is shown and written, the HUD editor moves the minimap. */
class MinimapSettingsScreenTest {
    @TempDir
    Path dir;

    /** The scissor areas the HUD's chunk grid was clipped to in the last frame. */
    private static List<ScreenRectangle> gridScissors(TestClient client) {
        return client.game.lastFrame().drawn().stream().filter(d -> d instanceof GuiRenderState.Element)
                .map(d -> ((GuiRenderState.Element) d).state().scissorArea()).filter(s -> s != null).distinct().toList();
    }

    @Test
    void aChangeIsShownAndWrittenAndTheEditorSavesWhereTheMinimapWasDragged() throws Exception {
        Path config = dir.resolve("config/compass-styled-minimap/config.json");
        try (TestClient client = new TestClient(dir)) {
            // The gear at the map's top right; then a right-click steps the style back from the first to the last (a
            // square dial), and the chunk grid is switched on.
            String opened = client.run("run 5 ticks", "key M", "click 410 14", "click 130 20 1", "click 290 68", "run 1 ticks");
            assertTrue(opened.contains("Screen: MinimapSettingsScreen"), opened);
            assertEquals(MinimapStyle.MINIMAL, MinimapSettings.get().style());
            assertTrue(Files.readString(config).contains("\"style\": \"minimal\""));
            assertTrue(Files.readString(config).contains("\"chunk_grid\": true"));
            // The grid is clipped to the square body: 75 GUI pixels each way (50 map pixels at scale 1.5) from the
            // centre, which sits 6 + 87 from the top left corner.
            assertEquals(List.of(new ScreenRectangle(18, 18, 150, 150)), gridScissors(client));

            client.run("click 130 220", "drag 93 93 300 150", "run 1 ticks");
            assertTrue(MinimapSettings.get().positionX() > 0.5F, MinimapSettings.get().toString());
            assertEquals(1.0F, MinimapSettings.get().positionY());
            assertTrue(Files.readString(config).contains("\"position_y\": 1.0000"));
            ScreenRectangle moved = gridScissors(client).get(0);
            assertEquals(240 - 18 - 150, moved.top());
        }
    }
}
