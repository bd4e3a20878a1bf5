// Stand-in for Minecraft's CommonComponents: the shared button and option texts.
package net.minecraft.network.chat;

/**
 * The game's texts are plain translatable ones, without these English fallbacks.
 */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
    public static final Component GUI_YES = Component.translatableWithFallback("gui.yes", "Yes");
    public static final Component GUI_NO = Component.translatableWithFallback("gui.no", "No");
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");

    private CommonComponents() {
    }
}
