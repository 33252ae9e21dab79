// Stand-in for the Facebook SDK's CallbackManager (not served here): the stand-in login button reports to its
// callback at once, so no activity result is ever the SDK's to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
