// Stand-in for Minecraft's ToastManager: keeps the toasts shown, oldest first, for reading.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    public ToastManager(Minecraft minecraft) {
    }

    public void addToast(SystemToast toast) {
        toasts.add(toast);
    }

    public List<SystemToast> toasts() {
        return Collections.unmodifiableList(toasts);
    }
}
