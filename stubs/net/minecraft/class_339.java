// Stand-in for Minecraft's ClickableWidget: a position, a size and a message.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.drawn.add(String.format("%s \"%s\" at %d,%d size %dx%d", kind(), message.getString(), x, y, width, height));
    }

    /** How the widget is named in the record of what was drawn. */
    protected String kind() {
        return "widget";
    }
}
