// Stand-in for the configuration keys of the third-party directory picker library
// (com.macao.directorypicker), which no package registry serves. Callers use
// String.valueOf(key) as the intent extra name.
package com.macao.directorypicker;

public class directoryPickerConfig {
    /** String extra: name offered for a new folder ("" lets the user type one). */
    public static final int CREATE_NEW_DIRECTORY_WITH_THIS_NAME = 101;
    /** Boolean extra: ask for the read-storage permission if it is not granted yet. */
    public static final int ALLOW_READ_EXTERNAL_STORAGE = 102;
    /** Int extra: the caller's request code (the result comes back through startActivityForResult). */
    public static final int ACTIVITY_CODE_REQUEST = 103;
    /** String result extra: absolute path of the chosen folder. */
    public static final int GET_DIRECTORY_FROM_RESULTS = 104;
}
