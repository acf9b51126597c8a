// Stand-in for Minecraft's Screen: keeps its widgets in order and draws them through class_332.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    /**
     * Minecraft's Screen also keeps the child as drawable and selectable; here one list serves
     * both.
     */
    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
    }

    public List<class_364> children() {
        return Collections.unmodifiableList(children);
    }

    /** The first widget of that type whose label contains the text, or null. */
    public <T extends class_339> T widget(Class<T> type, String text) {
        for (class_364 child : children) {
            if (type.isInstance(child) && ((class_339) child).method_25369().getString().contains(text)) return type.cast(child);
        }
        return null;
    }

    /**
     * Draws no background, unlike Minecraft's Screen, which renders one before its widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }
}
