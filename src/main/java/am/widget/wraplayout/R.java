package am.widget.wraplayout;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int wlyGravity = 0x7f0301e4;

        public static final int wlyHorizontalSpacing = 0x7f0301e5;

        public static final int wlyLayout_gravity = 0x7f0301e6;

        public static final int wlyVerticalSpacing = 0x7f0301e7;
    }

    public static final class id {

        private id() {}

        public static final int bottom = 0x7f080028;

        public static final int center = 0x7f080032;

        public static final int top = 0x7f08012b;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] WrapLayout = { 0x7f0301e4, 0x7f0301e5, 0x7f0301e7 };

        public static final int[] WrapLayout_Layout = { 0x7f0301e6 };

        public static final int WrapLayout_wlyGravity = 0;

        public static final int WrapLayout_wlyHorizontalSpacing = 1;

        public static final int WrapLayout_wlyVerticalSpacing = 2;

        public static final int WrapLayout_Layout_wlyLayout_gravity = 0;

    }

}
