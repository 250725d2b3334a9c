package app.eldatro.teswear;

public final class R {
  private R() {}

  public static final class array {
    public static int android_wear_capabilities=0x7f030000;
    private array() {}
  }

  public static final class color {
    public static int black=0x7f060023;
    public static int colorAccent=0x7f06003e;
    public static int colorPrimaryBright=0x7f06003f;
    public static int colorPrimaryDark=0x7f060040;
    public static int colorPrimaryDarker=0x7f060041;
    public static int gray=0x7f06008d;
    public static int green=0x7f06008e;
    public static int ic_launcher_background=0x7f060092;
    public static int red=0x7f060330;
    public static int textSubtitle=0x7f060340;
    public static int textTitle=0x7f060341;
    public static int transparent_black=0x7f060344;
    public static int white=0x7f060345;
    private color() {}
  }

  public static final class drawable {
    public static int app_icon=0x7f08007f;
    public static int background_bubble_red=0x7f080082;
    public static int background_bubble_white=0x7f080083;
    public static int background_card=0x7f080084;
    public static int background_card_light=0x7f080085;
    public static int background_card_multi_bottom=0x7f080086;
    public static int green_button_circle=0x7f0800af;
    public static int ic_battery=0x7f0800b3;
    public static int ic_biohazard=0x7f0800b4;
    public static int ic_boombox=0x7f0800b5;
    public static int ic_cancel=0x7f0800bc;
    public static int ic_car=0x7f0800bd;
    public static int ic_charge_bolt_no_margin=0x7f0800c4;
    public static int ic_charging_bolt=0x7f0800c5;
    public static int ic_charging_bolt_green=0x7f0800c6;
    public static int ic_charging_station_2=0x7f0800c7;
    public static int ic_checkbox=0x7f0800c8;
    public static int ic_checkmark=0x7f0800c9;
    public static int ic_chevron=0x7f0800ca;
    public static int ic_climate=0x7f0800cc;
    public static int ic_confirm=0x7f0800ce;
    public static int ic_defrost_car=0x7f0800cf;
    public static int ic_demo=0x7f0800d0;
    public static int ic_done=0x7f0800d1;
    public static int ic_email=0x7f0800d2;
    public static int ic_error=0x7f0800d3;
    public static int ic_flash=0x7f0800d6;
    public static int ic_free=0x7f0800d7;
    public static int ic_free_version=0x7f0800d8;
    public static int ic_frunk=0x7f0800d9;
    public static int ic_horn=0x7f0800dc;
    public static int ic_icon_tesla=0x7f0800dd;
    public static int ic_icon_tesla_gray=0x7f0800de;
    public static int ic_info=0x7f0800df;
    public static int ic_key=0x7f0800e0;
    public static int ic_key_red=0x7f0800e1;
    public static int ic_launcher_background=0x7f0800e3;
    public static int ic_launcher_foreground=0x7f0800e4;
    public static int ic_lock=0x7f0800e5;
    public static int ic_lock_gray=0x7f0800e6;
    public static int ic_logo_tesla=0x7f0800e7;
    public static int ic_navigation=0x7f0800f1;
    public static int ic_network_limit=0x7f0800f2;
    public static int ic_no_crash=0x7f0800f3;
    public static int ic_p2_round_steering_wheel=0x7f0800f4;
    public static int ic_phonekey=0x7f0800f5;
    public static int ic_play_store=0x7f0800f6;
    public static int ic_premium=0x7f0800f7;
    public static int ic_refresh=0x7f0800f8;
    public static int ic_refresh_vehicles=0x7f0800f9;
    public static int ic_remote_start=0x7f0800fa;
    public static int ic_sentry_off=0x7f0800fc;
    public static int ic_sentry_on=0x7f0800fd;
    public static int ic_shopping_cart_green=0x7f0800fe;
    public static int ic_summon=0x7f0800ff;
    public static int ic_trunk=0x7f080100;
    public static int ic_unlatch_driver_door_lhd=0x7f080101;
    public static int ic_unlatch_driver_door_rhd=0x7f080102;
    public static int ic_unlock=0x7f080103;
    public static int ic_vent=0x7f080104;
    public static int ic_watch=0x7f080105;
    public static int ic_watch_green=0x7f080106;
    public static int ic_watch_red=0x7f080107;
    public static int ic_yoke=0x7f080108;
    public static int logo=0x7f08010a;
    public static int model_y_side=0x7f080120;
    public static int navigation_hud=0x7f080147;
    public static int navigation_wear=0x7f080148;
    public static int oval_white=0x7f080158;
    public static int radar_app=0x7f08015b;
    public static int ripple=0x7f08015c;
    public static int ripple_light=0x7f08015d;
    public static int ripple_multi_bottom=0x7f08015e;
    public static int side_model_3=0x7f08015f;
    public static int side_model_cybertruck=0x7f080160;
    public static int side_model_roadster=0x7f080161;
    public static int side_model_s=0x7f080162;
    public static int side_model_x=0x7f080163;
    public static int side_model_y=0x7f080164;
    public static int tesla_logo=0x7f080165;
    public static int wear_os_icon=0x7f080169;
    private drawable() {}
  }

  public static final class id {
    public static int app_version=0x7f0a0054;
    public static int app_version_icon=0x7f0a0055;
    public static int bottom_app_name=0x7f0a0066;
    public static int bottom_date=0x7f0a0067;
    public static int contact=0x7f0a0088;
    public static int demo=0x7f0a009e;
    public static int devices=0x7f0a00a5;
    public static int dialog_icon=0x7f0a00a7;
    public static int dialog_title=0x7f0a00a8;
    public static int done_multi=0x7f0a00b2;
    public static int image_buy_multi=0x7f0a00f8;
    public static int image_lock_command_confirmation=0x7f0a00f9;
    public static int image_lock_refresh_on_launch=0x7f0a00fa;
    public static int image_lock_reload_vehicles=0x7f0a00fb;
    public static int image_login_chevron=0x7f0a00fc;
    public static int image_missing_virtual_key=0x7f0a00fd;
    public static int image_premium_multi=0x7f0a00fe;
    public static int layout_app_info=0x7f0a010c;
    public static int layout_button_buy=0x7f0a010d;
    public static int layout_buy=0x7f0a010e;
    public static int layout_charging_stations=0x7f0a010f;
    public static int layout_command_confirmation=0x7f0a0110;
    public static int layout_explore=0x7f0a0111;
    public static int layout_login=0x7f0a0112;
    public static int layout_login_close=0x7f0a0113;
    public static int layout_navigation_hud=0x7f0a0114;
    public static int layout_navigation_wear=0x7f0a0115;
    public static int layout_pending_purchase=0x7f0a0116;
    public static int layout_product_card_premium=0x7f0a0117;
    public static int layout_refresh_on_launch=0x7f0a0118;
    public static int layout_reload_vehicles=0x7f0a0119;
    public static int layout_speedlimits_hud=0x7f0a011a;
    public static int layout_vehicle_message=0x7f0a011b;
    public static int layout_vehicles=0x7f0a011c;
    public static int layout_virtual_key=0x7f0a011d;
    public static int layout_watch=0x7f0a011e;
    public static int layout_watches=0x7f0a011f;
    public static int limits=0x7f0a0124;
    public static int pair=0x7f0a018f;
    public static int progress_vehicle=0x7f0a01a1;
    public static int progress_view=0x7f0a01a2;
    public static int refresh_token=0x7f0a01a7;
    public static int small_buy_button=0x7f0a01d5;
    public static int spotify_icon=0x7f0a01e1;
    public static int switch_command_confirmation=0x7f0a01f6;
    public static int switch_demo=0x7f0a01f7;
    public static int switch_refresh_on_launch=0x7f0a01f8;
    public static int teaser_multi=0x7f0a0207;
    public static int teaser_text=0x7f0a0208;
    public static int text_price=0x7f0a0213;
    public static int textview_alert_message=0x7f0a021a;
    public static int token_expiry=0x7f0a0220;
    public static int vehicle_card=0x7f0a0234;
    public static int vehicle_image=0x7f0a0235;
    public static int vehicle_message_subtitle=0x7f0a0236;
    public static int vehicle_message_title=0x7f0a0237;
    public static int vehicle_model=0x7f0a0238;
    public static int vehicle_name=0x7f0a0239;
    public static int version_number=0x7f0a023a;
    public static int virtual_key_car_name=0x7f0a0243;
    public static int watch_chevron=0x7f0a0246;
    public static int watch_icon=0x7f0a0247;
    public static int watch_name=0x7f0a0248;
    public static int watch_state=0x7f0a0249;
    public static int webInteractionView=0x7f0a0260;
    public static int webView=0x7f0a0261;
    public static int web_interaction_background=0x7f0a0262;
    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0d0020;
    public static int dialog_alert=0x7f0d0033;
    public static int dialog_buy=0x7f0d0034;
    public static int dialog_devices=0x7f0d0035;
    public static int dialog_explore=0x7f0d0036;
    public static int dialog_limits=0x7f0d0037;
    public static int dialog_login=0x7f0d0038;
    public static int dialog_virtual_key=0x7f0d0039;
    public static int view_login=0x7f0d0097;
    public static int view_vehicle=0x7f0d0098;
    public static int view_watch=0x7f0d0099;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_round=0x7f0f0001;
    private mipmap() {}
  }

  public static final class string {
    public static int add=0x7f12001e;
    public static int add_virtual_key=0x7f12001f;
    public static int add_virtual_key_message=0x7f120020;
    public static int add_virtual_key_vehicle=0x7f120021;
    public static int advanced_commands=0x7f120022;
    public static int agree=0x7f120023;
    public static int app_name=0x7f120025;
    public static int basic_commands=0x7f120027;
    public static int buy=0x7f12004a;
    public static int charging_stations=0x7f120055;
    public static int charging_stations_subtitle=0x7f120056;
    public static int check_supported_watches=0x7f120057;
    public static int choose_contact_text=0x7f120058;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f12005a;
    public static int command_confirmation_explanation=0x7f12005b;
    public static int command_confirmation_subtitle=0x7f12005c;
    public static int command_confirmation_title=0x7f12005d;
    public static int command_limits=0x7f12005e;
    public static int compatible_watch_not_found=0x7f120071;
    public static int connected=0x7f120075;
    public static int contact=0x7f120076;
    public static int demo=0x7f120078;
    public static int description_fleet_api=0x7f120079;
    public static int description_internet_connection=0x7f12007a;
    public static int description_multi=0x7f12007b;
    public static int description_security=0x7f12007c;
    public static int description_vehicle_state=0x7f12007d;
    public static int device_data_limits=0x7f12007e;
    public static int devices_wearos=0x7f12007f;
    public static int email=0x7f120081;
    public static int email_body=0x7f120082;
    public static int email_subject=0x7f120083;
    public static int explore_subtitle=0x7f120087;
    public static int explore_title=0x7f120088;
    public static int fleet_api=0x7f12008c;
    public static int fleet_api_description=0x7f12008d;
    public static int free=0x7f12008e;
    public static int gcm_defaultSenderId=0x7f12008f;
    public static int google_api_key=0x7f120092;
    public static int google_app_id=0x7f120093;
    public static int google_crash_reporting_api_key=0x7f120094;
    public static int google_storage_bucket=0x7f120095;
    public static int help=0x7f120096;
    public static int info=0x7f120099;
    public static int install_watch_app_message=0x7f12009a;
    public static int internet_connection_required=0x7f12009b;
    public static int loading_vehicle_data=0x7f12009d;
    public static int log_in_content_1=0x7f12009e;
    public static int log_in_content_2=0x7f12009f;
    public static int log_in_therms=0x7f1200a0;
    public static int login_subtitle=0x7f1200a1;
    public static int login_title=0x7f1200a2;
    public static int message_buy=0x7f1200c9;
    public static int missing_virtual_key=0x7f1200ca;
    public static int navigation_hud=0x7f12010a;
    public static int navigation_hud_subtitle=0x7f12010b;
    public static int navigation_wear=0x7f12010c;
    public static int navigation_wear_subtitle=0x7f12010d;
    public static int no_vehicles_message=0x7f12010e;
    public static int no_vehicles_title=0x7f12010f;
    public static int pending_purchase_message=0x7f120116;
    public static int pending_purchase_title=0x7f120117;
    public static int permission_vehicle_commands=0x7f120118;
    public static int permission_vehicle_information=0x7f120119;
    public static int permission_vehicle_location=0x7f12011a;
    public static int premium=0x7f12011c;
    public static int premium_feature_1=0x7f12011d;
    public static int premium_feature_2=0x7f12011e;
    public static int premium_feature_3=0x7f12011f;
    public static int project_id=0x7f120120;
    public static int radar=0x7f120121;
    public static int radar_subtitle=0x7f120122;
    public static int refresh_on_launch_explanation=0x7f120123;
    public static int refresh_on_launch_subtitle=0x7f120124;
    public static int refresh_on_launch_title=0x7f120125;
    public static int reload_vehicles_subtitle=0x7f120126;
    public static int reload_vehicles_title=0x7f120127;
    public static int revoke_authorization=0x7f120128;
    public static int revoke_description=0x7f120129;
    public static int security=0x7f12012e;
    public static int settings=0x7f12012f;
    public static int shop=0x7f120130;
    public static int supported_devices=0x7f120135;
    public static int teaser_buy_autumn=0x7f120136;
    public static int teaser_buy_spring=0x7f120137;
    public static int teaser_buy_summer=0x7f120138;
    public static int teaser_buy_winter=0x7f120139;
    public static int terms_agreement=0x7f12013a;
    public static int terms_agreement_title=0x7f12013b;
    public static int tesla=0x7f12013c;
    public static int tesla_fleetapi=0x7f12013d;
    public static int usage_duration=0x7f120141;
    public static int usage_limits=0x7f120142;
    public static int usage_tips_intro=0x7f120143;
    public static int vehicle_data_failed=0x7f120146;
    public static int vehicle_load_failed=0x7f120147;
    public static int vehicle_state_changes=0x7f120148;
    public static int vehicles=0x7f120149;
    public static int virtual_key_step_1=0x7f12014a;
    public static int virtual_key_step_2=0x7f12014b;
    public static int virtual_key_step_3=0x7f12014c;
    public static int virtual_key_subtitle=0x7f12014d;
    public static int wake_limits=0x7f12014e;
    public static int watch_disconnected=0x7f12014f;
    public static int watches=0x7f120150;
    public static int wear_os_watch=0x7f120151;
    public static int wearos=0x7f120152;
    private string() {}
  }

  public static final class style {
    public static int AlertDialogTheme=0x7f130002;
    public static int AppTheme=0x7f13000c;
    public static int NegativeButtonStyle=0x7f13013f;
    public static int PositiveButtonStyle=0x7f13014f;
    private style() {}
  }
}
