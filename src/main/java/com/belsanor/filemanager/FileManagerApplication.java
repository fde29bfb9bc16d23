package com.belsanor.filemanager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belsanor.filemanager.util.ThumbnailLoader;

public class FileManagerApplication extends Application {
	
	/**
	 * The constructor sets this, so once Android has created the application it refers to that
	 * instance.
	 */
	private static FileManagerApplication instance = null;
	
	private ThumbnailLoader thumbnailLoader;

    public FileManagerApplication() {
        super();
        instance = this;
    }
    
    public static Context getInstance(){
		if(instance == null){
			instance = new FileManagerApplication();
		}
		
		return instance;
    }
    
    public static String getStringFromId(int id){
		return getInstance().getString(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, thumbnailLoader is null and the custom service lookup below returns
        // null.
        thumbnailLoader = new ThumbnailLoader();
        Log.i(Constants.LOG_TAG, "Build: " + Build.VERSION.SDK_INT);
    }

    @Override
    public Object getSystemService(String name) {
        // The thumbnail loader is exposed as a custom system service
        if (ThumbnailLoader.THUMBNAIL_SERVICE.equals(name)) return thumbnailLoader;
        return super.getSystemService(name);
    }

}
