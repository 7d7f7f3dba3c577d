package androidx.recyclerview;

public final class R {
    private R() {}

public static final class attr {
        private attr() {}

public static int fastScrollEnabled=0x7f010004,
fastScrollHorizontalThumbDrawable=0x7f010005,
fastScrollHorizontalTrackDrawable=0x7f010006,
fastScrollVerticalThumbDrawable=0x7f010007,
fastScrollVerticalTrackDrawable=0x7f010008,
layoutManager=0x7f010017,
recyclerViewStyle=0x7f01001a,
reverseLayout=0x7f01001b,
spanCount=0x7f01001e,
stackFromEnd=0x7f01001f;
}

public static final class dimen {
        private dimen() {}

public static int fastscroll_default_thickness=0x7f040009,
fastscroll_margin=0x7f04000a,
fastscroll_minimum_range=0x7f04000b,
item_touch_helper_max_drag_scroll_per_frame=0x7f04000c,
item_touch_helper_swipe_escape_max_velocity=0x7f04000d,
item_touch_helper_swipe_escape_velocity=0x7f04000e;
}

public static final class id {
        private id() {}

public static int item_touch_helper_previous_elevation=0x7f06003c;
}

public static final class styleable {
        private styleable() {}

    public static int[] RecyclerView={
      0x010100c4,
      0x010100eb,
      0x010100f1,
      0x7f010004,
      0x7f010005,
      0x7f010006,
      0x7f010007,
      0x7f010008,
      0x7f010017,
      0x7f01001b,
      0x7f01001e,
      0x7f01001f
    };
    public static int RecyclerView_android_orientation=0;
    public static int RecyclerView_android_clipToPadding=1;
    public static int RecyclerView_android_descendantFocusability=2;

    public static int RecyclerView_fastScrollEnabled=3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable=4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable=5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable=6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable=7;

    public static int RecyclerView_layoutManager=8;
    public static int RecyclerView_reverseLayout=9;
    public static int RecyclerView_spanCount=10;
    public static int RecyclerView_stackFromEnd=11;
}
}
