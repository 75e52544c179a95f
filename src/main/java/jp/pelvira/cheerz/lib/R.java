package jp.pelvira.cheerz.lib;

public final class R {
	private R() {
	}

	public static final class attr {

		public static final int alpha = 2130968635;
		public static final int buttonSize = 2130968705;
		public static final int cardBackgroundColor = 2130968711;

		public static final int cardCornerRadius = 2130968712;
		public static final int cardElevation = 2130968713;
		public static final int cardMaxElevation = 2130968714;
		public static final int cardPreventCornerOverlap = 2130968715;
		public static final int cardUseCompatPadding = 2130968716;
		public static final int cardViewStyle = 2130968717;
		public static final int circleCrop = 2130968755;
		public static final int colorScheme = 2130968787;
		public static final int cols = 2130968790;
		public static final int column_count = 2130968791;
		public static final int column_count_landscape = 2130968792;
		public static final int column_count_portrait = 2130968793;
		public static final int contentPadding = 2130968810;

		public static final int contentPaddingBottom = 2130968811;
		public static final int contentPaddingLeft = 2130968812;
		public static final int contentPaddingRight = 2130968813;
		public static final int contentPaddingTop = 2130968814;
		public static final int coordinatorLayoutStyle = 2130968819;
		public static final int fastScrollEnabled = 2130968910;
		public static final int fastScrollHorizontalThumbDrawable = 2130968911;
		public static final int fastScrollHorizontalTrackDrawable = 2130968912;
		public static final int fastScrollVerticalThumbDrawable = 2130968913;
		public static final int fastScrollVerticalTrackDrawable = 2130968914;
		public static final int font = 2130968937;
		public static final int fontProviderAuthority = 2130968939;
		public static final int fontProviderCerts = 2130968940;
		public static final int fontProviderFetchStrategy = 2130968941;
		public static final int fontProviderFetchTimeout = 2130968942;
		public static final int fontProviderPackage = 2130968943;
		public static final int fontProviderQuery = 2130968944;
		public static final int fontStyle = 2130968946;
		public static final int fontVariationSettings = 2130968947;
		public static final int fontWeight = 2130968948;
		public static final int force_mask = 2130968955;
		public static final int grid_paddingBottom = 2130968963;
		public static final int grid_paddingLeft = 2130968964;
		public static final int grid_paddingRight = 2130968965;
		public static final int grid_paddingTop = 2130968966;
		public static final int height_ratio = 2130968970;
		public static final int imageAspectRatio = 2130968998;
		public static final int imageAspectRatioAdjust = 2130968999;
		public static final int item_margin = 2130969024;
		public static final int keylines = 2130969028;
		public static final int layoutManager = 2130969034;
		public static final int layout_anchor = 2130969035;
		public static final int layout_anchorGravity = 2130969036;
		public static final int layout_behavior = 2130969037;

		public static final int layout_dodgeInsetEdges = 2130969086;
		public static final int layout_ignoreInsets = 2130969096;
		public static final int layout_insetEdge = 2130969097;
		public static final int layout_keyline = 2130969098;
		public static final int mask_drawable = 2130969127;
		public static final int max_ratio = 2130969139;
		public static final int numColumns = 2130969179;
		public static final int reverseLayout = 2130969260;
		public static final int scopeUris = 2130969268;
		public static final int spanCount = 2130969316;

		public static final int stackFromEnd = 2130969327;
		public static final int statusBarBackground = 2130969334;

		public static final int ttcIndex = 2130969478;

		private attr() {
		}
	}

	public static final class color {
		public static final int cardview_dark_background = 2131099724;
		public static final int cardview_light_background = 2131099725;
		public static final int cardview_shadow_end_color = 2131099726;
		public static final int cardview_shadow_start_color = 2131099727;
		public static final int common_google_signin_btn_text_dark = 2131099738;
		public static final int common_google_signin_btn_text_dark_default =
			2131099739;
		public static final int common_google_signin_btn_text_dark_disabled =
			2131099740;
		public static final int common_google_signin_btn_text_dark_focused =
			2131099741;
		public static final int common_google_signin_btn_text_dark_pressed =
			2131099742;
		public static final int common_google_signin_btn_text_light = 2131099743;
		public static final int common_google_signin_btn_text_light_default =
			2131099744;
		public static final int common_google_signin_btn_text_light_disabled =
			2131099745;
		public static final int common_google_signin_btn_text_light_focused =
			2131099746;
		public static final int common_google_signin_btn_text_light_pressed =
			2131099747;
		public static final int common_google_signin_btn_tint = 2131099748;
		public static final int lib_black = 2131099806;
		public static final int lib_black_30 = 2131099807;
		public static final int lib_black_50 = 2131099808;
		public static final int lib_black_80 = 2131099809;
		public static final int lib_cheerz_blue = 2131099810;
		public static final int lib_cheerz_pink;
		public static final int lib_gray;
		public static final int lib_half_blue = 2131099813;
		public static final int lib_half_pink = 2131099814;

		public static final int lib_selection_text_green = 2131099815;
		public static final int lib_white = 2131099816;
		public static final int notification_action_color_filter = 2131099861;
		public static final int notification_icon_bg_color = 2131099862;
		public static final int notification_material_background_media_default_color =
			2131099863;

		public static final int primary_text_default_material_dark = 2131099870;

		public static final int ripple_material_light = 2131099889;

		public static final int secondary_text_default_material_dark =
			2131099890;

		public static final int secondary_text_default_material_light =
			2131099891;

		static {
			lib_cheerz_pink = 2131099811;

			lib_gray = 2131099812;
		}

		private color() {
		}
	}

	public static final class dimen {
		public static final int article_image_height = 2131165276;
		public static final int article_image_width = 2131165277;
		public static final int card_round = 2131165280;
		public static final int card_round_4 = 2131165281;
		public static final int cardview_compat_inset_shadow = 2131165282;
		public static final int cardview_default_elevation = 2131165283;
		public static final int cardview_default_radius = 2131165284;
		public static final int compat_button_inset_horizontal_material =
			2131165286;
		public static final int compat_button_inset_vertical_material =
			2131165287;
		public static final int compat_button_padding_horizontal_material =
			2131165288;
		public static final int compat_button_padding_vertical_material =
			2131165289;
		public static final int compat_control_corner_material = 2131165290;
		public static final int compat_notification_large_icon_max_height =
			2131165291;
		public static final int compat_notification_large_icon_max_width =
			2131165292;

		public static final int fastscroll_default_thickness = 2131165389;
		public static final int fastscroll_margin = 2131165390;
		public static final int fastscroll_minimum_range = 2131165391;
		public static final int feed_drawable_padding;
		public static final int fs_big = 2131165394;
		public static final int fs_large = 2131165395;
		public static final int fs_medium = 2131165396;
		public static final int fs_medium_x2 = 2131165397;
		public static final int fs_small = 2131165398;
		public static final int fs_x_big = 2131165399;
		public static final int fs_x_large = 2131165400;
		public static final int fs_x_small = 2131165401;
		public static final int fs_xx_big = 2131165402;
		public static final int fs_xx_large = 2131165403;

		public static final int fs_xx_small = 2131165404;
		public static final int fs_xxx_large = 2131165405;
		public static final int fs_xxx_small = 2131165406;
		public static final int fs_xxxx_large = 2131165407;
		public static final int item_touch_helper_max_drag_scroll_per_frame =
			2131165420;
		public static final int item_touch_helper_swipe_escape_max_velocity =
			2131165421;
		public static final int item_touch_helper_swipe_escape_velocity =
			2131165422;
		public static final int notification_action_icon_size = 2131165499;
		public static final int notification_action_text_size = 2131165500;

		public static final int notification_big_circle_margin = 2131165501;
		public static final int notification_content_margin_start = 2131165502;
		public static final int notification_large_icon_height = 2131165503;
		public static final int notification_large_icon_width = 2131165504;
		public static final int notification_main_column_padding_top =
			2131165505;
		public static final int notification_media_narrow_margin = 2131165506;
		public static final int notification_right_icon_size = 2131165507;
		public static final int notification_right_side_padding_top =
			2131165508;
		public static final int notification_small_icon_background_padding =
			2131165509;
		public static final int notification_small_icon_size_as_large =
			2131165510;
		public static final int notification_subtext_size = 2131165511;

		public static final int notification_top_pad = 2131165512;
		public static final int notification_top_pad_large_text = 2131165513;

		static {
			feed_drawable_padding = 2131165392;
		}

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int bg_garadient_gay_circle = 2131230893;

		public static final int btn_icon_tw_white = 2131230955;
		public static final int common_full_open_on_phone = 2131231011;

		public static final int common_google_signin_btn_icon_dark = 2131231012;
		public static final int common_google_signin_btn_icon_dark_focused =

		2131231013;
		public static final int common_google_signin_btn_icon_dark_normal =

		2131231014;
		public static final int common_google_signin_btn_icon_dark_normal_background =

		2131231015;
		public static final int common_google_signin_btn_icon_disabled =

		2131231016;
		public static final int common_google_signin_btn_icon_light =

		2131231017;
		public static final int common_google_signin_btn_icon_light_focused =

		2131231018;
		public static final int common_google_signin_btn_icon_light_normal =

		2131231019;
		public static final int common_google_signin_btn_icon_light_normal_background =

		2131231020;
		public static final int common_google_signin_btn_text_dark =

		2131231021;
		public static final int common_google_signin_btn_text_dark_focused =

		2131231022;
		public static final int common_google_signin_btn_text_dark_normal =

		2131231023;
		public static final int common_google_signin_btn_text_dark_normal_background =

		2131231024;
		public static final int common_google_signin_btn_text_disabled =

		2131231025;
		public static final int common_google_signin_btn_text_light = 2131231026;
		public static final int common_google_signin_btn_text_light_focused =

		2131231027;
		public static final int common_google_signin_btn_text_light_normal =

		2131231028;
		public static final int common_google_signin_btn_text_light_normal_background =

		2131231029;
		public static final int feed_icon_birthday = 2131231150;
		public static final int feed_icon_brank_small;
		public static final int feed_icon_brank_small_white = 2131231152;


		public static final int feed_icon_option_movie_2 = 2131231155;

		public static final int feed_icon_option_photo_2 = 2131231156;

		public static final int feed_icon_option_voice_2 = 2131231157;

		public static final int feed_icon_option_voice_acquisition

		= 2131231158;
		public static final int feed_icon_ranking;
		public static final int feed_label_dc_dabi;
		public static final int feed_label_dc_mona;
		public static final int feed_label_dc_riza;
		public static final int feed_label_missid_inreview;
		public static final int feed_label_missid_reentry;
		public static final int feed_supporter_only = 2131231165;
		public static final int googleg_disabled_color_18 = 2131231171;

		public static final int googleg_standard_color_18 = 2131231172;

		public static final int ic_launcher = 2131231190;
		public static final int ic_left_arrow_pink = 2131231191;

		public static final int ic_movie_white = 2131231192;
		public static final int ic_right_arrow_pink = 2131231199;
		public static final int ic_stop_large = 2131231201;
		public static final int ic_stop_small_pink = 2131231202;
		public static final int ic_voice_white = 2131231205;
		public static final int lib_bg_grad;
		public static final int lib_bg_live_comment = 2131231250;
		public static final int lib_bg_news_item = 2131231251;

		public static final int lib_bg_notice_comment = 2131231252;
		public static final int lib_bg_round_blue_32 = 2131231253;
		public static final int lib_bg_round_pink_32 = 2131231254;
		public static final int lib_bottom_round_pink = 2131231255;
		public static final int lib_brank_small;
		public static final int lib_brank_small_small_white = 2131231257;

		public static final int lib_brank_small_white = 2131231258;
		public static final int lib_card_loading;
		public static final int lib_card_loading_circle;
		public static final int lib_card_noimage = 2131231261;
		public static final int lib_card_notfound;
		public static final int lib_card_notfound_circle;
		public static final int lib_cheerst_cheer_w158 = 2131231264;

		public static final int lib_cheerst_cheer_w17;
		public static final int lib_cheerst_cheer_w75 = 2131231266;
		public static final int lib_cheerst_icon_live = 2131231267;
		public static final int lib_cheerst_icon_live_collab = 2131231268;
		public static final int lib_cheerst_icon_man = 2131231269;
		public static final int lib_cheerst_icon_time = 2131231270;
		public static final int lib_cheerst_icon_whiteline = 2131231271;
		public static final int lib_cheerst_logo = 2131231272;
		public static final int lib_cheerst_ranking_cheer = 2131231273;
		public static final int lib_clip_icon_small = 2131231274;
		public static final int lib_clip_icon_small_gray = 2131231275;
		public static final int lib_clip_icon_small_green = 2131231276;
		public static final int lib_common_icon_brank_small_small_white =
			2131231277;
		public static final int lib_common_icon_brank_small_white = 2131231278;
		public static final int lib_common_icon_event_small;
		public static final int lib_common_icon_event_small_small_white =
			2131231280;
		public static final int lib_common_icon_event_small_white = 2131231281;
		public static final int lib_feed_icon_cheer_gray;
		public static final int lib_feed_icon_cheer_pink;

		public static final int lib_icon_message_white_16_10 = 2131231284;
		public static final int lib_round_gray = 2131231285;
		public static final int lib_round_pink = 2131231286;
		public static final int lib_round_white = 2131231287;
		public static final int lib_top_round = 2131231288;
		public static final int lib_top_round_black_20;
		public static final int lib_top_round_black_40;
		public static final int lib_top_round_pink = 2131231291;

		public static final int lib_top_round_sharp = 2131231292;

		public static final int lib_white_circle = 2131231293;

		public static final int magazine_label_110x110 = 2131231294;

		public static final int magazine_label_165x165 = 2131231295;

		public static final int magazine_label_55x55 = 2131231296;

		public static final int magazine_label_supporteronly_110x110 =

		2131231298;
		public static final int magazine_label_supporteronly_165x165 =

		2131231299;
		public static final int magazine_label_supporteronly_55x55 =

		2131231300;
		public static final int notification_action_background = 2131231327;
		public static final int notification_bg = 2131231328;
		public static final int notification_bg_low = 2131231329;
		public static final int notification_bg_low_normal = 2131231330;
		public static final int notification_bg_low_pressed = 2131231331;
		public static final int notification_bg_normal = 2131231332;
		public static final int notification_bg_normal_pressed = 2131231333;
		public static final int notification_icon_background = 2131231334;
		public static final int notification_template_icon_bg = 2131231335;
		public static final int notification_template_icon_low_bg =

		2131231336;
		public static final int notification_tile_bg = 2131231337;

		public static final int notify_panel_notification_icon_bg

		= 2131231338;

		public static final int tab_icon_ec_purchase_pink = 2131231388;

		static {
			feed_icon_brank_small = 2131231151;
			feed_icon_ranking = 2131231159;
			feed_label_dc_dabi = 2131231160;
			feed_label_dc_mona = 2131231161;
			feed_label_dc_riza = 2131231162;
			feed_label_missid_inreview = 2131231163;
			feed_label_missid_reentry = 2131231164;
			lib_bg_grad = 2131231249;
			lib_brank_small = 2131231256;
			lib_card_loading = 2131231259;
			lib_card_loading_circle = 2131231260;
			lib_card_notfound = 2131231262;
			lib_card_notfound_circle = 2131231263;
			lib_cheerst_cheer_w17 = 2131231265;

			lib_common_icon_event_small = 2131231279;
			lib_feed_icon_cheer_gray = 2131231282;
			lib_feed_icon_cheer_pink = 2131231283;
			lib_top_round_black_20 = 2131231289;
			lib_top_round_black_40 = 2131231290;
		}

		private drawable() {
		}
	}

	public static final class id {
		public static final int action0 = 2131361842;
		public static final int action_container = 2131361854;
		public static final int action_divider = 2131361856;
		public static final int action_image = 2131361857;
		public static final int action_text = 2131361864;
		public static final int actions = 2131361865;
		public static final int ad_area_a;
		public static final int ad_caption_a;
		public static final int ad_cover_image_a;
		public static final int ad_description_a;
		public static final int ad_title_a;
		public static final int adjust_height = 2131361903;
		public static final int adjust_width = 2131361904;

		public static final int async = 2131361930;
		public static final int auto = 2131361941;
		public static final int back_image = 2131361947;
		public static final int birthday_icon;
		public static final int blocking = 2131361980;
		public static final int bottom = 2131361991;
		public static final int cancel_action = 2131362021;
		public static final int card_frame = 2131362028;
		public static final int card_view;
		public static final int cheer_layout;
		public static final int cheer_text;
		public static final int cheers_count;

		public static final int chronometer = 2131362065;
		public static final int comment_layout;
		public static final int comment_text;
		public static final int cover_image;
		public static final int dark = 2131362129;
		public static final int date_text;
		public static final int ec_alert_text;
		public static final int ec_cover_image;
		public static final int ec_date_text;
		public static final int ec_item_area;
		public static final int ec_item_name_text;
		public static final int ec_poster_name_text;
		public static final int end = 2131362209;
		public static final int end_padder = 2131362211;
		public static final int enter_layout;
		public static final int enter_text;
		public static final int favorite_layout;
		public static final int favorite_text;
		public static final int forever = 2131362308;
		public static final int glide_custom_view_target_tag = 2131362318;
		public static final int icon = 2131362361;
		public static final int icon_group = 2131362363;
		public static final int icon_image;
		public static final int icon_only = 2131362370;
		public static final int in_review_back;
		public static final int in_review_front;
		public static final int info = 2131362403;
		public static final int italic = 2131362416;
		public static final int item_root;
		public static final int item_touch_helper_previous_elevation =
			2131362431;
		public static final int left = 2131362451;
		public static final int light = 2131362468;
		public static final int line1 = 2131362474;
		public static final int line3 = 2131362475;
		public static final int line_0;
		public static final int line_1;
		public static final int live_collab_marker;
		public static final int live_done;
		public static final int live_left_time;
		public static final int live_marker;
		public static final int live_notice;
		public static final int live_viewer_count;
		public static final int magazine_icon;
		public static final int magazine_supporter_icon;
		public static final int media_actions = 2131362524;
		public static final int movie_marker;
		public static final int name_text;
		public static final int non_ad_area;
		public static final int none = 2131362628;
		public static final int normal = 2131362630;
		public static final int notification_background = 2131362637;
		public static final int notification_main_column = 2131362638;
		public static final int notification_main_column_container = 2131362639;
		public static final int percentage;
		public static final int photo_marker;
		public static final int ranking_count_1;
		public static final int ranking_count_2;
		public static final int ranking_count_3;
		public static final int ranking_image_1;
		public static final int ranking_image_2;
		public static final int ranking_image_3;
		public static final int ranking_layout;
		public static final int ranking_layout_1;
		public static final int ranking_layout_2;
		public static final int ranking_layout_3;
		public static final int ranking_name_1;
		public static final int ranking_name_2;
		public static final int ranking_name_3;
		public static final int ranking_text_1;
		public static final int ranking_text_2;
		public static final int ranking_text_3;
		public static final int right = 2131362808;
		public static final int right_icon = 2131362810;
		public static final int right_side = 2131362811;
		public static final int standard = 2131362898;
		public static final int start = 2131362900;
		public static final int status_bar_latest_event_content = 2131362907;
		public static final int streaming_panel;
		public static final int supporter_only_marker;
		public static final int supporter_only_screen;
		public static final int surface_view = 2131362985;
		public static final int tag_transition_group = 2131362998;
		public static final int tag_unhandled_key_event_manager = 2131362999;
		public static final int tag_unhandled_key_listeners = 2131363000;
		public static final int text = 2131363006;
		public static final int text2 = 2131363007;
		public static final int text_live_collaboration;
		public static final int texture_view = 2131363020;
		public static final int time = 2131363023;
		public static final int title = 2131363025;
		public static final int title_text;
		public static final int top = 2131363031;
		public static final int twitter_layout;
		public static final int twitter_text;
		public static final int voice_marker;
		public static final int voice_marker_0;
		public static final int voice_marker_1;
		public static final int wide = 2131363401;

		static {
			ad_area_a = 2131361867;
			ad_caption_a = 2131361868;
			ad_cover_image_a = 2131361871;
			ad_description_a = 2131361872;
			ad_title_a = 2131361874;
			birthday_icon = 2131361974;
			card_view = 2131362029;
			cheer_layout = 2131362049;
			cheer_text = 2131362053;
			cheers_count = 2131362058;
			comment_layout = 2131362077;
			comment_text = 2131362079;
			cover_image = 2131362116;
			date_text = 2131362130;
			ec_alert_text = 2131362188;
			ec_cover_image = 2131362190;
			ec_date_text = 2131362191;
			ec_item_area = 2131362192;
			ec_item_name_text = 2131362195;
			ec_poster_name_text = 2131362201;
			enter_layout = 2131362216;
			enter_text = 2131362217;
			favorite_layout = 2131362289;
			favorite_text = 2131362291;

			icon_image = 2131362364;
			in_review_back = 2131362388;
			in_review_front = 2131362389;
			item_root = 2131362430;
			line_0 = 2131362476;
			line_1 = 2131362477;
			live_collab_marker = 2131362489;
			live_done = 2131362496;
			live_left_time = 2131362498;
			live_marker = 2131362499;
			live_notice = 2131362500;
			live_viewer_count = 2131362507;
			magazine_icon = 2131362513;
			magazine_supporter_icon = 2131362514;
			movie_marker = 2131362546;
			name_text = 2131362556;
			non_ad_area = 2131362627;
			percentage = 2131362672;
			photo_marker = 2131362673;
			ranking_count_1 = 2131362741;
			ranking_count_2 = 2131362742;
			ranking_count_3 = 2131362743;
			ranking_image_1 = 2131362749;
			ranking_image_2 = 2131362750;
			ranking_image_3 = 2131362751;
			ranking_layout = 2131362752;
			ranking_layout_1 = 2131362753;
			ranking_layout_2 = 2131362754;
			ranking_layout_3 = 2131362755;
			ranking_name_1 = 2131362758;
			ranking_name_2 = 2131362759;
			ranking_name_3 = 2131362760;
			ranking_text_1 = 2131362762;
			ranking_text_2 = 2131362763;
			ranking_text_3 = 2131362764;
			streaming_panel = 2131362917;
			supporter_only_marker = 2131362979;
			supporter_only_screen = 2131362980;
			text_live_collaboration = 2131363013;
			title_text = 2131363028;
			twitter_layout = 2131363327;
			twitter_text = 2131363328;
			voice_marker = 2131363386;
			voice_marker_0 = 2131363387;
			voice_marker_1 = 2131363388;
		}

		private id() {
		}
	}

	public static final class integer {

		public static final int cancel_button_image_alpha = 2131427334;

		public static final int google_play_services_version = 2131427353;

		public static final int status_bar_notification_info_maxnum = 2131427363;

		private integer() {
		}
	}

	public static final class layout {

		public static final int halo_heart_large;
		public static final int halo_heart_middle;
		public static final int lib_item_ec_item = 2131558637;
		public static final int lib_item_item;
		public static final int lib_item_live_comment;
		public static final int lib_ranking_message;
		public static final int live_heart_large;
		public static final int live_heart_middle;
		public static final int live_heart_small;

		public static final int notification_action = 2131558669;

		public static final int notification_action_tombstone = 2131558670;

		public static final int notification_media_action = 2131558671;

		public static final int notification_media_cancel_action = 2131558672;

		public static final int notification_template_big_media = 2131558673;

		public static final int notification_template_big_media_custom =

		2131558674;
		public static final int notification_template_big_media_narrow =

		2131558675;
		public static final int notification_template_big_media_narrow_custom =

		2131558676;
		public static final int notification_template_custom_big = 2131558677;
		public static final int notification_template_icon_group = 2131558678;
		public static final int notification_template_lines_media = 2131558679;
		public static final int notification_template_media = 2131558680;
		public static final int notification_template_media_custom =

		2131558681;
		public static final int notification_template_part_chronometer =

		2131558682;
		public static final int notification_template_part_time = 2131558683;
		public static final int progress_bar_dialog;
		public static final int progress_dialog;
		static {
			halo_heart_large = 2131558575;
			halo_heart_middle = 2131558576;
			lib_item_item = 2131558638;
			lib_item_live_comment = 2131558639;
			lib_ranking_message = 2131558640;
			live_heart_large = 2131558648;
			live_heart_middle = 2131558649;
			live_heart_small = 2131558650;
			progress_bar_dialog = 2131558700;
			progress_dialog = 2131558701;
		}

		private layout() {
		}
	}

	public static final class string {
		public static final int common_google_play_services_enable_button =
			2131820696;
		public static final int common_google_play_services_enable_text =
			2131820697;
		public static final int common_google_play_services_enable_title =
			2131820698;
		public static final int common_google_play_services_install_button =
			2131820699;
		public static final int common_google_play_services_install_text =
			2131820700;
		public static final int common_google_play_services_install_title =
			2131820701;
		public static final int common_google_play_services_notification_channel_name =
			2131820702;
		public static final int common_google_play_services_notification_ticker =
			2131820703;
		public static final int common_google_play_services_unknown_issue =
			2131820704;
		public static final int common_google_play_services_unsupported_text =
			2131820705;
		public static final int common_google_play_services_update_button =
			2131820706;
		public static final int common_google_play_services_update_text =
			2131820707;

		public static final int common_google_play_services_update_title =
			2131820708;
		public static final int common_google_play_services_updating_text =
			2131820709;

		public static final int common_google_play_services_wear_update_text =
			2131820710;

		public static final int common_open_on_phone = 2131820711;

		public static final int common_signin_button_text = 2131820712;

		public static final int common_signin_button_text_long = 2131820713;

		public static final int gcm_fallback_notification_channel_label =
			2131820933;
		public static final int lib_ad;
		public static final int lib_add_favorite = 2131821029;
		public static final int lib_and_more = 2131821030;
		public static final int lib_announce;
		public static final int lib_cancel;
		public static final int lib_cheerst_fan_ranking = 2131821033;
		public static final int lib_cheerst_favorite;
		public static final int lib_cheerst_share;
		public static final int lib_close;
		public static final int lib_confirm;
		public static final int lib_contributor_fogg = 2131821038;
		public static final int lib_contributor_idle = 2131821039;
		public static final int lib_contributor_manager = 2131821040;
		public static final int lib_contributor_user = 2131821041;
		public static final int lib_date_format_md = 2131821042;
		public static final int lib_date_format_ymd;
		public static final int lib_digit_3;
		public static final int lib_done_event;

		public static final int lib_done_event_ranking;
		public static final int lib_done_streaming = 2131821047;
		public static final int lib_enter_the_room;
		public static final int lib_err_entry;
		public static final int lib_err_file;
		public static final int lib_err_io_exception = 2131821051;
		public static final int lib_err_permission;
		public static final int lib_err_response;
		public static final int lib_from = 2131821054;
		public static final int lib_item_live_collaboration;
		public static final int lib_left_time;
		public static final int lib_live_event;
		public static final int lib_live_event_in;
		public static final int lib_live_event_out;
		public static final int lib_live_event_top;
		public static final int lib_news_today = 2131821061;

		public static final int lib_no;
		public static final int lib_notice_streaming = 2131821063;

		public static final int lib_ok;
		public static final int lib_percent;
		public static final int lib_prize_status_1;
		public static final int lib_prize_status_2;
		public static final int lib_prize_status_3;
		public static final int lib_prize_status_4;
		public static final int lib_prize_status_5;
		public static final int lib_separator_v = 2131821071;
		public static final int lib_share = 2131821072;
		public static final int lib_yes;
		public static final int new_comment_count = 2131821174;
		public static final int on_sale;
		public static final int pre_sale;
		public static final int status_bar_notification_info_overflow =
			2131821426;
		public static final int supporter_discount;
		public static final int supporter_only;
		public static final int unavailable;
		static {
			lib_ad = 2131821028;
			lib_announce = 2131821031;
			lib_cancel = 2131821032;
			lib_cheerst_favorite = 2131821034;
			lib_cheerst_share = 2131821035;
			lib_close = 2131821036;

			lib_confirm = 2131821037;

			lib_date_format_ymd = 2131821043;

			lib_digit_3 = 2131821044;

			lib_done_event = 2131821045;

			lib_done_event_ranking = 2131821046;

			lib_enter_the_room = 2131821048;

			lib_err_entry = 2131821049;
			lib_err_file = 2131821050;

			lib_err_permission = 2131821052;

			lib_err_response = 2131821053;

			lib_item_live_collaboration = 2131821055;
			lib_left_time = 2131821056;

			lib_live_event = 2131821057;

			lib_live_event_in = 2131821058;

			lib_live_event_out = 2131821059;

			lib_live_event_top = 2131821060;

			lib_no = 2131821062;

			lib_ok = 2131821064;

			lib_percent = 2131821065;

			lib_prize_status_1 = 2131821066;

			lib_prize_status_2 = 2131821067;

			lib_prize_status_3 = 2131821068;

			lib_prize_status_4 = 2131821069;

			lib_prize_status_5 = 2131821070;

			lib_yes = 2131821073;
			on_sale = 2131821233;
			pre_sale = 2131821276;
			supporter_discount = 2131821456;
			supporter_only = 2131821458;
			unavailable = 2131821645;
		}

		private string() {
		}
	}

	public static final class style {

		public static final int Base_CardView = 2131886098;

		public static final int CardView = 2131886283;

		public static final int CardView_Dark = 2131886284;

		public static final int CardView_Light = 2131886285;
		public static final int Theme_CustomProgressDialog;
		public static final int TextAppearance_Compat_Notification = 2131886447;
		public static final int TextAppearance_Compat_Notification_Info =
			2131886448;
		public static final int TextAppearance_Compat_Notification_Info_Media =
			2131886449;
		public static final int TextAppearance_Compat_Notification_Line2 =
			2131886450;
		public static final int TextAppearance_Compat_Notification_Line2_Media =
			2131886451;
		public static final int TextAppearance_Compat_Notification_Media =
			2131886452;
		public static final int TextAppearance_Compat_Notification_Time =
			2131886453;
		public static final int TextAppearance_Compat_Notification_Time_Media =
			2131886454;
		public static final int TextAppearance_Compat_Notification_Title =
			2131886455;
		public static final int TextAppearance_Compat_Notification_Title_Media =
			2131886456;

		public static final int Widget_Compat_NotificationActionContainer =
			2131886641;
		public static final int Widget_Compat_NotificationActionText =
			2131886642;
		public static final int Widget_Support_CoordinatorLayout = 2131886690;
		static {
			Theme_CustomProgressDialog = 2131886510;
		}

		private style() {
		}
	}

	/**
	 * Attribute arrays and the offsets of each attribute within them.
	 */
	public static final class styleable {

		public static final int[] CardView =
			{ android.R.attr.minWidth, android.R.attr.minHeight,
				R.attr.cardBackgroundColor, R.attr.cardCornerRadius,
				R.attr.cardElevation, R.attr.cardMaxElevation,
				R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding,
				R.attr.contentPadding, R.attr.contentPaddingBottom,
				R.attr.contentPaddingLeft, R.attr.contentPaddingRight,
				R.attr.contentPaddingTop };

		public static final int CardView_android_minWidth = 0;
		public static final int CardView_android_minHeight = 1;
		public static final int CardView_cardBackgroundColor = 2;
		public static final int CardView_cardCornerRadius = 3;
		public static final int CardView_cardElevation = 4;
		public static final int CardView_cardMaxElevation = 5;
		public static final int CardView_cardPreventCornerOverlap = 6;
		public static final int CardView_cardUseCompatPadding = 7;
		public static final int CardView_contentPadding = 8;
		public static final int CardView_contentPaddingBottom = 9;
		public static final int CardView_contentPaddingLeft = 10;
		public static final int CardView_contentPaddingRight = 11;
		public static final int CardView_contentPaddingTop = 12;

		public static final int[] CheerzGridView = { R.attr.numColumns };

		public static final int CheerzGridView_numColumns = 0;

		public static final int[] ColorStateListItem =
			{ android.R.attr.color, android.R.attr.alpha, R.attr.alpha };

		public static final int ColorStateListItem_alpha = 2;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_android_color = 0;

		public static final int[] CoordinatorLayout =
			{ R.attr.keylines, R.attr.statusBarBackground };
		public static final int[] CoordinatorLayout_Layout =
			{ android.R.attr.layout_gravity, R.attr.layout_anchor,
				R.attr.layout_anchorGravity, R.attr.layout_behavior,
				R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge,
				R.attr.layout_keyline };
		public static final int CoordinatorLayout_Layout_android_layout_gravity =
			0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;

		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

		public static final int CoordinatorLayout_Layout_layout_behavior = 3;

		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges =
			4;

		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

		public static final int CoordinatorLayout_Layout_layout_keyline = 6;

		public static final int CoordinatorLayout_keylines = 0;

		public static final int CoordinatorLayout_statusBarBackground = 1;

		public static final int[] FeedView = { R.attr.cols };

		public static final int FeedView_cols;

		public static final int[] FixedRatioImageView = {
			R.attr.force_mask,
			R.attr.height_ratio,
			R.attr.mask_drawable,
			R.attr.max_ratio
		};
		public static final int FixedRatioImageView_force_mask;
		public static final int FixedRatioImageView_height_ratio;
		public static final int FixedRatioImageView_mask_drawable;
		public static final int FixedRatioImageView_max_ratio;

		public static final int[] FlowLayout =
			{ android.R.attr.gravity, 2130969019, 2130969108 };
		public static final int[] FlowLayout_Layout =
			{ android.R.attr.layout_gravity };
		public static final int FlowLayout_android_gravity;
		public static final int FlowLayout_Layout_android_layout_gravity;
		public static final int FlowLayout_itemSpacing = 1;
		public static final int FlowLayout_lineSpacing = 2;

		public static final int[] FontFamily = {
			R.attr.fontProviderAuthority,
			R.attr.fontProviderCerts,
			R.attr.fontProviderFetchStrategy,
			R.attr.fontProviderFetchTimeout,
			R.attr.fontProviderPackage,
			R.attr.fontProviderQuery,
			2130968945
		};

		public static final int[] FontFamilyFont = {
			android.R.attr.font,
			android.R.attr.fontWeight,
			android.R.attr.fontStyle,
			android.R.attr.ttcIndex,
			android.R.attr.fontVariationSettings,
			R.attr.font,
			R.attr.fontStyle,
			R.attr.fontVariationSettings,
			R.attr.fontWeight,
			R.attr.ttcIndex
		};

		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings =
			4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;

		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int FontFamily_fontProviderSystemFontFamily = 6;

		public static final int[] FullScreenLayout_Layout =
			{ R.attr.layout_ignoreInsets };

		public static final int FullScreenLayout_Layout_layout_ignoreInsets = 0;

		public static final int[] GradientColor = {
			android.R.attr.startColor,
			android.R.attr.endColor,
			android.R.attr.type,
			android.R.attr.centerX,
			android.R.attr.centerY,
			android.R.attr.gradientRadius,
			android.R.attr.tileMode,
			android.R.attr.centerColor,
			android.R.attr.startX,
			android.R.attr.startY,
			android.R.attr.endX,
			android.R.attr.endY
		};
		public static final int GradientColor_android_centerColor = 7;
		public static final int GradientColor_android_centerX = 3;
		public static final int GradientColor_android_centerY = 4;
		public static final int GradientColor_android_endColor = 1;
		public static final int GradientColor_android_endX = 10;
		public static final int GradientColor_android_endY = 11;
		public static final int GradientColor_android_gradientRadius = 5;
		public static final int GradientColor_android_startColor = 0;
		public static final int GradientColor_android_startX = 8;
		public static final int GradientColor_android_startY = 9;
		public static final int GradientColor_android_tileMode = 6;
		public static final int GradientColor_android_type = 2;
		public static final int[] GradientColorItem =
			{ android.R.attr.color, android.R.attr.offset };

		public static final int GradientColorItem_android_color = 0;
		public static final int GradientColorItem_android_offset = 1;

		public static final int[] LoadingImageView = {
			R.attr.circleCrop,
			R.attr.imageAspectRatio,
			R.attr.imageAspectRatioAdjust
		};

		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;

		public static final int[] RecyclerView = {
			android.R.attr.orientation,
			android.R.attr.clipToPadding,
			android.R.attr.descendantFocusability,
			R.attr.fastScrollEnabled,
			R.attr.fastScrollHorizontalThumbDrawable,
			R.attr.fastScrollHorizontalTrackDrawable,
			R.attr.fastScrollVerticalThumbDrawable,
			R.attr.fastScrollVerticalTrackDrawable,
			R.attr.layoutManager,
			R.attr.reverseLayout,
			R.attr.spanCount,
			R.attr.stackFromEnd
		};
		public static final int RecyclerView_android_clipToPadding = 1;
		public static final int RecyclerView_android_descendantFocusability = 2;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 3;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static final int RecyclerView_layoutManager = 8;
		public static final int RecyclerView_reverseLayout = 9;
		public static final int RecyclerView_spanCount = 10;
		public static final int RecyclerView_stackFromEnd = 11;

		public static final int[] SignInButton = { R.attr.buttonSize,
				R.attr.colorScheme, R.attr.scopeUris };

		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;

		public static final int[] StaggeredGridView = { R.attr.column_count,
				R.attr.column_count_landscape, R.attr.column_count_portrait,
				R.attr.grid_paddingBottom, R.attr.grid_paddingLeft,
				R.attr.grid_paddingRight, R.attr.grid_paddingTop,
				R.attr.item_margin };

		public static final int StaggeredGridView_column_count = 0;
		public static final int StaggeredGridView_column_count_landscape = 1;
		public static final int StaggeredGridView_column_count_portrait = 2;
		public static final int StaggeredGridView_grid_paddingBottom = 3;
		public static final int StaggeredGridView_grid_paddingLeft = 4;
		public static final int StaggeredGridView_grid_paddingRight = 5;
		public static final int StaggeredGridView_grid_paddingTop = 6;
		public static final int StaggeredGridView_item_margin = 7;

		static {
			FeedView_cols = 0;
			FixedRatioImageView_force_mask = 0;
			FixedRatioImageView_height_ratio = 1;
			FixedRatioImageView_mask_drawable = 2;
			FixedRatioImageView_max_ratio = 3;
			FlowLayout_Layout_android_layout_gravity = 0;
			FlowLayout_android_gravity = 0;
		}

		private styleable() {
		}
	}
}
