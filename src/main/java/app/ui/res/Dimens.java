/*
 * Maps each listed name to a fixed int value and does nothing else: there are no methods, only
 * public static final int fields that other code reads by name. Most fields get their value
 * inline, so they are compile-time constants. Twenty-four are left blank at their declaration and
 * get their value in the static block at the end, which makes them ordinary runtime reads. Taken
 * in declaration order the values always increase, and each blank field's value falls in the slot
 * its neighbours leave open, so the whole table stays sorted and free of repeats.
 */
package app.ui.res;

/**
 * Declared final so it cannot be subclassed; every member is static, so code uses it as
 * Dimens.name and never needs an instance.
 */
public final class Dimens {
    /**
     * The 78 abc_ names on this line through the one before action_bar_size hold 78 consecutive
     * values, 2131099684 up to 2131099761, in the same alphabetical order as the names. A new
     * entry in this run would have to shift later values or use a number no other field holds.
     */
    public static final int abc_action_bar_content_inset_material = 2131099684;
    public static final int abc_action_bar_content_inset_with_nav = 2131099685;
    public static final int abc_action_bar_default_height_material = 2131099686;
    public static final int abc_action_bar_default_padding_end_material = 2131099687;
    public static final int abc_action_bar_default_padding_start_material = 2131099688;
    public static final int abc_action_bar_elevation_material = 2131099689;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131099690;
    public static final int abc_action_bar_overflow_padding_end_material = 2131099691;
    public static final int abc_action_bar_overflow_padding_start_material = 2131099692;
    public static final int abc_action_bar_stacked_max_height = 2131099693;
    public static final int abc_action_bar_stacked_tab_max_width = 2131099694;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099695;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131099696;
    public static final int abc_action_button_min_height_material = 2131099697;
    public static final int abc_action_button_min_width_material = 2131099698;
    public static final int abc_action_button_min_width_overflow_material = 2131099699;
    public static final int abc_alert_dialog_button_bar_height = 2131099700;
    public static final int abc_alert_dialog_button_dimen = 2131099701;
    public static final int abc_button_inset_horizontal_material = 2131099702;
    public static final int abc_button_inset_vertical_material = 2131099703;
    public static final int abc_button_padding_horizontal_material = 2131099704;
    public static final int abc_button_padding_vertical_material = 2131099705;
    public static final int abc_cascading_menus_min_smallest_width = 2131099706;
    public static final int abc_config_prefDialogWidth = 2131099707;
    public static final int abc_control_corner_material = 2131099708;
    public static final int abc_control_inset_material = 2131099709;
    public static final int abc_control_padding_material = 2131099710;
    public static final int abc_dialog_corner_radius_material = 2131099711;
    public static final int abc_dialog_fixed_height_major = 2131099712;
    public static final int abc_dialog_fixed_height_minor = 2131099713;
    public static final int abc_dialog_fixed_width_major = 2131099714;
    public static final int abc_dialog_fixed_width_minor = 2131099715;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099716;
    public static final int abc_dialog_list_padding_top_no_title = 2131099717;
    public static final int abc_dialog_min_width_major = 2131099718;
    public static final int abc_dialog_min_width_minor = 2131099719;
    public static final int abc_dialog_padding_material = 2131099720;
    public static final int abc_dialog_padding_top_material = 2131099721;
    public static final int abc_dialog_title_divider_material = 2131099722;
    public static final int abc_disabled_alpha_material_dark = 2131099723;
    public static final int abc_disabled_alpha_material_light = 2131099724;
    public static final int abc_dropdownitem_icon_width = 2131099725;
    public static final int abc_dropdownitem_text_padding_left = 2131099726;
    public static final int abc_dropdownitem_text_padding_right = 2131099727;
    public static final int abc_edit_text_inset_bottom_material = 2131099728;
    public static final int abc_edit_text_inset_horizontal_material = 2131099729;
    public static final int abc_edit_text_inset_top_material = 2131099730;
    public static final int abc_floating_window_z = 2131099731;
    public static final int abc_list_item_height_large_material = 2131099732;
    public static final int abc_list_item_height_material = 2131099733;
    public static final int abc_list_item_height_small_material = 2131099734;
    public static final int abc_list_item_padding_horizontal_material = 2131099735;
    public static final int abc_panel_menu_list_width = 2131099736;
    public static final int abc_progress_bar_height_material = 2131099737;
    public static final int abc_search_view_preferred_height = 2131099738;
    public static final int abc_search_view_preferred_width = 2131099739;
    public static final int abc_seekbar_track_background_height_material = 2131099740;
    public static final int abc_seekbar_track_progress_height_material = 2131099741;
    public static final int abc_select_dialog_padding_start_material = 2131099742;
    public static final int abc_switch_padding = 2131099743;
    public static final int abc_text_size_body_1_material = 2131099744;
    public static final int abc_text_size_body_2_material = 2131099745;
    public static final int abc_text_size_button_material = 2131099746;
    public static final int abc_text_size_caption_material = 2131099747;
    public static final int abc_text_size_display_1_material = 2131099748;
    public static final int abc_text_size_display_2_material = 2131099749;
    public static final int abc_text_size_display_3_material = 2131099750;
    public static final int abc_text_size_display_4_material = 2131099751;
    public static final int abc_text_size_headline_material = 2131099752;
    public static final int abc_text_size_large_material = 2131099753;
    public static final int abc_text_size_medium_material = 2131099754;
    public static final int abc_text_size_menu_header_material = 2131099755;
    public static final int abc_text_size_menu_material = 2131099756;
    public static final int abc_text_size_small_material = 2131099757;
    public static final int abc_text_size_subhead_material = 2131099758;
    public static final int abc_text_size_subtitle_material_toolbar = 2131099759;
    public static final int abc_text_size_title_material = 2131099760;
    public static final int abc_text_size_title_material_toolbar = 2131099761;
    /**
     * This value is 2131099762 and the next line jumps to 2131099769, so the table is not
     * contiguous. Never work out a field's value by adding one to its neighbour; read the field
     * itself.
     */
    public static final int action_bar_size = 2131099762;
    public static final int appcompat_dialog_background_inset = 2131099769;
    /**
     * The three cardview_ values are consecutive, 2131099772 to 2131099774, and the compat_ run
     * after them starts well above that at 2131099801.
     */
    public static final int cardview_compat_inset_shadow = 2131099772;
    public static final int cardview_default_elevation = 2131099773;
    public static final int cardview_default_radius = 2131099774;
    /**
     * The seven compat_ fields hold 2131099801 through 2131099807 with no gaps, again in name
     * order.
     */
    public static final int compat_button_inset_horizontal_material = 2131099801;
    public static final int compat_button_inset_vertical_material = 2131099802;
    public static final int compat_button_padding_horizontal_material = 2131099803;
    public static final int compat_button_padding_vertical_material = 2131099804;
    public static final int compat_control_corner_material = 2131099805;
    public static final int compat_notification_large_icon_max_height = 2131099806;
    public static final int compat_notification_large_icon_max_width = 2131099807;
    /**
     * Holds 2131099820. The next field, design_appbar_elevation, takes 2131099821 from the static
     * block, so the ascending order carries on across inline and blank fields alike.
     */
    public static final int default_dimension = 2131099820;
    /**
     * A blank final: it has no initializer here, so it is not a constant expression. Callers read
     * it from this class at runtime instead of having the number copied into their own class
     * files, and it cannot serve as a switch case label or annotation value. Java requires it to
     * be assigned exactly once in the static block. Dropping that assignment, or adding a second
     * one, fails compilation.
     */
    public static final int design_appbar_elevation;
    /**
     * An inline constant such as this one is copied as the literal 2131099822 into any class that
     * references it when that class is compiled. Changing the number here without recompiling
     * those classes leaves them using the old value; blank finals like the one above do not have
     * that problem.
     */
    public static final int design_bottom_navigation_active_item_max_width = 2131099822;
    public static final int design_bottom_navigation_active_item_min_width = 2131099823;
    public static final int design_bottom_navigation_active_text_size = 2131099824;
    public static final int design_bottom_navigation_elevation = 2131099825;
    public static final int design_bottom_navigation_height = 2131099826;
    public static final int design_bottom_navigation_icon_size = 2131099827;
    public static final int design_bottom_navigation_item_max_width = 2131099828;
    public static final int design_bottom_navigation_item_min_width = 2131099829;
    public static final int design_bottom_navigation_margin = 2131099830;
    public static final int design_bottom_navigation_shadow_height = 2131099831;
    public static final int design_bottom_navigation_text_size = 2131099832;
    public static final int design_bottom_sheet_elevation = 2131099833;
    public static final int design_bottom_sheet_modal_elevation = 2131099834;
    /**
     * Blank final; its value 2131099835 is assigned later and fits between 2131099834 on the line
     * before and 2131099836 on the line after.
     */
    public static final int design_bottom_sheet_peek_height_min;
    public static final int design_fab_border_width = 2131099836;
    public static final int design_fab_elevation = 2131099837;
    public static final int design_fab_image_size = 2131099838;
    /**
     * This blank final and the next receive 2131099839 and 2131099840 in the static block, filling
     * the gap between 2131099838 and 2131099841.
     */
    public static final int design_fab_size_mini;
    public static final int design_fab_size_normal;
    public static final int design_fab_translation_z_hovered_focused = 2131099841;
    public static final int design_fab_translation_z_pressed = 2131099842;
    public static final int design_navigation_elevation = 2131099843;
    public static final int design_navigation_icon_padding = 2131099844;
    /**
     * Blank final assigned 2131099845, the single value between its inline neighbours 2131099844
     * and 2131099846.
     */
    public static final int design_navigation_icon_size;
    public static final int design_navigation_item_horizontal_padding = 2131099846;
    public static final int design_navigation_item_icon_padding = 2131099847;
    public static final int design_navigation_max_width = 2131099848;
    public static final int design_navigation_padding_bottom = 2131099849;
    public static final int design_navigation_separator_vertical_padding = 2131099850;
    public static final int design_snackbar_action_inline_max_width = 2131099851;
    public static final int design_snackbar_action_text_color_alpha = 2131099852;
    public static final int design_snackbar_background_corner_radius = 2131099853;
    public static final int design_snackbar_elevation = 2131099854;
    public static final int design_snackbar_extra_spacing_horizontal = 2131099855;
    public static final int design_snackbar_max_width = 2131099856;
    public static final int design_snackbar_min_width = 2131099857;
    public static final int design_snackbar_padding_horizontal = 2131099858;
    /**
     * This blank final and the next take 2131099859 and 2131099860, the two values between
     * 2131099858 on the line before and 2131099861 after them.
     */
    public static final int design_snackbar_padding_vertical;
    public static final int design_snackbar_padding_vertical_2lines;
    public static final int design_snackbar_text_size = 2131099861;
    public static final int design_tab_max_width = 2131099862;
    /**
     * Blank final assigned 2131099863, between design_tab_max_width at 2131099862 and
     * design_tab_text_size at 2131099864.
     */
    public static final int design_tab_scrollable_min_width;
    public static final int design_tab_text_size = 2131099864;
    /**
     * This blank final and the next take 2131099865 and 2131099866, so the design_ run ends at
     * 2131099866 with no gaps from 2131099821.
     */
    public static final int design_tab_text_size_2line;
    public static final int design_textinput_caption_translate_y;
    /**
     * These two hold 2131099867 and 2131099868. The fastscroll_ fields after them restart at
     * 2131099891, another place where the sequence skips numbers.
     */
    public static final int disabled_alpha_material_dark = 2131099867;
    public static final int disabled_alpha_material_light = 2131099868;
    public static final int fastscroll_default_thickness = 2131099891;
    public static final int fastscroll_margin = 2131099892;
    public static final int fastscroll_minimum_range = 2131099893;
    /**
     * The highlight_ and hint_ fields run from 2131099894 to 2131099900. The item_touch_helper_
     * fields then start at 2131099902, so 2131099901 is not used in this table.
     */
    public static final int highlight_alpha_material_colored = 2131099894;
    public static final int highlight_alpha_material_dark = 2131099895;
    public static final int highlight_alpha_material_light = 2131099896;
    public static final int hint_alpha_material_dark = 2131099897;
    public static final int hint_alpha_material_light = 2131099898;
    public static final int hint_pressed_alpha_material_dark = 2131099899;
    public static final int hint_pressed_alpha_material_light = 2131099900;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099902;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131099903;
    public static final int item_touch_helper_swipe_escape_velocity = 2131099904;
    /**
     * The value jumps here from 2131099904 on the line before to 2131100086, a step of 182. The
     * material_ fields then run consecutively to 2131100090.
     */
    public static final int material_emphasis_disabled = 2131100086;
    public static final int material_emphasis_high_type = 2131100087;
    public static final int material_emphasis_medium = 2131100088;
    public static final int material_text_view_test_line_height = 2131100089;
    public static final int material_text_view_test_line_height_override = 2131100090;
    /**
     * From this line to mtrl_toolbar_default_height there are 162 mtrl_ fields holding the 162
     * consecutive values 2131100091 to 2131100252. Fourteen of them are blank finals whose values
     * fill the gaps in the inline values, so inline and static-block values together leave no hole
     * in that range.
     */
    public static final int mtrl_alert_dialog_background_inset_bottom = 2131100091;
    public static final int mtrl_alert_dialog_background_inset_end = 2131100092;
    public static final int mtrl_alert_dialog_background_inset_start = 2131100093;
    public static final int mtrl_alert_dialog_background_inset_top = 2131100094;
    public static final int mtrl_alert_dialog_picker_background_inset = 2131100095;
    /**
     * These four blank finals take 2131100096 through 2131100099, between 2131100095 on the line
     * before and mtrl_badge_text_size at 2131100100.
     */
    public static final int mtrl_badge_horizontal_edge_offset;
    public static final int mtrl_badge_long_text_horizontal_padding;
    public static final int mtrl_badge_radius;
    public static final int mtrl_badge_text_horizontal_edge_offset;
    public static final int mtrl_badge_text_size = 2131100100;
    /**
     * Blank final assigned 2131100101, sitting between mtrl_badge_text_size at 2131100100 and
     * mtrl_bottomappbar_fabOffsetEndMode at 2131100102.
     */
    public static final int mtrl_badge_with_text_radius;
    public static final int mtrl_bottomappbar_fabOffsetEndMode = 2131100102;
    /**
     * Blank final assigned 2131100103, between 2131100102 and mtrl_bottomappbar_fab_cradle_margin
     * at 2131100104.
     */
    public static final int mtrl_bottomappbar_fab_bottom_margin;
    public static final int mtrl_bottomappbar_fab_cradle_margin = 2131100104;
    public static final int mtrl_bottomappbar_fab_cradle_rounded_corner_radius = 2131100105;
    public static final int mtrl_bottomappbar_fab_cradle_vertical_offset = 2131100106;
    public static final int mtrl_bottomappbar_height = 2131100107;
    public static final int mtrl_btn_corner_radius = 2131100108;
    public static final int mtrl_btn_dialog_btn_min_width = 2131100109;
    public static final int mtrl_btn_disabled_elevation = 2131100110;
    public static final int mtrl_btn_disabled_z = 2131100111;
    public static final int mtrl_btn_elevation = 2131100112;
    public static final int mtrl_btn_focused_z = 2131100113;
    public static final int mtrl_btn_hovered_z = 2131100114;
    public static final int mtrl_btn_icon_btn_padding_left = 2131100115;
    public static final int mtrl_btn_icon_padding = 2131100116;
    public static final int mtrl_btn_inset = 2131100117;
    public static final int mtrl_btn_letter_spacing = 2131100118;
    public static final int mtrl_btn_padding_bottom = 2131100119;
    public static final int mtrl_btn_padding_left = 2131100120;
    public static final int mtrl_btn_padding_right = 2131100121;
    public static final int mtrl_btn_padding_top = 2131100122;
    public static final int mtrl_btn_pressed_z = 2131100123;
    public static final int mtrl_btn_stroke_size = 2131100124;
    public static final int mtrl_btn_text_btn_icon_padding = 2131100125;
    public static final int mtrl_btn_text_btn_padding_left = 2131100126;
    public static final int mtrl_btn_text_btn_padding_right = 2131100127;
    public static final int mtrl_btn_text_size = 2131100128;
    public static final int mtrl_btn_z = 2131100129;
    public static final int mtrl_calendar_action_height = 2131100130;
    public static final int mtrl_calendar_action_padding = 2131100131;
    public static final int mtrl_calendar_bottom_padding = 2131100132;
    public static final int mtrl_calendar_content_padding = 2131100133;
    public static final int mtrl_calendar_day_corner = 2131100134;
    /**
     * Blank final assigned 2131100135, between mtrl_calendar_day_corner at 2131100134 and
     * mtrl_calendar_day_horizontal_padding at 2131100136.
     */
    public static final int mtrl_calendar_day_height;
    public static final int mtrl_calendar_day_horizontal_padding = 2131100136;
    public static final int mtrl_calendar_day_today_stroke = 2131100137;
    public static final int mtrl_calendar_day_vertical_padding = 2131100138;
    public static final int mtrl_calendar_day_width = 2131100139;
    public static final int mtrl_calendar_days_of_week_height = 2131100140;
    public static final int mtrl_calendar_dialog_background_inset = 2131100141;
    public static final int mtrl_calendar_header_content_padding = 2131100142;
    public static final int mtrl_calendar_header_content_padding_fullscreen = 2131100143;
    public static final int mtrl_calendar_header_divider_thickness = 2131100144;
    public static final int mtrl_calendar_header_height = 2131100145;
    public static final int mtrl_calendar_header_height_fullscreen = 2131100146;
    public static final int mtrl_calendar_header_selection_line_height = 2131100147;
    public static final int mtrl_calendar_header_text_padding = 2131100148;
    public static final int mtrl_calendar_header_toggle_margin_bottom = 2131100149;
    public static final int mtrl_calendar_header_toggle_margin_top = 2131100150;
    public static final int mtrl_calendar_landscape_header_width = 2131100151;
    public static final int mtrl_calendar_maximum_default_fullscreen_minor_axis = 2131100152;
    public static final int mtrl_calendar_month_horizontal_padding = 2131100153;
    public static final int mtrl_calendar_month_vertical_padding = 2131100154;
    public static final int mtrl_calendar_navigation_bottom_padding = 2131100155;
    public static final int mtrl_calendar_navigation_height = 2131100156;
    public static final int mtrl_calendar_navigation_top_padding = 2131100157;
    public static final int mtrl_calendar_pre_l_text_clip_padding = 2131100158;
    public static final int mtrl_calendar_selection_baseline_to_top_fullscreen = 2131100159;
    public static final int mtrl_calendar_selection_text_baseline_to_bottom = 2131100160;
    public static final int mtrl_calendar_selection_text_baseline_to_bottom_fullscreen = 2131100161;
    public static final int mtrl_calendar_selection_text_baseline_to_top = 2131100162;
    public static final int mtrl_calendar_text_input_padding_top = 2131100163;
    public static final int mtrl_calendar_title_baseline_to_top = 2131100164;
    public static final int mtrl_calendar_title_baseline_to_top_fullscreen = 2131100165;
    public static final int mtrl_calendar_year_corner = 2131100166;
    public static final int mtrl_calendar_year_height = 2131100167;
    public static final int mtrl_calendar_year_horizontal_padding = 2131100168;
    public static final int mtrl_calendar_year_vertical_padding = 2131100169;
    public static final int mtrl_calendar_year_width = 2131100170;
    public static final int mtrl_card_checked_icon_margin = 2131100171;
    public static final int mtrl_card_checked_icon_size = 2131100172;
    public static final int mtrl_card_corner_radius = 2131100173;
    public static final int mtrl_card_dragged_z = 2131100174;
    public static final int mtrl_card_elevation = 2131100175;
    public static final int mtrl_card_spacing = 2131100176;
    public static final int mtrl_chip_pressed_translation_z = 2131100177;
    public static final int mtrl_chip_text_size = 2131100178;
    /**
     * This blank final gets 2131100179 and the one two lines down gets 2131100181, on either side
     * of the inline 2131100180 between them.
     */
    public static final int mtrl_exposed_dropdown_menu_popup_elevation;
    public static final int mtrl_exposed_dropdown_menu_popup_vertical_offset = 2131100180;
    public static final int mtrl_exposed_dropdown_menu_popup_vertical_padding;
    public static final int mtrl_extended_fab_bottom_padding = 2131100182;
    public static final int mtrl_extended_fab_corner_radius = 2131100183;
    public static final int mtrl_extended_fab_disabled_elevation = 2131100184;
    public static final int mtrl_extended_fab_disabled_translation_z = 2131100185;
    public static final int mtrl_extended_fab_elevation = 2131100186;
    public static final int mtrl_extended_fab_end_padding = 2131100187;
    public static final int mtrl_extended_fab_end_padding_icon = 2131100188;
    public static final int mtrl_extended_fab_icon_size = 2131100189;
    public static final int mtrl_extended_fab_icon_text_spacing = 2131100190;
    public static final int mtrl_extended_fab_min_height = 2131100191;
    public static final int mtrl_extended_fab_min_width = 2131100192;
    public static final int mtrl_extended_fab_start_padding = 2131100193;
    public static final int mtrl_extended_fab_start_padding_icon = 2131100194;
    public static final int mtrl_extended_fab_top_padding = 2131100195;
    public static final int mtrl_extended_fab_translation_z_base = 2131100196;
    public static final int mtrl_extended_fab_translation_z_hovered_focused = 2131100197;
    public static final int mtrl_extended_fab_translation_z_pressed = 2131100198;
    public static final int mtrl_fab_elevation = 2131100199;
    public static final int mtrl_fab_min_touch_target = 2131100200;
    public static final int mtrl_fab_translation_z_hovered_focused = 2131100201;
    public static final int mtrl_fab_translation_z_pressed = 2131100202;
    public static final int mtrl_high_ripple_default_alpha = 2131100203;
    public static final int mtrl_high_ripple_focused_alpha = 2131100204;
    public static final int mtrl_high_ripple_hovered_alpha = 2131100205;
    public static final int mtrl_high_ripple_pressed_alpha = 2131100206;
    public static final int mtrl_large_touch_target = 2131100207;
    public static final int mtrl_low_ripple_default_alpha = 2131100208;
    public static final int mtrl_low_ripple_focused_alpha = 2131100209;
    public static final int mtrl_low_ripple_hovered_alpha = 2131100210;
    public static final int mtrl_low_ripple_pressed_alpha = 2131100211;
    public static final int mtrl_min_touch_target_size = 2131100212;
    public static final int mtrl_navigation_elevation = 2131100213;
    public static final int mtrl_navigation_item_horizontal_padding = 2131100214;
    public static final int mtrl_navigation_item_icon_padding = 2131100215;
    public static final int mtrl_navigation_item_icon_size = 2131100216;
    public static final int mtrl_navigation_item_shape_horizontal_margin = 2131100217;
    public static final int mtrl_navigation_item_shape_vertical_margin = 2131100218;
    public static final int mtrl_shape_corner_size_large_component = 2131100219;
    public static final int mtrl_shape_corner_size_medium_component = 2131100220;
    /**
     * Blank final assigned 2131100221, between the medium_component value 2131100220 and
     * mtrl_slider_halo_radius at 2131100222.
     */
    public static final int mtrl_shape_corner_size_small_component;
    public static final int mtrl_slider_halo_radius = 2131100222;
    public static final int mtrl_slider_label_height = 2131100223;
    public static final int mtrl_slider_label_padding = 2131100224;
    public static final int mtrl_slider_label_radius = 2131100225;
    public static final int mtrl_slider_label_square_side = 2131100226;
    public static final int mtrl_slider_label_text_size = 2131100227;
    public static final int mtrl_slider_label_text_top_offset = 2131100228;
    public static final int mtrl_slider_label_top_offset = 2131100229;
    public static final int mtrl_slider_label_width = 2131100230;
    public static final int mtrl_slider_line_height = 2131100231;
    public static final int mtrl_slider_thumb_elevation = 2131100232;
    public static final int mtrl_slider_thumb_radius = 2131100233;
    public static final int mtrl_slider_track_side_padding = 2131100234;
    public static final int mtrl_slider_track_top = 2131100235;
    public static final int mtrl_slider_track_top_label = 2131100236;
    public static final int mtrl_slider_widget_height = 2131100237;
    public static final int mtrl_slider_widget_height_label = 2131100238;
    public static final int mtrl_snackbar_action_text_color_alpha = 2131100239;
    /**
     * Blank final assigned 2131100240, between 2131100239 on the line before and 2131100241 on the
     * line after.
     */
    public static final int mtrl_snackbar_background_corner_radius;
    public static final int mtrl_snackbar_background_overlay_color_alpha = 2131100241;
    public static final int mtrl_snackbar_margin = 2131100242;
    public static final int mtrl_switch_thumb_elevation = 2131100243;
    public static final int mtrl_textinput_box_corner_radius_medium = 2131100244;
    public static final int mtrl_textinput_box_corner_radius_small = 2131100245;
    /**
     * This blank final and the next two take 2131100246, 2131100247 and 2131100248, the three
     * values between 2131100245 and mtrl_textinput_end_icon_margin_start at 2131100249.
     */
    public static final int mtrl_textinput_box_label_cutout_padding;
    public static final int mtrl_textinput_box_stroke_width_default;
    public static final int mtrl_textinput_box_stroke_width_focused;
    public static final int mtrl_textinput_end_icon_margin_start = 2131100249;
    public static final int mtrl_textinput_outline_box_expanded_padding = 2131100250;
    public static final int mtrl_textinput_start_icon_margin_end = 2131100251;
    public static final int mtrl_toolbar_default_height = 2131100252;
    /**
     * The notification_ fields carry on straight from the mtrl_ run: 15 fields holding 2131100253
     * to 2131100267, one apart each.
     */
    public static final int notification_action_icon_size = 2131100253;
    public static final int notification_action_text_size = 2131100254;
    public static final int notification_big_circle_margin = 2131100255;
    public static final int notification_content_margin_start = 2131100256;
    public static final int notification_large_icon_height = 2131100257;
    public static final int notification_large_icon_width = 2131100258;
    public static final int notification_main_column_padding_top = 2131100259;
    public static final int notification_media_narrow_margin = 2131100260;
    public static final int notification_right_icon_size = 2131100261;
    public static final int notification_right_side_padding_top = 2131100262;
    public static final int notification_small_icon_background_padding = 2131100263;
    public static final int notification_small_icon_size_as_large = 2131100264;
    public static final int notification_subtext_size = 2131100265;
    public static final int notification_top_pad = 2131100266;
    public static final int notification_top_pad_large_text = 2131100267;
    /**
     * Holds 2131100296, after a step of 29 from the last notification_ value 2131100267. The
     * tooltip_ fields that follow start at 2131100307.
     */
    public static final int test_mtrl_calendar_day_cornerSize = 2131100296;
    /**
     * The eight tooltip_ fields hold 2131100307 to 2131100314 in order, the highest values in the
     * table.
     */
    public static final int tooltip_corner_radius = 2131100307;
    public static final int tooltip_horizontal_padding = 2131100308;
    public static final int tooltip_margin = 2131100309;
    public static final int tooltip_precise_anchor_extra_offset = 2131100310;
    public static final int tooltip_precise_anchor_threshold = 2131100311;
    public static final int tooltip_vertical_padding = 2131100312;
    public static final int tooltip_y_offset_non_touch = 2131100313;
    public static final int tooltip_y_offset_touch = 2131100314;

    static {
        // Runs once, when the class is initialized, and assigns the 24 blank finals in the order
        // written. Reading an inline constant does not start that initialization, because the
        // literal is already in the caller. Reading a blank final does start it, so these values
        // are always set before any caller can read them.
        design_appbar_elevation = 2131099821;
        design_bottom_sheet_peek_height_min = 2131099835;
        design_fab_size_mini = 2131099839;
        design_fab_size_normal = 2131099840;
        design_navigation_icon_size = 2131099845;
        design_snackbar_padding_vertical = 2131099859;
        design_snackbar_padding_vertical_2lines = 2131099860;
        design_tab_scrollable_min_width = 2131099863;
        design_tab_text_size_2line = 2131099865;
        design_textinput_caption_translate_y = 2131099866;
        // The mtrl_ assignments follow the same ascending order as their declarations, from
        // 2131100096 to 2131100248. Each number matches the gap its field leaves among the inline
        // mtrl_ values, which keeps the 2131100091 to 2131100252 range free of repeats.
        mtrl_badge_horizontal_edge_offset = 2131100096;
        mtrl_badge_long_text_horizontal_padding = 2131100097;
        mtrl_badge_radius = 2131100098;
        mtrl_badge_text_horizontal_edge_offset = 2131100099;
        mtrl_badge_with_text_radius = 2131100101;
        mtrl_bottomappbar_fab_bottom_margin = 2131100103;
        // 2131100135 sits one above mtrl_calendar_day_corner and one below
        // mtrl_calendar_day_horizontal_padding, matching where the field is declared.
        mtrl_calendar_day_height = 2131100135;
        mtrl_exposed_dropdown_menu_popup_elevation = 2131100179;
        mtrl_exposed_dropdown_menu_popup_vertical_padding = 2131100181;
        // 2131100221 matches the gap between the medium_component value 2131100220 and
        // mtrl_slider_halo_radius at 2131100222.
        mtrl_shape_corner_size_small_component = 2131100221;
        mtrl_snackbar_background_corner_radius = 2131100240;
        // These last three assignments, 2131100246 to 2131100248, close the final gap before
        // 2131100249.
        mtrl_textinput_box_label_cutout_padding = 2131100246;
        mtrl_textinput_box_stroke_width_default = 2131100247;
        mtrl_textinput_box_stroke_width_focused = 2131100248;
    }
}
