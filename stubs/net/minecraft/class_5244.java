// Stand-in for Minecraft's ScreenTexts: the game's own lang file is not here, so Done is literal.
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_24334 = class_2561.method_43470("Done");
}
