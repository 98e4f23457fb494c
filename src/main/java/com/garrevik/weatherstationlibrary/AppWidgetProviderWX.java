/*
 * Builds the RemoteViews for two widget families and pushes them to the widget host: a legacy
 * layout (single, tall or wide) filled with caller-supplied texts and line counts, and a "pro new"
 * layout made of one row per environment reading plus a sunrise, sunset and moon row. Every
 * lifecycle callback only hands the shared preferences to Alarms.setWidgetsAlarm, and the two
 * public update methods do the drawing from state objects that carry the widget ids and display
 * texts. Static fields cache the application context, preferences, resources, and text sizes and
 * scales derived from resources and display density, filled lazily and kept for the life of the
 * process. Two instance fields hold the pro-new rows built during one updateAppWidgetsProNew call
 * and are cleared at its end.
 */
package com.garrevik.weatherstationlibrary;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

public class AppWidgetProviderWX extends AppWidgetProvider {
    /**
     * Method names handed to RemoteViews.setFloat and setInt, which call the named View method by
     * reflection, so each name must match a real View method taking that parameter type.
     */
    private static final String m_setTextSize = "setTextSize";
    private static final String m_setVisibility = "setVisibility";
    private static final String m_setBackgroundResource = "setBackgroundResource";

    /**
     * Prefixes joined with the colour preference string to form a drawable name, such as
     * "radial_widget" + "3", which is then looked up by name.
     */
    private static final String widget_identifier_pre_default = "default_widget";
    private static final String widget_identifier_pre_radial = "radial_widget";

    /**
     * Order matters: index i pairs with texts[i] in setText and with line_counts[i] in
     * setTextSize.
     */
    private static final int[] widget_textviews_resids_non_single = { R.id.temperature_widget, R.id.pressure_widget, R.id.humidity_widget};
	/**
	 * Indexed directly by the parsed "pref_widget_bg_color_new" value, so only values 0 to 14 map
	 * to an entry here.
	 */
	private static final int[] grad_colors_start_pro_new = {R.color.grad_gray_trans_start_pro_new, R.color.grad_black_start_pro_new, R.color.grad_white_start_pro_new, R.color.grad_red_start_pro_new, R.color.grad_orange_start_pro_new, R.color.grad_yellow_start_pro_new, R.color.grad_chartreuse_start_pro_new, R.color.grad_green_start_pro_new, R.color.grad_spring_green_start_pro_new, R.color.grad_cyan_start_pro_new, R.color.grad_azure_start_pro_new, R.color.grad_blue_start_pro_new, R.color.grad_violet_start_pro_new, R.color.grad_magenta_start_pro_new, R.color.grad_rose_start_pro_new};

    /**
     * Process-wide caches filled on first use by the getters below and never reset, so the context
     * passed on the first call decides them all.
     */
    private static Context app_ctx = null;
    private static SharedPreferences prefs = null;
    private static Resources res = null;
    /**
     * NaN marks "not computed yet"; each getter replaces it once from resources or display
     * metrics.
     */
    private static float default_text_size_wide = Float.NaN;
    private static float default_text_size_tall = Float.NaN;
    private static float default_text_size_med = Float.NaN;
    private static float default_text_size_graph_axis_title = Float.NaN;
    private static float modified_scale_from_display_metrics_legacy = Float.NaN;
    private static float modified_scale_from_display_metrics_pro_new = Float.NaN;
    private static float modified_scale_from_display_metrics_pro_new_moon_text = Float.NaN;


    /**
     * Rows built once per updateAppWidgetsProNew call and shared by every widget id in that call,
     * then set back to null so the next call rebuilds them from fresh state.
     */
    private RemoteViews pro_new_base_last_row = null;
    private RemoteViews[] pro_new_base_inner_rows = null;

    /**
     * The moon text uses the pro-new density scale times 0.795, so a scale of 0.8 gives about
     * 0.64.
     */
    private float getModifiedScaleFromDisplayMetricsProNewMoonText(Context ctx) {
        if (Float.isNaN(modified_scale_from_display_metrics_pro_new_moon_text)) {
            modified_scale_from_display_metrics_pro_new_moon_text = getModifiedScaleFromDisplayMetricsProNew(ctx) * 0.795f;
        }
        return  modified_scale_from_display_metrics_pro_new_moon_text;
    }

    /**
     * Densities of 3.0 or more keep the preset 1.0; lower densities shrink gently as (density / 3)
     * ^ 0.55, so density 2.0 gives about 0.80. Any exception while reading metrics also leaves
     * 1.0.
     */
    private float getModifiedScaleFromDisplayMetricsProNew(Context ctx) {
        if (Float.isNaN(modified_scale_from_display_metrics_pro_new)) {
            try {
                modified_scale_from_display_metrics_pro_new = 1.0f;
                float density = getResources(ctx).getDisplayMetrics().density;
                if (density < 3.0f) {
                    modified_scale_from_display_metrics_pro_new = (float) Math.pow(density / 3.0f, 0.55);
                }
            } catch (Exception ignored) {
                modified_scale_from_display_metrics_pro_new = 1.0f;
            }
        }
        return modified_scale_from_display_metrics_pro_new;
    }

    /**
     * Densities up to 1.0 are used unchanged; higher ones are damped by raising them to 0.666, so
     * density 3.0 gives about 2.08 rather than 3.
     */
    private float getModifiedScaleFromDisplayMetricsLegacy(Context ctx) {
        if (Float.isNaN(modified_scale_from_display_metrics_legacy)) {
            try {
                modified_scale_from_display_metrics_legacy = getResources(ctx).getDisplayMetrics().density;
                if (modified_scale_from_display_metrics_legacy > 1.0f) {
                    modified_scale_from_display_metrics_legacy =(float) Math.pow(modified_scale_from_display_metrics_legacy, 0.666);
                }
            } catch (Exception ignored) {
                modified_scale_from_display_metrics_legacy = 1.0f;
            }

        }
        return modified_scale_from_display_metrics_legacy;
    }


    /**
     * Integer resources are converted to float and cached, so each is read from resources only
     * once per process.
     */
    private float getDefaultTextSizeWide(Context ctx) {
        if (Float.isNaN(default_text_size_wide)) {
            default_text_size_wide = getResources(ctx).getInteger(R.integer.textSizeWidgeWide);
        }

        return default_text_size_wide;
    }
    private float getDefaultTextSizeTall(Context ctx) {
        if (Float.isNaN(default_text_size_tall)) {
            default_text_size_tall = getResources(ctx).getInteger(R.integer.textSizeWidgeTall);
        }

        return default_text_size_tall;
    }

    private float getDefaultTextSizeMed(Context ctx) {
        if (Float.isNaN(default_text_size_med)) {

            default_text_size_med = getResources(ctx).getInteger(R.integer.textSizeMed);
        }

        return default_text_size_med;
    }

    private float getDefaultTextSizeGraphAxisTitle(Context ctx) {
        if (Float.isNaN(default_text_size_graph_axis_title)) {
            default_text_size_graph_axis_title = getResources(ctx).getInteger(R.integer.graph_axis_title_txt);
        }

        return default_text_size_graph_axis_title;
    }

	/**
	 * Resources come from the application context rather than the caller's context and are cached
	 * statically.
	 */
	private Resources getResources(Context ctx) {
		if (res == null) {
			res = getApplicationContext(ctx).getResources();
		}
		return res;
	}

    /**
     * Default shared preferences of the application context, read by every preference lookup in
     * this class.
     */
    private SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext(ctx));
        }
        return prefs;
    }

	private Context getApplicationContext(Context ctx) {
		if (app_ctx == null) {
			app_ctx = ctx.getApplicationContext();
		}
		return app_ctx;
	}

    /**
     * No views are built here; the update methods below do that.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,	int[] appWidgetIds) {
        Alarms.setWidgetsAlarm(context, getPrefs(context));
    }

    @Override
    public void onDisabled(Context context) {
        //called when the last widget is removed
        Alarms.setWidgetsAlarm(context, getPrefs(context));
    }

    @Override
    public void onEnabled(Context context) {
    	//called ONLY when first widget added
    	Alarms.setWidgetsAlarm(context, getPrefs(context));
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	//called when a widget removed BUT NOT when last widget removed (onDisabled() also called then)
    	super.onDeleted(context, appWidgetIds);
    	// Runs after the framework's own deletion handling, so the alarm is recomputed for the
    	// widgets that remain.
    	Alarms.setWidgetsAlarm(context, getPrefs(context));
    }


    /**
     * Picks a background from "pref_widget_style": "1" looks up a radial drawable by name, "2"
     * returns 0 for no background, and anything else uses the default style. There, pro-new
     * widgets index the gradient array, so style "0" with colour "4" gives the orange start
     * colour, while legacy widgets look up "default_widget" plus the colour by name. A name lookup
     * that finds nothing yields 0.
     */
    private int getBackgroundResId(Context ctx, boolean pro_new) {
        final String background_setting = getPrefs(ctx).getString("pref_widget_style", "0");
        int background_res_id = 0;
        final String color_setting = getPrefs(ctx).getString("pref_widget_bg_color_new", "0");
        if ("1".equals(background_setting)) { // Radial
            background_res_id = getResources(ctx).getIdentifier(widget_identifier_pre_radial + color_setting, "drawable", StringConstants.application_package_name);
        } else if ("2".equals(background_setting)) { // None
            background_res_id = 0;
        } else { // Default
            if (pro_new) {
                background_res_id = grad_colors_start_pro_new[Integer.parseInt(color_setting)];
            } else {
                background_res_id = getResources(ctx).getIdentifier(widget_identifier_pre_default + color_setting, "drawable", StringConstants.application_package_name);
            }
        }

        return background_res_id;
    }

    /**
     * Legacy layouts always take the default-style lookup by name; the single layout gets it on
     * its one view, the others on all three text views.
     */
    private RemoteViews setBackgroundResourceLegacy(Context ctx, RemoteViews rv, boolean single_type) {
        final int background_res_id = getBackgroundResId(ctx, false);

        if (single_type) {
            rv.setInt(R.id.single_widget, m_setBackgroundResource, background_res_id);
        } else {
            for (int i = 0; i < 3; i++) {
                rv.setInt(widget_textviews_resids_non_single[i], m_setBackgroundResource, background_res_id);
            }
        }
        return rv;
    }

    /**
     * With "pref_widget_refresh" on, a tap starts BackgroundWidgetsService; otherwise it opens
     * MainActivity. Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one
     * PendingIntent per target, updated in place.
     */
    private RemoteViews setOnClickPendingIntent(Context ctx, RemoteViews rv, int resource_id) {
        PendingIntent pendingIntent;
        if (getPrefs(ctx).getBoolean("pref_widget_refresh", false)) {
            pendingIntent = PendingIntent.getService(getApplicationContext(ctx), 0, new Intent(getApplicationContext(ctx), BackgroundWidgetsService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(ctx), 0, new Intent(getApplicationContext(ctx), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(resource_id, pendingIntent);
        return rv;
    }

    /**
     * The colour preference defaults to the white string resource; if parsing it throws for any
     * reason, the platform white colour is used instead.
     */
    private int getTextColor(Context ctx) {
        int text_color;
        try {
            text_color = UtilityMethods.parseColor(getResources(ctx), getPrefs(ctx).getString("pref_widget_color_new", getResources(ctx).getString(R.string.white)));
        } catch (Exception ignored) {
            text_color = getResources(ctx).getColor(android.R.color.white);
        }
        return text_color;
    }

    /**
     * Same colour for the single view or all three text views, matching the layout chosen by the
     * caller.
     */
    private RemoteViews setTextColorLegacy(Context ctx, RemoteViews rv, boolean single_type) {
        final int text_color = getTextColor(ctx);
        if (single_type) {
            rv.setTextColor(R.id.single_widget, text_color);
        } else {
            for (int i = 0; i < 3; i++) {
                rv.setTextColor(widget_textviews_resids_non_single[i], text_color);
            }
        }
        return rv;
    }

    /**
     * Three texts fill the three text views in order and one text fills the single view; null or
     * any other length leaves the texts untouched.
     */
    private static RemoteViews setText(RemoteViews views, String[] texts) {
        if (texts != null) {
            if (texts.length == 3) {
                for (int i = 0; i < 3; i++) {
                    views.setTextViewText(widget_textviews_resids_non_single[i], texts[i]);
                }
            } else if (texts.length == 1) {
                views.setTextViewText(R.id.single_widget, texts[0]);
            }
        }
        return views;
    }

    /**
     * Base size is the tall default (single or tall layouts) or the wide default, times the size
     * preference scale, times either a fixed lockscreen constant or the damped legacy density
     * scale. If the tall default were 20 with scale 1.0 on a density 2.0 screen, the base would be
     * 20 × 1.0 × 1.59, about 31.7, before the per-view line-count factor.
     */
    private RemoteViews setTextSize(Context ctx, RemoteViews rv, int[] line_counts, boolean single_type, boolean tall_type, boolean lockscreen_type) {

        final float size_percent_float = UtilityMethods.getScaleFromPercent(getPrefs(ctx).getString(lockscreen_type ? "pref_widget_size_lockscreen" : "pref_widget_size", "0"));
        float base_text_size;
        if (single_type || tall_type) {
            if (lockscreen_type) {
                base_text_size = getDefaultTextSizeTall(ctx) * size_percent_float * NumericConstants.widget_lockscreen_text_scale_tall_single;
            } else {
                base_text_size = getDefaultTextSizeTall(ctx) * size_percent_float * getModifiedScaleFromDisplayMetricsLegacy(ctx);
            }
        } else {
            if (lockscreen_type) {
                base_text_size = getDefaultTextSizeWide(ctx) * size_percent_float * NumericConstants.widget_lockscreen_text_scale_wide;
            } else {
                base_text_size = getDefaultTextSizeWide(ctx) * size_percent_float * getModifiedScaleFromDisplayMetricsLegacy(ctx);
            }
        }

        // Counts must match the layout: one count is used only for single widgets and three counts
        // for the text views; any other length sets no size, leaving the layout default.
        if (line_counts != null) {
            if (single_type && line_counts.length == 1) {
                rv.setFloat(R.id.single_widget, m_setTextSize, base_text_size * UtilityMethods.getWidgetFontScaleFactorBasedOnLineCount(line_counts[0], single_type, tall_type, lockscreen_type));
            } else if (line_counts.length == 3) {
                for (int i = 0; i < 3; i++) {
                    rv.setFloat(widget_textviews_resids_non_single[i], m_setTextSize, base_text_size * UtilityMethods.getWidgetFontScaleFactorBasedOnLineCount(line_counts[i], single_type, tall_type, lockscreen_type));
                }
            }
        }
        return rv;
    }


	/**
	 * Texts, colour and moon image are set only when the row is first built in an update call, so
	 * later widgets in the same call reuse them, while text sizes are reapplied on every call. It
	 * always reads the home-screen size preference because this row is only added to widgets that
	 * are not on the lock screen.
	 */
	private RemoteViews getProNewLastRow(Context ctx, int text_color, final UtilityClasses.ProNewWidgetProviderState pro_new_widget_provider_state) {
		if (pro_new_base_last_row == null) {
			pro_new_base_last_row = new RemoteViews(StringConstants.application_package_name_pro, R.layout.pro_new_widget_last_row);

			pro_new_base_last_row.setTextColor(R.id.textview_sunrise_widget_pro_new, text_color);
			pro_new_base_last_row.setTextViewText(R.id.textview_sunrise_widget_pro_new, pro_new_widget_provider_state.text_sunrise);
			pro_new_base_last_row.setTextColor(R.id.textview_sunset_widget_pro_new, text_color);
			pro_new_base_last_row.setTextViewText(R.id.textview_sunset_widget_pro_new, pro_new_widget_provider_state.text_sunset);
			pro_new_base_last_row.setTextColor(R.id.textview_moon_widget_pro_new, text_color);
			pro_new_base_last_row.setTextViewText(R.id.textview_moon_widget_pro_new, pro_new_widget_provider_state.text_moon_phase);
			pro_new_base_last_row.setImageViewResource(R.id.imageview_moon_widget_pro_new, pro_new_widget_provider_state.image_res_id_moon_phase);

		}

		final float size_percent_float = UtilityMethods.getScaleFromPercent(getPrefs(ctx).getString("pref_widget_size", "0"));

        // With a size scale of 1.0, an axis-title size of 14 and density 2.0, the sun texts get 14
        // × 0.80 = 11.2 and the moon text 14 × 0.64, about 8.9.
        final float default_text_size_graph_axis_title = size_percent_float * getDefaultTextSizeGraphAxisTitle(ctx);
        final float text_size_sun = default_text_size_graph_axis_title * getModifiedScaleFromDisplayMetricsProNew(ctx);
        final float text_size_moon = default_text_size_graph_axis_title * getModifiedScaleFromDisplayMetricsProNewMoonText(ctx);

		pro_new_base_last_row.setFloat(R.id.textview_sunrise_widget_pro_new, m_setTextSize, text_size_sun);
        pro_new_base_last_row.setFloat(R.id.textview_sunset_widget_pro_new, m_setTextSize, text_size_sun);
        pro_new_base_last_row.setFloat(R.id.textview_moon_widget_pro_new, m_setTextSize, text_size_moon);

		return pro_new_base_last_row;
	}

    private RemoteViews getProNewInner(Context ctx, RemoteViews remoteViewsInner, final UtilityClasses.ProNewWidgetProviderState pro_new_widget_provider_state, int text_color, boolean show_indicators, int reading_count, float text_size_inner_titles, float text_size_inner_values, boolean lockscreen_type) {
        // The same inner RemoteViews is reused for every widget id, so it is emptied first or rows
        // from the previous widget would pile up.
        remoteViewsInner.removeAllViews(R.id.ll_inner_widget_pro_new);

        // The titles, values and indicators arrays and the reading-type list are indexed alike, so
        // each must hold at least reading_count entries.
        if (pro_new_base_inner_rows == null) {
            pro_new_base_inner_rows = new RemoteViews[reading_count];
            for (int i = 0; i < reading_count; i++) {
                pro_new_base_inner_rows[i] = new RemoteViews(StringConstants.application_package_name_pro, R.layout.pro_new_widget_row);
                pro_new_base_inner_rows[i].setTextColor(R.id.pro_new_widget_row_textview_title, text_color);
                pro_new_base_inner_rows[i].setTextViewText(R.id.pro_new_widget_row_textview_title, pro_new_widget_provider_state.titles[i]);
                pro_new_base_inner_rows[i].setTextColor(R.id.pro_new_widget_row_textview_value, text_color);
                pro_new_base_inner_rows[i].setTextViewText(R.id.pro_new_widget_row_textview_value, pro_new_widget_provider_state.values[i]);

                final Enums.EnvironmentReadingTypes type = pro_new_widget_provider_state.getEnvironmentReadingTypes().get(i);

                if (show_indicators) {
                    pro_new_base_inner_rows[i].setInt(R.id.pro_new_widget_row_imageview_right, m_setVisibility, View.VISIBLE);
                    // A null indicator for one reading leaves its right image visible but unset,
                    // while a null indicators array hides the image on every row.
                    if (pro_new_widget_provider_state.indicators[i] != null) {
                    	pro_new_base_inner_rows[i].setImageViewResource(R.id.pro_new_widget_row_imageview_right, Enums.IndicatorTypes.getIndicatorTypeImageResource(pro_new_widget_provider_state.indicators[i], type));
                    }
                } else {
                    pro_new_base_inner_rows[i].setInt(R.id.pro_new_widget_row_imageview_right, m_setVisibility, View.GONE);
                }

                pro_new_base_inner_rows[i].setImageViewResource(R.id.pro_new_widget_row_imageview_left, UtilityMethods.getImageResource(getResources(ctx), type));
            }
        }

        // Lockscreen widgets read their own size preference and are further scaled by a lockscreen
        // factor; home-screen widgets use the plain size scale.
        final float size_percent_float = UtilityMethods.getScaleFromPercent(getPrefs(ctx).getString(lockscreen_type ? "pref_widget_size_lockscreen" : "pref_widget_size", "0"));

        float text_size_inner_titles_scaled;
        if (lockscreen_type) {
            text_size_inner_titles_scaled = NumericConstants.pro_new_widget_lockscreen_scale_factor * size_percent_float * text_size_inner_titles;
        } else {
            text_size_inner_titles_scaled = size_percent_float * text_size_inner_titles;
        }

        float text_size_inner_values_scaled;
        if (lockscreen_type) {
            text_size_inner_values_scaled = NumericConstants.pro_new_widget_lockscreen_scale_factor * size_percent_float * text_size_inner_values;
        } else {
            text_size_inner_values_scaled = size_percent_float * text_size_inner_values;
        }

        // Sizes are set on the shared rows for each widget, because the size preference and
        // lockscreen factor can differ between the widgets of one call.
        for (int i = 0; i < reading_count; i++) {
            pro_new_base_inner_rows[i].setFloat(R.id.pro_new_widget_row_textview_title, m_setTextSize, text_size_inner_titles_scaled);
            pro_new_base_inner_rows[i].setFloat(R.id.pro_new_widget_row_textview_value, m_setTextSize, text_size_inner_values_scaled);

            // Only the last row's divider changes: hidden on the lock screen, where no sun and
            // moon row follows, and shown otherwise. It is set both ways because the rows are
            // shared and an earlier widget in the loop may have left the other state.
            if (i == reading_count - 1) {
                if (lockscreen_type) {
                    pro_new_base_inner_rows[i].setInt(R.id.pro_new_widget_row_divider, m_setVisibility, View.GONE);
                } else {
                    pro_new_base_inner_rows[i].setInt(R.id.pro_new_widget_row_divider, m_setVisibility, View.VISIBLE);
                }

            }
            remoteViewsInner.addView(R.id.ll_inner_widget_pro_new, pro_new_base_inner_rows[i]);
        }
        return remoteViewsInner;
    }

    private RemoteViews getProNewEntire(Context ctx, RemoteViews remoteViews, RemoteViews remoteViewsInner, final UtilityClasses.ProNewWidgetProviderState pro_new_widget_provider_state, int text_color, boolean show_indicators, int reading_count, float text_size_inner_titles, float text_size_inner_values, boolean lockscreen_type) {
        // The outer container is also reused across widget ids, so it is cleared before the inner
        // block and the optional last row are appended in that order.
        remoteViews.removeAllViews(R.id.ll_entire_widget_pro_new);
        remoteViews.addView(R.id.ll_entire_widget_pro_new, getProNewInner(ctx, remoteViewsInner, pro_new_widget_provider_state, text_color, show_indicators, reading_count, text_size_inner_titles, text_size_inner_values, lockscreen_type));

        if (!lockscreen_type) {
            remoteViews.addView(R.id.ll_entire_widget_pro_new, getProNewLastRow(ctx, text_color, pro_new_widget_provider_state));
        }

        return remoteViews;
    }

    /**
     * Row content is built once and sizes are computed once for all widget ids; only the
     * lockscreen check and the sizes that depend on it vary per widget.
     */
    public void updateAppWidgetsProNew(Context ctx, final UtilityClasses.ProNewWidgetProviderState pro_new_widget_provider_state) {

		// Get the layout for the App Widget and attach an on-click listener
		RemoteViews remoteViews = new RemoteViews(StringConstants.application_package_name_pro, R.layout.my_appwidget_pro_new);
		final RemoteViews remoteViewsInner = new RemoteViews(StringConstants.application_package_name_pro, R.layout.pro_new_widget_inner_linear_layout);

		remoteViews.setInt(R.id.ll_entire_widget_pro_new, m_setBackgroundResource, getBackgroundResId(ctx, true));
		remoteViews = setOnClickPendingIntent(ctx, remoteViews, R.id.ll_entire_widget_pro_new);

		final int text_color = getTextColor(ctx);
		final boolean show_indicators = (pro_new_widget_provider_state.indicators != null);
		final int reading_count = pro_new_widget_provider_state.getEnvironmentReadingTypes().size();
		// Text scales inversely with the number of readings: 4 readings give 3.0 times the base
		// size, then each size is capped at its maximum before the density scale is applied. With
		// no readings the float division yields infinity, which the cap turns into the maximum.
		float default_inner_text_scale = 12.0f / reading_count;
        float text_size_inner_titles = default_inner_text_scale * getDefaultTextSizeGraphAxisTitle(ctx);
        if (text_size_inner_titles > NumericConstants.pro_new_widget_titles_max_sp) {
        	text_size_inner_titles = NumericConstants.pro_new_widget_titles_max_sp;
        }
        text_size_inner_titles *= getModifiedScaleFromDisplayMetricsProNew(ctx);
        float text_size_inner_values = default_inner_text_scale * getDefaultTextSizeMed(ctx);
        if (text_size_inner_values > NumericConstants.pro_new_widget_values_max_sp) {
        	text_size_inner_values = NumericConstants.pro_new_widget_values_max_sp;
        }
        text_size_inner_values *= getModifiedScaleFromDisplayMetricsProNew(ctx);

        final int widget_count = pro_new_widget_provider_state.widget_ids.length;
        for (int i = 0; i < widget_count; i++) {
            // Each widget id gets the fully rebuilt view tree, using its own host category to
            // decide lockscreen layout and sizing.
            updateAppWidget(ctx, pro_new_widget_provider_state.widget_ids[i], getProNewEntire(ctx, remoteViews, remoteViewsInner, pro_new_widget_provider_state, text_color, show_indicators, reading_count, text_size_inner_titles, text_size_inner_values, isLockscreenWidget(ctx, pro_new_widget_provider_state.widget_ids[i])));
        }

        // Clearing the cached rows ensures the next call shows new readings instead of this call's
        // texts and colours.
        pro_new_base_last_row = null;
        pro_new_base_inner_rows = null;
    }
    
    /**
     * Layout priority is single, then tall, then wide. Everything except text size is applied
     * once; text size is applied per widget id because it depends on whether that widget sits on
     * the lock screen.
     */
    public void updateAppWidgetsLegacy(Context ctx, UtilityClasses.LegacyWidgetProviderState widget_provider_state, String[] texts, int[] line_counts) {
        final boolean tall_type = (widget_provider_state.widget_type == Enums.LegacyWidgetProviderTypes.TALL);
        // Get the layout for the App Widget and attach an on-click listener
        RemoteViews remoteViews;
        if (widget_provider_state.widget_type.isSingleType()) {
            remoteViews = new RemoteViews(StringConstants.application_package_name, R.layout.my_appwidget_single);
        } else if (tall_type) {
            remoteViews = new RemoteViews(StringConstants.application_package_name, R.layout.my_appwidget_tall);
        } else {
            remoteViews = new RemoteViews(StringConstants.application_package_name, R.layout.my_appwidget_wide);
        }
        // Applies background, tap action on view_widget, text colour and texts to the same
        // RemoteViews in sequence, each helper returning the object it was given.
        remoteViews = setText(setTextColorLegacy(ctx, setOnClickPendingIntent(ctx, setBackgroundResourceLegacy(ctx, remoteViews, widget_provider_state.widget_type.isSingleType()), R.id.view_widget), widget_provider_state.widget_type.isSingleType()), texts);

        final int widget_count = widget_provider_state.widget_ids.length;
        for (int i = 0; i < widget_count; i++) {
            updateAppWidget(ctx, widget_provider_state.widget_ids[i], setTextSize(ctx, remoteViews, line_counts, widget_provider_state.widget_type.isSingleType(), tall_type, isLockscreenWidget(ctx, widget_provider_state.widget_ids[i])));
        }
    }

    /**
     * Reads the host category from the widget options on API 17 and later; a missing value reads
     * as -1, and only the keyguard category counts as lockscreen. Older platforms always return
     * false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isLockscreenWidget(Context ctx, int appWidgetId) {
        boolean is_lockscreen_widget = false;
        if (BaseObject.JELLY_BEAN_17_PLUS) {
            is_lockscreen_widget = (UtilityMethods.getAppWidgetManager(ctx).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        }
        return is_lockscreen_widget;
    }
    
    /**
     * Sends the complete RemoteViews for one widget id to the host, replacing what it showed
     * before.
     */
    private static void updateAppWidget(Context ctx, int appWidgetId, RemoteViews remoteViews) {
        UtilityMethods.getAppWidgetManager(ctx).updateAppWidget(appWidgetId, remoteViews);
    }

}
