/*
 * Parses a dotted version string into int parts once, in the constructor, and orders versions by
 * their first differing part. A non-numeric part such as "1.a" makes Integer.parseInt throw.
 */
package ru.dalvito.smartsocket2.customs;

import java.io.Serializable;

/**
 * A dotted software version ("1.1.0.9"), compared part by part; missing parts count as 0.
 */
public class Version implements Comparable<Version>, Serializable {

    private final int[] parts;

    public Version(String version) {
        String[] items = version.split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
