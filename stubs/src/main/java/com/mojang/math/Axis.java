// Stand-in for com.mojang.math.Axis (written from the mod's calls).
package com.mojang.math;

public class Axis {
}
