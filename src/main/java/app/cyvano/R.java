package app.cyvano;

/** Minimal resource references. */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_home = 0x7f040006;
        public static int ic_web = 0x7f04000a;
        public static int ic_leave = 0x7f040007;
        public static int ic_shield = 0x7f040009;
        public static int ic_room = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
