/*
 * Declares an empty class in this package, with no fields or methods.
 */
package com.gallelor.qwicknote.asynctasks;

public class DropBoxRestoreAsyncTask {
}
