package com.zenmedor.infinity;

public final class R {
    public static final class style {
        public static final int AppTheme = 2130837504;
    }
    public static final class drawable {
        public static final int infinity = 2130771968;
    }
}
