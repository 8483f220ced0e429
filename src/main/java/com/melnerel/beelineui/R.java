package com.melnerel.beelineui;

/**
 * Resource ids of the library
 */
public final class R {

    private R() {}

    public static final class styleable {
        public static final int BeeAttrs_style = 0;
        public static final int[] BeeAttrs = new int[]{2130968934};

        private styleable() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131623942;
        public static final int AppTheme = 2131623949;

        private style() {}
    }

    public static final class string {
        public static final int app_name = 2131558448;

        private string() {}
    }

    public static final class attr {
        public static final int style = 2130968934;

        private attr() {}
    }
}
