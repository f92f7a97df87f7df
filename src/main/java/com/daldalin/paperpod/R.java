package com.daldalin.paperpod;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 2131034145;

        public static int brand_dark = 2131034146;

        public static int launcher_bg = 2131034209;

        public static int muted = 2131034864;

        public static int surface = 2131034882;

        private color() {}
    }

    public static final class drawable {
        public static int ic_arrow_back = 2131165318;

        public static int ic_check = 2131165326;

        public static int ic_download = 2131165329;

        public static int ic_launcher_foreground = 2131165331;

        public static int ic_open_in_new = 2131165339;

        public static int ic_pause = 2131165340;

        public static int ic_play = 2131165341;

        public static int ic_stat_paperpod = 2131165343;

        private drawable() {}
    }

    public static final class id {
        public static int bar_back = 2131230802;

        public static int bar_forward = 2131230803;

        public static int bar_play = 2131230804;

        public static int bar_progress = 2131230805;

        public static int bar_time = 2131230806;

        public static int bar_title = 2131230807;

        public static int btn_download = 2131230815;

        public static int btn_notebook = 2131230816;

        public static int btn_play = 2131230817;

        public static int empty = 2131230883;

        public static int list = 2131230945;

        public static int meta = 2131230976;

        public static int play = 2131231054;

        public static int player_bar = 2131231055;

        public static int progress = 2131231060;

        public static int refresh = 2131231066;

        public static int root = 2131231073;

        public static int sheet_back = 2131231099;

        public static int sheet_forward = 2131231100;

        public static int sheet_play = 2131231101;

        public static int sheet_pos = 2131231102;

        public static int sheet_remain = 2131231103;

        public static int sheet_report = 2131231104;

        public static int sheet_seek = 2131231105;

        public static int sheet_sub = 2131231106;

        public static int sheet_title = 2131231107;

        public static int sleep_group = 2131231114;

        public static int sleep_status = 2131231115;

        public static int speed_group = 2131231123;

        public static int status = 2131231139;

        public static int title = 2131231176;

        public static int tldr = 2131231179;

        public static int toolbar = 2131231181;

        public static int web = 2131231209;

        public static int web_loading = 2131231210;

        private id() {}
    }

    public static final class layout {
        public static int activity_episode = 2131427356;

        public static int activity_main = 2131427357;

        public static int item_episode = 2131427376;

        public static int player_bar = 2131427451;

        public static int sheet_player = 2131427455;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        public static int back_15 = 2131689502;

        public static int cancel = 2131689516;

        public static int channel_playback = 2131689517;

        public static int delete = 2131689523;

        public static int delete_download = 2131689524;

        public static int delete_download_q = 2131689525;

        public static int download = 2131689526;

        public static int download_failed = 2131689527;

        public static int downloading = 2131689528;

        public static int empty = 2131689529;

        public static int forward_30 = 2131689561;

        public static int list_title = 2131689565;

        public static int minutes_left = 2131689610;

        public static int new_badge = 2131689673;

        public static int no_audio = 2131689674;

        public static int notebooklm = 2131689675;

        public static int offline_report = 2131689676;

        public static int open_report = 2131689677;

        public static int pause = 2131689683;

        public static int play = 2131689684;

        public static int played = 2131689685;

        public static int refresh_failed = 2131689686;

        public static int replay = 2131689687;

        public static int report = 2131689688;

        public static int resume_from = 2131689689;

        public static int saved = 2131689690;

        public static int sleep = 2131689697;

        public static int sleep_at_end = 2131689698;

        public static int sleep_end = 2131689699;

        public static int sleep_off = 2131689700;

        public static int sleep_until = 2131689701;

        public static int speed = 2131689702;

        private string() {}
    }

    public static final class style {
        public static int Theme_PaperPod = 2131755641;

        private style() {}
    }
}
