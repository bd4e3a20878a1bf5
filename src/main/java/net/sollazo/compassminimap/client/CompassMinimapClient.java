/*
 * Runs client startup: init calls each feature's register method in a fixed sequence, then tries
 * the optional feature tour by reflection, and hooks platform events last. The class keeps no
 * state and holds only static members.
 */
package net.sollazo.compassminimap.client;

import net.sollazo.compassminimap.client.config.MinimapSettings;
import net.sollazo.compassminimap.client.dev.IconDump;
import net.sollazo.compassminimap.client.dev.MapDump;
import net.sollazo.compassminimap.client.dev.PerfRun;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.helpers.WorldLock;
import net.sollazo.compassminimap.client.hud.MinimapHud;
import net.sollazo.compassminimap.client.hud.entity.EntityIcons;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Platform;
import net.sollazo.compassminimap.client.screen.WorldMapScreen;
import net.sollazo.compassminimap.client.screen.waypoint.WaypointEditScreen;
import net.sollazo.compassminimap.client.waypoint.WaypointShare;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.sollazo.compassminimap.client.waypoint.WorldWaypoints;
import net.sollazo.compassminimap.client.waypoint.waystone.WaystoneWaypoints;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The client entry point: registers every client feature at startup.
 */
@Environment(EnvType.CLIENT)
public final class CompassMinimapClient {

	/**
	 * Also the namespace for the dynamic texture ids and the logger name used in Compat.
	 */
	public static final String MOD_ID = "compassminimap";

	private CompassMinimapClient() {
	}

	/** Starts the feature tour if its optional client module is installed. */
	private static void registerTour() {
		final Class<?> tour;
		try {
			// Looking the class up by name lets this class load without the tour module; an absent
			// class just skips the tour.
			tour = Class.forName("net.sollazo.compassminimap.client.tour.FeatureTour");
		} catch (final ClassNotFoundException absent) {
			return; // the tour module is not on the classpath
		}
		try {
			// Needs a public static no-argument register method, since a null receiver only works
			// for static methods; any lookup or call failure aborts startup with
			// IllegalStateException.
			tour.getMethod("register").invoke(null);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Could not start the feature tour", e);
		}
	}

	/// Registers every client feature once at startup, then hooks the platform events.
	public static void init() {
		MinimapSettings.register();
		MapCache.register();
		WaypointStore.register();
		DrawingStore.register();
		PartyClient.register();
		MapWallClient.register();
		WaypointShare.register();
		WorldWaypoints.register();
		WaystoneWaypoints.register();
		EntityIcons.register();
		BlockSprites.register();
		BiomeTints.register();
		MinimapHud.register();
		WorldMapScreen.register();
		WaypointEditScreen.register();
		WorldLock.register();
		IconDump.register();
		MapDump.register();
		PerfRun.register();
		registerTour();
		// Called only after every register call above and the tour attempt have returned.
		Platform.hookEvents();
	}

}
