/*
 * Holds integer identifiers for string resources as static fields of one final class, so callers
 * name each string and pass the number to an Android resource lookup such as Resources.getString.
 * Most fields get their value in the declaration. The rest are declared blank and are set in the
 * static block at the end, which the JVM runs once when the class is first initialized. The class
 * keeps no other state and has no behavior.
 */
package com.google.android.material;

/**
 * Final with a private constructor, so the class can be neither extended nor instantiated, and
 * every member is reached statically.
 */
public final class R$string {
    /**
     * A field initialized in place with a literal is a compile-time constant, so javac copies its
     * value into any class that reads it. That class keeps the old number until it is recompiled,
     * even if this one changes.
     */
    public static final int abc_action_bar_home_description = 2131951618;
    public static final int abc_action_bar_up_description = 2131951619;
    public static final int abc_action_menu_overflow_description = 2131951620;
    public static final int abc_action_mode_done = 2131951621;
    public static final int abc_activity_chooser_view_see_all = 2131951622;
    public static final int abc_activitychooserview_choose_application = 2131951623;
    public static final int abc_capital_off = 2131951624;
    public static final int abc_capital_on = 2131951625;
    public static final int abc_menu_alt_shortcut_label = 2131951626;
    public static final int abc_menu_ctrl_shortcut_label = 2131951627;
    public static final int abc_menu_delete_shortcut_label = 2131951628;
    public static final int abc_menu_enter_shortcut_label = 2131951629;
    public static final int abc_menu_function_shortcut_label = 2131951630;
    public static final int abc_menu_meta_shortcut_label = 2131951631;
    public static final int abc_menu_shift_shortcut_label = 2131951632;
    public static final int abc_menu_space_shortcut_label = 2131951633;
    public static final int abc_menu_sym_shortcut_label = 2131951634;
    public static final int abc_prepend_shortcut_label = 2131951635;
    public static final int abc_search_hint = 2131951636;
    public static final int abc_searchview_description_clear = 2131951637;
    public static final int abc_searchview_description_query = 2131951638;
    public static final int abc_searchview_description_search = 2131951639;
    public static final int abc_searchview_description_submit = 2131951640;
    public static final int abc_searchview_description_voice = 2131951641;
    public static final int abc_shareactionprovider_share_with = 2131951642;
    public static final int abc_shareactionprovider_share_with_application = 2131951643;
    public static final int abc_toolbar_collapse_description = 2131951644;
    /**
     * Values rise with the alphabetical order of the names but leave gaps: the field above is
     * 2131951644 and this one is 2131951684. An identifier therefore cannot be derived from a
     * neighbour by adding an offset.
     */
    public static final int appbar_scrolling_view_behavior = 2131951684;
    public static final int bottom_sheet_behavior = 2131951727;
    /**
     * Blank final with no initializer, so it is not a compile-time constant. Readers load it from
     * this class at run time instead of inlining it, and it cannot be used as a case label in a
     * switch.
     */
    public static final int character_counter_content_description;
    public static final int character_counter_overflowed_content_description;
    public static final int character_counter_pattern;
    public static final int chip_text = 2131951780;
    public static final int clear_text_end_icon_content_description;
    public static final int error_icon_content_description;
    public static final int exposed_dropdown_menu_content_description;
    public static final int fab_transformation_scrim_behavior = 2131951991;
    public static final int fab_transformation_sheet_behavior = 2131951992;
    public static final int hide_bottom_view_on_scroll_behavior = 2131952164;
    public static final int icon_content_description = 2131952173;
    public static final int item_view_role_description = 2131952206;
    public static final int material_slider_range_end = 2131952274;
    public static final int material_slider_range_start = 2131952275;
    public static final int mtrl_badge_numberless_content_description = 2131952466;
    /**
     * Assigned later, yet its value still fits the ordering: 2131952467, between 2131952466 above
     * and 2131952468 below.
     */
    public static final int mtrl_chip_close_icon_content_description;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131952468;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131952469;
    public static final int mtrl_picker_a11y_next_month = 2131952470;
    public static final int mtrl_picker_a11y_prev_month = 2131952471;
    public static final int mtrl_picker_announce_current_selection;
    public static final int mtrl_picker_cancel = 2131952473;
    public static final int mtrl_picker_confirm = 2131952474;
    public static final int mtrl_picker_date_header_selected = 2131952475;
    public static final int mtrl_picker_date_header_title = 2131952476;
    public static final int mtrl_picker_date_header_unselected = 2131952477;
    public static final int mtrl_picker_day_of_week_column_header;
    public static final int mtrl_picker_invalid_format = 2131952479;
    public static final int mtrl_picker_invalid_format_example = 2131952480;
    public static final int mtrl_picker_invalid_format_use = 2131952481;
    public static final int mtrl_picker_invalid_range = 2131952482;
    public static final int mtrl_picker_navigate_to_year_description;
    public static final int mtrl_picker_out_of_range = 2131952484;
    public static final int mtrl_picker_range_header_only_end_selected = 2131952485;
    public static final int mtrl_picker_range_header_only_start_selected = 2131952486;
    public static final int mtrl_picker_range_header_selected = 2131952487;
    public static final int mtrl_picker_range_header_title = 2131952488;
    public static final int mtrl_picker_range_header_unselected = 2131952489;
    public static final int mtrl_picker_save = 2131952490;
    public static final int mtrl_picker_text_input_date_hint = 2131952491;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131952492;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131952493;
    public static final int mtrl_picker_text_input_day_abbr = 2131952494;
    public static final int mtrl_picker_text_input_month_abbr = 2131952495;
    public static final int mtrl_picker_text_input_year_abbr = 2131952496;
    public static final int mtrl_picker_toggle_to_calendar_input_mode;
    public static final int mtrl_picker_toggle_to_day_selection;
    public static final int mtrl_picker_toggle_to_text_input_mode;
    public static final int mtrl_picker_toggle_to_year_selection;
    public static final int password_toggle_content_description;
    public static final int path_password_eye = 2131952564;
    public static final int path_password_eye_mask_strike_through = 2131952565;
    public static final int path_password_eye_mask_visible = 2131952566;
    public static final int path_password_strike_through = 2131952567;
    public static final int search_menu_title = 2131952689;
    public static final int status_bar_notification_info_overflow = 2131952744;

    /**
     * Never called; it exists so that no instance can be created from outside.
     */
    private R$string() {
    }

    static {
        // Each blank final above must be assigned exactly once here, or the class fails to
        // compile. Adding a new blank field means adding its assignment to this block.
        character_counter_content_description = 2131951771;
        character_counter_overflowed_content_description = 2131951772;
        character_counter_pattern = 2131951773;
        clear_text_end_icon_content_description = 2131951784;
        error_icon_content_description = 2131951951;
        exposed_dropdown_menu_content_description = 2131951990;
        // Statement order here has no effect on the results, since each one stores a literal and
        // none reads another field.
        mtrl_chip_close_icon_content_description = 2131952467;
        mtrl_picker_announce_current_selection = 2131952472;
        mtrl_picker_day_of_week_column_header = 2131952478;
        mtrl_picker_navigate_to_year_description = 2131952483;
        mtrl_picker_toggle_to_calendar_input_mode = 2131952497;
        mtrl_picker_toggle_to_day_selection = 2131952498;
        mtrl_picker_toggle_to_text_input_mode = 2131952499;
        mtrl_picker_toggle_to_year_selection = 2131952500;
        // Once the block finishes, every field holds its final value. Code that reads a field here
        // during a circular static initialization, before that point, sees 0.
        password_toggle_content_description = 2131952562;
    }
}
