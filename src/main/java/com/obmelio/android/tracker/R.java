package com.obmelio.android.tracker;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int Blue600=0x7f040000;
        public static int Grey900=0x7f040001;
        public static int LinkBlue=0x7f040002;
        public static int obmelio_title=0x7f04003c;
        public static int white=0x7f040063;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin=0x7f05004e;
        public static int activity_vertical_margin=0x7f05004f;
    }

    public static final class drawable {
        private drawable() {}

        public static int accept_button=0x7f060056;
        public static int actionbar_background=0x7f060057;
        public static int checkbox=0x7f060060;
        public static int ic_actionbar_icon=0x7f060076;
        public static int ic_alert_icon=0x7f060077;
        public static int ic_change_phone_icon=0x7f060078;
        public static int ic_checkbox_disabled=0x7f060079;
        public static int ic_checkbox_ticked=0x7f06007a;
        public static int ic_checkbox_unticked=0x7f06007b;
        public static int ic_dispatch_icon=0x7f06007c;
        public static int ic_email_logs_icon=0x7f06007d;
        public static int ic_imei_icon=0x7f06007e;
        public static int ic_location_icon=0x7f06007f;
        public static int ic_notification_0_1=0x7f060080;
        public static int ic_notification_0_2=0x7f060081;
        public static int ic_notification_1_0=0x7f060082;
        public static int ic_notification_1_1=0x7f060083;
        public static int ic_notification_1_2=0x7f060084;
        public static int ic_notification_2_0=0x7f060085;
        public static int ic_notification_2_1=0x7f060086;
        public static int ic_notification_2_2=0x7f060087;
        public static int ic_notification_silhouette=0x7f060088;
        public static int ic_overflow=0x7f060089;
        public static int ic_parking_icon=0x7f06008a;
        public static int ic_sat_icon=0x7f06008b;
        public static int ic_server_icon=0x7f06008c;
        public static int ic_standstill_icon=0x7f06008d;
        public static int ic_stop_sign=0x7f06008e;
        public static int ic_unregister_tracker_icon=0x7f06008f;
        public static int list_focused=0x7f060090;
        public static int list_pressed=0x7f060091;
        public static int main_background=0x7f060092;
        public static int options_background=0x7f06009f;
        public static int progressbar=0x7f0600a0;
        public static int rounded_corners_bg=0x7f0600a1;
        public static int row_background=0x7f0600a2;
        public static int selectable_background_actionbar=0x7f0600a3;
        public static int sos_button=0x7f0600a4;
        public static int status_checkbox=0x7f0600a5;
        public static int warning_negative=0x7f0600a8;
    }

    public static final class id {
        private id() {}

        public static int aboutContent=0x7f070006;
        public static int about_screen_menu_item=0x7f070007;
        public static int action_settings=0x7f070039;
        public static int cameraButton=0x7f070048;
        public static int cameraLayout=0x7f070049;
        public static int cameraPreview=0x7f07004a;
        public static int clearLogsLabel=0x7f07004f;
        public static int debugModeIcon=0x7f070056;
        public static int debugModeInfoBuildConfig=0x7f070057;
        public static int debugModeInfoBuildNumber=0x7f070058;
        public static int debugModeInfoGarmin=0x7f070059;
        public static int debugModeInfoLayout=0x7f07005a;
        public static int debugModeInfoLogLevel=0x7f07005b;
        public static int debugModeInfoPortNumber=0x7f07005c;
        public static int debugModeLabel=0x7f07005d;
        public static int debugModeLayout=0x7f07005e;
        public static int emailLogsIcon=0x7f070064;
        public static int emailLogsLayout=0x7f070065;
        public static int fmiIcon=0x7f070069;
        public static int fmiTitle=0x7f07006a;
        public static int fmiToggle=0x7f07006b;
        public static int fmilayout=0x7f07006c;
        public static int imeiIcon=0x7f070076;
        public static int imeiLayout=0x7f070077;
        public static int imeiValue=0x7f070078;
        public static int ipAddressField=0x7f07007a;
        public static int ipAddressLabel=0x7f07007b;
        public static int location_icon=0x7f070082;
        public static int mainContent=0x7f070083;
        public static int main_screen_menu_item=0x7f070084;
        public static int manualRegistration=0x7f070085;
        public static int not_registered_desc=0x7f07008c;
        public static int not_registered_layout=0x7f07008d;
        public static int not_registered_title=0x7f07008e;
        public static int not_registered_title_layout=0x7f07008f;
        public static int open_permissions_button=0x7f070095;
        public static int parkingIcon=0x7f070097;
        public static int permission_text1=0x7f070098;
        public static int permission_text2=0x7f070099;
        public static int permission_title=0x7f07009a;
        public static int phoneNumberField=0x7f07009b;
        public static int phoneNumberIcon=0x7f07009c;
        public static int phoneNumberLabel=0x7f07009d;
        public static int phoneNumberLayout=0x7f07009e;
        public static int phoneNumberValue=0x7f07009f;
        public static int portBoxLayout=0x7f0700a0;
        public static int portField=0x7f0700a1;
        public static int portLabel=0x7f0700a2;
        public static int powerSavingModeIcon=0x7f0700a3;
        public static int powerSavingModeLayout=0x7f0700a4;
        public static int powerSavingModeTitle=0x7f0700a5;
        public static int powerSavingModeValue=0x7f0700a6;
        public static int privacyLink=0x7f0700a7;
        public static int progressBar=0x7f0700a8;
        public static int progressLayout=0x7f0700a9;
        public static int registerLayout=0x7f0700ad;
        public static int registerTrackerIcon=0x7f0700ae;
        public static int registerTrackerLayout=0x7f0700af;
        public static int registerTrackerValue=0x7f0700b0;
        public static int registrationAcceptButton=0x7f0700b1;
        public static int registrationBlurb=0x7f0700b2;
        public static int registrationButtonsLayout=0x7f0700b3;
        public static int registrationDeclineButton=0x7f0700b4;
        public static int registrationPortLabel=0x7f0700b5;
        public static int registrationPortLayout=0x7f0700b6;
        public static int registrationPortTitle=0x7f0700b7;
        public static int registrationServerLabel=0x7f0700b8;
        public static int registrationServerLayout=0x7f0700b9;
        public static int registrationServerTitle=0x7f0700ba;
        public static int registrationTitle=0x7f0700bb;
        public static int serverBoxLayout=0x7f0700cd;
        public static int serverIcon=0x7f0700ce;
        public static int serverLayout=0x7f0700cf;
        public static int serverValue=0x7f0700d0;
        public static int sosButton=0x7f0700d5;
        public static int statusIcon=0x7f0700dc;
        public static int statusLayout=0x7f0700dd;
        public static int statusParkingIcon=0x7f0700de;
        public static int statusTextView=0x7f0700df;
        public static int statusTrackingToggle=0x7f0700e0;
        public static int submitRegistrationButton=0x7f0700e2;
        public static int submit_phone_button=0x7f0700e4;
        public static int submit_phone_text=0x7f0700e5;
        public static int tooltipTitle=0x7f0700f7;
        public static int trackerTextView=0x7f0700fa;
        public static int trackingIcon=0x7f0700fb;
        public static int trackingLayout=0x7f0700fc;
        public static int trackingToggle=0x7f0700fd;
        public static int unregisterTrackerIcon=0x7f070100;
        public static int unregisterTrackerLayout=0x7f070101;
        public static int unregisterTrackerValue=0x7f070102;
        public static int uploadIcon=0x7f070104;
        public static int uploadLayout=0x7f070105;
        public static int uploadTitle=0x7f070106;
        public static int uploadToggle=0x7f070107;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main_screen=0x7f0a001c;
        public static int activity_manual_registration=0x7f0a001d;
        public static int activity_phone_number=0x7f0a001e;
        public static int activity_registration_screen=0x7f0a001f;
        public static int activity_settings_screen = 0x7f0a0020;
        public static int notregistered_popup = 0x7f0a0028;
        public static int permission_disclosure_dialog=0x7f0a0029;
        public static int tooltip_appid=0x7f0a002e;
        public static int tooltip_stationary=0x7f0a002f;
        public static int unregister_confirmation = 0x7f0a0030;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu=0x7f0b0000;
        public static int menu_manual_registration=0x7f0b0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static int about_screen_menu_item=0x7f0d001b;
        public static int action_settings=0x7f0d001c;
        public static int app_label=0x7f0d001d;
        public static int app_name=0x7f0d001e;
        public static int appid_description=0x7f0d001f;
        public static int appid_title=0x7f0d0020;
        public static int connect=0x7f0d0033;
        public static int connecting=0x7f0d0034;
        public static int device_located=0x7f0d0035;
        public static int device_locating=0x7f0d0036;
        public static int device_not_locating=0x7f0d0037;
        public static int disconnect=0x7f0d0038;
        public static int heartbeat_service_label=0x7f0d0039;
        public static int imei=0x7f0d003a;
        public static int important=0x7f0d003b;
        public static int latest=0x7f0d003c;
        public static int location_icon_content_text=0x7f0d003d;
        public static int main_screen_menu_item=0x7f0d003e;
        public static int main_service_label=0x7f0d003f;
        public static int monitors_device_position=0x7f0d0040;
        public static int networkTitle=0x7f0d0041;
        public static int no_connection_to_server=0x7f0d0042;
        public static int no_gps_signal=0x7f0d0043;
        public static int no_gps_signal_and_no_connection=0x7f0d0044;
        public static int not_registered=0x7f0d0045;
        public static int not_registered_desc=0x7f0d0046;
        public static int notification_title=0x7f0d0047;
        public static int ok=0x7f0d0048;
        public static int open_permissions_button_text = 0x7f0d0049;
        public static int permission_text1=0x7f0d004a;
        public static int permission_text2=0x7f0d004b;
        public static int permission_title=0x7f0d004c;
        public static int privacy_policy_link=0x7f0d004d;
        public static int registrationAcceptButton=0x7f0d004e;
        public static int registrationBlurb=0x7f0d004f;
        public static int registrationDeclineButton=0x7f0d0050;
        public static int registrationPhoneNumber=0x7f0d0051;
        public static int registrationPortTitle=0x7f0d0052;
        public static int registrationServerTitle=0x7f0d0053;
        public static int registrationTitle=0x7f0d0054;
        public static int saveSettingsButton=0x7f0d0055;
        public static int send_sos_signal=0x7f0d0057;
        public static int settings_screen_change_phone = 0x7f0d0058;
        public static int settings_screen_email_logs = 0x7f0d0059;
        public static int settings_screen_power_saving_label=0x7f0d005a;
        public static int settings_screen_register_tracker=0x7f0d005b;
        public static int settings_screen_unregister_tracker=0x7f0d005c;
        public static int settings_screen_unregister_tracker_confirm = 0x7f0d005d;
        public static int start_tracking=0x7f0d005e;
        public static int stationary=0x7f0d005f;
        public static int stationary_description=0x7f0d0060;
        public static int stationary_title=0x7f0d0061;
        public static int status=0x7f0d0062;
        public static int statusTitle=0x7f0d0063;
        public static int stop_tracking=0x7f0d0065;
        public static int title_activity_about_screen=0x7f0d0066;
        public static int title_activity_registration_screen=0x7f0d0067;
        public static int toast_endpoint_missing_parameters=0x7f0d0068;
        public static int toast_endpoint_not_supplied=0x7f0d0069;
        public static int toast_log_clear_success=0x7f0d006a;
        public static int toast_log_file_not_exists=0x7f0d006b;
        public static int toast_play_services_install=0x7f0d006c;
        public static int toast_successful_unregister=0x7f0d006d;
        public static int toast_upload_failed_start=0x7f0d006e;
        public static int toast_upload_reconnect_failed=0x7f0d006f;
        public static int toast_upload_timeout=0x7f0d0070;
        public static int tooltip_title=0x7f0d0071;
        public static int trackingTitle=0x7f0d0072;
        public static int tracking_starting=0x7f0d0073;
        public static int tracking_stopping=0x7f0d0074;
        public static int uploading_tracking_history=0x7f0d0075;
        public static int urgent=0x7f0d0076;
    }

    public static final class style {
        private style() {}

        public static int ActionBar=0x7f0e0000;
        public static int ActionBarTabText=0x7f0e0001;
        public static int ActionBarTitleText=0x7f0e0002;
        public static int AppTheme = 0x7f0e0008;
        public static int CheckBox = 0x7f0e00a5;
        public static int DropDownList = 0x7f0e00a6;
        public static int ObmeLioDarkTheme = 0x7f0e00a7;
        public static int OverFlow=0x7f0e00a8;
        public static int PopupMenu= 0x7f0e00b3;
        public static int PopupMenuOverride=0x7f0e00b4;
        public static int StatusCheckBox=0x7f0e00c6;
        public static int Theme_Transparent = 0x7f0e0114;
    }
}
