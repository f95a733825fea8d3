package com.dravetro.app;

public final class R {
    private R() {}

    public static final class array {
        public static int autofill_compat_packages = 2130903041;

        private array() {}
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int electric_cyan = 2131099697;
        public static int midnight_background = 2131099716;
        public static int midnight_surface = 2131099717;
        public static int primary = 2131099720;
        public static int primary_dark = 2131099721;

        private color() {}
    }

    public static final class drawable {
        public static int bg_widget_card = 2131230799;
        public static int ic_launcher = 2131230816;
        public static int logo_sb_consultant = 2131230817;

        private drawable() {}
    }

    public static final class id {
        public static int autofill_auth_icon = 2131296319;
        public static int autofill_auth_text = 2131296320;
        public static int autofill_item_icon = 2131296321;
        public static int autofill_item_title = 2131296322;
        public static int autofill_item_username = 2131296323;
        public static int widget_btn_generator = 2131296459;
        public static int widget_btn_totp = 2131296460;
        public static int widget_btn_vault = 2131296461;
        public static int widget_root = 2131296462;

        private id() {}
    }

    public static final class layout {
        public static int autofill_auth_item = 2131492892;
        public static int autofill_dataset_item = 2131492893;
        public static int widget_dravetro_quick = 2131492908;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int action_back = 2131623963;
        public static int action_cancel = 2131623964;
        public static int action_close = 2131623965;
        public static int action_ok = 2131623966;
        public static int action_save = 2131623967;
        public static int app_name = 2131623969;
        public static int audit_finding_missing_2fa_detail = 2131623970;
        public static int audit_finding_no_password = 2131623971;
        public static int audit_finding_old_detail = 2131623972;
        public static int audit_finding_reused_detail = 2131623973;
        public static int audit_finding_weak_detail = 2131623974;
        public static int audit_healthy_desc = 2131623975;
        public static int audit_healthy_title = 2131623976;
        public static int audit_no_2fa = 2131623977;
        public static int audit_old = 2131623978;
        public static int audit_reused = 2131623979;
        public static int audit_score = 2131623980;
        public static int audit_severity_critical = 2131623981;
        public static int audit_severity_high = 2131623982;
        public static int audit_severity_info = 2131623983;
        public static int audit_severity_medium = 2131623984;
        public static int audit_stat_analyzed = 2131623985;
        public static int audit_title = 2131623986;
        public static int audit_weak = 2131623987;
        public static int autofill_save_prompt = 2131623988;
        public static int autofill_unlock_vault = 2131623989;
        public static int category_all = 2131623997;
        public static int category_apps = 2131623998;
        public static int category_cards = 2131623999;
        public static int category_favorites = 2131624000;
        public static int category_logins = 2131624001;
        public static int category_notes = 2131624002;
        public static int emergency_sheet_export = 2131624010;
        public static int emergency_sheet_heading = 2131624011;
        public static int emergency_sheet_share_header = 2131624012;
        public static int emergency_sheet_share_title = 2131624013;
        public static int error_generic = 2131624014;
        public static int field_category = 2131624015;
        public static int field_favorite = 2131624016;
        public static int field_notes = 2131624017;
        public static int field_password = 2131624018;
        public static int field_title = 2131624019;
        public static int field_url = 2131624020;
        public static int field_username = 2131624021;
        public static int generator_btn_generate_desc = 2131624029;
        public static int generator_copy = 2131624030;
        public static int generator_copy_label = 2131624031;
        public static int generator_digits = 2131624032;
        public static int generator_entropy = 2131624033;
        public static int generator_exclude_ambiguous = 2131624034;
        public static int generator_generate = 2131624035;
        public static int generator_length = 2131624036;
        public static int generator_lowercase = 2131624037;
        public static int generator_passphrase = 2131624038;
        public static int generator_separator = 2131624039;
        public static int generator_strength_medium = 2131624040;
        public static int generator_strength_strong = 2131624041;
        public static int generator_strength_very_strong = 2131624042;
        public static int generator_strength_weak = 2131624043;
        public static int generator_symbols = 2131624044;
        public static int generator_tab_passphrase = 2131624045;
        public static int generator_tab_password = 2131624046;
        public static int generator_title = 2131624047;
        public static int generator_uppercase = 2131624048;
        public static int generator_words_count = 2131624049;
        public static int lock_forgot_password = 2131624055;
        public static int lock_master_password_hint = 2131624056;
        public static int lock_title = 2131624057;
        public static int lock_unlock_biometric = 2131624058;
        public static int lock_unlock_button = 2131624059;
        public static int lock_unlocking = 2131624060;
        public static int lock_visibility_hide = 2131624061;
        public static int lock_visibility_show = 2131624062;
        public static int lock_wrong_password = 2131624063;
        public static int onboarding_confirm_password = 2131624124;
        public static int onboarding_create_vault = 2131624125;
        public static int onboarding_error_min_length = 2131624126;
        public static int onboarding_error_mismatch = 2131624127;
        public static int onboarding_finish = 2131624128;
        public static int onboarding_master_password = 2131624129;
        public static int onboarding_next = 2131624130;
        public static int onboarding_recovery_confirmed = 2131624131;
        public static int onboarding_recovery_title = 2131624132;
        public static int onboarding_recovery_warning = 2131624133;
        public static int onboarding_step1_subtitle = 2131624134;
        public static int onboarding_step2_subtitle = 2131624135;
        public static int onboarding_welcome = 2131624136;
        public static int recovery_action_reset = 2131624139;
        public static int recovery_confirm_password_label = 2131624140;
        public static int recovery_dialog_info = 2131624141;
        public static int recovery_dialog_title = 2131624142;
        public static int recovery_error_failed = 2131624143;
        public static int recovery_error_words_count = 2131624144;
        public static int recovery_new_password_label = 2131624145;
        public static int recovery_words_label = 2131624146;
        public static int settings_autolock = 2131624149;
        public static int settings_autolock_15min = 2131624150;
        public static int settings_autolock_1min = 2131624151;
        public static int settings_autolock_30min = 2131624152;
        public static int settings_autolock_5min = 2131624153;
        public static int settings_autolock_immediately = 2131624154;
        public static int settings_autolock_never = 2131624155;
        public static int settings_biometric = 2131624156;
        public static int settings_biometric_summary = 2131624157;
        public static int settings_emergency_sheet_summary = 2131624158;
        public static int settings_export_backup = 2131624159;
        public static int settings_export_backup_summary = 2131624160;
        public static int settings_import_backup = 2131624161;
        public static int settings_import_backup_summary = 2131624162;
        public static int settings_interface_language = 2131624163;
        public static int settings_language = 2131624164;
        public static int settings_language_dialog_title = 2131624165;
        public static int settings_section_about = 2131624166;
        public static int settings_section_backups = 2131624167;
        public static int settings_section_general = 2131624168;
        public static int settings_section_security = 2131624169;
        public static int settings_security_summary = 2131624170;
        public static int settings_show_emergency = 2131624171;
        public static int settings_title = 2131624172;
        public static int settings_version = 2131624173;
        public static int tab_audit = 2131624177;
        public static int tab_generator = 2131624178;
        public static int tab_settings = 2131624179;
        public static int tab_totp = 2131624180;
        public static int tab_vault = 2131624181;
        public static int totp_account_name = 2131624185;
        public static int totp_add_manual = 2131624186;
        public static int totp_add_title = 2131624187;
        public static int totp_copied = 2131624188;
        public static int totp_copy_label_prefix = 2131624189;
        public static int totp_empty_state = 2131624190;
        public static int totp_error_required_fields = 2131624191;
        public static int totp_scan_qr = 2131624192;
        public static int totp_secret_key = 2131624193;
        public static int totp_secret_label = 2131624194;
        public static int totp_title = 2131624195;
        public static int vault_add = 2131624196;
        public static int vault_add_title = 2131624197;
        public static int vault_copy_password = 2131624198;
        public static int vault_delete = 2131624199;
        public static int vault_edit = 2131624200;
        public static int vault_edit_title = 2131624201;
        public static int vault_empty = 2131624202;
        public static int vault_favorite = 2131624203;
        public static int vault_lock_description = 2131624204;
        public static int vault_options_description = 2131624205;
        public static int vault_remove_favorite = 2131624206;
        public static int vault_search = 2131624207;
        public static int vault_title = 2131624208;

        private string() {}
    }

    public static final class style {
        public static int Theme_Dravetro = 2131689741;

        private style() {}
    }

    public static final class xml {
        public static int autofill_service_config = 2131820544;
        public static int network_security_config = 2131820545;
        public static int widget_dravetro_info = 2131820546;

        private xml() {}
    }
}
