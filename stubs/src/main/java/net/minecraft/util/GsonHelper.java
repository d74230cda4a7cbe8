// Stand-in for net.minecraft.util.GsonHelper (written from the mod's calls): typed reads of JSON object members;
// a required member that is missing or of the wrong kind throws JsonSyntaxException.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    private static JsonElement required(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing " + name + ", expected to find a value");
        return e;
    }
    private static JsonPrimitive primitive(JsonObject obj, String name, String kind) {
        JsonElement e = required(obj, name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a " + kind + ", was " + e);
        return e.getAsJsonPrimitive();
    }
    private static JsonPrimitive number(JsonObject obj, String name) {
        JsonPrimitive p = primitive(obj, name, "number");
        if (!p.isNumber()) throw new JsonSyntaxException("Expected " + name + " to be a number, was " + p);
        return p;
    }

    public static String m_13906_(JsonObject obj, String name) { return primitive(obj, name, "string").getAsString(); } // getAsString
    public static String m_13851_(JsonObject obj, String name, String fallback) { // getAsString(default)
        // A member that is present but set to JSON null gives the fallback in this stub.
        // Minecraft's GsonHelper checks only has(), so such a member fails conversion and throws
        // there. The same holds for each reader below that takes a fallback.
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_13906_(obj, name) : fallback;
    }
    public static boolean m_13912_(JsonObject obj, String name) { // getAsBoolean
        JsonPrimitive p = primitive(obj, name, "boolean");
        // Only a JSON boolean passes in this stub. Minecraft's version takes any primitive through
        // Gson's getAsBoolean, so a string such as "true" is accepted there.
        if (!p.isBoolean()) throw new JsonSyntaxException("Expected " + name + " to be a boolean, was " + p);
        return p.getAsBoolean();
    }
    public static boolean m_13855_(JsonObject obj, String name, boolean fallback) { // getAsBoolean(default)
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_13912_(obj, name) : fallback;
    }
    public static int m_13927_(JsonObject obj, String name) { return number(obj, name).getAsInt(); } // getAsInt
    public static int m_13824_(JsonObject obj, String name, int fallback) { // getAsInt(default)
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_13927_(obj, name) : fallback;
    }
    public static long m_13921_(JsonObject obj, String name) { return number(obj, name).getAsLong(); } // getAsLong
    public static long m_13828_(JsonObject obj, String name, long fallback) { // getAsLong(default)
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_13921_(obj, name) : fallback;
    }
    public static float m_13915_(JsonObject obj, String name) { return number(obj, name).getAsFloat(); } // getAsFloat
    public static float m_13820_(JsonObject obj, String name, float fallback) { // getAsFloat(default)
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_13915_(obj, name) : fallback;
    }
    public static double m_144784_(JsonObject obj, String name) { return number(obj, name).getAsDouble(); } // getAsDouble
    public static double m_144742_(JsonObject obj, String name, double fallback) { // getAsDouble(default)
        return obj.has(name) && !obj.get(name).isJsonNull() ? m_144784_(obj, name) : fallback;
    }
    public static JsonObject m_13930_(JsonObject obj, String name) { // getAsJsonObject
        JsonElement e = required(obj, name);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
        return e.getAsJsonObject();
    }
    public static JsonArray m_13933_(JsonObject obj, String name) { // getAsJsonArray
        JsonElement e = required(obj, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
        return e.getAsJsonArray();
    }
}
