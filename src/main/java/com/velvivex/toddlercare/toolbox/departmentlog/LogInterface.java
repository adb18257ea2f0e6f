/*
 * Callbacks for reporting that a department log record changed or was deleted.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import com.velvivex.toddlercare.toolbox.departmentlog.data.LogRecord;

public interface LogInterface {
    void onLogChanged(LogRecord record);

    void onLogDeleted(LogRecord record);
}
