package com.pelbevan.wrkmode;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_app_logo = 0x7f07006c;
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class raw {
        /**  퇴근 알람 효과음  */
        public static int checkout_alarm = 0x7f0d0000;
        public static int notice_broadcast = 0x7f0d0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_WrkmodeHR = 0x7f0f010e;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;

        private xml() {}
    }

}
