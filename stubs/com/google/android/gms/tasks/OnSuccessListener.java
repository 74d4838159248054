/* Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks), which the
 * registry does not serve: only the members this app calls. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
