/*
 * Turns lines of a JSON-lines recipe asset into Recipe objects and stores them through a
 * DatabaseHandler. skipLines opens the asset and positions a reader. addRowsToDatabase then
 * consumes that reader for a given number of rows, returning generated ids and remembering the
 * time spent in inserts. Callers read that time with getInsertionTime after each call.
 * parseHundredRows is a separate path that opens the asset itself and keeps the ids found in the
 * file.
 */
package com.nornetec.hasapiko.storagetest.database.utils;

import android.content.Context;

import com.nornetec.booga.workload.BaseWorkloadActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeParser {

    DatabaseHandler recipeDB;
    Context myContext;
    /**
     * Insert-only milliseconds from the latest successful addRowsToDatabase call. Each call
     * overwrites this value rather than adding to it.
     */
    long insertionTime = 0;
    private static final Logger log = LoggerFactory.getLogger(RecipeParser.class);


    /**
     * Builds its own handler and empties the recipe table before any rows are added.
     */
    public RecipeParser(Context activity){
        this.myContext = activity;
        recipeDB = new DatabaseHandler(this.myContext);
        recipeDB.deleteAllRecipes();
    }


    /**
     * Uses the caller's handler as is, without clearing it, so rows go into a database the caller
     * owns and closes.
     */
    public RecipeParser(Context activity, DatabaseHandler db){
        this.myContext = activity;
        recipeDB = db;

    }


    /**
     * Inserts rows from the start of the asset, keeping each file's _id.$oid value as the record
     * id, and always returns null.
     */
    public ArrayList<Recipe> parseHundredRows(){

        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(myContext.getAssets().open("recipeitems-latest.json")));
            String lineJSON = reader.readLine();int i=1;
            while (lineJSON != null)
            {
                JSONObject newobj=null;
                try {
                    newobj= new JSONObject(lineJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each field starts as an empty string. If a key is missing, the exception is
                // printed and the empty value is stored.
                String idd=new String();
                try {
                    idd = newobj.getJSONObject("_id").getString("$oid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String name=new String();
                try {
                    name = newobj.getString("name");
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
                String ingredients=new String();
                try {
                    ingredients = newobj.getString("ingredients");
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
                String url=new String();
                try {
                    url = newobj.getString("url");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String cookTime=new String();
                try {
                    cookTime = newobj.getString("cookTime");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String source=new String();
                try {
                    source = newobj.getString("source");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String recipeYield=new String();
                try {
                    recipeYield = newobj.getString("recipeYield");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String datePublished=new String();
                try {
                    datePublished = newobj.getString("datePublished");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String prepTime=new String();
                try {
                    prepTime = newobj.getString("prepTime");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                String description=new String();
                try {
                    description = newobj.getString("description");
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                Recipe newRec=new Recipe();
                newRec.set_id(idd);
                newRec.setName(name);
                newRec.setIngredients(ingredients);
                newRec.setUrl(url);
                newRec.setCookTime(cookTime);
                newRec.setSource(source);
                newRec.setRecipeYield(recipeYield);
                newRec.setDatePublished(datePublished);
                newRec.setPrepTime(prepTime);
                newRec.setDescription(description);

                recipeDB.addRecipe(newRec);

                lineJSON = reader.readLine();
                i++;

                // i starts at 1 and is incremented after each insert, so the loop stops after at
                // most 1499 rows.
                if(i == 1500)
                    break;
            }
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();

        }

        return null;
    }

    public BufferedReader skipLines(int number) {
        BufferedReader br = null;
        try {
            // The context must be a BaseWorkloadActivity, because the asset is opened through its
            // getAssetFile.
            br = new BufferedReader(new InputStreamReader(((BaseWorkloadActivity) myContext).getAssetFile("recipeitems-latest.json")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        int i = 0;
        String lineJSON = null;
        try {
            lineJSON = br.readLine();
            while(lineJSON != null && i < number) {
                lineJSON = br.readLine();
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return br;
    }

    /**
     * Reads up to number lines from the given reader, builds one Recipe per line and inserts it.
     * It returns the ids in insertion order and closes the reader afterwards. Fewer ids come back
     * if the file ends early.
     */
    public ArrayList<String> addRowsToDatabase(int number, BufferedReader reader) {
        ArrayList<String> ids = new ArrayList<String>();
        int i = 0;
        long tmp, insertionTime = 0;
        try {
            String lineJSON = reader.readLine();
            while(lineJSON != null && i < number) {

                tmp = System.currentTimeMillis();


                    JSONObject newobj=null;
                    try {
                        newobj= new JSONObject(lineJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String idd=new String();
                    try {
                        // A fresh random UUID is used instead of the file's own id, so the same
                        // line inserted in two batches still gets distinct keys.
                        idd = UUID.randomUUID().toString();
                    } catch (Exception e) {
                    }
                    String name = new String();
                    try {
                        name = newobj.getString("name");
                    }  catch (JSONException e) {
                    }
                    String ingredients=new String();
                    try {
                        ingredients = newobj.getString("ingredients");
                    }  catch (JSONException e) {
                    }
                    String url=new String();
                    try {
                        url = newobj.getString("url");
                    }catch (JSONException e) {
                    }
                    String cookTime=new String();
                    try {
                        cookTime = newobj.getString("cookTime");
                    }catch (JSONException e) {
                    }
                    String source=new String();
                    try {
                        source = newobj.getString("source");
                    }catch (JSONException e) {
                    }
                    String recipeYield=new String();
                    try {
                        recipeYield = newobj.getString("recipeYield");
                    }catch (JSONException e) {
                    }
                    String datePublished=new String();
                    try {
                        datePublished = newobj.getString("datePublished");
                    }catch (JSONException e) {
                    }
                    String prepTime=new String();
                    try {
                        prepTime = newobj.getString("prepTime");
                    }catch (JSONException e) {
                    }
                    String description=new String();
                    try {
                        description = newobj.getString("description");
                    }catch (JSONException e) {
                    }

                    Recipe newRec=new Recipe();

                    newRec.set_id(idd);
                    newRec.setName(name);
                    newRec.setIngredients(ingredients);
                    newRec.setUrl(url);
                    newRec.setCookTime(cookTime);
                    newRec.setSource(source);
                    newRec.setRecipeYield(recipeYield);
                    newRec.setDatePublished(datePublished);
                    newRec.setPrepTime(prepTime);
                    newRec.setDescription(description);

                // The timer is restarted here so that JSON parsing and object building are left
                // out of insertionTime.
                tmp = System.currentTimeMillis();

                // only the database insert itself is timed
                recipeDB.addRecipe(newRec);

                insertionTime += System.currentTimeMillis() - tmp;

                ids.add(idd);

                lineJSON = reader.readLine();
                i++;
            }
            // The field is only updated when reading finishes without an IOException. Otherwise
            // getInsertionTime keeps returning the previous call's value.
            this.insertionTime = insertionTime;
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public long getInsertionTime() {
        return this.insertionTime;
    }
}
