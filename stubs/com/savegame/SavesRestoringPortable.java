// Stand-in for SavesRestoringPortable (outside code the app calls at start): it does nothing here.
package com.savegame;

import android.content.Context;

public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
    }
}
