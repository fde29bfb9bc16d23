/*
 * Base class for a category of files shown by the file manager, with the Type enum describing
 * every category. Each Type constant supplies localized names, icons, a factory for its concrete
 * Entity, and, for media types, the media store URIs and column projection that ContentEntity
 * queries. Entity.create maps a stored localized name back to a Type and builds the entity, whose
 * constructor immediately collects its items. Subclasses expose those items through getSubitems.
 */
package com.belsanor.filemanager.entity;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Printer;

import com.belsanor.filemanager.R;

import java.util.ArrayList;

abstract public class Entity {
	
	/**
	 * Set once by the constructor; getDisplayName falls back to it when a subclass does not
	 * override that method.
	 */
	private Type _type = null;
	protected Context c;
    
    /**
     * Each constant's getUri result decides how its entity finds items: media store queries when
     * it is non-null, a storage scan (DocumentEntity) when it is null.
     */
    public static enum Type {
        IMAGES {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_images);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_images);
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new ContentEntity(c,this);
			}
			@Override
			public Uri []getUri() {
				// Both internal and external image collections are queried, and their rows are
				// appended to one list.
				return new Uri[] { MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
			}
			@Override
			public String[] getProjection() {
				// ContentEntity reads these columns by position, so the six entries must keep this
				// order.
				return new String[] {
					    MediaStore.Images.Media._ID,
					    MediaStore.Images.Media.DISPLAY_NAME,
					    MediaStore.Images.Media.DATE_MODIFIED,
					    MediaStore.Images.Media.MIME_TYPE,
					    MediaStore.Images.Media.SIZE,
					    MediaStore.Images.Media.DATA
					};
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_images;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_images_active;
			}
		},
        VIDEO {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_video);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_video);
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new ContentEntity(c,this);
			}
			@Override
			public Uri[] getUri() {
				return new Uri[] { MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
			}
			@Override
			public String[] getProjection() {
				return new String[] {
					    MediaStore.Video.Media._ID,
					    MediaStore.Video.Media.DISPLAY_NAME,
					    MediaStore.Video.Media.DATE_MODIFIED,
					    MediaStore.Video.Media.MIME_TYPE,
					    MediaStore.Video.Media.SIZE,
					    MediaStore.Video.Media.DATA
					};
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_video;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_video_active;
			}
		},	
        AUDIO {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_audio_music);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_audio_music);
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new ContentEntity(c, this);
			}
			@Override
			public Uri []getUri() {
				// Audio queries the external collection only.
				return new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
			}
			@Override
			public String[] getProjection() {
				return new String[] {
					    MediaStore.Audio.Media._ID,
					    MediaStore.Audio.Media.DISPLAY_NAME,
					    MediaStore.Audio.Media.DATE_MODIFIED,
					    MediaStore.Audio.Media.MIME_TYPE,
					    MediaStore.Audio.Media.SIZE,
					    MediaStore.Audio.Media.DATA
					};
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_audio;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_audio_active;
			}
        },
        DOCUMENTS {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_documents);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_documents);
			}
			@Override
			public Uri []getUri() {
				// A null URI and projection mean items are found by scanning the filesystem
				// instead of the media store.
				return null;
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new DocumentEntity(c, this);
			}
			@Override
			public String[] getProjection() {
				return null;
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_documents;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_documents_active;
			}
		},
        APK {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_apk);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_apk);
			}
			@Override
			public Uri []getUri() {
				return null;
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new DocumentEntity(c, this);
			}
			@Override
			public String[] getProjection() {
				return null;
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_my_app;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_my_app_active;
			}
		},
        ARCHIVE {
			@Override
			public String getName(Context c) {
				return c.getString(R.string.entity_archive);
			}
			@Override
			public String getDisplayName(Context c) {
				return c.getString(R.string.entity_display_archive);
			}
			@Override
			public Uri []getUri() {
				return null;
			}
			@Override
			public Entity createEntity(Context c, double version) {
				return new DocumentEntity(c,this);
			}
			@Override
			public String[] getProjection() {
				return null;
			}
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_archeve;
			}
			@Override
			public int getTabIcon() {
				return R.drawable.ic_list_item_archeve_active;
			}
		},
        /**
         * The lone semicolon ends the constant list before the abstract methods each constant
         * implements.
         */
        ;
        
        public abstract String getName(Context c);
        public abstract String getDisplayName(Context c);
        /**
         * Every constant shown ignores version and always builds the same subclass.
         */
        public abstract Entity createEntity(Context c, double version);
        public abstract Uri []getUri();
        public abstract String[] getProjection();
		public abstract int getIcon();
		public abstract int getTabIcon();
    }
    
    public Entity(Type type, Context c) {
    	this._type = type;
		this.c = c;
    }
    
    public Type getType() {
    	return _type;
    }
    
    
    public abstract String getName();
    
    /**
     * Searches the constants in declaration order, comparing the localized name exactly
     * (case-sensitive); the first match is built and returned, and null is returned when none
     * matches.
     */
    public static Entity create(Context c, String name, double version) {
		Entity entity = null;
    	for(Type type : Type.values()) {
    		if (type.getName(c).equals(name)) {
    			entity = type.createEntity(c, version);
    			break;
    		}      		
    	}
    	return entity;
    }
    
	abstract public ArrayList<Meta> getSubitems();
     
    /**
     * Writes only the type, after the given prefix.
     */
    public void dump(Printer pw, String prefix) {
    	pw.println(prefix + "_type=" + _type );
    }
    
    /**
     * Falls back to the enum constant's name, e.g. IMAGES; both subclasses shown override it with
     * a localized string.
     */
    public String getDisplayName() {
    	return _type.toString();
    }
}
