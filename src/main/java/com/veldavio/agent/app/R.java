package com.veldavio.agent.app;

/* Resource ids for the resources in /res. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_stat_print = 0x7f050000;
        private drawable() {}
    }

    public static final class xml {
        public static int no_backup = 0x7f040000;
        public static int usb_printer_filter = 0x7f040001;
        private xml() {}
    }
}
