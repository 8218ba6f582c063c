package com.rentanor;

public final class R {

    public static final class anim {
        public static final int slide_down = 0x7f010020;
        public static final int slide_left = 0x7f010021;
        public static final int slide_right = 0x7f010022;
        public static final int slide_up = 0x7f010023;

        private anim() {
        }
    }

    public static final class array {
        public static final int gradient_colors = 0x7f030000;
        public static final int months_array = 0x7f030001;

        private array() {
        }
    }

    public static final class attr {
        public static final int calendar = 0x7f04007e;
        public static final int colorOne = 0x7f0400e6;
        public static final int colorThree = 0x7f0400f8;
        public static final int colorTwo = 0x7f0400f9;
        public static final int data = 0x7f040130;
        public static final int endIconMode = 0x7f040167;
        public static final int header_title = 0x7f0401c5;
        public static final int isDecimal = 0x7f0401ed;
        public static final int isNumeric = 0x7f0401f1;
        public static final int maskSpecs_animationDuration = 0x7f04027e;
        public static final int maskSpecs_dropOff = 0x7f04027f;
        public static final int maskSpecs_intensity = 0x7f040280;
        public static final int maskSpecs_maskColor = 0x7f040281;
        public static final int maskSpecs_maskMode = 0x7f040282;
        public static final int maskSpecs_startDelayed = 0x7f040283;
        public static final int startAnimation = 0x7f040352;
        public static final int startIconDrawable = 0x7f040355;
        public static final int subtitle = 0x7f040369;
        public static final int time = 0x7f0403db;
        public static final int title = 0x7f0403de;
        public static final int zoom_enabled = 0x7f040430;

        private attr() {
        }
    }

    public static final class color {
        public static final int app_logo_background = 0x7f06001d;
        public static final int background = 0x7f06001e;
        public static final int black = 0x7f060023;
        public static final int black_a25 = 0x7f060024;
        public static final int black_a38 = 0x7f060025;
        public static final int black_a50 = 0x7f060026;
        public static final int black_a75 = 0x7f060027;
        public static final int error = 0x7f06006a;
        public static final int grey = 0x7f06006f;
        public static final int light_grey = 0x7f060072;
        public static final int petronas = 0x7f06024e;
        public static final int petros = 0x7f06024f;
        public static final int primary = 0x7f060250;
        public static final int primary_dark = 0x7f060251;
        public static final int primary_light = 0x7f060254;
        public static final int secondary = 0x7f06025e;
        public static final int secondary_dark = 0x7f06025f;
        public static final int secondary_light = 0x7f060260;
        public static final int success = 0x7f060265;
        public static final int transparent = 0x7f060271;
        public static final int white = 0x7f060272;
        public static final int white_a25 = 0x7f060273;
        public static final int white_a50 = 0x7f060274;
        public static final int white_a75 = 0x7f060275;
        public static final int yellow = 0x7f060276;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app_logo = 0x7f080055;
        public static final int app_logo_background = 0x7f080056;
        public static final int baseline_account_circle_24 = 0x7f080059;
        public static final int baseline_arrow_back_24 = 0x7f08005a;
        public static final int baseline_arrow_drop_down_24 = 0x7f08005b;
        public static final int baseline_arrow_drop_up_24 = 0x7f08005c;
        public static final int baseline_camera_alt_24 = 0x7f08005d;
        public static final int baseline_check_24 = 0x7f08005e;
        public static final int baseline_check_circle_24 = 0x7f08005f;
        public static final int baseline_close_24 = 0x7f080060;
        public static final int baseline_expand_24 = 0x7f080061;
        public static final int baseline_location_on_24 = 0x7f080062;
        public static final int baseline_play_arrow_24 = 0x7f080063;
        public static final int baseline_security_update_24 = 0x7f080064;
        public static final int baseline_stop_24 = 0x7f080065;
        public static final int baseline_swap_horizontal_circle_24 = 0x7f080066;
        public static final int ic_spinner = 0x7f080092;
        public static final int icon_add = 0x7f080093;
        public static final int icon_calendar = 0x7f080094;
        public static final int icon_dashboard = 0x7f080095;
        public static final int icon_document = 0x7f080096;
        public static final int icon_done = 0x7f080097;
        public static final int icon_down = 0x7f080098;
        public static final int icon_edit = 0x7f080099;
        public static final int icon_group = 0x7f08009a;
        public static final int icon_light_off = 0x7f08009b;
        public static final int icon_light_on = 0x7f08009c;
        public static final int icon_logout = 0x7f08009d;
        public static final int icon_menu = 0x7f08009e;
        public static final int icon_more = 0x7f08009f;
        public static final int icon_password = 0x7f0800a0;
        public static final int icon_person = 0x7f0800a1;
        public static final int icon_print = 0x7f0800a2;
        public static final int icon_route = 0x7f0800a3;
        public static final int icon_sales = 0x7f0800a4;
        public static final int icon_scan = 0x7f0800a5;
        public static final int icon_search = 0x7f0800a6;
        public static final int icon_settings = 0x7f0800a7;
        public static final int icon_stock = 0x7f0800a8;
        public static final int icon_stock_adjustment = 0x7f0800a9;
        public static final int icon_stock_in = 0x7f0800aa;
        public static final int icon_stock_out = 0x7f0800ab;
        public static final int icon_stock_transfer = 0x7f0800ac;
        public static final int icon_sync = 0x7f0800ad;
        public static final int img = 0x7f0800ae;
        public static final int invoice = 0x7f0800af;
        public static final int kff_logo = 0x7f0800b0;
        public static final int loading = 0x7f0800b1;
        public static final int receipt = 0x7f0800db;
        public static final int spinner = 0x7f0800dc;
        public static final int success_icon = 0x7f0800dd;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_button = 0x7f090037;
        public static final int address = 0x7f090045;
        public static final int app_bar_layout = 0x7f09004f;
        public static final int app_logo = 0x7f090050;
        public static final int app_status = 0x7f090051;
        public static final int app_version = 0x7f090052;
        public static final int app_version_layout = 0x7f090053;
        public static final int app_version_title = 0x7f090054;
        public static final int auto_complete_text_view = 0x7f09005c;
        public static final int b_n_w_card = 0x7f09005d;
        public static final int balance = 0x7f09005e;
        public static final int balance_layout = 0x7f09005f;
        public static final int base_uom = 0x7f090061;
        public static final int batch_dropdown = 0x7f090063;
        public static final int billing_mode = 0x7f090066;
        public static final int btn_generate_pdf = 0x7f09006a;
        public static final int button_panel = 0x7f09006c;
        public static final int calendar_button = 0x7f09006d;
        public static final int card_view = 0x7f09006f;
        public static final int chart = 0x7f090077;
        public static final int checkbox = 0x7f090078;
        public static final int cheque_number = 0x7f09007a;
        public static final int clear_amount = 0x7f090082;
        public static final int clear_layout = 0x7f090083;
        public static final int cleared = 0x7f090085;
        public static final int cleared_amount = 0x7f090086;
        public static final int cleared_layout = 0x7f090087;
        public static final int cleared_title = 0x7f090088;
        public static final int clearing_total = 0x7f090089;
        public static final int clearing_total_title = 0x7f09008a;
        public static final int code = 0x7f09008e;
        public static final int code_layout = 0x7f09008f;
        public static final int complete_delivery_button = 0x7f090091;
        public static final int complete_delivery_time = 0x7f090092;
        public static final int contact = 0x7f090096;
        public static final int contact_person = 0x7f090097;
        public static final int content = 0x7f090099;
        public static final int credit = 0x7f09009f;
        public static final int credit_layout = 0x7f0900a0;
        public static final int credit_title = 0x7f0900a1;
        public static final int customer_address = 0x7f0900a4;
        public static final int customer_card = 0x7f0900a5;
        public static final int customer_code = 0x7f0900a6;
        public static final int customer_code_layout = 0x7f0900a7;
        public static final int customer_contact = 0x7f0900a8;
        public static final int customer_contact_title = 0x7f0900a9;
        public static final int customer_details = 0x7f0900aa;
        public static final int customer_list = 0x7f0900ab;
        public static final int customer_name = 0x7f0900ac;
        public static final int customer_name_title = 0x7f0900ad;
        public static final int customer_search_button = 0x7f0900ae;
        public static final int customer_title = 0x7f0900af;
        public static final int cylinder_section = 0x7f0900b1;
        public static final int dashboard = 0x7f0900b3;
        public static final int dashboard_layout = 0x7f0900b4;
        public static final int data = 0x7f0900b5;
        public static final int data_color = 0x7f0900b7;
        public static final int date = 0x7f0900b8;
        public static final int date_card_view = 0x7f0900b9;
        public static final int date_range_text = 0x7f0900bb;
        public static final int day_of_week = 0x7f0900bc;
        public static final int day_parting = 0x7f0900bd;
        public static final int debit = 0x7f0900be;
        public static final int debit_layout = 0x7f0900bf;
        public static final int debit_title = 0x7f0900c0;
        public static final int delivery_address = 0x7f0900c5;
        public static final int delivery_address_title = 0x7f0900c6;
        public static final int delivery_card = 0x7f0900c7;
        public static final int delivery_code = 0x7f0900c8;
        public static final int delivery_complete = 0x7f0900c9;
        public static final int delivery_date = 0x7f0900ca;
        public static final int delivery_date_title = 0x7f0900cb;
        public static final int delivery_details = 0x7f0900cc;
        public static final int delivery_location_button = 0x7f0900cd;
        public static final int delivery_name = 0x7f0900ce;
        public static final int delivery_status = 0x7f0900cf;
        public static final int delivery_status_title = 0x7f0900d0;
        public static final int delivery_time = 0x7f0900d1;
        public static final int delivery_time_title = 0x7f0900d2;
        public static final int delivery_title = 0x7f0900d3;
        public static final int description = 0x7f0900d5;
        public static final int description_layout = 0x7f0900d6;
        public static final int details_card = 0x7f0900dc;
        public static final int details_title = 0x7f0900dd;
        public static final int divider = 0x7f0900e5;
        public static final int document_date = 0x7f0900e6;
        public static final int document_icon = 0x7f0900e7;
        public static final int document_number = 0x7f0900e8;
        public static final int drawer_layout = 0x7f0900ef;
        public static final int edit_button = 0x7f0900f6;
        public static final int email = 0x7f0900fb;
        public static final int empty_return_title = 0x7f0900fc;
        public static final int empty_space = 0x7f0900fd;
        public static final int end_date = 0x7f090100;
        public static final int end_delivery_button_con = 0x7f090101;
        public static final int end_delivery_time_con = 0x7f090102;
        public static final int end_time = 0x7f090103;
        public static final int error_message = 0x7f090106;
        public static final int exchange_message_title = 0x7f090107;
        public static final int fab = 0x7f09010b;
        public static final int filter_range = 0x7f090111;
        public static final int footer = 0x7f09011a;
        public static final int fragment_container = 0x7f09011c;
        public static final int general_group = 0x7f09011f;
        public static final int generating_invoice = 0x7f090120;
        public static final int green_return_qty = 0x7f090127;
        public static final int green_return_title = 0x7f090128;
        public static final int header_layout = 0x7f09012c;
        public static final int image_card = 0x7f09013b;
        public static final int image_thumbnail = 0x7f09013c;
        public static final int image_view = 0x7f09013d;
        public static final int invoice_number = 0x7f090141;
        public static final int line = 0x7f09014c;
        public static final int line2 = 0x7f09014e;
        public static final int login_card = 0x7f090153;
        public static final int logout = 0x7f090154;
        public static final int logout_group = 0x7f090155;
        public static final int message = 0x7f09016b;
        public static final int misc_card = 0x7f09016e;
        public static final int misc_title = 0x7f09016f;
        public static final int mobile_phone = 0x7f090170;
        public static final int multiply = 0x7f09018f;
        public static final int name = 0x7f090190;
        public static final int navigation_view = 0x7f090198;
        public static final int no_data = 0x7f09019b;
        public static final int no_item_frame = 0x7f09019c;
        public static final int no_item_text = 0x7f09019d;
        public static final int number = 0x7f0901a3;
        public static final int others_group = 0x7f0901a8;
        public static final int others_title = 0x7f0901a9;
        public static final int password = 0x7f0901b2;
        public static final int pay_by = 0x7f0901b6;
        public static final int payment_amount = 0x7f0901b7;
        public static final int payment_amount_title = 0x7f0901b8;
        public static final int payment_card = 0x7f0901b9;
        public static final int payment_details = 0x7f0901ba;
        public static final int payment_method = 0x7f0901bb;
        public static final int payment_method_title = 0x7f0901bc;
        public static final int payment_mode = 0x7f0901bd;
        public static final int payment_ref = 0x7f0901be;
        public static final int payment_ref_title = 0x7f0901bf;
        public static final int payment_status = 0x7f0901c0;
        public static final int payment_status_title = 0x7f0901c1;
        public static final int payment_title = 0x7f0901c2;
        public static final int photo_recycler_view = 0x7f0901c5;
        public static final int planned_cylinder = 0x7f0901c7;
        public static final int planned_cylinder_qty = 0x7f0901c8;
        public static final int price = 0x7f0901cb;
        public static final int print_button = 0x7f0901cc;
        public static final int printer_paper_size = 0x7f0901cd;
        public static final int printer_selection = 0x7f0901ce;
        public static final int printer_setting_button = 0x7f0901cf;
        public static final int printer_title = 0x7f0901d0;
        public static final int product_code = 0x7f0901d1;
        public static final int product_list = 0x7f0901d2;
        public static final int product_name = 0x7f0901d3;
        public static final int product_recycler_view = 0x7f0901d4;
        public static final int profile_email = 0x7f0901d5;
        public static final int profile_image = 0x7f0901d6;
        public static final int profile_name = 0x7f0901d7;
        public static final int profile_warehouse = 0x7f0901d8;
        public static final int progressBar = 0x7f0901d9;
        public static final int progressLine = 0x7f0901da;
        public static final int progress_frame = 0x7f0901dc;
        public static final int quantity = 0x7f0901de;
        public static final int quantity_title = 0x7f0901df;
        public static final int received_by = 0x7f0901e2;
        public static final int received_from = 0x7f0901e3;
        public static final int recycler_view = 0x7f0901e5;
        public static final int red_return_qty = 0x7f0901e6;
        public static final int red_return_title = 0x7f0901e7;
        public static final int reference_number = 0x7f0901e8;
        public static final int remark = 0x7f0901e9;
        public static final int return_order = 0x7f0901ea;
        public static final int row_1 = 0x7f0901f1;
        public static final int sales_document_printing = 0x7f0901f3;
        public static final int sales_group = 0x7f0901f4;
        public static final int sales_order = 0x7f0901f5;
        public static final int sales_order_card = 0x7f0901f6;
        public static final int sales_order_id = 0x7f0901f7;
        public static final int sales_title = 0x7f0901f8;
        public static final int scan_icon = 0x7f0901fe;
        public static final int screen = 0x7f0901ff;
        public static final int search = 0x7f090205;
        public static final int search_layout = 0x7f09020c;
        public static final int settings = 0x7f090214;
        public static final int sign_in_button = 0x7f090219;
        public static final int src_atop = 0x7f090228;
        public static final int src_in = 0x7f090229;
        public static final int start_date = 0x7f090230;
        public static final int start_delivery_button_con = 0x7f090231;
        public static final int start_delivery_time_con = 0x7f090232;
        public static final int start_time = 0x7f090233;
        public static final int status = 0x7f090236;
        public static final int stock_code = 0x7f090237;
        public static final int stock_item_list = 0x7f090238;
        public static final int stock_name = 0x7f090239;
        public static final int subtitle = 0x7f09023e;
        public static final int success_icon = 0x7f09023f;
        public static final int tab_layout = 0x7f090241;
        public static final int take_photo_button = 0x7f09024f;
        public static final int telephone = 0x7f090250;
        public static final int temp_receipt = 0x7f090251;
        public static final int text = 0x7f090257;
        public static final int text_input_edit_text = 0x7f09025f;
        public static final int text_input_layout = 0x7f090262;
        public static final int title = 0x7f09026b;
        public static final int toolbar = 0x7f09026f;
        public static final int toolbar_layout = 0x7f090270;
        public static final int topAppBar = 0x7f090272;
        public static final int total_amount = 0x7f090274;
        public static final int total_amount_layout = 0x7f090275;
        public static final int total_amount_title = 0x7f090276;
        public static final int total_amt = 0x7f090277;
        public static final int total_amt_title = 0x7f090278;
        public static final int total_item = 0x7f090279;
        public static final int total_item_title = 0x7f09027a;
        public static final int unit_of_measurement = 0x7f090286;
        public static final int unit_price = 0x7f090287;
        public static final int uom = 0x7f090289;
        public static final int uom_dropdown = 0x7f09028a;
        public static final int uom_title = 0x7f09028b;
        public static final int updateAppButton = 0x7f09028c;
        public static final int username = 0x7f09028f;
        public static final int value_layout = 0x7f090290;
        public static final int vendor_address = 0x7f090291;
        public static final int vendor_card = 0x7f090292;
        public static final int vendor_code = 0x7f090293;
        public static final int vendor_name = 0x7f090294;
        public static final int vendor_title = 0x7f090295;
        public static final int view_invoice_button = 0x7f090296;
        public static final int viewpager = 0x7f09029c;
        public static final int warehouse = 0x7f09029f;
        public static final int warehouse_from = 0x7f0902a0;
        public static final int warehouse_to = 0x7f0902a1;
        public static final int webView = 0x7f0902a2;
        public static final int yellow_return_qty = 0x7f0902a9;
        public static final int yellow_return_title = 0x7f0902aa;
        public static final int zone_code = 0x7f0902ac;
        public static final int zone_code_title = 0x7f0902ad;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_customer = 0x7f0c001c;
        public static final int activity_document = 0x7f0c001d;
        public static final int activity_document_receipt = 0x7f0c001e;
        public static final int activity_login = 0x7f0c001f;
        public static final int activity_main = 0x7f0c0020;
        public static final int activity_photo = 0x7f0c0021;
        public static final int activity_sales_order = 0x7f0c0022;
        public static final int activity_sales_order_v2 = 0x7f0c0023;
        public static final int activity_splash = 0x7f0c0024;
        public static final int activity_stock_item = 0x7f0c0025;
        public static final int activity_stock_item_info = 0x7f0c0026;
        public static final int activity_web_view = 0x7f0c0027;
        public static final int chart_bar = 0x7f0c0028;
        public static final int chart_card = 0x7f0c0029;
        public static final int chart_line = 0x7f0c002a;
        public static final int chart_marker_view = 0x7f0c002b;
        public static final int chart_pie = 0x7f0c002c;
        public static final int dialog_clear_amount = 0x7f0c003d;
        public static final int dialog_filter = 0x7f0c003e;
        public static final int dialog_generic = 0x7f0c003f;
        public static final int dialog_printer = 0x7f0c0040;
        public static final int dialog_search = 0x7f0c0041;
        public static final int dialog_signature = 0x7f0c0042;
        public static final int dialog_update = 0x7f0c0043;
        public static final int fragment_customer_info = 0x7f0c0044;
        public static final int fragment_dashboard = 0x7f0c0045;
        public static final int fragment_info = 0x7f0c0046;
        public static final int fragment_info_cash_bill = 0x7f0c0047;
        public static final int fragment_info_receipt = 0x7f0c0048;
        public static final int fragment_info_stock_adj = 0x7f0c0049;
        public static final int fragment_info_stock_in = 0x7f0c004a;
        public static final int fragment_info_stock_out = 0x7f0c004b;
        public static final int fragment_info_stock_trf = 0x7f0c004c;
        public static final int fragment_info_temp_receipt = 0x7f0c004d;
        public static final int fragment_receipt_documents = 0x7f0c004e;
        public static final int fragment_route = 0x7f0c004f;
        public static final int fragment_sales_order_details = 0x7f0c0050;
        public static final int fragment_sales_order_listing = 0x7f0c0051;
        public static final int fragment_search_listing = 0x7f0c0052;
        public static final int fragment_search_listing_w_toolbar = 0x7f0c0053;
        public static final int fragment_settings = 0x7f0c0054;
        public static final int fragment_statement = 0x7f0c0055;
        public static final int fragment_stock_items = 0x7f0c0056;
        public static final int list_customer = 0x7f0c0057;
        public static final int list_document_header = 0x7f0c0058;
        public static final int list_invoice_item = 0x7f0c0059;
        public static final int list_photo = 0x7f0c005a;
        public static final int list_receipt_document_item = 0x7f0c005b;
        public static final int list_receipt_item = 0x7f0c005c;
        public static final int list_route_planning = 0x7f0c005d;
        public static final int list_sales_order_item = 0x7f0c005e;
        public static final int list_sales_order_product = 0x7f0c005f;
        public static final int list_selected_stock_item = 0x7f0c0060;
        public static final int list_site = 0x7f0c0061;
        public static final int list_statement = 0x7f0c0062;
        public static final int list_stock_item = 0x7f0c0063;
        public static final int list_text = 0x7f0c0064;
        public static final int material_dropdown = 0x7f0c0070;
        public static final int material_edit_text = 0x7f0c0071;
        public static final int navigation_header = 0x7f0c0097;

        private layout() {
        }
    }

    public static final class menu {
        public static final int document_menu = 0x7f0d0000;
        public static final int navigation_menu = 0x7f0d0001;
        public static final int toolbar_menu = 0x7f0d0002;
        public static final int top_app_bar = 0x7f0d0003;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int app_logo = 0x7f0e0000;
        public static final int app_logo_foreground = 0x7f0e0001;
        public static final int app_logo_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f11001c;
        public static final int app_status = 0x7f11001d;
        public static final int app_version = 0x7f11001e;
        public static final int char_count_58 = 0x7f110022;
        public static final int char_count_80 = 0x7f110023;
        public static final int col_2_1_58 = 0x7f11002b;
        public static final int col_2_1_80 = 0x7f11002c;
        public static final int col_2_2_58 = 0x7f11002d;
        public static final int col_2_2_80 = 0x7f11002e;
        public static final int col_3_1_58 = 0x7f11002f;
        public static final int col_3_1_80 = 0x7f110030;
        public static final int col_3_2_58 = 0x7f110031;
        public static final int col_3_2_80 = 0x7f110032;
        public static final int col_3_3_58 = 0x7f110033;
        public static final int col_3_3_80 = 0x7f110034;
        public static final int divider_58 = 0x7f110049;
        public static final int divider_80 = 0x7f11004a;
        public static final int file_provider = 0x7f11004f;
        public static final int logo_shared_element_name = 0x7f11005f;
        public static final int server_api = 0x7f1100b2;
        public static final int server_url = 0x7f1100b3;
        public static final int session_token = 0x7f1100b4;
        public static final int shared_preference = 0x7f1100b5;
        public static final int sqlite = 0x7f1100b6;

        private string() {
        }
    }

    public static final class style {
        public static final int AlertDialog_App_Title_Text = 0x7f120000;
        public static final int TextAppearance_App_Caption = 0x7f120182;
        public static final int ThemeOverlay_AlertDialog_Warning = 0x7f1202ca;
        public static final int ThemeOverlay_App_AlertDialog = 0x7f120262;
        public static final int ThemeOverlay_App_AlertDialog_Neutral = 0x7f120263;
        public static final int ThemeOverlay_App_Calendar = 0x7f120264;
        public static final int ThemeOverlay_App_TimePicker = 0x7f120265;
        public static final int Theme_App_NoActionBar = 0x7f1201fb;
        public static final int Theme_PCartFramework = 0x7f120261;
        public static final int Widget_App_Button = 0x7f1202cb;
        public static final int Widget_App_Button_Negative = 0x7f1202cc;
        public static final int Widget_App_Button_Negative_Neutral = 0x7f1202cd;
        public static final int Widget_App_Button_Neutral = 0x7f1202ce;
        public static final int Widget_App_Button_Positive = 0x7f1202cf;
        public static final int Widget_App_CardView = 0x7f1202d0;
        public static final int Widget_App_CardView_TopCornered = 0x7f1202d1;
        public static final int Widget_App_TextButton = 0x7f1202d2;
        public static final int Widget_App_TextInputLayout = 0x7f1202d3;
        public static final int Widget_App_TextInputLayout_ExposedDropdownMenu = 0x7f1202d4;

        private style() {
        }
    }

    public static final class styleable {
        public static final int BarChart_title = 0x00000000;
        public static final int Chart_title = 0x00000000;
        public static final int DashboardCard_colorOne = 0x00000000;
        public static final int DashboardCard_colorThree = 0x00000001;
        public static final int DashboardCard_colorTwo = 0x00000002;
        public static final int DashboardCard_data = 0x00000003;
        public static final int DashboardCard_header_title = 0x00000004;
        public static final int DashboardCard_subtitle = 0x00000005;
        public static final int DynamicImageView_zoom_enabled = 0x00000000;
        public static final int GradientTextView_colorOne = 0x00000000;
        public static final int GradientTextView_colorThree = 0x00000001;
        public static final int GradientTextView_colorTwo = 0x00000002;
        public static final int LineChart_title = 0x00000000;
        public static final int MaterialDropdown_android_enabled = 0x00000000;
        public static final int MaterialDropdown_android_hint = 0x00000005;
        public static final int MaterialDropdown_android_text = 0x00000004;
        public static final int MaterialDropdown_android_textColor = 0x00000003;
        public static final int MaterialDropdown_android_textSize = 0x00000001;
        public static final int MaterialDropdown_android_textStyle = 0x00000002;
        public static final int MaterialEditText_android_enabled = 0x00000000;
        public static final int MaterialEditText_android_hint = 0x00000005;
        public static final int MaterialEditText_android_imeOptions = 0x00000008;
        public static final int MaterialEditText_android_inputType = 0x00000007;
        public static final int MaterialEditText_android_maxLines = 0x00000006;
        public static final int MaterialEditText_android_text = 0x00000004;
        public static final int MaterialEditText_android_textColor = 0x00000003;
        public static final int MaterialEditText_android_textSize = 0x00000001;
        public static final int MaterialEditText_android_textStyle = 0x00000002;
        public static final int MaterialEditText_calendar = 0x00000009;
        public static final int MaterialEditText_endIconMode = 0x0000000a;
        public static final int MaterialEditText_isDecimal = 0x0000000b;
        public static final int MaterialEditText_isNumeric = 0x0000000c;
        public static final int MaterialEditText_startIconDrawable = 0x0000000d;
        public static final int MaterialEditText_time = 0x0000000e;
        public static final int PieChart_title = 0x00000000;
        public static final int ShimmerImageView_maskSpecs_animationDuration = 0x00000000;
        public static final int ShimmerImageView_maskSpecs_dropOff = 0x00000001;
        public static final int ShimmerImageView_maskSpecs_intensity = 0x00000002;
        public static final int ShimmerImageView_maskSpecs_maskColor = 0x00000003;
        public static final int ShimmerImageView_maskSpecs_maskMode = 0x00000004;
        public static final int ShimmerImageView_maskSpecs_startDelayed = 0x00000005;
        public static final int ShimmerImageView_startAnimation = 0x00000006;
        public static final int[] BarChart = {R.attr.title};
        public static final int[] Chart = {R.attr.title};
        public static final int[] DashboardCard = {R.attr.colorOne, R.attr.colorThree, R.attr.colorTwo, R.attr.data, R.attr.header_title, R.attr.subtitle};
        public static final int[] DynamicImageView = {R.attr.zoom_enabled};
        public static final int[] GradientTextView = {R.attr.colorOne, R.attr.colorThree, R.attr.colorTwo};
        public static final int[] LineChart = {R.attr.title};
        public static final int[] MaterialDropdown = {android.R.attr.enabled, android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.text, android.R.attr.hint};
        public static final int[] MaterialEditText = {android.R.attr.enabled, android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.text, android.R.attr.hint, android.R.attr.maxLines, android.R.attr.inputType, android.R.attr.imeOptions, R.attr.calendar, R.attr.endIconMode, R.attr.isDecimal, R.attr.isNumeric, R.attr.startIconDrawable, R.attr.time};
        public static final int[] PieChart = {R.attr.title};
        public static final int[] ShimmerImageView = {R.attr.maskSpecs_animationDuration, R.attr.maskSpecs_dropOff, R.attr.maskSpecs_intensity, R.attr.maskSpecs_maskColor, R.attr.maskSpecs_maskMode, R.attr.maskSpecs_startDelayed, R.attr.startAnimation};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f140000;
        public static final int file_paths = 0x7f140001;

        private xml() {
        }
    }

    private R() {
    }
}
