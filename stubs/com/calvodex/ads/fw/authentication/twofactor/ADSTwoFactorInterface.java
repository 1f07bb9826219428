// Stand-in for the two-factor authentication framework: what the product adds to it (the macros of its mails).
package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;

public interface ADSTwoFactorInterface {

	JSONArray getMacroAttributes() throws Exception;
}
