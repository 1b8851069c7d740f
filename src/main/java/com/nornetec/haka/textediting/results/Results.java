/*
 * Collects named measurements in static maps shared across the process and turns them into
 * workload result items for reporting. Tasks call add with start and end times. Later,
 * getWorkloadResultItemImpl looks a name up in the timing map, falls back to a map of plain
 * values, and maps the name to a ResultType through TestDb before wrapping the value. Other
 * helpers build prefixed secondary items and a geometric mean over several results. clean empties
 * only the timing map.
 */
package com.nornetec.haka.textediting.results;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.textediting.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class Results {
    private static final Class<Results> CLAZZ = Results.class;

    /**
     * Unit strings stored with each Result; the typed path compares them with the unit TestDb
     * gives the result type, and a mismatch only logs a warning.
     */
    public static final String UNIT_MS = "ms";
    public static final String UNIT_COUNT = "count";
    
    /**
     * Result keys: passed to add as map keys, and the same string is later looked up in TestDb as
     * a Java constant name, so a key must match a known result type to be reported from the timing
     * map.
     */
    public static final String LOAD = "PCMA_WRITING_LOAD";
    public static final String SUB = "Sub";
    public static final String DBG = "Dbg";
    public static final String EXT = "Ext";
    public static final String ENCRYPT = "encrypt_time";
    public static final String DECRYPT = "decrypt_time";
    public static final String CREATE_PDF = "create_pdf";
    public static final String LOAD_PDF_PAGES = "load_pdf_pages";
    public static final String SAVE_NOTIFY = "save_notify";
    public static final String DELETE_FILES = "delete_files";
    public static final String RENDER_PDF_PAGES = "render_pdf_pages";
    public static final String PDF = "PCMA_WRITING_PDF";
    public static final String INSERT_IMG = "PCMA_WRITING_INSERT_PICTURES";
    public static final String COMPRESS = "compress";
    public static final String DECOMPRESS = "decompress";
    public static final String LOAD_FIRST = "load_first";
    public static final String LOAD_SECOND = "load_second";
    public static final String LOAD_FIRST_COMB = "load_first_comb";
    public static final String LOAD_SECOND_COMB = "load_second_comb";

    public static final String CRYPTO = "PCMA_WRITING_CRYPTOGRAPHY";
    public static final String SAVE = "PCMA_WRITING_SAVE";
    public static final String SAVE_AS = "save_as";
    public static final String SAVE_AS_COMB = "save_as_comb";
    public static final String COMPRESS_AS = "compress_as";
    public static final String COMPRESS_AS_IMG_1 = "compress_as_image_1";
    public static final String COMPRESS_AS_IMG_2 = "compress_as_image_2";
    public static final String COMPRESS_AS_IMG_3 = "compress_as_image_3";
    public static final String COMPRESS_AS_IMG_4 = "compress_as_image_4";
    public static final String COMPRESS_AS_TXT = "compress_as_TextEditing";
    public static final String SAVE_AS_PDF = "save_as_pdf";
    public static final String SAVE_AUTO_ONE = "save_auto_one";
    public static final String SAVE_AUTO_ONE_COMB = "save_auto_one_comb";
    public static final String COMPRESS_AUTO_ONE = "compress_auto_one";
    public static final String COMPRESS_AUTO_ONE_IMG_1 = "compress_auto_one_image_1";
    public static final String COMPRESS_AUTO_ONE_IMG_2 = "compress_auto_one_image_2";
    public static final String COMPRESS_AUTO_ONE_IMG_3 = "compress_auto_one_image_3";
    public static final String COMPRESS_AUTO_ONE_IMG_4 = "compress_auto_one_image_4";
    public static final String COMPRESS_AUTO_ONE_IMG_5 = "compress_auto_one_image_5";
    public static final String COMPRESS_AUTO_ONE_TXT = "compress_auto_one_TextEditingAutoOne";
    public static final String COPY = "copy";
    public static final String PASTE = "paste";
    public static final String CUT_PASTE = "cut_paste";
    public static final String PASTE_INSERT_TEXT = "paste_insert_text";
    public static final String PASTE_INSERT_IMAGE = "paste_insert_image";
    public static final String PASTE_UI_TEXT = "paste_ui_text";
    public static final String PASTE_UI_IMAGE = "paste_ui_image";
    public static final String COPY_PASTE = "PCMA_WRITING_COPY_PASTE";
    public static final String TYPE_TEXT = "type_text";
    public static final String TYPE_TEXT_UI_BEG = "type_text_ui_beg";
    public static final String TYPE_TEXT_UI_MID = "type_text_ui_mid";
    public static final String TYPE_TEXT_UI_END = "type_text_ui_end";
    public static final String TYPE_TEXT_UI_COMB = "type_text_ui_comb";
    public static final String TYPE_TEXT_CHAR_BEG = "type_text_char_beg";
    public static final String TYPE_TEXT_CHAR_MID = "type_text_char_mid";
    public static final String TYPE_TEXT_CHAR_END = "type_text_char_end";
    public static final String TYPE_TEXT_CHAR_COMB = "type_text_char_comb";
    public static final String TYPE_TEXT_CHAR_NUMBER_BEG = "type_text_char_num_beg";
    public static final String TYPE_TEXT_CHAR_NUMBER_MID = "type_text_char_num_mid";
    public static final String TYPE_TEXT_CHAR_NUMBER_END = "type_text_char_num_end";
    public static final String TYPE_TEXT_NOTE = "type_text_note";
    public static final String TYPE_TEXT_NOTE_CHAR = "type_text_note_char";
    public static final String TYPE_TEXT_NOTE_CHAR_NUMBER_END = "type_text_note_char_num_end";
    public static final String TYPE_TEXT_NOTE_UI = "type_text_note_ui";

    public static final String INSERT_IMG_TEXT = "add_img_text";
    public static final String INSERT_IMG_UI_RESPONSE = "add_img_ui_response";
    public static final String INSERT_IMG_CREATE_IMAGE = "add_img_create_image";

    public static final String CP_UI_RESPONSE = "cp_ui_response";
    public static final String CP_CUT_DELETE_TEXT = "cp_cut_delete_text";
    public static final String CP_CUT_REPOSITION_TEXT = "cp_cut_reposition_text";
    public static final String CP_PASTE_INSERT_TEXT = "cp_paste_insert_text";
    public static final String CP_PASTE_REPOSITION_TEXT = "cp_paste_reposition_text";
    public static final String CP_CUT_GET_CLIPDATA = "cp_cut_get_clipdata";
    public static final String CP_CUT_CHAR_SEQUENCE = "cp_cut_char_sequence";
    public static final String CP_PASTE_GET_CLIPDATA_ITEM = "cp_paste_get_clipdata_item";
    public static final String CP_CUT_SET_PRIMARY_CLIPDATA = "cp_cut_set_primary_clipdata";
    public static final String CP_CUT = "cp_cut";
    public static final String CP_PASTE = "cp_paste";
    public static final String CP_FORCE_CONTENT_RESET = "cp_force_content_reset";

    /**
     * Timing results keyed by name; a later add with the same name replaces the earlier entry.
     */
    private static final HashMap<String, Result> RESULTS_LIST = new HashMap<String, Result>();
    /**
     * Plain values consulted only when a name is not in the timing map; they are reported with the
     * millisecond unit.
     */
    private static final HashMap<String, Double> CUSTOM_RESULT_LIST = new HashMap<String, Double>();

    /**
     * Custom values survive this call; only timed results are dropped.
     */
    public final static void clean() {
        Log.v(CLAZZ, "Empty collected results");
        RESULTS_LIST.clear();
    }
    
    /**
     * Shorthand that records the measurement with the millisecond unit.
     */
    public final static void add(final String name, final long startNs, final long endNs,
            boolean usedInResults) {
        add(name, UNIT_MS, startNs, endNs, usedInResults);
    }
    
    public final static void add(final String name, final String unit, final long startNs,
            final long endNs, boolean usedInResults) {
        // A duplicate name is logged together with the entry it is about to replace, then
        // overwritten rather than rejected.
        if (RESULTS_LIST.containsKey(name)) {
            Log.w(CLAZZ, "Key: " + name + " already exists in Results");
            Log.v(CLAZZ, "Existing Result: " + RESULTS_LIST.get(name).toString());
        }
        RESULTS_LIST.put(name, new Result(name, startNs, endNs, unit, usedInResults));
    }
    
    /**
     * Returns the map itself, not a copy, so changes made by the caller alter the shared registry.
     */
    public final static HashMap<String, Result> get() {
        return RESULTS_LIST;
    }

    /**
     * Returns null for an unknown name after logging a warning; found entries are logged with a
     * "Get " prefix.
     */
    public final static Result getResult(String name) {
        Result res = RESULTS_LIST.get(name);
        if (res == null) {
            Log.w(CLAZZ, "Result name: " + name + " not found!");
        } else {
            res.log("Get ");
        }
        return res;
    }

    public final static void logAll() {
        for (Result result: RESULTS_LIST.values()) {
            result.log("");
        }
    }

    public final static WorkloadResultItem getWorkloadResultItemImpl(String name)
    {
        // getResult warns even when the name is then found among the custom values, so that
        // warning alone does not mean the lookup failed.
        Result result = getResult(name);
        if (result != null) {
            return getWorkloadResultItemImpl(result.getName(), result.getResult(), result.getUnit());
        }

        Double doubleRes = CUSTOM_RESULT_LIST.get(name);
        if (doubleRes == null) {
            // A name absent from both maps is a hard failure rather than a skipped item.
            throw new RuntimeException("Did not find result of name: " + name);
        }

        return getCustomWorkloadResultItemImpl(name, doubleRes);
    }

    /**
     * Uses the millisecond unit whatever way the value was produced.
     */
    private static WorkloadResultItem getCustomWorkloadResultItemImpl(String name, Double doubleRes) {
        return new CustomWorkloadResultItem(name, UNIT_MS, doubleRes);
    }

    /**
     * Looks the name up as a TestDb constant name and wraps the value in a typed item whose unit
     * comes from the type. A differing unit passed in only produces a warning, and a null unit
     * skips the check.
     */
    public final static WorkloadResultItem getWorkloadResultItemImpl(String name, double result, String unit)
    {
        Log.d(CLAZZ, "Creating result for: " + name);
        ResultType type = getResultType(name);
        if (type == null) {
            throw new RuntimeException("Did not find result type of name: " + name);
        }

        TypedWorkloadResultItem resultItem = new TypedWorkloadResultItem(type, result);
        if ((unit != null) && !(unit.equals(resultItem.getUnit()))) {
            Log.w(CLAZZ, "units do not match for name: " + name + " (" + unit + " not " + resultItem.getUnit() + ")");
        }

        return resultItem;
    }
    
    private final static ResultType getResultType(String name) {
        return TestDb.findResultTypeByJavaConstantName(name);
    }

    public final static WorkloadResultItem getSecondaryWorkloadResultItemImpl(Result result, String
            prefix, String postfix) {

        // Builds prefix + "Pcma" + postfix + "Writing_" + result name; with prefix "A", postfix
        // "B" and a result named "copy" this gives "APcmaBWriting_copy". Unlike the typed path, no
        // TestDb lookup is made.
        String name = prefix + "Pcma" + postfix + "Writing_";
        try {
            name = name + result.getName();
        } catch (Exception e) {
            Log.e(CLAZZ, "Exception in result of tag : " + name, e);
        }

        return new CustomWorkloadResultItem(name, result.getUnit(), result.getResult());
    }

    /**
     * Multiplies all values, takes the n-th root and truncates to long: values 4 and 9 give
     * sqrt(36) = 6. An empty list gives 1 raised to infinity, which is NaN in Java and casts to 0.
     */
    public final static long getGeometricMean(ArrayList<Result> list) {
        Log.v(CLAZZ, "Calculating geometric mean");
        double sum = 1;
        for (Result r: list) {
            sum *= r.getResult();
        }
        double res = Math.pow(sum, (1d / list.size()));
        Log.d(CLAZZ, "Geometric mean is: " + res);
        return (long) res;
    }
}
