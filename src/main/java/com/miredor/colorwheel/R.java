package com.miredor.colorwheel;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int asb_barCornersRadius = 2130968633;
        public static final int asb_barSize = 2130968634;
        public static final int asb_endColor = 2130968635;
        public static final int asb_offset = 2130968636;
        public static final int asb_orientation = 2130968637;
        public static final int asb_startColor = 2130968638;
        public static final int asb_thumbRadius = 2130968639;
        public static final int cw_thumbRadius = 2130968904;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int default_thumb_radius = 2131165402;

        private dimen() {
        }
    }

    public static final class id {
        public static final int horizontal = 2131362385;
        public static final int vertical = 2131363278;

        private id() {
        }
    }

    public static final class style {
        public static final int ColorWheelDefaultStyle = 2131951855;
        public static final int GradientSeekBarDefaultStyle = 2131951868;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorWheel = {R.attr.cw_thumbRadius};
        public static final int ColorWheel_cw_thumbRadius = 0;
        public static final int[] GradientSeekBar = {R.attr.asb_barCornersRadius, R.attr.asb_barSize, R.attr.asb_endColor, R.attr.asb_offset, R.attr.asb_orientation, R.attr.asb_startColor, R.attr.asb_thumbRadius};
        public static final int GradientSeekBar_asb_barCornersRadius = 0;
        public static final int GradientSeekBar_asb_barSize = 1;
        public static final int GradientSeekBar_asb_endColor = 2;
        public static final int GradientSeekBar_asb_offset = 3;
        public static final int GradientSeekBar_asb_orientation = 4;
        public static final int GradientSeekBar_asb_startColor = 5;
        public static final int GradientSeekBar_asb_thumbRadius = 6;

        private styleable() {
        }
    }
}
