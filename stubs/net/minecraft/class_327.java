// Stand-in for Minecraft's text renderer; drawing is recorded by class_332 instead.
package net.minecraft;

public class class_327 {
}
