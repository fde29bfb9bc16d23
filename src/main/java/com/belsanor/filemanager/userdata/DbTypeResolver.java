/*
 * Describes a table to DbTable: column types, projection, insert and delete flags.
 */
package com.belsanor.filemanager.userdata;

public interface DbTypeResolver {
	
	boolean isDeleteAllwed();
	boolean isInsertAllwed();
	boolean isInsertIdAllwed();
	String[] getProjection();
	DbFieldType type(String columnName);

}
