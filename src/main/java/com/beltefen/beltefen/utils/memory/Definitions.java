/*
 * Holds the web service URL constants and an enum of numeric web service result codes, each
 * carrying an explicit integer id.
 */
package com.beltefen.beltefen.utils.memory;

public class Definitions {
    //Info
    public static final String ROOT_URL = "http://www.service.example/";

    //Web services
    public static final String WEBSERVICE_URL = ROOT_URL + "webservice/json/";

    //Types
    public enum WEBSERVICE_CODE {
        UNKNOWN_CODE(-1),
        OK_CODE(0),
        NO_ACTION_CODE(1),
        UNKNOWN_FACEBOOK_TOKEN_CODE(2),
        NO_EMAIL_IN_FACEBOOK_TOKEN_CODE(3),
        BAD_JSON_REQUEST_CODE(4),
        BAD_JSON_FACEBOOK_RESPONSE_CODE(5),
        UNKNOWN_ACTION_CODE(6),
        CAN_NOT_CONNECT_USER_CODE(7),
        USER_IS_NOT_CONNECTED_CODE(8),
        ADDRESS_NO_FOUND_CODE(9),
        CAN_NOT_ADD_ALERT_CODE(10);

        private final int id;

        WEBSERVICE_CODE(int id) {
            this.id = id;
        }

        /**
         * This returns the explicit id, not ordinal(). OK_CODE has ordinal 1 but value 0, because
         * UNKNOWN_CODE (-1) is declared first.
         */
        public int getValue() {
            return id;
        }
    }
}
