/*
 * Shows a modal confirm dialog over a parent screen, which keeps being drawn underneath. init lays
 * out the parent again at the current size and sizes the window from the wrapped question. render
 * draws the parent with the pointer hidden, then draws the raised window and buttons on top. Both
 * buttons return to the parent through onClose, and the confirm button then also runs the action.
 */
package net.sollazo.compassminimap.client.screen.widget;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.CompatScreen;
import net.sollazo.compassminimap.client.helpers.UiPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * 就地确认浮层：盖在原界面之上的居中确认框——标题、正文问题、"确认钮 + 取消钮" 并排。
 * <p>
 * 与 {@link net.minecraft.client.gui.screens.ConfirmScreen} 不同，底层界面照常重绘在浮层下面；
 * 点取消回到底层界面。默认焦点放在取消钮上。
 */
public final class ConfirmOverlay extends CompatScreen {

    /** 确认框的半宽。 */
    private static final int HALF_WIDTH = 120;
    private static final int BUTTON_WIDTH = 80;
    /** 把确认框举到底层界面内容之上的 z 偏移。 */
    private static final float OVERLAY_DEPTH = 400f;

    private final Screen parent;
    private final Component question;
    private final Component confirm;
    private final Runnable action;
    private MultiLineLabel message = MultiLineLabel.EMPTY;
    private int windowTop;
    private int windowBottom;

    public ConfirmOverlay(Screen parent, Component title, Component question, Component confirm, Runnable action) {
        super(title);
        this.parent = parent;
        this.question = question;
        this.confirm = confirm;
        this.action = action;
    }

    @Override
    protected void init() {
        // 按当前尺寸重新初始化底层界面，以便在浮层下重绘它
        if (parent != null) {
            // Runs on every init, resizes included, so the parent's layout always matches the size
            // it is drawn at.
            parent.init(minecraft, width, height);
        }
        // A wrap width of 216 leaves room inside the window, which is 240 pixels wide.
        message = MultiLineLabel.create(font, question, 216);
        // The window height is the text height plus 50 pixels for the title and button row,
        // centered vertically; two lines at lineHeight 9 give 68 pixels, and the buttons sit 30
        // pixels above the bottom edge.
        windowTop = height / 2 - (font.lineHeight * message.getLineCount() + 50) / 2;
        windowBottom = windowTop + font.lineHeight * message.getLineCount() + 50;
        int buttonTop = windowBottom - 30;
        // onClose runs before the action, so if the action switches to another screen, the return
        // to the parent does not undo that switch.
        addRenderableWidget(Button.builder(confirm, button -> { onClose(); action.run(); })
                .bounds(width / 2 - BUTTON_WIDTH - 4, buttonTop, BUTTON_WIDTH, 20).build());
        // Confirm sits left of center and cancel to the right, with 8 pixels between them.
        Button cancel = addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 4, buttonTop, BUTTON_WIDTH, 20).build());
        setInitialFocus(cancel);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 先重绘 parent（鼠标置 -1：底层不响应 hover），flush 后再把确认框的 z 举到 OVERLAY_DEPTH 盖上去；
        // 无 parent 则画普通背景。
        if (parent != null) {
            parent.render(graphics, -1, -1, partialTick);
            CompatGui.flush(graphics);
        } else {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);
        }
        // push and pop enclose the raise, so the z offset applies only to the window, label and
        // buttons drawn between them.
        CompatGui.push(graphics);
        CompatGui.raise(graphics, OVERLAY_DEPTH);
        UiPanel.titledWindow(graphics, font, title, width / 2 - HALF_WIDTH, windowTop, width / 2 + HALF_WIDTH,
                windowBottom, UiPanel.BODY);
        message.renderCentered(graphics, width / 2, windowTop + 12);
        super.render(graphics, mouseX, mouseY, partialTick);
        CompatGui.pop(graphics);
    }

    @Override
    public void removed() {
        // 把 removed 转给底层界面
        if (parent != null) {
            // The parent was initialised in init and drawn beneath the overlay, so it also
            // receives the removal.
            parent.removed();
        }
    }

    @Override
    public void onClose() {
        // With a null parent, this leaves no screen open.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // A single-player game is not paused while the dialog is open.
        return false;
    }
}
