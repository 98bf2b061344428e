// Stand-in for PersistentCookieJar's ClearableCookieJar: the OkHttp cookie jar type the app keeps.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
