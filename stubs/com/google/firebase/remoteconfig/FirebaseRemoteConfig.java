// Stand-in for Firebase Remote Config: there is no remote config here, so a fetch succeeds with
// nothing new to activate and no key ever has a value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(() -> {
            this.settings = settings;
            return null;
        });
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>(() -> false);
    }

    /** "" as for any key never fetched. */
    public String getString(String key) {
        return "";
    }
}
