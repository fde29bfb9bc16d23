package com.belsanor.filemanager.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the data entities listed by {@link DataProvider}.
 */
public class DataEntityContract {

    /**
     * Columns of the rows DataProvider builds in memory. ENABLED is 1 for every type, and SELECTED
     * is 1 for the types stored for the task.
     */
    public interface Columns extends BaseColumns {

        /**
         * Entity display name
         */
        public final static String NAME = "name";

        /**
         * Entity type
         */
        public final static String TYPE = "type";
        
        /**
         * Entity enabled
         */
        public final static String ENABLED = "enabled";
        
        /**
         * Entity selected
         */
        public final static String SELECTED = "selected";

    }
    
    /** Name of db table for this contract */
    public static final String TABLE_NAME = "entities";
    
    /**
     * Uses the data authority, not the entry authority, to match the URIs DataProvider's matcher
     * accepts.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.belsanor.filemanager.data"
            +  "/" + TABLE_NAME);
    
    /** Read content projection */
    public final static String[] PROJECTION = {
        Columns._ID,
        Columns.NAME,
        Columns.TYPE,
        Columns.ENABLED,
        Columns.SELECTED
    };
    

}
