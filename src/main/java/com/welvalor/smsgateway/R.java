package com.welvalor.smsgateway;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_slate = 2131034145;
        public static int black = 2131034146;
        public static int card_border = 2131034155;
        public static int emerald_500 = 2131034213;
        public static int primary_indigo = 2131034847;
        public static int purple_200 = 2131034854;
        public static int purple_500 = 2131034855;
        public static int purple_700 = 2131034856;
        public static int red_500 = 2131034857;
        public static int rose_200 = 2131034860;
        public static int rose_50 = 2131034861;
        public static int rose_600 = 2131034862;
        public static int rose_800 = 2131034863;
        public static int teal_200 = 2131034874;
        public static int teal_400 = 2131034875;
        public static int teal_700 = 2131034876;
        public static int text_slate_400 = 2131034877;
        public static int text_slate_900 = 2131034878;
        public static int white = 2131034881;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131165304;
        public static int bubble_bg = 2131165315;
        public static int edittext_bg = 2131165340;
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;

        private drawable() {
        }
    }

    public static final class id {
        public static int batterySwitch = 2131230811;
        public static int btnCopyError = 2131230821;
        public static int btnFlightMode = 2131230822;
        public static int btnFullExit = 2131230823;
        public static int btnHidePopup = 2131230824;
        public static int btnSettings = 2131230825;
        public static int btnYoutube = 2131230826;
        public static int bubbleSwitch = 2131230827;
        public static int bubble_root = 2131230828;
        public static int etDeviceKey = 2131230910;
        public static int etServerUrl = 2131230911;
        public static int monSim1 = 2131231003;
        public static int monSim2 = 2131231004;
        public static int monitorServiceSwitch = 2131231005;
        public static int monitorSimGroup = 2131231006;
        public static int noticeCard = 2131231053;
        public static int radioSim1 = 2131231081;
        public static int radioSim2 = 2131231082;
        public static int serviceSwitch = 2131231129;
        public static int simRadioGroup = 2131231136;
        public static int tvErrorDetails = 2131231215;
        public static int tvFailed = 2131231216;
        public static int tvLogs = 2131231217;
        public static int tvNotice = 2131231218;
        public static int tvSent = 2131231219;
        public static int tvStatus = 2131231220;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_crash = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int layout_bubble = 2131427375;
        public static int layout_monitor = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755017;
        public static int Base_AppTheme = 2131755023;
        public static int Theme_CrashReport = 2131755546;
        public static int Theme_SmsGateway = 2131755627;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
