package code.name.tingzaobaocom.util.theme;

import kotlin.enums.EnumEntriesKt;

public enum ThemeMode {
    LIGHT,
    DARK,
    BLACK,
    AUTO;

    /**
     * Built once from values(), so it keeps declaration order.
     */
    private static final kotlin.enums.EnumEntries<ThemeMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<ThemeMode> getEntries() {
        return $ENTRIES;
    }
}
