package jp.co.soltavex.gang2.android;

public final class R {

    private R() {}

    public static final class bool {
        public static int ack_mcwait = 2131034114;
        public static int ack_tks = 2131034115;

        private bool() {}
    }

    public static final class color {
        public static int Joker = 2131099648;
        public static int SafeColor = 2131099649;
        public static int ic_launcher_background = 2131099774;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131231007;
        public static int icon_round = 2131231008;
        public static int lp_ic_alpha_only = 2131231009;
        public static int small_ic_notify = 2131231147;

        private drawable() {}
    }

    public static final class integer {
        public static int ack_nor = 2131427330;
        public static int casp_con_cid_kakin = 2131427334;
        public static int casp_con_cid_reg_id = 2131427335;
        public static int casp_con_cid_tutorial = 2131427336;
        public static int google_play_services_version = 2131427338;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {}
    }

    public static final class string {
        public static int ack_apikey = 2131886108;
        public static int ack_appkey = 2131886109;
        public static int ack_cpi = 2131886111;
        public static int ack_pid = 2131886116;
        public static int ack_cid = 2131886110;
        public static int ack_m_owner_id = 2131886115;
        public static int ack_mId = 2131886114;
        public static int ack_load_url = 2131886112;
        public static int ack_loading_msg = 2131886113;
        public static int app_exit_msg = 2131886174;
        public static int app_name = 2131886175;
        public static int brightness_title = 2131886187;
        public static int casp_con_cid_reg_id_url = 2131886191;
        public static int casp_con_cid_tutorial_url = 2131886192;
        public static int com_crashlytics_android_build_id = 2131886193;
        public static int default_host = 2131886213;
        public static int default_uuid = 2131886214;
        public static int default_web_client_id = 2131886215;
        public static int dialog_bnt_cancel = 2131886217;
        public static int dialog_btn_ok = 2131886218;
        public static int dialog_btn_retry = 2131886219;
        public static int dialog_msg_billing_no_suport = 2131886220;
        public static int dialog_msg_conection_timout = 2131886221;
        public static int dialog_msg_info_purchase = 2131886222;
        public static int dialog_msg_interruption = 2131886223;
        public static int dialog_title_connection_timout = 2131886224;
        public static int dialog_title_info = 2131886225;
        public static int edit_host_title = 2131886243;
        public static int edit_uuid_title = 2131886244;
        public static int edit_version_title = 2131886245;
        public static int facebook_app_id = 2131886255;
        public static int firebase_database_url = 2131886260;
        public static int gcm_defaultSenderId = 2131886261;
        public static int go_back = 2131886262;
        public static int go_forward = 2131886263;
        public static int google_api_key = 2131886264;
        public static int google_app_id = 2131886265;
        public static int google_crash_reporting_api_key = 2131886266;
        public static int google_storage_bucket = 2131886267;
        public static int notification_channel_id = 2131886305;
        public static int pref_title = 2131886313;
        public static int progress_dialog_msg_init_process = 2131886314;
        public static int project_id = 2131886315;
        public static int volume_control = 2131886481;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082689;

        private xml() {}
    }

}
