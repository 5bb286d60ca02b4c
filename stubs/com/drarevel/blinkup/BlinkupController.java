/*
 * Stand-in for BlinkupController of the BlinkUp vendor SDK (com.drarevel.blinkup), which no package
 * registry serves. The setup-token service is an outside service, so acquireSetupToken makes a fresh
 * plan id and token here and hands them back, as hex, through the callback.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.security.SecureRandom;

public class BlinkupController {

    public interface ServerErrorHandler {
        void onError(String errorMsg);
    }

    public interface TokenAcquireCallback {
        void onSuccess(String planId, String token);

        void onError(String errorMsg);
    }

    public interface TokenStatusCallback {
        void onSuccess(JSONObject json);

        void onError(String errorMsg);

        void onTimeout();
    }

    /**
     * Below this measured rate (frames per second) the screen cannot flash the packet reliably.
     */
    private static final float MIN_FRAME_RATE = 50f;

    private static BlinkupController instance;
    private final SecureRandom random = new SecureRandom();
    private String lastMode;

    /**
     * Countdown before flashing; 0 or less keeps the activity's default.
     */
    public int countdownSeconds = 0;
    public boolean setFullScreenBrightness = true;

    public static synchronized BlinkupController getInstance() {
        if (instance == null) {
            instance = new BlinkupController();
        }
        return instance;
    }

    /**
     * Answers on the activity's UI thread, as the SDK does after its network call.
     */
    public void acquireSetupToken(Activity activity, String apiKey, final TokenAcquireCallback callback) {
        // apiKey is ignored and plan id and token are 16 random hex characters made locally, so
        // onError is never called; the real SDK asks its setup-token server for them over the
        // network.
        final String planId = randomHex(8);
        final String token = randomHex(8);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(planId, token);
            }
        });
    }

    public void saveLastMode(String mode) {
        lastMode = mode;
    }

    /**
     * The frame rate is measured before every flash.
     */
    public boolean shouldCheckFrameRate(Context context) {
        return true;
    }

    public boolean isFrameRateTooLow(float frameRate) {
        return frameRate < MIN_FRAME_RATE;
    }

    private String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
