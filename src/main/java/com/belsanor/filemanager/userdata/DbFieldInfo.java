/*
 * Describes a column by name, cursor position and DbFieldType. The string constructor resolves a
 * type name, such as one read back by DbField.restore, through DbFieldType.valueOf.
 */
package com.belsanor.filemanager.userdata;

public class DbFieldInfo {

    private String name = null;
    private int index = -1;
    private DbFieldType type = null;

    public DbFieldInfo(String name, int index, DbFieldType type) {
		super();
        this.name = name;
        this.index = index;
        this.type = type;
    }

    public DbFieldInfo(String name, int index, String typeName) {
		this(name, index, DbFieldType.valueOf(typeName));
    }

    public String name() {
        return name;
    }

    public int index() {
        return index;
    }

    public DbFieldType type() {
        return type;
    }

    @Override
    public String toString() {
        return "DbFieldInfo [name=" + name + ", index=" + index + ", type=" + type + "]";
    }
}
