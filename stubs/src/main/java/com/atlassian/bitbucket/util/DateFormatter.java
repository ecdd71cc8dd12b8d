// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

import java.util.Date;

/**
 * Formats dates for the current user.
 */
public interface DateFormatter {

    String formatDate(Date date, FormatType type);

    enum FormatType {
        SHORTAGE
    }
}
