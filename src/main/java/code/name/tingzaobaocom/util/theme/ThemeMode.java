/*
 * Lists four theme choices: light, dark, black and automatic.
 */
package code.name.tingzaobaocom.util.theme;

public enum ThemeMode {
    LIGHT,
    DARK,
    BLACK,
    AUTO;
}
