/* Stand-in for Firebase instance id (com.google.firebase:firebase-iid), which the registry does
 * not serve: only the members this app calls. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
