/*
 * Walks the photo flow under Robolectric: choosing members on the take-photo tab, choosing photo
 * or story, capturing or picking a picture, reviewing and rotating it, writing the event and
 * composing, uploading and sharing it. Each test takes the intent an activity started and builds
 * the next activity from it, so the chain is followed without a launcher. Members are created
 * through the TestServer API with the token from signedIn, and the created events are read back
 * from the same server to check what the app sent. The gallery is the Media provider below, an
 * in-memory SQLite table registered under the media authority, and the BusyCamera shadow makes
 * opening the camera fail.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.fragment.TakePhotoFragment;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.model.PictureBean;
import com.sys.sysphoto.util.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The take-photo tab, the camera and review screens, and a photo event. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Action of the intent Robolectric records when an activity requests runtime permissions;
     * seeing it as the next started intent shows a request was made.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** Members picked on the tab reach the photo-or-story screen (camera or editor); an add or a deletion reloads the tab. */
    @Test
    public void takePhotoTabChoosesMembersForPhotoOrStory() throws Exception {
        // Index 1 of signedIn's result is the access token used for the API calls.
        String token = server.signedIn("13950000001")[1];
        person(token, "Ann");
        person(token, "Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.yi_recyclerView);
        // Four children: the user's own entry, Ann, Bob and a last tile carrying the add button
        // used at index 3.
        TestServer.until(() -> grid.getChildCount() == 4);
        main.findViewById(R.id.yi_ok_btn).performClick();
        // With nobody chosen the confirm button only shows a toast and starts nothing.
        assertEquals("您还没有选择任何人物，请先选择人物", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Child 0 is clicked twice and so ends unchosen; the choice is child 2 then child 1, which
        // the title below shows as Bob then Ann, so names follow click order.
        for (int i : new int[]{2, 0, 1, 0}) {
            grid.getChildAt(i).performClick();
        }
        // The unchosen child hides its count badge while a chosen one shows it.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.choose_count).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.choose_count).getVisibility());
        main.findViewById(R.id.yi_ok_btn).performClick();
        Intent chosen = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilyMemberTakePhotoActivity.class.getName(), chosen.getComponent().getClassName());

        FamilyMemberTakePhotoActivity screen = Robolectric.buildActivity(FamilyMemberTakePhotoActivity.class, chosen).setup().get();
        assertEquals("Bob和Ann", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        screen.findViewById(R.id.write_story_ll).performClick();
        Intent story = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), story.getComponent().getClassName());
        // ARGS_INTENT 2 marks the story path; the review screen's confirm later passes 1 for a
        // photo.
        assertEquals(2, story.getIntExtra("ARGS_INTENT", -1));
        ArrayList<FamilyMember> members = story.getParcelableArrayListExtra("ArgFamilyMember");
        assertEquals("Bob", members.get(0).name);
        assertEquals(2, members.size());
        // The camera needs both permissions; the denied CAMERA in the result means no camera is
        // started.
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        screen.findViewById(R.id.take_photo_ll).performClick();
        assertEquals(ASK, shadowOf(screen).getNextStartedActivity().getAction());
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Once both are held by the application, the tap opens the camera without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.findViewById(R.id.take_photo_ll).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(2, camera.getParcelableArrayListExtra("ArgFamilyMember").size());

        grid.getChildAt(3).findViewById(R.id.family_member_more).performClick();
        // The add tile starts AddFamilyMemberActivity for a result on the main activity.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddFamilyMemberActivity.class.getName(), add.getComponent().getClassName());
        // Cat is created on the server before RESULT_OK arrives, so the reload it triggers shows
        // five children.
        String cat = person(token, "Cat");
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, new Intent());
        TestServer.until(() -> grid.getChildCount() == 5);
        // The static refresh flag is set by hand; with Cat deleted, leaving the tab and coming
        // back reloads it to four children.
        TakePhotoFragment.needRefresh = true;
        server.call("DELETE", "persons/" + cat, token, null);
        main.findViewById(R.id.mine).performClick();
        main.findViewById(R.id.take_photo).performClick();
        TestServer.until(() -> grid.getChildCount() == 4);
    }

    /** A refusal that reaches the take-photo tab after its screen was closed is dropped. */
    @Test
    public void takePhotoTabDropsARefusalAfterTheScreenCloses() throws Exception {
        server.signedIn("13950000009");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) main.get().findViewById(R.id.yi_recyclerView);
        // Two children: the user's own entry and the add tile.
        TestServer.until(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.family_member_more).performClick();
        Intent add = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // An expired token makes the reload that the result triggers get a refusal from the
        // server.
        TestServer.prefs().edit().putString("accessToken", "expired").commit();
        shadowOf(main.get()).receiveResult(add, Activity.RESULT_OK, new Intent());
        // The activity is destroyed before the refusal arrives; the sleep and until let it land,
        // and the test passes when handling it raises nothing, as there are no assertions.
        main.pause().stop().destroy();
        Thread.sleep(500);
        TestServer.until(() -> true);
    }

    /** The gallery shortcut shows the newest picture; a capture or a gallery pick opens the review, which rotates and confirms. */
    @Test
    public void cameraCapturesOrPicksAndReviewRotatesAndConfirms() throws Exception {
        // MediaStore content uris use the media authority, so the gallery queries reach this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Dates are 100, 300, 400 and 200; the shortcut is expected to show new.jpg, 40 wide,
        // although the row without a file and the gif row are newer.
        image(images, "old.jpg", 30, 20, "image/jpeg", 100);
        image(images, null, 0, 0, "image/png", 300);
        image(images, "gif.jpg", 50, 50, "image/gif", 400);
        Uri newest = image(images, "new.jpg", 40, 24, "image/jpeg", 200);
        // A camera is opened once to add a 1920 x 1080 preview size to its parameters before the
        // activity opens its own camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera probe = Camera.open();
        shadowOf(probe.getParameters()).addSupportedPreviewSize(1920, 1080);
        probe.release();
        ArrayList<FamilyMember> members = new ArrayList<>();
        // One member with id 7, so captured and picked intents should carry a one-element list.
        members.add(new FamilyMember("7", "Annie", "", 0, 0, "", "Ann", 0, 0, 0, "female"));
        Intent start = new Intent().putParcelableArrayListExtra("ArgFamilyMember", members);

        CustomCameraActivity cam = Robolectric.buildActivity(CustomCameraActivity.class, start).setup().get();
        ImageView thumbnail = (ImageView) cam.findViewById(R.id.album_show_iv);
        TestServer.until(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 40);
        cam.findViewById(R.id.take_photo_iv).performClick();
        // The activity's camera field is read by reflection so the autofocus callback can be fired
        // by hand.
        Camera camera = ReflectionHelpers.getField(cam, "camera");
        // A failed focus takes no picture and starts nothing.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertNull(shadowOf(cam).getNextStartedActivity());
        cam.findViewById(R.id.take_photo_iv).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Intent captured = shadowOf(cam).getNextStartedActivity();
        assertEquals(AlbumShowActivity.class.getName(), captured.getComponent().getClassName());
        // The capture is saved as a file in the external photos directory and its path handed to
        // the review screen.
        File photo = new File(captured.getStringExtra("YIpicturePath"));
        assertTrue(photo.isFile());
        assertEquals(cam.getExternalFilesDir("photos"), photo.getParentFile());
        assertEquals(1, captured.getParcelableArrayListExtra("ArgFamilyMember").size());

        thumbnail.performClick();
        Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked uri ends with the row id, which the provider resolves to that row's file
        // path.
        shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(newest));
        Intent picked = shadowOf(cam).getNextStartedActivity();
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "new.jpg").getPath(),
                picked.getStringExtra("YIpicturePath"));

        AlbumShowActivity review = Robolectric.buildActivity(AlbumShowActivity.class, picked).setup().get();
        ImageView shown = (ImageView) review.findViewById(R.id.album_show_iv);
        TestServer.until(() -> shown.getDrawable() instanceof BitmapDrawable);
        // The 40 x 24 file carries EXIF rotate 90, so it is shown upright as 24 x 40; one rotate
        // turns it back to 40 wide.
        assertEquals(24, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        review.findViewById(R.id.rotate).performClick();
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        review.findViewById(R.id.confirm_btn).performClick();
        Intent edit = shadowOf(review).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        // ARGS_INTENT 1 marks the photo path; the saved file keeps the rotation, 40 wide, and the
        // review finishes.
        assertEquals(1, edit.getIntExtra("ARGS_INTENT", -1));
        assertEquals(1, edit.getParcelableArrayListExtra("ArgFamilyMember").size());
        Bitmap saved = BitmapFactory.decodeFile(edit.getStringExtra("yi_picture_path"));
        assertEquals(40, saved.getWidth());
        assertTrue(review.isFinishing());
    }

    /** With the camera held by another app the screen still opens, and a capture tap takes nothing. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraLeavesTheScreenOpen() {
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // An empty intent: no members are passed.
        CustomCameraActivity cam = Robolectric.buildActivity(CustomCameraActivity.class, new Intent()).setup().get();
        cam.findViewById(R.id.take_photo_iv).performClick();
        assertNull(shadowOf(cam).getNextStartedActivity());
    }

    /** A cancelled crop keeps the rotated picture; a picture file that is gone ends the progress and confirms nothing. */
    @Test
    public void reviewKeepsRotationOnCancelledCropAndSurvivesAMissingFile() throws Exception {
        // A 60 x 40 picture without EXIF, so one rotate shows it 40 wide.
        File picture = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.jpg"));
        AlbumShowActivity review = Robolectric.buildActivity(AlbumShowActivity.class,
                new Intent().putExtra("YIpicturePath", picture.getPath())).setup().get();
        ImageView shown = (ImageView) review.findViewById(R.id.album_show_iv);
        TestServer.until(() -> shown.getDrawable() instanceof BitmapDrawable);
        review.findViewById(R.id.rotate).performClick();
        // A cancelled result for request code 10 leaves the rotated picture in place.
        review.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // This file is never written.
        File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg");
        AlbumShowActivity bad = Robolectric.buildActivity(AlbumShowActivity.class,
                new Intent().putExtra("YIpicturePath", gone.getPath())).setup().get();
        // Waits until the loading dialog closes after the failed read.
        TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        bad.findViewById(R.id.crop).performClick();
        bad.findViewById(R.id.confirm_btn).performClick();
        // With no picture, crop and confirm start nothing and the screen stays open.
        assertNull(shadowOf(bad).getNextStartedActivity());
        assertFalse(bad.isFinishing());
    }

    /** An expired session, an upload reply that is not JSON, and an event reply that is not JSON each end the progress with a toast. */
    @Test
    public void composingTellsEachFailedReply() throws Exception {
        File picture = jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("photos"), "failed.jpg"));
        PictureBean bean = new PictureBean();
        bean.date = "2016-12-25";
        bean.location = bean.title = bean.description = "";
        bean.picture = picture;
        bean.personId = bean.eventId = "1";
        // With an expired token the first compose ends with the session-expired toast.
        TestServer.prefs().edit().putString("accessToken", "expired").commit();
        String error = RuntimeEnvironment.getApplication().getString(R.string.error);
        assertEquals("登录已失效，请重新登录", compose(1, bean));
        // The server then answers with a page that is not JSON, so the upload reply fails with the
        // generic error text.
        TestServer.replyWithErrorPage();
        assertEquals(error, compose(1, bean));
        String upload = TestServer.serve("/composing/api/v2/uitls/upload", "application/json",
                "{\"success\":true,\"results\":[{\"url\":\"http://x/a.jpg\"}]}".getBytes(StandardCharsets.UTF_8));
        // The server url becomes the part before /api/, so the app's upload request reaches the
        // JSON success served above and the event request that follows gets a reply that is not
        // JSON, for both type 1 and type 3.
        AppConfig.serverUrl = upload.substring(0, upload.indexOf("/api/"));
        assertEquals(error, compose(1, bean));
        assertEquals(error, compose(3, bean));
    }

    /** A photo event for two members in layout two is uploaded, created on the server, and shared to Moments. */
    @Test
    public void photoEventIsComposedUploadedAndShared() throws Exception {
        String token = server.signedIn("13950000003")[1];
        ArrayList<FamilyMember> members = new ArrayList<>();
        members.add(member(person(token, "Ann")));
        members.add(member(person(token, "Bob")));
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("photos");
        File picture = jpeg(new File(dir, "yi_picture.jpg"));
        Intent start = new Intent().putParcelableArrayListExtra("ArgFamilyMember", members)
                .putExtra("yi_picture_path", picture.getAbsolutePath()).putExtra("ARGS_INTENT", 1);

        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, start).setup().get();
        assertNotNull(((ImageView) editor.findViewById(R.id.edit_iv)).getDrawable());
        editor.findViewById(R.id.story_time_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December.
        picker.updateDate(2016, 11, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) editor.findViewById(R.id.story_place_et)).setText("杭州市西湖");
        ((TextView) editor.findViewById(R.id.story_writeTitle_et)).setText("Lake");
        ((TextView) editor.findViewById(R.id.story_writeStory_et)).setText("A walk");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShowComposingActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ShowComposingActivity> controller = Robolectric.buildActivity(ShowComposingActivity.class, next).setup();
        ShowComposingActivity composing = controller.get();
        // The date is shown in Chinese numerals and the month and day in layout two as 12.25.
        assertEquals("二零一六年十二月二十五日", text(composing, R.id.story_time));
        assertEquals("Lake", text(composing, R.id.story_title));
        composing.findViewById(R.id.composing_two).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment 1 is the one shown for layout two.
        View two = composing.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("12.25", ((TextView) two.findViewById(R.id.story_month_day)).getText().toString());
        assertEquals("A walk", ((TextView) two.findViewById(R.id.story_content)).getText().toString());
        composing.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        // Finishing uploads the picture and creates the events; the share AlertDialog appears
        // afterwards.
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        for (FamilyMember member : members) {
            JSONArray events = server.call("GET", "events?personId=" + member.id, token, null).getJSONArray("data");
            assertEquals(1, events.length());
            JSONObject event = events.getJSONObject(0);
            // Layout two is expected to be stored with style styleFour, once for each of the two
            // members.
            assertEquals("styleFour", event.getString("style"));
            assertEquals("杭州市西湖", event.getString("location"));
            assertEquals("2016", event.getString("startYear"));
            assertEquals("A walk", event.getString("description"));
            // The image url ends with the picture's file name.
            assertTrue(event.getString("imageUrl").endsWith("yi_picture.jpg"));
        }

        ShadowDialog.getLatestDialog().findViewById(R.id.circle_of_friends).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) MyApplication.wxApi.getLastReq();
        assertEquals(1, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        // Sharing to Moments also writes the composed image to circle_of_friends_composingTwo.jpg
        // in the photos directory.
        assertTrue(new File(dir, "circle_of_friends_composingTwo.jpg").isFile());
        // Pausing and resuming after the share sends the user back to MainActivity and finishes
        // this screen.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(composing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(composing.isFinishing());
    }

    /**
     * Composes for one member with id 1 and the given type, waits through the private progress
     * dialog until it hides, and returns the latest toast.
     */
    private String compose(int type, PictureBean bean) {
        ArrayList<FamilyMember> members = new ArrayList<>();
        members.add(member("1"));
        Intent start = new Intent().putExtra("ARGS_INTENT", type).putExtra("yi_PictureBean", bean)
                .putParcelableArrayListExtra("ArgFamilyMember", members);
        ShowComposingActivity composing = Robolectric.buildActivity(ShowComposingActivity.class, start).setup().get();
        composing.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        // The dialog is read by reflection because only its visibility tells when the request
        // chain ended.
        ProgressDialog progress = ReflectionHelpers.getField(composing, "progressDialog");
        TestServer.until(() -> !progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes a 60 x 40 JPEG, the picture the camera or the gallery would hand on. */
    private static File jpeg(File file) throws Exception {
        // The stream is closed before the path is returned, so readers see the whole file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private String person(String token, String name) throws Exception {
        // Creates a person whose nickname is the name plus "ie" and returns the id the server
        // assigned.
        return server.call("POST", "persons", token, "{\"nickname\":\"" + name + "ie\",\"name\":\"" + name + "\"}")
                .getJSONObject("data").getString("id");
    }

    private FamilyMember member(String id) {
        // Only the id is set; every other field is empty or zero.
        return new FamilyMember(id, "", "", 0, 0, "", "", 0, 0, 0, "");
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Inserts a gallery row with the given mime type and date; a null name adds a row without a
     * file path.
     */
    private Uri image(Uri images, String name, int width, int height, String mime, long modified) throws Exception {
        ContentValues row = new ContentValues();
        if (name != null) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            // Every written file is tagged rotate 90, so correct display depends on honouring
            // EXIF.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
            row.put(MediaStore.Images.Media.DATA, file.getPath());
        }
        row.put(MediaStore.Images.Media.MIME_TYPE, mime);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // Returns the row's uri with its id appended, which the gallery pick hands back.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(images, row);
    }

    /** A camera that another app holds, so opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throws as the platform does when the camera service cannot be reached.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The device's image store, kept in SQLite so queries honour their selection and order. */
    public static class Media extends ContentProvider {
        /**
         * In-memory database created in onCreate; it lasts as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A uri ending in digits is a single-row lookup by id that ignores selection and
            // order; any other uri queries the table with the given selection, arguments and
            // order.
            String id = uri.getLastPathSegment();
            return TextUtils.isDigitsOnly(id) ? db.query("images", projection, "_id=?", new String[]{id}, null, null, null)
                    : db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, which is appended to the uri
            // either way.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Type lookup, delete and update are not used by the flows tested here and do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
