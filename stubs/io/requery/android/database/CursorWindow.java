// Stand-in for requery sqlite-android's CursorWindow (io.requery.android.database, not served
// here). It does the real work minimally by handing on to android.database.CursorWindow: a window
// of sCursorWindowSize bytes, the static size that callers may change by reflection and that every
// window created afterwards uses.
package io.requery.android.database;

public class CursorWindow extends android.database.CursorWindow {

    private static int sCursorWindowSize = 2048 * 1024;

    public CursorWindow(String name) {
        super(name, sCursorWindowSize);
    }
}
