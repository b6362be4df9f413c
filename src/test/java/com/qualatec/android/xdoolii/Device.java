package com.qualatec.android.xdoolii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.thirdlib.uploadpic.AlbumHelper;
import com.qualatec.android.xdoolii.ui.LoginActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The host's part for tests and the start: the stand-in server on 127.0.0.1, the app pointed at it through its own
 * server-address setting, and the activity stack a device keeps (each activity the app asks for is started, results
 * go back to the starter, finished ones are closed).
 */
public class Device {

    /** One activity on the stack and the intent that started it. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Entry starter;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry starter) {
            this.controller = controller;
            this.intent = intent;
            this.starter = starter;
        }
    }

    public final StubServer server;
    private final List<Entry> stack = new ArrayList<>();

    /** Intents for activities outside the app (camera, dialler, installer), in the order they were started. */
    public final List<Intent> outside = new ArrayList<>();
    /** The classes of the app's activities started, in order. */
    public final List<Class<?>> history = new ArrayList<>();

    public Device() {
        this("stubs/server/seed.json");
    }

    public Device(String seedPath) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its SD card in
        // The native graphics look up their JNI classes on first use; on a worker thread (a picture decoded in the
        // background) that lookup fails and aborts the JVM, so the first use is made here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(4));
        newProcess();
        Media.pictures = new File[0];
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        try {
            server = StubServer.start(0, seedPath);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        SharedPref.setString(SharedPref.PREFS_KEY_SERVER_PATH, server.serverPath(), app());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    /**
     * From the start to the main screen as the given seed user (company 8001, password 123456), the guide already
     * seen on an earlier run.
     */
    public TuanDuiBaoActivity login(String user) {
        SharedPref.saveCurrentVersion(app(), Utils.getVersionCode(app()));
        launch();
        LoginActivity login = waitForScreen(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_com_name)).setText("8001");
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.login_btn_login).performClick();
        return waitForScreen(TuanDuiBaoActivity.class);
    }

    /** From the start as the given seed user to a screen reached from the main screen: its tab, then the entry. */
    public <T extends Activity> T open(String user, int tab, int entry, Class<T> screen) {
        return open(login(user), tab, entry, screen);
    }

    /** From the start as 张伟 (a manager: every entry shows) to a screen reached from the me tab. */
    public <T extends Activity> T openFromMe(int entry, Class<T> screen) {
        return open("zhangwei", R.id.navi_item_me, entry, screen);
    }

    /** From the main screen to a screen reached from it: its tab, then the entry. */
    public <T extends Activity> T open(TuanDuiBaoActivity main, int tab, int entry, Class<T> screen) {
        main.findViewById(tab).performClick();
        pump();
        main.findViewById(entry).performClick();
        return waitForScreen(screen);
    }

    public Activity launch(Intent intent) {
        app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        if (!cls.isInstance(a)) {
            throw new AssertionError("on top: " + (a == null ? "nothing" : a.getClass().getName()) + ", wanted " + cls.getName());
        }
        return (T) a;
    }

    /** The network goes or comes back; the system tells the app with CONNECTIVITY_CHANGE. */
    public void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
    }

    /** Runs what is due on the main looper, then starts and closes activities until nothing changes. */
    public void pump() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = startNext() | closeFinished() | startServices();
        }
    }

    /** Lets time pass on the main looper (and real time for background threads) until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + describe());
            }
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the given time pass on the main looper clock, pumping as it goes. */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 100) {
            sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
        }
    }

    public <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(top()));
        return top(cls);
    }

    /** The shown row (a child of the list or other parent) holding a TextView with this text, or null. */
    public static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown row holding a TextView with this text; fails when there is none. */
    public static View withText(ViewGroup list, String text) {
        View v = rowWith(list, text);
        if (v == null) {
            throw new AssertionError("no row " + text);
        }
        return v;
    }

    /** The first shown TextView under root whose text is this text, or null. */
    public static TextView find(View root, String text) {
        return find(root, text::equals);
    }

    /** The first shown TextView under root whose text contains this part, or null. */
    public static TextView findContaining(View root, String part) {
        return find(root, t -> t.contains(part));
    }

    private static TextView find(View root, Predicate<String> match) {
        if (root instanceof TextView && root.isShown() && match.test(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), match);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first list in the view's tree (a pull list wraps its list, a fragment its view). */
    public static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Taps the linked name in a text (a ClickableSpan over exactly that name). */
    public static void tapName(TextView tv, String name) {
        Spanned text = (Spanned) tv.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(name)) {
                span.onClick(tv);
                return;
            }
        }
        throw new AssertionError("no link " + name + " in " + text);
    }

    /** A finger drag on the view from y=from to y=to, as pull-down (20 to 200) or pull-up (150 to 10). */
    public void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, to, 0));
        pump();
    }

    /** Lets time pass until the list shows a row holding a TextView with this text; that row. */
    public View waitForRow(ListView list, String text) {
        waitFor("a row " + text, () -> rowWith(list, text) != null);
        return rowWith(list, text);
    }

    /** The screen turns: the top activity is recreated from its saved state, as a configuration change does. */
    public void rotate() {
        stack.get(stack.size() - 1).controller.recreate();
        pump();
    }

    /** Presses the back key on the top activity. */
    public void back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    private boolean startNext() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            outside.add(intent); // outside the app (a dialler, the camera): nothing to start here
            return true;
        }
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityInfo info = app().getPackageManager().getActivityInfo(component, 0);
            launchMode = info.launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError("not an activity of the manifest: " + component, e);
        }
        Entry existing = null;
        for (Entry e : stack) {
            if (e.controller.get().getClass() == cls) {
                existing = e;
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing != null && (clearTop || (singleTop && existing == stack.get(stack.size() - 1)))) {
            while (stack.get(stack.size() - 1) != existing) {
                Entry gone = stack.remove(stack.size() - 1);
                gone.controller.pause().stop().destroy();
            }
            existing.controller.pause().newIntent(intent).resume();
            return true;
        }
        Entry starter = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (starter != null && !starter.controller.get().isFinishing()) {
            starter.controller.pause();
        }
        history.add(cls);
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), intent, starter);
        stack.add(entry);
        entry.controller.setup();
        if (starter != null && !starter.controller.get().isFinishing()) {
            starter.controller.stop();
        }
        return true;
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            e.controller.pause().stop();
            if (e.starter != null && stack.contains(e.starter)) {
                try {
                    shadowOf(e.starter.controller.get()).receiveResult(e.intent,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result goes back
                }
            }
            e.controller.destroy();
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    private boolean startServices() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** The screen on top: its class, then each shown view with its id and text, then any dialog shown over it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("screen: ").append(a == null ? "none" : a.getClass().getName()).append('\n');
        if (a != null) {
            describe(a.getWindow().getDecorView(), 1, sb);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append("dialog:\n");
                describe(d.getWindow().getDecorView(), 1, sb);
            }
        }
        return sb.toString();
    }

    private static void describe(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // an id made in code
            }
        }
        // a label sized 0 by the button it lies over is not seen once the button is hidden
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getWidth() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, sb);
            }
        }
    }

    /** Writes a PNG of the screen on top. */
    public void screenshot(File file) throws java.io.IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device's media store: the gallery's pictures, and the scan Android asks for when the camera is handed a
     * file:// output address (the camera then writes that file).
     */
    public static class Media extends ContentProvider {
        static File[] pictures = new File[0];
        static String scanned;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            if (columns == null) {
                columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            }
            MatrixCursor c = new MatrixCursor(columns);
            for (int i = 0; i < pictures.length; i++) {
                Object[] row = new Object[columns.length];
                for (int k = 0; k < columns.length; k++) {
                    row[k] = columns[k].equals(MediaStore.Images.Media.DATA) ? pictures[i].getAbsolutePath()
                            : columns[k].equals(MediaStore.Images.Media._ID) ? i + 1
                            : columns[k].equals(MediaStore.Images.Media.BUCKET_ID) ? 1 : "Camera";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return b;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** Puts the given pictures in the device's gallery. */
    public void gallery(File... files) {
        Media.pictures = files;
        AlbumHelper.getHelper().resetHasBuildImagesBucketList();
    }

    /** The file the app last handed to the camera, for the test to write as the camera would. */
    public File cameraFile() {
        return new File(Media.scanned);
    }

    /** The camera takes a picture of this size and colour into the file the app handed it. */
    public void takePicture(int width, int height, int color) throws java.io.IOException {
        writeJpeg(cameraFile(), width, height, color);
    }

    /** A JPEG of this size and colour in the SD card's DCIM folder, as the gallery keeps pictures. */
    public static File picture(String name, int width, int height, int color) throws java.io.IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        writeJpeg(f, width, height, color);
        return f;
    }

    private static void writeJpeg(File f, int width, int height, int color) throws java.io.IOException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Ends the test as the process would end: the image downloads still running go with it, then the server. */
    public void close() {
        try {
            java.lang.reflect.Field queue = com.android.volley.toolbox.ImageLoader.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            com.android.volley.RequestQueue q =
                    (com.android.volley.RequestQueue) queue.get(MainApp.getInstance().getImageLoader());
            q.cancelAll(request -> true);
            q.stop();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        server.stop();
    }

    /**
     * Robolectric keeps the app's static fields from test to test; each test is a new process on a new device, so
     * the ones that hold a process's state start empty (else the database stays in the last test's storage).
     */
    private static void newProcess() {
        clear("com.qualatec.android.xdoolii.db.TdbDatabase", "instance", "mDbFile", "mDbPath");
        clear("com.qualatec.android.xdoolii.data.DepartMember", "instance");
        clear("com.qualatec.android.xdoolii.umeng.DefaultPushDataReceiver", "mChecking");
        clear("com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity", "receiverDownloading");
    }

    private static void clear(String cls, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
