package com.raldarel.app;

/**
 * Resource id holder.
 */
public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f110050;
        public static int action_see_all = 0x7f1103e6;
        public static int app_tagline = 0x7f110051;
        public static int app_full_name = 0x7f11004f;
        public static int status_failed = 0x7f1102eb;
        public static int push_title = 0x7f110269;
        public static int push_description = 0x7f110266;
        public static int push_channel = 0x7f110264;
        public static int push_open_link = 0x7f110267;
        public static int push_connection_pending = 0x7f110265;
        public static int push_privacy = 0x7f110268;
        public static int filter_all = 0x7f11015d;
        public static int filter_photos = 0x7f110160;
        public static int filter_videos = 0x7f110161;
        public static int filter_audio = 0x7f11015e;
        public static int filter_albums = 0x7f11015c;
        public static int filter_favorites = 0x7f11015f;
        public static int sort_newest = 0x7f1102e3;
        public static int sort_oldest = 0x7f1102e4;
        public static int sort_size = 0x7f1102e5;
        public static int sort_name = 0x7f1102e2;
        public static int sort_type = 0x7f1102e6;
        public static int ad_label = 0x7f11004b;
        public static int unknown = 0x7f11033b;

        public static int action_cancel = 0x7f110020;
        public static int action_confirm = 0x7f110024;
        public static int action_ok = 0x7f110037;
        public static int action_close = 0x7f110022;
        public static int action_back = 0x7f11001f;
        public static int action_retry = 0x7f110041;
        public static int action_save = 0x7f110042;
        public static int action_done = 0x7f11002c;
        public static int action_delete = 0x7f110027;
        public static int action_rename = 0x7f11003e;
        public static int action_move = 0x7f110033;
        public static int action_share = 0x7f110045;
        public static int action_details = 0x7f11002a;
        public static int action_open = 0x7f110038;
        public static int action_remove = 0x7f11003d;
        public static int action_lock = 0x7f110031;
        public static int action_unlock = 0x7f110049;
        public static int action_move_to_vault = 0x7f110035;
        public static int action_restore = 0x7f11003f;
        public static int action_keep = 0x7f110030;
        public static int action_delete_permanently = 0x7f110028;
        public static int action_compress = 0x7f110023;
        public static int action_convert = 0x7f110026;
        public static int action_trim = 0x7f110048;
        public static int action_paste = 0x7f11003a;
        public static int action_clear = 0x7f110021;
        public static int action_edit = 0x7f11002d;
        public static int action_resume = 0x7f110040;
        public static int action_pause = 0x7f11003b;
        public static int action_dismiss = 0x7f11002b;
        public static int action_view_all = 0x7f11004a;
        public static int action_continue = 0x7f110025;
        public static int action_favorite = 0x7f11002f;
        public static int action_search = 0x7f110043;
        public static int action_sort = 0x7f110047;
        public static int action_select_all = 0x7f110044;
        public static int action_deselect_all = 0x7f110029;
        public static int action_export = 0x7f11002e;
        public static int action_move_up = 0x7f110036;
        public static int action_move_down = 0x7f110034;
        public static int action_open_settings = 0x7f110039;
        public static int action_allow = 0x7f11001e;
        public static int action_play = 0x7f11003c;
        public static int action_more = 0x7f110032;
        public static int action_show_in_library = 0x7f110046;

        public static int home_greeting_morning = 0x7f11018e;
        public static int home_greeting_afternoon = 0x7f11018c;
        public static int home_greeting_evening = 0x7f11018d;
        public static int home_privacy_on_device = 0x7f11018f;
        public static int home_card_recover = 0x7f110188;
        public static int home_card_recover_sub = 0x7f110189;
        public static int home_card_vault = 0x7f11018a;
        public static int home_card_vault_sub = 0x7f11018b;
        public static int home_card_downloads = 0x7f110184;
        public static int home_card_downloads_sub = 0x7f110185;
        public static int home_quick_tools = 0x7f110190;
        public static int home_quick_tools_edit = 0x7f110191;
        public static int home_card_media = 0x7f110186;
        public static int home_card_media_sub = 0x7f110187;
        public static int home_recent = 0x7f110192;
        public static int home_recent_empty_body = 0x7f110193;
        public static int home_recent_empty_title = 0x7f110194;
        public static int home_storage_free = 0x7f110195;
        public static int home_storage_scope = 0x7f110196;
        public static int home_storage_title = 0x7f110197;
        public static int home_storage_used = 0x7f110198;
        public static int home_vault_unlocked = 0x7f110199;

        public static int rec_none_title = 0x7f110293;
        public static int rec_none_body = 0x7f110292;
        public static int rec_progress_note = 0x7f110295;
        public static int rec_honesty = 0x7f11028b;
        public static int rec_found = 0x7f110288;
        public static int rec_existing_count = 0x7f110287;
        public static int rec_restored_badge = 0x7f110297;
        public static int rec_preview = 0x7f110294;
        public static int rec_destination = 0x7f110281;
        public static int rec_dest_gallery = 0x7f11027f;
        public static int rec_dest_original = 0x7f110280;
        public static int rec_destination_body = 0x7f110282;
        public static int rec_start_scan = 0x7f1102b1;
        public static int rec_source = 0x7f1102a4;
        public static int rec_add_archive = 0x7f110272;
        public static int rec_candidates = 0x7f11027d;
        public static int rec_restoring = 0x7f110298;
        public static int rec_history = 0x7f11028a;
        public static int rec_results = 0x7f11029a;
        public static int rec_sources = 0x7f1102a5;
        public static int rec_src_backup = 0x7f1102a8;
        public static int rec_src_backup_sub = 0x7f1102a9;
        public static int rec_src_folder = 0x7f1102aa;
        public static int rec_src_folder_sub = 0x7f1102ab;
        public static int rec_src_archive = 0x7f1102a6;
        public static int rec_src_archive_sub = 0x7f1102a7;
        public static int rec_src_trash = 0x7f1102ac;
        public static int rec_src_trash_sub = 0x7f1102ad;
        public static int rec_src_trash_unsupported = 0x7f1102ae;
        public static int rec_src_vault_deleted = 0x7f1102af;
        public static int rec_src_vault_deleted_sub = 0x7f1102b0;
        public static int rec_scan_title = 0x7f1102a0;
        public static int rec_scan_summary = 0x7f11029f;
        public static int rec_verified_note = 0x7f1102b6;
        public static int rec_scan_privacy = 0x7f11029d;
        public static int rec_grant_scan = 0x7f110289;
        public static int rec_shared_title = 0x7f1102a3;
        public static int rec_shared_sub = 0x7f1102a2;
        public static int rec_shared_permission = 0x7f1102a1;
        public static int rec_stop = 0x7f1102b2;
        public static int rec_scan_stopped = 0x7f11029e;
        public static int rec_restoring_progress = 0x7f110299;
        public static int rec_no_scans = 0x7f110290;
        public static int rec_no_scans_body = 0x7f110291;
        public static int rec_recent_scans = 0x7f110296;
        public static int rec_integrity = 0x7f11028c;
        public static int rec_integrity_valid = 0x7f11028f;
        public static int rec_integrity_corrupt = 0x7f11028d;
        public static int rec_integrity_unverified = 0x7f11028e;
        public static int rec_corrupt = 0x7f11027e;
        public static int rec_already_restored = 0x7f110275;
        public static int rec_add_folder = 0x7f110273;
        public static int rec_add_folder_sub = 0x7f110274;
        public static int rec_trash_needs_permission = 0x7f1102b4;
        public static int rec_trash_partial = 0x7f1102b5;
        public static int rec_trash_expires = 0x7f1102b3;
        public static int rec_background_active = 0x7f110276;
        public static int rec_background_done = 0x7f110278;
        public static int rec_background_done_text = 0x7f110279;
        public static int rec_background_restore = 0x7f11027b;
        public static int rec_background_scan_progress = 0x7f11027c;
        public static int rec_background_copy_progress = 0x7f110277;
        public static int rec_background_report = 0x7f11027a;
        public static int rec_err_source = 0x7f110286;
        public static int rec_err_archive = 0x7f110284;
        public static int rec_err_folder = 0x7f110285;
        public static int rec_empty_scope = 0x7f110283;
        public static int rec_scan_choose = 0x7f11029b;
        public static int rec_scan_limit = 0x7f11029c;

        public static int vault_locked_title = 0x7f1103a8;
        public static int vault_create_pin = 0x7f11036b;
        public static int vault_enter_pin = 0x7f110378;
        public static int vault_pin_desc = 0x7f1103b5;
        public static int vault_pin_entered = 0x7f1103b6;
        public static int vault_setup_start = 0x7f1103db;
        public static int vault_welcome_title = 0x7f1103e5;
        public static int vault_welcome_body = 0x7f1103e4;
        public static int view_grid = 0x7f1103f8;
        public static int view_list = 0x7f1103f9;
        public static int vault_point_encrypt_t = 0x7f1103ba;
        public static int vault_point_encrypt_b = 0x7f1103b9;
        public static int vault_point_keys_t = 0x7f1103bc;
        public static int vault_point_keys_b = 0x7f1103bb;
        public static int vault_point_backup_t = 0x7f1103b8;
        public static int vault_point_backup_b = 0x7f1103b7;
        public static int vault_creating = 0x7f11036c;
        public static int vault_add = 0x7f11034a;
        public static int vault_empty_title = 0x7f110376;
        public static int vault_empty_body = 0x7f110374;
        public static int vault_move_to = 0x7f1103ac;
        public static int vault_reset = 0x7f1103c6;
        public static int vault_reset_title = 0x7f1103cb;
        public static int vault_reset_body = 0x7f1103c8;
        public static int vault_reset_ack = 0x7f1103c7;
        public static int vault_reset_confirm = 0x7f1103c9;
        public static int vault_reset_footer = 0x7f1103ca;
        public static int vault_import_original_note = 0x7f1103a5;
        public static int vault_delete_one_title = 0x7f110370;
        public static int vault_show_password = 0x7f1103de;
        public static int vault_delete_digit = 0x7f11036f;
        public static int vault_meta_encryption = 0x7f1103a9;
        public static int vault_meta_encryption_value = 0x7f1103aa;
        public static int vault_meta_imported = 0x7f1103ab;
        public static int vault_new_album = 0x7f1103ad;
        public static int vault_album_name = 0x7f11034b;

        public static int vault_task_failed = 0x7f1103df;
        public static int vault_export_title = 0x7f110387;
        public static int vault_export_body = 0x7f110384;
        public static int vault_export_folder = 0x7f110385;
        public static int vault_export_gallery = 0x7f110386;
        public static int vault_exporting = 0x7f110388;
        public static int vault_backup = 0x7f11034e;
        public static int vault_restore = 0x7f1103cc;
        public static int vault_restore_sub = 0x7f1103d6;
        public static int vault_backup_sub = 0x7f110357;
        public static int vault_backup_create = 0x7f11034f;
        public static int vault_backup_explain = 0x7f110350;
        public static int vault_backup_password = 0x7f110353;
        public static int vault_backup_password_hint = 0x7f110355;
        public static int vault_backup_password_confirm = 0x7f110354;
        public static int vault_backup_progress = 0x7f110356;
        public static int vault_backup_failed = 0x7f110351;
        public static int vault_err_backup_short = 0x7f110379;
        public static int vault_err_backup_simple = 0x7f11037a;
        public static int vault_err_device_key = 0x7f11037d;
        public static int vault_restore_choose = 0x7f1103ce;
        public static int vault_restore_checking = 0x7f1103cd;
        public static int vault_restore_start = 0x7f1103d5;
        public static int vault_restore_progress = 0x7f1103d3;
        public static int vault_restore_explain = 0x7f1103d2;
        public static int vault_restore_rollback_note = 0x7f1103d4;
        public static int vault_restore_err_password = 0x7f1103d0;
        public static int vault_restore_err_corrupt = 0x7f1103cf;
        public static int vault_restore_err_version = 0x7f1103d1;
        public static int vault_change_credential = 0x7f110363;
        public static int vault_current_credential = 0x7f11036d;
        public static int vault_new_credential = 0x7f1103ae;
        public static int vault_confirm_title = 0x7f110369;
        public static int vault_settings_security = 0x7f1103da;
        public static int vault_settings_data = 0x7f1103d9;
        public static int vault_auto_lock = 0x7f11034c;
        public static int vault_auto_lock_immediately = 0x7f11034d;
        public static int vault_use_biometric = 0x7f1103e1;
        public static int vault_biometric_sub = 0x7f110360;
        public static int vault_biometric_unlock = 0x7f110362;
        public static int vault_biometric_unavailable = 0x7f110361;
        public static int vault_bio_title = 0x7f11035f;
        public static int vault_bio_body = 0x7f110358;
        public static int vault_bio_prompt_title = 0x7f11035c;
        public static int vault_bio_prompt_unlock = 0x7f11035d;
        public static int vault_history_backup = 0x7f1103a2;
        public static int vault_history_restore = 0x7f1103a3;
        public static int vault_show_activity = 0x7f1103dc;
        public static int vault_show_activity_sub = 0x7f1103dd;
        public static int vault_how_it_works = 0x7f1103a4;
        public static int vault_change_done = 0x7f110364;
        public static int vault_search_hint = 0x7f1103d7;
        public static int vault_backup_history = 0x7f110352;
        public static int vault_bio_enable = 0x7f110359;
        public static int vault_bio_failed = 0x7f11035a;
        public static int vault_bio_prompt_enable = 0x7f11035b;
        public static int vault_bio_skip = 0x7f11035e;
        public static int vault_change_password = 0x7f110365;
        public static int vault_change_pin = 0x7f110366;
        public static int vault_empty_search = 0x7f110375;
        public static int vault_hide_action = 0x7f110394;
        public static int vault_hide_cancelled = 0x7f110395;
        public static int vault_hide_confirm = 0x7f110396;
        public static int vault_hide_done = 0x7f110397;
        public static int vault_hide_explain = 0x7f110398;
        public static int vault_hide_failed = 0x7f110399;
        public static int vault_hide_grant = 0x7f11039a;
        public static int vault_hide_none = 0x7f11039b;
        public static int vault_hide_partial = 0x7f11039c;
        public static int vault_hide_password = 0x7f11039d;
        public static int vault_hide_permission = 0x7f11039e;
        public static int vault_hide_summary = 0x7f11039f;
        public static int vault_hide_unsupported = 0x7f1103a0;
        public static int vault_hide_working = 0x7f1103a1;
        public static int vault_importing = 0x7f1103a7;
        public static int vault_no_album = 0x7f1103af;
        public static int vault_open = 0x7f1103b0;
        public static int vault_originals_removed = 0x7f1103b1;
        public static int vault_pin = 0x7f1103b4;
        public static int vault_reauth_wrong = 0x7f1103c0;
        public static int vault_remove_originals_body = 0x7f1103c2;
        public static int vault_remove_originals_confirm = 0x7f1103c3;
        public static int vault_remove_originals_legacy = 0x7f1103c4;
        public static int vault_remove_originals_title = 0x7f1103c5;
        public static int vault_settings = 0x7f1103d8;
        public static int vault_title = 0x7f1103e0;

        public static int settings_title = 0x7f1102de;
        public static int settings_general = 0x7f1102ce;
        public static int settings_ad_privacy = 0x7f1102c9;
        public static int settings_permissions = 0x7f1102d6;
        public static int settings_notifications = 0x7f1102d5;
        public static int settings_clear_history = 0x7f1102cc;
        public static int settings_history = 0x7f1102d0;
        public static int settings_privacy = 0x7f1102d7;
        public static int settings_diagnostics = 0x7f1102cd;
        public static int settings_help = 0x7f1102cf;
        public static int settings_licenses = 0x7f1102d4;
        public static int settings_about = 0x7f1102c8;
        public static int settings_theme = 0x7f1102dd;
        public static int settings_language = 0x7f1102d1;
        public static int settings_language_system = 0x7f1102d3;
        public static int settings_language_footer = 0x7f1102d2;
        public static int settings_usage_stats = 0x7f1102df;
        public static int settings_usage_stats_sub = 0x7f1102e0;
        public static int settings_privacy_policy = 0x7f1102d8;
        public static int settings_storage = 0x7f1102db;
        public static int settings2_storage = 0x7f1102c6;
        public static int settings2_media_management = 0x7f1102c5;
        public static int settings2_downloads = 0x7f1102c4;
        public static int settings2_application = 0x7f1102c3;
        public static int settings2_vault_auth = 0x7f1102c7;
        public static int settings_privacy_security = 0x7f1102d9;
        public static int settings_appearance = 0x7f1102ca;
        public static int settings_appearance_sub = 0x7f1102cb;
        public static int settings_privacy_sub = 0x7f1102da;
        public static int settings_support = 0x7f1102dc;
        public static int about_body = 0x7f11001b;
        public static int about_trademarks = 0x7f11001c;
        public static int about_version = 0x7f11001d;
        public static int licenses_intro = 0x7f1101bc;

        public static int diag_intro = 0x7f11008a;
        public static int diag_copy = 0x7f110088;
        public static int diag_copied = 0x7f110087;
        public static int diag_no_contact = 0x7f11008b;
        public static int diag_no_crash_reporting = 0x7f11008c;
        public static int diag_feedback = 0x7f110089;

        public static int theme_system = 0x7f1102fb;
        public static int theme_light = 0x7f1102fa;
        public static int theme_dark = 0x7f1102f9;
        public static int faq_ads_q = 0x7f110147;
        public static int faq_ads_a = 0x7f110146;
        public static int faq_deleted_a = 0x7f110148;
        public static int faq_deleted_q = 0x7f110149;
        public static int faq_download_a = 0x7f11014a;
        public static int faq_download_q = 0x7f11014b;
        public static int faq_forgot_a = 0x7f11014c;
        public static int faq_forgot_q = 0x7f11014d;
        public static int faq_partial_a = 0x7f11014e;
        public static int faq_partial_q = 0x7f11014f;
        public static int faq_phone_a = 0x7f110150;
        public static int faq_phone_q = 0x7f110151;
        public static int faq_recover_a = 0x7f110152;
        public static int faq_recover_q = 0x7f110153;
        public static int faq_tools_a = 0x7f110154;
        public static int faq_tools_q = 0x7f110155;
        public static int faq_vault_a = 0x7f110156;
        public static int faq_vault_q = 0x7f110157;

        public static int vault_guide_title = 0x7f110393;
        public static int vault_guide_body = 0x7f110390;
        public static int vault_guide_forget_t = 0x7f110392;
        public static int vault_guide_forget_b = 0x7f110391;
        public static int vault_guide_backup_t = 0x7f11038f;
        public static int vault_guide_backup_b = 0x7f11038e;
        public static int vault_guide_ack = 0x7f11038d;

        public static int onb_page_of = 0x7f110229;
        public static int onb_skip = 0x7f11022c;
        public static int onb_get_started = 0x7f110228;
        public static int onb_perm_notif_allow = 0x7f11022a;
        public static int onb_perm_notif_done = 0x7f11022b;
        public static int onb2_download_body = 0x7f110221;
        public static int onb2_download_title = 0x7f110222;
        public static int onb2_permissions_note = 0x7f110223;
        public static int onb2_protect_body = 0x7f110224;
        public static int onb2_protect_title = 0x7f110225;
        public static int onb2_recover_body = 0x7f110226;
        public static int onb2_recover_title = 0x7f110227;

        public static int tools_title = 0x7f110333;
        public static int tools_photos = 0x7f110329;
        public static int tools_video = 0x7f110334;
        public static int tool_photo_compress = 0x7f110304;
        public static int tool_photo_compress_sub = 0x7f110305;
        public static int tool_photo_convert = 0x7f110306;
        public static int tool_photo_convert_sub = 0x7f110307;
        public static int tool_gif = 0x7f110300;
        public static int tool_gif_sub = 0x7f110301;
        public static int tool_duplicates = 0x7f1102fe;
        public static int tool_duplicates_sub = 0x7f1102ff;
        public static int tool_video_compress = 0x7f110308;
        public static int tool_video_compress_sub = 0x7f110309;
        public static int tool_video_convert = 0x7f11030a;
        public static int tool_video_convert_sub = 0x7f11030b;
        public static int tool_video_trim = 0x7f11030c;
        public static int tool_video_trim_sub = 0x7f11030d;
        public static int tool_audio_extract = 0x7f1102fc;
        public static int tool_audio_extract_sub = 0x7f1102fd;
        public static int tool_metadata = 0x7f110302;
        public static int tool_metadata_sub = 0x7f110303;
        public static int tools_original = 0x7f110326;
        public static int tools_output = 0x7f110328;
        public static int tools_change = 0x7f11031a;
        public static int tools_before = 0x7f110318;
        public static int tools_after = 0x7f110316;
        public static int tools_after_unknown = 0x7f110317;
        public static int tools_estimate = 0x7f11031c;
        public static int tools_format = 0x7f11031e;
        public static int tools_bitrate = 0x7f110319;
        public static int tools_resolution = 0x7f110331;
        public static int tools_codec = 0x7f11031b;
        public static int tools_preview = 0x7f11032e;
        public static int tools_pick_photos = 0x7f11032b;
        public static int tools_pick_videos = 0x7f11032d;
        public static int tools_pick_file = 0x7f11032a;
        public static int tools_estimate_larger = 0x7f11031d;
        public static int tools_size_change = 0x7f110332;
        public static int perm_media = 0x7f110238;
        public static int perm_media_why = 0x7f110239;
        public static int perm_audio = 0x7f110234;
        public static int perm_audio_why = 0x7f110235;
        public static int perm_storage_legacy = 0x7f11023e;
        public static int perm_not_requested = 0x7f11023b;
        public static int perm_partial = 0x7f11023d;
        public static int perm_full = 0x7f110236;
        public static int perm_none = 0x7f11023a;
        public static int perm_intro = 0x7f110237;
        public static int perm_notif_why = 0x7f11023c;

        public static int feature_unavailable_title = 0x7f11015b;
        public static int feature_maintenance_title = 0x7f110159;
        public static int feature_unavailable_body = 0x7f11015a;
        public static int remote_maintenance_default = 0x7f1102b8;
        public static int remote_learn_more = 0x7f1102b7;
        public static int remote_update_required = 0x7f1102b9;

        public static int download_preparing = 0x7f1100d9;
        public static int download_complete_title = 0x7f1100d7;
        public static int download_failed_title = 0x7f1100d8;
        public static int gif_max = 0x7f11016e;
        public static int gif_create = 0x7f11016c;
        public static int gif_fps = 0x7f11016d;
        public static int gif_width = 0x7f110170;
        public static int gif_segment = 0x7f11016f;
        public static int tools_pick_video = 0x7f11032c;

        public static int tools_jobs = 0x7f110325;
        public static int photo_quality = 0x7f110245;
        public static int photo_resize = 0x7f110246;
        public static int photo_lossless = 0x7f110242;
        public static int photo_alpha_warning = 0x7f11023f;
        public static int photo_drop_gps = 0x7f110240;
        public static int photo_keep_meta = 0x7f110241;
        public static int photo_meta_kept_note = 0x7f110243;
        public static int photo_meta_removed_note = 0x7f110244;
        public static int preset_small = 0x7f11025e;
        public static int preset_balanced = 0x7f11025b;
        public static int preset_high = 0x7f11025d;
        public static int preset_custom = 0x7f11025c;
        public static int convert_container_note = 0x7f11007b;
        public static int convert_remux = 0x7f11007e;
        public static int convert_remux_explain = 0x7f11007f;
        public static int convert_transcode_explain = 0x7f110082;
        public static int convert_h264 = 0x7f11007c;
        public static int convert_hevc = 0x7f11007d;
        public static int convert_result_remuxed = 0x7f110080;
        public static int convert_result_transcoded = 0x7f110081;
        public static int trim_start = 0x7f11033a;
        public static int trim_end = 0x7f110337;
        public static int trim_length = 0x7f110339;
        public static int trim_export = 0x7f110338;

        public static int audio_extract = 0x7f110052;
        public static int audio_wav = 0x7f110056;
        public static int audio_m4a = 0x7f110053;
        public static int audio_mp3_note = 0x7f110054;
        public static int audio_no_track = 0x7f110055;
        public static int meta_type = 0x7f110206;
        public static int meta_size = 0x7f110205;
        public static int meta_duration = 0x7f110202;
        public static int meta_modified = 0x7f110204;
        public static int meta_dimensions = 0x7f110201;
        public static int meta_video_codec = 0x7f110207;
        public static int meta_audio_codec = 0x7f1101ff;
        public static int meta_fps = 0x7f110203;

        public static int meta_bitrate = 0x7f110200;
        public static int tools_hevc_unavailable = 0x7f11031f;
        public static int tools_quality = 0x7f110330;
        public static int tools_job_compress = 0x7f110321;
        public static int tools_job_convert = 0x7f110322;
        public static int tools_job_trim = 0x7f110324;
        public static int tools_job_audio = 0x7f110320;
        public static int tools_job_gif = 0x7f110323;
        public static int tools_processing = 0x7f11032f;
        public static int tools_original_kept = 0x7f110327;

        public static int lib_title = 0x7f1101ba;

        public static int update_checking = 0x7f11033e;
        public static int update_available = 0x7f11033c;
        public static int update_latest = 0x7f110341;
        public static int update_unavailable = 0x7f110347;
        public static int update_downloading = 0x7f11033f;
        public static int update_restart = 0x7f110346;
        public static int update_now = 0x7f110344;
        public static int update_later = 0x7f110340;
        public static int update_check = 0x7f11033d;
        public static int update_version = 0x7f110348;
        public static int update_notes_1_0 = 0x7f110342;
        public static int update_notes_title = 0x7f110343;
        public static int update_ready = 0x7f110345;
        public static int update_whats_new = 0x7f110349;
        public static int lib_exif = 0x7f1101b0;

        public static int tab_home = 0x7f1102f4;
        public static int tab_recover = 0x7f1102f5;
        public static int tab_vault = 0x7f1102f7;
        public static int tab_tools = 0x7f1102f6;
        public static int tab_downloads = 0x7f1102f3;
        public static int rec2_subtitle = 0x7f110271;
        public static int rec2_scan = 0x7f110270;
        public static int rec2_report_title = 0x7f11026f;
        public static int rec2_report_destination = 0x7f11026c;
        public static int rec2_report_success = 0x7f11026e;
        public static int rec2_report_failed = 0x7f11026d;
        public static int home2_title = 0x7f110183;
        public static int home2_subtitle = 0x7f110182;
        public static int home2_storage_used = 0x7f110181;
        public static int home2_storage_free = 0x7f110180;
        public static int lib2_all = 0x7f11019c;
        public static int dl2_all = 0x7f11008e;

        public static int tools2_organize = 0x7f11030f;
        public static int tools2_organize_sub = 0x7f110310;
        public static int tools2_similar_sub = 0x7f110313;
        public static int tools2_large_sub = 0x7f11030e;
        public static int tools2_resize = 0x7f110311;
        public static int tools2_resize_sub = 0x7f110312;
        public static int tools2_storage = 0x7f110314;
        public static int tools2_storage_analysis_sub = 0x7f110315;
        public static int lib_density_more = 0x7f1101ad;
        public static int lib_density_less = 0x7f1101ac;
        public static int lib_top_folders = 0x7f1101bb;
        public static int lib_access_allow = 0x7f11019d;
        public static int lib_access_body = 0x7f11019e;
        public static int lib_access_manage = 0x7f11019f;
        public static int lib_access_partial = 0x7f1101a0;
        public static int lib_access_title = 0x7f1101a1;
        public static int lib_analytics = 0x7f1101a2;
        public static int lib_app_storage = 0x7f1101a3;
        public static int lib_breakdown_scope = 0x7f1101a4;
        public static int lib_cache = 0x7f1101a5;
        public static int lib_cannot_decode = 0x7f1101a6;
        public static int lib_cleanup = 0x7f1101a7;
        public static int lib_cleanup_sub = 0x7f1101a8;
        public static int lib_copy_to = 0x7f1101a9;
        public static int lib_delete_body_permanent = 0x7f1101aa;
        public static int lib_delete_body_trash = 0x7f1101ab;
        public static int lib_empty_body = 0x7f1101ae;
        public static int lib_empty_title = 0x7f1101af;
        public static int lib_file_details = 0x7f1101b1;
        public static int lib_has_location = 0x7f1101b2;
        public static int lib_large_files = 0x7f1101b3;
        public static int lib_large_none = 0x7f1101b4;
        public static int lib_large_none_body = 0x7f1101b5;
        public static int lib_media_breakdown = 0x7f1101b6;
        public static int lib_move_to_trash = 0x7f1101b7;
        public static int lib_no_junk_claim = 0x7f1101b8;
        public static int lib_remove_metadata = 0x7f1101b9;

        public static int vault_purge_body = 0x7f1103bd;
        public static int vault_enter_password = 0x7f110377;
        public static int vault_password_desc = 0x7f1103b3;
        public static int vault_password = 0x7f1103b2;
        public static int vault_use_pin = 0x7f1103e3;

        public static int vault_choose_title = 0x7f110368;
        public static int vault_choose_body = 0x7f110367;
        public static int vault_use_password = 0x7f1103e2;
        public static int vault_create_password = 0x7f11036a;
        public static int vault_delete_body = 0x7f11036e;
        public static int vault_recently_deleted = 0x7f1103c1;
        public static int vault_deleted_empty = 0x7f110371;
        public static int vault_deleted_empty_body = 0x7f110372;
        public static int vault_deleted_explain = 0x7f110373;
        public static int vault_forgot_pin = 0x7f11038b;
        public static int vault_forgot_password = 0x7f11038a;
        public static int vault_forgot_title = 0x7f11038c;
        public static int vault_forgot_body = 0x7f110389;
        public static int vault_reauth_title = 0x7f1103bf;
        public static int vault_reauth_body = 0x7f1103be;
        public static int vault_err_mismatch = 0x7f11037f;
        public static int vault_err_pin_short = 0x7f110381;
        public static int vault_err_pin_simple = 0x7f110382;
        public static int vault_err_password_short = 0x7f110380;
        public static int vault_err_locked_out = 0x7f11037e;
        public static int vault_err_corrupt = 0x7f11037c;
        public static int vault_err_unsupported = 0x7f110383;
        public static int vault_err_bio_changed = 0x7f11037b;

        public static int vault_import_paused = 0x7f1103a6;

        public static int dl_actions = 0x7f11008f;
        public static int dl_active = 0x7f110090;
        public static int dl_add_title = 0x7f110091;
        public static int dl_added = 0x7f110092;
        public static int dl_advanced = 0x7f110093;
        public static int dl_allow_http = 0x7f110094;
        public static int dl_analyze = 0x7f110095;
        public static int dl_checksum_ok = 0x7f110096;
        public static int dl_checksum_pending = 0x7f110097;
        public static int dl_clear_history = 0x7f110098;
        public static int dl_completed = 0x7f110099;
        public static int dl_concurrency = 0x7f11009a;
        public static int dl_delete_body = 0x7f11009b;
        public static int dl_delete_title = 0x7f11009c;
        public static int dl_destination = 0x7f11009d;
        public static int dl_destination_footer = 0x7f11009e;
        public static int dl_destination_value = 0x7f11009f;
        public static int dl_details = 0x7f1100a0;
        public static int dl_download = 0x7f1100a1;
        public static int dl_downloaded = 0x7f1100a2;
        public static int dl_empty_body = 0x7f1100a3;
        public static int dl_empty_title = 0x7f1100a4;
        public static int dl_err_cleartext = 0x7f1100a5;
        public static int dl_err_credentials = 0x7f1100a6;
        public static int dl_err_http = 0x7f1100a7;
        public static int dl_err_malformed = 0x7f1100a8;
        public static int dl_err_private = 0x7f1100a9;
        public static int dl_err_scheme = 0x7f1100aa;
        public static int dl_eta = 0x7f1100ab;
        public static int dl_file_name = 0x7f1100ac;
        public static int dl_finished = 0x7f1100ad;
        public static int dl_http_footer = 0x7f1100ae;
        public static int dl_http_warning = 0x7f1100af;
        public static int dl_insecure_warning = 0x7f1100b0;
        public static int dl_notifications = 0x7f1100b1;
        public static int dl_progress_of = 0x7f1100b2;
        public static int dl_remove_entry = 0x7f1100b3;
        public static int dl_remove_entry_sub = 0x7f1100b4;
        public static int dl_resume = 0x7f1100b5;
        public static int dl_resume_no = 0x7f1100b6;
        public static int dl_resume_yes = 0x7f1100b7;
        public static int dl_search_hint = 0x7f1100b8;
        public static int dl_settings = 0x7f1100b9;
        public static int dl_settings_security = 0x7f1100ba;
        public static int dl_settings_transfers = 0x7f1100bb;
        public static int dl_sha256 = 0x7f1100bc;
        public static int dl_sha256_hint = 0x7f1100bd;
        public static int dl_size_unknown = 0x7f1100be;
        public static int dl_social_notice = 0x7f1100c2;
        public static int dl_social_busy = 0x7f1100bf;
        public static int dl_social_login = 0x7f1100c1;
        public static int dl_social_unavailable = 0x7f1100c4;
        public static int dl_social_timeout = 0x7f1100c3;
        public static int dl_social_limit = 0x7f1100c0;
        public static int dl_source = 0x7f1100c5;
        public static int dl_speed = 0x7f1100c6;
        public static int dl_started = 0x7f1100c7;
        public static int dl_status_cancelled = 0x7f1100c8;
        public static int dl_status_done = 0x7f1100c9;
        public static int dl_status_paused = 0x7f1100ca;
        public static int dl_status_queued = 0x7f1100cb;
        public static int dl_status_running = 0x7f1100cc;
        public static int dl_status_wait_network = 0x7f1100cd;
        public static int dl_status_wait_wifi = 0x7f1100ce;
        public static int dl_stream_playlist = 0x7f1100cf;
        public static int dl_support_note = 0x7f1100d0;
        public static int dl_title = 0x7f1100d1;
        public static int dl_url_hint = 0x7f1100d2;
        public static int dl_web_page = 0x7f1100d3;
        public static int dl_wifi_only = 0x7f1100d4;
        public static int dl_wifi_only_default = 0x7f1100d5;
        public static int dl_wifi_only_sub = 0x7f1100d6;

        public static int cleanup_blurry = 0x7f11005e;
        public static int cleanup_blurry_note = 0x7f11005f;
        public static int cleanup_exact_sub = 0x7f110060;
        public static int cleanup_intro = 0x7f110061;
        public static int cleanup_large_sub = 0x7f110062;
        public static int cleanup_old_downloads = 0x7f110063;
        public static int cleanup_similar_sub = 0x7f110064;
        public static int cleanup_suggestions = 0x7f110065;

        public static int dup_best = 0x7f1100db;
        public static int dup_exact = 0x7f1100dc;
        public static int dup_exact_explain = 0x7f1100dd;
        public static int dup_keep = 0x7f1100de;
        public static int dup_kind_burst = 0x7f1100df;
        public static int dup_kind_exact = 0x7f1100e0;
        public static int dup_kind_similar = 0x7f1100e1;
        public static int dup_none_body = 0x7f1100e2;
        public static int dup_none_title = 0x7f1100e3;
        public static int dup_partial_note = 0x7f1100e4;
        public static int dup_phase_fingerprint = 0x7f1100e5;
        public static int dup_phase_hashing = 0x7f1100e6;
        public static int dup_phase_listing = 0x7f1100e7;
        public static int dup_reclaim = 0x7f1100e8;
        public static int dup_rescan = 0x7f1100e9;
        public static int dup_review_delete = 0x7f1100ea;
        public static int dup_scan = 0x7f1100eb;
        public static int dup_similar = 0x7f1100ec;
        public static int dup_similar_explain = 0x7f1100ed;
        public static int dup_threshold = 0x7f1100ee;
        public static int dup_will_delete = 0x7f1100ef;

        public static int err_checksum = 0x7f1100f0;
        public static int err_decoder = 0x7f1100f1;
        public static int err_encoder = 0x7f1100f2;
        public static int err_http = 0x7f1100f3;
        public static int err_insecure_redirect = 0x7f1100f4;
        public static int err_io = 0x7f1100f5;
        public static int err_network = 0x7f1100f6;
        public static int err_no_app = 0x7f1100f7;
        public static int err_no_space = 0x7f1100f8;
        public static int err_not_found = 0x7f1100f9;
        public static int err_permission = 0x7f1100fa;
        public static int err_save_failed = 0x7f1100fb;
        public static int err_server = 0x7f1100fc;
        public static int err_unauthorized = 0x7f1100fd;
        public static int err_unknown_with_code = 0x7f1100fe;
        public static int err_unsupported_format = 0x7f1100ff;
        public static int err_verify_failed = 0x7f110100;

        public static int ev_archive = 0x7f110101;
        public static int ev_archive_explain = 0x7f110102;
        public static int ev_backup = 0x7f110103;
        public static int ev_backup_explain = 0x7f110104;
        public static int ev_hidden = 0x7f110105;
        public static int ev_hidden_explain = 0x7f110106;
        public static int ev_ordinary = 0x7f110107;
        public static int ev_ordinary_explain = 0x7f110108;
        public static int ev_thumbnail = 0x7f110109;
        public static int ev_thumbnail_explain = 0x7f11010a;
        public static int ev_trashed = 0x7f11010b;
        public static int ev_trashed_explain = 0x7f11010c;
        public static int ev_vault = 0x7f11010d;
        public static int ev_vault_explain = 0x7f11010e;

        public static int guide_backup_b = 0x7f110171;
        public static int guide_backup_t = 0x7f110172;
        public static int guide_encryption_b = 0x7f110173;
        public static int guide_encryption_t = 0x7f110174;
        public static int guide_forgot_b = 0x7f110175;
        public static int guide_forgot_t = 0x7f110176;
        public static int guide_keys_b = 0x7f110177;
        public static int guide_keys_t = 0x7f110178;
        public static int guide_limits_b = 0x7f110179;
        public static int guide_limits_t = 0x7f11017a;
        public static int guide_new_device_b = 0x7f11017b;
        public static int guide_new_device_t = 0x7f11017c;
        public static int guide_uninstall_b = 0x7f11017d;
        public static int guide_uninstall_t = 0x7f11017e;
        public static int guide_warning = 0x7f11017f;

        public static int notif_channel_downloads = 0x7f11020d;
        public static int notif_channel_processing = 0x7f11020e;
        public static int notif_channel_results = 0x7f11020f;
        public static int notif_downloading = 0x7f110210;
        public static int notif_permission_off = 0x7f110211;
        public static int notif_privacy_footer = 0x7f110212;
        public static int notif_processing = 0x7f110213;
        public static int notif_processing_text = 0x7f110214;
        public static int notif_tools = 0x7f110215;

        public static int op_audio = 0x7f11022d;
        public static int op_compressed = 0x7f11022e;
        public static int op_converted = 0x7f11022f;
        public static int op_download = 0x7f110230;
        public static int op_gif = 0x7f110231;
        public static int op_photo = 0x7f110232;
        public static int op_trimmed = 0x7f110233;

        public static int pp_ads_b = 0x7f110247;
        public static int pp_ads_t = 0x7f110248;
        public static int pp_children_b = 0x7f110249;
        public static int pp_children_t = 0x7f11024a;
        public static int pp_contact_address = 0x7f11024b;
        public static int pp_contact_b = 0x7f11024c;
        public static int pp_contact_email = 0x7f11024d;
        public static int pp_contact_t = 0x7f11024e;
        public static int pp_contact_website = 0x7f11024f;
        public static int pp_full_policy = 0x7f110250;
        public static int pp_local_b = 0x7f110251;
        public static int pp_local_t = 0x7f110252;
        public static int pp_network_b = 0x7f110253;
        public static int pp_network_t = 0x7f110254;
        public static int pp_permissions_b = 0x7f110255;
        public static int pp_permissions_t = 0x7f110256;
        public static int pp_retention_b = 0x7f110257;
        public static int pp_retention_t = 0x7f110258;
        public static int pp_summary_b = 0x7f110259;
        public static int pp_summary_t = 0x7f11025a;

        public static int priv_point_ads = 0x7f11025f;
        public static int priv_point_local = 0x7f110260;
        public static int priv_point_no_account = 0x7f110261;
        public static int priv_point_screens = 0x7f110262;
        public static int priv_point_vault = 0x7f110263;

        public static int storage_cache_cleared = 0x7f1102ec;
        public static int storage_clear_cache = 0x7f1102ed;
        public static int storage_clear_cache_sub = 0x7f1102ee;
        public static int storage_tools_output = 0x7f1102ef;
        public static int storage_tools_output_value = 0x7f1102f0;
        public static int settings_app_lock = 0x7f110600;
        public static int settings_lock_timeout = 0x7f110601;
        public static int settings_confirm_delete = 0x7f110602;
        public static int settings_remove_persistent = 0x7f110603;
        public static int settings_crash_reports = 0x7f110604;
        public static int settings_rootwarn_label = 0x7f110605;
        public static int settings_connected_apps = 0x7f110606;
        public static int settings_source_code = 0x7f110607;
        public static int settings_fair_use = 0x7f110608;
        public static int settings_terms = 0x7f110609;
        public static int settings_third_party_notices = 0x7f11060a;
        public static int settings_accessibility = 0x7f11060b;
        public static int a11y_reduce_motion = 0x7f11060c;
        public static int a11y_reduce_motion_desc = 0x7f11060d;
    }

    public static final class plurals {

        private plurals() {
        }

        public static int items_count = 0x7f0f0006;
        public static int items_selected = 0x7f0f0007;
        public static int rec_examined = 0x7f0f0012;
        public static int rec_restored = 0x7f0f0013;
        public static int vault_backup_items = 0x7f0f0019;
        public static int vault_restore_done = 0x7f0f0021;
        public static int vault_restore_dups = 0x7f0f0022;
        public static int gif_frames = 0x7f0f0005;
        public static int photo_process_n = 0x7f0f0011;
        public static int lib_copied = 0x7f0f0008;
        public static int cleanup_blurry_sub = 0x7f0f0000;
        public static int cleanup_old_downloads_sub = 0x7f0f0001;

        public static int vault_days_left = 0x7f0f001a;
        public static int dup_groups = 0x7f0f0002;
        public static int lib_delete_title = 0x7f0f0009;
        public static int op_backup_create = 0x7f0f000a;
        public static int op_backup_restore = 0x7f0f000b;
        public static int op_deleted = 0x7f0f000c;
        public static int op_failed = 0x7f0f000d;
        public static int op_recovered = 0x7f0f000e;
        public static int op_vault_export = 0x7f0f000f;
        public static int op_vault_import = 0x7f0f0010;
        public static int rec_untrashed = 0x7f0f0014;
        public static int tools_compress_n = 0x7f0f0015;
        public static int tools_job_photos = 0x7f0f0016;
        public static int vault_auto_lock_after_seconds = 0x7f0f0017;
        public static int vault_backup_done = 0x7f0f0018;
        public static int vault_delete_title = 0x7f0f001b;
        public static int vault_err_wrong = 0x7f0f001c;
        public static int vault_exported = 0x7f0f001d;
        public static int vault_import_failed = 0x7f0f001e;
        public static int vault_imported = 0x7f0f001f;
        public static int vault_purge_title = 0x7f0f0020;

    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_notification = 0x7f0800ce;
        public static int ic_launcher_background = 0x7f0800cb;
        public static int ic_launcher_foreground = 0x7f0800cc;
        public static int ic_splash_icon = 0x7f0800cf;
        public static int ic_brand_glyph = 0x7f0800c4;
        public static int ic_launcher_monochrome = 0x7f0800cd;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class color {

        private color() {
        }

        public static int ms_background = 0x7f06005c;
        public static int ms_brand_blue = 0x7f06005d;
        public static int ms_native_ad_secondary = 0x7f06005e;
        public static int ms_native_ad_text = 0x7f06005f;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int locales_config = 0x7f140003;
        public static int network_security_config = 0x7f140004;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_RaldaRel = 0x7f120137;
        public static int Theme_RaldaRel_Starting = 0x7f120138;
    }

    public static final class id {

        private id() {
        }

        public static int ad_headline = 0x7f0a003c;
        public static int ad_body = 0x7f0a003a;
        public static int ad_icon = 0x7f0a003d;
        public static int ad_cta = 0x7f0a003b;
        public static int ad_media = 0x7f0a003e;
    }

    public static final class layout {

        private layout() {
        }

        public static int native_ad = 0x7f0d002f;
    }

    public static final class integer {

        private integer() {
        }

        public static int processing_service_types = 0x7f0c000a;
    }

}
