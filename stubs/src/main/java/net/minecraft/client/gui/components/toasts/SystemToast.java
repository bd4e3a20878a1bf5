// Stand-in for Minecraft's SystemToast: a titled message in a corner of the screen; one per kind (id), updated in place.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast of this kind, or updates the one already shown. */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        for (SystemToast toast : manager.toasts()) {
            if (toast.id == id) {
                toast.reset(title, message);
                return;
            }
        }
        manager.addToast(new SystemToast(id, title, message));
    }

    public void reset(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public Component title() {
        return title;
    }

    public Component message() {
        return message;
    }

    public enum SystemToastId {
        PACK_COPY_FAILURE,
        PERIODIC_NOTIFICATION
    }
}
