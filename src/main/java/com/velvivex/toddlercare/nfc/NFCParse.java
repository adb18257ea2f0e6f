/*
 * Turns a URI string into attendance data for one community. parseAttendanceType reads the
 * community and type query parameters. It returns null when the community is missing, non-numeric
 * or not positive. A type of "outing" yields a ToddlerAttendanceOuting fixed to type 5. Any other
 * type becomes a plain ToddlerAttendanceType holding the parsed number, or -1 when the type is
 * absent or not numeric.
 */
package com.velvivex.toddlercare.nfc;

import android.net.Uri;

public class NFCParse {

    public static class ToddlerNFCData {

        public final int _community;

        public ToddlerNFCData(int community) {
            this._community = community;
        }
    }

    public static ToddlerAttendanceType parseAttendanceType(String dataString) {
        Uri uri = Uri.parse(dataString);
        int community = 0;
        try {
            String community_str = uri.getQueryParameter("community");
            if (community_str != null) {
                community = Integer.valueOf(community_str);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        // A non-numeric community leaves the value at 0, so "community=abc" is rejected here the
        // same way as a missing parameter.
        if (community <= 0) {
            return null;
        }

        int type = -1;
        try {
            String type_str = uri.getQueryParameter("type");
            // The outing check comes before integer parsing, because "outing" would otherwise
            // throw NumberFormatException and end up as type -1.
            if (ToddlerAttendanceOuting.URL_OUTING.equals(type_str)) {
                return new ToddlerAttendanceOuting(community);
            }
            if (type_str != null) {
                type = Integer.valueOf(type_str);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return new ToddlerAttendanceType(community, type);
    }

    public static class ToddlerAttendanceType extends ToddlerNFCData {
        public static final String URL_PREFIX = "/teacher/attendance/add/";

        public final int _type;

        public ToddlerAttendanceType(int community, int type) {
            super(community);
            this._type = type;
        }

        /**
         * Only 2 through 6 pass. The default -1 and the value 1 are both rejected, while an
         * outing's fixed 5 is accepted.
         */
        public boolean isTypeAvailable() {
            return 1 < _type && _type <= 6;
        }
    }

    public static class ToddlerAttendanceOuting extends ToddlerAttendanceType {
        public static final String URL_OUTING = "outing";

        public ToddlerAttendanceOuting(int community) {
            // Outings reuse the numeric type 5, so they pass isTypeAvailable like a parsed type of
            // 5.
            super(community, 5);
        }
    }
}
