/*
 * Holds a class with no fields or methods of its own.
 */
package com.belsanor.filemanager.transport;

public class NetworkScannerTask 
{
}
