package net.oblaren.supporter.mobile;

public final class R {
    public static final class style { public static final int SupporterTheme = 0x7f020000; }
    public static final class drawable { public static final int supporter_logo = 0x7f010000; }
}
