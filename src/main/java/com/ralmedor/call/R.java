package com.ralmedor.call;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ralmedor_call_answer = 0x7f06003b;
        public static int ralmedor_call_bg = 0x7f06003c;
        public static int ralmedor_call_decline = 0x7f06003d;
        public static int ralmedor_call_ink = 0x7f06003e;
        public static int ralmedor_call_muted = 0x7f06003f;
        public static int ralmedor_call_violet = 0x7f060040;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ralmedor_avatar_ring = 0x7f08006d;
        public static int ralmedor_circle_answer = 0x7f08006e;
        public static int ralmedor_circle_decline = 0x7f08006f;
        public static int ralmedor_ic_call = 0x7f080070;
    }

    public static final class id {
        private id() {
        }

        public static int ralmedor_answer = 0x7f09006a;
        public static int ralmedor_avatar = 0x7f09006b;
        public static int ralmedor_decline = 0x7f09006c;
        public static int ralmedor_name = 0x7f09006d;
        public static int ralmedor_sub = 0x7f09006e;
    }

    public static final class layout {
        private layout() {
        }

        public static int ralmedor_incoming_call = 0x7f0c001e;
    }

    public static final class string {
        private string() {
        }

        public static int ralmedor_call_answer = 0x7f0f005a;
        public static int ralmedor_call_decline = 0x7f0f005b;
        public static int ralmedor_call_incoming_video = 0x7f0f005c;
        public static int ralmedor_call_incoming_voice = 0x7f0f005d;
        public static int ralmedor_call_ongoing = 0x7f0f005e;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Ralmedor_IncomingCall = 0x7f100139;
    }
}
