package com.zalmetec.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034856;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int info_btn_bg = 2131165339;
        public static int input_bg = 2131165340;
        public static int login_card_bg = 2131165341;
        public static int splash = 2131165414;

        private drawable() {
        }
    }

    public static final class id {
        public static int agreeCheck = 2131230791;
        public static int bottomBar = 2131230815;
        public static int createButton = 2131230855;
        public static int formScroll = 2131230918;
        public static int guestButton = 2131230930;
        public static int legalCloseBtn = 2131230958;
        public static int legalContent = 2131230959;
        public static int legalScroll = 2131230960;
        public static int legalTitle = 2131230961;
        public static int loginButton = 2131230967;
        public static int loginForm = 2131230968;
        public static int loginPanel = 2131230969;
        public static int loginProgress = 2131230970;
        public static int loginWebView = 2131230971;
        public static int passwordInput = 2131231076;
        public static int privacyButton = 2131231086;
        public static int regConfirmInput = 2131231092;
        public static int regEmailInput = 2131231093;
        public static int regPasswordInput = 2131231094;
        public static int regUsernameInput = 2131231095;
        public static int registerPanel = 2131231096;
        public static int rulesButton = 2131231105;
        public static int stayLoggedInCheck = 2131231162;
        public static int successEmailText = 2131231167;
        public static int successHeadline = 2131231168;
        public static int successSection = 2131231169;
        public static int switchToLogin = 2131231171;
        public static int switchToRegister = 2131231172;
        public static int usernameInput = 2131231224;
        public static int webView = 2131231234;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int fragment_legal_sheet = 2131427375;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int privacy_content = 2131689632;
        public static int privacy_title = 2131689633;
        public static int rules_content = 2131689634;
        public static int rules_title = 2131689635;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_TheNodeWorld = 2131755128;
        public static int Theme_TheNodeWorld = 2131755634;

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
