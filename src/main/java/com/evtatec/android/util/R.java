package com.evtatec.android.util;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_open_in=2131230898;
        private drawable() {}
    }

    public static final class layout {
        public static int preference_link=2131492995;
        private layout() {}
    }

    public static final class style {
        public static int AutoSize_Dialog=2131951626;
        private style() {}
    }
}
