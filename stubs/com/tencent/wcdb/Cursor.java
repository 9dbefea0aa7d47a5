// Stand-in for WCDB's com.tencent.wcdb.Cursor (WCDB's native library loads only on Android devices):
// the cursor type the WCDB SQLiteDatabase stand-in hands out, an android.database.Cursor.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
