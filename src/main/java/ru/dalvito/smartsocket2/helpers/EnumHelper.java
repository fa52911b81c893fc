/*
 * Turns a name into an enum constant and falls back to the type's first declared constant when the
 * name matches none.
 */
package ru.dalvito.smartsocket2.helpers;

public class EnumHelper {

    public static <T extends Enum<T>> T getDefaultValue(Class<T> enumType) {
        return enumType.getEnumConstants()[0];
    }

    public static <T extends Enum<T>> T valueOf(Class<T> enumType, String value) {
        try {
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException e) {
            return getDefaultValue(enumType);
        }
    }

}
