/*
 * Classifies and builds tel: and sip: URIs and pulls the login part out of a URI. A phone string
 * becomes either a sip URI on the fixed VoIP domain or a tel URI, after TelephoneNumber normalizes
 * it.
 */
package ru.tellevan.android.mttphone.core;

import ru.tellevan.android.mttphone.MTTContactItem;
import ru.tellevan.android.mttphone.TelephoneNumber;

public class MTTUri {
    public static final String VOIP_DOMAIN = "voip.carrier.example";

    public static final String TELEPHONE_URI = "tel:";
    public static final String SIP_URI = "sip:";

    // Check Uri protocol
    public static boolean uriIsSip(String uri) {
        // A null uri throws NullPointerException here and in uriIsTelephone.
        return uri.startsWith(SIP_URI);
    }

    public static boolean uriIsTelephone(String uri) {
        return uri.startsWith(TELEPHONE_URI);
    }
    ///////////////////////////////////////////////////////////////////////////////

    // Get Uri from string
    public static String uriFromPhone(String str) {
        // Numbers that MTTContactItem.isYouMagicNumber accepts get a SIP URI on VOIP_DOMAIN; all
        // others become tel: URIs.
        if (MTTContactItem.isYouMagicNumber(str)) {
            return getYoumagicUri(str);
        }
        else {
            return uriFromTelephone(str);
        }
    }

    public static String uriFromTelephone(String phone) {
        return TELEPHONE_URI + TelephoneNumber.uniform(phone);
    }

    public static String getYoumagicUri(String phone) {
        return SIP_URI + TelephoneNumber.uniformNoPlus(phone) + "@" + VOIP_DOMAIN;
    }
    ///////////////////////////////////////////////////////////////////////////////

    public static String getLogin(String uri) {
        // Returns the user part between the scheme colon and the @: "sip:123@host" gives "123",
        // "123@host" gives "123", and "tel:+7123" gives "+7123". Null input, and strings with
        // neither a usable colon nor an @ such as "abc" or "@host", print a stack trace and return
        // null.
        if (uri == null) {
            try {
                throw new Exception("Can't get login from empty URI.");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        int uriColon = uri.indexOf(":");
        int uriAtSign = uri.indexOf("@");

        String login = null;

        // A colon after the @, as in "user@host:5060", belongs to the port, so the login is
        // everything before the @.
        if ((uriColon < 0 || uriColon > uriAtSign) && uriAtSign > 0) {
            // No scheme, but with domain name
            // TODO: Check correctness of telephone number?
            login = uri.substring(0, uriAtSign);
        }
        else if (uriColon > 0 && uriAtSign > 0) {
            login = uri.substring(uriColon + 1, uriAtSign);
        }
        else if (uriColon > 0 && uriAtSign < 0) {
            // Phone starting with tel: or SIP but with no domain name
            login = uri.substring(uriColon + 1);
        }
        else {
            try {
                throw new Exception("Malformed URI:" + uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return login;
    }
}
