/*
 * Builds a fixed catalog of note paper templates once, at class load, and answers lookups against
 * it. The static block reads the current theme to pick preview images and fills one list per
 * group. It wraps each list in a TemplateCategory and then assembles the category lists that
 * getCategories chooses between according to the app settings. findTemplate searches the
 * categories, then a separate white paper list, and finally falls back to the first basic
 * template. Every list is static and shared, so every caller sees the same Template objects.
 */
package com.brivirel.notepad.data;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.model.AppMode;
import com.brivirel.notepad.core.model.Theme;
import com.brivirel.notepad.free.R;

import java.util.ArrayList;
import java.util.List;

public class TemplateCatalog {

    /**
     * Basic templates, wrapped by basicCategory; getDefaultTemplate returns the first element,
     * "template1".
     */
    private static List<Template> templates = new ArrayList<Template>();
    private static List<Template> colorTemplates;
    private static List<Template> businessTemplates;
    private static List<Template> lifestyleTemplates;
    private static List<Template> customTemplates;
    private static List<Template> whitePaperTemplates;

    /**
     * The same category objects go into several category lists below, so a change to one
     * category's template list shows in every list that holds it.
     */
    private static TemplateCategory basicCategory;
    private static TemplateCategory colorPaperCategory;
    private static TemplateCategory businessCategory;
    private static TemplateCategory lifestyleCategory;

    /**
     * normal holds basic, color paper and custom; color-only holds color paper alone; all holds
     * basic, color paper, business, lifestyle and custom.
     */
    private static List<TemplateCategory> normalCategories;
    private static List<TemplateCategory> standardCategories;
    private static List<TemplateCategory> colorOnlyCategories;
    private static List<TemplateCategory> allCategories;

    /**
     * Scans the categories in the order basic, color paper, business, lifestyle, custom and
     * returns the first match by name. A null or unknown name matches nothing, because
     * equals(null) is false, so it falls through to the white paper list and then to the default.
     * For example "white_paper" is in no category and is found by the fallback, while "abc" yields
     * "template1".
     */
    public static Template findTemplate(String templateName) {
        for (TemplateCategory category : allCategories) {
            for (Template template : category.getTemplates()) {
                if (template.getName().equals(templateName)) {
                    return template;
                }
            }
        }
        return findFallbackTemplate(templateName);

    }

    /**
     * Holds for themes S1, S2 and S3; the static block uses it to pick the "_s3" previews for the
     * basic and business templates.
     */
    public static boolean isSpecialTheme() {
        Theme theme = AppSettings.getInstance().getTheme();
        return theme == Theme.S3 || theme == Theme.S2 || theme == Theme.S1;
    }

    /**
     * The "white_paper" entry is kept out of every category, so getCategories never offers it, but
     * it can still be resolved by name here.
     */
    private static Template findFallbackTemplate(String templateName) {
        for (Template template : whitePaperTemplates) {
            if (template.getName().equals(templateName)) {
                return template;
            }
        }
        return getDefaultTemplate();
    }

    /**
     * The color-paper-only setting takes precedence over the mode. With it off, NORMAL mode gets
     * basic, color paper and custom, and any other mode gets all five categories. The static lists
     * are returned as they are, so a caller that changes one changes it for every later call.
     */
    public static List<TemplateCategory> getCategories() {
        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.isColorPaperOnly()) {
            return colorOnlyCategories;
        }
        return appSettings.getMode() == AppMode.NORMAL ? normalCategories : allCategories;
    }

    /**
     * Relies on the basic list being non-empty, which the static block ensures by adding
     * "template1" first.
     */
    public static Template getDefaultTemplate() {
        return basicCategory.getTemplates().get(0);
    }

    static {
        // The theme is read only at class load, so the previews chosen below stay fixed if the
        // theme changes later; AppSettings must be ready before this class is first used.
        boolean specialTheme = isSpecialTheme();

        // Template names and drawable numbers run in opposite directions (for example "template2"
        // uses template5); lookups only ever go by the name string.
        templates.add(new Template("template1", R.color.template_color_0, R.string.template_name_0, true));
        templates.add(new Template("template2", R.drawable.template5, specialTheme ? R.drawable.template_preview_5_s3 : R.drawable.template_preview_5, R.string.template_name_5, false));
        templates.add(new Template("template3", R.drawable.template4, specialTheme ? R.drawable.template_preview_4_s3 : R.drawable.template_preview_4, R.string.template_name_4, false));
        templates.add(new Template("template4", R.drawable.template3, specialTheme ? R.drawable.template_preview_3_s3 : R.drawable.template_preview_3, R.string.template_name_3, false));
        templates.add(new Template("template5", R.drawable.template2, specialTheme ? R.drawable.template_preview_2_s3 : R.drawable.template_preview_2, R.string.template_name_2, false));
        templates.add(new Template("template6", R.drawable.template1, specialTheme ? R.drawable.template_preview_1_s3 : R.drawable.template_preview_1, R.string.template_name_1, false));

        colorTemplates = new ArrayList<Template>();
        // Plain color papers built with the color constructor, so each color is also its own
        // preview.
        colorTemplates.add(new Template("template9", R.color.template_color_8, R.string.template_name_8, true));
        colorTemplates.add(new Template("template10", R.color.template_color_9, R.string.template_name_9, true));
        colorTemplates.add(new Template("template11", R.color.template_color_10, R.string.template_name_10, true));
        colorTemplates.add(new Template("template12", R.color.template_color_11, R.string.template_name_11, true));
        colorTemplates.add(new Template("template13", R.color.template_color_12, R.string.template_name_12, true));
        colorTemplates.add(new Template("template14", R.color.template_color_13, R.string.template_name_13, true));

        businessTemplates = new ArrayList<Template>();
        businessTemplates.add(new Template("template_business_1", R.drawable.buiseness_meeting_notes, specialTheme ? R.drawable.buiseness_meeting_notes_preview_s3 : R.drawable.buiseness_meeting_notes_preview, R.string.template_name_buiseness_1, false));
        businessTemplates.add(new Template("template_business_2", R.drawable.buiseness_day_planner, specialTheme ? R.drawable.buiseness_day_planner_preview_s3 : R.drawable.buiseness_day_planner_preview, R.string.template_name_buiseness_2, false));
        businessTemplates.add(new Template("template_business_3", R.drawable.buiseness_cornell_notes_ruled, specialTheme ? R.drawable.buiseness_cornell_notes_ruled_preview_s3 : R.drawable.buiseness_cornell_notes_ruled_preview, R.string.template_name_buiseness_3, false));

        lifestyleTemplates = new ArrayList<Template>();
        // Unlike the basic and business groups, lifestyle previews switch to "_s3" only for S3
        // itself; S1 and S2 get the regular images. "template7" and "template8" are placed in this
        // group, not in the basic list.
        Theme appTheme = AppSettings.getInstance().getTheme();
        lifestyleTemplates.add(new Template("template7", R.drawable.lifestyle_shopping_list, appTheme == Theme.S3 ? R.drawable.lifestyle_shopping_list_preview_s3 : R.drawable.lifestyle_shopping_list_preview, R.string.template_name_lifestyle_1, false));
        lifestyleTemplates.add(new Template("template_lifestyle_2", R.drawable.lifestyle_personal_journal, appTheme == Theme.S3 ? R.drawable.lifestyle_personal_journal_preview_s3 : R.drawable.lifestyle_personal_journal_preview, R.string.template_name_lifestyle_2, false));
        lifestyleTemplates.add(new Template("template_lifestyle_3", R.drawable.lifestyle_recipe, appTheme == Theme.S3 ? R.drawable.lifestyle_recipe_preview_s3 : R.drawable.lifestyle_recipe_preview, R.string.template_name_lifestyle_3, false));
        lifestyleTemplates.add(new Template("template8", R.drawable.template6, appTheme == Theme.S3 ? R.drawable.template_preview_6_s3 : R.drawable.template_preview_6, R.string.template_name_lifestyle_4, false));

        customTemplates = new ArrayList<Template>();
        customTemplates.add(new Template("template_custom", R.color.template_color_0, R.string.notepade_category_custom, true));

        whitePaperTemplates = new ArrayList<Template>();
        // Reuses the first basic template's color and title under the name "white_paper".
        whitePaperTemplates.add(new Template("white_paper", R.color.template_color_0, R.string.template_name_0, true));

        basicCategory = new TemplateCategory(R.string.notepade_category_basic, templates);
        colorPaperCategory = new TemplateCategory(R.string.notepade_category_color_paper, colorTemplates);
        businessCategory = new TemplateCategory(R.string.notepade_category_business, businessTemplates);
        lifestyleCategory = new TemplateCategory(R.string.notepade_category_lifestyle, lifestyleTemplates);

        // The custom category is added to normal and all after this, so it is the last tab in both
        // and is absent from the color-only list.
        normalCategories = new ArrayList<TemplateCategory>();
        normalCategories.add(basicCategory);
        normalCategories.add(colorPaperCategory);

        standardCategories = new ArrayList<TemplateCategory>();
        standardCategories.add(basicCategory);
        standardCategories.add(colorPaperCategory);

        colorOnlyCategories = new ArrayList<TemplateCategory>();
        colorOnlyCategories.add(colorPaperCategory);

        allCategories = new ArrayList<TemplateCategory>();
        allCategories.add(basicCategory);
        allCategories.add(colorPaperCategory);
        allCategories.add(businessCategory);
        allCategories.add(lifestyleCategory);

        // The custom template opens an image picker; it has a tab of its own in the create dialog.
        TemplateCategory customCategory = new TemplateCategory(R.string.notepade_category_custom, customTemplates);
        normalCategories.add(customCategory);
        allCategories.add(customCategory);
    }

    /**
     * The list given to the constructor is stored by reference, so the category follows later
     * changes to it. The no-argument form starts with an empty list and title id 0.
     */
    public static class TemplateCategory {
        private int titleResId;
        private List<Template> templates = new ArrayList<Template>();

        public TemplateCategory() {

        }

        public TemplateCategory(int titleResId, List<Template> templates) {
            this.titleResId = titleResId;
            this.templates = templates;
        }

        /**
         * Resolves the string through the application instance on each call, so the application
         * must exist whenever a title is read.
         */
        public String getTitle() {
            return NotepadApplication.getInstance().getString(titleResId);
        }

        public List<Template> getTemplates() {
            return templates;
        }
    }

    /**
     * Patterned templates keep their background drawable in colorResId and have a separate
     * preview. Plain color templates use one id for both. The file-based constructor sets only
     * file name, hidden flag and name, and leaves the ids at 0 and locked false.
     */
    public static class Template {
        private String name;
        private String fileName;
        private boolean locked;
        private boolean hidden;
        private int previewResId;
        private int colorResId;
        private int titleResId;

        public Template(String name, int colorResId, int previewResId, int titleResId, boolean locked) {
            this.name = name;
            this.colorResId = colorResId;
            this.previewResId = previewResId;
            this.titleResId = titleResId;
            this.locked = locked;
        }

        public Template(String name, int colorResId, int titleResId, boolean locked) {
            this.name = name;
            this.colorResId = colorResId;
            this.previewResId = colorResId;
            this.titleResId = titleResId;
            this.locked = locked;
        }

        /**
         * Only this constructor sets fileName and hidden.
         */
        public Template(String fileName, boolean hidden, String name) {
            this.fileName = fileName;
            this.hidden = hidden;
            this.name = name;
        }

        public boolean isLocked() {
            return locked;
        }

        public int getPreviewResId() {
            return previewResId;
        }

        public int getColorResId() {
            return colorResId;
        }

        /**
         * Both background accessors return colorResId, which is a drawable id for patterned
         * templates and a color id for plain ones.
         */
        public int getBackgroundResId() {
            return getColorResId();
        }

        public int getBackgroundResource() {
            return getColorResId();
        }

        public int getTitleResId() {
            return titleResId;
        }

        public String getName() {
            return name;
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isHidden() {
            return hidden;
        }
    }
}
