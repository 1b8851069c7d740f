/*
 * Holds the result types of the PCMA workloads as constants, each looked up by its Java constant
 * name in the test database. The static block loads the PCMA_TESTS families before any field
 * initializer runs, and every field is then read once, during class initialization. Other classes
 * reach these values only by reading the fields, and the first such read triggers that
 * initialization.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;

/**
 * Result types the PCMark for Android workloads report, looked up once the PCMA tests are loaded.
 */
public final class PcmaResultTypes {
  static {
    // Must stay above the fields: they are looked up in the loaded test database.
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
  }

  /**
   * Private so the class is only a holder of constants; initialization, and with it the load, is
   * triggered by the first read of a field, not by construction.
   */
  private PcmaResultTypes() {
  }

  /**
   * Java runs static blocks and field initializers in textual order, so this first lookup already
   * sees the families loaded above; a field declared above the static block would be looked up
   * before the load.
   */
  public static final ResultType PCMA_PHOTO_EDITING_AUTOFIX = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_AUTOFIX");
  /**
   * The lookup goes by the string literal, not by the field name, so renaming a field leaves its
   * value unchanged while editing the string changes which result type it holds.
   */
  public static final ResultType PCMA_PHOTO_EDITING_BLUR_RS = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_BLUR_RS");
  public static final ResultType PCMA_PHOTO_EDITING_CONTRAST = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_CONTRAST");
  /**
   * CONTRAST and CONTRAST_JAVA are two distinct names and so two separate lookups; the same holds
   * for each base name below that also appears with a _JAVA or _RS suffix.
   */
  public static final ResultType PCMA_PHOTO_EDITING_CONTRAST_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_CONTRAST_JAVA");
  public static final ResultType PCMA_PHOTO_EDITING_CROP_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_CROP_JAVA");
  public static final ResultType PCMA_PHOTO_EDITING_CROSSPROCESS = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_CROSSPROCESS");
  public static final ResultType PCMA_PHOTO_EDITING_DISPLAY = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_DISPLAY");
  public static final ResultType PCMA_PHOTO_EDITING_DOCUMENTARY = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_DOCUMENTARY");
  public static final ResultType PCMA_PHOTO_EDITING_EMBOSS_RS = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_EMBOSS_RS");
  public static final ResultType PCMA_PHOTO_EDITING_EXPOSURE_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_EXPOSURE_JAVA");
  /**
   * The fields are listed in alphabetical order of name; no field reads another, so the order has
   * no effect on the values and a new field can go at its sorted place below the static block.
   */
  public static final ResultType PCMA_PHOTO_EDITING_FETCH = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_FETCH");
  public static final ResultType PCMA_PHOTO_EDITING_FILLLIGHT = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_FILLLIGHT");
  public static final ResultType PCMA_PHOTO_EDITING_FISHEYE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_FISHEYE");
  public static final ResultType PCMA_PHOTO_EDITING_FLIP = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_FLIP");
  public static final ResultType PCMA_PHOTO_EDITING_FLIP_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_FLIP_JAVA");
  /**
   * The JVM initializes a class once, under a lock, so threads that read these fields concurrently
   * on first use all see the values after every lookup has finished.
   */
  public static final ResultType PCMA_PHOTO_EDITING_GRAIN = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_GRAIN");
  public static final ResultType PCMA_PHOTO_EDITING_GRAYSCALE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_GRAYSCALE");
  public static final ResultType PCMA_PHOTO_EDITING_LOAD = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_LOAD");
  public static final ResultType PCMA_PHOTO_EDITING_LOMOISH = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_LOMOISH");
  public static final ResultType PCMA_PHOTO_EDITING_RED_EYE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_RED_EYE");
  public static final ResultType PCMA_PHOTO_EDITING_RED_EYE_FACE_DETECT = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_RED_EYE_FACE_DETECT");
  public static final ResultType PCMA_PHOTO_EDITING_RGBADJUST_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_RGBADJUST_JAVA");
  public static final ResultType PCMA_PHOTO_EDITING_ROTATE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_ROTATE");
  public static final ResultType PCMA_PHOTO_EDITING_ROTATE_JAVA = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_ROTATE_JAVA");
  public static final ResultType PCMA_PHOTO_EDITING_SATURATE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SATURATE");
  public static final ResultType PCMA_PHOTO_EDITING_SAVE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SAVE");
  public static final ResultType PCMA_PHOTO_EDITING_SHARPEN = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SHARPEN");
  public static final ResultType PCMA_PHOTO_EDITING_SHARPEN_RS = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SHARPEN_RS");
  public static final ResultType PCMA_PHOTO_EDITING_TEMPERATURE = TestDb.getResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_TEMPERATURE");
  /**
   * The storage fields come in pairs that differ only in an _EXTERNAL or _INTERNAL suffix; each
   * member of a pair is a lookup of its own.
   */
  public static final ResultType PCMA_STORAGE_V2_RANDOM_READ_EXTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_RANDOM_READ_EXTERNAL");
  public static final ResultType PCMA_STORAGE_V2_RANDOM_READ_INTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_RANDOM_READ_INTERNAL");
  public static final ResultType PCMA_STORAGE_V2_RANDOM_WRITE_EXTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_RANDOM_WRITE_EXTERNAL");
  public static final ResultType PCMA_STORAGE_V2_RANDOM_WRITE_INTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_RANDOM_WRITE_INTERNAL");
  public static final ResultType PCMA_STORAGE_V2_SEQUENTIAL_READ_EXTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SEQUENTIAL_READ_EXTERNAL");
  public static final ResultType PCMA_STORAGE_V2_SEQUENTIAL_READ_INTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SEQUENTIAL_READ_INTERNAL");
  public static final ResultType PCMA_STORAGE_V2_SEQUENTIAL_WRITE_EXTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SEQUENTIAL_WRITE_EXTERNAL");
  public static final ResultType PCMA_STORAGE_V2_SEQUENTIAL_WRITE_INTERNAL = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SEQUENTIAL_WRITE_INTERNAL");
  public static final ResultType PCMA_STORAGE_V2_SQLITE_DELETE = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SQLITE_DELETE");
  public static final ResultType PCMA_STORAGE_V2_SQLITE_INSERT = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SQLITE_INSERT");
  public static final ResultType PCMA_STORAGE_V2_SQLITE_READ = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SQLITE_READ");
  public static final ResultType PCMA_STORAGE_V2_SQLITE_UPDATE = TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SQLITE_UPDATE");
  /**
   * These fields are not compile-time constants, since each value comes from a method call, so the
   * compiler does not inline them into other classes and every outside read goes through this
   * class's initialization.
   */
  public static final ResultType PCMA_VIDEO_PLAYBACK_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_FRAMERATE");
  public static final ResultType PCMA_VIDEO_PLAYBACK_LOADING_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_LOADING_TIME");
  public static final ResultType PCMA_VIDEO_PLAYBACK_PRIMARY_RESULT = TestDb.getResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_PRIMARY_RESULT");
  public static final ResultType PCMA_VIDEO_PLAYBACK_SEEK_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_SEEK_TIME");
  public static final ResultType PCMA_WEB_FROSTYMART_ITEM_ANIMATION_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYMART_ITEM_ANIMATION_FRAMERATE");
  public static final ResultType PCMA_WEB_FROSTYMART_ITEM_CAROUSEL_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYMART_ITEM_CAROUSEL_FRAMERATE");
  public static final ResultType PCMA_WEB_FROSTYMART_ITEM_SCROLL_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYMART_ITEM_SCROLL_FRAMERATE");
  /**
   * A misspelt literal is not caught by the compiler; it shows only when the lookup runs at class
   * initialization, with whatever that lookup gives for a name it does not know.
   */
  public static final ResultType PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE");
  public static final ResultType PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME");
  public static final ResultType PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE");
  public static final ResultType PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE");
  public static final ResultType PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME");
  public static final ResultType PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME");
  public static final ResultType PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME = TestDb.getResultTypeByJavaConstantName("PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME");
  /**
   * PCMA_WORK_SCORE, which shares the prefix of these names, is looked up in AllResultTypes
   * instead, after that class loads a wider set of families.
   */
  public static final ResultType PCMA_WRITING_COPY_PASTE = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_COPY_PASTE");
  public static final ResultType PCMA_WRITING_CUT_PASTE = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_CUT_PASTE");
  public static final ResultType PCMA_WRITING_INSERT_PICTURES = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_INSERT_PICTURES");
  public static final ResultType PCMA_WRITING_LOAD = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_LOAD");
  public static final ResultType PCMA_WRITING_SAVE = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_SAVE");
  /**
   * If the load or any lookup throws, the first access fails with ExceptionInInitializerError, and
   * every later access to any field of this class throws NoClassDefFoundError.
   */
  public static final ResultType PCMA_WRITING_TYPE_TEXT = TestDb.getResultTypeByJavaConstantName("PCMA_WRITING_TYPE_TEXT");
}
