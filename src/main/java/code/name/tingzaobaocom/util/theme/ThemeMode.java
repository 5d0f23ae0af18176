package code.name.tingzaobaocom.util.theme;

import kotlin.enums.a_2;

public enum ThemeMode {
    LIGHT,
    DARK,
    BLACK,
    AUTO;

    /**
     * Built once from values(), so it keeps declaration order.
     */
    private static final k5.a_2 $ENTRIES = a_2.a(values());

    public static k5.a_2 getEntries() {
        return $ENTRIES;
    }
}
