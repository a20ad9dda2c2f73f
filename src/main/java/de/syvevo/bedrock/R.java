package de.syvevo.bedrock;

public final class R {
    public static final class drawable {
        public static final int brand = 0x7f010000;
        public static final int entry_portal = 0x7f010001;
        public static final int nav_account = 0x7f010002;
        public static final int nav_play = 0x7f010003;
        public static final int nav_remote = 0x7f010004;
        public static final int nav_wiki = 0x7f010005;
        public static final int skyblock = 0x7f010006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }
}
