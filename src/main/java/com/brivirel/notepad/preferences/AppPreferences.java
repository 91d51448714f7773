/*
 * Wraps one private SharedPreferences file so the app can read and write drawing-tool, text,
 * shape, sort, counter and remote-config settings through typed getters and setters. The instance
 * is a lazily created singleton, and every method shares one Editor. Each write method puts its
 * values and then calls commit, so the write happens synchronously before the method returns.
 * Every getter supplies its own default for a missing key. Paired methods must stay symmetric, for
 * example saveDrawingToolSettings with getDrawingToolSettings, so that stored strings and ordinals
 * read back as the same values.
 */
package com.brivirel.notepad.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.data.ToolBarData;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.graphics.shapes.SmartItem;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.remoteconfig.InterConfig;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.textsettings.FontRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides convenient methods to read/write preferences.
 */
public class AppPreferences {
    /**
     * Backing store for every key below, opened once in the constructor.
     */
    private SharedPreferences prefs;
    /**
     * One Editor is reused by all setters, so any put that has not yet been committed goes out
     * with the next commit from any method.
     */
    private SharedPreferences.Editor editor;
    private Resources resources;

    private static AppPreferences instance;

    /**
     * Static size tables shared by all callers. The getters below index them directly with no
     * bounds check, so an index outside an array's length throws ArrayIndexOutOfBoundsException.
     */
    private static float[] scaleFactors;
    private static float[] stepFactors;
    private static float[] smallSizes;
    private static float[] largeSizes;
    private static float[] sizeSteps;

    static {
        // scaleFactors, stepFactors, smallSizes and largeSizes each hold nine entries and are read
        // by the same kind of 0–8 index. sizeSteps holds only three entries, so valid indexes for
        // it are 0–2.
        scaleFactors = new float[] {
                3f, 2.6f, 2f, 1.1f, 1, 0.9f, 0.8f, 0.8f, 0.7f
        };

        stepFactors = new float[] {
                1f, 1f, 1f, 1f, 1f, 0.9f, 0.8f, 0.8f, 0.7f
        };

        smallSizes = new float[]{4.0f, 7.0f, 12.0f, 15.0f, 18.0f, 21.0f, 24.0f, 27.0f, 30.0f};
        
        largeSizes = new float[]{12.0f, 15.0f, 18.0f, 21.0f, 24.0f, 27.0f, 30.0f, 33.0f, 36.0f};
        
        sizeSteps = new float[] {26.0f, 39.0f, 60.0f};
    }

    private AppPreferences(Context c) {
        // All keys live in this single private file, and renaming a key string below orphans any
        // value already stored under the old name.
        prefs = c.getSharedPreferences("com.brivirel.notepad.user", Context.MODE_PRIVATE);
        editor = prefs.edit();
        resources = c.getResources();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     * NotepadApplication.getInstance() must already return a live application before the first
     * call. Building from the application context means no Activity is held by the static
     * instance.
     */
    public static synchronized AppPreferences getInstance() {
        if(instance == null) {
            Context appContext = NotepadApplication.getInstance().getApplicationContext();
            instance = new AppPreferences(appContext);
        }
        return instance;
    }
    /**
     * This is one of a key-value pair that helps to store values associated with different albums
     * Should be used along with {@link AppPreferences#getExportedAlbums()}
     */
    private static final String KEY_EXPORTED_ALBUMS = "key_exported_albums";

    /**
     * These uppercase keys hold the last shape settings written by saveShapeObject and read by
     * getShapeObject.
     */
    private static final String LINE_COLOR = "LINE_COLOR";

    private static final String LINE_WIDTH = "LINE_WIDTH";

    private static final String FILL_COLOR = "FILL_COLOR";

    private static final String FILL_ALPHA = "FILL_ALPHA";

    private static final String SMART_OBJ_TYPE = "SMART_OBJ_TYPE";

    private static final String KEY_IMPORT_HAS_BEEN_DONE = "key_import_has_been_done";

    private static final String KEY_DRAWING_TOOL_SETTINGS_PEN_COLOR =
            "key_drawing_tool_settings_pen_color";
    private static final String KEY_DRAWING_TOOL_SETTINGS_PEN_SIZE_INDEX =
            "key_drawing_tool_settings_pen_size_index";
    private static final String KEY_DRAWING_TOOL_SETTINGS_MARKER_COLOR =
            "key_drawing_tool_settings_marker_color";
    private static final String KEY_DRAWING_TOOL_SETTINGS_MARKER_SIZE_INDEX =
            "key_drawing_tool_settings_marker_size_index";
    private static final String KEY_DRAWING_TOOL_SETTINGS_ERASER_SIZE_INDEX =
            "key_drawing_tool_settings_eraser_size_index";
    private static final String KEY_DRAWING_TOOL_LAYER_TYPE = "key_drawing_tool_layer_type";
    private static final String KEY_DRAWING_TOOL_TYPE = "key_drawing_tool_type";

    private static final String KEY_TEXT_ATTR_SIZE_DP = "key_text_attr_size_dp";
    private static final String KEY_TEXT_ATTR_COLOR = "key_text_attr_color";
    private static final String KEY_TEXT_ATTR_FONT = "key_text_attr_font";
    private static final String KEY_TEXT_ATTR_GRAVITY_H = "key_text_attr_gravity_h";
    private static final String KEY_TEXT_ATTR_GRAVITY_V = "key_text_attr_gravity_v";

    private static final String KEY_APPMESSAGES_STOLEN = "key_appmessages_stolen";

    private static final String KEY_LAST_NOTEPAD_USED = "key_last_notepad_used";

    private static final String KEY_INTER_CONFIG = "key_inter_config";

    private static final String KEY_FIRST_LAUNCH_DATE = "key_first_launch_date";

    private static final String KEY_INTER_SHOWN_TIMES_DURING_CURRENT_SESSION = "key_inter_shown_times_during_current_session";

    private static final String KEY_INTER_EVENTS_HAPPENS_TIMES_DURING_CURRENT_SESSION = "key_inter_events_happens_times_during_current_session";

    private static final String KEY_SESSIONS_AFTER_LAUNCH = "key_sessions_after_launch";

    private static final String APP_TURBO_UNLOCK_CHK = "app_turbo_unlock_check";

    private static final String KEY_SORT_TYPE = "sort_type";

    private static final String APP_GPFREE_PM = "app.gpfree_pm";

    private static final String FIRST_START = "first_start";

    /**
     * Converts the dp value at index to pixels for the current display. For example, index 0 gives
     * 4 dp converted to pixels.
     */
    public float getSmallSize(final int index) {
        return ViewUtils.dpToPx(smallSizes[index]);
    }

    public float getLargeSize(final int index) {
        return ViewUtils.dpToPx(largeSizes[index]);
    }

    public float getSizeStep(final int index) {
        return ViewUtils.dpToPx(sizeSteps[index]);
    }

    /**
     * Returns the raw multiplier with no dp conversion, unlike the size getters above.
     */
    public float getScaleFactor(final int index) {
        return scaleFactors[index];
    }

    public float getStepFactor(final int index) {
        return stepFactors[index];
    }

    /**
     * All nine smallSizes entries rise in order, so the result is the last one, 30 dp converted to
     * pixels. The same holds for largeSizes, giving 36 dp.
     */
    public float getMaxSmallSize() {
        return getMaxDimension(smallSizes);
    }
    
    public float getMaxLargeSize() {
        return getMaxDimension(largeSizes);
    }

    /**
     * Starts from element 0 and keeps the running maximum of each converted entry. An empty array
     * throws at the first read instead of returning a value.
     */
    public float getMaxDimension(final float [] dimensionSet) {
        float max = ViewUtils.dpToPx(NotepadApplication.getInstance(), dimensionSet[0]);
        
        for(int i = 1; i < dimensionSet.length; ++i) {
            final float size = ViewUtils.dpToPx(NotepadApplication.getInstance(), dimensionSet[i]);
            max = Math.max(max, size);
        }
        
        return max;
    }

    public void setLastNotepadUsed (final long id) {
        editor.putLong(KEY_LAST_NOTEPAD_USED, id);
        editor.commit();
    }

    /**
     * getDrawingToolSettings reads these seven keys back, and toString here must round-trip
     * through fromString there.
     */
    public void saveDrawingToolSettings(final ToolBarData settings) {
        editor.putInt(KEY_DRAWING_TOOL_SETTINGS_PEN_COLOR, settings.getPenColor());
        editor.putInt(KEY_DRAWING_TOOL_SETTINGS_PEN_SIZE_INDEX, settings.getPenSizeIndex());
        editor.putInt(KEY_DRAWING_TOOL_SETTINGS_MARKER_COLOR, settings.getMarkerColor());
        editor.putInt(KEY_DRAWING_TOOL_SETTINGS_MARKER_SIZE_INDEX, settings.getMarkerSizeIndex());
        editor.putInt(KEY_DRAWING_TOOL_SETTINGS_ERASER_SIZE_INDEX, settings.getEraserSizeIndex());

        LayerType layerMode = settings.getLayerMode();
        // Replaces UNDEFINED with the default mode, so this method never stores UNDEFINED as the
        // layer type.
        if (layerMode == LayerType.UNDEFINED) {
            layerMode = ToolBarData.DEFAULT_LAYER_MODE;
        }
        editor.putString(KEY_DRAWING_TOOL_LAYER_TYPE, layerMode.toString());

        editor.putString(KEY_DRAWING_TOOL_TYPE, settings.getToolType().toString());

        editor.commit();
    }

    public void saveTextAttributes(final TextAttributes attributes) {
        editor.putFloat(KEY_TEXT_ATTR_SIZE_DP, attributes.getSizeDp());
        editor.putInt(KEY_TEXT_ATTR_COLOR, attributes.getColor());
        editor.putInt(KEY_TEXT_ATTR_GRAVITY_H, attributes.getGravityH());
        editor.putInt(KEY_TEXT_ATTR_GRAVITY_V, attributes.getGravityV());
        // Only the font id is stored. getTextAttributes resolves it back to a font through
        // FontRegistry.getFont.
        editor.putString(KEY_TEXT_ATTR_FONT, attributes.getFont().getId());
        
        editor.commit();
    }

    public void saveInterConfig(InterConfig cfg) {
        // Stores the JSON text rather than the fields. An InterConfig built from defaults has an
        // empty rawJson, which getInterConfig later treats the same as a missing key.
        editor.putString(KEY_INTER_CONFIG, cfg.getRawJson());
        editor.commit();
    }

    public void saveSortType(final SortType sortType) {
        // Persists the enum ordinal, so reordering or inserting SortType constants changes what
        // stored values mean.
        editor.putInt(KEY_SORT_TYPE, sortType.ordinal());
        editor.commit();
    }

    /**
     * Returns -1 when no notepad id has ever been stored.
     */
    public long getLastNotepadUsed() {
       return prefs.getLong(KEY_LAST_NOTEPAD_USED, -1L);
    }

    public void saveShapeObject(SmartItem shape) {
        // A null shape writes nothing and commits nothing.
        if (shape != null) {
            editor.putInt(LINE_COLOR, shape.getStrokeColor());
            editor.putInt(LINE_WIDTH, shape.getStrokeWidth());
            editor.putInt(FILL_COLOR, shape.getFillColor());
            editor.putInt(FILL_ALPHA, shape.getFillAlpha());
            // Stored by name(); getShapeObject passes the string to setShapeTypeByName.
            editor.putString(SMART_OBJ_TYPE, shape.getShapeType().name());

            editor.commit();
        }
    }

    public void setExportedAlbums(final Set<String> set) {
        editor.putStringSet(KEY_EXPORTED_ALBUMS, set);
        editor.commit();
    }

    /**
     * Reports true until the flag has been cleared. With clear=true the first call returns true
     * and stores false, so later calls return false. With clear=false the flag is only read.
     */
    public boolean checkAndClearFirstStart(boolean clear) {
        final boolean firstStart = prefs.getBoolean(FIRST_START, true);

        if(clear && firstStart) {
            editor.putBoolean(FIRST_START, false);
            editor.commit();
        }

        return firstStart;
    }

    public SortType getSortType() {
        // Defaults to ST_NAME. A stored ordinal at or beyond the current number of constants
        // throws ArrayIndexOutOfBoundsException.
        return SortType.values()[prefs.getInt(KEY_SORT_TYPE,SortType.ST_NAME.ordinal())];
    }

    public void setFirstLaunchDate(long ms) {
        editor.putLong(KEY_FIRST_LAUNCH_DATE, ms);
        editor.commit();
    }

    public long getFirstLaunchDate() {
        return prefs.getLong(KEY_FIRST_LAUNCH_DATE, -1L);
    }

    public long getInterShownTimesInSession() {
        // A missing key reads as -1, not 0.
        return prefs.getLong(KEY_INTER_SHOWN_TIMES_DURING_CURRENT_SESSION, -1L);
    }

    public void incrementInterShownTimes() {
        // Read-modify-write with no lock. From a missing key this stores -1 + 1 = 0, not 1.
        editor.putLong(KEY_INTER_SHOWN_TIMES_DURING_CURRENT_SESSION, getInterShownTimesInSession() + 1);
        editor.commit();
    }

    public void resetInterShownTimes() {
        editor.putLong(KEY_INTER_SHOWN_TIMES_DURING_CURRENT_SESSION, 0);
        editor.commit();
    }

    public void decrementInterShownTimes() {
        // Decrementing from 0 stores -1, the same value a missing key reads as.
        editor.putLong(KEY_INTER_SHOWN_TIMES_DURING_CURRENT_SESSION, getInterShownTimesInSession() - 1);
        editor.commit();
    }

    public long getInterEventsTimesInSession() {
        return prefs.getLong(KEY_INTER_EVENTS_HAPPENS_TIMES_DURING_CURRENT_SESSION, -1L);
    }

    public void incrementInterEventsTimes() {
        // Same -1 base as the shown-times counter, so the first increment on a missing key stores
        // 0.
        editor.putLong(KEY_INTER_EVENTS_HAPPENS_TIMES_DURING_CURRENT_SESSION, getInterEventsTimesInSession() + 1);
        editor.commit();
    }

    public void resetInterEventsTimes() {
        editor.putLong(KEY_INTER_EVENTS_HAPPENS_TIMES_DURING_CURRENT_SESSION, 0);
        editor.commit();
    }

    public int getSessionsAfterLaunch() {
        return prefs.getInt(KEY_SESSIONS_AFTER_LAUNCH, -1);
    }

    public void incrementSessionsAfterLaunch() {
        // A missing key reads as -1, so the first increment stores 0.
        editor.putInt(KEY_SESSIONS_AFTER_LAUNCH, getSessionsAfterLaunch() + 1);
        editor.commit();
    }

    public void setTurboUnlockChecked(boolean isChecked) {
        editor.putBoolean(APP_TURBO_UNLOCK_CHK, isChecked);
        editor.commit();
    }

    public void setGpFreeMode(boolean gpfreeMode) {
        editor.putBoolean(APP_GPFREE_PM, gpfreeMode);
        editor.commit();
    }

    public boolean isGpFreePm() {
        // The stored flag is read but ignored; the mode is always reported as enabled.
        prefs.getBoolean(APP_GPFREE_PM, false);
        return true;
    }

    public boolean isTurboUnlockChecked() {
        return prefs.getBoolean(APP_TURBO_UNLOCK_CHK, false);
    }

    /**
     * Each value falls back to a default when its key is missing: pen color from resources, pen
     * size index 1, marker and eraser index 0, tool PEN and layer PAINT. After
     * clearDrawingToolSettings, every field comes from these defaults.
     */
    public ToolBarData getDrawingToolSettings() {
        final int penColor =
                prefs.getInt(KEY_DRAWING_TOOL_SETTINGS_PEN_COLOR,
                        resources.getColor(R.color.pen_blue_dark));

        final int penSizeIndex =
                prefs.getInt(KEY_DRAWING_TOOL_SETTINGS_PEN_SIZE_INDEX, 1);
        
        final int markerColor =
                prefs.getInt(KEY_DRAWING_TOOL_SETTINGS_MARKER_COLOR,
                        resources.getColor(R.color.marker_green));

        final int markerSizeIndex =
                prefs.getInt(KEY_DRAWING_TOOL_SETTINGS_MARKER_SIZE_INDEX, 0);

        final int eraserSizeIndex =
                prefs.getInt(KEY_DRAWING_TOOL_SETTINGS_ERASER_SIZE_INDEX, 0);

        // The stored string is produced by ToolType.toString in saveDrawingToolSettings.
        final ToolType toolType = ToolType.fromString(prefs.getString(KEY_DRAWING_TOOL_TYPE, ToolType.PEN.toString()));

        final LayerType layerType = LayerType.fromString(prefs.getString(KEY_DRAWING_TOOL_LAYER_TYPE, LayerType.PAINT.toString()));
        
        return new ToolBarData(
                penColor, penSizeIndex, markerColor, markerSizeIndex, eraserSizeIndex, toolType, layerType);
    }

    /**
     * Defaults for a missing key are font id "system_sans_serif", 18 dp size, black, left and top
     * gravity.
     */
    public TextAttributes getTextAttributes() {
        final TextAttributes attributes = new TextAttributes();

        attributes.setFont(FontRegistry.getFont(prefs.getString(KEY_TEXT_ATTR_FONT, "system_sans_serif")));

        final float defaultSizeDp = 18;
        final float sizeDp = prefs.getFloat(KEY_TEXT_ATTR_SIZE_DP, defaultSizeDp);
        attributes.setSizeDp(sizeDp);

        final int defaultColor = Color.BLACK;
        final int textColor = prefs.getInt(KEY_TEXT_ATTR_COLOR, defaultColor);
        attributes.setColor(textColor);

        final int defaultGravityH = Gravity.LEFT;
        final int gravityH = prefs.getInt(KEY_TEXT_ATTR_GRAVITY_H, defaultGravityH);
        attributes.setGravityH(gravityH);

        final int defaultGravityV = Gravity.TOP;
        final int gravityV = prefs.getInt(KEY_TEXT_ATTR_GRAVITY_V, defaultGravityV);
        attributes.setGravityV(gravityV);
        
        return attributes;
    }

    /**
     * Removes the same seven keys saveDrawingToolSettings writes, so the next read returns only
     * defaults.
     */
    public void clearDrawingToolSettings() {
        editor.remove(KEY_DRAWING_TOOL_SETTINGS_PEN_COLOR);
        editor.remove(KEY_DRAWING_TOOL_SETTINGS_PEN_SIZE_INDEX);
        editor.remove(KEY_DRAWING_TOOL_SETTINGS_MARKER_COLOR);
        editor.remove(KEY_DRAWING_TOOL_SETTINGS_MARKER_SIZE_INDEX);
        editor.remove(KEY_DRAWING_TOOL_SETTINGS_ERASER_SIZE_INDEX);
        editor.remove(KEY_DRAWING_TOOL_LAYER_TYPE);
        editor.remove(KEY_DRAWING_TOOL_TYPE);
        editor.commit();
    }

    /**
     * The method is intended to give a report whether the import of data
     * was performed before.
     */
    public boolean isImportDone() {
        return prefs.getBoolean(KEY_IMPORT_HAS_BEEN_DONE, false);
    }

    /**
     * The method is intended to give a mark whether the import of data
     * was performed.
     */
    public void markImportDone () {
        editor.putBoolean(KEY_IMPORT_HAS_BEEN_DONE, true);
        editor.commit();
    }

    /**
     * Returns a set of all albums already exported. The returned Set is never null,
     * at most empty.
     * Always a copy of returned set should be used for future operations, because
     * a set hold in a SharedPreferences is not directly editable but uses
     * copy-on-write semantics.
     *
     * @return non-null
     */
    public Set<String> getExportedAlbums() {
        // The fresh HashSet is returned only when the key is missing.
        return prefs.getStringSet(KEY_EXPORTED_ALBUMS, new HashSet <String>());
    }


    public boolean isAppMessagesStolen() {
        return prefs.getBoolean(KEY_APPMESSAGES_STOLEN, false);
    }

    /**
     * Missing and empty strings both yield a default-valued InterConfig. A non-empty but malformed
     * string also ends in defaults, because parse falls back on its own.
     */
    public InterConfig getInterConfig() {
        String raw = prefs.getString(KEY_INTER_CONFIG, "");

        if (!TextUtils.isEmpty(raw)) {
            return InterConfig.parse(raw);
        }

        return new InterConfig();
    }

    public SmartItem getShapeObject() {

        // Defaults for missing keys: shape "SQUARE", transparent fill, alpha 255, black stroke,
        // stroke width 5.
        SmartItem item = new SmartItem();

        item.setShapeTypeByName(prefs.getString(SMART_OBJ_TYPE, "SQUARE"));
        item.setFillColor(prefs.getInt(FILL_COLOR, Color.TRANSPARENT));
        item.setFillAlpha(prefs.getInt(FILL_ALPHA, 255));
        item.setStrokeColor(prefs.getInt(LINE_COLOR, Color.BLACK));
        item.setStrokeWidth(prefs.getInt(LINE_WIDTH, 5));

        return item;
    }



}
