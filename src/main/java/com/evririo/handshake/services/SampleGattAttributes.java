/*
 * Maps UUID strings to readable names and holds the FHI service UUID that MyBTLEService turns into
 * UUID_FHI when its class loads.
 */
package com.evririo.handshake.services;

import java.util.HashMap;

public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    public static String FHI = "78531700-0268-2c0b-a63b-71c9804dbbfc";

    static {
        // Sample Characteristics.
        attributes.put("78531701-0268-2c0b-a63b-71c9804dbbfc", "FHI major minor");
        attributes.put("78531702-0268-2c0b-a63b-71c9804dbbfc", "FHI slogan");
        attributes.put("78531703-0268-2c0b-a63b-71c9804dbbfc", "FHI NAW UUID");
        attributes.put("78531704-0268-2c0b-a63b-71c9804dbbfc", "FHI proximity UUID");
        attributes.put(FHI, "FHI device UUDI");

    }

    /**
     * Uses exact string matching, so a UUID only matches in the lowercase form stored here; an
     * uppercase UUID returns defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
