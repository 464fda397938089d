package com.zensavik.quran;

public final class R {
    public static final class string {
        public static final int app_name=0x7f030000;
    }
    public static final class style {
        public static final int AppTheme=0x7f040000;
        /** Custom dark theme for dialogs
         */
        public static final int DarkDialog=0x7f040001;
    }
    public static final class raw {
        public static final int tone1=0x7f020000;
        public static final int tone2=0x7f020001;
        public static final int tone3=0x7f020002;
        public static final int tone4=0x7f020003;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f010000;
    }
}
