/*
 * Exposes a component's database reference so other components can build their node paths beneath
 * it.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import com.firebase.client.Firebase;

public interface IFirebaseComponent {
    Firebase getFirebaseRef();
}
