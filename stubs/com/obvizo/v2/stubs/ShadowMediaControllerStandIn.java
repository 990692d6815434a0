/*
 * Part of the stand-in for Android's media session service (see ShadowMediaSessionService):
 * it takes the place of Robolectric's ShadowMediaController, so that the framework's own
 * MediaController runs against the service's proxies.
 */
package com.obvizo.v2.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowMediaControllerStandIn {
}
