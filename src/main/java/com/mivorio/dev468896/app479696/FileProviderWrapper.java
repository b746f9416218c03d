/*
 * Subclasses FileProvider without adding members, so all behavior is inherited unchanged.
 */
package com.mivorio.dev468896.app479696;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
