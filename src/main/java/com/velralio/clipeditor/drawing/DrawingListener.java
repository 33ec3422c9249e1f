/*
 * Declares an empty listener type, which DrawingView accepts and stores.
 */
package com.velralio.clipeditor.drawing;

public interface DrawingListener {
}
