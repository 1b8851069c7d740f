/*
 * Static helpers that list files matching a glob pattern, read the display's frame period, and
 * shape an animation progress value through an ease-in-out curve.
 */
package com.nornetec.pcma.videoediting.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Some utils methods
 */
public class MiscUtils {
    private static final String TAG = "DBG";

    private MiscUtils() {
    }

    /**
     * Returns the sorted names in directory whose whole name matches glob, or an empty array when
     * listing fails, as for a missing directory. The first listing only logs what is present.
     */
    public static String[] getFiles(File directory, String glob) {
    	final Pattern p = Pattern.compile(globToRegex(glob));
    	
    	Log.d(TAG, "Looking into "+directory.getAbsolutePath()+" for "+glob);
    	
    	String[] files = null;
    	
    	if(directory.exists())
    		{
    		 files = directory.list();
    		
    		for( int i = 0; files != null && i < files.length; i++) {
    			Log.d(TAG, "Fiile is: "+ files[i]);
    		}
    		
    	}
    	else
    		Log.d(TAG, "Directory does not exist!");
    	
        files = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
            	Log.d(TAG, "Found file: " + filename);
              return p.matcher(filename).matches();
            }
         });
        
        if (files == null) {
            files = new String[0];
        }
        Log.d(TAG, "Number of results "+files.length);
        Arrays.sort(files);
        return files;
    }
    
    /**
     * Only *, ? and . are translated, so *.mp4 becomes .*\.mp4. Every other character is copied
     * unescaped, and regex symbols such as + or [ keep their regex meaning.
     */
    private static String globToRegex(String glob) {
    	StringBuilder out = new StringBuilder(glob.length());
        for(char c : glob.toCharArray()) {
          switch(c) {
          case '*' :
        	  out.append(".*");
            break;
          case '?' : 
        	  out.append('.');
            break;
          case '.' :
        	  out.append("\\.");
            break;
          default :
        	  out.append(c);
          }
        }
        
        return out.toString();
    }
    
    public static long getDisplayRefreshNsec(Activity activity) {
    	Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	double displayFps = display.getRefreshRate();
    	// Nanoseconds per second divided by frames per second gives the frame period: 60 fps gives
    	// 16666667 ns after rounding.
    	long refreshNS = Math.round(1000000000 / displayFps);
    	Log.d(TAG, "refresh rate is "+displayFps+" fps --> "+refreshNS+" ns");
    	
    	return refreshNS;
    } 
    
    /**
     * Public and shared, so replacing it changes getEffectInterpolated for every caller.
     */
    public static Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
    
	/**
	 * Maps t from 0.2 to 0.8 linearly onto 0 to 1 and clamps outside that range: t 0.5 gives 0.5
	 * and t 0.9 gives 1.
	 */
	private static float accelerating(float t) {
		return Math.max(Math.min((t-0.2f)/0.6f, 1.0f), 0.0f);
	}

	public static float getEffectInterpolated(float t) {
		return sInterpolator.getInterpolation(accelerating(t));
	}
}
