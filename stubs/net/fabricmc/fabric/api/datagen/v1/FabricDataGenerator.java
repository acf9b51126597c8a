// Stand-in for Fabric API's data generator: hands out packs and counts them; generates no files.
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
    private int packs;

    public Pack createPack() {
        packs++;
        return new Pack();
    }

    public int packCount() {
        return packs;
    }

    public final class Pack {
        private Pack() {
        }
    }
}
