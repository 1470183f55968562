package kr.mirivik.facephoto;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int face_editor = 0x7f07006a;
        public static int ic_claude = 0x7f07006d;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f0f0000;
        public static int update_paths = 0x7f0f0001;
    }
}
