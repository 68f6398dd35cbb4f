package com.teldavo.lychee;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_bag = 2130968576;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 2131296256;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;

        private xml() {
        }
    }
}
