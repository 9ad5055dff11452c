package com.rensatec.milki.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class EditProfileTest extends SocialTest {

    /** MediaStore with one photo in it. */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{1, "Camera", path, 1});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity edit() {
        Activity a = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).putExtra("title", "edit")).setup().get();
        idle();
        return a;
    }

    @Test
    public void editProfileSavesTheFieldsAndCloses() {
        String me = signUp("Cy Dee");
        Activity a = edit();
        assertEquals("Cy Dee", ((EditText) a.findViewById(R.id.fullname)).getText().toString());
        ((EditText) a.findViewById(R.id.fullname)).setText("Cy Dean");
        ((EditText) a.findViewById(R.id.username)).setText("cydean");
        ((EditText) a.findViewById(R.id.about)).setText("I paint");
        ((EditText) a.findViewById(R.id.location)).setText("Accra");
        a.findViewById(R.id.edtgender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        a.findViewById(R.id.save).performClick();
        idle();
        DocumentSnapshot u = doc("User/" + me);
        assertEquals("Cy Dean", u.get("fullname"));
        assertEquals("cydean", u.get("username"));
        assertEquals("I paint", u.get("bio"));
        assertEquals("Accra", u.get("location"));
        assertEquals("Female", u.get("gender"));
        assertTrue(((List<?>) u.get("keywords")).containsAll(list("Cy Dean", "cydean")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTakenUsernameIsRefused() {
        user("bob", "Bob Ray", "username", "bobray");
        String me = signUp("Cy Dee");
        Activity a = edit();
        ((EditText) a.findViewById(R.id.username)).setText("bobray");
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Username: bobray is already taken", ShadowToast.getTextOfLatestToast());
        assertEquals("cy.dee", doc("User/" + me).get("username"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void newAvatarFromTheGalleryIsUploadedAndSet() throws Exception {
        String me = signUp("Cy Dee");
        Activity a = edit();
        a.findViewById(R.id.avatar).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("addphoto", pick.getStringExtra("title"));
        assertEquals("avatar", pick.getStringExtra("type"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media.path = photo.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity gallery = Robolectric.buildActivity(ActivitySettings.class, pick).setup().get();
        idle();
        gallery.findViewById(R.id.choose).performClick();
        waitFor(() -> !docs("Posts").isEmpty());
        DocumentSnapshot u = doc("User/" + me);
        String url = (String) u.get("imageurl");
        assertTrue(url, url.endsWith("storage/Milky/Profile/" + me + "/avatar.jpg"));
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        assertTrue(((String) u.get("thumbnail")).endsWith("thumb_avatar.jpg"));
        DocumentSnapshot post = docs("Posts").get(0);
        assertEquals("Cy Dee, uploaded their profile photo", post.get("description"));
        assertEquals(url, post.get("postimage"));
        assertTrue(gallery.isFinishing());
    }
}
