// Stand-in for com.mojang.blaze3d.platform.Lighting (written from the mod's calls): no lighting to set up.
package com.mojang.blaze3d.platform;

/**
 * Both do nothing here; the game sets the shader light directions.
 */
public class Lighting {
    public static void m_166384_() { // setupForEntityInInventory
    }

    public static void m_84931_() { // setupFor3DItems
    }
}
