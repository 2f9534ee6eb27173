/*
 * Stand-in for the social sign-in SDKs (Facebook, Twitter, Google) that the app's social classes
 * drive; not project code. No network is asked: signIn hands back, on the main thread, an access
 * token for the user a test sets per network. The token names its user:
 * "<network>-token-<userId>" (e.g. "facebook-token-alice"), so a stand-in server can tell whose it is.
 */
package standin.signin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SocialSignIn {

    public interface Listener {
        void onToken(String token);

        void onError(Exception e);

        void onCancel();
    }

    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, String> failures = new HashMap<>();

    /** The user who signs in on this network; null: the user cancels the sign-in. */
    public static void setUser(String network, String userId) {
        users.put(network, userId);
        failures.remove(network);
    }

    /** The next sign-ins on this network fail with this message. */
    public static void setFailure(String network, String message) {
        failures.put(network, message);
    }

    public static String tokenFor(String network, String userId) {
        return network + "-token-" + userId;
    }

    public static void signIn(final String network, final Listener listener) {
        // The real SDKs open a login screen and answer through the activity result; here no screen
        // opens, and the listener is called on a later turn of the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = users.get(network);
                if (failures.containsKey(network)) {
                    listener.onError(new Exception(failures.get(network)));
                } else if (userId == null) {
                    listener.onCancel();
                } else {
                    listener.onToken(tokenFor(network, userId));
                }
            }
        });
    }
}
