/*
 * Each test drives MainActivity under Robolectric while a real HTTPS WordService listens on a
 * loopback port, started in start() and stopped in stop(). The helpers read the screen by walking
 * the decor view tree. texts() collects every TextView's text, shows() needs an exact match,
 * state() reads the status line marked as a polite live region, and click() and type() find
 * buttons by label and edit fields by content description. The app's requests run on background
 * threads, so await() keeps idling the main looper and polling a condition until a deadline. Data
 * is seeded by upload(), which posts JPEGs built by photo() through Api. Camera captures are
 * played by installCamera(), capture() and answer().
 */
package cn.lornefen.highlightreader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import wordservice.WordService;

/** The app's jobs as a user runs them, from MainActivity's screens, against the stand-in service in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 29 characters, which clears the form's 24-character minimum that "short-token" fails in the
     * first test.
     */
    private static final String TOKEN = "stub-service-token-0123456789";
    /**
     * These strings are the content descriptions of the connect form's EditTexts, which is how
     * type() finds them.
     */
    private static final String URL_FIELD = "HTTPS 服务地址", TOKEN_FIELD = "访问口令（仅存当前进程内存）";
    /**
     * Whole texts of word-list rows: word, meaning (or the placeholder when the glossary lacks the
     * word), occurrence count and pending state. They are joined by newlines and must match
     * exactly, since shows() compares whole strings.
     */
    private static final String BRIGHT = "bright\n明亮的\n1 次出现 · 待确认", HARBOR = "harbor\n中文释义待补充\n1 次出现 · 待确认";
    private static final byte[] NOT_A_PHOTO = "not a photo".getBytes(UTF_8);
    /**
     * Gives each test a fresh glossary file and fresh upload files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private WordService service;
    private Path glossary;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        // Api keeps the base and token in static fields, so they are emptied to make each test
        // start disconnected; several tests assert the token stays "".
        Api.base = ""; Api.token = "";
        // Static state lives on across tests in one sandbox, while each test has its own files dir: FileProvider
        // caches the folder it serves per authority, so the cache is emptied as a new process would have it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        glossary = folder.newFile("glossary.tsv").toPath();
        // Only "bright" is in the glossary at first, so "harbor" gets no meaning until a test
        // appends a line.
        Files.write(glossary, "bright\tadj.\t明亮的\n".getBytes(UTF_8));
        // Port 0 lets the system choose a free port, read back through service.port(). The key
        // store is the JVM's trust store, so the certificate the service presents is one the
        // test's HTTPS client accepts.
        service = new WordService(0, TOKEN, Path.of(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(), glossary);
        // setup() runs create, start and resume, so the login screen is on show when each test
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Stopping also cancels the service's scheduled job and meaning steps, so none of them runs
     * during a later test.
     */
    @After public void stop() { service.stop(); }

    @Test public void opensOnLoginAndChecksTheConnectForm() throws Exception {
        assertTrue(shows("荧光词笺"));
        connect("http://localhost:" + service.port(), TOKEN);
        await(() -> state().equals("请填写 HTTPS 服务根地址，例如 https://reading.example.com"));
        connect(url(), "short-token");
        await(() -> state().equals("访问口令至少需要 24 个字符"));
        assertTrue(shows("连接词库"));
        // Failed validation leaves Api unconfigured.
        assertEquals("", Api.token);
    }

    @Test public void connectsWithTheServiceTokenOrShowsItsRefusal() throws Exception {
        // Long enough (29 characters) to pass the app's length check, so the refusal comes from
        // the service's 401 and not from the form.
        connect(url(), "wrong-token-wrong-token-wrong");
        await(() -> state().equals("访问口令无效"));
        assertTrue(shows("连接词库"));
        assertEquals("", Api.token);
        connect(url(), TOKEN);
        await(() -> shows("我的词库"));
        // The base address is kept in the "reading" preferences after a successful connect.
        assertEquals(url(), prefs().getString("base", ""));
    }

    @Test public void listsAndSearchesWords() throws Exception {
        // Seeding straight through Api before connecting means the first list load already holds
        // both words.
        upload(photo("bright", "A bright morning.", "Harbor", "The harbor slept."));
        connect(url(), TOKEN);
        await(() -> shows(BRIGHT) && shows(HARBOR));
        // Upper-case "BRI" still matches, because the query is lower-cased and compared with the
        // normalized word.
        search("BRI");
        await(() -> !shows(HARBOR));
        assertTrue(shows(BRIGHT));
        search("zzz");
        await(() -> state().equals("还没有匹配的词。拍一张标记过的照片开始。"));
        assertFalse(shows(BRIGHT));
    }

    @Test public void showsAWordWithEachOccurrence() throws Exception {
        // "Bright" normalizes to the same entry as "bright", so there is one row with 2
        // occurrences.
        upload(photo("bright", "A bright morning.", "Bright", "Bright lights."));
        open("bright\n明亮的\n2 次出现 · 待确认");
        assertTrue(shows("词性：adj.") && shows("A bright morning.") && shows("Bright lights."));
        // Each occurrence has no context meaning yet, so each card shows the same placeholder,
        // which gives 2 for 2 occurrences.
        assertEquals(2, texts(root()).stream().filter("此原句中的含义\n待补充；常用释义不等于上下文含义"::equals).count());
    }

    @Test public void refreshesAPendingTranslation() throws Exception {
        upload(photo("bright", "A bright morning."));
        open(BRIGHT);
        assertTrue(shows("原句译文\n正在后台补充译文，识别结果已保存。"));
        // The translation step runs about 2 s after the job completes, in real time, on the
        // service's thread. The sleep lets it finish, and idleFor then advances the main looper's
        // clock so refreshes the app has posted with a delay come due.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> shows("原句译文\nA 明亮的 morning."));
    }

    @Test public void retriesMeaningsWithTheGlossaryAsItIsNow() throws Exception {
        upload(photo("harbor", "The harbor slept."));
        // 2.6 s is past the 2-second meaning step, so harbor's translation has already failed (no
        // glossary line) when the detail opens.
        Thread.sleep(2600);
        open(HARBOR);
        assertTrue(shows("原句译文\n译文失败：原句中没有词典里的词"));
        // The service reads the glossary again at each use, so the appended line is seen by the
        // retry.
        Files.write(glossary, "harbor\tn.\t港口\n".getBytes(UTF_8), StandardOpenOption.APPEND);
        click("补充 / 重试释义");
        await(() -> shows("常用中文释义\n港口"));
        assertTrue(shows("词性：n.") && shows("原句译文\n正在后台补充译文，识别结果已保存。"));
    }

    /**
     * Native graphics are needed so that draw() puts real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void showsTheSourcePhotoWithTheHighlight() throws Exception {
        upload(photo("bright", "A bright morning."));
        open(BRIGHT);
        click("查看来源与高亮位置");
        await(() -> views(root()).stream().anyMatch(v -> v instanceof SourceView));
        View photo = views(root()).stream().filter(v -> v instanceof SourceView).findFirst().get();
        // Width is fixed at 400 and height is left open. The 160×120 photo keeps its 4:3 shape,
        // giving 300.
        photo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        assertEquals(300, photo.getMeasuredHeight());
        photo.layout(0, 0, 400, 300);
        Bitmap drawn = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        // Scale 400/160 = 2.5 maps the polygon [10,10]–[90,30] to x 25–225, y 25–75. Pixel
        // (125,25) lies on the highlight's top edge and takes its colour, while (125,50) inside it
        // still shows the all-black photo.
        assertEquals(0xff7135c0, drawn.getPixel(125, 25));
        assertEquals(0xff000000, drawn.getPixel(125, 50));
    }

    @Test public void correctsAnOccurrenceOrKeepsAStaleRevisionInTheDialog() throws Exception {
        // The misspelt "brigth" has no glossary meaning. Correcting it to "bright" moves the
        // occurrence to an entry that has one.
        upload(photo("brigth", "A bright morning."));
        open("brigth\n中文释义待补充\n1 次出现 · 待确认");
        AlertDialog dialog = correction("bright");
        await(() -> shows("常用中文释义\n明亮的") && shows("已记录"));
        assertFalse(dialog.isShowing());
        // Fetched through Api so the occurrence JSON carries its current revision.
        JSONObject occurrence = new JSONObject(Api.request("/words/" + new JSONArray(Api.request("/words?q=bright", "GET", null))
                .getJSONObject(0).getInt("id"), "GET", null)).getJSONArray("occurrences").getJSONObject(0);
        // Sending that revision back lets this correction succeed and raise it, so the detail
        // still on screen now holds a revision one behind.
        Api.request("/occurrences/" + occurrence.getInt("id") + "/correct", "POST", occurrence.put("sentence", "A bright day."));
        AlertDialog stale = correction("brighter");
        await(() -> texts(stale.getWindow().getDecorView()).contains("记录已被修改，请刷新后再修正"));
        // On a revision conflict the dialog stays open with the service's message.
        assertTrue(stale.isShowing());
    }

    @Test public void photographsAndRecognisesTheMarkedWords() throws Exception {
        connect(url(), TOKEN);
        await(() -> shows("我的词库"));
        click("拍照并自动取词");
        // No activity resolves the capture intent yet, so the app reports it has no camera app.
        assertEquals("没有可用的相机应用", state());
        installCamera();
        answer(capture(), null, Activity.RESULT_CANCELED);
        assertEquals("拍照已取消或相机权限被拒绝，没有创建识别记录", state());
        assertNothingPending();
        answer(capture(), new byte[0], Activity.RESULT_OK);
        assertEquals("相机未保存有效照片，请重拍", state());
        assertNothingPending();
        // Rotated while the photo is polled: the old screen is gone, and shows no result dialog.
        answer(capture(), photo("quiet", "A quiet street."), Activity.RESULT_OK);
        activity = controller.recreate().get();
        // The pending "key" preference goes away once the old photo's job has been handled.
        await(() -> !prefs().contains("key"));
        // The extra wait and idle give a late callback from the old screen the chance to show a
        // dialog, which must not happen.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answer(capture(), photo("bright", "A bright morning.", "harbor", "The harbor slept."), Activity.RESULT_OK);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("完成，识别到 2 个词： bright harbor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        await(() -> shows(BRIGHT) && shows(HARBOR));
        assertNothingPending();
    }

    @Test public void resumesOrRetriesTheLastPhotoWithoutUploadingItAgain() throws Exception {
        connect(url(), TOKEN);
        await(() -> shows("我的词库"));
        installCamera();
        Intent capture = capture();
        // An empty token makes the app unable to upload, so it keeps the captured photo on the
        // phone.
        Api.token = "";
        answer(capture, photo("bright", "A bright morning."), Activity.RESULT_OK);
        assertEquals("照片已保存在手机，请重新连接词库后自动上传", state());
        // Reconnecting uploads the kept photo without a new capture.
        connect(url(), TOKEN);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("完成，识别到 1 个词： bright", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(capture(), NOT_A_PHOTO, Activity.RESULT_OK);
        await(() -> state().equals("照片无法解码，请重拍"));
        // Job id of the failed upload, compared after the retry.
        String job = prefs().getString("job", "");
        // The failed photo stays on disk as files/pending/<key>.jpg for a retry.
        assertTrue(new File(activity.getFilesDir(), "pending/" + prefs().getString("key", "") + ".jpg").isFile());
        click("恢复 / 重试上次照片");
        await(() -> state().equals("已上传，等待识别…"));
        await(() -> state().equals("照片无法解码，请重拍"));
        // Same job id and only 2 jobs on the service (the earlier success and this one) show that
        // the retry reused the job instead of uploading again.
        assertEquals(job, prefs().getString("job", ""));
        assertEquals(2, new JSONArray(Api.request("/jobs", "GET", null)).length());
    }

    @Test public void discardsThePendingPhotoOnlyWhenNothingRuns() throws Exception {
        connect(url(), TOKEN);
        await(() -> shows("我的词库"));
        installCamera();
        answer(capture(), NOT_A_PHOTO, Activity.RESULT_OK);
        await(() -> state().equals("已上传，等待识别…"));
        // Discarding is refused while the job is still queued or processing.
        discard();
        assertEquals("正在上传或识别，请稍后再操作", state());
        await(() -> state().equals("照片无法解码，请重拍"));
        discard();
        assertNothingPending();
        assertFalse(shows("恢复 / 重试上次照片") || shows("放弃手机上的待上传照片"));
    }

    @Test public void listsPhotoJobsAndRetriesAFailedOne() throws Exception {
        // The second upload is not a JPEG, so its job fails and gets a retry button.
        upload(photo("bright", "A bright morning.", "harbor", "The harbor slept."), NOT_A_PHOTO);
        connect(url(), TOKEN);
        await(() -> shows("我的词库"));
        click("照片与任务");
        await(() -> shows("重试识别"));
        assertTrue(texts(root()).stream().anyMatch(t -> t.startsWith("完成 · 2 个词\n")));
        assertTrue(texts(root()).stream().anyMatch(t -> t.startsWith("失败 · 0 个词\n")) && shows("照片无法解码，请重拍"));
        click("重试识别");
        await(() -> texts(root()).stream().anyMatch(t -> t.startsWith("等待识别 · 0 个词\n")));
        // The retried job is queued again, and only failed jobs show a retry button.
        assertFalse(shows("重试识别"));
    }

    @Test public void disconnectsAndGoesBackToTheWordList() throws Exception {
        upload(photo("bright", "A bright morning."));
        open(BRIGHT);
        activity.onBackPressed();
        await(() -> shows("我的词库") && shows(BRIGHT));
        click("退出连接");
        assertEquals("", Api.token);
        assertTrue(shows("连接词库"));
    }

    private String url() { return "https://localhost:" + service.port(); }

    private SharedPreferences prefs() { return activity.getSharedPreferences("reading", Activity.MODE_PRIVATE); }

    /** Runs the main looper until the condition holds; the app's requests run on their own threads meanwhile. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds. Each round first runs what background threads
        // have posted to the main looper.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // The failure lists every text on screen to show what was displayed instead.
        fail("not shown in time; the screen shows " + texts(root()));
    }

    private View root() { return activity.getWindow().getDecorView(); }

    /**
     * Depth-first, parent before children, root included.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root)) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private boolean shows(String text) { return texts(root()).contains(text); }

    /**
     * The first view that is a polite live region, cast to TextView. get() throws if the screen
     * has none.
     */
    private String state() {
        return views(root()).stream().filter(v -> v.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE)
                .map(v -> ((TextView) v).getText().toString()).findFirst().get();
    }

    /**
     * Exact label match on Buttons only. A missing button fails with the screen's texts.
     */
    private void click(String text) {
        views(root()).stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text + " in " + texts(root()))).performClick();
    }

    /**
     * get() throws if no EditText has that content description.
     */
    private void type(String field, String text) {
        ((EditText) views(root()).stream().filter(v -> v instanceof EditText && field.equals(v.getContentDescription())).findFirst().get()).setText(text);
    }

    private void connect(String url, String token) {
        type(URL_FIELD, url);
        type(TOKEN_FIELD, token);
        click("连接词库");
    }

    private void search(String q) {
        type("搜索单词", q);
        click("搜索 / 刷新词库");
    }

    /** Connects and opens a word's detail from the word list. */
    private void open(String word) throws Exception {
        connect(url(), TOKEN);
        await(() -> shows(word));
        click(word);
        await(() -> shows("查看来源与高亮位置"));
    }

    /** Saves the first occurrence's "修正记录" dialog with a new word. */
    private AlertDialog correction(String word) throws Exception {
        click("修正记录");
        // Idling lets the dialog show before it is read as the latest AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get()).setText(word);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void discard() {
        click("放弃手机上的待上传照片");
        // Confirms the follow-up dialog, then idles so the app handles the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG whose comment segment names its highlighted words, which is what the stand-in service recognises. */
    private static byte[] photo(String... wordsAndSentences) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < wordsAndSentences.length; i += 2) found.put(new JSONObject().put("word", wordsAndSentences[i])
                .put("sentence", wordsAndSentences[i + 1]).put("polygon", new JSONArray("[[10,10],[90,10],[90,30],[10,30]]")));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(), marked = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray(), comment = found.toString().getBytes(UTF_8);
        // The comment segment goes right after the 2-byte start-of-image marker.
        marked.write(image, 0, 2);
        // The big-endian length counts its own 2 bytes plus the payload: a 100-byte comment gives
        // 102, bytes 0x00 0x66. Two bytes cap the comment at 65533 bytes.
        marked.write(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((comment.length + 2) >> 8), (byte) (comment.length + 2)});
        marked.write(comment);
        marked.write(image, 2, image.length - 2);
        return marked.toByteArray();
    }

    /** Puts photos on the service through the app's Api and waits until their jobs have ended. */
    private void upload(byte[]... photos) throws Exception {
        Api.configure(url(), TOKEN);
        List<String> jobs = new ArrayList<>();
        for (byte[] photo : photos) {
            File file = folder.newFile();
            Files.write(file.toPath(), photo);
            // A random idempotency key makes each photo a new job, and upload progress is ignored.
            jobs.add(Api.upload(file, UUID.randomUUID().toString(), percent -> { }).getString("id"));
        }
        // Waits 50 ms at a time until each job has left queued and processing, that is, completed
        // or failed.
        for (String job : jobs) while (new JSONObject(Api.request("/jobs/" + job, "GET", null)).getString("status").matches("queued|processing")) Thread.sleep(50);
    }

    /** The device camera is a device: these do the camera app's part of the capture intent. */
    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Makes ACTION_IMAGE_CAPTURE resolve to an activity, so the app can start a capture.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private Intent capture() {
        click("拍照并自动取词");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The status text is the assertion message, so a capture the app refused explains itself.
        assertNotNull(state(), started);
        return started.intent;
    }

    private void answer(Intent capture, byte[] photo, int result) throws Exception {
        // Writes into the output URI the app put in the intent. A null photo writes nothing, and
        // an empty array leaves an empty file.
        if (photo != null) try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // Delivers the camera result with no data Intent, as the app reads the photo from its
        // output URI.
        shadowOf(activity).receiveResult(capture, result, null);
    }

    private void assertNothingPending() {
        // The three preference keys and the pending folder are the app's record of a photo still
        // to upload or recognise.
        assertFalse(prefs().contains("key") || prefs().contains("job") || prefs().contains("ready"));
        assertEquals(0, new File(activity.getFilesDir(), "pending").list().length);
    }
}
