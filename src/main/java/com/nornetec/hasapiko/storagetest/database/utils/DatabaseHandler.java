/*
 * Keeps recipes in a single SQLite table whose eleven text columns are keyed by a text _id, and
 * offers inserts, searches, listings and deletes on it. onCreate builds nothing, so createDataBase
 * must run before any other call on a new database, and onUpgrade drops the table without
 * rebuilding it, so a version change also needs createDataBase again. addRecipe writes rows by
 * column position, and buildRecipeFromCursor reads them back by position, so both depend on the
 * column order set in createDataBase. List methods copy rows and close their cursor, while the two
 * cursor methods return an open cursor for the caller to close.
 */
package com.nornetec.hasapiko.storagetest.database.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	private final static Logger log = LoggerFactory.getLogger(DatabaseHandler.class);

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "recipesManager";
     
    // Recipes table name
    private static final String TABLE_RECIPES = "recipes_table";
    // Recipes Table Columns names
    private static final String KEY_ID = "_id";

    /**
     * These column names are public so that they can be passed as the column argument of
     * updateRecord.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_INGREDIENTS = "ingredients";
    public static final String KEY_COOKTIME = "cookTime";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_RECIPE_YIELD = "recipeYield";
    public static final String KEY_PREP_TIME = "prepTime";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DATE_PUBLISHED = "datePublished";
    public static final String KEY_URL = "url";
    public static final String KEY_CREATION_DATE = "creationDate";
     
    /**
	 * This field represents the path where the app database is located
	 */
	private static String DB_PATH = "/data/data/com.nornetec.hasapiko.storagetest/databases/";
	/**
	 * This field represents the context of current sTester Activity for DB operations.
	 */
	private final Context myContext;
 
    public DatabaseHandler(Context context) {
        // The helper opens a database file named DATABASE_NAME at version 1 with the default
        // cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        // On API 17 and later the path comes from the application's data directory; older versions
        // build it from the package name under /data/data.
        if(Build.VERSION.SDK_INT >= 17){
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
         }
         else {
             DB_PATH = "/data/data/"+ context.getPackageName() +"/databases/";
         }
    }
    
    /**
	 * Del and Create the database. The database is completely new.
	 * */
	public void createDataBase() throws IOException{
		
	 	// Opening the writable database creates the file if needed, and dropping first means any
	 	// rows already stored are lost.
	 	SQLiteDatabase db = this.getWritableDatabase();
	 	db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECIPES);
    	// The column order here is id, name, ingredients, url, cookTime, source, recipeYield,
    	// datePublished, prepTime, description, creationDate; the positional INSERT in addRecipe
    	// and the indices in buildRecipeFromCursor both assume it.
    	db.execSQL("CREATE TABLE " + TABLE_RECIPES + 
       		 "(" + KEY_ID + " TEXT PRIMARY KEY, " + KEY_NAME + " TEXT, " + 
    		 KEY_INGREDIENTS + " TEXT, " + KEY_URL + " TEXT, " + 
       		 KEY_COOKTIME + " TEXT, " + KEY_SOURCE + " TEXT, " + 
       		 KEY_RECIPE_YIELD + " TEXT, " + KEY_DATE_PUBLISHED + " TEXT, " +
       		 KEY_PREP_TIME + " TEXT, " + KEY_DESCRIPTION + " TEXT, " + 
       		 KEY_CREATION_DATE + " TEXT)"
       		  ); 
	}
 
    // The table is created by createDataBase()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECIPES);
 
        // Create tables again
        onCreate(db);
    }
    
    /**
    * Check if table is empty
    *
    * @return true if empty, false if not
    */
   public boolean tableIsEmpty() {
     String count = "SELECT count(*) FROM " + TABLE_RECIPES;
     SQLiteDatabase db = this.getReadableDatabase();
     // count(*) always yields one row, so after moveToFirst the count is read from column 0; a
     // null cursor makes the method report false.
     Cursor mcursor = db.rawQuery(count, null);
     if (mcursor != null) {
       mcursor.moveToFirst();
       int icount = mcursor.getInt(0);
       mcursor.close();
       if (icount == 0) {
         return true;
       }
     }
   	return false;
   }
   
   /**
    * All CRUD(Create, Read, Update, Delete) Operations
    */
 
    // Adding new recipe
    public void addRecipe(Recipe recipe){
         
    	SQLiteDatabase db = this.getWritableDatabase();
    	// With synchronous=FULL, SQLite syncs to disk at each critical step, so the row is durable
    	// once the insert returns, at some cost in speed.
    	db.execSQL("PRAGMA synchronous=FULL");
 
        // The ContentValues only gathers the values; the row is written by execSQL with positional
        // arguments, not by db.insert.
        ContentValues values = new ContentValues();
        //KEY_ID
        if(recipe.get_id() != null){
            values.put(KEY_ID, recipe.get_id());
        } else {
        	// A recipe without an id gets a random one, as the parser gives its written recipes, so
        	// that each has its own primary key. Other null fields are stored as empty strings.
        	values.put(KEY_ID, UUID.randomUUID().toString());
        }        
        //KEY_NAME
        if(recipe.getName() != null){
            values.put(KEY_NAME, recipe.getName());
        } else {
        	values.put(KEY_NAME, "");
        }        
        //KEY_INGREDIENTS
        if(recipe.getIngredients() != null){
            values.put(KEY_INGREDIENTS, recipe.getIngredients());
        } else {
        	values.put(KEY_INGREDIENTS, "");
        }
        //KEY_URL
        if(recipe.getUrl() != null){
            values.put(KEY_URL, recipe.getUrl());
        } else {
        	values.put(KEY_URL, "");
        }
        //KEY_COOKTIME
        if(recipe.getCookTime() != null){
            values.put(KEY_COOKTIME, recipe.getCookTime());
        } else {
        	values.put(KEY_COOKTIME, "");
        }
        //KEY_SOURCE
        if(recipe.getSource() != null){
            values.put(KEY_SOURCE, recipe.getSource());
        } else {
        	values.put(KEY_SOURCE, "");
        }
        //KEY_RECIPE_YIELD
        if(recipe.getRecipeYield() != null){
            values.put(KEY_RECIPE_YIELD, recipe.getRecipeYield());
        } else {
        	values.put(KEY_RECIPE_YIELD, "");
        }
        //KEY_PREP_TIME
        if(recipe.getPrepTime() != null){
            values.put(KEY_PREP_TIME, recipe.getPrepTime());
        } else {
        	values.put(KEY_PREP_TIME, "");
        }
        //KEY_DESCRIPTION
        if(recipe.getDescription() != null){
            values.put(KEY_DESCRIPTION, recipe.getDescription());
        } else {
        	values.put(KEY_DESCRIPTION, "");
        }
        //KEY_DATE_PUBLISHED
        if(recipe.getDatePublished() != null){
            values.put(KEY_DATE_PUBLISHED, recipe.getDatePublished());
        } else {
        	values.put(KEY_DATE_PUBLISHED, "");
        }
        
        //FINALLY insert KEY_CREATION_DATE
        values.put(KEY_CREATION_DATE, DatabaseHandler.now());
 
        // Inserting Row
        Object[] myArgs = { values.get(KEY_ID), values.get(KEY_NAME), values.get(KEY_INGREDIENTS), values.get(KEY_URL),
        		values.get(KEY_COOKTIME), values.get(KEY_SOURCE), values.get(KEY_RECIPE_YIELD), values.get(KEY_DATE_PUBLISHED),
        		values.get(KEY_PREP_TIME), values.get(KEY_DESCRIPTION), values.get(KEY_CREATION_DATE) };
        // VALUES without a column list follows the table's column order, so myArgs must list
        // values in that order; a repeated _id breaks the PRIMARY KEY and execSQL throws an
        // SQLException.
        db.execSQL("INSERT INTO " + TABLE_RECIPES + " VALUES " +
        		 "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", myArgs);
        // The connection is closed after each insert, and the next getWritableDatabase call
        // reopens it.
        db.close(); // Closing database connection
    }

	public static String now() {
		Calendar cal = Calendar.getInstance();
		// The pattern gives local time with zero-padded fields and a 24-hour clock, so these
		// strings sort in time order when compared as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}
    

    // Getting one recipe
    public Recipe getRecipeFromId(String id) {
    	SQLiteDatabase db = this.getReadableDatabase();
 
        // Only the first ten columns are selected, leaving out creationDate, and their positions
        // match the indices buildRecipeFromCursor reads.
        Cursor cursor = db.query(TABLE_RECIPES, new String[] { KEY_ID,
                KEY_NAME, KEY_INGREDIENTS, KEY_URL, 
                KEY_COOKTIME, KEY_SOURCE, KEY_RECIPE_YIELD, KEY_DATE_PUBLISHED, 
            	KEY_PREP_TIME, KEY_DESCRIPTION}, KEY_ID + "=?",
                new String[] { id }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()){
            Recipe recipe = buildRecipeFromCursor(cursor);
            cursor.close();
            return recipe;
        } else {
        	// RECORD NOT FOUND
        	if (cursor != null) cursor.close();
        	// A missing id yields a newly constructed Recipe rather than null, so callers tell a
        	// miss apart only by its contents.
        	Recipe recipe = new Recipe();
        	return recipe;
        }
    }
    
    // Getting recipes with String
    public List<Recipe> getRecipeWithString(String... words) {
    	List<Recipe> recipeList = new ArrayList<Recipe>();
    	// With no words there is nothing to match, so the query is skipped and an empty list
    	// returned.
    	if(words.length==0) return recipeList;
    	
	    	List<String> args = new ArrayList<String>();
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("SELECT * FROM "+TABLE_RECIPES+" WHERE (");
	    	sb.append(KEY_NAME+" LIKE ?");
	    	// Each word adds two placeholders, one for name and one for description; for words
	    	// soup and bean the clause is name LIKE ? OR description LIKE ? OR name LIKE ? OR
	    	// description LIKE ? with arguments %soup%, %soup%, %bean%, %bean%, so a row matches
	    	// if any word appears in either column.
	    	args.add("%" + words[0] + "%");
	    	sb.append(" OR ");
	    	sb.append(KEY_DESCRIPTION+" LIKE ?");
	    	args.add("%" + words[0] + "%");
	    	for(int i=1; i<words.length; i++ ){
	    		String word = words[i];
	    		sb.append(" OR ");
	    		sb.append(KEY_NAME+" LIKE ?");
	    		args.add("%" + word + "%");
		    	sb.append(" OR ");
		    	sb.append(KEY_DESCRIPTION+" LIKE ?");
		    	args.add("%" + word + "%");
	    	}
	    		// Results come sorted by name in descending order, Z before A.
	    		sb.append(") ORDER BY ");
				sb.append(KEY_NAME);
				sb.append(" DESC;");
		    	
	    SQLiteDatabase db = this.getReadableDatabase();
	    // The argument array always holds twice as many entries as there are words, one for each
	    // placeholder.
	    Cursor cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	recipeList.add(buildRecipeFromCursor(cursor));
            } while (cursor.moveToNext());
        }
 
     // return recipe list
    	cursor.close();
        return recipeList;
    }
 
    /**
     * Building recipe object from the Cursor Data obtained
     * @param cursor
     * @return
     */
    private Recipe buildRecipeFromCursor(Cursor cursor) {
    	Recipe recipe = new Recipe();
		// The indices follow the table's column order, so with SELECT * the creationDate at index
		// 10 is not read.
		recipe.set_id(cursor.getString(0));
    	recipe.setName(cursor.getString(1));
    	recipe.setIngredients(cursor.getString(2));
    	recipe.setUrl(cursor.getString(3));
    	recipe.setCookTime(cursor.getString(4));
    	recipe.setSource(cursor.getString(5));
    	recipe.setRecipeYield(cursor.getString(6));
    	recipe.setDatePublished(cursor.getString(7));
    	recipe.setPrepTime(cursor.getString(8));
    	recipe.setDescription(cursor.getString(9));
		return recipe;
	}

    // Getting All recipes
    public List<Recipe> getAllRecipes() {
        List<Recipe> recipeList = new ArrayList<Recipe>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECIPES;
 
        SQLiteDatabase db = this.getReadableDatabase();
        // Every row is copied into the list before the cursor is closed, so the whole table is
        // held in memory at once.
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	recipeList.add(buildRecipeFromCursor(cursor));
            } while (cursor.moveToNext());
        }
 
        // return recipe list
        cursor.close();
        return recipeList;
    }
    
    /**
     * get cursor with limit to save memory
     */
    public Cursor getAllRecipesCursorLimit(int limitItems) {
        // Select All Query
    	String selectQuery = "SELECT  * FROM " + TABLE_RECIPES + " LIMIT " + limitItems;

        SQLiteDatabase db = this.getReadableDatabase();
        // The limit is an int added straight to the SQL text; the cursor is moved to its first row
        // and returned open, and the caller must close it.
        Cursor cursor = db.rawQuery(selectQuery, null);        
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }
    
    // Getting All recipes
    public List<Recipe> getAllRecipesSortedByName() {
        List<Recipe> recipeList = new ArrayList<Recipe>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECIPES + " ORDER BY name DESC;";
 
        // This is the same as getAllRecipes, but the rows are ordered by name in descending order.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	recipeList.add(buildRecipeFromCursor(cursor));
            } while (cursor.moveToNext());
        }
 
        // return recipe list
        cursor.close();
        return recipeList;
    }
    
    /**
     * get cursor with all recipes sorted by name
     */
    public Cursor getAllRecipesSortedByNameCursor() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECIPES + " ORDER BY name DESC;";

        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor is placed on its first row and left open for the caller to close.
        Cursor cursor = db.rawQuery(selectQuery, null);        
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }
    
    public boolean deleteAllRecipes() {
    	SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row, and the count returned makes this true only if at
        // least one row was removed, so an already empty table gives false.
        return db.delete(TABLE_RECIPES, null, null) > 0;
    }
    
	@Override
	public synchronized void close() {
		 // releaseMemory asks SQLite to free whatever memory it can before the connections are
		 // closed.
		 SQLiteDatabase.releaseMemory();
		 if(this.getWritableDatabase() != null){
			 // The writable handle is closed before super.close() lets the helper release its own
			 // state.
			 this.getWritableDatabase().close();
		 }		 
		 super.close();
	}
	
	/**
	 * Delete first records in reverse to first record in database
	 * @param cursor
	 * @param number of elements
	 */
    public void deleteFirstRows(Cursor cursor, int number) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Starting at position number+1 and stepping back number+1 times deletes rows number down
    	// to 0; for number 2 it starts at 3 and deletes rows 2, 1 and 0. If the cursor has fewer
    	// rows, the first step back lands on the last row.
    	cursor.moveToPosition(number+1);
    	for(int i = 0; i<=number;i++){
    		if(cursor.moveToPrevious()){
        		db.delete(TABLE_RECIPES, KEY_ID + "=?",
                        new String[] { cursor.getString(cursor.getColumnIndex(KEY_ID)) });
        	}
    	}
    }
    
    // Deleting single recipe
    public void deleteRecordWithID(String eId) {
    	SQLiteDatabase db = this.getWritableDatabase();
        // This deletes by primary key, so at most one row goes, and an unknown id leaves the table
        // as it was.
        db.delete(TABLE_RECIPES, KEY_ID + "=?",
                        new String[] { eId });
    }
    
    // Updating record
    public void updateRecord(String eId, String eColumn, String eValue) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	// eColumn names the column to overwrite; creationDate can be set this way as well, and the
    	// write is made with synchronous=FULL like addRecipe.
    	values.put(eColumn, eValue);
    	db.execSQL("PRAGMA synchronous=FULL");
    	db.update(TABLE_RECIPES,                    //table
    			values,          				//column/value
    			KEY_ID+" = ?", 						// selections
    			new String[] { eId }); 				//selection args
    }


}
