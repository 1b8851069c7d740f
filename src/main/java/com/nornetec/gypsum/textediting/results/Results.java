/*
 * Keeps a process-wide registry of Result timings keyed by name and turns chosen entries into
 * workload result items. Timing code records spans with add. Report code then looks names up and
 * does one of two things: getResultType maps one of six top-level names to a PcmaResultTypes
 * entry, or any result is wrapped as a custom item under a built tag. The map is one static field
 * shared by every caller, and entries stay until clean empties it. The string constants are the
 * keys used throughout.
 */
package com.nornetec.gypsum.textediting.results;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.textediting.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class Results
{
                    private static final Class<Results> CLAZZ = Results.class;
                    
                    /**
                     * Keyed by result name with one Result per name; a later add under the same
                     * name replaces the earlier entry, and HashMap gives no iteration order.
                     */
                    private static final HashMap<String, Result> RESULTS_LIST = new HashMap<String, Result>();
                    
                    /**
                     * Drops every stored result; no other method here removes entries.
                     */
                    public static final void clean()
                    {
                                    Log.v(CLAZZ, "Empty collected results");
                                    RESULTS_LIST.clear();
                    }
                    
                    public static final void add(final String name,
                                                 final long starts,
                                                 final long ends,
                                                 final boolean usedInResults)
                    {
                                    // Defaults the unit to the literal "ms", the same text as
                                    // UNIT_MS, and forwards the timestamps unchanged.
                                    Results.add(name,"ms",starts,ends,usedInResults);                    
                    }
                    
                    public static final void add(final String name,
                                                 final String unit,
                                                 final long starts,
                                                 final long ends,
                                                 final boolean usedInResults)
                    {
                                    // A duplicate name is only reported: the warning and a verbose
                                    // dump of the old entry come first, then the put below
                                    // overwrites it, so the last add for a name wins.
                                    if (RESULTS_LIST.containsKey(name))
                                    {
                                                    Log.w(CLAZZ, "Key: " + name + " already exists in Results");
                                                    Log.v(CLAZZ, "Existing Result: " + RESULTS_LIST.get(name).toString());
                                    }
                                    // Constructing the Result logs it, at debug level when
                                    // usedInResults is true and at verbose level otherwise.
                                    final Result get = new Result(name, starts, ends, unit, usedInResults);
                                    
                                    RESULTS_LIST.put(name, get);
                    }
                    
                    public static final HashMap<String, Result> get()
                    {
                                    // Returns the live map rather than a copy, so changes a caller
                                    // makes to it alter the registry itself.
                                    return RESULTS_LIST;
                    }
                    
                    public static final Result getResult(final String name)
                    {
                                    // A missing name gives null after a warning; a found entry is
                                    // logged with the "Get " prefix before it is returned.
                                    final Result result = RESULTS_LIST.get(name);
                    
                                    if (result == null)
                                    {
                                                    Log.w(CLAZZ, "Result name: " + name + " not found!");
                                    }
                                    else
                                    {
                                                    result.log("Get ");
                                    }
                                    return result;
                    }
                    
                    public static final void logAll()
                    {
                                    final Collection<Result> values = RESULTS_LIST.values();
                                    for (final Result result : values)
                                    {
                    
                                                    // Order follows the HashMap's internal layout, not
                                                    // the order of the add calls.
                                                    result.log("");
                                    }
                    }
                    
                    public static final WorkloadResultItem getWorkloadResultItemImpl(String name)
                    {
                    				Result res = Results.getResult(name);
                    				// Unlike getResult, a missing name is fatal here: the warning
                    				// from getResult is followed by a RuntimeException.
                    				if(res == null)
                    				{
                    					throw new RuntimeException("Did not find result of name: " + name);
                    				}
                    				
                    				// Passes the span in milliseconds and the stored unit to the
                    				// three-argument overload, which does the type mapping.
                    				return getWorkloadResultItemImpl(res.getName(), res.getResultMs(), res.getUnit());
                    }
                    
                    public static final WorkloadResultItem getWorkloadResultItemImpl(final String name,
                                                                                     final double res,
                                                                                     final String unit)
                    {
                                    Log.d(CLAZZ, "Creating result for: " + name);
                    
                                    // getResultType throws for any name outside its six cases, so
                                    // only LOAD, COPY_PASTE, SAVE, CUT_PASTE, TYPE_TEXT and
                                    // INSERT_IMG get past this call.
                                    final ResultType lRes = getResultType(name);
                    
                                    if (lRes == null)
                                    {
                                                    throw new RuntimeException("Did not find result type of name: " + name);
                                    }
                    
                                    TypedWorkloadResultItem wri;
                                    
                                    // The typed item carries its own unit, which is compared with
                                    // the caller's unit below.
                                    wri = new TypedWorkloadResultItem(lRes, res);
                                    
                                    // A null unit skips the comparison; a mismatch only logs a
                                    // warning, and the item is still returned with the value as
                                    // passed in, with no conversion.
                                    if (unit != null && !unit.equals(wri.getUnit()))
                                    {
                                                    Log.w(CLAZZ, "units do not match for name: " + name + " (" + unit + " not " + wri.getUnit() + ")");
                                    }
                                    
                                    return wri;
                    }
                    
                    /**
                     * Matches names by exact, case-sensitive equality, so sub-step keys such as
                     * LOAD_FIRST or COPY_SELECT_TEXT fall through and throw; a null name throws
                     * NullPointerException at the first equals call.
                     */
                    private static final ResultType getResultType(final String name)
                    {
                    
                                    ResultType lRes = null;
                    
                                    if (name.equals(Results.LOAD))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_LOAD;
                                    }
                                    else if (name.equals(Results.COPY_PASTE))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_COPY_PASTE;
                                    }
                                    else if (name.equals(Results.SAVE))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_SAVE;
                                    }
                                    else if (name.equals(Results.CUT_PASTE))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_CUT_PASTE;
                                    }
                                    else if (name.equals(Results.TYPE_TEXT))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_TYPE_TEXT;
                                    }
                                    else if (name.equals(Results.INSERT_IMG))
                                    {
                                                    lRes = PcmaResultTypes.PCMA_WRITING_INSERT_PICTURES;
                                    }
                                    else
                                    {
                                                    throw new RuntimeException("Unknown result type " + name);
                                    }
                                    return lRes;
                    }
                    
                    /**
                     * Builds a free-form item for any result, including sub-steps that
                     * getResultType rejects. The tag joins item, "Pcma", mod, "Writing_" and the
                     * result name, so item SUB, mod EXT and name "load_first" give
                     * "SubPcmaExtWriting_load_first".
                     */
                    public static final WorkloadResultItem getSecondaryWorkloadResultItemImpl(final Result value,
                                                                                              final String item,
                                                                                              final String mod)
                    {
                                    String tag = item + "Pcma" + mod + "Writing_";
                                    
                                    try {
                                                    tag += value.getName();
                                    	}
                                    catch (Exception e) {
                                    		// The exception is logged together with the tag as
                                    		// built up to this point.
                                    		Log.e(CLAZZ, "Exception in result of tag : " + tag, e);
                                    	}
                    
                                    // The value is in milliseconds and is paired with the result's
                                    // stored unit.
                                    return new CustomWorkloadResultItem(tag, value.getUnit(), value.getResultMs());
                    }
                    
                    /**
                     * Returns the geometric mean of the spans in nanoseconds, not milliseconds,
                     * truncated to a whole number.
                     */
                    public static final long getGeometricMean(final ArrayList<Result> list)
                    {
                                    // Running sum of the natural logarithms of each span.
                                    double lRet = 0.0;
                                    double temp;
                                    
                                    Log.v(CLAZZ, "Calculating geometric mean");
                                    
                                    // A null list throws NullPointerException here.
                                    for (final Result result : list)
                                    {
                                                    // The logarithms are summed rather than the spans
                                                    // multiplied, so many long spans stay in range.
                                                    lRet = lRet + Math.log(result.getResultNs());
                                    }
                                    
                                    // An empty list gives 0.0 divided by 0, which is NaN,
                                    // and the cast turns NaN into 0. A single zero span makes the
                                    // result 0.
                                    temp = Math.exp(lRet / list.size());
                                    Log.d(CLAZZ, "Geometric mean is: " + temp);
                                    
                                    // The cast truncates toward zero. Spans of 2,000,000 and
                                    // 8,000,000 ns have a log sum of ln(1.6e13); half of that
                                    // exponentiates to 4,000,000. A negative span makes the sum
                                    // NaN, which casts to 0.
                                    return (long) temp;
                    }
                    
                    /**
                     * Unit labels; add's short form uses the same "ms" text as UNIT_MS, and
                     * UNIT_COUNT holds "count".
                     */
                    public static final String UNIT_MS = "ms";
                    public static final String UNIT_COUNT = "count";
                    
                    /**
                     * LOAD is one of the six names getResultType maps. Derived keys are built by
                     * concatenation, so LOAD_FIRST_COMB is "load_first_comb" and renaming LOAD
                     * renames them all.
                     */
                    public static final String LOAD = "load";
                    public static final String LOAD_FIRST = LOAD + "_first";
                    public static final String LOAD_SECOND = LOAD + "_second";
                    /**
                     * LOAD_FIRST_IMG is "load_first_img", while LOAD_FIRST_IMG_2 further down is
                     * "load_first_img_2", built from LOAD_FIRST and not from this key.
                     */
                    public static final String LOAD_FIRST_IMG = LOAD_FIRST + "_img";
                    public static final String LOAD_SECOND_IMG = LOAD_SECOND + "_img";
                    public static final String LOAD_FIRST_COMB = LOAD_FIRST + "_comb";
                    public static final String LOAD_SECOND_COMB = LOAD_SECOND + "_comb";
                    
                    /**
                     * COPY_PASTE is mapped by getResultType; COPY and PASTE are separate bases for
                     * sub-step keys and are not mapped.
                     */
                    public static final String COPY_PASTE = "copy_paste";
                    public static final String COPY = "copy";
                    public static final String PASTE = "paste";
                    
                    public static final String PASTE_UI = PASTE + "_ui";
                    public static final String PASTE_GET_CLIPBOARD = PASTE + "_get_clipboard";
                    public static final String PASTE_GET_CLIPBOARD_ITEM = PASTE + "_get_clipboard_item";
                    public static final String PASTE_GET_CLIPBOARD_ITEM_TEXT = PASTE + "_get_clipboard_item_text";
                    /**
                     * Resolves to "paste_insert_text".
                     */
                    public static final String PASTE_INSET_TEXT = PASTE + "_insert_text";
                    
                    public static final String COPY_CREATE_CLIPDATA = COPY + "_create_clipdata";
                    public static final String COPY_SELECT_TEXT = COPY + "_select_text";
                    public static final String COPY_COPY_TEXT = COPY + "_copy_text";
                    public static final String COPY_SET_PRIMARY_CLIPDATA = COPY + "_set_primary_clipdata";
                    public static final String COPY_GET_CLIPBOARD = COPY + "_get_clipboard";
                    
                    public static final String PASTE_CREATE_STRING_BUFFER = PASTE + "_create_sb";
                    public static final String PASTE_STRING_BUFFER_APPEND_TEXT = PASTE + "_sb_append_text";
                    
                    //save
                    public static final String SAVE = "save";
                    /**
                     * SAVE is mapped, but keys derived from it, such as "save_as_comb", can only
                     * become items through getSecondaryWorkloadResultItemImpl.
                     */
                    public static final String SAVE_AUTO_ONE = SAVE + "_auto_one";
                    public static final String SAVE_AS = SAVE + "_as";
                    public static final String SAVE_NOTIFY = SAVE + "_notify";
                    public static final String SAVE_AS_COMB = SAVE_AS + "_comb";
                    public static final String SAVE_AUTO_ONE_COMB = SAVE_AUTO_ONE + "_comb";
                    
                    //compress/decompress
                    public static final String COMPRESS = "compress";
                    public static final String COMPRESS_AUTO_ONE = COMPRESS + "_auto_one";
                    /**
                     * Resolves to "compress_auto_one_TextEditingAutoOne"; the suffix keeps its
                     * mixed case.
                     */
                    public static final String COMPRESS_AUTO_ONE_TXT = COMPRESS_AUTO_ONE + "_TextEditingAutoOne";
                    public static final String COMPRESS_AS = COMPRESS + "_as";
                    /**
                     * Resolves to "compress_as_TextEditing".
                     */
                    public static final String COMPRESS_AS_TXT = COMPRESS_AS + "_TextEditing";
                    /**
                     * Neither COMPRESS nor DECOMPRESS has a case in getResultType, so none of
                     * these keys can give a typed item.
                     */
                    public static final String DECOMPRESS = "decompress";
                    public static final String DECOMPRESS_FIRST = DECOMPRESS + "_first";
                    public static final String DECOMPRESS_FIRST_SRC = DECOMPRESS_FIRST + "_source";
                    public static final String DECOMPRESS_SECOND = DECOMPRESS + "_second";
                    public static final String DECOMPRESS_SECOND_DEST = DECOMPRESS_SECOND + "_destination";
                    
                    //images
                    public static final String COMPRESS_AS_IMG_1 = COMPRESS_AS + "_image_1";
                    /**
                     * Compression image keys append "_image_N", e.g. "compress_as_image_2", while
                     * the load image keys below use "_img_N".
                     */
                    public static final String COMPRESS_AS_IMG_2 = COMPRESS_AS + "_image_2";
                    public static final String COMPRESS_AS_IMG_3 = COMPRESS_AS + "_image_3";
                    public static final String COMPRESS_AS_IMG_4 = COMPRESS_AS + "_image_4";
                    
                    public static final String COMPRESS_AUTO_ONE_IMG_1 = COMPRESS_AUTO_ONE + "_image_1";
                    public static final String COMPRESS_AUTO_ONE_IMG_2 = COMPRESS_AUTO_ONE + "_image_2";
                    public static final String COMPRESS_AUTO_ONE_IMG_3 = COMPRESS_AUTO_ONE + "_image_3";
                    public static final String COMPRESS_AUTO_ONE_IMG_4 = COMPRESS_AUTO_ONE + "_image_4";
                    public static final String COMPRESS_AUTO_ONE_IMG_5 = COMPRESS_AUTO_ONE + "_image_5";
                    
                    public static final String DECOMPRESS_FIRST_IMG_2 = DECOMPRESS_FIRST + "_image_2";
                    public static final String DECOMPRESS_FIRST_IMG_4 = DECOMPRESS_FIRST + "_image_4";
                    public static final String DECOMPRESS_SECOND_IMG_1 = DECOMPRESS_SECOND + "_image_1";
                    /**
                     * Resolves to "decompress_second_image_3".
                     */
                    public static final String DECOMPRESS_SECOND_IMG_3 = DECOMPRESS_SECOND + "_image_3";
                    
                    public static final String LOAD_FIRST_IMG_2 = LOAD_FIRST + "_img_2";
                    public static final String LOAD_FIRST_IMG_4 = LOAD_FIRST + "_img_4";
                    public static final String LOAD_SECOND_IMG_1 = LOAD_SECOND + "_img_1";
                    public static final String LOAD_SECOND_IMG_3 = LOAD_SECOND + "_img_3";
                    //cut paste
                    public static final String CUT_PASTE = "cut_paste";
                    
                    /**
                     * CUT_PASTE is mapped; the cp_ keys are written as literals and are not
                     * derived from it.
                     */
                    public static final String CP_UI_RESPONSE = "cp_ui_response";
                    public static final String CP_CUT = "cp_cut";
                    public static final String CP_CUT_SET_PRIMARY_CLIPDATA = "cp_cut_set_primary_clipdata";
                    public static final String CP_CUT_GET_CLIPDATA = "cp_cut_get_clipdata";
                    public static final String CP_CUT_REPOSITION_TEXT = "cp_cut_reposition_text";
                    public static final String CP_CUT_DELETE_TEXT = "cp_cut_delete_text";
                    public static final String CP_PASTE = "cp_paste";
                    public static final String CP_PASTE_GET_CLIPDATA_ITEM = "cp_paste_get_clipdata_item";
                    public static final String CP_PASTE_REPOSITION_TEXT = "cp_paste_reposition_text";
                    public static final String CP_PASTE_INSERT_TEXT = "cp_paste_insert_text";
                    
                    /**
                     * A short fragment, not a key built like the ones around it; getResultType has
                     * no case for it.
                     */
                    public static final String SUB = "Sub";
                    /**
                     * Resolves to "cp_cut_char_sequence".
                     */
                    public static final String CP_CUT_CHAR_SEQUENCE = CP_CUT + "_char_sequence";
                    
                    public static final String CP_FORCE_CONTENT_RESET = "cp_force_content_reset";
                    
                    public static final String TYPE_TEXT = "type_text";
                    /**
                     * TYPE_TEXT is mapped. Derived keys mix "_char", "_ui" and "_note" with the
                     * positions _beg, _mid and _end; TYPE_TEXT_UI_MID, for example, is
                     * "type_text_ui_mid".
                     */
                    public static final String TYPE_TEXT_CHAR_COMB = TYPE_TEXT + "_char_comb";
                    public static final String TYPE_TEXT_CHAR_NUMBER_BEG = TYPE_TEXT + "_char_num_beg";
                    public static final String TYPE_TEXT_CHAR_NUMBER_MID = TYPE_TEXT + "_char_num_mid";
                    public static final String TYPE_TEXT_CHAR_NUMBER_END = TYPE_TEXT + "_char_num_end";
                    public static final String TYPE_TEXT_CHAR_BEG = TYPE_TEXT + "_char" + "_beg";
                    public static final String TYPE_TEXT_CHAR_END = TYPE_TEXT + "_char" + "_end";
                    public static final String TYPE_TEXT_CHAR_MID = TYPE_TEXT + "_char" + "_mid";
                    public static final String TYPE_TEXT_UI_BEG = TYPE_TEXT + "_ui" + "_beg";
                    public static final String TYPE_TEXT_UI_END = TYPE_TEXT + "_ui" + "_end";
                    public static final String TYPE_TEXT_UI_MID = TYPE_TEXT + "_ui" + "_mid";
                    public static final String TYPE_TEXT_UI_COMB = TYPE_TEXT + "_ui_comb";
                    public static final String TYPE_TEXT_NOTE_CHAR = TYPE_TEXT + "_note" + "_char";
                    /**
                     * Resolves to "type_text_note_char_num_end".
                     */
                    public static final String TYPE_TEXT_NOTE_CHAR_NUMBER_END = TYPE_TEXT + "_note" + "_char"
                                                    + "_num_end";
                    public static final String TYPE_TEXT_NOTE_UI = TYPE_TEXT + "_note" + "_ui";
                    
                    /**
                     * Written as a literal, yet equal to what TYPE_TEXT + "_note" would build.
                     */
                    public static final String TYPE_TEXT_NOTE = "type_text_note";
                    
                    /**
                     * INSERT_IMG is the last of the six mapped names; its derived keys are not
                     * mapped.
                     */
                    public static final String INSERT_IMG = "insert_img";
                    public static final String INSERT_IMG_UI_RESPONSE = INSERT_IMG + "_ui_response";
                    public static final String INSERT_IMG_TEXT = INSERT_IMG + "_text";
                    public static final String INSERT_IMG_CREATE_IMAGE = INSERT_IMG + "_create_image";
                    public static final String INSERT_IMG_CREATE_SPAN = INSERT_IMG + "_create_span";
                    public static final String INSERT_IMG_ADD_TO_SCREEN = INSERT_IMG + "_add_to_screen";
                    
                    /**
                     * Short fragments like SUB; getResultType has no case for either.
                     */
                    public static final String EXT = "Ext";
                    public static final String DBG = "Dbg";
                    
                    /**
                     * Has no case in getResultType, so it can only become an item through the
                     * secondary path.
                     */
                    public static final String DELETE_FILES = "delete_files";
}
