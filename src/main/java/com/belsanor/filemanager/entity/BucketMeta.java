/*
 * Metadata for one stored set of entities: display name, creation date, directory name,
 * type/location string, length, compression flag, contained entities and an optional password. The
 * constructor fills every default from the current time and the device's storage paths, so a fresh
 * instance already has a name, and its first getDir call derives a directory name from that same
 * date. Setting a password stores a transformed copy of a fixed test string, which isPwdValid
 * re-derives from a candidate password and compares byte by byte. Instances sort by creation date,
 * and createdOnAnotherDevice compares the storage paths recorded at construction with the current
 * device's.
 */
package com.belsanor.filemanager.entity;

import android.content.Context;
import android.os.Environment;

import com.dropbox.client.DropboxException;
import com.belsanor.filemanager.transport.Transport;
import com.belsanor.filemanager.util.CryptoUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class BucketMeta implements Comparable<BucketMeta> {
    public static final String FILE_BACKUPINFO = "backupinfo";
    public static final String FILE_NOMEDIA = ".nomedia";
    private static final String TAG = BucketMeta.class.getSimpleName();
    /**
     * Creation time, set once in the constructor; it feeds the default name, the lazily built
     * directory name and compareTo.
     */
    private Date _date = null;
    private String name = null;
    private String _dir = null;
    private String _type = null;
    private ArrayList<Entity> _entities = null;
    /**
     * Transformed test bytes; null while no non-empty password is set.
     */
    private byte[] _test;
    private boolean compressed;
    private final boolean encrypted;
    /**
     * Stays -1 until setLength is called, so -1 means the length is not known yet.
     */
    private long _length;
    private final double _version;

    private static final String XML_A_NAME = "name";
    private static final String XML_A_COMPRESSED = "compressed";
    private static final String XML_A_DATE = "date";
    private static final String XML_A_ENCRYPTED = "encrypted";
    private static final String XML_A_VERSION = "version";
    private static final String XML_A_LENGTH = "length";
    private static final String XML_A_EXTERNAL_PATH = "externalpath";
    private static final String XML_A_ROOT_PATH = "rootpath";
    private static final String TEST_STR = "A901A378-E0F4-11DF-AE4F-6EA3DFD72085";
    private static final String XML_V_VERSION = "1.1";
    /**
     * An empty string means no password; isEncrypted looks only at this value's length.
     */
    private String password;
    /**
     * Recorded at construction together with rootpath; createdOnAnotherDevice compares both
     * against the device's current paths.
     */
    private String externalpath;
    private String rootpath;
    private static final String XML_E_BACKUP = "backup";
    private static final String XML_E_ENTITY = "entity";
    private final Context context;

    public BucketMeta(Context context) {
        _test = null;
        compressed = false;
        encrypted = false;
        _length = -1;
        _version = 1.1;
        password = "";
        externalpath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        rootpath = Environment.getRootDirectory().getAbsolutePath();
        this.context = context;
        _date = new Date();
        _entities = new ArrayList<Entity>();
        // The default name is the creation date in long UK form, a day number followed by the
        // month in words and the year.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
                Locale.UK);
        name = df.format(_date);
    }

   


    public String getName() {
        return name;
    }

    public String getType() {
        return _type;
    }

    public void setName(String pName) {
        name = pName;
    }

    public void setTypeLocation(String pType) {
        _type = pType;
    }

    public String getTypeLocation() {
        return _type;
    }

    public Date getDate() {
        return _date;
    }

    public long length() {
        return _length;
    }

    public double getVersion() {
        return _version;
    }

    public void addEntity(Entity entity) {
        _entities.add(entity);
    }

    public void setDir(String dir) {
        _dir = dir;
    }

    /**
     * The directory name is built from _date on the first call and cached, so later calls return
     * the same string unless setDir replaces it.
     */
    public String getDir() {
        if (_dir != null) {
            return _dir;
        }
        _dir = getDateString();
        return _dir;
    }

    /**
     * Only a DropboxException from the flush is caught and printed; an IOException still reaches
     * the caller.
     */
    public void noMedia(Transport transport) throws IOException {
        try {
			transport.flush(true);
		} catch (DropboxException e) {
			e.printStackTrace();
		}
    }

    private String getDateString() {
        // The pattern is year.month.day-hour_minute_second, so names built from it contain no
        // spaces or slashes.
        char[] f = { 'y', 'y', 'y', 'y', '.', 'M', 'M', '.', 'd', 'd', '-',
                'k', '_', 'm', 'm', '_', 's', 's' };
        java.lang.CharSequence fmt = new String(f);
        return android.text.format.DateFormat.format(fmt, _date).toString();
    }

  
    public boolean isCompress() {
        return compressed;
    }

    public void setCompressed(boolean comp) {
        compressed = comp;
    }

 
    /**
     * An empty password means not encrypted.
     */
    public boolean isEncrypted() {
        return getPwd().length() > 0;
    }

    public void setLength(long len) {
        _length = len;
    }

    public String getPwd() {
        return password;
    }

    /**
     * Also keeps the test string encrypted with a non-empty password, which isPwdValid checks.
     */
    public void setPwd(String pwd) {
        password = pwd;
        _test = isEncrypted() ? CryptoUtil.transform(TEST_STR.getBytes(), pwd, true) : null;
    }

    /**
     * compares password with encrypted test string
     * 
     * @param pwd
     * @return true if it is ok, otherwise false
     */
    public boolean isPwdValid(String pwd) {
        // res starts true, so any password is accepted when no test bytes are stored or the
        // transform returns null.
        boolean res = true;
        byte[] bd = CryptoUtil.transform(TEST_STR.getBytes(), pwd, true);
        if (bd != null && _test != null) {
            int i = bd.length;
            // Walks bd from its last byte to its first and stops at the first byte that differs
            // from the stored test bytes.
            while (--i >= 0) {
                if (bd[i] != _test[i]) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

	
	
	@Override
	public int compareTo(BucketMeta another) {
		// Orders ascending by millisecond timestamp, so sorting puts the oldest first; equal times
		// return 0.
		return getDate().getTime() > another.getDate().getTime() ? 1 : 
				getDate().getTime() < another.getDate().getTime() ? -1 : 0;
				
	}
	
	@Override
	public String toString() {
		return "BucketMeta [_date=" + _date + ", _name=" + name + ", _dir="
				+ _dir + ", _entities=" + _entities + ", _test="
				+ Arrays.toString(_test) + ", _compressed=" + compressed
				+ ", _encrypted=" + false + ", _length=" + _length + ", _pwd="
				+ password + ", _type=" + _type + "]";
	}

	private void setExternalPath(String externalpath) {
	    this.externalpath = externalpath;
	}

	public String getExternalPath() {
	    return externalpath;
	}

	private void setRootPath(String rootpath) {
	    this.rootpath = rootpath;
	}

	public String getRootPath() {
	    return rootpath;
	}
    

	public boolean createdOnAnotherDevice() {
        // Both recorded paths are compared case-insensitively; a difference in either one returns
        // true.
        return !this.getExternalPath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())
                || !this.getRootPath().equalsIgnoreCase(Environment.getRootDirectory().getPath());
	}
}
