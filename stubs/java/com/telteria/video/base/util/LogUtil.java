// Stands in for com.telteria.video.base.util.LogUtil of the Telteria video base SDK (not served): hands out tagged loggers.
package com.telteria.video.base.util;

import com.telteria.video.base.util.logging.LogWrapper;

public class LogUtil {
    public static LogWrapper getLogWrapper(String tag) {
        return new LogWrapper(tag);
    }
}
