/*
 * Stand-in for Android's media session service, which Robolectric, this app's host in tests,
 * does not run. It is not the app's code. Each session that MediaSessionManager creates gets a
 * pair of in-process proxies: the session side keeps the metadata and playback state and passes
 * them, and its end, to the controllers' callbacks; the controller side hands each transport
 * command to the session's callback, with this process's pid and uid as the caller's.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(value = MediaSessionManager.class, isInAndroidSdk = false)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    /**
     * The tag and sessionInfo arguments are ignored, and each session simply gets its own pair of
     * proxies.
     */
    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        return new Session(callback).mSession;
    }

    private static class Session implements InvocationHandler {
        private static final List<String> COMMANDS = List.of("next", "previous", "play", "pause", "stop",
                "playFromMediaId", "sendCustomAction", "sendCommand");

        private final ISessionCallback mCallback;
        private final List<ISessionControllerCallback> mControllerCallbacks = new ArrayList<>();
        private final ISession mSession = (ISession) proxy(ISession.class);
        private final ISessionController mController = (ISessionController) proxy(ISessionController.class);
        private final Binder mSessionBinder = new Binder();
        private final Binder mControllerBinder = new Binder();
        private MediaMetadata mMetadata;
        private PlaybackState mPlaybackState;

        Session(ISessionCallback callback) {
            mCallback = callback;
        }

        private Object proxy(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "asBinder":
                    return proxy == mSession ? mSessionBinder : mControllerBinder;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "getController":
                    return mController;
                case "getMetadata":
                    return mMetadata;
                case "getPlaybackState":
                    return mPlaybackState;
                case "registerCallback":
                    mControllerCallbacks.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    mControllerCallbacks.remove(args[0]);
                    return null;
                case "setMetadata":
                    mMetadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback callback : new ArrayList<>(mControllerCallbacks)) {
                        callback.onMetadataChanged(mMetadata);
                    }
                    return null;
                case "setPlaybackState":
                    mPlaybackState = (PlaybackState) args[0];
                    for (ISessionControllerCallback callback : new ArrayList<>(mControllerCallbacks)) {
                        callback.onPlaybackStateChanged(mPlaybackState);
                    }
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback callback : new ArrayList<>(mControllerCallbacks)) {
                        callback.onSessionDestroyed();
                    }
                    return null;
                // Any other call does nothing and returns false, 0 or null. This includes commands
                // left out of COMMANDS, such as seekTo or fastForward, which Android's service
                // would pass on to the session.
                default:
                    if (COMMANDS.contains(name)) {
                        sendToSession(name, args);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L
                            : type == int.class ? (Object) 0 : null;
            }
        }

        // next(packageName) reaches onNext(packageName, pid, uid); sendCustomAction(packageName,
        // action, extras) reaches onCustomAction(packageName, pid, uid, action, extras).
        private void sendToSession(String command, Object[] args) throws Exception {
            String base = command.startsWith("send") ? command.substring(4) : command;
            String target = "on" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
            Object[] callbackArgs = new Object[args.length + 2];
            callbackArgs[0] = args[0];
            callbackArgs[1] = Process.myPid();
            callbackArgs[2] = Process.myUid();
            System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
            for (Method method : ISessionCallback.class.getMethods()) {
                if (method.getName().equals(target)) {
                    method.invoke(mCallback, callbackArgs);
                }
            }
        }
    }
}
