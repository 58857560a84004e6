package app.cyvano;

/** Define IDs de drawable/mipmap usados no projecto. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_home = 0x7f040006;
        public static int ic_web = 0x7f040009;
        public static int ic_room = 0x7f040008;
        public static int ic_leave = 0x7f040007;
    }
}
