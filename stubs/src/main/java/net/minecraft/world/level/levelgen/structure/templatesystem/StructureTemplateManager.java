// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (written from
// the mod's calls): structure templates (none are loaded here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
