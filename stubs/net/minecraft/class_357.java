// Stand-in for Minecraft's SliderWidget: a value from 0 to 1 that the subclass maps and labels.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    /** Moves the slider, as dragging it does in the game. */
    public void setValue(double value) {
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        method_25344();
        method_25346();
    }

    @Override
    protected String kind() {
        return String.format("slider %.3f", field_22753);
    }

    protected abstract void method_25346();

    protected abstract void method_25344();
}
