package com.belsanor.filemanager.clouds;

import android.content.Context;

import com.belsanor.filemanager.R;

import java.io.IOException;

/**
 * Base class for a cloud backend. Each instance keeps the Type it was created with.
 */
public abstract class Cloud {
    
    public enum Type {
        
        BAIDU() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_baidu);
            }

            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_baidu);
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }

            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        },
        BOXNET() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_boxnet);
            }
            
            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_boxnet);
            }
            
            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }
            
            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        },
        DROPBOX() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_dropbox);
            }
            
            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_dropbox);
            }
            
            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }
            
            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        },
        KANBOX() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_kanbox);
            }

            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_kanbox);
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }

            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        },
        SINAVDISK() {

            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_sina_v_disk);
            }

            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_sina_v_disk);
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }

            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        },
        KDRIVE() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.cloud_kdrive);
            }
            
            @Override
            public String getDisplayName(Context context) {
                return context.getString(R.string.cloud_display_kdrive);
            }
            
            @Override
            public int getIcon() {
                return R.drawable.ic_launcher;
            }
            
            @Override
            public Cloud createCloud(Context context) {
                return null;
            }
        };
        
        /**
         * Cloud.create matches against the localized string this returns. getDisplayName reads a
         * separate resource.
         */
        public abstract String getName(Context context);
        
        public abstract String getDisplayName(Context context);
        
        /**
         * Returns a drawable resource ID.
         */
        public abstract int getIcon();
        
        public abstract Cloud createCloud(Context context);
    }
    
    protected Context context;
    
    private Cloud.Type type = null;
    
    /**
     * Neither argument is checked. A null type is stored and later returned as-is by getType.
     */
    public Cloud(Type type, Context context) {
        this.type = type;
        this.context = context;
    }
    
    public Cloud.Type getType() {
        return type;
    }
    
    /**
     * Returns the first Type, in declaration order, whose localized getName equals name. Matching
     * uses the current locale's strings, so a name saved under another language may not match.
     * Returns null when nothing matches or when the matching type's createCloud returns null, so
     * callers must check for null.
     */
    public static Cloud create(Context context, String name) {
        Type[] types = Type.values();
        for (Type type : types) {
            // If name is null, String.equals returns false rather than throwing, so the loop ends
            // and null is returned.
            if (type.getName(context).equals(name)) {
                return type.createCloud(context);
            }
        }
        return null;
    }
    
    public abstract String getName();
    
    public abstract void connect() throws IOException;

}
