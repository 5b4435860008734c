package com.example.miravideo;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int screenMode = 2130969038;

        private attr() {
        }
    }

    public static final class id {
        public static final int full = 2131296681;
        public static final int half = 2131296731;
        public static final int mira_video_relative_layout = 2131297006;
        public static final int mira_video_surface = 2131297007;

        private id() {
        }
    }

    public static final class layout {
        public static final int mira_video = 2131493164;

        private layout() {
        }
    }

    public static final class styleable {
        public static final int[] SimpleMiraVideo = {2130969038};
        public static final int SimpleMiraVideo_screenMode = 0;

        private styleable() {
        }
    }
}
