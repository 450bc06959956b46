package hu.ixveria.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f010000;
        public static int launcher_field = 0x7f010001;
        public static int launcher_paper = 0x7f010003;
        public static int launcher_mono = 0x7f010002;
    }
    /** String resources. */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }
    /** Raw resources. */
    public static final class raw {
        private raw() {}
        public static int trial_cert = 0x7f020000; // the trial certificate
    }
    /** XML resources. */
    public static final class xml {
        private xml() {}
        /** Network security config for the trial setup. */
        public static int trial_network_security = 0x7f040000;
    }
}
