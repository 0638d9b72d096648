package androidx.recyclerview;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int fastScrollEnabled                   = 0x7f0401c6;
        public static int fastScrollHorizontalThumbDrawable   = 0x7f0401c7;
        public static int fastScrollHorizontalTrackDrawable   = 0x7f0401c8;
        public static int fastScrollVerticalThumbDrawable     = 0x7f0401c9;
        public static int fastScrollVerticalTrackDrawable     = 0x7f0401ca;
        public static int layoutManager                       = 0x7f04025f;
        public static int recyclerViewStyle                   = 0x7f040372;
        public static int reverseLayout                       = 0x7f04037a;
        public static int spanCount                           = 0x7f0403c0;
        public static int stackFromEnd                        = 0x7f0403c6;
    }

    public static final class dimen {

        private dimen() {}

        public static int fastscroll_default_thickness            = 0x7f0700b3;
        public static int fastscroll_margin                       = 0x7f0700b4;
        public static int fastscroll_minimum_range                = 0x7f0700b5;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700bd;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700be;
        public static int item_touch_helper_swipe_escape_velocity     = 0x7f0700bf;
    }

    public static final class id {

        private id() {}

        public static int item_touch_helper_previous_elevation  = 0x7f0a0177;
    }

    public static final class styleable {

        private styleable() {}

        public static int RecyclerView_android_clipToPadding         = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation           = 0;
        public static int RecyclerView_fastScrollEnabled             = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable   = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable   = 7;
        public static int RecyclerView_layoutManager                 = 8;
        public static int RecyclerView_reverseLayout                 = 9;
        public static int RecyclerView_spanCount                     = 10;
        public static int RecyclerView_stackFromEnd                  = 11;

        /**
         * Atributos de estilo.
         */
        public static int[] RecyclerView = new int[] {
            0x010100c4,
            0x010100eb,
            0x010100f1,
            0x7f0401c6,
            0x7f0401c7,
            0x7f0401c8,
            0x7f0401c9,
            0x7f0401ca,
            0x7f04025f,
            0x7f04037a,
            0x7f0403c0,
            0x7f0403c6
        };

    }
}
