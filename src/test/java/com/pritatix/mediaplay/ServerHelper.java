/*
 * ServerHelper holds one ApiServer for the whole test JVM and routes the app's OkHttp client to
 * it. It does this through an interceptor that rewrites every request to the local port and, when
 * failNext has armed it, answers one matching request itself. Each test calls connect() first; the
 * other helpers then act on the server it returns. waitFor polls the main looper so that async
 * answers are delivered. signIn and signedIn go through the real phone-login screens, using the
 * SMS code the server reports. png and jpeg build fixture images, and freshProcess clears static
 * state left behind by earlier Applications.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.ChatServer;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement once and points the app's HTTP client (API calls, uploads and
 * Glide's image loads) at it. Call connect() in each test, after the Application is created.
 */
public final class ServerHelper {

    /**
     * The server is started once and kept for all tests, so users and posts from earlier tests
     * stay visible to later ones.
     */
    private static ApiServer server;
    /**
     * This is the client that already carries the interceptor, so the interceptor is added only
     * once per client instance.
     */
    private static OkHttpClient connected;
    /**
     * The field holds the pair of path suffix and body for the one-shot failure. It is volatile
     * because the interceptor can read it on OkHttp's threads while tests set it on their own
     * thread.
     */
    private static volatile String[] failing;

    private ServerHelper() {
    }

    /** Starts the HTTP server once and its chat (127.0.0.1:4000); points the app at them. */
    public static synchronized ApiServer connect() throws IOException {
        if (server == null) {
            server = new ApiServer().start();
        }
        ChatServer.serve(server);
        // Clearing this drops a failure armed but not used by an earlier test, so it cannot hit
        // this test's first request.
        failing = null;
        OkHttpClient client = MediaPlayer.getHttpClient();
        // A new Application can supply a new client, which then gets its own interceptor pointed
        // at the same server port.
        if (client != connected) {
            final int port = server.port();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Only scheme, host and port are replaced, so the path and query of every API,
                    // upload and image request reach the local server unchanged.
                    HttpUrl url = chain.request().httpUrl().newBuilder()
                            .scheme("http").host("127.0.0.1").port(port).build();
                    // The field is read once into a local, so the check and the reset below act on
                    // the same pair.
                    String[] next = failing;
                    // The match is on the path's suffix; for example, "v1/user_home" matches any
                    // request path that ends with it. The failure is cleared before use, so only
                    // one request is affected.
                    if (next != null && url.encodedPath().endsWith(next[0])) {
                        failing = null;
                        // With a null body the call throws. The message starts with "network
                        // error", which tests look for in the app's toast.
                        if (next[1] == null) {
                            throw new IOException("network error for " + next[0]);
                        }
                        // The 200 answer with the given JSON is built without contacting the
                        // server, so server state is untouched.
                        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                                .body(ResponseBody.create(MediaType.parse("application/json"), next[1])).build();
                    }
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                }
            });
            connected = client;
        }
        return server;
    }

    /**
     * The next request whose path ends with path fails: with body null as a network error, else
     * answered 200 with that body in place of the server's.
     */
    public static void failNext(String path, String body) {
        failing = new String[]{path, body};
    }

    /**
     * Each test is a fresh app process: drops what statics kept from an earlier test's Application
     * (the WeChatUtil and WeiBoUtil instances, the last click time of MediaUtils.isFastDoubleClick).
     */
    public static void freshProcess() throws ReflectiveOperationException {
        // Each class's static "instance" field is set back to null, so the next use creates a new
        // one for the current Application.
        for (Class<?> type : new Class<?>[]{WeChatUtil.class, WeiBoUtil.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field click = MediaUtils.class.getDeclaredField("lastClickTime");
        click.setAccessible(true);
        // The last click time is reset, so a click in an earlier test cannot affect this one.
        click.set(null, -1000L);
    }

    /** Runs the main looper until the condition holds; fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are 500 tries with a 20 ms sleep between them, roughly 10 s in total. The main
        // looper is idled before each check, so posted callbacks and delivered replies are seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /**
     * A user who finished their profile (nickname and avatar), signed in by phone through the app's
     * sign-in screen, so the app holds their session, id, nickname and avatar.
     */
    public static ApiServer.User signedIn(ApiServer server, String nickname, String phone) throws Exception {
        // The user and their 16 px blue avatar exist on the server before sign-in, so the app gets
        // back a finished profile.
        ApiServer.User user = server.addUser(nickname, png(Color.BLUE, 16));
        // The phone is set on this user before signIn, so the sign-in below is made with this
        // user's number.
        user.phone = phone;
        signIn(server, phone);
        return user;
    }

    /** A PNG image of one colour, size by size pixels. */
    public static byte[] png(int color, int size) {
        // ARGB_8888 together with eraseColor gives every pixel exactly this colour.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back the exact colour; the quality argument has no
        // effect for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A JPEG photo of one colour, width by height pixels. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so decoded pixels may differ slightly from the colour
        // given.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Phone sign-in of a new user; returns the intent the sign-in screen started. */
    public static Intent signIn(ApiServer server, String phone) throws Exception {
        // A new login screen is built for each call; its started activities are cleared so the
        // intent returned below comes from this sign-in.
        final Activity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();
        ((EditText) login.findViewById(R.id.phone_number_text)).setText(phone);
        ShadowToast.reset(); // waits below for this code's toast, not an earlier sign-in's
        // This tap asks the server for a code; the wait below holds until the success toast shows
        // that the request completed.
        login.findViewById(R.id.confirm_code_click_text).performClick();
        final String sent = login.getString(R.string.get_confrim_code_success);
        // Only once the code has been sent does server.smsCode(phone) hold the code that gets
        // typed in next.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.confirm_code_text)).setText(server.smsCode(phone));
        login.findViewById(R.id.login).performClick();
        // A successful login starts the next screen, and that intent is returned to the caller.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
